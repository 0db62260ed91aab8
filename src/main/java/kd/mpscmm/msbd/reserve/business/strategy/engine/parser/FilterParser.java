package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 过滤条件解析：对单据计算已保存的过滤条件。
 */
public class FilterParser {

    /**
     * @param filterText 过滤条件（预留方案、释放规则的 _tag 字段）
     * @param bill 单据
     * @return 单据是否满足过滤条件
     */
    public static boolean execExcelFormula(String filterText, DynamicObject bill) {
        throw new UnsupportedOperationException("Filled by issue #5.");
    }
}
