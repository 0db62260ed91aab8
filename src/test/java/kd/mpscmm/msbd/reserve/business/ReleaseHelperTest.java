/*
 * Exercises the reserve release and removal entry points against stored reserve records and one
 * stock balance row whose locked base quantity starts at 9 of 20. Each test saves bills, reserve
 * records and configuration through the helpers below and calls a ReleaseHelper method. It then
 * reads back the remaining record quantities, the balance lock and the counts of release records,
 * operation logs and removal markers. Each expected lock is 9 minus what the call gave back from
 * real stock reserves, so every figure traces to the quantities seeded in that test.
 */
package kd.mpscmm.msbd.reserve.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestBase;

class ReleaseHelperTest extends ReserveTestBase {

    private static final String BILL = "msmod_reservebill";
    private static final String BAL = "im_inv_realbalance";
    /** A supply bill standing for an expected receipt that carries predicted reserves. */
    private static final String PREDICT_SUPPLY = "msmod_reservetrans";

    /**
     * The one stock balance row that every real reserve points at. It is reseeded before each
     * test, so every test starts from a lock of 9.
     */
    private DynamicObject balance;

    @BeforeEach
    void seed() {
        saveBalanceMapping();
        balance = save(BAL, "baseqty", dec("20"), "qty", dec("20"), "lockbaseqty", dec("9"), "lockqty", dec("9"));
    }

    /**
     * Saves a bill with a single entry. A release by bill takes the entry's base quantity away
     * from that entry's reserves.
     */
    private static DynamicObject bill(String billNo, String entryQty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", billNo);
        bill.getDynamicObjectCollection("billentry").addNew().set("baseqty", dec(entryQty));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    private static long entryId(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry").get(0).getLong("id");
    }

    /** A reserve record of the bill's entry, made the given number of minutes ago. */
    private long reserve(DynamicObject bill, String balObj, String baseQty, boolean predict, int minutesAgo) {
        // The record always draws on the shared balance row, whatever balObj says. create_date is
        // set in the past so the records of one entry have a fixed age order.
        return save("msmod_reserve_record", "bill_obj", BILL, "bill_id", bill.getPkValue(), "bill_no",
            bill.getString("billno"), "billentry_id", entryId(bill), "bal_obj", balObj, "bal_id",
            balance.getPkValue(), "base_qty", dec(baseQty), "qty", dec(baseQty), "base_unit", 7L, "unit", 7L,
            "s_materiel", 8L, "ispredict", predict, "create_date", new Date(System.currentTimeMillis() - minutesAgo * 60000L))
            .getLong("id");
    }

    /**
     * Loads full records so a test can change their quantities in memory before handing them to
     * the helper.
     */
    private static List<DynamicObject> load(Object... ids) {
        return Arrays.asList(BusinessDataServiceHelper.load("msmod_reserve_record", null,
            new QFilter("id", "in", ids).toArray()));
    }

    private void assertLock(String expected) {
        assertDec(expected, queryOne(BAL, "lockbaseqty", balance.getPkValue()).getBigDecimal("lockbaseqty"));
    }

    private static int count(String entity) {
        return QueryServiceHelper.query(entity, "id", null).size();
    }

    /**
     * Returns null once the record row has been deleted. Trailing zeros are stripped so a stored
     * 2.000 compares as "2".
     */
    private static String baseQtyLeft(long recordId) {
        DynamicObject row = queryOne("msmod_reserve_record", "base_qty", recordId);
        return row == null ? null : row.getBigDecimal("base_qty").stripTrailingZeros().toPlainString();
    }

    private static OperationResult release(DynamicObject[] bills, String op, boolean canRepeatable) {
        // The bill ids reach the helper as one string in the bracketed, comma-separated form of
        // Arrays.toString, e.g. "[1, 2]". Every call here uses the normal release type and the
        // ReserveRelease service group.
        Object[] ids = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        return ReleaseHelper.reserveReleaseByBill(BILL, Arrays.toString(ids), "normal", "ReserveRelease", op,
            canRepeatable, null);
    }

    /**
     * Enables the bill for the given operations under a service group. The operation text may list
     * several, as "audit,submit" does.
     */
    private static void serviceCfg(String group, String operation) {
        DynamicObject groupObj = save("msmod_reserve_service_group", "number", group);
        save("msmod_reserve_service_cfg", "group", groupObj.getPkValue(), "billobject", BILL, "billoperation",
            operation, "enable", true);
    }

    @Test
    void removalDeletesRecordsAndGivesBackTheLocksOfRealUnmarkedOnes() {
        // An entry quantity of 0 is enough here, because removal goes by the records passed in and
        // not by the bill.
        DynamicObject bill = bill("RB-1", "0");
        long real = reserve(bill, BAL, "4", false, 3);
        long predicted = reserve(bill, PREDICT_SUPPLY, "3", true, 2);
        long marked = reserve(bill, BAL, "2", false, 1);
        // The marker names the third record, so that record's lock is not given back even though
        // its row is deleted.
        save("msmod_reserve_removeop", "billobj", "msmod_reserve_record", "dataid", String.valueOf(marked));

        ReleaseHelper.removeReserveByReserveRecord(load(real, predicted, marked));

        assertEquals(0, count("msmod_reserve_record"));
        // The lock is 9 less the 4 of the real unmarked record. The predicted 3 and the marked 2
        // give nothing back.
        assertLock("5");
        // Every removed record still gets a release record and a negative log entry, whether
        // marked or predicted. The marker itself is deleted.
        assertEquals(3, count("msmod_release_record"));
        assertEquals(0, count("msmod_reserve_removeop"));
        List<DynamicObject> logs = QueryServiceHelper.query("msmod_reserve_oplog", "baseqty", null);
        assertEquals(3, logs.size());
        assertTrue(logs.stream().allMatch(log -> log.getBigDecimal("baseqty").signum() < 0));
    }

    @Test
    void removalInTheCallersTransactionRefusesToRemoveMoreThanIsHeld() {
        long id = reserve(bill("RB-1", "0"), BAL, "4", false, 1);
        List<DynamicObject> over = load(id);
        // Asks to remove 5 from a record that holds only 4.
        over.get(0).set("base_qty", dec("5"));

        KDBizException error = assertThrows(KDBizException.class, () -> ReleaseHelper.rmReserveByRecordNotSup(over));
        assertEquals("不能超额度解除预留，否则会产生负数。", error.getMessage());
        // The refusal leaves the stored record untouched.
        assertEquals("4", baseQtyLeft(id));

        List<DynamicObject> part = load(id);
        part.get(0).set("base_qty", dec("1"));
        part.get(0).set("qty", dec("1"));
        // The helper runs in whatever transaction the caller opened, so one is opened here just
        // for this call.
        try (TXHandle tx = TX.requiresNew("remove")) {
            ReleaseHelper.rmReserveByRecordNotSup(part);
        }
        // Removing part of a record shrinks it to 4 - 1 = 3 instead of deleting it. The same 1
        // comes off the lock: 9 - 1 = 8.
        assertEquals("3", baseQtyLeft(id));
        assertLock("8");
        assertEquals("delete", QueryServiceHelper.queryOne("msmod_reserve_oplog", "optype", null).getString("optype"));
    }

    @Test
    void releaseByBillFollowsTheMatchingRuleAndItsPriorities() {
        // Both audit and submit are enabled for the bill; the call below uses audit.
        serviceCfg("ReserveRelease", "audit,submit");
        // Maps the release bill model's entry quantity to the bill's entry baseqty, which is the
        // amount each matched entry releases.
        saveMapping(BILL, "msmod_std_release_bill", "entryentity.baseqty", "billentry.baseqty");
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("msmod_release_rule");
        rule.set("release_bill", BILL);
        rule.set("enable", true);
        // Only RB-1 passes the rule's filter, so RB-2's reserve must stay untouched.
        rule.set("filter_value_tag", "billno = \"RB-1\"");
        rule.getDynamicObjectCollection("entryentity").addNew().set("releasetype", BAL);
        // The lower priority number is taken first, so the predicted supply at 1 comes before
        // stock at 2.
        rule.getDynamicObjectCollection("entryentity").get(0).set("priority", 2);
        rule.getDynamicObjectCollection("entryentity").addNew().set("releasetype", PREDICT_SUPPLY);
        rule.getDynamicObjectCollection("entryentity").get(1).set("priority", 1);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        // Both entries ask to release 5.
        DynamicObject matched = bill("RB-1", "5");
        DynamicObject unmatched = bill("RB-2", "5");
        long stock = reserve(matched, BAL, "4", false, 2);
        long predicted = reserve(matched, PREDICT_SUPPLY, "3", true, 1);
        long other = reserve(unmatched, BAL, "4", false, 1);

        OperationResult result = release(new DynamicObject[] {matched, unmatched}, "audit", false);

        assertTrue(result.isSuccess(), result.getMessage());
        // The predicted reserve goes first although it is younger; the rest comes from the stock reserve.
        assertNull(baseQtyLeft(predicted));
        // The matched entry's 5 takes all 3 of the predicted reserve and 2 of the stock reserve's
        // 4. The lock therefore drops to 9 - 2 = 7.
        assertEquals("2", baseQtyLeft(stock));
        assertEquals("4", baseQtyLeft(other));
        assertLock("7");
        // One release record for each reserve touched, both from the matched bill.
        assertEquals(2, count("msmod_release_record"));
        assertEquals("release",
            QueryServiceHelper.queryOne("msmod_reserve_oplog", "optype", null).getString("optype"));

        // Already released: left alone, unless the release may be repeated.
        release(new DynamicObject[] {matched}, "audit", false);
        // A second audit without repeat finds the entry already released and changes nothing.
        assertEquals("2", baseQtyLeft(stock));
        release(new DynamicObject[] {matched}, "audit", true);
        // With repeat allowed, the entry's 5 is asked again, but only the 2 left in stock remain.
        // That record goes and the lock falls to 7 - 2 = 5.
        assertNull(baseQtyLeft(stock));
        assertLock("5");
        // Only the repeat's single release record is left; the bill's two earlier ones are gone.
        assertEquals(1, count("msmod_release_record"));
    }

    @Test
    void transReleaseTakesTheReservesOfTheLinkedSourceEntries() {
        serviceCfg("ReserveRelease", "audit");
        saveMapping(BILL, "msmod_std_release_bill", "entryentity.baseqty", "billentry.baseqty");
        DynamicObject source = bill("SO-1", "0");
        long id = reserve(source, BAL, "5", false, 1);
        // The target entry asks for 3 and holds no reserves of its own. The link row below ties it
        // to the source entry that does.
        DynamicObject target = bill("DN-1", "3");
        save("bos_bflink", "targetentity", BILL, "targetbillid", target.getPkValue(), "targetentryid",
            entryId(target), "sourceentity", BILL, "sourcebillid", source.getPkValue(), "sourceentryid",
            entryId(source));

        // The same bracketed id form that release builds, written out by hand for one bill.
        String ids = "[" + target.getPkValue() + "]";
        OperationResult result =
            ReleaseHelper.reserveReleaseByBill(BILL, ids, "trans", "ReserveRelease", "audit", false, null);

        assertTrue(result.isSuccess(), result.getMessage());
        // 5 - 3 = 2 stays on the source record, and the lock falls to 9 - 3 = 6.
        assertEquals("2", baseQtyLeft(id));
        assertLock("6");
        // The release is recorded on the released bill's entry, so it is not released twice unless repeatable.
        DynamicObject released = QueryServiceHelper.queryOne("msmod_release_record", "billid,billno,entryid", null);
        assertEquals(target.getPkValue(), released.get("billid"));
        assertEquals("DN-1", released.getString("billno"));
        assertEquals(entryId(target), released.getLong("entryid"));
        ReleaseHelper.reserveReleaseByBill(BILL, ids, "trans", "ReserveRelease", "audit", false, null);
        assertEquals("2", baseQtyLeft(id));
        // The repeat takes the remaining 2, so the record is deleted and the lock ends at 6 - 2 =
        // 4.
        ReleaseHelper.reserveReleaseByBill(BILL, ids, "trans", "ReserveRelease", "audit", true, null);
        assertNull(baseQtyLeft(id));
        assertLock("4");
        assertEquals(1, count("msmod_release_record"));
    }

    @Test
    void onlyBillsTheServiceConfigurationAllowsAreReleased() {
        serviceCfg("ReserveRelease", "audit");
        saveMapping(BILL, "msmod_std_release_bill", "entryentity.baseqty", "billentry.baseqty");
        DynamicObject bill = bill("RB-1", "5");
        long id = reserve(bill, BAL, "4", false, 1);

        // Submit is not enabled for the bill, so nothing is released, yet the call still reports
        // success.
        assertTrue(release(new DynamicObject[] {bill}, "submit", false).isSuccess());
        assertEquals("4", baseQtyLeft(id));

        // Once a ReserveReplace config also enables the bill's audit, the audit call releases
        // nothing either and still reports success.
        serviceCfg("ReserveReplace", "audit");
        assertTrue(release(new DynamicObject[] {bill}, "audit", false).isSuccess());
        assertEquals("4", baseQtyLeft(id));
        assertEquals(0, count("msmod_release_record"));
    }

    @Test
    void releaseByBillReportsItsFailures() {
        // An empty id string fails at once with a message.
        OperationResult empty = ReleaseHelper.reserveReleaseByBill(BILL, "", null, "ReserveRelease", "audit", false,
            null);
        assertFalse(empty.isSuccess());
        assertEquals("预留释放操作失败：没有选择单据。", empty.getMessage());

        serviceCfg("ReserveRelease", "audit");
        DynamicObject bill = bill("RB-1", "5");
        // The record sits on the aggregate balance, which has no supply mapping in this test.
        long id = reserve(bill, "msmod_reserveaggre", "4", false, 1);
        // A release record already stored for the bill. It shows that a failed repeat does not
        // drop it.
        Object earlier = save("msmod_release_record", "billid", bill.getPkValue()).getPkValue();
        // No release mapping is saved yet, so the call fails on the missing entryentity.baseqty
        // field.
        OperationResult noMapping = release(new DynamicObject[] {bill}, "audit", true);
        assertFalse(noMapping.isSuccess());
        assertEquals("预留释放映射配置必须包含以下字段：entryentity.baseqty。", noMapping.getMessage());
        // The failed repeat keeps the release record it would have replaced.
        assertEquals(1, count("msmod_release_record"));
        // Clears the record so the next count starts from zero.
        DeleteServiceHelper.delete("msmod_release_record", new QFilter("id", "=", earlier).toArray());

        // The record's supply has no supply mapping: the balance step fails and the release is rolled back.
        saveMapping(BILL, "msmod_std_release_bill", "entryentity.baseqty", "billentry.baseqty");
        OperationResult failed = release(new DynamicObject[] {bill}, "audit", false);
        assertFalse(failed.isSuccess());
        assertTrue(failed.getMessage().startsWith("预留释放操作失败。预留映射配置中预留供应模型没有配置以下字段映射"),
            failed.getMessage());
        // The rollback leaves the record at its 4, with no release record or log.
        assertEquals("4", baseQtyLeft(id));
        assertEquals(0, count("msmod_release_record"));
        assertEquals(0, count("msmod_reserve_oplog"));
    }
}
