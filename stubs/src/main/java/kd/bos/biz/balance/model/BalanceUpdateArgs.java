// Stand-in for the host platform API: what the balance framework hands in when a bill's posting updated a balance.
package kd.bos.biz.balance.model;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;

/**
 * The posting's snapshot rows are the rows of t_bos_balsnapshot (entity bos_balsnapshot) of the bill entity and the
 * balance; the updated balance rows are the balance table's rows whose key column is in those snapshot rows.
 */
public class BalanceUpdateArgs {

    private final UpdateContext ctx;
    private final UpdateRule rule;

    public BalanceUpdateArgs(UpdateContext ctx, UpdateRule rule) {
        this.ctx = ctx;
        this.rule = rule;
    }

    public UpdateContext getCtx() {
        return ctx;
    }

    public UpdateRule getRule() {
        return rule;
    }

    /** The given columns of the balance rows updated by the snapshot rows that meet the filter (snapshot columns). */
    public DataSet getUpdatedBalData(String cols, Object option, String filter) {
        return DB.queryDataSet(null, null, "SELECT " + cols + " FROM " + rule.getBalanceTB().getTb()
            + " WHERE fkeycol IN (SELECT fkeycol" + snapFrom(filter) + ")", snapParams());
    }

    /** The given columns of the snapshot rows that meet the filter. */
    public DataSet getUpdatedSnapData(String cols, String filter) {
        return DB.queryDataSet(null, null, "SELECT " + cols + snapFrom(filter), snapParams());
    }

    private static String snapFrom(String filter) {
        return " FROM t_bos_balsnapshot WHERE fbillentity = ? AND fbalance = ? AND (" + filter + ")";
    }

    private Object[] snapParams() {
        return new Object[] {ctx.getEntityNumber(), rule.getBalanceTB().getName()};
    }
}
