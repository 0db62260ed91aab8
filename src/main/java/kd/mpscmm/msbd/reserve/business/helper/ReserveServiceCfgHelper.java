package kd.mpscmm.msbd.reserve.business.helper;

import java.util.List;
import java.util.Set;

/**
 * 预留服务配置（msmod_reserve_service_cfg）相关的操作业务规则维护。
 */
public class ReserveServiceCfgHelper {

    /**
     * 按预留服务配置更新单据的操作业务规则（bos_opbizruleset）。
     * @param cfgIds 本次保存的预留服务配置id
     * @param serviceNumber 预留服务分组编码
     * @param billEntityNumber 单据标识
     * @param opKeys 单据操作标识
     */
    public static void updateOpBizInfo(List<Long> cfgIds, String serviceNumber, String billEntityNumber,
        Set<String> opKeys) {
        throw new UnsupportedOperationException("Filled by issue #4.");
    }
}
