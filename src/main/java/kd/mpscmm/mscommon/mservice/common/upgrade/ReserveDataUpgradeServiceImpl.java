/*
 * Runs four data migrations on the scm database before an upgrade's SQL script, all inside one new
 * transaction and in a fixed order. The steps are: scheme defaults, demand and supply objects on
 * reserve rules, migration of field-mapping configuration, and a copy of the balance id on reserve
 * records. In the mapping step, mapCfgUp first deletes the non-listed msmod_std_inv_field
 * mappings. It then calls reserveMapUp, which copies header, entry and language rows from the
 * T_MSMOD mapping tables into the T_SBS_BILLFIELDMAP tables through the generic select-then-insert
 * copier executeMapSql. Finally it re-points the copied child rows at the new header ids.
 */
package kd.mpscmm.mscommon.mservice.common.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 标准预留升级到本期版本需要执行升级的sql
 */
public class ReserveDataUpgradeServiceImpl implements IUpgradeService {

    private final DBRoute scmRoute = new DBRoute("scm");

    /**
     * The alias after AS becomes the target column name, because executeMapSql builds the insert
     * from the query's row meta. The last entry is a constant written into every copied header
     * row.
     */
    private static final String[] sqlFields = {"FNUMBER", "F_SOURCE_BILL AS FSOURCEBILL", "F_TARGET_OBJ AS FTARGETOBJ", "FCREATORID AS FCREATERID", "FCREATETIME AS FCREATEDATE",
            "FMODIFIERID", "FMODIFYTIME AS FMODIFYDATE", "FENABLE AS FISENABLE", "'0ZACM0PE=J24' AS FBIZAPPID"};

    /**
     * Entry rows keep FID, the old header id, as an ordinary column. FENTRYID receives a fresh id,
     * and FID is re-pointed to the new header afterwards.
     */
    private static final String[] sqlEntryFields = {"FID", "FSEQ", "F_TARGET_COL_NAME AS FTARGETOBJCOLNO", "F_TARGET_COL AS FTARGETOBJCOL", "F_SOURCE_COL_NAME AS FSOURCEBILLCOLNO", "F_SOURCE_COL AS FSOURCEBILLCOL"};

    /**
     * Language rows likewise keep the old header FID. Each gets a fresh FPKID and is re-pointed
     * later.
     */
    private static final String[] sqlLFields = {"FID", "FLOCALEID", "FNAME"};

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // All four steps share this one new transaction, and they run in the order written.
        try (TXHandle txHandle = TX.requiresNew()) {
            UpgradeResult result = new UpgradeResult();
            //①预留供需方案，默认赋值：自动预留：启用
            reserveSchemeUp();
            //②预留规则，补充预留供应模型
            reserveRuleUp();
            //③预留影响字段配置升级（新增预留映射配置）
            mapCfgUp();
            //④预留记录，将预留单据行ID 升级到 FBalEntryId
            reserveRecordUp();
            // Success is set only after all four steps return; an exception leaves the method
            // without returning a result.
            result.setSuccess(true);
            return result;
        }
    }

    /**
    * @Description: 将预留单据行ID 升级到 FBalEntryId
    * @Param: []
    * @Return: void
    */
    private void reserveRecordUp() {

        // Copies f_bal_id into fbalentryid on every reserve record row.
        String supSql = "update t_msmod_reserverecord set fbalentryid = f_bal_id where 1=1";
        DB.execute(scmRoute, supSql);
    }

    /**
    * @Description: 清理预留和库存字段映射（保留预置数据），并迁移T_MSMOD_FIELD_MAPPING
    * @Param: []
    * @Return: void
    */
    private void mapCfgUp() {
        // Selects the ids of every mapping header that targets msmod_std_inv_field, except the
        // three listed ids, which are kept.
        String supSql = "select fid from t_sbs_billfieldmap where ftargetobj = 'msmod_std_inv_field' and fid not in(1165019949589434368,1225328658986566656,1292127761950835712)";
        String delSql = "delete t_sbs_billfieldmap where fid  in ";
        String delESql = "delete t_sbs_billfieldmap_e where fid  in";

        DataSet supCfgData = DB.queryDataSet(this.getClass().getName(), scmRoute, supSql);
        // Builds a parenthesised id list. For example, ids 5 and 7 give "(5 , 7 )".
        StringBuilder sb = new StringBuilder("(");
        int i = 0;
        while (supCfgData.hasNext()) {
            Row next = supCfgData.next();
            if (i > 0) {
                sb.append(" , ");
            }
            sb.append(next.get("fid").toString());
            i++;
        }
        supCfgData.close();
        sb.append(" )");
        String subSql = sb.toString();
        // The deletes run only when at least one id was found, since an empty "in ( )" list is not
        // valid SQL.
        if (i > 0) {
            DB.execute(scmRoute, delSql + subSql);
            // Entry rows are removed for the same header ids. The list is fixed in the string, so
            // deleting the headers first does not change which entries match.
            DB.execute(scmRoute, delESql + subSql);
        }
        // The migration runs whether or not anything was deleted.
        reserveMapUp();
    }

    private void reserveMapUp() {
        String algoKey = this.getClass().getName();
        // The ordering by FID matches the ORDER BY FID in executeMapSql, so position j in oldIds
        // lines up with the j-th copied header row.
        String fSql = "SELECT FID FROM  T_MSMOD_FIELD_MAPPING WHERE F_TARGET_OBJ = 'msmod_std_request_bill' ORDER BY FID";

        //查询需要转换的id
        DataSet fids = DB.queryDataSet(algoKey, scmRoute, fSql);
        List<Long> oldIds = new ArrayList<>(16);
        StringBuilder sbF = new StringBuilder(" FID IN ( ");
        int i = 0;
        while (fids.hasNext()) {
            Row row = fids.next();
            if (i > 0) {
                sbF.append(" ,");
            }
            sbF.append(row.get("FID"));
            oldIds.add(row.getLong("FID"));
            i++;
        }
        fids.close();
        // With no source headers there is nothing to copy. Returning here also avoids building an
        // empty IN list and generating zero ids.
        if (i == 0) {
            return;
        }
        sbF.append(" )");
        String filter = sbF.toString();
        // One new header id per old id; ids[j] replaces oldIds.get(j) when the entry and language
        // rows are re-pointed below. Both header queries are ordered by FID, so the pairs match.
        long[] ids = DB.genLongIds("T_SBS_BILLFIELDMAP", oldIds.size());

        // Headers use the pre-generated ids. Entries and language rows pass null, so executeMapSql
        // generates their keys itself; their FID column still holds the old header id.
        executeMapSql(sqlFields, "T_MSMOD_FIELD_MAPPING", "T_SBS_BILLFIELDMAP", filter, "FID", ids);
        executeMapSql(sqlEntryFields, "T_MSMOD_FIELDS", "T_SBS_BILLFIELDMAP_E", filter, "FENTRYID", null);
        executeMapSql(sqlLFields, "T_MSMOD_FIELD_MAPPING_L", "T_SBS_BILLFIELDMAP_L", filter, "FPKID", null);
        List<Object[]> fidParams = new ArrayList<>(oldIds.size());

        // Each pair is (new id, old id). For example, oldIds [10, 20] with ids [A, B] re-point fid
        // 10 to A and fid 20 to B.
        for (int j = 0; j < oldIds.size(); j++) {
            Object[] pIds = new Object[2];
            pIds[0] = ids[j];
            pIds[1] = oldIds.get(j);
            fidParams.add(pIds);
        }

        // Entries and language rows are re-pointed only after all three inserts have run, because
        // the inserted child rows must already exist.
        DB.executeBatch(scmRoute, "UPDATE T_SBS_BILLFIELDMAP_E set fid = ? where fid = ?", fidParams);
        DB.executeBatch(scmRoute, "UPDATE T_SBS_BILLFIELDMAP_L set fid = ? where fid = ?", fidParams);
    }

    /**
     * Selects the given fields from srcTable under the filter, ordered by FID, and holds each row
     * in an array whose slot 0 is reserved for the new key. It fills slot 0 from ids, or from
     * freshly generated ids when ids is null. It then batch-inserts into tarTable with pKey
     * followed by the result column names. Those names come from the row meta, so the AS aliases
     * decide the target columns. A passed ids array must hold at least as many ids as there are
     * rows.
     */
    private void executeMapSql(String[] fields, String srcTable, String tarTable, String filter, String pKey, long[] ids) {
        StringBuilder sel = new StringBuilder("SELECT ");
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sel.append(" ,");
            }
            sel.append(fields[i]);
        }
        sel.append(" FROM ").append(srcTable).append(" WHERE ").append(filter).append(" ORDER BY FID");

        DataSet oldData = DB.queryDataSet(this.getClass().getName(), scmRoute, sel.toString());
        Field[] newFields = oldData.getRowMeta().getFields();
        // One extra slot for the key in front of the copied values.
        int paramLength = newFields.length + 1;
        List<Object[]> params = new ArrayList<>(16);
        while (oldData.hasNext()) {
            Row row = oldData.next();
            Object[] obj = new Object[paramLength];
            for (int i = 1; i < paramLength; i++) {
                obj[i] = row.get(newFields[i - 1].getName());
            }
            params.add(obj);
        }
        oldData.close();
        // When no ids are supplied, one new id is generated per fetched row.
        if (ids == null) {
            ids = DB.genLongIds(tarTable, params.size());
        }
        for (int i = 0; i < params.size(); i++) {
            params.get(i)[0] = ids[i];
        }
        StringBuilder inSql = new StringBuilder(" INSERT INTO ");
        inSql.append(tarTable).append(" ( ").append(pKey).append(" , ");
        for (int i = 0; i < newFields.length; i++) {
            if (i > 0) {
                inSql.append(" ,");
            }
            inSql.append(newFields[i].getName());
        }
        // There is one placeholder for the key plus one per column. For example, the nine header
        // fields give ten placeholders.
        inSql.append(" ) VALUES ( ? ");
        for (int i = 0; i < newFields.length; i++) {
            inSql.append(" , ? ");
        }
        inSql.append(" ) ");
        DB.executeBatch(scmRoute, inSql.toString(), params);

    }

    /**
     * @Description: 预留供需方案规则，补充预留供应模型
     * @Param: []
     * @Return: void
     */
    private void reserveRuleUp() {
        // Pairs each rule entry's f_pick_inv_rule_id with its strategy's f_require_bill_id. The
        // rule id becomes the where-fid value and the bill id the new fdemandsrcobj.
        String strategySql = "select t1.f_pick_inv_rule_id, t.f_require_bill_id from t_msmod_stragtegy t inner join t_scheme_ruleentry t1 on t.fid = t1.fid";
        DataSet strategys = DB.queryDataSet(this.getClass().getName(), scmRoute, strategySql);

        String ruleSql = "update t_msmod_reserve_rule set fdemandsrcobj = ?  where fid = ?";

        String ruleSql1 = "update t_msmod_reserve_rule set fsupsrcobj = 'im_inv_realbalance'";

        List<Object[]> params = new ArrayList<>(16);

        while (strategys.hasNext()) {
            Object[] requireParam = new Object[2];
            Row row = strategys.next();
            requireParam[0] = row.get("f_require_bill_id");
            requireParam[1] = row.get("f_pick_inv_rule_id");
            // The flush happens before the add, once the list already exceeds 1000 entries. Each
            // full batch therefore holds 1001 rows: the 1002nd row triggers the flush of the
            // previous 1001.
            if (params.size() > 1000) {
                executeRuleSql(ruleSql, params);
                params.clear();
            }
            params.add(requireParam);
        }
        strategys.close();

        // Writes the rows left over after the last full batch.
        if (params.size() > 0) {
            executeRuleSql(ruleSql, params);
        }

        // Sets the supply source object on every reserve rule, not only on the rules matched
        // above.
        DB.execute(scmRoute, ruleSql1);
    }

    private void executeRuleSql(String ruleSql, List<Object[]> params) {
        DB.executeBatch(scmRoute, ruleSql, params);
    }

    /**
     * @Description: 预留供需方案
     * @Param: []
     * @Return: void
     */
    private void reserveSchemeUp() {
        // Every scheme gets automatic reservation and data status 'A'. fsupdiff is then set by
        // result-handler code, and rows with other handler codes keep their current fsupdiff.
        String sql = "update t_msmod_reserve_scheme set fautoreserve = '1' ,f_data_status = 'A'";
        String sql1 = "update t_msmod_reserve_scheme set fsupdiff = 'A' where f_result_handler in ('2','6')";
        String sql2 = "update t_msmod_reserve_scheme set fsupdiff = 'B' where f_result_handler in ('1','3','4')";
        DB.execute(scmRoute, sql);
        DB.execute(scmRoute, sql1);
        DB.execute(scmRoute, sql2);
    }

}
