package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;

/**
 * 单位换算上下文：按物料的单位换算率换算数量，一批换算共用一个实例。
 */
public class ConvRateContext {

    public ConvRateContext() {
    }

    /**
     * 把以 qtyUnitId 计的数量换算为以 resultUnitId 计的数量。
     * @param qty 数量（单位为 qtyUnitId）
     * @param materialId 物料
     * @param resultUnitId 结果单位
     * @param qtyUnitId 数量的单位
     * @return 换算后的数量
     */
    public BigDecimal getSrcQty(BigDecimal qty, Long materialId, Long resultUnitId, Long qtyUnitId) {
        throw new UnsupportedOperationException("Filled by issue #3.");
    }
}
