// Stand-in for the host platform API: what the balance framework hands in when a bill's posting updated a balance.
package kd.bos.biz.balance.model;

import kd.bos.algo.DataSet;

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

    public DataSet getUpdatedBalData(String cols, Object option, String filter) {
        throw new UnsupportedOperationException("Filled by issue #6.");
    }

    public DataSet getUpdatedSnapData(String cols, String filter) {
        throw new UnsupportedOperationException("Filled by issue #6.");
    }
}
