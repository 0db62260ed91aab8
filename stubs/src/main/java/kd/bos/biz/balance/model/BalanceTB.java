// Stand-in for the host platform API: a balance entity and its physical table.
package kd.bos.biz.balance.model;

public class BalanceTB {

    private final String name;
    private final String tb;

    public BalanceTB(String name, String tb) {
        this.name = name;
        this.tb = tb;
    }

    public String getName() {
        return name;
    }

    public String getTb() {
        return tb;
    }
}
