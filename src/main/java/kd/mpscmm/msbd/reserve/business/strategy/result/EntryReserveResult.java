/*
 * Carries the outcome for one bill entry. Its setters record which entry and reserve object the
 * result concerns, and its getters expose the result type and the reserved quantities.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import java.math.BigDecimal;

/**
 * 单据体预留结果：单据体标识、结果类型和已预留数量。
 */
public class EntryReserveResult {

    private Object entryId;

    private int seq;

    private Object reserveObjTypeId;

    private Object reserveObj;

    /** 未设置时为 null */
    private ReserveResultType reserveResultType;

    /**
     * The reserved quantities start at zero rather than null, so a result read before any quantity
     * is recorded reports nothing reserved.
     */
    private BigDecimal reservedBaseQty = BigDecimal.ZERO;

    private BigDecimal reservedQty = BigDecimal.ZERO;

    private BigDecimal reservedQty2nd = BigDecimal.ZERO;

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setReserveObjTypeId(Object reserveObjTypeId) {
        this.reserveObjTypeId = reserveObjTypeId;
    }

    public void setReserveObj(Object reserveObj) {
        this.reserveObj = reserveObj;
    }

    public ReserveResultType getReserveResultType() {
        return reserveResultType;
    }

    public BigDecimal getReservedBaseQty() {
        return reservedBaseQty;
    }

    public BigDecimal getReservedQty() {
        return reservedQty;
    }

    public BigDecimal getReservedQty2nd() {
        return reservedQty2nd;
    }
}
