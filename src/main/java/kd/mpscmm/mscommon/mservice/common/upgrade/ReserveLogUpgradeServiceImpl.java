/*
 * Seeds the reserve operation log once with "init" entries that carry the summed quantities of
 * existing reserve records. If any init entry already exists, nothing is written. Otherwise
 * records with a positive base quantity are grouped by aggregate, balance object and balance id.
 * Each group yields one log row for a nonzero balance id and one for a nonzero aggregate id. Ids
 * come from a block of maxCount generated up front, and from single-id generation beyond it. All
 * rows are inserted in one batch inside a new transaction.
 */
package kd.mpscmm.mscommon.mservice.common.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
* @description: 预留操作日志升级
*/
public class ReserveLogUpgradeServiceImpl implements IUpgradeService {
    private final DBRoute scmRoute = new DBRoute("scm");
    /**
     * Size of the pre-generated id block. Log rows beyond this count get ids one at a time.
     */
    private static final int maxCount = 300000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName){
        try (TXHandle txHandle = TX.requiresNew()) {
            UpgradeResult result = new UpgradeResult();
            String existSql = "SELECT COUNT(fid) as recordCount FROM t_msmod_reserve_oplog WHERE fop ='init'";
            DataSet existSet = DB.queryDataSet(
                    "kd.mpscmm.mscommon.mservice.common.upgrade.ReserveLogUpgradeServiceImpl.selectRecord",
                    scmRoute, existSql);
            Row existRow = existSet.next();
            int count = existRow.getInteger("recordCount");
            existSet.close();
            // Running the upgrade again finds the existing init rows and inserts nothing, so
            // entries are not duplicated.
            if (count == 0) {
                // Every init row gets reserve record id 1 and creator 0. fop and foptype are both
                // fixed to 'init'.
                String insertSql = "insert into t_msmod_reserve_oplog(freserverecordid,fcreaterid,fcreatedate,fbal_obj_id,fbalid,fbaseqty,fqty,fqty2nd,fop,foptype,fid) values(1,0,?,?,?,?,?,?,'init','init',?)";
                //  汇总预留记录数量，生成初始化日志
                String selectSql = "select faggregateid,f_bal_obj_id,f_bal_id,sum(f_base_qty) AS baseQty,sum(f_qty) AS qty,sum(f_qty2nd) AS qty2nd FROM t_msmod_reserverecord WHERE f_base_qty>0 GROUP BY faggregateid,f_bal_obj_id,f_bal_id";
                DataSet recordSet = DB.queryDataSet(
                        "kd.mpscmm.mscommon.mservice.common.upgrade.ReserveLogUpgradeServiceImpl.selectRecord",
                        scmRoute, selectSql);
                Date date = new Date();
                List<Object[]> paramList = new ArrayList<>(124);
                // The full block of ids is generated up front, whatever the number of records.
                long[] ids = DB.genGlobalLongIds(maxCount);
                int i = 0;
                // i counts log rows, not source rows. For example, a group with balance id 5 and
                // aggregate id 9 yields two entries, using ids[i] and ids[i+1]; the second uses
                // "msmod_reserveaggre" as its balance object.
                while (recordSet.hasNext()) {
                    Row row = recordSet.next();
                    long balId = row.getLong("f_bal_id");
                    long aggId = row.getLong("faggregateid");
                    // A zero id is skipped, so a group with both ids zero produces no entry.
                    if (balId != 0) {
                        paramList.add(buildLogObj(date, row, balId, row.getString("f_bal_obj_id"), ids, i));
                        i++;
                    }
                    if (aggId != 0) {
                        paramList.add(buildLogObj(date, row, aggId, "msmod_reserveaggre", ids, i));
                        i++;
                    }

                }
                recordSet.close();
                if (paramList.size() > 0) {
                    // All collected rows are written in a single batch.
                    DB.executeBatch(scmRoute, insertSql, paramList);
                }
            }
            result.setSuccess(true);
            return result;
        }
    }

    /**
     * Parameter order must match the placeholders in insertSql: create date, balance object,
     * balance id, three quantities, id.
     */
    private Object[] buildLogObj(Date date, Row row, long balId, String balObj, long[] ids, int i) {
        Object[] param = new Object[7];
        param[0] = date;
        param[1] = balObj;
        param[2] = balId;
        param[3] = row.getBigDecimal("baseQty");
        param[4] = row.getBigDecimal("qty");
        param[5] = row.getBigDecimal("qty2nd");
        long id = 0;
        // Indexes from maxCount upward fall outside the pre-generated block.
        if (i >= maxCount) {
            id = DB.genGlobalLongId();
        }
        else {
            id = ids[i];
        }
        param[6] = id;
        return param;
    }

}
