/*
 * Tests how reserves follow supply as bills move stock. Three flows are covered: posting a receipt
 * moves a predicted reserve on an order onto a real stock row, settling a transfer bill moves a
 * reserve from one stock row to another, and settling an in-transit bill moves a predicted reserve
 * onto its entries. Rollback and undo are tested for each flow. Every test seeds a bill mapping,
 * one organisation, and a material counted in pcs with 1 box = 2 pcs, then builds its scenario
 * from saved bills, bos_bflink links, balance snapshots and committed msmod_reservereplace_op
 * rows. The checks read back reserve quantities, balance locks, msmod_reservetrans rows, remaining
 * op rows and the set of msmod_reserve_oplog types.
 */
package kd.mpscmm.msbd.reserve.business.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.UpdateContext;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestBase;

class ReserveReplaceHelperTest extends ReserveTestBase {

    /** The supply bills: orders and in-transit bills, and the receipts posted into stock. */
    private static final String BILL = "im_transitbill";
    private static final String REAL = "im_inv_realbalance";

    /**
     * Ids of the seeded organisation, units and material, shared by every bill, stock row and
     * reserve.
     */
    private long org;
    private long pcs;
    private long box;
    private long material;
    /** The scenarios' reserve, the stock it moves from and to, and the transfer bill. */
    private DynamicObject reserve;
    /**
     * The transfer scenario sets from to k1, to to k2 and unreserved to k3; receive and
     * receiveForTwo set to to their k1.
     */
    private DynamicObject from;
    private DynamicObject to;
    private DynamicObject unreserved;
    /**
     * The second, later-dated predicted reserve made by receiveForTwo.
     */
    private DynamicObject younger;
    /**
     * The {bill id, entry id} pair of the transfer bill that transfer creates.
     */
    private long[] bill;

    @BeforeEach
    void seed() {
        saveBalanceMapping();
        // Maps the entry, quantity, material, unit, number and org fields of im_transitbill. This
        // lets the same entity serve as order, notice, receipt, transfer and in-transit bill.
        saveMapping(BILL, "msmod_std_inv_field", "billentry", "billentry", "baseqty", "billentry.baseqty", "qty",
            "billentry.qty", "materiel", "billentry.material", "baseunit", "billentry.baseunit", "unit",
            "billentry.unit", "billnum", "billno", "org", "org");
        org = id(save("bos_org", "number", "o1"));
        pcs = id(save("bd_measureunits", "number", "pcs"));
        box = id(save("bd_measureunits", "number", "box"));
        material = id(save("bd_material", "number", "m1", "baseunit", pcs));
        // 1 box = 2 pcs
        save("bd_measureunitconv", "material", material, "srcunit", box, "desunit", pcs, "numerator", dec("2"),
            "denominator", dec("1"));
    }

    private static long id(DynamicObject object) {
        return (Long) object.getPkValue();
    }

    /** A bill with one entry of the material in pcs and boxes; returns {bill id, entry id}. */
    private long[] bill(String no, String baseQty, String qty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", no);
        bill.set("org", org);
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
        entry.set("material", material);
        entry.set("baseunit", pcs);
        entry.set("unit", box);
        entry.set("baseqty", dec(baseQty));
        entry.set("qty", dec(qty));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return new long[] {id(bill), (Long) entry.getPkValue()};
    }

    /** New real reserves of the material expire after the days (parameter RESERVE002 on). */
    private void reservationPeriod(int days) {
        save("sbs_scmcapplevelparam", "number", "RESERVE002", "enable", true);
        save("bd_materialinventoryinfo", "masterid", material, "createorg", org, "reservationperiod", days);
    }

    /** The target bill entry was made from the source bill entry. */
    private static void link(long[] target, long[] source) {
        save("bos_bflink", "targetentity", BILL, "targetbillid", target[0], "targetentryid", target[1],
            "sourceentity", BILL, "sourcebillid", source[0], "sourceentryid", source[1]);
    }

    /** A reserve of a demand on the supply bill entry. */
    private DynamicObject predicted(long[] supply, String baseQty, String qty) {
        // Every predicted reserve belongs to demand bill 7, entry 8, and is dated a month back.
        // That makes it older than any reserve dated now, which receiveForTwo relies on to order
        // its two reserves.
        return save("msmod_reserve_record", "bill_obj", "msmod_reservebill", "bill_id", 7L, "billentry_id", 8L,
            "bal_obj", BILL, "bal_id", supply[0], "bal_entryid", supply[1], "base_qty", dec(baseQty), "qty",
            dec(qty), "ispredict", true, "create_date", monthsAgo(1), "s_materiel", material, "s_baseunit", pcs,
            "s_unit", box);
    }

    private static void transferType(String type) {
        // Enables the ReserveReplace service for the bill's audit operation with the given
        // transfer type. The last test checks that only enabled bill and operation pairs are
        // eligible.
        DynamicObject group = save("msmod_reserve_service_group", "number", "ReserveReplace");
        save("msmod_reserve_service_cfg", "group", group.getPkValue(), "billobject", BILL, "billoperation", "audit",
            "enable", true, "transfertype", type);
    }

    /**
     * Writes a committed op row for the bill entry. recordid and aggregateid are 0 when no reserve
     * lies behind the movement, and totalbaseqty is always 4.
     */
    private void op(long[] bill, String flag, DynamicObject stock, DynamicObject record, String baseQty, String qty) {
        save("msmod_reservereplace_op", "billobj", BILL, "billid", bill[0], "billno", "TR", "entryid", bill[1],
            "opstatus", "ONCOMMIT", "outorinflag", flag, "balancename", REAL, "baltablename", "t_im_inv_realbalance",
            "invid", stock.getPkValue(), "recordid", record == null ? 0L : record.getPkValue(), "aggregateid",
            record == null ? 0L : record.getLong("aggregateid"), "baseqty", dec(baseQty), "qty", dec(qty),
            "totalbaseqty", dec("4"), "material", material, "baseunit", pcs, "unit", box, "creater", USER,
            "create_date", new Date());
    }

    /** An out op of the bill that took the quantities of the record off the aggregate balance row. */
    private void outOfAggregate(long[] bill, DynamicObject aggregate, String baseQty, String qty) {
        // The record behind this op is always the scenario's reserve, so settling or rolling back
        // it changes that reserve.
        save("msmod_reservereplace_op", "billobj", BILL, "billid", bill[0], "entryid", bill[1], "opstatus",
            "ONCOMMIT", "outorinflag", "out", "balancename", "msmod_reserveaggre", "baltablename",
            "t_msmod_reserveaggregate", "invid", aggregate.getPkValue(), "recordid", reserve.getPkValue(), "baseqty",
            dec(baseQty), "qty", dec(qty), "material", material, "baseunit", pcs, "unit", box);
    }

    /**
     * Entry 1 of a transfer bill took 4 pcs of a reserve of 6 off stock k1, and 3 of them arrived on stock k2; entry 2
     * brought 2 pcs onto stock k3 with nothing reserved. This is what the postings leave: the reserve and the lock of
     * k1 lowered by 4, k2 and k3 locked with what arrived, and an op row for each.
     */
    private void transfer(long aggregate) {
        // k1 starts with a lock of 2 pcs / 1 box, while k2 and k3 already carry locks equal to
        // what arrived, 3 and 2 pcs.
        transferType("2");
        bill = bill("TR1", "4", "2");
        from = stock("k1", "10", "5", "lockbaseqty", dec("2"), "lockqty", dec("1"));
        to = stock("k2", "3", "1.5", "lockbaseqty", dec("3"), "lockqty", dec("1.5"));
        unreserved = stock("k3", "2", "1", "lockbaseqty", dec("2"), "lockqty", dec("1"));
        // The reserve on k1 already shows the 6 - 4 = 2 pcs left after entry 1 took 4.
        reserve = save("msmod_reserve_record", "bill_obj", "msmod_reservebill", "bill_id", 7L, "bal_obj", REAL,
            "bal_id", from.getPkValue(), "bal_entryid", from.getPkValue(), "base_qty", dec("2"), "qty", dec("1"),
            "aggregateid", aggregate, "s_materiel", material, "s_baseunit", pcs, "s_unit", box);
        op(bill, "out", from, reserve, "4", "2");
        op(bill, "in", to, null, "3", "1.5");
        // Entry id 99 has no out op and no record, so the 2 pcs that reached k3 carry no reserve.
        op(new long[] {bill[0], 99L}, "in", unreserved, null, "2", "1");
    }

    private static Set<String> logTypes() {
        Set<String> types = new HashSet<>();
        // Collects the distinct op log types over all logs, so tests compare sets and ignore how
        // many logs of each type exist.
        rows("msmod_reserve_oplog", "optype", null).forEach(log -> types.add(log.getString("optype")));
        return types;
    }

    private static void assertLocks(DynamicObject stock, String base, String qty) {
        DynamicObject locks = queryOne(REAL, "lockbaseqty,lockqty", stock.getPkValue());
        assertDec(base, locks.getBigDecimal("lockbaseqty"));
        assertDec(qty, locks.getBigDecimal("lockqty"));
    }

    private static void assertReserve(Object id, String baseQty, String qty) {
        DynamicObject record = queryOne("msmod_reserve_record", "base_qty,qty", id);
        assertDec(baseQty, record.getBigDecimal("base_qty"));
        assertDec(qty, record.getBigDecimal("qty"));
    }

    private DynamicObject stock(String key, String baseQty, String qty, Object... more) {
        // Extra field/value pairs are appended after these defaults, which lets a stock row be
        // saved with locks already set.
        Object[] fields = {"keycol", key, "material", material, "baseunit", pcs, "unit", box, "org", org, "baseqty",
            dec(baseQty), "qty", dec(qty)};
        Object[] all = Arrays.copyOf(fields, fields.length + more.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        return save(REAL, all);
    }

    /** What the posting of the receipt entry wrote onto the balance row with the key. */
    private static void snapshot(long[] receipt, String key, String baseQty, String qty) {
        save("bos_balsnapshot", "billentity", BILL, "balance", REAL, "keycol", key, "billid", receipt[0], "billno",
            "R" + receipt[0], "entryid", receipt[1], "entryseq", 1L, "baseqty_sp", dec(baseQty), "qty_sp", dec(qty));
    }

    private static BalanceUpdateArgs posting(String balance, String table, int updateType) {
        // Tests post with update type 1 on the real balance; with -1, or on the aggregate balance,
        // replacePredictRecord moves nothing.
        return new BalanceUpdateArgs(new UpdateContext(BILL),
            new UpdateRule("billentry", new BalanceTB(balance, table), updateType));
    }

    private static BigDecimal aggregateLock(DynamicObject aggregate) {
        return queryOne("msmod_reserveaggre", "lockbaseqty", aggregate.getPkValue()).getBigDecimal("lockbaseqty");
    }

    /** The reserve made on the balance row or bill. */
    private static DynamicObject made(Object balId, String fields) {
        // Takes the first reserve on the balance id. The tests that call this set up only one new
        // reserve there.
        return rows("msmod_reserve_record", fields, new QFilter("bal_id", "=", balId)).get(0);
    }

    private static DynamicObjectCollection rows(String entity, String fields, QFilter filter) {
        return QueryServiceHelper.query(entity, fields, filter == null ? null : filter.toArray());
    }

    /**
     * A receipt of 4 pcs, made over an arrival notice from an order with a predicted reserve of 6 pcs, is posted onto
     * stock k1.
     */
    private long[] receive() {
        // The chain order → notice → receipt shows the order is reached through two links.
        long[] order = bill("PO1", "6", "3");
        long[] notice = bill("AN1", "4", "2");
        long[] receipt = bill("R1", "4", "2");
        link(notice, order);
        link(receipt, notice);
        reserve = predicted(order, "6", "3");
        to = stock("k1", "4", "2");
        // The snapshot records that the receipt put 4 pcs and 2 boxes on k1.
        snapshot(receipt, "k1", "4", "2");
        // Of the 6 pcs reserved on the order, the 4 received move onto k1, leaving 2 behind.
        assertTrue(ReserveReplaceHelper.replacePredictRecord(posting(REAL, "t_im_inv_realbalance", 1),
            Collections.singleton(receipt[0])));
        return receipt;
    }

    /**
     * A receipt of 6 pcs, made from an order with two predicted reserves of 4 pcs (reserve, then the younger one), is
     * posted onto stock k1.
     */
    private long[] receiveForTwo() {
        long[] order = bill("PO1", "8", "4");
        long[] receipt = bill("R1", "6", "3");
        link(receipt, order);
        reserve = predicted(order, "4", "2");
        // The younger reserve is re-dated to now, after the first reserve's month-old date. The 6
        // pcs therefore fill the first reserve's 4 before taking 2 of the younger's.
        younger = predicted(order, "4", "2");
        younger.set("create_date", new Date());
        SaveServiceHelper.save(new DynamicObject[] {younger});
        to = stock("k1", "6", "3");
        snapshot(receipt, "k1", "6", "3");
        assertTrue(ReserveReplaceHelper.replacePredictRecord(posting(REAL, "t_im_inv_realbalance", 1),
            Collections.singleton(receipt[0])));
        return receipt;
    }

    /** An in-transit bill of 4 pcs, made from an order with a predicted reserve of 6 pcs, is settled. */
    private long[] inTransit() {
        transferType("5");
        long[] order = bill("PO1", "6", "3");
        long[] transit = bill("IT1", "4", "2");
        link(transit, order);
        reserve = predicted(order, "6", "3");
        // Settling the in-transit bill moves 4 of the 6 predicted pcs onto its entry.
        ReserveReplaceHelper.dealReserveReplace(BILL, Collections.singleton(transit[0]));
        return transit;
    }

    @Test
    void postingAReceiptMovesThePredictedReserveOfItsOrderOntoTheStock() {
        // The new real reserve expires 7 days after today.
        reservationPeriod(7);
        long[] receipt = receive();

        // 6 - 4 = 2 pcs and 3 - 2 = 1 box stay on the order.
        assertReserve(reserve.getPkValue(), "2", "1");
        DynamicObject moved =
            made(to.getPkValue(), "id,base_qty,qty,ispredict,bill_obj,bill_id,bal_obj,s_materiel,expiredate");
        assertDec("4", moved.getBigDecimal("base_qty"));
        assertDec("2", moved.getBigDecimal("qty"));
        assertFalse(moved.getBoolean("ispredict"));
        assertEquals("msmod_reservebill", moved.getString("bill_obj"));
        assertEquals(7L, moved.getLong("bill_id"));
        assertEquals(material, moved.getLong("s_materiel"));
        // The expiry falls on the day 7 days ahead, at midnight.
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DATE, 7);
        Calendar actual = Calendar.getInstance();
        actual.setTime(moved.getDate("expiredate"));
        assertEquals(expiry.get(Calendar.DAY_OF_YEAR), actual.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, actual.get(Calendar.HOUR_OF_DAY));
        // k1 is locked by the 4 pcs that the new reserve holds.
        assertLocks(to, "4", "2");
        DynamicObject trans = rows("msmod_reservetrans", "bfrecordid,afrecordid,replacebaseqty,replaceqty,billid,"
            + "billentryid,invid,baltablename", null).get(0);
        assertEquals(reserve.getPkValue(), trans.get("bfrecordid"));
        assertEquals(moved.get("id"), trans.get("afrecordid"));
        assertDec("4", trans.getBigDecimal("replacebaseqty"));
        assertDec("2", trans.getBigDecimal("replaceqty"));
        assertEquals(receipt[1], trans.getLong("billentryid"));
        assertEquals("t_im_inv_realbalance", trans.getString("baltablename"));
        // Posting leaves one committed op row for the receipt, which a later settle or rollback
        // reads.
        DynamicObjectCollection ops = rows("msmod_reservereplace_op", "billobj,billid,opstatus", null);
        assertEquals(1, ops.size());
        assertEquals(receipt[0], ops.get(0).getLong("billid"));
        assertEquals("ONCOMMIT", ops.get(0).getString("opstatus"));
        DynamicObjectCollection logs = rows("msmod_reserve_oplog", "optype,reserveid,baseqty", null);
        assertEquals(2, logs.size());
        // The replaceout log belongs to the old reserve with -4; the other log belongs to the new
        // reserve with +4.
        for (DynamicObject log : logs) {
            boolean out = "replaceout".equals(log.getString("optype"));
            assertEquals(out ? reserve.getPkValue() : moved.get("id"), log.get("reserveid"));
            assertDec(out ? "-4" : "4", log.getBigDecimal("baseqty"));
        }
    }

    @Test
    void withoutAPositiveUpdateAMatchingBalanceSnapshotRowsLinksOrPredictedReservesNothingMoves() {
        long[] order = bill("PO1", "6", "3");
        long[] receipt = bill("R1", "4", "2");
        stock("k1", "4", "2");
        DynamicObject record = save("msmod_reserve_record", "bal_obj", BILL, "bal_id", order[0], "bal_entryid",
            order[1], "base_qty", dec("6"), "qty", dec("3"), "ispredict", false);
        Set<Object> bills = Collections.singleton(receipt[0]);
        BalanceUpdateArgs posting = posting(REAL, "t_im_inv_realbalance", 1);

        // Conditions are added one at a time, and each call still moves nothing: first a snapshot,
        // then a link, then the predicted flag. Once all are in place, a -1 update type, the
        // aggregate balance, or switched-on aggregation still block the move.
        assertFalse(ReserveReplaceHelper.replacePredictRecord(posting, bills));
        snapshot(receipt, "k1", "4", "2");
        assertFalse(ReserveReplaceHelper.replacePredictRecord(posting, bills));
        link(receipt, order);
        assertFalse(ReserveReplaceHelper.replacePredictRecord(posting, bills));
        record.set("ispredict", true);
        SaveServiceHelper.save(new DynamicObject[] {record});
        assertFalse(ReserveReplaceHelper.replacePredictRecord(posting(REAL, "t_im_inv_realbalance", -1), bills));
        assertFalse(ReserveReplaceHelper.replacePredictRecord(
            posting("msmod_reserveaggre", "t_msmod_reserveaggregate", 1), bills));
        save("msmod_reserve_aggconfig", "isaggregate", true);
        assertFalse(ReserveReplaceHelper.replacePredictRecord(posting, bills));

        // The record keeps its 6 pcs, and no trans or op rows are written.
        assertReserve(record.getPkValue(), "6", "3");
        assertTrue(rows("msmod_reservetrans", "id", null).isEmpty());
        assertTrue(rows("msmod_reservereplace_op", "id", null).isEmpty());
    }

    @Test
    void onlyTheGivenBillsOfAPostingMoveReserves() {
        long[] order1 = bill("PO1", "6", "3");
        long[] order2 = bill("PO2", "6", "3");
        long[] receipt1 = bill("R1", "4", "2");
        long[] receipt2 = bill("R2", "4", "2");
        link(receipt1, order1);
        link(receipt2, order2);
        predicted(order1, "6", "3");
        DynamicObject other = predicted(order2, "6", "3");
        stock("k1", "4", "2");
        stock("k2", "4", "2");
        snapshot(receipt1, "k1", "4", "2");
        snapshot(receipt2, "k2", "4", "2");

        // Only receipt1 is passed, so receipt2's snapshot and the second order's reserve are left
        // alone.
        assertTrue(ReserveReplaceHelper.replacePredictRecord(posting(REAL, "t_im_inv_realbalance", 1),
            Collections.singleton(receipt1[0])));

        assertReserve(other.getPkValue(), "6", "3");
        assertEquals(1, rows("msmod_reservetrans", "id", null).size());
    }

    @Test
    void reservesOnOneOrderShareWhatTheReceiptBroughtInTheirOrder() {
        receiveForTwo();

        // The 6 pcs fill the older reserve's 4 first and then 2 of the younger's 4, which leaves
        // two new reserves on k1.
        assertReserve(reserve.getPkValue(), "0", "0");
        assertReserve(younger.getPkValue(), "2", "1");
        assertLocks(to, "6", "3");
        assertEquals(2, rows("msmod_reserve_record", "id", new QFilter("bal_id", "=", to.getPkValue())).size());
    }

    @Test
    void settlingATransferMovesTheReserveWithTheStockAndGivesBackWhatDidNotArrive() {
        transfer(0L);

        // Settling runs the committed ops of entries 1 and 99 together.
        ReserveReplaceHelper.dealReserveReplace(BILL, Collections.singleton(bill[0]));

        DynamicObject moved = made(to.getPkValue(), "id,base_qty,qty,bill_id,bal_obj");
        // The 3 pcs that arrived become a new reserve on k2 for the same demand bill 7.
        assertDec("3", moved.getBigDecimal("base_qty"));
        assertDec("1.5", moved.getBigDecimal("qty"));
        assertEquals(7L, moved.getLong("bill_id"));
        assertEquals(REAL, moved.getString("bal_obj"));
        // The pcs that did not arrive go back to the reserve and to the lock of k1.
        assertReserve(reserve.getPkValue(), "3", "1.5");
        // k1's lock rises from 2 to 3 pcs and k2 keeps its 3. The 2 pcs on k3, with no reserve
        // behind them, are unlocked.
        assertLocks(from, "3", "1.5");
        assertLocks(to, "3", "1.5");
        assertLocks(unreserved, "0", "0");
        DynamicObject trans = rows("msmod_reservetrans", "bfrecordid,afrecordid,replacebaseqty,outbaseqty,billid",
            null).get(0);
        assertEquals(reserve.getPkValue(), trans.get("bfrecordid"));
        assertEquals(moved.get("id"), trans.get("afrecordid"));
        assertDec("3", trans.getBigDecimal("replacebaseqty"));
        // outbaseqty keeps the 4 pcs that left k1, and replacebaseqty the 3 that arrived on k2.
        assertDec("4", trans.getBigDecimal("outbaseqty"));
        // Settling consumes the op rows of the bill.
        assertTrue(rows("msmod_reservereplace_op", "id", null).isEmpty());
        assertEquals(Set.of("replacein", "replaceoutun", "replaceinunlock"), logTypes());
    }

    @Test
    void settlingOutOpsWithoutInOpsGivesTheReserveAndTheLockBackOnEachBalance() {
        transfer(0L);
        // An aggregate mapping with all three reserve columns lets the aggregate lock be given
        // back.
        saveMapping("msmod_reserveaggre", "msmod_std_inv_field", "reserve_base_qty", "lockbaseqty", "reserve_qty",
            "lockqty", "reserve_qty2nd", "lockqty2nd");
        DynamicObject aggregate = save("msmod_reserveaggre", "material", material, "lockbaseqty", dec("1"));
        long[] outOnly = bill("TR2", "2", "1");
        op(outOnly, "out", from, reserve, "1", "0.5");
        outOfAggregate(outOnly, aggregate, "1", "0.5");

        // TR2 has out ops only: 1 pc off k1 and 1 pc off the aggregate row.
        ReserveReplaceHelper.dealReserveReplace(BILL, Collections.singleton(outOnly[0]));

        // Each out op returns its pc, so the reserve goes 2 + 1 + 1 = 4, k1's lock 2 + 1 = 3 and
        // the aggregate lock 1 + 1 = 2.
        assertReserve(reserve.getPkValue(), "4", "2");
        assertLocks(from, "3", "1.5");
        assertDec("2", aggregateLock(aggregate));
        // Only TR2's ops are settled; the three ops of TR1 remain.
        assertEquals(3, rows("msmod_reservereplace_op", "id", null).size());
    }

    @Test
    void settlingAnInTransitBillMovesThePredictedReservesOfItsSourceOntoItsEntries() {
        // The new predicted reserve gets an expiry 3 days ahead.
        reservationPeriod(3);
        long[] transit = inTransit();

        assertReserve(reserve.getPkValue(), "2", "1");
        DynamicObject moved = made(transit[0], "id,base_qty,qty,ispredict,bal_obj,bal_entryid,s_billnum,expiredate");
        assertDec("4", moved.getBigDecimal("base_qty"));
        assertDec("2", moved.getBigDecimal("qty"));
        // The new reserve stays predicted and points at the in-transit bill entry rather than at
        // stock.
        assertTrue(moved.getBoolean("ispredict"));
        assertEquals(BILL, moved.getString("bal_obj"));
        assertEquals(transit[1], moved.getLong("bal_entryid"));
        assertEquals("IT1", moved.getString("s_billnum"));
        assertTrue(moved.getDate("expiredate").after(new Date()));
        DynamicObject trans = rows("msmod_reservetrans", "bfrecordid,afrecordid,replacebaseqty,invid", null).get(0);
        assertEquals(reserve.getPkValue(), trans.get("bfrecordid"));
        assertEquals(moved.get("id"), trans.get("afrecordid"));
        assertDec("4", trans.getBigDecimal("replacebaseqty"));
        assertEquals(Set.of("replacein", "replaceout"), logTypes());
    }

    @Test
    void rollingBackAPostingUndoesItsPredictedTransfer() {
        transferType("1");
        long[] receipt = receive();
        Set<Object> bills = Collections.singleton(receipt[0]);
        // Settling leaves an in-transit-to-stock transfer alone.
        ReserveReplaceHelper.dealReserveReplace(BILL, bills);
        // The receipt's op row survives the settle call.
        assertEquals(1, rows("msmod_reservereplace_op", "id", null).size());

        // Rollback returns the 4 pcs. The order's reserve goes back to 6, the new reserve is
        // zeroed and flagged deleted, k1's lock drops to 0, and the op row is removed.
        ReserveReplaceHelper.reserveReplaceRollBack(BILL, bills);

        assertReserve(reserve.getPkValue(), "6", "3");
        DynamicObject undone = made(to.getPkValue(), "base_qty,deletestatus");
        assertDec("0", undone.getBigDecimal("base_qty"));
        assertTrue(undone.getBoolean("deletestatus"));
        assertLocks(to, "0", "0");
        assertTrue(rows("msmod_reservetrans", "deletestatus", null).get(0).getBoolean("deletestatus"));
        assertTrue(rows("msmod_reservereplace_op", "id", null).isEmpty());
    }

    @Test
    void rollingBackALockTransferRestoresTheLocksAndAFailedRollbackLeavesItsOpsMarked() {
        transfer(0L);
        long[] broken = bill("TR2", "1", "1");
        // No supply mapping exists for the aggregate balance, so this bill's rollback fails.
        save("msmod_reservereplace_op", "billobj", BILL, "billid", broken[0], "opstatus", "ONCOMMIT", "outorinflag",
            "in", "balancename", "msmod_reserveaggre", "baseqty", dec("1"));

        // TR1's rollback reverses the transfer: the reserve and k1's lock go 2 + 4 = 6, while k2
        // (3 - 3) and k3 (2 - 2) drop to 0.
        ReserveReplaceHelper.reserveReplaceRollBack(BILL, Collections.singleton(bill[0]));
        ReserveReplaceHelper.reserveReplaceRollBack(BILL, Collections.singleton(broken[0]));

        assertReserve(reserve.getPkValue(), "6", "3");
        assertLocks(from, "6", "3");
        assertLocks(to, "0", "0");
        assertLocks(unreserved, "0", "0");
        // TR1's op rows are gone, while the failing TR2 row stays, marked ONROLLBACK.
        DynamicObjectCollection ops = rows("msmod_reservereplace_op", "billid,opstatus", null);
        assertEquals(1, ops.size());
        assertEquals(broken[0], ops.get(0).getLong("billid"));
        assertEquals("ONROLLBACK", ops.get(0).getString("opstatus"));

        // A bill took 2 pcs of the reserve off a balance whose supply mapping has the base lock but no quantity
        // columns.
        saveMapping("msmod_reserveaggre", "msmod_std_inv_field", "reserve_base_qty", "lockbaseqty");
        DynamicObject aggregate = save("msmod_reserveaggre", "material", material, "lockbaseqty", dec("1"));
        long[] taken = bill("TR3", "2", "1");
        outOfAggregate(taken, aggregate, "2", "1");
        // Rollback gives the 2 pcs back: the reserve goes 6 + 2 = 8, qty 3 + 1 = 4, and the
        // aggregate base lock 1 + 2 = 3.
        ReserveReplaceHelper.reserveReplaceRollBack(BILL, Collections.singleton(taken[0]));
        assertReserve(reserve.getPkValue(), "8", "4");
        assertDec("3", aggregateLock(aggregate));
    }

    @Test
    @SuppressWarnings("unchecked")
    void undoingASettledTransferGivesTheReserveAndLockBackAndReturnsTheAggregateRestore() {
        // Aggregation by material is on, and the aggregate row starts with a base of 10 and a lock
        // of 2; settling the transfer raises that lock to 6.
        save("msmod_reserve_aggconfig", "isaggregateinit", true, "aggregatefield", "materiel");
        saveMapping("msmod_reserveaggre", "msmod_std_inv_field", "materiel", "material");
        DynamicObject aggregate = save("msmod_reserveaggre", "material", material, "baseqty", dec("10"),
            "lockbaseqty", dec("2"));
        transfer(id(aggregate));
        ReserveReplaceHelper.dealReserveReplace(BILL, Collections.singleton(bill[0]));
        assertDec("6", aggregateLock(aggregate));

        // Undoing the settled bill returns the reserve to 6, restores k1's lock to 6 and clears
        // k2's lock.
        List<Object[]> restores = ReserveReplaceHelper.unReserveRecordReplace(Collections.singleton(bill[0]), BILL,
            DBRoute.of("scm"), false);

        assertReserve(reserve.getPkValue(), "6", "3");
        assertLocks(from, "6", "3");
        assertLocks(to, "0", "0");
        DynamicObject undone = made(to.getPkValue(), "base_qty,deletestatus");
        assertDec("0", undone.getBigDecimal("base_qty"));
        assertTrue(undone.getBoolean("deletestatus"));
        assertTrue(rows("msmod_reservetrans", "deletestatus", null).get(0).getBoolean("deletestatus"));
        assertTrue(logTypes().containsAll(Set.of("replaceunin", "replaceunout")));
        // The aggregate lock the new record held is taken off; the original's comes back when the caller runs the
        // returned statement.
        assertDec("3", aggregateLock(aggregate));
        // Each returned entry holds a route, a statement and a map of parameter rows keyed by id.
        // Running them lifts the aggregate lock from 3 back to 6.
        assertEquals(1, restores.size());
        Map<Long, Object[]> params = (Map<Long, Object[]>) restores.get(0)[2];
        DB.executeBatch((DBRoute) restores.get(0)[0], (String) restores.get(0)[1], new ArrayList<>(params.values()));
        assertDec("6", aggregateLock(aggregate));
    }

    @Test
    void aTransferWhoseNewReserveChangedSinceIsNotUndone() {
        Set<Object> receipt = Collections.singleton(receiveForTwo()[0]);
        // A part of the new reserve made for the younger one was released since.
        DynamicObject changed = BusinessDataServiceHelper.load("msmod_reserve_record", "base_qty",
            new QFilter("bal_id", "=", to.getPkValue()).and("base_qty", "=", dec("2")).toArray())[0];
        changed.set("base_qty", dec("1"));
        SaveServiceHelper.save(new DynamicObject[] {changed});

        // Undo skips the changed transfer. Only the older reserve's 4 pcs return (0 → 4), and k1's
        // lock falls 6 - 4 = 2.
        ReserveReplaceHelper.unReserveRecordReplace(receipt, BILL, DBRoute.of("scm"), false);

        assertReserve(reserve.getPkValue(), "4", "2");
        assertReserve(younger.getPkValue(), "2", "1");
        assertLocks(to, "2", "1");
        // The trans row of the changed transfer stays undeleted.
        assertFalse(rows("msmod_reservetrans", "deletestatus", new QFilter("afrecordid", "=", changed.getPkValue()))
            .get(0).getBoolean("deletestatus"));
        // Once the new reserve holds the moved quantity again, its transfer is undone in turn.
        changed.set("base_qty", dec("2"));
        SaveServiceHelper.save(new DynamicObject[] {changed});
        // The second undo returns younger's 2 pcs (2 + 2 = 4), and k1's lock falls to 0.
        ReserveReplaceHelper.unReserveRecordReplace(receipt, BILL, DBRoute.of("scm"), false);
        assertReserve(younger.getPkValue(), "4", "2");
        assertLocks(to, "0", "0");
    }

    @Test
    void undoingAnInTransitTransferGivesTheReserveBackAndDeletesWhatItMade() {
        long[] transit = inTransit();
        // A second in-transit bill from the same order takes the rest of the reserve.
        long[] second = bill("IT2", "2", "1");
        // The link uses the order bill and entry ids read from the reserve's balance fields.
        link(second, new long[] {reserve.getLong("bal_id"), reserve.getLong("bal_entryid")});
        // The second bill takes the remaining 2 pcs, bringing the order's reserve to 0.
        ReserveReplaceHelper.dealReserveReplace(BILL, Collections.singleton(second[0]));
        assertReserve(reserve.getPkValue(), "0", "0");

        // Undoing both bills restores all 6 pcs, keeps only the original reserve and removes every
        // trans row.
        ReserveReplaceHelper.unReplaceInTransit(BILL, new HashSet<>(Arrays.asList(transit[0], second[0])));

        assertReserve(reserve.getPkValue(), "6", "3");
        assertEquals(1, rows("msmod_reserve_record", "id", null).size());
        assertTrue(rows("msmod_reservetrans", "id", null).isEmpty());
        assertTrue(logTypes().containsAll(Set.of("replaceunout", "replaceunin")));
    }

    @Test
    void onlyBillsWhoseOperationTheTransferServiceIsEnabledForAreEligible() {
        transferType("1");
        Set<Object> ids = new HashSet<>(Arrays.asList(1L, 2L));

        // All given ids pass for the enabled audit operation, and none pass for unaudit.
        assertEquals(ids, ReserveReplaceHelper.getReserveReplaceRealIdSet("ReserveReplace", BILL, ids, "audit"));
        assertTrue(ReserveReplaceHelper.getReserveReplaceRealIdSet("ReserveReplace", BILL, ids, "unaudit").isEmpty());
    }
}
