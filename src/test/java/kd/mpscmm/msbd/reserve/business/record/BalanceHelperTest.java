/*
 * Tests how reserve records are added to the lock columns of a real stock balance row and taken
 * off again. Each test starts from one saved balance row. The record helper builds reserve records
 * that point at that row, writeBack adds their quantities through the column map derived from the
 * records, and assertLocks reads the row back. The cases cover summing several records, removal
 * both directly and inside a new transaction, refusal of an over-reserve when the negative check
 * is on, and the error raised when a balance mapping lacks its reserve columns.
 */
package kd.mpscmm.msbd.reserve.business.record;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestBase;

class BalanceHelperTest extends ReserveTestBase {

    /**
     * The row every record points at, seeded with baseqty 10, qty 5 and qty2nd 2. Its locks start
     * at zero, as the first test's sums show.
     */
    private DynamicObject balance;

    @BeforeEach
    void seedBalance() {
        // The balance mapping is saved first so the write-back can find the reserve columns of
        // im_inv_realbalance; aMissingReserveMappingIsReported shows the error when they are
        // absent.
        saveBalanceMapping();
        balance = save("im_inv_realbalance", "baseqty", dec("10"), "qty", dec("5"), "qty2nd", dec("2"));
    }

    /**
     * Records are built in memory and never saved, and all carry id 1, so the tests tell them
     * apart only by their quantities.
     */
    private DynamicObject record(String baseQty, String qty, String qty2nd) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
        record.set("id", 1L);
        record.set("bal_obj", "im_inv_realbalance");
        record.set("bal_id", balance.getPkValue());
        record.set("base_qty", dec(baseQty));
        record.set("qty", dec(qty));
        record.set("qty2nd", dec(qty2nd));
        return record;
    }

    private void assertLocks(String base, String qty, String qty2nd) {
        DynamicObject row = queryOne("im_inv_realbalance", "lockbaseqty,lockqty,lockqty2nd", balance.getPkValue());
        assertDec(base, row.getBigDecimal("lockbaseqty"));
        assertDec(qty, row.getBigDecimal("lockqty"));
        assertDec(qty2nd, row.getBigDecimal("lockqty2nd"));
    }

    /**
     * The column map is derived from the same records on every call; checkNegative decides whether
     * an over-reserve is refused or kept.
     */
    private static void writeBack(List<DynamicObject> records, boolean checkNegative) {
        BalanceHelper.writeBackBalQty("im_inv_realbalance", records,
            BalanceHelper.provideColsMapNew(records, "im_inv_realbalance"), checkNegative);
    }

    @Test
    void reservesAreAddedToAndTakenBackFromTheBalanceLocks() {
        // Both records are summed onto the locks in one call: 4+3, 2+1 and 1+0.
        writeBack(Arrays.asList(record("4", "2", "1"), record("3", "1", "0")), true);
        assertLocks("7", "3", "1");

        // Removing a record subtracts its quantities: 7-4, 3-2 and 1-1.
        BalanceHelper.removeReservedBalance(Collections.singletonList(record("4", "2", "1")));
        assertLocks("3", "1", "0");

        List<DynamicObject> removed = Collections.singletonList(record("3", "1", "0"));
        // This removal runs inside its own new transaction, closed by try-with-resources before
        // the locks are read.
        try (TXHandle tx = TX.requiresNew("remove")) {
            BalanceHelper.removeReservedBalanceNotSup(removed);
        }
        assertLocks("0", "0", "0");
        // The records are given back their positive quantities.
        assertDec("3", removed.get(0).getBigDecimal("base_qty"));
    }

    @Test
    void reservingMoreThanTheBaseQuantityIsReversedAndRefused() {
        // A first reserve of 6 fits within the base quantity of 10.
        writeBack(Collections.singletonList(record("6", "3", "1")), true);

        // 6 + 5 = 11 exceeds the base of 10, so the call throws. The message names the balance
        // entity, and the locks stay at the first reserve's 6, 3 and 1, so the second add does not
        // stand.
        KDBizException error = assertThrows(KDBizException.class,
            () -> writeBack(Collections.singletonList(record("5", "2", "0")), true));

        assertTrue(error.getMessage().contains("可用数量或预留数量出现负数"), error.getMessage());
        assertTrue(error.getMessage().contains("im_inv_realbalance"), error.getMessage());
        assertLocks("6", "3", "1");
    }

    @Test
    void withoutTheCheckAnOverReserveStands() {
        // 12 exceeds the base of 10, but with checkNegative false the lock is written as given.
        writeBack(Collections.singletonList(record("12", "3", "1")), false);
        assertLocks("12", "3", "1");
    }

    @Test
    void aMissingReserveMappingIsReported() {
        // This aggregate mapping holds only baseqty, so all three reserve keys are missing and the
        // error lists them.
        saveMapping("msmod_reserveaggre", "msmod_std_inv_field", "baseqty", "baseqty");
        DynamicObject record = record("1", "1", "0");
        record.set("bal_obj", "msmod_reserveaggre");
        List<DynamicObject> records = Collections.singletonList(record);

        KDBizException error = assertThrows(KDBizException.class, () -> BalanceHelper.writeBackBalQty(
            "msmod_reserveaggre", records, BalanceHelper.provideColsMapNew(records, "msmod_reserveaggre"), true));

        assertTrue(error.getMessage().contains("reserve_base_qty reserve_qty reserve_qty2nd"), error.getMessage());
    }
}
