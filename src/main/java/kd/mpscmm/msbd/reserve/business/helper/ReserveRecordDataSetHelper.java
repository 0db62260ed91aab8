package kd.mpscmm.msbd.reserve.business.helper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * 预留记录业务信息：按预留记录查询需求单据（r_*）和供应（s_*）的业务字段值。
 */
public class ReserveRecordDataSetHelper {

    public ReserveRecordDataSetHelper() {
    }

    /**
     * @param recordFilters 预留记录的过滤条件
     * @return 每条预留记录一行：reserveid 及预留记录的全部 r_*、s_* 字段
     */
    public DataSet getReserveRecordInfo(List<QFilter> recordFilters) {
        throw new UnsupportedOperationException("Filled by issue #3.");
    }
}
