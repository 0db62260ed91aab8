/*
 * Writes business information onto every reserve record whose base quantity or quantity is
 * nonzero. The data comes from a dataset that ReserveRecordDataSetHelper builds for that filter.
 * Each row becomes 26 parameters for one update by fid, and the updates are sent in batches of
 * BATCH_LIMIT. Everything runs in one new transaction. Any exception is logged, the transaction is
 * marked for rollback, and the returned result never has success set.
 */
package kd.mpscmm.mscommon.mservice.common.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.mpscmm.msbd.reserve.business.helper.ReserveRecordDataSetHelper;

/**
* @Description: 标准预留升级到本期【预留记录业务信息固化】数据升级
*/
public class ReserveRecordUpgradeNewServiceImpl implements IUpgradeService {

    /**
     * Maximum number of updates sent in one batch.
     */
    private static int BATCH_LIMIT = 2000;
    private static Log logger = LogFactory.getLog(ReserveRecordUpgradeNewServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result is created outside the transaction so it can still be returned after a caught
        // failure, in which case setSuccess(true) is never reached.
        UpgradeResult result = new UpgradeResult();
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                ReserveRecordDataSetHelper helper = new ReserveRecordDataSetHelper();
                // The dataset is closed by try-with-resources, even when an update throws.
                try (DataSet dataSet = helper.getReserveRecordInfo(getRecordFilter())) {
                    upgradeReserveRecord(dataSet);
                }
                result.setSuccess(true);
            } catch (Exception e) {
                logger.error(e);
                txHandle.markRollback();
            }
        }
        return result;
    }

    private List<QFilter> getRecordFilter() {
        // A single filter, base_qty <> 0 OR qty <> 0. Records with both quantities zero are not
        // updated, while negative quantities are included.
        List<QFilter> recordFilters = new ArrayList<>(16);
        recordFilters.add(new QFilter("base_qty", "<>", BigDecimal.ZERO)
                .or(new QFilter("qty", "<>", BigDecimal.ZERO)));
        return recordFilters;
    }

    private void upgradeReserveRecord(DataSet reserveRecord) {
        List<Object[]> paramList = new ArrayList<>(BATCH_LIMIT);
        String sql = "update t_msmod_reserverecord set f_r_customer = ?, f_r_biz_date = ?, f_r_invorg = ?, "
                + "f_r_sale_dept = ?, f_r_sale_operator = ?, f_r_sale_org = ?, f_s_unit2nd = ?, "
                + "f_s_entryseq = ?, f_s_invstatus = ?, f_s_configuredcode = ?, "
                + "f_s_keeper_type = ?, f_s_project = ?, f_s_owner_type = ?, "
                + "f_s_billnum = ?, f_s_keeper = ?, f_s_location = ?, f_s_lotnum = ?, "
                + "f_s_baseunit = ?, f_s_materiel = ?,  f_s_invtype = ?, f_s_org = ?, "
                + "f_s_auxpty = ?, f_s_warehouse = ?, f_s_owner = ?, f_s_unit = ? where fid = ?";
        while (reserveRecord.hasNext()) {
            Row row = reserveRecord.next();
            // Slot order must match the placeholders in sql, with slot 25 holding the fid for the
            // where clause.
            Object[] object = new Object[26];
            //预留字段
            object[0] = row.get("r_customer") == null ? 0L : row.get("r_customer");
            object[1] = row.get("r_biz_date");
            object[2] = row.get("r_invorg") == null ? 0L : row.get("r_invorg");
            object[3] = row.get("r_sale_dept") == null ? 0L : row.get("r_sale_dept");
            object[4] = row.get("r_sale_operator") == null ? 0L : row.get("r_sale_operator");
            object[5] = row.get("r_sale_org") == null ? 0L : row.get("r_sale_org");
            object[6] = row.get("s_unit2nd") == null ? 0L : row.get("s_unit2nd");
            object[7] = row.get("s_entryseq") == null ? 0L : row.get("s_entryseq");
            object[8] = row.get("s_invstatus") == null ? 0L : row.get("s_invstatus");
            object[9] = row.get("s_configuredcode") == null ? 0L : row.get("s_configuredcode");
            object[10] = row.get("s_keeper_type") == null ? "" : row.get("s_keeper_type");
            object[11] = row.get("s_project") == null ? 0L : row.get("s_project");
            object[12] = row.get("s_owner_type") == null ? "" : row.get("s_owner_type");

            object[13] = row.get("s_billnum") == null ? "" : row.get("s_billnum");
            object[14] = row.get("s_keeper") == null ? 0L : row.get("s_keeper");
            object[15] = row.get("s_location") == null ? 0L : row.get("s_location");
            object[16] = row.get("s_lotnum") == null ? "" : row.get("s_lotnum");
            object[17] = row.get("s_baseunit") == null ? 0L : row.get("s_baseunit");
            object[18] = row.get("s_materiel") == null ? 0L : row.get("s_materiel");
            object[19] = row.get("s_invtype") == null ? 0L : row.get("s_invtype");
            object[20] = row.get("s_org") == null ? 0L : row.get("s_org");
            object[21] = row.get("s_auxpty") == null ? 0L : row.get("s_auxpty");
            object[22] = row.get("s_warehouse") == null ? 0L : row.get("s_warehouse");
            object[23] = row.get("s_owner") == null ? 0L : row.get("s_owner");
            object[24] = row.get("s_unit") == null ? 0L : row.get("s_unit");
            object[25] = row.get("reserveid");
            // The flush happens before the add once the list reaches BATCH_LIMIT, so full batches
            // hold exactly 2000 rows. For example, 4500 rows go out as 2000, 2000 and 500.
            if (paramList.size() >= BATCH_LIMIT) {
                executeBatch(paramList, sql);
                paramList.clear();
            }
            paramList.add(object);
        }
        if (!paramList.isEmpty()) {
            executeBatch(paramList, sql);
        }

    }

    private void executeBatch(List<Object[]> paramList, String sql) {
        // Each call builds a new scm route and sends the whole list as one batch.
        DB.executeBatch(new DBRoute("scm"), sql, paramList);
    }
}
