/*
 * Writes the reserve quantities of reserve records back into balance data, then optionally checks
 * that no balance row ends up reserving more than it holds. There are three write paths. Direct
 * increment UPDATEs hit the detail balance table. High-hot mode inserts rows into an sp staging
 * table instead. Aggregate mode also increments an aggregate reserve table. Each path keeps the
 * data needed to undo its write, and when the negative check throws KDBizException it undoes the
 * write before rethrowing. The thread-cache keys "reserveHighHotTransId" and "ReserveOpType" are
 * shared state. A "remove" op type makes every write also build remove-operation records and every
 * undo delete them.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.bal.util.BalQuery;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * 读取预留关联字段信息，提供业务对象预留数量回写余额表的关联字段值<br>
 */
public class BalanceHelper {

    /**
     * Used only to log a failure while reading the read-out parameter, which then counts as false.
     */
    private static final Log logger = LogFactory.getLog(BalanceHelper.class);

    /**
     * The three standard write-back keys. getTbGroup walks this array in order, so the array fixes
     * the column order of each UPDATE and of its matching parameter arrays.
     */
    private static final String[] WRITE_BACK_QTY_PROS = new String[] {"reserve_base_qty",
        "reserve_qty", "reserve_qty2nd"};
    /**
     * Entity name of the staging table. insertSpData writes its physical table directly, while the
     * sum queries and the deletes go through this entity.
     */
    private static final String RESERVE_SP = "msmod_reserve_bal_sp";
    /**
     * Key of the row looked up in im_invdbparam by getReserveNeedReadOutData.
     */
    private static final String RESERVE_READ_OUT_INV_DATA = "reserve_read_inv_out";

    /**
     * Maps each write-back key to the record field that holds the quantity, for example
     * reserve_qty to qty. getParam4WriteBack reads record values through it.
     */
    private static final Map<String, String> STD_BAL_COL_MAP;

    static {
        Map<String, String> tempMap = new HashMap<>(4);
        tempMap.put("reserve_base_qty", "base_qty");
        tempMap.put("reserve_qty", "qty");
        tempMap.put("reserve_qty2nd", "qty2nd");
        // Wrapped as unmodifiable because the static map is shared by every caller.
        STD_BAL_COL_MAP = Collections.unmodifiableMap(tempMap);
    }

    /**
     * 将筛选出来的反写记录和对应方案的字段映射关系转化为正向Sql和逆向Sql，并执行回写以及回写后校验数量
     * 
     * @param bal 余额表标识
     * @param records 筛选出来的反写记录
     * @param colsMap 方案目标余额表的字段映射关系{@link ColsMap}
     * @param checkNegative 是否校验余额表数量
     */
    public static void writeBackBalQty(String bal, Collection<DynamicObject> records,
        Map<String, ColsMap> colsMap, boolean checkNegative) {
        // Aggregate mode takes priority over high-hot mode, and high-hot mode applies only when
        // the thread cache holds a transaction id. All three paths pass true for newTransaction,
        // so the write commits in its own transaction apart from the caller's.
        if (ReserveAggregateHelper.isAggregate()) {
            // 预留汇总
            writeBackBalQtyForAggregate(bal, records, colsMap, checkNegative, true);
        } else if (ThreadCache.get("reserveHighHotTransId") != null) {
            // 高热点，写入sp中间表
            writeBackQtyForDetailHighHot(bal, records, colsMap, checkNegative, true);
        } else {
            // The inverse SQL map returned here is not needed by this caller and is dropped.
            writeBackBalQtyForDetail(bal, records, colsMap, checkNegative, true);
        }
    }

    /**
     * 在当前事务中回写明细余额表
     * 
     * @param bal
     * @param records
     * @param colsMap
     * @param checkNegative
     */
    public static void writeBackDetailBalNotSup(String bal, Collection<DynamicObject> records,
        Map<String, ColsMap> colsMap, boolean checkNegative) {
        // Unlike writeBackBalQty, this ignores aggregate and high-hot modes. It joins the caller's
        // transaction, and its negative check runs inside that transaction, so a failed check
        // rolls back with it.
        writeBackBalForDetailNotSup(bal, records, colsMap, checkNegative);
    }

    /**
     * 在当前事务中按预留汇总回写
     * 
     * @param bal
     * @param records
     * @param colsMap
     * @param checkNegative
     */
    public static void writeBackBalQtyForAggregateNotSup(String bal,
        Collection<DynamicObject> records, Map<String, ColsMap> colsMap, boolean checkNegative) {
        // Same aggregate flow as writeBackBalQty, except that every transaction joins the caller's
        // with TX.required.
        writeBackBalQtyForAggregate(bal, records, colsMap, checkNegative, false);
    }

    /**
     * 预留汇总回写
     * 
     * @param bal
     * @param records
     * @param colsMap
     * @param checkNegative
     * @param newTransaction true:独占事务 false:继续使用上层事务
     */
    private static void writeBackBalQtyForAggregate(String bal, Collection<DynamicObject> records,
        Map<String, ColsMap> colsMap, boolean checkNegative, boolean newTransaction) {
        // 预计预留或无预留方案
        List<DynamicObject> oldReserveList = new ArrayList<>(8);
        // 有余额表id，有预留方案
        List<DynamicObject> detailRecordList = new ArrayList<>(8);
        // 无余额表id
        List<DynamicObject> aggRecordList = new ArrayList<>(8);
        // 分组
        groupRecordForAgg(records, oldReserveList, detailRecordList, aggRecordList);
        // Predicted and scheme-less records always take the direct UPDATE path, even when high-hot
        // mode is on. An empty list returns at once.
        writeBackBalQtyForDetail(bal, oldReserveList, colsMap, checkNegative, newTransaction);
        // Only detail and aggregate records touch the aggregate table; predicted and scheme-less
        // records are written to the detail table only.
        if (detailRecordList.size() > 0 || aggRecordList.size() > 0) {
            List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
            if (ThreadCache.get("reserveHighHotTransId") != null) {
                // Returns the ids of the inserted sp rows, or null when detailRecordList is empty.
                // They are passed on so that a failed aggregate check can also delete the detail
                // staging rows.
                long[] ids = writeBackQtyForDetailHighHot(bal, detailRecordList, colsMap,
                    checkNegative, newTransaction);
                // The detail records are appended only after their own write. This way the
                // aggregate table receives the quantities of both groups while the detail table
                // receives only the detail ones.
                aggRecordList.addAll(detailRecordList);
                // 合并两组预留数据，写入汇总的sp中间数据
                updateAggReserveQtyForHighHot(checkNegative, aggRecordList, ids, newTransaction);
            } else {
                // The inverse SQL is kept so that a failure while updating the aggregate table can
                // undo this detail write. It is null when there were no detail records.
                Map<String, List<Object[]>> unBatchSqlMap =
                    writeBackBalQtyForDetail(bal, detailRecordList, colsMap, checkNegative,
                        newTransaction);
                aggRecordList.addAll(detailRecordList);
                // 合并两组预留数据，累计汇总表预留数量
                updateAggReserveQty(checkNegative, aggRecordList, aggregateField, unBatchSqlMap,
                    newTransaction);
            }

        }

    }

    /**
     * High-hot aggregate write. It stages one sp row per record, keyed by aggregateid, and then
     * runs the aggregate negative check. On failure, one transaction deletes the detail staging
     * rows, the aggregate staging rows and any remove records, and then the check error is
     * rethrown.
     */
    private static void updateAggReserveQtyForHighHot(boolean checkNegative,
        List<DynamicObject> aggRecordList, long[] detailIds, boolean newTransaction) {
        // invid of each staged row is taken from aggregateid, which lets
        // checkNegativeInventoryForAgg sum these rows against the aggregate ids when INV0007 is
        // on.
        long[] ids = insertSpData("msmod_reserveaggre", aggRecordList, "aggregateid", newTransaction);
        if (checkNegative) {
            try {
                checkNegativeInventoryForAgg(aggRecordList);
            } catch (KDBizException e) {
                // 回滚
                try (TXHandle tx = newTransaction ? TX.requiresNew("updateUnAggReserveQtyForHighHot")
                    : TX.required("updateUnAggReserveQtyForHighHot")) {
                    try {
                        // 删除明细sp
                        if (detailIds != null && detailIds.length > 0) {
                            // detailIds is null when there were no detail records, hence the
                            // guard.
                            DeleteServiceHelper.delete(RESERVE_SP, new QFilter[] {new QFilter("id", "in", detailIds)});
                        }
                        // 删除汇总sp
                        DeleteServiceHelper.delete(RESERVE_SP, new QFilter[] {new QFilter("id", "in", ids)});
                        // Remove records were built during the inserts, so they are deleted
                        // together with the staging rows.
                        if ("remove".equals(ThreadCache.get("ReserveOpType"))) {
                            // 删除移除操作流水
                            ReserveService.deleteRemoveOpRecordByReserveRecord(aggRecordList);
                        }
                    } catch (Exception ex) {
                        // Marks the cleanup transaction for rollback before propagating, so a
                        // partial cleanup is not committed.
                        tx.markRollback();
                        throw ex;
                    }
                }
                // Rethrows the original business error after cleanup, so the caller sees the
                // negative-quantity message.
                throw e;
            }
        }
    }

    /**
     * 汇总预留分组
     * 
     * @param records
     * @param oldReserveList
     * @param detailRecordList
     * @param aggRecordList
     */
    private static void groupRecordForAgg(Collection<DynamicObject> records,
        List<DynamicObject> oldReserveList, List<DynamicObject> detailRecordList,
        List<DynamicObject> aggRecordList) {
        // Splits records three ways. For example, a predicted record goes to oldReserveList.
        // bal_id 5 with scheme 0 also goes to oldReserveList. bal_id 5 with scheme 7 goes to
        // detailRecordList. A null or zero bal_id goes to aggRecordList whatever its scheme.
        for (DynamicObject record : records) {
            if (record.getBoolean("ispredict")) {
                // 预计预留
                oldReserveList.add(record);
            } else {
                // Both a missing and a zero bal_id count as having no balance row.
                if (record.get("bal_id") != null && record.getLong("bal_id") != 0) {
                    long schemeId = record.getLong("reserve_scheme");
                    if (0 == schemeId) {
                        oldReserveList.add(record);
                    } else {
                        detailRecordList.add(record);
                    }
                } else {
                    aggRecordList.add(record);
                }
            }
        }
    }

    /**
     * Collects the distinct nonzero aggregate ids and looks for any aggregate row whose base
     * quantity is now below its reserved base quantity. It throws KDBizException naming the
     * aggregate table if one is found.
     */
    private static void checkNegativeInventoryForAgg(List<DynamicObject> aggRecordList) {
        Set<Long> balIds = new HashSet<>(1024);
        for (DynamicObject record : aggRecordList) {
            // The value is parsed through toString, so any non-null value that does not print as a
            // long would throw NumberFormatException here.
            if (record.get("aggregateid") != null
                && Long.parseLong(record.get("aggregateid").toString()) != 0) {
                balIds.add(record.getLong("aggregateid"));
            }
        }
        // With no aggregate ids there is nothing to query, and the method returns without a check.
        if (balIds.size() < 1) {
            return;
        }
        String bal = "msmod_reserveaggre";
        // Field names come from the standard inventory mapping for the aggregate table, not from
        // any scheme mapping.
        ColsMap colsMap = ColsMapHelper.findBillColMaps(bal, "msmod_std_inv_field");

        // These two lookups turn the standard keys into this table's field names, which the filter
        // expressions below then compare.
        String baseQty = colsMap.getByBalCol("baseqty");
        String reserveBaseQty = colsMap.getByBalCol("reserve_base_qty");
        DataSet dataSet;
        // Read once here and used only when INV0007 is off.
        boolean reserveNeedReadOutData = getReserveNeedReadOutData();
        // The context is closed on exit, so the datasets below must be consumed inside this block.
        try (AlgoContext context = Algo.newContext()) {
            // 启用INV0007参数时，合并sp中间表的预留数量一起校验
            if (ReserveCommonHelper.getScmParam("INV0007")) {
                // INV0007 takes precedence over the read-out parameter.
                QFilter qFilter = new QFilter("id", "in", balIds);
                dataSet = BalQuery.getBalData4NegativeCheck(bal, qFilter,
                    new String[] {baseQty, reserveBaseQty, "id", "keycol"});
                // 合并sp数据
                QFilter spQFilter = new QFilter("invid", "in", balIds);
                // Fetches the staged quantities whose invid is one of the checked ids. These are
                // reserved amounts not yet applied to the table.
                DataSet spDataSet = QueryServiceHelper.queryDataSet(
                    BalanceHelper.class.getName() + ":checkAfterWriteBack", RESERVE_SP,
                    "invid,baseqty as reservebaseqty", new QFilter[] {spQFilter}, null);
                // Sums the staged quantities per invid, so each balance row joins at most one
                // staging row.
                spDataSet = spDataSet.groupBy(new String[] {"invid"}).sum("reservebaseqty").finish();
                // A left join keeps balance rows that have no staged quantities, and the selected
                // columns are the union of both sides.
                dataSet = dataSet.leftJoin(spDataSet).on("id", "invid").select(
                    dataSet.getRowMeta().getFieldNames(), spDataSet.getRowMeta().getFieldNames())
                    .finish();
                // Flags a row when base < reserved + staged. For example, base 10, reserved 6 and
                // staged 5 gives 10 < 11, so it is flagged. top(1) is enough because one hit fails
                // the check.
                dataSet =
                    dataSet.filter(StringUtils.join(new String[] {baseQty, "<", reserveBaseQty,
                        "+reservebaseqty"})).top(1);
            } else if (reserveNeedReadOutData) {
                // Reads the rows through BalQuery and then applies the comparison in memory
                // instead of in the database query.
                QFilter idFs = new QFilter("id", "in", balIds);
                dataSet = BalQuery.getBalData4NegativeCheck(bal, idFs,
                    new String[] {baseQty, reserveBaseQty, "id", "keycol"});
                dataSet = dataSet.filter(getQtyStrFs(colsMap)).top(1);
            } else {
                // The default path pushes the comparison into the query itself and asks for one
                // row at most.
                String cols = baseQty + ',' + reserveBaseQty + ",id,keycol";
                // QFilter.of parses the comparison string built by getQtyStrFs, and the id
                // restriction is ANDed on next.
                QFilter idFs = QFilter.of(getQtyStrFs(colsMap));
                idFs = idFs.and("id", "in", balIds);
                dataSet = QueryServiceHelper.queryDataSet("reserve_getBalData", bal, cols,
                    idFs.toArray(), null, 1);
            }
            // Any returned row means that at least one balance row reserves more than its base
            // quantity.
            if (dataSet.hasNext()) {
                // 可用数量或预留数量出现负数。
                String msg =
                    ResUtil.formatMsg(ResManager.loadKDString("可用数量或预留数量出现负数。",
                        "ReserveRecordHandler_0", "mpscmm-mscommon-reserve", new Object[] {}),
                        "ReserveRecordHandler_0");
                // The message prefix names the table that failed the check.
                String balMsg =
                    ResUtil.formatMsg(ResManager.loadKDString("反写余额表“%1$s”的",
                        "ReserveRecordHandler_2", "mpscmm-mscommon-reserve", new Object[] {}),
                        "ReserveRecordHandler_2", "msmod_reserveaggre");
                throw new KDBizException(balMsg + msg);
            }
        }
    }

    /**
     * Adds each record's quantities to its aggregate row. It batches [base_qty, qty or 0, qty2nd
     * or 0, aggregateid] and runs one UPDATE. If the UPDATE throws, the detail write is undone
     * through unBatchSqlMap. If the later negative check fails, the detail write is undone, remove
     * records are deleted and the aggregate increment is reversed.
     */
    private static void updateAggReserveQty(boolean checkNegative, List<DynamicObject> records,
        List<String> aggregateField, Map<String, List<Object[]>> unBatchSqlMap,
        boolean newTransaction) {
        // A null or empty list changes nothing and skips the check.
        if (records == null || records.size() == 0) {
            return;
        }
        List<Object[]> paramList = new ArrayList<>(8);
        for (DynamicObject record : records) {
            Object[] param = new Object[4];
            param[0] = record.getBigDecimal("base_qty");
            // Only quantities in an aggregated unit are added. For example, with no "unit" in
            // aggregateField, flockqty is increased by 0.
            param[1] = aggregateField.contains("unit") ? record.getBigDecimal("qty") : BigDecimal.ZERO;
            param[2] = aggregateField.contains("unit2nd") ? record.getBigDecimal("qty2nd") : BigDecimal.ZERO;
            // aggregateid is the last element, so sortSqlParamList orders the batch by aggregate
            // row id.
            param[3] = record.getLong("aggregateid");
            paramList.add(param);
        }
        if (paramList.size() > 0) {
            // 获取余额表实体
            MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserveaggre");
            DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
            // 更新sql
            String sql =
                "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?";
            try (
                TXHandle tx = newTransaction ? TX.requiresNew("updateAggReserveQty")
                    : TX.required("updateAggReserveQty")) {
                try {
                    // Remove records are built inside the same transaction, so a failure rolls
                    // them back with the update.
                    DB.executeBatch(route, sql, sortSqlParamList(paramList));
                    if ("remove".equals(ThreadCache.get("ReserveOpType"))) {
                        // 生成移除操作流水
                        ReserveService.buildRemoveOpRecordByReserveRecord(records);
                    }
                } catch (Exception ex) {
                    // unBatchSqlMap is null when no detail records were written, and then there is
                    // no detail write to undo.
                    if (unBatchSqlMap != null) {
                        // 回滚明细余额表的回写
                        try (TXHandle tx2 = newTransaction ? TX.requiresNew("unWriteBackBalQty")
                            : TX.required("unWriteBackBalQty")) {
                            try {
                                // 逆向Sql的执行需要事务支撑
                                for (Entry<String, List<Object[]>> sqlEntry : unBatchSqlMap
                                    .entrySet()) {
                                    // Replays the negated detail parameters, which cancels the
                                    // earlier detail increments.
                                    executeBatch(route, sqlEntry.getKey(),
                                        sortSqlParamList(sqlEntry.getValue()));
                                }
                            } catch (Exception ex2) {
                                tx2.markRollback();
                                throw ex2;
                            }
                        }
                    }
                    // Marked only after the detail undo has run in its own handle, then the
                    // original error propagates.
                    tx.markRollback();
                    throw ex;
                }
            }
            // The check runs after the update transaction has closed.
            if (checkNegative) {
                try {
                    checkNegativeInventoryForAgg(records);
                } catch (KDBizException e) {
                    if (unBatchSqlMap != null) {
                        // 回滚
                        try (TXHandle tx2 = newTransaction ? TX.requiresNew("unWriteBackBalQty")
                            : TX.required("unWriteBackBalQty")) {
                            try {
                                // 逆向Sql的执行需要事务支撑
                                for (Entry<String, List<Object[]>> sqlEntry : unBatchSqlMap
                                    .entrySet()) {
                                    executeBatch(route, sqlEntry.getKey(),
                                        sortSqlParamList(sqlEntry.getValue()));
                                }
                                if ("remove".equals(ThreadCache.get("ReserveOpType"))) {
                                    // 删除移除操作流水
                                    ReserveService.deleteRemoveOpRecordByReserveRecord(records);
                                }
                            } catch (Exception ex2) {
                                tx2.markRollback();
                                throw ex2;
                            }
                        }
                    }
                    // 回退汇总表的预留数量
                    updateUnAggReserveQty(records, aggregateField, newTransaction);
                    // The aggregate increment has just been reversed by updateUnAggReserveQty, so
                    // all writes of this call are undone before the check error propagates.
                    throw e;
                }
            }
        }

    }

    /**
     * Reverses updateAggReserveQty. It runs the same UPDATE with every quantity negated, so for
     * example an earlier +4 on flockbaseqty is cancelled by -4.
     */
    private static void updateUnAggReserveQty(List<DynamicObject> records,
        List<String> aggregateField, boolean newTransaction) {
        List<Object[]> paramList = new ArrayList<>(8);
        for (DynamicObject record : records) {
            Object[] param = new Object[4];
            param[0] = record.getBigDecimal("base_qty").negate();
            param[1] = aggregateField.contains("unit") ? record.getBigDecimal("qty").negate() : BigDecimal.ZERO;
            // The same aggregateField test as the forward update keeps both directions symmetric,
            // so a column left at 0 forward is also left at 0 here.
            param[2] = aggregateField.contains("unit2nd") ? record.getBigDecimal("qty2nd").negate() : BigDecimal.ZERO;
            param[3] = record.getLong("aggregateid");
            paramList.add(param);
        }
        if (paramList.size() > 0) {
            // 获取余额表实体
            MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserveaggre");
            // The same route as the forward update, so the reversal hits the same table.
            DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
            // 更新sql
            String sql =
                "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?";
            try (
                TXHandle tx = newTransaction ? TX.requiresNew("updateAggReserveQty")
                    : TX.required("updateAggReserveQty")) {
                try {
                    // 逆向Sql的执行需要事务支撑
                    DB.executeBatch(route, sql, sortSqlParamList(paramList));
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }
    }

    /**
     * 按参数数组最后一个元素（id）升序排序
     * 
     * @param list
     * @return 排序后的同一列表
     */
    public static List<Object[]> sortSqlParamList(List<Object[]> list) {
        // Sorts the list in place by the last element of each array, which is the row id in these
        // batches, so every batch touches rows in ascending id order. The last element must be a
        // Long or the cast throws ClassCastException.
        list.sort(new Comparator<Object[]>() {
            @Override
            public int compare(Object[] left, Object[] right) {
                // A null array makes the pair compare as equal, leaving its relative position
                // unchanged.
                if (left != null && right != null) {
                    int pos = left.length - 1;
                    if (left[pos] != null && right[pos] != null) {
                        return Long.compare((Long) left[pos], (Long) right[pos]);
                    }
                    // A null id also compares as equal.
                    return 0;
                }
                return 0;
            }
        });
        return list;
    }

    /**
     * 回写明细余额表
     * 
     * @param bal
     * @param records
     * @param colsMap
     * @param checkNegative
     * @param newTransaction true:独占事务 false:继续使用上层事务
     * @return 逆向回写的sql及参数
     */
    private static Map<String, List<Object[]>> writeBackBalQtyForDetail(String bal,
        Collection<DynamicObject> records, Map<String, ColsMap> colsMap, boolean checkNegative,
        boolean newTransaction) {
        // A null or empty input returns null, which callers treat as "nothing to undo".
        if (records == null || records.size() == 0) {
            return null;
        }
        // 按预留方案分组
        Map<Object, Collection<DynamicObject>> recordGroup = groupRecordByScheme(records);
        // 获取余额表实体
        MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(bal);
        // The route follows the balance entity, so all forward and inverse batches run against
        // that database.
        DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
        // 记录每个需要更新的物理表位置的SQL语句
        Map<String, List<Object[]>> batchSqlMap = new HashMap<>();
        // 记录每个需要更新的物理表位置的逆向SQL语句
        Map<String, List<Object[]>> unBatchSqlMap = new HashMap<>();
        // 余额表数据库表名
        String balTb = balEntityType.getAlias();
        for (Entry<Object, Collection<DynamicObject>> entry : recordGroup.entrySet()) {
            // The key is bal concatenated with the scheme value. For example, bal "X" and scheme 7
            // give "X7", and a null scheme gives "Xnull". The provideColsMap methods build their
            // keys the same way.
            String colsMapKey = bal + entry.getKey();
            ColsMap tempColsMap = colsMap.get(colsMapKey);
            if (tempColsMap == null) {
                // A scheme with no mapping falls back to the table's default mapping.
                tempColsMap = ColsMap.getDefaultColsMap(bal);
            }
            // 由于余额表的字段可能分布于多个物理表，因此需要按照物理表组，分别构建更新SQL
            // 将待反写字段按照余额表物理表分布情况分组
            Map<String, List<String>> tbGroup = getTbGroup(balEntityType, tempColsMap);
            // One UPDATE is built per physical table group, because the write-back fields may sit
            // in several physical tables.
            for (Entry<String, List<String>> tbEntry : tbGroup.entrySet()) {
                // Schemes that map to the same columns produce identical SQL text. The map lookup
                // below then lets their parameters share one batch.
                String sql = getWriteBackSql(balTb, tbEntry.getKey(),
                    parse2BalDbCol(tbEntry.getValue(), balEntityType, tempColsMap));
                List<Object[]> paramList = batchSqlMap.get(sql);
                List<Object[]> unParamList = unBatchSqlMap.get(sql);
                if (paramList == null) {
                    paramList = new ArrayList<>();
                    batchSqlMap.put(sql, paramList);
                }
                if (unParamList == null) {
                    unParamList = new ArrayList<>();
                    unBatchSqlMap.put(sql, unParamList);
                }
                List<String> qtyCols = tbEntry.getValue();
                // Forward and inverse parameters come from the same column list, so they line up
                // with the same SQL text.
                List<Object[]> params = getParams(entry.getValue(), qtyCols, true);
                List<Object[]> unParams = getParams(entry.getValue(), qtyCols, false);
                unParamList.addAll(unParams);
                paramList.addAll(params);
            }
        }
        // 更新余额表
        try (TXHandle tx = newTransaction ? TX.requiresNew("writeBackBalQty")
            : TX.required("writeBackBalQty")) {
            try {
                // All forward batches run in one transaction. Any failure marks it for rollback
                // and propagates.
                for (Entry<String, List<Object[]>> sqlEntry : batchSqlMap.entrySet()) {
                    executeBatch(route, sqlEntry.getKey(), sortSqlParamList(sqlEntry.getValue()));
                }
                // Remove records are built only after every batch has succeeded, inside the same
                // transaction.
                if ("remove".equals(ThreadCache.get("ReserveOpType"))) {
                    // 生成移除操作流水
                    ReserveService.buildRemoveOpRecordByReserveRecord(records);
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
        // 校验更新结果
        if (checkNegative) {
            // This check runs after the write transaction has closed. With newTransaction true the
            // write is already committed, so failure is handled by running the inverse SQL rather
            // than by rollback.
            try {
                batchCheckAfterWriteBack(bal, recordGroup, colsMap);
            } catch (KDBizException e) {
                // 回滚
                try (TXHandle tx = newTransaction ? TX.requiresNew("unWriteBackBalQty")
                    : TX.required("unWriteBackBalQty")) {
                    try {
                        // 逆向Sql的执行需要事务支撑
                        for (Entry<String, List<Object[]>> sqlEntry : unBatchSqlMap.entrySet()) {
                            // Each inverse batch carries the negated quantities for the same rows,
                            // which cancels the forward write.
                            executeBatch(route, sqlEntry.getKey(),
                                sortSqlParamList(sqlEntry.getValue()));
                        }
                        if ("remove".equals(ThreadCache.get("ReserveOpType"))) {
                            // 删除移除操作流水
                            ReserveService.deleteRemoveOpRecordByReserveRecord(records);
                        }
                    } catch (Exception ex) {
                        tx.markRollback();
                        throw ex;
                    }
                }

                // Rethrown after the undo so the caller still gets the negative-quantity error.
                throw e;
            }
        }
        // Returned so that the aggregate path can undo this detail write if its own step fails.
        return unBatchSqlMap;
    }

    /**
     * High-hot detail write. Instead of updating the balance table, it stages one sp row per
     * record under the thread's transaction id. The negative check then runs per scheme group, and
     * with INV0007 on it adds the staged quantities. On failure the inserted staging rows and
     * remove records are deleted, and the error is rethrown.
     */
    private static long[] writeBackQtyForDetailHighHot(String bal, Collection<DynamicObject> records,
        Map<String, ColsMap> colsMap, boolean checkNegative, boolean newTransaction) {
        if (records == null || records.size() == 0) {
            return null;
        }
        // invid of each staged row is the record's bal_id.
        long[] ids = insertSpData(bal, records, "bal_id", newTransaction);
        if (checkNegative) {
            try {
                // 按预留方案分组
                Map<Object, Collection<DynamicObject>> recordGroup = groupRecordByScheme(records);
                batchCheckAfterWriteBack(bal, recordGroup, colsMap);
            } catch (KDBizException e) {
                // 回滚
                try (TXHandle tx =
                    newTransaction ? TX.requiresNew("unWriteSpQtyForDetailHighHot")
                        : TX.required("unWriteSpQtyForDetailHighHot")) {
                    try {
                        // ids also holds the second half of generated ids, which were never used
                        // as fid. Deleting by the whole array still removes every inserted row.
                        DeleteServiceHelper.delete(RESERVE_SP, new QFilter[] {new QFilter("id", "in", ids)});
                        if ("remove".equals(ThreadCache.get("ReserveOpType"))) {
                            // 删除移除操作流水
                            ReserveService.deleteRemoveOpRecordByReserveRecord(records);
                        }
                    } catch (Exception ex) {
                        tx.markRollback();
                        throw ex;
                    }
                }
                throw e;
            }
        }
        // Null is returned only for empty input; otherwise these are the generated ids.
        return ids;
    }

    /**
     * 新增余额表sp中间数据
     * 
     * @param bal
     * @param records
     * @param invIdName 记录中余额表id所在字段
     * @param newTransaction
     * @return 生成的id
     */
    private static long[] insertSpData(String bal, Collection<DynamicObject> records,
        String invIdName, boolean newTransaction) {

        // Generates twice as many ids as there are records. For example, with 3 records ids[0..2]
        // become the fid values and ids[3..5] are spare reserve-record ids for records without
        // their own id.
        long[] ids = DB.genLongIds("t_msmod_reserve_bal_sp", records.size() * 2);
        // Callers reach this method only while the key is set. A null value would fail when
        // unboxed to long.
        long transId = (long)ThreadCache.get("reserveHighHotTransId");
        // Eleven of the twelve columns are bound per row, and fopstatus is always the literal
        // INIT.
        String insertSql = "insert into t_msmod_reserve_bal_sp("
            + "fid,ftransid,fdbroutekey,fbillid,fbalancename,finvid,fbaseqty,fqty,fqty2nd,fcreaterid,fcreatedate,freserverecordid,fopstatus"
            + ") values(?,?,?,?,?,?,?,?,?,?,?,?,'INIT')";
        List<Object[]> insertParamList = new ArrayList<>(records.size());
        // The bill entity comes from the first record with a non-null bill_obj, and every row
        // shares it.
        String billName = "";
        // 查找单据
        for (DynamicObject record : records) {
            billName = record.getString("bill_obj");
            if (billName != null) {
                break;
            }
        }
        // 赋值参数数组
        int i = 0;
        // The bill entity's route key is stored on each staged row, not the balance entity's.
        MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType(billName);
        long userId = RequestContext.get().getCurrUserId();
        // One timestamp and one user id are used for all rows of this batch.
        Date date = new Date();
        for (DynamicObject record : records) {
            Object[] param = new Object[12];
            param[0] = ids[i];
            param[1] = transId;
            param[2] = billEntityType.getDBRouteKey();
            param[3] = record.getLong("bill_id");
            param[4] = bal;
            // invIdName selects the balance row id field, bal_id for detail rows and aggregateid
            // for aggregate rows.
            param[5] = record.getLong(invIdName);
            param[6] = record.getBigDecimal("base_qty");
            param[7] = record.getBigDecimal("qty");
            param[8] = record.getBigDecimal("qty2nd");
            param[9] = userId;
            param[10] = date;
            // 无预留记录id时使用后半段生成的id
            param[11] = record.getLong("id") == 0 ? ids[ids.length / 2 + i] : record.getLong("id");
            insertParamList.add(param);
            i++;
        }
        // 开始回写SQL
        try (TXHandle tx =
            newTransaction ? TX.requiresNew("writeBackQtyForHighHot") : TX.required("writeBackQtyForHighHot")) {
            try {
                // The insert runs on the route of the balance entity passed in. For aggregate rows
                // that is the aggregate entity's route.
                MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(bal);
                DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
                // The last parameter is the reserve-record id, so this batch is ordered by
                // reserve-record id, not by fid.
                executeBatch(route, insertSql, sortSqlParamList(insertParamList));
                if ("remove".equals(ThreadCache.get("ReserveOpType"))) {
                    // 生成移除操作流水
                    ReserveService.buildRemoveOpRecordByReserveRecord(records);
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
        // Both halves of the id array are returned.
        return ids;
    }

    /**
     * All detail batch writes go through this single method.
     */
    private static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        DB.executeBatch(route, sql, paramsList);
    }

    /**
     * 根据预留方案分组，便于获取对应方案的字段映射关系
     * 
     * @param records
     * @return
     */
    private static Map<Object, Collection<DynamicObject>>
        groupRecordByScheme(Collection<DynamicObject> records) {
        // Groups records by the raw reserve_scheme value. A null scheme becomes its own group
        // under a null key.
        Map<Object, Collection<DynamicObject>> group = new HashMap<>();
        for (DynamicObject record : records) {
            Object schemeId = record.get("reserve_scheme");
            Collection<DynamicObject> tempList = group.get(schemeId);
            if (tempList == null) {
                tempList = new ArrayList<>();
                group.put(schemeId, tempList);
            }
            tempList.add(record);
        }
        return group;
    }

    /**
     * 构造正向更新或者逆向更新SQL，形如<br>
     * UPDATE alias SET qty_db = qty_db + ?, base_qty_db = base_qty_db + ? WHERE fid = ?<br>
     * 注意：fid写死
     * 
     * @param tb 余额表物理表名
     * @param tbGroup 物理表组，为"null"时直接使用主表
     * @param qtyDbCols 反写数量字段数据库字段名，如qty_db,base_qty_db
     * @return
     */
    public static String getWriteBackSql(String tb, String tbGroup, List<String> qtyDbCols) {
        // Builds the statement for a table, a group and columns. For example, tb "T", group "a"
        // and columns [c1, c2] give " UPDATE T_a SET c1=c1 + ? ,c2=c2 + ?  WHERE FID = ?". The
        // parameters must therefore list the quantities in column order, followed by the id.
        StringBuilder sql = new StringBuilder(" UPDATE ");
        sql.append(tb);
        // 无分表时直接使用主表
        if (!"null".equals(tbGroup)) {
            sql.append('_').append(tbGroup);
        }
        sql.append(" SET ");
        int i = 0;
        for (String qtyCol : qtyDbCols) {
            if (i++ > 0) {
                sql.append(',');
            }
            sql.append(qtyCol).append('=').append(qtyCol).append(" + ? ");
        }
        sql.append(" WHERE FID = ?");
        return sql.toString();
    }

    /**
     * 根据余额表物理表分布结构，将字段分组
     * 
     * @param type
     * @param colsMap
     * @return
     */
    private static Map<String, List<String>> getTbGroup(MainEntityType type, ColsMap colsMap) {
        // Groups the three write-back keys by the physical table group of their mapped balance
        // property. Keys whose mapped property does not exist are gathered, and a single error
        // naming all of them is thrown.
        Map<String, List<String>> group = new HashMap<>();
        StringBuilder errSb = new StringBuilder();
        for (String proStr : WRITE_BACK_QTY_PROS) {
            String realBalCol = colsMap.getByBalCol(proStr);
            // The balance field name comes from the mapping, and the property is then looked up on
            // the balance entity.
            IDataEntityProperty pro = type.findProperty(realBalCol);
            if (pro == null) {
                errSb.append(proStr).append(" ");
            } else {
                String tableGroup = pro.getTableGroup();
                if (tableGroup == null) {
                    // The string "null" stands for the main table, and getWriteBackSql tests for
                    // exactly this string.
                    tableGroup = "null";
                }
                List<String> cols = group.get(tableGroup);
                if (cols == null) {
                    cols = new ArrayList<>();
                    group.put(tableGroup, cols);
                }
                cols.add(proStr);
            }
        }
        // The error is thrown only after all three keys are examined, so the message lists every
        // unmapped key.
        if (errSb.length() > 0) {
            String msg = String.format(ResManager.loadKDString("预留映射配置中预留供应模型没有配置以下字段映射：%1$s字段。",
                "InItReserveAggHelper_2", "mpscmm-mscommon-reserve", new Object[] {}),
                errSb.toString());
            throw new KDBizException(msg);
        }
        return group;
    }

    /**
     * Turns the write-back keys into database column aliases in the same order. That order is what
     * getParam4WriteBack uses, so each value lands on its column. It relies on getTbGroup having
     * already confirmed that each property exists.
     */
    private static List<String> parse2BalDbCol(List<String> stBalCols, MainEntityType balEntityType,
        ColsMap tempColsMap) {
        List<String> dbCols = new ArrayList<>(stBalCols.size());
        for (String stBalCol : stBalCols) {
            dbCols.add(balEntityType.findProperty(tempColsMap.getByBalCol(stBalCol)).getAlias());
        }
        return dbCols;
    }

    /**
     * 获取SQL语句的参数。<br>
     * 如计算某条记录相关的参数时，正向回写sql的参数为qty,base_qty 或
     * +qty,+base_qty，逆向回写sql的参数为-qty,-base_qty<br>
     * 
     * @param records
     * @param cols
     * @param isAddQty whether or not add the qty to the balance qty field
     * @return
     */
    private static List<Object[]> getParams(Collection<DynamicObject> records, List<String> cols,
        boolean isAddQty) {
        // One parameter array per record, in record order.
        List<Object[]> params = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            params.add(getParam4WriteBack(record, cols, isAddQty));
        }
        return params;
    }

    /**
     * Builds one parameter array with the quantities in column order and the balance row id last.
     * For example, columns [reserve_base_qty, reserve_qty] and a record with base_qty 5, qty 2 and
     * bal_id 99 give [5, 2, 99] forward and [-5, -2, 99] inverse.
     */
    private static Object[] getParam4WriteBack(DynamicObject record, List<String> qtyCols,
        boolean isAddQty) {
        Object[] param = new Object[qtyCols.size() + 1];
        int i = 0;
        if (isAddQty) {
            for (String qtyCol : qtyCols) {
                param[i++] = record.getBigDecimal(STD_BAL_COL_MAP.get(qtyCol));
            }
        } else {
            for (String qtyCol : qtyCols) {
                param[i++] = record.getBigDecimal(STD_BAL_COL_MAP.get(qtyCol)).negate();
            }
        }
        param[i] = record.getLong("bal_id");
        return param;
    }

    /**
     * 校验数量是否正确更新
     * 
     * @param bal
     * @param recordGroup
     * @param colsMap
     */
    private static void batchCheckAfterWriteBack(String bal,
        Map<Object, Collection<DynamicObject>> recordGroup, Map<String, ColsMap> colsMap) {
        // The parameter is read once for the whole batch instead of once per scheme group.
        boolean reserveNeedReadOutData = getReserveNeedReadOutData();
        for (Entry<Object, Collection<DynamicObject>> entry : recordGroup.entrySet()) {
            String key = bal + entry.getKey();
            // The mapping is looked up by the same bal + scheme key used when writing. A missing
            // mapping arrives here as null and is replaced with the default mapping inside the
            // check.
            checkAfterWriteBack(bal, entry.getValue(), colsMap.get(key), reserveNeedReadOutData);
        }
    }

    /**
     * Same three-mode check as the aggregate version, applied to the given balance table and to
     * the records' bal_id values.
     */
    private static void checkAfterWriteBack(String bal, Collection<DynamicObject> records,
        ColsMap colsMap, boolean needReadOutData) {
        // 采用SQL批量更新后，再查询回来比较结果
        Set<Object> balIds = new HashSet<>(records.size());
        for (DynamicObject record : records) {
            // The set removes duplicate balance ids when several records hit one row.
            balIds.add(record.get("bal_id"));
        }
        if (colsMap == null) {
            colsMap = ColsMap.getDefaultColsMap(bal);
        }
        String baseQty = colsMap.getByBalCol("baseqty");
        String reserveBaseQty = colsMap.getByBalCol("reserve_base_qty");
        DataSet dataSet;
        try (AlgoContext context = Algo.newContext()) {
            // 启用INV0007参数时，合并sp中间表的预留数量一起校验
            if (ReserveCommonHelper.getScmParam("INV0007")) {
                QFilter qFilter = new QFilter("id", "in", balIds);
                dataSet = BalQuery.getBalData4NegativeCheck(bal, qFilter,
                    new String[] {baseQty, reserveBaseQty, "id", "keycol"});
                // 合并sp数据
                QFilter spQFilter = new QFilter("invid", "in", balIds);
                DataSet spDataSet = QueryServiceHelper.queryDataSet(
                    BalanceHelper.class.getName() + ":checkAfterWriteBack", RESERVE_SP,
                    "invid,baseqty as reservebaseqty", new QFilter[] {spQFilter}, null);
                spDataSet = spDataSet.groupBy(new String[] {"invid"}).sum("reservebaseqty").finish();
                dataSet = dataSet.leftJoin(spDataSet).on("id", "invid").select(
                    dataSet.getRowMeta().getFieldNames(), spDataSet.getRowMeta().getFieldNames())
                    .finish();
                // For example, base 20, reserved 15 and staged 6 gives 20 < 21, so the row is
                // flagged. Without staged rows only the table's own reserved quantity is compared.
                dataSet =
                    dataSet.filter(StringUtils.join(new String[] {baseQty, "<", reserveBaseQty,
                        "+reservebaseqty"})).top(1);
            } else if (needReadOutData) {
                QFilter idFs = new QFilter("id", "in", balIds);
                dataSet = BalQuery.getBalData4NegativeCheck(bal, idFs,
                    new String[] {baseQty, reserveBaseQty, "id", "keycol"});
                dataSet = dataSet.filter(getQtyStrFs(colsMap)).top(1);
            } else {
                String cols = baseQty + ',' + reserveBaseQty + ",id,keycol";
                QFilter idFs = QFilter.of(getQtyStrFs(colsMap));
                idFs = idFs.and("id", "in", balIds);
                dataSet = QueryServiceHelper.queryDataSet("reserve_getBalData", bal, cols,
                    idFs.toArray(), null, 1);
            }
            // A single returned row is enough to reject the whole batch.
            if (dataSet.hasNext()) {
                // 可用数量或预留数量出现负数。
                String msg =
                    ResUtil.formatMsg(ResManager.loadKDString("可用数量或预留数量出现负数。",
                        "ReserveRecordHandler_0", "mpscmm-mscommon-reserve", new Object[] {}),
                        "ReserveRecordHandler_0");
                String balMsg =
                    ResUtil.formatMsg(ResManager.loadKDString("反写余额表“%1$s”的",
                        "ReserveRecordHandler_2", "mpscmm-mscommon-reserve", new Object[] {}),
                        "ReserveRecordHandler_2", bal);
                throw new KDBizException(balMsg + msg);
            }
        }
    }

    /**
     * 构造预留数量负数校验的过滤条件
     * 
     * @param colsMap
     * @return
     */
    private static String getQtyStrFs(ColsMap colsMap) {
        // Produces "<base field> < <reserved base field>" from the mapping's field names. It is
        // used both as an in-memory filter and as a query filter.
        StringBuilder fsStr = new StringBuilder();
        fsStr.append(colsMap.getByBalCol("baseqty"));
        fsStr.append(" < ");
        fsStr.append(colsMap.getByBalCol("reserve_base_qty"));
        return fsStr.toString();
    }

    /**
     * Variant taking a plain map keyed by the standard field names. Missing keys are appended as
     * the text "null".
     */
    public static String getQtyStrFs(Map<String, String> balColMap) {
        StringBuilder fsStr = new StringBuilder();
        fsStr.append(balColMap.get("baseqty"));
        fsStr.append(" <");
        fsStr.append(balColMap.get("reserve_base_qty"));
        return fsStr.toString();
    }

    /**
     * Releases reservations. Record quantities are negated so that the normal write-back subtracts
     * them, then the records are grouped by balance table and written with no negative check.
     * Finally the quantities are negated again, so the records end with their original values. For
     * example, base_qty 8 is written as -8 and then restored to 8.
     */
    public static void removeReservedBalance(List<DynamicObject> records) {
        // 先将冗余字段的正数转化为负数，利用现有代码反写余额表
        reverseRecordQty(records);
        // 分余额表，构造字段映射关系
        Map<String, List<DynamicObject>> groupedRecordMap = groupByBalanceTable(records);
        for (Entry<String, List<DynamicObject>> recordEntry : groupedRecordMap.entrySet()) {
            // Every scheme in a group shares the mapping of that balance table.
            Map<String, ColsMap> colsMap =
                provideColsMapNew(recordEntry.getValue(), recordEntry.getKey());
            writeBackBalQty(recordEntry.getKey(), recordEntry.getValue(), colsMap, false);
        }
        // 将冗余字段的负数转换回正数
        reverseRecordQty(records);
    }

    /**
     * 反向修改预留数量
     * 
     * @param records 预留记录
     */
    private static void reverseRecordQty(List<DynamicObject> records) {
        // Changes the records in place, and two calls restore the original values.
        for (DynamicObject reserveRecord : records) {
            reserveRecord.set("base_qty", reserveRecord.getBigDecimal("base_qty").negate());
            reserveRecord.set("qty", reserveRecord.getBigDecimal("qty").negate());
            reserveRecord.set("qty2nd", reserveRecord.getBigDecimal("qty2nd").negate());
        }
    }

    /**
     * 根据每个预留记录中的方案和业务对象，找到对应的反写数量字段映射关系
     * 
     * @param records 筛选出来的反写记录
     * @return
     */
    @Deprecated
    public static Map<String, ColsMap> provideColsMap(Collection<DynamicObject> records) {
        // Each record triggers its own lookup. Records with the same table and scheme overwrite
        // one key with the same mapping.
        Map<String, ColsMap> resultMap = new HashMap<>(records.size());
        for (DynamicObject record : records) {
            resultMap.put(record.getString("bal_obj") + record.get("reserve_scheme"), ColsMapHelper
                .findBillColMaps(record.getString("bal_obj"), "msmod_std_inv_field"));

        }
        return resultMap;
    }

    public static Map<String, ColsMap> provideColsMapNew(Collection<DynamicObject> records,
        String bal) {
        // One lookup for the table, shared by every scheme key of these records.
        ColsMap colsMap = ColsMapHelper.findBillColMaps(bal, "msmod_std_inv_field");
        Map<String, ColsMap> resultMap = new HashMap<>(records.size());
        for (DynamicObject record : records) {
            // 各预留方案共用同一余额表的字段映射
            resultMap.put(record.getString("bal_obj") + record.get("reserve_scheme"), colsMap);

        }
        return resultMap;
    }

    /**
     * 根据余额表标识，将参数分组
     * 
     * @param records
     * @return Map的key为余额表
     */
    private static Map<String, List<DynamicObject>>
        groupByBalanceTable(Collection<DynamicObject> records) {
        // Groups records by their bal_obj value, keeping the original order within each group.
        Map<String, List<DynamicObject>> balRecordGroup = new HashMap<>(8);
        for (DynamicObject record : records) {
            String balObj = record.getString("bal_obj");
            List<DynamicObject> balRecords = balRecordGroup.get(balObj);
            if (balRecords == null) {
                balRecords = new ArrayList<>();
                balRecordGroup.put(balObj, balRecords);
            }
            balRecords.add(record);
        }
        return balRecordGroup;
    }

    /**
     * Always returns null, whatever bill name is passed.
     */
    @Deprecated
    public static UpdateRule getBalanceUpdateRule(String billName) {
        return null;
    }

    /**
     * Same SQL building as writeBackBalQtyForDetail, but always joins the caller's transaction.
     * The negative check runs after the write with no undo, so a failed check leaves rollback to
     * the caller.
     */
    private static Map<String, List<Object[]>> writeBackBalQtyNotSup(String bal,
        Collection<DynamicObject> records, Map<String, ColsMap> colsMap, boolean checkNegative) {
        if (records == null || records.size() == 0) {
            return null;
        }
        // 按预留方案分组
        Map<Object, Collection<DynamicObject>> recordGroup = groupRecordByScheme(records);
        // 获取余额表实体
        MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(bal);
        DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
        // 记录每个需要更新的物理表位置的SQL语句
        Map<String, List<Object[]>> batchSqlMap = new HashMap<>();
        // 记录每个需要更新的物理表位置的逆向SQL语句
        Map<String, List<Object[]>> unBatchSqlMap = new HashMap<>();
        // 余额表数据库表名
        String balTb = balEntityType.getAlias();
        for (Entry<Object, Collection<DynamicObject>> entry : recordGroup.entrySet()) {
            String colsMapKey = bal + entry.getKey();
            ColsMap tempColsMap = colsMap.get(colsMapKey);
            if (tempColsMap == null) {
                tempColsMap = ColsMap.getDefaultColsMap(bal);
            }
            // 由于余额表的字段可能分布于多个物理表，因此需要按照物理表组，分别构建更新SQL
            // 将待反写字段按照余额表物理表分布情况分组
            Map<String, List<String>> tbGroup = getTbGroup(balEntityType, tempColsMap);
            for (Entry<String, List<String>> tbEntry : tbGroup.entrySet()) {
                String sql = getWriteBackSql(balTb, tbEntry.getKey(),
                    parse2BalDbCol(tbEntry.getValue(), balEntityType, tempColsMap));
                List<Object[]> paramList = batchSqlMap.get(sql);
                List<Object[]> unParamList = unBatchSqlMap.get(sql);
                if (paramList == null) {
                    paramList = new ArrayList<>();
                    batchSqlMap.put(sql, paramList);
                }
                if (unParamList == null) {
                    unParamList = new ArrayList<>();
                    unBatchSqlMap.put(sql, unParamList);
                }
                List<String> qtyCols = tbEntry.getValue();
                List<Object[]> params = getParams(entry.getValue(), qtyCols, true);
                List<Object[]> unParams = getParams(entry.getValue(), qtyCols, false);
                unParamList.addAll(unParams);
                paramList.addAll(params);
            }
        }
        // 更新余额表
        try (TXHandle tx = TX.required("writeBackBalQty")) {
            // Any batch failure marks the shared transaction for rollback and propagates.
            try {
                for (Entry<String, List<Object[]>> sqlEntry : batchSqlMap.entrySet()) {
                    executeBatch(route, sqlEntry.getKey(), sortSqlParamList(sqlEntry.getValue()));
                }
                if ("remove".equals(ThreadCache.get("ReserveOpType"))) {
                    // 生成移除操作流水
                    ReserveService.buildRemoveOpRecordByReserveRecord(records);
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
        // 校验更新结果
        if (checkNegative) {
            // Removal passes false here, so this check is skipped on the removal path.
            batchCheckAfterWriteBack(bal, recordGroup, colsMap);
        }
        return unBatchSqlMap;
    }

    /**
     * Same negate, write, negate sequence as removeReservedBalance, but every path joins the
     * caller's transaction and no negative check runs.
     */
    public static void removeReservedBalanceNotSup(List<DynamicObject> records) {
        // 先将冗余字段的正数转化为负数，利用现有代码反写余额表
        reverseRecordQty(records);
        // 分余额表，构造字段映射关系
        Map<String, List<DynamicObject>> groupedRecordMap = groupByBalanceTable(records);
        for (Entry<String, List<DynamicObject>> recordEntry : groupedRecordMap.entrySet()) {
            Map<String, ColsMap> colsMap =
                provideColsMapNew(recordEntry.getValue(), recordEntry.getKey());
            String bal = recordEntry.getKey();
            List<DynamicObject> balRecords = recordEntry.getValue();
            // The same precedence as writeBackBalQty applies: aggregate first, then high-hot, then
            // a plain detail update.
            if (ReserveAggregateHelper.isAggregate()) {
                // 预留汇总
                writeBackBalQtyForAggregate(bal, balRecords, colsMap, false, false);
            } else if (ThreadCache.get("reserveHighHotTransId") != null) {
                // 高热点，写入sp中间表
                writeBackQtyForDetailHighHot(bal, balRecords, colsMap, false, false);
            } else {
                // The plain detail path uses the joining variant instead of the one that opens its
                // own transaction.
                writeBackBalQtyNotSup(bal, balRecords, colsMap, false);
            }
        }
        // 将冗余字段的负数转换回正数
        reverseRecordQty(records);
    }

    /**
     * 在当前事务中回写余额表，校验失败时随事务回滚
     * 
     * @param bal
     * @param records
     * @param colsMap
     * @param checkNegative
     * @return 逆向回写的sql及参数
     */
    private static Map<String, List<Object[]>> writeBackBalForDetailNotSup(String bal,
        Collection<DynamicObject> records, Map<String, ColsMap> colsMap, boolean checkNegative) {
        // Variant where the negative check runs inside the write transaction. A failed check marks
        // that transaction for rollback instead of running inverse SQL.
        if (records == null || records.size() == 0) {
            return null;
        }
        // 按预留方案分组
        Map<Object, Collection<DynamicObject>> recordGroup = groupRecordByScheme(records);
        // 获取余额表实体
        MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(bal);
        DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
        // 记录每个需要更新的物理表位置的SQL语句
        Map<String, List<Object[]>> batchSqlMap = new HashMap<>();
        // 记录每个需要更新的物理表位置的逆向SQL语句
        Map<String, List<Object[]>> unBatchSqlMap = new HashMap<>();
        // 余额表数据库表名
        String balTb = balEntityType.getAlias();
        for (Entry<Object, Collection<DynamicObject>> entry : recordGroup.entrySet()) {
            String colsMapKey = bal + entry.getKey();
            ColsMap tempColsMap = colsMap.get(colsMapKey);
            if (tempColsMap == null) {
                tempColsMap = ColsMap.getDefaultColsMap(bal);
            }
            // 由于余额表的字段可能分布于多个物理表，因此需要按照物理表组，分别构建更新SQL
            // 将待反写字段按照余额表物理表分布情况分组
            Map<String, List<String>> tbGroup = getTbGroup(balEntityType, tempColsMap);
            for (Entry<String, List<String>> tbEntry : tbGroup.entrySet()) {
                String sql = getWriteBackSql(balTb, tbEntry.getKey(),
                    parse2BalDbCol(tbEntry.getValue(), balEntityType, tempColsMap));
                List<Object[]> paramList = batchSqlMap.get(sql);
                List<Object[]> unParamList = unBatchSqlMap.get(sql);
                if (paramList == null) {
                    paramList = new ArrayList<>();
                    batchSqlMap.put(sql, paramList);
                }
                if (unParamList == null) {
                    unParamList = new ArrayList<>();
                    unBatchSqlMap.put(sql, unParamList);
                }
                List<String> qtyCols = tbEntry.getValue();
                List<Object[]> params = getParams(entry.getValue(), qtyCols, true);
                List<Object[]> unParams = getParams(entry.getValue(), qtyCols, false);
                unParamList.addAll(unParams);
                paramList.addAll(params);
            }
        }
        // 更新余额表
        try (TXHandle tx = TX.required("writeBackBalQty")) {
            try {
                for (Entry<String, List<Object[]>> sqlEntry : batchSqlMap.entrySet()) {
                    executeBatch(route, sqlEntry.getKey(), sortSqlParamList(sqlEntry.getValue()));
                }
                // A check failure lands in the catch below, so the transaction is marked for
                // rollback before the error propagates.
                if (checkNegative) {
                    batchCheckAfterWriteBack(bal, recordGroup, colsMap);
                }
                // Remove records are built only after the check has passed.
                if ("remove".equals(ThreadCache.get("ReserveOpType"))) {
                    // 生成移除操作流水
                    ReserveService.buildRemoveOpRecordByReserveRecord(records);
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
        // The inverse SQL is returned even though rollback covers failures here.
        return unBatchSqlMap;
    }

    /**
     * 获取是否需要读出库中的数据
     *
     * @return
     */
    public static boolean getReserveNeedReadOutData() {
        // Reads the parameter row. "true" in any case, after trimming, yields true. A missing row,
        // a blank value or any other text yields false, and a query error is logged and also
        // yields false.
        boolean needReadInvOutData = false;
        try {
            DynamicObject queryOne = QueryServiceHelper.queryOne("im_invdbparam", "value",
                new QFilter("key", "=", RESERVE_READ_OUT_INV_DATA).toArray());
            if (queryOne != null && !StringUtils.isBlank(queryOne.getString("value"))) {
                String paramValue = queryOne.getString("value");
                paramValue = paramValue.trim().toLowerCase();
                needReadInvOutData = Boolean.parseBoolean(paramValue);
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return needReadInvOutData;
    }
}
