/*
 * Tests the scheduled task that deletes old reserve data by creation date, in batches. The
 * retained months and batch size come from the parameter map. A value below 6 months is raised to
 * 6, and invalid values fall back to 12 months. Each seed saves one row per log, release and
 * transfer entity, plus two reserve records: one without quantities and one with a second
 * quantity. The counts after the run show which rows survive.
 */
package kd.mpscmm.msbd.reserve.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestBase;

class ReserveDataCleanTaskTest extends ReserveTestBase {

    private static int count(String entity) {
        return QueryServiceHelper.queryPrimaryKeys(entity, null, null, Integer.MAX_VALUE).size();
    }

    /**
     * Of the two reserve records, only the one without any quantity is old data the task may
     * delete.
     */
    private static void seed(int monthsOld) {
        save("msmod_reserve_oplog", "createdate", monthsAgo(monthsOld), "baseqty", BigDecimal.ONE);
        save("msmod_release_record", "create_date", monthsAgo(monthsOld), "base_qty", BigDecimal.ONE);
        save("msmod_reservetrans", "createdate", monthsAgo(monthsOld), "replacebaseqty", BigDecimal.ONE);
        save("msmod_reserve_record", "create_date", monthsAgo(monthsOld));
        save("msmod_reserve_record", "create_date", monthsAgo(monthsOld), "qty2nd", BigDecimal.ONE);
    }

    @Test
    void deletesRowsOlderThanTheRetainedMonthsInBatches() {
        seed(7);
        seed(7);
        seed(5);
        Map<String, Object> map = new HashMap<>();
        // Below the minimum of 6 months: 6 is used; a batch of 1 needs several rounds.
        map.put("retainMonths", "3");
        map.put("batchSize", 1);

        new ReserveDataCleanTask().execute(RequestContext.get(), map);

        // The two 7-month rows are gone; the single 5-month row is kept.
        assertEquals(1, count("msmod_reserve_oplog"));
        assertEquals(1, count("msmod_release_record"));
        assertEquals(1, count("msmod_reservetrans"));
        // The old records that still hold a quantity stay with the new pair.
        assertEquals(4, count("msmod_reserve_record"));
    }

    @Test
    void invalidParametersFallBackToTwelveMonths() {
        seed(13);
        seed(7);
        Map<String, Object> map = new HashMap<>();
        // "abc" does not parse and a batch size of "0" is not used. The cutoff becomes 12 months.
        map.put("retainMonths", "abc");
        map.put("batchSize", "0");

        new ReserveDataCleanTask().execute(RequestContext.get(), map);

        assertEquals(1, count("msmod_reserve_oplog"));
        // The 13-month record without quantity goes. The 13-month record with a quantity stays,
        // and so does the 7-month pair.
        assertEquals(3, count("msmod_reserve_record"));
    }
}
