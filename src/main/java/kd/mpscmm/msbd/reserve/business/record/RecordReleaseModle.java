package kd.mpscmm.msbd.reserve.business.record;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预留释放模型：按释放规则匹配单据要释放的预留记录。
 */
public class RecordReleaseModle {

    /**
     * @param billEntity 被释放的单据标识
     * @param billIds 单据id
     * @param releaseRule 释放规则，没有规则时为 null
     * @param entryIds 分录id，未指定时为 null
     * @return 释放模型
     */
    public static RecordReleaseModle getInstance(String billEntity, List<Object> billIds, DynamicObject releaseRule,
        List<Object> entryIds) {
        throw new UnsupportedOperationException("Filled by issue #5.");
    }

    /**
     * @param ruleEntries 释放规则分录（releasetype、priority），可为 null
     * @return 要释放的预留记录，数量为释放数量
     */
    public List<DynamicObject> matchReleaseRecord(DataSet ruleEntries) {
        throw new UnsupportedOperationException("Filled by issue #5.");
    }

    /**
     * 转换释放。
     * @param ruleEntries 释放规则分录（releasetype、priority），可为 null
     * @return 要释放的预留记录，数量为释放数量
     */
    public List<DynamicObject> matchTransReleaseRecord(DataSet ruleEntries) {
        throw new UnsupportedOperationException("Filled by issue #5.");
    }
}
