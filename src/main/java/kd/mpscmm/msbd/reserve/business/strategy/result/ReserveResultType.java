package kd.mpscmm.msbd.reserve.business.strategy.result;

/**
 * 单据体预留结果类型。
 */
public enum ReserveResultType {
    //全部预留成功
    FullSuccess
}
