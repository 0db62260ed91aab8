/*
 * Holds one bill entry's state during a reserve run: the entry, a lazily built result, quantity
 * stores, match conditions against stock rows, and fields to skip on batch update. For repeated
 * passes, initQtyStore sets the default quantities first. clearResult or clearNotEnoughResult then
 * reset qtyStore before each pass and keep the prior result in oldResult. After a pass,
 * calQtyStore keeps whichever pass locked more base quantity. match filters candidate rows by
 * requiring every RequestEntryMatch to pass.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;

public class RequestBillEntryParam {
  private static final Log logger = LogFactory.getLog(RequestBillEntryParam.class);
  private EntryReserveResult result = null;

  private EntryReserveResult oldResult = null;
  private DynamicObject entry = null;
  public List<RequestEntryMatch> entryMatchs;

  private QtyStore oldQtyStore;

  /** 单据体预留/释放结果 */
  private QtyStore qtyStore;

  /** 单据体信息初始化时默认数量 */
  private QtyStore defaultQtyStore;

  public List<RequestEntryMatch> getEntryMatchs() {
    return entryMatchs;
  }

  /**
   * Field names collected here are meant to be left out of batch updates of stock records for this
   * entry.
   */
  private Set<String> noUpdFields = new HashSet<>(16);

  private RequestBillEntryParam(DynamicObject entry) {
    this.entry = entry;
  }

  public static RequestBillEntryParam getInstance(DynamicObject entry) {
    return new RequestBillEntryParam(entry);
  }

  public DynamicObject getBillEntry() {
    return this.entry;
  }

  public EntryReserveResult getResult() {
    // The result is created once, seeded with the entry's primary key. Entry rows also get their
    // seq, and rows under msmod_reservebill also get the reserve object type and object. The same
    // instance is returned until setResult or a clear method replaces it.
    if (result == null) {
      result = new EntryReserveResult();
      result.setEntryId(entry.getPkValue());
      if (entry.getDataEntityType() instanceof EntryType) {
        result.setSeq(entry.getInt("seq"));
        String billName = ((DynamicObject) entry.getParent()).getDataEntityType().getName();
        if ("msmod_reservebill".equals(billName)) {
          result.setReserveObjTypeId(entry.get("reserveobjtype"));
          result.setReserveObj(entry.get("reserveobj"));
        }
      }
    }
    return result;
  }

  public void setResult(EntryReserveResult result) {
    this.result = result;
  }

  public Long getPkvalue() {
    // The cast assumes the entry's primary key is a Long.
    return (Long) entry.getPkValue();
  }

  /**
   * 单据体在本次预留中是否成功 注：如果单据体没有预留结果，则该方法返回false
   */
  public boolean isSuccess() {
    if (result == null) {
      return false;
    }
    ReserveResultType resultType = result.getReserveResultType();
    // Only FullSuccess counts; any other result type gives false.
    return ReserveResultType.FullSuccess == resultType;
  }

  /**
   * 添加库存维度匹配字段，用于记录库存所在单据体行的字段如何与目标行进行匹配
   *
   * @param compareType 匹配操作符，=,>,<
   * @param srcVal 记录在该单据体字段上的值
   * @param tarKey 目标行字段名
   */
  public void addMatch(String compareType, Object srcVal, String tarKey) {
    if (entryMatchs == null) {
      entryMatchs = new ArrayList<>(16);
    }
    entryMatchs.add(RequestEntryMatch.getInstance(compareType, srcVal, tarKey));
  }

  /**
   * 添加库存维度匹配字段，用于记录库存所在单据体行的字段如何与目标行进行匹配
   *
   * @param compareType 匹配操作符，=,>,<
   * @param srcVal 记录在该单据体字段上的值
   * @param tarKey 目标行字段名
   * @param emptyMatch 空值也需要匹配
   */
  public void addMatch(String compareType, Object srcVal, String tarKey, boolean emptyMatch) {
    if (entryMatchs == null) {
      entryMatchs = new ArrayList<>(16);
    }
    entryMatchs.add(RequestEntryMatch.getInstance(compareType, srcVal, tarKey, emptyMatch));
  }

  public boolean match(Row row) {
    boolean isMatch = true;
    // With no conditions every row matches. Otherwise the loop checks all conditions without
    // stopping early and returns true only if each one passed, reading the target value by field
    // name.
    if (entryMatchs == null || entryMatchs.isEmpty()) {
      return isMatch;
    }
    for (RequestEntryMatch entryMatch : entryMatchs) {
      if (!entryMatch.match(row.get(entryMatch.getTarKey()))) {
        isMatch = false;
      }
    }
    return isMatch;
  }

  public boolean match(Row row, Integer[] rowKeyIndexArray) {
    boolean isMatch = true;
    // rowKeyIndexArray[i] must be the column index of the i-th condition's target field, in the
    // same order as entryMatchs and at least as long.
    for (int i = 0; i < entryMatchs.size(); i++) {
      if (!entryMatchs.get(i).match(row.get(rowKeyIndexArray[i].intValue()))) {
        isMatch = false;
      }
    }
    return isMatch;
  }

  public QtyStore getQtyStore() {
    if (qtyStore == null) {
      qtyStore = new QtyStore();
    }
    return qtyStore;
  }

  public void setQtyStore(QtyStore qtyStore) {
    this.qtyStore = qtyStore;
  }

  public void setOldQtyStore(QtyStore oldQtyStore) {
    this.oldQtyStore = oldQtyStore;
  }

  /** 比较本次与上次的锁定基本数量，保留较大的一次 */
  public void calQtyStore() {
    // Example: if the old pass locked 5 and this pass locks 8, this pass is kept. If this pass
    // locks 3, or an equal 5, qtyStore and result revert to the old pass.
    if (qtyStore == null) return;
    if (oldQtyStore == null) {
      // The first completed pass becomes the baseline for later comparisons.
      oldQtyStore = qtyStore;
      return;
    }
    if (qtyStore.getLockBaseQty().compareTo(oldQtyStore.getLockBaseQty()) > 0) {
      oldQtyStore = qtyStore; // 本次锁定数量大，保存本次数量
    } else {
      qtyStore = oldQtyStore; // 否则，恢复上次的数量和结果
      result = oldResult;
    }
  }

  /** 清理上一次的预留结果，避免累计相加 */
  public void clearResult() {
    // Requires initQtyStore to have been called, since defaultQtyStore is dereferenced here.
    qtyStore = new QtyStore(defaultQtyStore);
    // 以默认数量作为锁定数量的起点
    qtyStore.addLockBaseQty(defaultQtyStore.getLockBaseQty());
    qtyStore.addLockQty(defaultQtyStore.getLockQty());
    qtyStore.addLockQty2end(defaultQtyStore.getLockQty2end());
    // 保留上次的预留结果用于后续判断
    oldResult = result;
    // Clearing result makes getResult build a fresh one on the next pass.
    result = null;
  }

  // 以上次预留结果的数量作为锁定数量的起点，并沿用上次结果
  public void clearNotEnoughResult(EntryReserveResult oldEntryResult) {
    qtyStore = new QtyStore(defaultQtyStore);
    // The lock quantities start from what oldEntryResult already reserved. Because result and
    // oldResult both point to it, a revert in calQtyStore lands on the same result.
    qtyStore.addLockBaseQty(oldEntryResult.getReservedBaseQty());
    qtyStore.addLockQty(oldEntryResult.getReservedQty());
    qtyStore.addLockQty2end(oldEntryResult.getReservedQty2nd());
    oldResult = oldEntryResult;
    result = oldEntryResult;
  }

  public void initQtyStore(QtyStore defaultQtyStore) {
    this.defaultQtyStore = defaultQtyStore;
  }

  public void clearEntryMatchs() {
    // Resets to an empty list, so match(Row) accepts every row until new conditions are added.
    entryMatchs = new ArrayList<>();
  }

  public QtyStore getDefaultQtyStore() {
    return defaultQtyStore;
  }

  /** 批量更新库存记录时不更新的字段 */
  public Set<String> getNoUpdFields() {
    return noUpdFields;
  }

  public void addNoUpdFields(String noUpdField) {
    noUpdFields.add(noUpdField);
  }
}
