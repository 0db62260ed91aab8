/*
 * Tests condition matching for request bill entries and how an entry parameter keeps its best
 * result across retries. RequestEntryMatch compares one column against a source value using an
 * operator, and RequestBillEntryParam accepts a data set row only when all of its matches hold.
 * The retry test shows the call order the parameter expects: initQtyStore sets defaults,
 * clearResult resets the store to them, and getResult followed by calQtyStore records an attempt.
 * A later attempt replaces the kept result only when it locked more.
 */
package kd.mpscmm.msbd.reserve.business.record;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestBase;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;

class RequestBillEntryParamTest extends ReserveTestBase {

    private static RequestEntryMatch match(String compareType, Object srcVal, boolean emptyMatch) {
        // Every match built here tests the column named col.
        return RequestEntryMatch.getInstance(compareType, srcVal, "col", emptyMatch);
    }

    private static RequestBillEntryParam entryParam() {
        // An entry of an unsaved reservation bill, with id 11 and seq 2, is enough to build the
        // parameter.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("msmod_reservebill");
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
        entry.set("id", 11L);
        entry.set("seq", 2);
        return RequestBillEntryParam.getInstance(entry);
    }

    @Test
    void matchRules() {
        // An empty source value or operator disables the condition.
        assertTrue(match("=", null, false).match("x"));
        assertTrue(match("=", "", false).match("x"));
        assertTrue(match("", "a", false).match("b"));
        // emptyMatch: a null source matches only null, a blank one also an empty target.
        assertTrue(match("=", null, true).match(null));
        assertFalse(match("=", null, true).match(""));
        assertTrue(match("=", " ", true).match(""));
        assertFalse(match("=", " ", true).match("x"));
        // Decimals compare by value, so 1.0 equals 1.00 and is not greater.
        assertTrue(match("=", new BigDecimal("1.0"), false).match(new BigDecimal("1.00")));
        assertFalse(match(">", new BigDecimal("1.0"), false).match(new BigDecimal("1.00")));
        // A Long source does not equal an Integer target of the same value.
        assertFalse(match("=", 1L, false).match(1));
        assertTrue(match(">", 3L, false).match(5L));
        assertFalse(match("<", 3L, false).match(5L));
        // A numeric string target is compared as a number, so 5 > 3 holds.
        assertTrue(match(">", 3, false).match("5"));
        // A value that is no number counts as a match.
        assertTrue(match("<", "abc", false).match(5L));
    }

    @Test
    void anEntryMatchesARowOnlyWhenEveryConditionHolds() {
        RequestBillEntryParam param = entryParam();
        // The rows are material 7 with 3, material 7 with 1, and material 8 with 3.
        DataSet rows = new DataSet(new String[] {"material", "baseqty"},
            Arrays.asList(new Object[] {7L, new BigDecimal("3")}, new Object[] {7L, new BigDecimal("1")},
                new Object[] {8L, new BigDecimal("3")}));
        // With no conditions any row matches; reading from a copy leaves the first row for the
        // next step.
        assertTrue(param.match(rows.copy().next()));

        param.addMatch("=", 7L, "material");
        param.addMatch(">", new BigDecimal("2"), "baseqty", false);
        // Row 7/3 meets both conditions, while row 7/1 fails baseqty > 2.
        assertTrue(param.match(rows.next()));
        assertFalse(param.match(rows.next()));
        // Row 8/3 fails the material condition, also in the overload that takes the index array
        // {0, 1}.
        assertFalse(param.match(rows.next(), new Integer[] {0, 1}));
    }

    @Test
    void retriesKeepTheAttemptThatLockedMost() {
        RequestBillEntryParam param = entryParam();
        // The result is created on first request and then kept, so a second call returns the same
        // object; a fresh parameter is not a success.
        EntryReserveResult lazy = param.getResult();
        assertSame(lazy, param.getResult());
        assertFalse(param.isSuccess());

        QtyStore defaults = new QtyStore();
        defaults.addLockBaseQty(new BigDecimal("2"));
        param.initQtyStore(defaults);
        // clearResult resets the store to the defaults, here a lock base of 2.
        param.clearResult();
        assertDec("2", param.getQtyStore().getLockBaseQty());
        param.getQtyStore().addLockBaseQty(new BigDecimal("3"));
        EntryReserveResult first = param.getResult();
        // After clearResult, getResult builds a new result instead of returning the lazy one.
        assertNotSame(lazy, first);
        // calQtyStore records this attempt, which locked 2 + 3 = 5.
        param.calQtyStore();

        param.clearResult();
        // The second attempt starts from 2 again and locks 2 + 1 = 3, which is under 5, so
        // calQtyStore keeps the first attempt's store of 5 and its result.
        assertDec("2", param.getQtyStore().getLockBaseQty());
        param.getQtyStore().addLockBaseQty(BigDecimal.ONE);
        param.getResult();
        param.calQtyStore();
        assertDec("5", param.getQtyStore().getLockBaseQty());
        assertSame(first, param.getResult());

        // Passing the kept result empties the store to 0 but leaves that result in place.
        param.clearNotEnoughResult(first);
        assertDec("0", param.getQtyStore().getLockBaseQty());
        assertSame(first, param.getResult());
    }
}
