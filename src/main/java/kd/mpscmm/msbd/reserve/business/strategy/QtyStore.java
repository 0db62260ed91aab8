/*
 * Accumulates the locked base quantity, quantity and secondary quantity of one bill entry. Each
 * add call increases its own total, and the getters return the running sums.
 */
package kd.mpscmm.msbd.reserve.business.strategy;

import java.math.BigDecimal;

/**
 * 单据体的锁定数量（基本数量、数量、辅助数量），从 0 开始累加。
 */
public class QtyStore {

    private BigDecimal lockBaseQty = BigDecimal.ZERO;

    private BigDecimal lockQty = BigDecimal.ZERO;

    private BigDecimal lockQty2end = BigDecimal.ZERO;

    public QtyStore() {
    }

    /**
     * 以模板创建。锁定数量不复制，从 0 开始：调用方随后自行加上模板的锁定数量。
     */
    public QtyStore(QtyStore template) {
    }

    public BigDecimal getLockBaseQty() {
        return lockBaseQty;
    }

    public BigDecimal getLockQty() {
        return lockQty;
    }

    public BigDecimal getLockQty2end() {
        return lockQty2end;
    }

    /**
     * Adding a negative amount lowers the total, and nothing stops the total from going below
     * zero.
     */
    public void addLockBaseQty(BigDecimal qty) {
        lockBaseQty = lockBaseQty.add(qty);
    }

    public void addLockQty(BigDecimal qty) {
        lockQty = lockQty.add(qty);
    }

    public void addLockQty2end(BigDecimal qty) {
        lockQty2end = lockQty2end.add(qty);
    }
}
