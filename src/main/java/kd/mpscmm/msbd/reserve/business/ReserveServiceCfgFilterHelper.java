package kd.mpscmm.msbd.reserve.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按预留服务配置（msmod_reserve_service_cfg）过滤单据。
 */
public class ReserveServiceCfgFilterHelper {

    /**
     * @param serviceGroupNumber 预留服务分组编码
     * @param billEntity 单据标识
     * @param bills 单据，可为 null
     * @param operation 单据操作，可为 null
     * @return 符合配置的单据，bills 为 null 时为 null
     */
    public static DynamicObject[] canReserveBillIdDynamic(String serviceGroupNumber, String billEntity,
        DynamicObject[] bills, String operation) {
        throw new UnsupportedOperationException("Filled by issue #5.");
    }

    /**
     * @param billEntity 单据标识
     * @return 单据在预留替换分组下配置的转换类型，没有配置时为 null
     */
    public static String isPredictReplaceInv(String billEntity) {
        throw new UnsupportedOperationException("Filled by issue #5.");
    }

    /**
     * @param serviceGroupNumber 预留服务分组编码
     * @param billIds 单据id
     * @param billEntity 单据标识
     * @param operation 单据操作
     * @return 符合配置的单据id
     */
    public static List<Object> canReserveBillIds(String serviceGroupNumber, Long[] billIds, String billEntity,
        String operation) {
        throw new UnsupportedOperationException("Filled by issue #5.");
    }
}
