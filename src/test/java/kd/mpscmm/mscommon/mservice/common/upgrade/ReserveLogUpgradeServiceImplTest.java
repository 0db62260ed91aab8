/*
 * Checks that ReserveLogUpgradeServiceImpl writes "init" operation logs from existing reserve
 * records and that a second run adds nothing. Records are grouped by balance (bal_obj plus bal_id)
 * and by aggregateid. Each group's log carries the summed quantities of its records.
 */
package kd.mpscmm.mscommon.mservice.common.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestBase;

class ReserveLogUpgradeServiceImplTest extends ReserveTestBase {

    @Test
    void writesOneInitLogPerBalanceAndAggregateGroupOnce() {
        // Both records share aggregate 900 and balance 10. Each group's sum therefore spans both:
        // baseqty 2 + 3 = 5, qty 2 + 3 = 5, and qty2nd 1 plus a missing value, giving 1.
        save("msmod_reserve_record", "aggregateid", 900L, "bal_obj", "im_inv_realbalance", "bal_id", 10L,
            "base_qty", dec("2"), "qty", dec("2"), "qty2nd", dec("1"));
        save("msmod_reserve_record", "aggregateid", 900L, "bal_obj", "im_inv_realbalance", "bal_id", 10L,
            "base_qty", dec("3"), "qty", dec("3"));
        save("msmod_reserve_record", "bal_obj", "im_inv_realbalance", "bal_id", 11L, "base_qty", dec("4"));
        // Balance 12 has only qty and no base_qty. The count of three logs shows it gets no log.
        save("msmod_reserve_record", "bal_obj", "im_inv_realbalance", "bal_id", 12L, "qty", dec("4"));

        assertTrue(new ReserveLogUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "x").isSuccess());
        // The second run's result is ignored; only the unchanged log count afterwards shows it
        // wrote no duplicates.
        new ReserveLogUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "x");

        DynamicObjectCollection logs = QueryServiceHelper.query("msmod_reserve_oplog",
            "balobj,balid,baseqty,qty,qty2nd,optype", new QFilter("op", "=", "init").toArray());
        // Three logs: balance 10, balance 11 and aggregate 900, whose log uses balobj
        // msmod_reserveaggre and balid 900.
        assertEquals(3, logs.size());
        Map<String, DynamicObject> byBalance = new HashMap<>();
        for (DynamicObject log : logs) {
            // The key joins object and id without a separator, e.g. "im_inv_realbalance" + 10
            // gives "im_inv_realbalance10".
            byBalance.put(log.getString("balobj") + log.getLong("balid"), log);
            assertEquals("init", log.getString("optype"));
        }
        assertDec("5", byBalance.get("im_inv_realbalance10").getBigDecimal("baseqty"));
        assertDec("1", byBalance.get("im_inv_realbalance10").getBigDecimal("qty2nd"));
        assertDec("5", byBalance.get("msmod_reserveaggre900").getBigDecimal("qty"));
        assertDec("4", byBalance.get("im_inv_realbalance11").getBigDecimal("baseqty"));
    }
}
