/*
 * Holds one balance row matched to a target bill entry during reserve replacement. It carries the
 * row's snapshot quantities and the amounts this replacement has already taken from it. Callers
 * set the identity and quantity fields, add to the lock amounts as they assign quantity, and read
 * the available amounts. Those amounts are recomputed on every call as quantity minus lock.
 */
package kd.mpscmm.msbd.reserve.business.replace;

import java.math.BigDecimal;

/**
 * 预留替换时目标单据分录对应的余额行：余额快照的数量与单位，以及本次替换已占用（锁定）的数量。
 * 可用数量 = 数量 - 锁定数量。
 */
public class ReserveReplaceBalRecordModel {

    private String balFormId;

    private Long balId;

    private Long billId;

    private String billNo;

    private Long entryId;

    private Long billEntrySeq;

    private Long materialId;

    private Long baseUnitId;

    private Long unitId;

    /**
     * Quantities and lock amounts start at zero rather than null, so the available-quantity
     * getters work before any setter or add call.
     */
    private BigDecimal baseQty = BigDecimal.ZERO;

    private BigDecimal qty = BigDecimal.ZERO;

    private BigDecimal qty2nd = BigDecimal.ZERO;

    private BigDecimal lockBaseQty = BigDecimal.ZERO;

    private BigDecimal lockQty = BigDecimal.ZERO;

    private BigDecimal lockQty2nd = BigDecimal.ZERO;

    public void setBalFormId(String balFormId) {
        this.balFormId = balFormId;
    }

    public Long getBalId() {
        return balId;
    }

    public void setBalId(Long balId) {
        this.balId = balId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getBillEntrySeq() {
        return billEntrySeq;
    }

    public void setBillEntrySeq(Long billEntrySeq) {
        this.billEntrySeq = billEntrySeq;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(Long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public void setQty2nd(BigDecimal qty2nd) {
        this.qty2nd = qty2nd;
    }

    /** 可用基本数量 = 基本数量 - 锁定基本数量 */
    public BigDecimal getAvbBaseQty() {
        // Nothing clamps the result. With a base quantity of 10 and locks of 6 and 6 added, this
        // returns -2.
        return baseQty.subtract(lockBaseQty);
    }

    /** 可用数量 = 数量 - 锁定数量 */
    public BigDecimal getAvbQty() {
        return qty.subtract(lockQty);
    }

    /** 可用辅助数量 = 辅助数量 - 锁定辅助数量 */
    public BigDecimal getAvbQty2nd() {
        return qty2nd.subtract(lockQty2nd);
    }

    /**
     * Locks only accumulate, and setting a new quantity later does not reset them. With qty 10,
     * two calls of addLockQty(4) leave getAvbQty at 2.
     */
    public void addLockBaseQty(BigDecimal qty) {
        lockBaseQty = lockBaseQty.add(qty);
    }

    public void addLockQty(BigDecimal qty) {
        lockQty = lockQty.add(qty);
    }

    public void addLockQty2nd(BigDecimal qty) {
        lockQty2nd = lockQty2nd.add(qty);
    }
}
