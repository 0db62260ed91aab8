/*
 * String constants for the two status values stored on a replacement operation record.
 */
package kd.mpscmm.msbd.reserve.common.constant;

/**
 * 预留替换操作记录的状态（msmod_reservereplace_op.opstatus）：已提交、已回滚。值即库里保存的字符串。
 */
public final class ReplaceOpStatusEnum {
    public static final String ONCOMMIT = "ONCOMMIT", ONROLLBACK = "ONROLLBACK";
}
