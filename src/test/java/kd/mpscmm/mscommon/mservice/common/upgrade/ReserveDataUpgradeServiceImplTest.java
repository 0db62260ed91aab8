/*
 * Checks that ReserveDataUpgradeServiceImpl, run once against seeded data, upgrades the reserve
 * data. Reserve schemes get new flag and status values chosen by result_handler, and the inventory
 * rule gets its demand and supply source objects. The record's bal_id is copied into bal_entryid.
 * One bill field mapping is removed and another survives. Old-style mapping rows written by raw
 * SQL are copied into sbs_billfieldmapping only when they target the request model. Every check
 * reads the stored state after the single call, so the seeding order only matters through the
 * links it creates.
 */
package kd.mpscmm.mscommon.mservice.common.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestBase;

class ReserveDataUpgradeServiceImplTest extends ReserveTestBase {

    /**
     * Route for the raw SQL in this test: seeding the old field-mapping tables and reading back
     * the entry and name rows of sbs_billfieldmapping.
     */
    private static final DBRoute SCM = new DBRoute("scm");

    @Test
    void upgradesSchemesRulesMappingsAndRecords() {
        // Only result_handler differs across these three schemes. Handler "2" is expected to end
        // with autoreserve, status A and supdiff A, and handler "3" with supdiff B. Handler "5" is
        // the control whose supdiff must stay X.
        DynamicObject schemeA = save("msmod_reserve_scheme", "result_handler", "2", "supdiff", "X");
        DynamicObject schemeB = save("msmod_reserve_scheme", "result_handler", "3", "supdiff", "X");
        DynamicObject schemeOther = save("msmod_reserve_scheme", "result_handler", "5", "supdiff", "X");
        DynamicObject rule = save("msmod_reserve_inv_rule", "number", "R1");
        // The rule is reachable only through this strategy's rule_entry. The expected demandsrcobj
        // of the rule equals this require_bill, so the upgrade has to follow the entry from
        // strategy to rule.
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_strategy");
        strategy.set("require_bill", "msmod_reservebill");
        strategy.getDynamicObjectCollection("rule_entry").addNew().set("reserve_inv_rule", rule.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {strategy});
        // Saved with a fixed id and source im_inv_realbalance. The assertions expect it to
        // survive, while the mapping whose source is msmod_reserveaggre is deleted.
        DynamicObject kept = BusinessDataServiceHelper.newDynamicObject("sbs_billfieldmapping");
        kept.set("id", 1165019949589434368L);
        kept.set("sourcebill", "im_inv_realbalance");
        kept.set("targetobj", "msmod_std_inv_field");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {kept});
        DynamicObject dropped = saveMapping("msmod_reserveaggre", "msmod_std_inv_field", "baseqty", "baseqty");
        // bal_id 77 is expected back unchanged as bal_entryid.
        DynamicObject record = save("msmod_reserve_record", "bal_id", 77L);
        // Both old mappings are enabled and come from msmod_reservebill. MAP1 (500) targets
        // msmod_std_request_bill and alone gets an entry row (501) and a name row (502). MAP2
        // (600) targets other_model and must not be copied.
        String mappingSql = "insert into T_MSMOD_FIELD_MAPPING (FID, FNUMBER, F_SOURCE_BILL, F_TARGET_OBJ, FENABLE) "
            + "values (?, ?, ?, ?, '1')";
        DB.update(SCM, mappingSql, new Object[] {500L, "MAP1", "msmod_reservebill", "msmod_std_request_bill"});
        DB.update(SCM, mappingSql, new Object[] {600L, "MAP2", "msmod_reservebill", "other_model"});
        DB.update(SCM, "insert into T_MSMOD_FIELDS (FENTRYID, FID, FSEQ, F_TARGET_COL_NAME, F_SOURCE_COL_NAME) "
            + "values (?, ?, ?, ?, ?)", new Object[] {501L, 500L, 1, "customer", "billentry.customer"});
        DB.update(SCM, "insert into T_MSMOD_FIELD_MAPPING_L (FPKID, FID, FLOCALEID, FNAME) values (?, ?, ?, ?)",
            new Object[] {502L, 500L, "zh_CN", "需求映射"});

        // The single run whose result is checked. All later assertions read what it stored.
        assertTrue(new ReserveDataUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "x").isSuccess());

        DynamicObject a = queryOne("msmod_reserve_scheme", "autoreserve,status,supdiff", schemeA.getPkValue());
        assertTrue(a.getBoolean("autoreserve"));
        assertEquals("A", a.getString("status"));
        assertEquals("A", a.getString("supdiff"));
        assertEquals("B", queryOne("msmod_reserve_scheme", "supdiff", schemeB.getPkValue()).getString("supdiff"));
        assertEquals("X", queryOne("msmod_reserve_scheme", "supdiff", schemeOther.getPkValue()).getString("supdiff"));
        DynamicObject upgradedRule = queryOne("msmod_reserve_inv_rule", "demandsrcobj,supsrcobj", rule.getPkValue());
        assertEquals("msmod_reservebill", upgradedRule.getString("demandsrcobj"));
        assertEquals("im_inv_realbalance", upgradedRule.getString("supsrcobj"));
        assertEquals(77L, queryOne("msmod_reserve_record", "bal_entryid", record.getPkValue()).getLong("bal_entryid"));

        // The dropped mapping must be gone both as an entity and as entry rows in its entry table.
        assertFalse(QueryServiceHelper.exists("sbs_billfieldmapping", new QFilter("id", "=", dropped.getPkValue()).toArray()));
        assertFalse(DB.queryDataSet("t", SCM, "select fentryid from t_sbs_billfieldmap_e where fid = ?",
            new Object[] {dropped.getPkValue()}).hasNext());
        assertTrue(QueryServiceHelper.exists("sbs_billfieldmapping", new QFilter("id", "=", kept.getPkValue()).toArray()));

        // Selecting entry fields yields one row per entry, so a size of 1 means exactly one copied
        // mapping with exactly one entry.
        DynamicObjectCollection copied = QueryServiceHelper.query("sbs_billfieldmapping",
            "id,number,sourcebill,isenable,bizappid,entryentity.targetobjcolno,entryentity.sourcebillcolno",
            new QFilter("targetobj", "=", "msmod_std_request_bill").toArray());
        assertEquals(1, copied.size());
        DynamicObject copy = copied.get(0);
        // The copy gets a new id rather than reusing the old FID.
        assertNotEquals(500L, copy.getLong("id"));
        assertEquals("MAP1", copy.getString("number"));
        assertEquals("msmod_reservebill", copy.getString("sourcebill"));
        assertTrue(copy.getBoolean("isenable"));
        assertEquals("0ZACM0PE=J24", copy.getString("bizappid"));
        assertEquals("customer", copy.getString("entryentity.targetobjcolno"));
        assertEquals("billentry.customer", copy.getString("entryentity.sourcebillcolno"));
        // The name row is looked up under the copy's new id; next fails if the copy has no name
        // row.
        DataSet names = DB.queryDataSet("t", SCM, "select FNAME from T_SBS_BILLFIELDMAP_L where FID = ?",
            new Object[] {copy.getLong("id")});
        Row name = names.next();
        assertEquals("需求映射", name.getString("fname"));
        // MAP2's target other_model must not appear in sbs_billfieldmapping.
        assertNull(QueryServiceHelper.queryOne("sbs_billfieldmapping", "id",
            new QFilter("targetobj", "=", "other_model").toArray()));
    }
}
