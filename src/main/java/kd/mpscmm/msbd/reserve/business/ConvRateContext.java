/*
 * Converts a quantity between two units of one material using bd_measureunitconv rows. Each
 * looked-up rate is cached in the instance, so a batch of conversions that shares one context
 * queries once per material and unit pair.
 */
package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单位换算上下文：按物料的单位换算率（bd_measureunitconv：1 个 srcunit = numerator / denominator 个 desunit）
 * 换算数量，一批换算共用一个实例，换算率按（物料，结果单位，数量单位）缓存。
 */
public class ConvRateContext {

    /**
     * Keyed as material|resultUnit|qtyUnit. HashMap.computeIfAbsent stores nothing for a null
     * result, so a pair with no rate is queried again on every call.
     */
    private final Map<String, BigDecimal[]> rateCache = new HashMap<>(16);

    public ConvRateContext() {
    }

    /**
     * 把以 qtyUnitId 计的数量换算为以 resultUnitId 计的数量。
     * @param qty 数量（单位为 qtyUnitId）
     * @param materialId 物料
     * @param resultUnitId 结果单位
     * @param qtyUnitId 数量的单位
     * @return 换算后的数量；数量、物料或单位为空，或没有换算率时为 0
     */
    public BigDecimal getSrcQty(BigDecimal qty, Long materialId, Long resultUnitId, Long qtyUnitId) {
        if (qty == null || isEmpty(materialId) || isEmpty(resultUnitId) || isEmpty(qtyUnitId)) {
            return BigDecimal.ZERO;
        }
        // Identical units return qty unchanged, without touching the cache or the database.
        if (resultUnitId.equals(qtyUnitId)) {
            return qty;
        }
        BigDecimal[] rate = rateCache.computeIfAbsent(materialId + "|" + resultUnitId + "|" + qtyUnitId,
            k -> getRate(materialId, resultUnitId, qtyUnitId));
        if (rate == null) {
            return BigDecimal.ZERO;
        }
        // Example: 10 pcs to box with the row 1 box = 10/1 pcs gives the rate {1, 10}, so 10 * 1 /
        // 10 = 1, kept at scale 10 with HALF_UP rounding.
        return qty.multiply(rate[0]).divide(rate[1], 10, RoundingMode.HALF_UP);
    }

    /** 数量单位到结果单位的换算率 {分子, 分母}，按正向或反向的换算定义取，没有时为 null */
    private static BigDecimal[] getRate(Long materialId, Long resultUnitId, Long qtyUnitId) {
        QFilter filter = new QFilter("material", "=", materialId);
        // Both unit filters accept either unit, so one definition serves both directions; the
        // srcunit check below inverts the rate when the row is defined from the result unit.
        filter.and("srcunit", "in", new Long[] {qtyUnitId, resultUnitId});
        filter.and("desunit", "in", new Long[] {qtyUnitId, resultUnitId});
        DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "srcunit,numerator,denominator",
            filter.toArray());
        if (conv == null) {
            return null;
        }
        BigDecimal numerator = conv.getBigDecimal("numerator");
        BigDecimal denominator = conv.getBigDecimal("denominator");
        // When qtyUnitId is the row's source unit, numerator / denominator is used as stored;
        // otherwise it is inverted to denominator / numerator.
        return conv.getLong("srcunit") == qtyUnitId ? new BigDecimal[] {numerator, denominator}
            : new BigDecimal[] {denominator, numerator};
    }

    private static boolean isEmpty(Long id) {
        return id == null || id == 0L;
    }
}
