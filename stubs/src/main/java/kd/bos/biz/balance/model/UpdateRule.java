// Stand-in for the host platform API: how a bill's entry updates a balance.
package kd.bos.biz.balance.model;

public class UpdateRule {

    private final String entryName;
    private final BalanceTB balanceTB;
    private final int updateType;

    public UpdateRule(String entryName, BalanceTB balanceTB, int updateType) {
        this.entryName = entryName;
        this.balanceTB = balanceTB;
        this.updateType = updateType;
    }

    public String getEntryName() {
        return entryName;
    }

    public BalanceTB getBalanceTB() {
        return balanceTB;
    }

    public int getUpdateType() {
        return updateType;
    }
}
