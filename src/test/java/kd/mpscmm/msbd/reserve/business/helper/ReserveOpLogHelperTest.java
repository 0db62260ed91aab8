/*
 * Checks that ReserveOpLogHelper turns reserve records, release records, replacement operations
 * and stock-in rows into rows of the reserve operation log. All the log rows are read back through
 * one field list. The operation name and type come from ThreadCache, and the creator and trace id
 * come from the request unless the source row carries its own creator. A negate flag flips the
 * sign of the logged quantities, and zero quantities are skipped. In aggregate mode a reserve
 * record is also logged against its aggregate balance.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestBase;

class ReserveOpLogHelperTest extends ReserveTestBase {

    /**
     * Every log column the tests compare, so one query reads them all.
     */
    private static final String LOG_FIELDS =
        "reserveid,creater,traceid,billobj,billid,billno,billentryid,billentryseq,balobj,balid,baseqty,qty,qty2nd,op,optype";

    private static DynamicObjectCollection logs() {
        return QueryServiceHelper.query("msmod_reserve_oplog", LOG_FIELDS, null);
    }

    /**
     * A fully filled record holding base 6, qty 3 and qty2nd 1 on one stock balance row.
     * aggregateId names the aggregate row it also counts against, and 0 means none.
     */
    private static DynamicObject record(long id, long aggregateId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
        record.set("id", id);
        record.set("bill_obj", "msmod_reservebill");
        record.set("bill_id", 1L);
        record.set("bill_no", "RB-1");
        record.set("billentry_id", 11L);
        record.set("billentry_seq", 2);
        record.set("bal_obj", "im_inv_realbalance");
        record.set("bal_id", 500L);
        record.set("aggregateid", aggregateId);
        record.set("base_qty", dec("6"));
        record.set("qty", dec("3"));
        record.set("qty2nd", dec("1"));
        return record;
    }

    @Test
    void logsRecordsNegatedWithTheOperationOfTheThread() {
        // The helper takes the op and optype it logs from these two thread cache keys, which are
        // set before the call.
        ThreadCache.put("ReserveOpName", "remove");
        ThreadCache.put("ReserveOpType", "delete");

        // true negates, so the record's 6, 3 and 1 are logged as -6, -3 and -1.
        ReserveOpLogHelper.createNewLogByRecord(Collections.singletonList(record(7L, 900L)), true);

        DynamicObjectCollection logs = logs();
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals(7L, log.getLong("reserveid"));
        // The creator and trace id come from the current user and request, not from the record.
        assertEquals(USER, log.getLong("creater"));
        assertEquals(RequestContext.get().getTraceId(), log.getString("traceid"));
        assertEquals("msmod_reservebill", log.getString("billobj"));
        assertEquals("RB-1", log.getString("billno"));
        assertEquals(11L, log.getLong("billentryid"));
        assertEquals(2L, log.getLong("billentryseq"));
        assertEquals("im_inv_realbalance", log.getString("balobj"));
        assertEquals(500L, log.getLong("balid"));
        assertDec("-6", log.getBigDecimal("baseqty"));
        assertDec("-3", log.getBigDecimal("qty"));
        assertDec("-1", log.getBigDecimal("qty2nd"));
        assertEquals("remove", log.getString("op"));
        assertEquals("delete", log.getString("optype"));
    }

    @Test
    void aggregateModeAlsoLogsAgainstTheAggregateBalance() {
        // This config row alone switches aggregate mode on.
        save("msmod_reserve_aggconfig", "isaggregate", true);

        // No negation this time, so every logged quantity stays at 6.
        ReserveOpLogHelper.createNewLogByRecord(Arrays.asList(record(7L, 900L), record(8L, 0L)), false);

        Map<String, BigDecimal> qtyByBalance = new HashMap<>();
        for (DynamicObject log : logs()) {
            // Keys combine balance entity, balance id and reserve id, e.g.
            // msmod_reserveaggre900/7, so each log maps to its own entry.
            qtyByBalance.put(log.getString("balobj") + log.getLong("balid") + "/" + log.getLong("reserveid"),
                log.getBigDecimal("baseqty"));
        }
        // Record 7 logs once on its stock balance and once on aggregate 900. Record 8, with
        // aggregate id 0, logs only on its stock balance, giving 3.
        assertEquals(3, qtyByBalance.size());
        assertDec("6", qtyByBalance.get("msmod_reserveaggre900/7"));
        assertDec("6", qtyByBalance.get("im_inv_realbalance500/7"));
        assertDec("6", qtyByBalance.get("im_inv_realbalance500/8"));
    }

    @Test
    void releaseRecordsAreLoggedNegatedAndZeroQuantitiesSkipped() {
        // Release records carry the reserve record id, entry id and balance under their own field
        // names.
        DynamicObject release = BusinessDataServiceHelper.newDynamicObject("msmod_release_record");
        release.set("reserve_record", 7L);
        release.set("bill_obj", "msmod_reservebill");
        release.set("billid", 1L);
        release.set("billno", "RB-1");
        release.set("entryid", 11L);
        release.set("balobj", "im_inv_realbalance");
        release.set("balid", 500L);
        release.set("base_qty", dec("2"));
        release.set("qty", dec("2"));
        // A release record with zero base quantity, which writes no log.
        DynamicObject empty = BusinessDataServiceHelper.newDynamicObject("msmod_release_record");
        empty.set("base_qty", BigDecimal.ZERO);

        ReserveOpLogHelper.createNewLogByReleaseRecord(Arrays.asList(release, empty));

        DynamicObjectCollection logs = logs();
        assertEquals(1, logs.size());
        assertEquals(7L, logs.get(0).getLong("reserveid"));
        assertEquals(11L, logs.get(0).getLong("billentryid"));
        // Release records carry no entry sequence, so it is logged as 0.
        assertEquals(0L, logs.get(0).getLong("billentryseq"));
        assertEquals("im_inv_realbalance", logs.get(0).getString("balobj"));
        assertDec("-2", logs.get(0).getBigDecimal("baseqty"));
    }

    @Test
    void transferOpRowsAndStockInRowsAreBatchInserted() {
        // Replacement logs also take their optype from the thread cache.
        ThreadCache.put("ReserveOpType", "replacein");
        DynamicObject op = BusinessDataServiceHelper.newDynamicObject("msmod_reservereplace_op");
        op.set("recordid", 7L);
        op.set("baseqty", dec("4"));
        op.set("qty", dec("4"));
        // The op row's own creator, 5, is logged instead of the current user.
        op.set("creater", 5L);
        op.set("create_date", new Date());
        op.set("billobj", "im_purreceivebill");
        op.set("billid", 3L);
        op.set("entryid", 31L);
        op.set("billentryseq", 1L);
        op.set("billno", "PR-3");
        op.set("invid", 600L);
        op.set("balancename", "im_inv_realbalance");
        // Zero base quantity, so this op is skipped.
        DynamicObject zero = BusinessDataServiceHelper.newDynamicObject("msmod_reservereplace_op");
        zero.set("baseqty", BigDecimal.ZERO);
        ReserveOpLogHelper.createNewLogByRePlaceRecord(Arrays.asList(op, zero), true);

        // One stock-in row, read by column name: entryid, id, billid, ENTRYSEQ, BILLNO and the
        // balance column fbaseqty.
        DataSet rows = new DataSet(new String[] {"entryid", "id", "billid", "ENTRYSEQ", "BILLNO", "fbaseqty"},
            Collections.singletonList(new Object[] {41L, 700L, 4L, 2L, "IN-4", dec("9")}));
        Map<String, String> balColMap = new HashMap<>();
        // Only the base quantity is mapped to a row column, so qty is logged as 0.
        balColMap.put("baseqty", "fbaseqty");
        List<Object[]> params = new ArrayList<>();
        // Builds the parameter array for one insert. The balance entity comes from the BalanceTB
        // and the bill entity from the first argument.
        params.add(ReserveOpLogHelper.buildStockInLogParams("im_otherinbill", new BalanceTB("im_inv_realbalance",
            "t_im_inv_realbalance"), balColMap, USER, new Date(), true, rows.next()));
        // Inserts all the parameter arrays in one batch.
        ReserveOpLogHelper.addReserveOpLogByParamList(params, true);

        Map<Long, DynamicObject> byReserve = new HashMap<>();
        for (DynamicObject log : logs()) {
            byReserve.put(log.getLong("reserveid"), log);
        }
        assertEquals(2, byReserve.size());
        DynamicObject replaced = byReserve.get(7L);
        // The replaced 4 is negated, with balid taken from invid and billentryid from entryid.
        assertDec("-4", replaced.getBigDecimal("baseqty"));
        assertEquals(5L, replaced.getLong("creater"));
        assertEquals(600L, replaced.getLong("balid"));
        assertEquals(31L, replaced.getLong("billentryid"));
        assertEquals("replacein", replaced.getString("optype"));
        DynamicObject stockIn = byReserve.get(700L);
        // The stock-in row keeps its 9 positive and uses the row's id as both reserveid and balid.
        assertDec("9", stockIn.getBigDecimal("baseqty"));
        assertDec("0", stockIn.getBigDecimal("qty"));
        assertEquals(700L, stockIn.getLong("balid"));
        assertEquals(41L, stockIn.getLong("billentryid"));
        assertEquals(2L, stockIn.getLong("billentryseq"));
        assertEquals("IN-4", stockIn.getString("billno"));
        assertEquals("im_otherinbill", stockIn.getString("billobj"));
    }
}
