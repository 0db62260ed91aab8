/*
 * Checks how BalanceHelper writes reserved quantities back to a stock balance row and, in
 * aggregate mode, to an aggregate row, both starting with a base quantity of 10. It covers the
 * sums each row receives and the undo of both rows when the aggregate would go negative. It also
 * covers rollback inside a caller's transaction. Finally it covers the high-concurrency path,
 * where ThreadCache's reserveHighHotTransId sends quantities to msmod_reserve_bal_sp rows instead
 * of the balance locks.
 */
package kd.mpscmm.msbd.reserve.business.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestBase;

class BalanceHelperAggregateTest extends ReserveTestBase {

    private static final String BAL = "im_inv_realbalance";
    private static final String AGG = "msmod_reserveaggre";

    private long balance;
    private long aggregate;
    /**
     * Record ids are handed out in order, so each record in a test is distinct.
     */
    private long nextId = 1;

    @BeforeEach
    void seed() {
        saveBalanceMapping();
        // Maps the aggregate's reserve quantities onto its lock columns, so aggregate locks can be
        // read like the stock balance's.
        saveMapping(AGG, "msmod_std_inv_field", "baseqty", "baseqty", "reserve_base_qty", "lockbaseqty", "reserve_qty",
            "lockqty", "reserve_qty2nd", "lockqty2nd");
        balance = save(BAL, "baseqty", dec("10")).getLong("id");
        aggregate = save(AGG, "baseqty", dec("10")).getLong("id");
    }

    private static void aggregateMode() {
        // Aggregates by materiel and unit only; unit2nd is not listed.
        save("msmod_reserve_aggconfig", "isaggregate", true, "aggregatefield", "materiel,unit");
    }

    /** A reserve record of a scheme, on the balance row when onBalance, always on the aggregate row. */
    private DynamicObject record(boolean onBalance, String baseQty) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
        record.set("id", nextId++);
        record.set("bill_obj", "msmod_reservebill");
        record.set("bill_id", 1L);
        record.set("bal_obj", BAL);
        // bal_id 0 leaves the record off the stock balance row, so only the aggregate counts it.
        record.set("bal_id", onBalance ? balance : 0L);
        record.set("reserve_scheme", 5L);
        record.set("aggregateid", aggregate);
        record.set("base_qty", dec(baseQty));
        record.set("qty", dec("1"));
        record.set("qty2nd", dec("1"));
        return record;
    }

    private static void writeBack(DynamicObject... records) {
        List<DynamicObject> list = Arrays.asList(records);
        // The column mapping is built from the same records and balance entity, and true is passed
        // for every write here.
        BalanceHelper.writeBackBalQty(BAL, list, BalanceHelper.provideColsMapNew(list, BAL), true);
    }

    private static void assertLocks(String entity, long id, String base, String qty, String qty2nd) {
        DynamicObject row = queryOne(entity, "lockbaseqty,lockqty,lockqty2nd", id);
        assertDec(base, row.getBigDecimal("lockbaseqty"));
        assertDec(qty, row.getBigDecimal("lockqty"));
        assertDec(qty2nd, row.getBigDecimal("lockqty2nd"));
    }

    private static List<DynamicObject> spRows() {
        return QueryServiceHelper.query("msmod_reserve_bal_sp",
            "transid,balancename,invid,baseqty,reserverecordid,opstatus", null);
    }

    private static int markers() {
        return QueryServiceHelper.query("msmod_reserve_removeop", "id", null).size();
    }

    @Test
    void aggregateModeLocksTheDetailBalanceAndTheAggregate() {
        aggregateMode();
        // Only the first record is on the balance row, while the aggregate gets both.
        writeBack(record(true, "4"), record(false, "3"));

        // The balance locks just the first record: 4, 1, 1.
        assertLocks(BAL, balance, "4", "1", "1");
        // qty2nd is not aggregated, as unit2nd is not an aggregate field.
        assertLocks(AGG, aggregate, "7", "2", "0");

        // Removal joins the caller's transaction, so one is opened for it.
        try (TXHandle tx = TX.requiresNew("remove")) {
            BalanceHelper.removeReservedBalanceNotSup(Collections.singletonList(record(true, "4")));
        }
        assertLocks(BAL, balance, "0", "0", "0");
        // The aggregate keeps only the second record's 3 and 1, and qty2nd stays 0.
        assertLocks(AGG, aggregate, "3", "1", "0");
    }

    @Test
    void anAggregateOverReserveUndoesTheDetailAndAggregateWrites() {
        aggregateMode();
        writeBack(record(true, "4"), record(false, "3"));
        ThreadCache.put("ReserveOpType", "remove");

        try (TXHandle tx = TX.requiresNew("reserve")) {
            // The aggregate has 10 - 7 = 3 free, so 5 more would make it negative. The balance
            // row, with 10 - 4 = 6 free, could have taken it.
            DynamicObject over = record(true, "5");
            KDBizException error = assertThrows(KDBizException.class, () -> BalanceHelper
                .writeBackBalQtyForAggregateNotSup(BAL, Collections.singletonList(over),
                    BalanceHelper.provideColsMapNew(Collections.singletonList(over), BAL), true));
            assertTrue(error.getMessage().contains("反写余额表“msmod_reserveaggre”的可用数量或预留数量出现负数"),
                error.getMessage());
        }
        // Neither row keeps any part of the failed write, and no removal marker is left.
        assertLocks(BAL, balance, "4", "1", "1");
        assertLocks(AGG, aggregate, "7", "2", "0");
        assertEquals(0, markers());
    }

    @Test
    void aDetailOverReserveInTheCallersTransactionRollsItBack() {
        try (TXHandle tx = TX.requiresNew("reserve")) {
            List<DynamicObject> ok = Collections.singletonList(record(true, "4"));
            // 4 of 10 fits, but 4 + 7 = 11 does not.
            BalanceHelper.writeBackDetailBalNotSup(BAL, ok, BalanceHelper.provideColsMapNew(ok, BAL), true);
            List<DynamicObject> over = Collections.singletonList(record(true, "7"));
            assertThrows(KDBizException.class,
                () -> BalanceHelper.writeBackDetailBalNotSup(BAL, over, BalanceHelper.provideColsMapNew(over, BAL), true));
        }
        // The failure rolls back the caller's transaction, taking the first 4 with it.
        assertLocks(BAL, balance, "0", "0", "0");
    }

    @Test
    void underHighConcurrencyTheQuantitiesGoToSpRows() {
        // With this transaction id in the thread cache, writes go to sp rows tagged with it.
        ThreadCache.put("reserveHighHotTransId", 77L);
        DynamicObject detail = record(true, "4");
        writeBack(detail);

        List<DynamicObject> rows = spRows();
        assertEquals(1, rows.size());
        assertEquals(77L, rows.get(0).getLong("transid"));
        assertEquals(BAL, rows.get(0).getString("balancename"));
        assertEquals(balance, rows.get(0).getLong("invid"));
        assertDec("4", rows.get(0).getBigDecimal("baseqty"));
        assertEquals(detail.getLong("id"), rows.get(0).getLong("reserverecordid"));
        assertEquals("INIT", rows.get(0).getString("opstatus"));
        // The balance lock itself is untouched.
        assertLocks(BAL, balance, "0", "0", "0");

        aggregateMode();
        writeBack(record(true, "2"), record(false, "3"));
        // One more detail row, and one aggregate row per record.
        assertEquals(4, spRows().size());
        assertEquals(2, spRows().stream().filter(row -> AGG.equals(row.getString("balancename"))
            && row.getLong("invid") == aggregate).count());
        // The aggregate lock stays untouched as well.
        assertLocks(AGG, aggregate, "0", "0", "0");
    }

    @Test
    void aHighConcurrencyOverReserveRemovesItsSpRows() {
        save("sbs_scmcapplevelparam", "number", "INV0007", "enable", true);
        ThreadCache.put("reserveHighHotTransId", 77L);
        ThreadCache.put("ReserveOpType", "remove");
        // The 6 of 10 is taken as one sp row.
        writeBack(record(true, "6"));

        // 6 + 5 = 11 exceeds the 10, so the write fails with a message naming the balance entity.
        KDBizException error = assertThrows(KDBizException.class, () -> writeBack(record(true, "5")));

        assertTrue(error.getMessage().contains("im_inv_realbalance"), error.getMessage());
        // The failed write's sp row is removed again, leaving only the first, and one removal
        // marker is saved.
        assertEquals(1, spRows().size());
        assertEquals(1, markers());
    }
}
