/*
 * Applies reserve record changes to the stored records and to the balances they lock. Release
 * shrinks or deletes the records, gives quantity back to the balance for the records that lock it,
 * then writes logs and release records from the same list. Saving stores new records and locks
 * their quantity on each balance table.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.business.helper.ReserveOpLogHelper;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;
import kd.mpscmm.msbd.reserve.business.record.ReleaseRecordHelper;
import kd.mpscmm.msbd.reserve.business.record.ReserveRecordHelper;

/**
 * 预留记录处理：释放预留量、保存新预留记录。
 */
public class ReserveRecordHandler {

    /**
     * 按预留记录携带的数量释放预留，在调用方的事务中执行：<br>
     * 1、预留记录减去释放数量，全部释放的记录删除<br>
     * 2、非预测、非弱预留的记录归还余额表预留量<br>
     * 3、记录释放日志并生成释放记录
     * @param records 要释放的预留记录，数量为释放数量
     */
    public static void reserveReleaseQty(List<DynamicObject> records) {
        // The records carry release quantities, not remaining ones. The same list then drives the
        // balance, log and release-record steps, so it must not change between them.
        ReserveRecordHelper.removeReserveRecord(records);
        List<DynamicObject> balRecords = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            // Only records that are neither predicted nor weak give quantity back to the balance;
            // the others are still logged and turned into release records below.
            if (!record.getBoolean("ispredict") && !record.getBoolean("isweak")) {
                balRecords.add(record);
            }
        }
        // An empty list skips the balance call entirely.
        if (!balRecords.isEmpty()) {
            BalanceHelper.removeReservedBalanceNotSup(balRecords);
        }
        ReserveOpLogHelper.createNewLogByRecord(records, true);
        ReleaseRecordHelper.createByReserveRecord(records, false);
    }

    /**
     * 保存新的预留记录，并按余额表把其数量锁定到余额上（不记录日志，由调用方记录）。
     * @param records 新的预留记录
     */
    public static void saveNewReserveRecord(List<DynamicObject> records) {
        // The records are saved before any balance write-back.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        Map<String, List<DynamicObject>> balRecordMap = new HashMap<>(4);
        for (DynamicObject record : records) {
            // Records are grouped by balance table, since each table gets its own field mapping
            // from provideColsMapNew.
            balRecordMap.computeIfAbsent(record.getString("bal_obj"), k -> new ArrayList<>()).add(record);
        }
        for (Map.Entry<String, List<DynamicObject>> entry : balRecordMap.entrySet()) {
            BalanceHelper.writeBackBalQty(entry.getKey(), entry.getValue(),
                BalanceHelper.provideColsMapNew(entry.getValue(), entry.getKey()), true);
        }
    }
}
