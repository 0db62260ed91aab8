package kd.mpscmm.msbd.reserve.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预留记录处理：释放预留量、保存新预留记录。
 */
public class ReserveRecordHandler {

    /**
     * 按预留记录携带的数量释放预留。
     * @param records 要释放的预留记录，数量为释放数量
     */
    public static void reserveReleaseQty(List<DynamicObject> records) {
        throw new UnsupportedOperationException("Filled by issue #5.");
    }

    /**
     * 保存新的预留记录并锁定其余额。
     * @param records 新的预留记录
     */
    public static void saveNewReserveRecord(List<DynamicObject> records) {
        throw new UnsupportedOperationException("Filled by issue #6.");
    }
}
