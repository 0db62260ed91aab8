/*
 * Looks up one supply chain parameter by its number and returns whether it is enabled.
 */
package kd.mpscmm.msbd.reserve.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.common.constant.ReserveBillConst;

/**
 * 预留通用方法。
 */
public class ReserveCommonHelper {

    /**
     * 取供应链应用级参数（sbs_scmcapplevelparam）是否启用。
     * @param paramCode 参数编码，如 INV0007
     * @return 参数的启用值，没有该参数时为 false
     */
    public static boolean getScmParam(String paramCode) {
        QFilter filter = new QFilter(ReserveBillConst.NUMBER, "=", paramCode);
        DynamicObjectCollection params = QueryServiceHelper.query(ReserveBillConst.ENTITY_SCMC_PARAM,
            ReserveBillConst.ENABLE, filter.toArray());
        // A missing parameter reads as disabled; if several rows match, only the first row's
        // enable value is used.
        if (params.isEmpty()) {
            return false;
        }
        DynamicObject param = params.get(0);
        return param.getBoolean(ReserveBillConst.ENABLE);
    }
}
