/*
 * Decides whether a bill type may use a reserve service by looking for an enabled
 * msmod_reserve_service_cfg row for the service group and bill, optionally also matching an
 * operation. Every check goes through one lookup, and the result is all-or-nothing. When a config
 * matches, the bills or ids come back whole; otherwise the result is empty. They are never
 * filtered one by one.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按预留服务配置（msmod_reserve_service_cfg）过滤单据：单据标识在某服务分组下有启用的配置，
 * 且配置的单据操作包含本次操作时，单据才可执行该预留服务。
 */
public class ReserveServiceCfgFilterHelper {

    /**
     * @param serviceGroupNumber 预留服务分组编码
     * @param billEntity 单据标识
     * @param bills 单据，可为 null
     * @param operation 单据操作，为 null 时不按操作过滤
     * @return 符合配置的单据，bills 为 null 时为 null
     */
    public static DynamicObject[] canReserveBillIdDynamic(String serviceGroupNumber, String billEntity,
        DynamicObject[] bills, String operation) {
        if (bills == null) {
            return null;
        }
        // Returns the same array instance on a match, or a new empty array otherwise, so callers
        // get no per-bill filtering.
        return getEnabledCfg(serviceGroupNumber, billEntity, operation) == null ? new DynamicObject[0] : bills;
    }

    /**
     * @param billEntity 单据标识
     * @return 单据在预留替换分组下启用的配置的转换类型，没有配置时为 null
     */
    public static String isPredictReplaceInv(String billEntity) {
        // Looks only at the ReserveReplace group, with no operation check; the first enabled
        // config supplies transfertype.
        DynamicObject cfg = getEnabledCfg("ReserveReplace", billEntity, null);
        return cfg == null ? null : cfg.getString("transfertype");
    }

    /**
     * @param serviceGroupNumber 预留服务分组编码
     * @param billIds 单据id
     * @param billEntity 单据标识
     * @param operation 单据操作，为 null 时不按操作过滤
     * @return 符合配置的单据id
     */
    public static List<Object> canReserveBillIds(String serviceGroupNumber, Long[] billIds, String billEntity,
        String operation) {
        if (getEnabledCfg(serviceGroupNumber, billEntity, operation) == null) {
            return new ArrayList<>(0);
        }
        // A new, modifiable list holding every id passed in.
        return new ArrayList<>(Arrays.asList(billIds));
    }

    /** 第一条启用的、单据操作包含 operation 的配置；没有时为 null */
    private static DynamicObject getEnabledCfg(String serviceGroupNumber, String billEntity, String operation) {
        QFilter filter = new QFilter("group.number", "=", serviceGroupNumber);
        filter.and("billobject.number", "=", billEntity);
        // enable is compared as the string "1".
        filter.and("enable", "=", "1");
        DynamicObjectCollection cfgs = QueryServiceHelper.query("msmod_reserve_service_cfg",
            "id,billoperation,transfertype", filter.toArray());
        for (DynamicObject cfg : cfgs) {
            String billOperation = cfg.getString("billoperation");
            // billoperation holds comma-separated operation keys, as the save operation reads it.
            if (operation == null
                || billOperation != null && Arrays.asList(billOperation.split(",")).contains(operation)) {
                return cfg;
            }
        }
        return null;
    }
}
