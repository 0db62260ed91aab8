/*
 * Moves reserved quantities held in msmod_reserve_record from upstream rows onto downstream
 * balance or bill rows, and reverses such moves, saving msmod_reservetrans rows that tie each
 * original record (bfrecordid) to the new one (afrecordid). replacePredictRecord runs inside a
 * balance update and splits predicted-inbound records onto new balance rows. dealReserveReplace
 * consumes queued in/out rows of msmod_reservereplace_op, while reserveReplaceRollBack, unReplace
 * and unReplaceInTransit undo moves from the stored transfer rows. Lock quantities on balance and
 * aggregate tables change through batched SQL built here. The static reserveFieldList and the
 * ThreadCache key ReserveOpType are shared state, the latter set just before each log call.
 */
package kd.mpscmm.msbd.reserve.business.replace;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.mpscmm.msbd.reserve.business.ReserveServiceCfgFilterHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.datasource.DefaultDataReader;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.helper.ReserveOpLogHelper;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;
import kd.mpscmm.msbd.reserve.common.constant.ReplaceOpStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 预留转移Helper
 */
public class ReserveReplaceHelper {

    private static final Log log = LogFactory.getLog(ReserveReplaceHelper.class);

    /**
     * Header fields copied unchanged from an original reserve record into each new one; since
     * reserveFieldList is seeded from them, a name added here is copied by createNewReserveRecord,
     * buildNewReserveRecord and createInTransitNewReserveRecord alike.
     */
    private static String[] reserveFields = new String[]{
            "bill_obj",
            "bill_no",
            "bill_id",
            "billentry_id",
            "bill_source",
            "entry_name",
            "billentry_seq",
            "reserve_scheme",
            "reservemethod",
            "reserveobjtype",
            "reserveobj",
            "isweak"
    };

    /**
     * Starts with the names above. Callers append the r_ fields it does not hold yet, and every
     * later reader of this shared list copies them.
     */
    private static CopyOnWriteArrayList<String> reserveFieldList = new CopyOnWriteArrayList<>(Arrays.asList(reserveFields));
    /**
     * Logical quantity keys resolved through a balance's column map by getUpdateLockQtySql; a key
     * with no mapped column adds no SET column. Parameters are bound by position, base first and
     * the row id last, as buildOutLockStockParam lays them out.
     */
    public static final String[] RESERVE_QTY_PROS = {"reserve_base_qty", "reserve_qty", "reserve_qty2nd"};

    /**
     * 预留转移类型
     * 在途-在库
     */
    public static final String INTRANSIT_INSTOCK = "1";
    /**
     * 在库-在库
     */
    public static final String INSTOCK_INSTOCK = "2";
    public static final String INSTOCK_INSTOCK_NO = "3";
    /**
     * 根据预留记录转移预留
     */
    public static final String BY_RESERVERECORD = "4";
    /**
     * 在途-在途
     */
    public static final String INTRANSIT_INTRANSIT = "5";

    /**
     * 最大递归层数限制
     */
    private static final int MAX_RECURSION_DEPTH = 10;

    /**
     * 预计预留记录转移<br>
     */
    public static boolean replacePredictRecord(BalanceUpdateArgs args, Set<Object> realBillIdSet) {
        // Runs under a trace span closed by try-with-resources on every exit. The result is false
        // on each early exit (negative update type, balance kind excluded by the aggregate mode,
        // no snapshot rows, no BOTP source rows, no matching records) and true after new records,
        // transfer rows and op rows have been saved.
        try (TraceSpan ruleSpan = Tracer.create(ReserveReplaceHelper.class.getSimpleName(), "replacePredictRecord")) {
            String entityNumber = args.getCtx().getEntityNumber();
            UpdateRule rule = args.getRule();
            String entryName = rule.getEntryName();
            BalanceTB balanceTB = rule.getBalanceTB();
            // A negative update type returns before any query runs, so nothing is moved for such
            // rules.
            if (rule.getUpdateType() < 0) {
                return false;
            }
            // Three modes follow from the two flags: aggregate without compatible detail moves
            // only on msmod_reserveaggre; no aggregate skips msmod_reserveaggre; aggregate with
            // compatible detail moves on both, and detail balances later drop records whose scheme
            // id is 0.
            Map<String, Object> aggregateConfig = ReserveAggregateHelper.getAggregateConfig();
            boolean isAggregate = (boolean) aggregateConfig.get("isAggregate");
            boolean compatibleDetail = (boolean) aggregateConfig.get("compatibleDetail");
            if (isAggregate && !"msmod_reserveaggre".equals(balanceTB.getName()) && !compatibleDetail) {
                log.info("开启总量预留，同时非兼容明细模式，{}余额表无需走转移。", balanceTB.getName());
                return false;
            } else if (!isAggregate && "msmod_reserveaggre".equals(balanceTB.getName())) {
                log.info("非总量预留，总量预留余额表无需走转移。", balanceTB.getName());
                return false;
            }
            // Each snapshot row holds the summed quantities one bill entry put on one balance key,
            // joined with that balance row's id, material and units; rows of bills outside
            // realBillIdSet are filtered out in the SQL.
            DataSet snapData = getSnapData(args, realBillIdSet);
            Map<Long, ReserveReplaceBalRecordModel> entryBalRecordMap = getEntryBalRecordMap(snapData, balanceTB.getName());
            //没有快照数据，不走预留转移
            if (entryBalRecordMap.isEmpty()) {
                return false;
            }
            // Target bill entry ids, a live key view of the snapshot map, passed to BOTP and then
            // walked one by one for the upstream search.
            Set<Long> entryIds = entryBalRecordMap.keySet();
            //获取botp的来源预留信息
            //构造botp需要的数据
            Set<Long> billIdSet = new HashSet<>(entryBalRecordMap.size());
            // Bill ids are gathered into a set because several entries of one bill share the same
            // id; the BOTP lookup takes both the bill and the entry id arrays.
            for (Map.Entry<Long, ReserveReplaceBalRecordModel> entry : entryBalRecordMap.entrySet()) {
                Long billId = entry.getValue().getBillId();
                billIdSet.add(billId);
            }
            // Each BFRow pairs the target row id (getId) with the source row id (getSId) it was
            // pushed from.
            List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds(entityNumber, entryName,
                    billIdSet.toArray(new Long[0]), entryIds.toArray(new Long[0]),
                    OperateOption.create());
            //没找到botp数据，不走转移
            if (CollectionUtils.isEmpty(bfRowList)) {
                log.error("未找到BOTP源单信息。");
                return false;
            }
            Set<Long> srcEntryIdSet = new HashSet<>(bfRowList.size());
            // idMapping maps a target entry id to its source entry ids. Example: rows (11 from 5)
            // and (11 from 6) give {11: [5, 6]}. The recursive search looks source ids up again as
            // keys, so it can climb only as far as the links held in this map reach.
            Map<Long, Set<Long>> idMapping = new HashMap<>(bfRowList.size());
            //记录目标单据和源单据对应关系
            for (BFRow bfRow : bfRowList) {
                BFRowId sId = bfRow.getSId();
                Set<Long> srcEntryIds = idMapping.computeIfAbsent(bfRow.getId().getEntryId(), k -> new HashSet<>());
                srcEntryIds.add(sId.getEntryId());
                srcEntryIdSet.add(sId.getEntryId());
            }
            //过滤条件：只取有数量的预计入预留
            QFilter idF = new QFilter("bal_entryid", "in", srcEntryIdSet);
            idF = idF.and("base_qty", ">", BigDecimal.ZERO);
            idF = idF.and("ispredict", "=", "1");
            //过滤条件：非总量余额表取非总量方案的预留记录，总量余额表取总量方案的预留记录
            QFilter schemeF = new QFilter("reserve_scheme.aggregate", "=", "0");
            // Records with scheme id 0 satisfy the OR in either branch, so they are loaded for
            // detail and aggregate balances alike; the compatible-detail filter further down
            // removes them again for detail balances in that mode.
            schemeF = schemeF.or("reserve_scheme", "=", 0L);
            if ("msmod_reserveaggre".equals(balanceTB.getName())) {
                // For the aggregate balance the filter is rebuilt rather than extended, so only
                // aggregate schemes or scheme 0 pass.
                schemeF = new QFilter("reserve_scheme.aggregate", "=", "1");
                schemeF = schemeF.or("reserve_scheme", "=", 0L);
            }
            //加载需要处理的预留记录数据
            StringBuilder reserveCols = new StringBuilder("bill_obj,bill_no,bill_id,billentry_id,bill_source,entry_name,billentry_seq,bal_obj,bal_id,bal_entryid,base_qty,qty,qty2nd,reserve_scheme,bal_source,reservemethod,reserveobjtype,reserveobj,aggregateid,isweak");
            // Every r_ and s_ field of the record entity is appended to the fixed column list so
            // the loaded records carry them; the two sets are later used to copy r_ values from
            // the original and to fill s_ values from the new balance row.
            Map<String, IDataEntityProperty> allFieldMap = MetadataServiceHelper.getDataEntityType("msmod_reserve_record").getAllFields();
            Set<String> billModelFieldSet = new HashSet<>(16);
            Set<String> balModelFieldSet = new HashSet<>(16);
            for (String key : allFieldMap.keySet()) {
                if (key.startsWith("r_")) {
                    billModelFieldSet.add(key);
                } else if (key.startsWith("s_")) {
                    balModelFieldSet.add(key);
                }
            }
            for (String billModelField : billModelFieldSet) {
                reserveCols.append(',').append(billModelField);
            }
            for (String balModelField : balModelFieldSet) {
                reserveCols.append(',').append(balModelField);
            }
            // Ordered by create_date, so each per-entry list below and each list built by
            // getEntryReserveMap keeps the oldest record first, and older reservations are handled
            // first in getHandleRecords.
            DynamicObject[] reserveRecords = BusinessDataServiceHelper.load("msmod_reserve_record", reserveCols.toString(),
                    new QFilter[]{idF, schemeF}, "create_date");
            if (reserveRecords.length == 0) {
                return false;
            }
            //开启总量预留且兼容明细时，非总量余额表只处理预留方案不为0的预留记录
            if (isAggregate && compatibleDetail && !"msmod_reserveaggre".equals(balanceTB.getName())) {
                // A record is kept only if its scheme reference is set and has a non-zero id;
                // records tied to scheme 0 or to no scheme are dropped for detail balances in
                // compatible-detail mode.
                reserveRecords = Arrays.stream(reserveRecords).filter(r -> r.getDynamicObject("reserve_scheme") != null && r.getLong("reserve_scheme.id") != 0L).toArray(DynamicObject[]::new);
                if (reserveRecords.length == 0) {
                    log.info(" 开启总量兼容明细且即使库存余额表时，不存在方案不为0的预留记录，不需要处理");
                    return false;
                }
            }
            // Groups records by the source entry they reserve (bal_entryid), the key the recursive
            // search probes.
            Map<Long, List<DynamicObject>> reserveRecordMap = new HashMap<>(reserveRecords.length);
            for (DynamicObject reserveRecord : reserveRecords) {
                long balEntryId = reserveRecord.getLong("bal_entryid");
                List<DynamicObject> dynamicObjects = reserveRecordMap.computeIfAbsent(balEntryId, k -> new ArrayList<>());
                dynamicObjects.add(reserveRecord);
            }
            //key为目标单据分录id，value为有预留记录的源单分录id
            Map<Object, Set<Object>> srcEntryMap = new HashMap<>(reserveRecords.length);
            //处理多层源单的情况
            for (Long entryId : entryIds) {
                // A fresh set per target entry is needed: the search stops descending once its
                // result set is non-empty, so a shared set would halt the search for every later
                // entry after the first hit.
                Set<Object> hasReserveRecordBalEntryIds = new HashSet<>(reserveRecords.length);
                findReserveRecordIdsRecursively(entryId, idMapping, reserveRecordMap, hasReserveRecordBalEntryIds, 0);
                // Target entries with no reserved source are left out, so getEntryReserveMap
                // attaches no records to them and getHandleRecords does not visit them.
                if (!hasReserveRecordBalEntryIds.isEmpty()) {
                    srcEntryMap.put(entryId, hasReserveRecordBalEntryIds);
                }
            }
            //保存预计预留转移
            savePredictReplaceResult(entityNumber, balanceTB, entryBalRecordMap, srcEntryMap, billModelFieldSet, balModelFieldSet, reserveRecords);
            //预计入日志
            saveOpForPredictIn(entityNumber, realBillIdSet);
            // By this point saveOpForPredictIn has stored op rows with status ONCOMMIT per bill
            // id; reserveReplaceRollBack finds them by billid and that status, and for the
            // in-transit-to-in-stock type reverses the move through unReplace.
            return true;
        }
    }

    /**
     * 记录预计入预留转移操作<br>
     */
    private static void saveOpForPredictIn(String billName, Set<Object> realBillIdSet) {
        // Writes one msmod_reservereplace_op row per real bill id, all sharing the current user
        // and one timestamp, and saves them in a single call; only bill object, id, status and
        // creator fields are set, with no in/out flag or quantities.
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        DynamicObject[] opObjArray = new DynamicObject[realBillIdSet.size()];
        //元素索引
        int i = 0;
        for (Object id : realBillIdSet) {
            DynamicObject opObj = BusinessDataServiceHelper.newDynamicObject("msmod_reservereplace_op");
            opObj.set("billobj", billName);
            opObj.set("billid", id);
            opObj.set("opstatus", ReplaceOpStatusEnum.ONCOMMIT);
            opObj.set("creater", userId);
            opObj.set("create_date", date);
            opObjArray[i] = opObj;
            i++;
        }
        SaveServiceHelper.save(opObjArray);
    }

    /**
     * Persists the outcome of getHandleRecords in a fixed order: transfer rows, then the originals
     * whose quantities were lowered in memory, then the negative log for those originals, the new
     * records, and the positive log for them. The ThreadCache op type is switched to replaceout
     * and replacein just before the matching log call.
     */
    private static void savePredictReplaceResult(String entityNumber, BalanceTB balanceTB, Map<Long, ReserveReplaceBalRecordModel> entryBalRecordMap,
                                                 Map<Object, Set<Object>> srcEntryMap, Set<String> billModelFieldSet, Set<String> balModelFieldSet,
                                                 DynamicObject[] reserveRecord) {
        if (reserveRecord.length == 0) {
            return;
        }
        Map<String, List<DynamicObject>> recordsMap = getHandleRecords(entityNumber, entryBalRecordMap, reserveRecord, srcEntryMap, balanceTB, balModelFieldSet, billModelFieldSet);
        List<DynamicObject> reserveTransList = recordsMap.get("msmod_reservetrans");
        SaveServiceHelper.save(reserveTransList.toArray(new DynamicObject[reserveTransList.size()]));
        // The originals were changed in memory by getHandleRecords, their base, main and second
        // quantities reduced, so saving them here writes the deduction.
        SaveServiceHelper.save(reserveRecord);
        //添加预留操作日志
        ThreadCache.put("ReserveOpType", "replaceout");
        // Logs the negative amounts taken from each original, tagged with the op type just put
        // into ThreadCache.
        ReserveOpLogHelper.createNewLogByRecord(recordsMap.get("msmod_reserve_record2"), false);
        // New records go through ReserveRecordHandler rather than a plain save; their ids came
        // from DB.genLongIds and also sit in the transfer rows' afrecordid.
        ReserveRecordHandler.saveNewReserveRecord(recordsMap.get("msmod_reserve_record"));
        ThreadCache.put("ReserveOpType", "replacein");
        ReserveOpLogHelper.createNewLogByRecord(recordsMap.get("new_reserve_record4Log"), false);
    }

    /**
     * Thin wrapper that runs the statement as one batch on the given route.
     */
    private static void executeMethod(String sql, List<Object[]> paramsList, DBRoute scmRoute) {
        DB.executeBatch(scmRoute, sql, paramsList);
    }

    /**
     * Inverts srcEntryMap: for every record, each target entry whose source set holds the record's
     * bal_entryid receives it. Example: srcEntryMap {11: [5], 12: [5]} and a record on entry 5 put
     * that same record object in the lists of both 11 and 12. Lists follow the record array's
     * create_date order; cost is records times targets.
     */
    private static Map<Long, List<DynamicObject>> getEntryReserveMap(Map<Object, Set<Object>> srcEntryMap, DynamicObject[] reserveRecords) {
        Map<Long, List<DynamicObject>> entryIdReserveMap = new HashMap<>(reserveRecords.length);
        for (DynamicObject reserveRecord : reserveRecords) {
            long balEntryId = reserveRecord.getLong("bal_entryid");
            for (Map.Entry<Object, Set<Object>> srcEntry : srcEntryMap.entrySet()) {
                Set<Object> entryIds = srcEntry.getValue();
                Long key = (Long) srcEntry.getKey();
                // The sets hold Long values taken from reserveRecordMap keys, so the boxed
                // bal_entryid matches by value.
                if (entryIds.contains(balEntryId)) {
                    List<DynamicObject> reserveRecordList = entryIdReserveMap.get(key);
                    if (reserveRecordList == null) {
                        reserveRecordList = new ArrayList<>(16);
                    }
                    reserveRecordList.add(reserveRecord);
                    entryIdReserveMap.put(key, reserveRecordList);
                }
            }
        }
        return entryIdReserveMap;
    }

    /**
     * Builds the per-entry quantity rows for this update. Balance rows come first, filtered only
     * by positive snapshot quantities; the snapshot is then restricted to the real bills, summed
     * per key, bill and entry, and inner-joined to the balance rows on fkeycol to add the balance
     * id, material and units.
     */
    private static DataSet getSnapData(BalanceUpdateArgs args, Set<Object> realBillIdSet) {
        String snapCols = "fkeycol,fbillid,fentryid,fbaseqty_sp,fqty_sp,fqty2nd_sp,fbillno,fentryseq";
        StringBuilder balSpQfb = new StringBuilder("(fbaseqty_sp > 0 or fqty_sp > 0 or fqty2nd_sp > 0) ");
        // balData is fetched while the builder still holds only the quantity condition; the
        // bill-id clause is appended afterwards for the snapshot query alone.
        DataSet balData = args.getUpdatedBalData("fid,fkeycol,fmaterialid,fbaseunitid,funitid", null, balSpQfb.toString());
        int i = 0;
        // Example: bills {101, 102} extend the condition to '... and fbillid in ( 101,102 )'; the
        // counter puts a comma before every id but the first.
        balSpQfb.append(" and fbillid in ( ");
        for (Object billId : realBillIdSet) {
            if (i > 0) {
                balSpQfb.append(',');
            }
            balSpQfb.append(billId);
            i++;
        }
        balSpQfb.append(" )");
        // Summing by key column, bill, bill number, entry and sequence folds several snapshot
        // lines of one entry on one balance key into a single row.
        DataSet snapData = args.getUpdatedSnapData(snapCols, balSpQfb.toString()).groupBy(new String[]{"fkeycol", "fbillid", "fentryid", "fbillno", "fentryseq"}).sum("fbaseqty_sp").sum("fqty_sp")
                .sum("fqty2nd_sp").finish();
        // The inner join drops snapshot rows whose balance key did not pass the positive-quantity
        // filter on balData.
        snapData = snapData.join(balData, JoinType.INNER).on("fkeycol", "fkeycol").select(new String[]{"fbillid", "fentryid", "fbaseqty_sp", "fqty_sp", "fqty2nd_sp", "fbillno", "fentryseq"}
                , new String[]{"fid", "fmaterialid", "fbaseunitid", "funitid"}).finish();
        return snapData;
    }

    /**
     * Loads the full balance rows as objects of the balance entity for the target entries that
     * received records, keyed by balance id; entry4BalIdMap is the target-entry-to-balance-id map
     * built in getHandleRecords.
     */
    private static Map<Long, DynamicObject> getInvBillInfo(Map<Long, List<DynamicObject>> entryIdReserveMap, String balName, Map<Long, Long> entry4BalIdMap) {
        List<Long> balIds = new ArrayList<>(entryIdReserveMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entryIdReserve : entryIdReserveMap.entrySet()) {
            Long entryId = entryIdReserve.getKey();
            balIds.add(entry4BalIdMap.get(entryId));
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(balName);
        DynamicObject[] invBalance = BusinessDataServiceHelper.load(balIds.toArray(), dataEntityType);
        Map<Long, DynamicObject> invBalanceMap = new HashMap<>(invBalance.length);
        for (int i = 0; i < invBalance.length; i++) {
            invBalanceMap.put(invBalance[i].getLong("id"), invBalance[i]);
        }
        return invBalanceMap;
    }

    /**
     * Splits each matched original onto the target entry's balance row. The result holds four
     * lists: msmod_reserve_record (new records to save), msmod_reserve_record2 (negative log
     * copies of the originals), msmod_reservetrans (transfer rows) and new_reserve_record4Log
     * (positive log copies). When no target entry matched a record the map is returned with no
     * keys at all.
     */
    private static Map<String, List<DynamicObject>> getHandleRecords(String entityNumber, Map<Long, ReserveReplaceBalRecordModel> entryBalRecordMap, DynamicObject[] reserveRecords,
            Map<Object, Set<Object>> srcEntryMap, BalanceTB balanceTB, Set<String> balModelFieldSet, Set<String> billModelFieldSet) {
        Map<Long, List<DynamicObject>> entryIdReserveMap = getEntryReserveMap(srcEntryMap, reserveRecords);
        Map<String, List<DynamicObject>> result = new HashMap<>(2);
        if (entryIdReserveMap.isEmpty()) {
            return result;
        }
        String balName = balanceTB.getName();
        // Units of the original's balance row, keyed by its entry id, used to convert base
        // quantities into the original's main unit.
        Map<Long, Map<String, Long>> entryUnitMap = getEntryUnitMap(reserveRecords);
        // One conversion context is reused for every record handled in this call.
        ConvRateContext convRate = new ConvRateContext();
        List<DynamicObject> newReserveRecords = new ArrayList<>(reserveRecords.length);
        List<DynamicObject> reserveTransRecords = new ArrayList<>(reserveRecords.length);
        result.put("msmod_reserve_record", newReserveRecords);
        List<DynamicObject> oldReserveRecordList = new ArrayList<>(reserveRecords.length);
        List<DynamicObject> newReserveRecordList = new ArrayList<>(reserveRecords.length);
        result.put("msmod_reserve_record2", oldReserveRecordList);
        result.put("msmod_reservetrans", reserveTransRecords);
        result.put("new_reserve_record4Log", newReserveRecordList);
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        // length counts every (target entry, record) pair, so the id block is large enough even
        // though skipped pairs take no id; i advances only for pairs that produce a new record.
        int length = 0;
        for (List<DynamicObject> values : entryIdReserveMap.values()) {
            length += values.size();
        }
        long[] ids = DB.genLongIds("t_msmod_reserverecord", length);
        int i = 0;
        // Target entry id to the balance row id the snapshot placed it on; its values feed the
        // expiry, balance-row and aggregate lookups below.
        Map<Long, Long> entryIdInvIdMap = new HashMap<>(1024);
        for (Map.Entry<Long, ReserveReplaceBalRecordModel> entry : entryBalRecordMap.entrySet()) {
            entryIdInvIdMap.put(entry.getKey(), entry.getValue().getBalId());
        }
        // Reservation periods in days keyed by the id getInventoryExpireMap selects; empty when
        // parameter RESERVE002 is off, which leaves expiredate null on every new record.
        Map<Long, Integer> entryIdExpireDateMap = getInventoryExpireMap(balName, entryIdInvIdMap.values());
        Map<Long, DynamicObject> invBalanceMap = getInvBillInfo(entryIdReserveMap, balName, entryIdInvIdMap);
        // Balance id to aggregate id; empty unless aggregate reserve is initialised, and the null
        // filter here joins against all aggregate rows.
        Map<Long, Long> aggInvMap = getAggInvMap(balName, entryIdInvIdMap.values(), null);
        for (Map.Entry<Long, List<DynamicObject>> entryIdReserve : entryIdReserveMap.entrySet()) {
            List<DynamicObject> reserveRecordList = entryIdReserve.getValue();
            Long entryId = entryIdReserve.getKey();
            // A target entry with no snapshot model is skipped with all of its records.
            ReserveReplaceBalRecordModel balRecordModel = entryBalRecordMap.get(entryId);
            if (balRecordModel == null) {
                continue;
            }
            for (DynamicObject reserveRecord : reserveRecordList) {
                long newBalId = balRecordModel.getBalId();
                // The unit map is looked up by the original's bal_entryid, then by key 0, and last
                // by the only entry when the map holds exactly one; an original with none of these
                // is skipped and gets no transfer or new record.
                Map<String, Long> unitMap = entryUnitMap.get(reserveRecord.getLong("bal_entryid"));
                if (unitMap == null) {
                    unitMap = entryUnitMap.get(0L);
                }
                if (unitMap == null && entryUnitMap.size() == 1) {
                    unitMap = entryUnitMap.get(entryUnitMap.keySet().toArray()[0]);
                }
                if (unitMap == null) {
                    continue;
                }
                BigDecimal baseQty = reserveRecord.getBigDecimal("base_qty");
                BigDecimal qty = reserveRecord.getBigDecimal("qty");
                BigDecimal qty2nd = reserveRecord.getBigDecimal("qty2nd");
                Long reMaterialId = unitMap.get("materiel");
                Long reBaseUnitId = unitMap.get("baseunit");
                Long reUnitId = unitMap.get("unit");
                BigDecimal balBaseQty = balRecordModel.getAvbBaseQty();
                BigDecimal balQty = balRecordModel.getAvbQty();
                BigDecimal balQty2nd = balRecordModel.getAvbQty2nd();
                Long materialId = balRecordModel.getMaterialId();
                Long baseUnitId = balRecordModel.getBaseUnitId();
                Long unitId = balRecordModel.getUnitId();
                // A zero original or zero available base on the balance row moves nothing, so no
                // transfer is built and no id is used.
                if (baseQty.compareTo(BigDecimal.ZERO) == 0 || balBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // 预留转移记录
                DynamicObject reserveTrans = createTransObjForPredict(entityNumber, balanceTB, reserveTransRecords, userId, date, ids[i], entryId,
                        balRecordModel, reserveRecord, newBalId);
                // The transfer row was already appended to the transfer list by
                // createTransObjForPredict; its afrecordid is ids[i], the id the new record
                // receives below. suppleBill is the full target balance row.
                DynamicObject suppleBill = invBalanceMap.get(newBalId);
                //创建新的预计入预留
                DynamicObject newReserveRecord = createNewReserveRecord(reserveRecord, userId, date, newBalId, billModelFieldSet);
                // Log copy of the new record carrying the target bill's fields; its bal fields and
                // quantities are filled alongside the new record's.
                DynamicObject reserveRecord4Log = createReserveRecord4Log(entityNumber, balRecordModel);
                // For detail balances the new record points at the balance row through both bal_id
                // and bal_entryid; for msmod_reserveaggre only bal_obj is set, read from the
                // balance row's barobj field.
                if (!"msmod_reserveaggre".equals(balName)) {
                    newReserveRecord.set("bal_id", newBalId);
                    newReserveRecord.set("bal_entryid", newBalId);
                    newReserveRecord.set("bal_obj", balName);
                    // 日志相关赋值
                    reserveRecord4Log.set("bal_id", newBalId);
                    reserveRecord4Log.set("bal_obj", balName);
                } else {
                    newReserveRecord.set("bal_obj", suppleBill.getString("barobj"));
                    // 日志相关赋值
                    reserveRecord4Log.set("bal_obj", suppleBill.getString("barobj"));
                }
                // The aggregate id is set only when getAggInvMap found one for this balance row;
                // otherwise the field stays as newDynamicObject created it.
                if (aggInvMap.get(newBalId) != null) {
                    newReserveRecord.set("aggregateid", aggInvMap.get(newBalId));
                    // 日志相关赋值
                    reserveRecord4Log.set("aggregateid", aggInvMap.get(newBalId));
                }
                // Fills the new record's s_ fields from the balance row through the balance's
                // column map, then marks the balance source as 1.
                setReserveRecordInfo(newReserveRecord, balName, suppleBill, balModelFieldSet);
                newReserveRecord.set("bal_source", "1");
                // Log copy of the original, carrying its own id and bal fields but the target
                // bill's fields; the negative quantities are put on it in the branches below.
                DynamicObject oldReserveRecord = createOldReserveRecord4Log(entityNumber, balRecordModel, reserveRecord);
                // Expiry is now plus the reservation period in days, cut to midnight; milliseconds
                // come from the current time. Example: a 7-day period on day D at 15:30 gives D+7
                // at 00:00:00. With no period the expiry is cleared.
                if (entryIdExpireDateMap.get(newBalId) != null) {
                    int expireDay = entryIdExpireDateMap.get(newBalId);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.add(Calendar.DATE, expireDay);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    newReserveRecord.set("expiredate", cal.getTime());
                } else {
                    newReserveRecord.set("expiredate", null);
                }
                BigDecimal subBaseQty;
                BigDecimal subQty;
                // The second quantity moved is the smaller of the original's and the balance
                // row's, in both branches.
                BigDecimal subQty2nd = qty2nd.min(balQty2nd);
                //新的预计入预留数量,辅助单位
                if (baseQty.compareTo(balBaseQty) >= 0) {
                    // Branch where the original covers at least the balance row's available base:
                    // the whole availability moves. Example: original base 10, available 6 → new
                    // record 6, original keeps 4, and the full available base, main and second
                    // amounts are added to the model's lock totals.
                    subBaseQty = balBaseQty;
                    // The main quantity is the moved base converted with the original's units,
                    // capped at the original's main quantity so its remainder cannot drop below
                    // zero.
                    subQty = convRate.getSrcQty(subBaseQty, reMaterialId, reUnitId, reBaseUnitId).min(qty);
                    balRecordModel.addLockBaseQty(balBaseQty);
                    balRecordModel.addLockQty(balQty);
                    balRecordModel.addLockQty2nd(balQty2nd);
                    // 原预计入预留记录扣减
                    reserveRecord.set("base_qty", baseQty.subtract(subBaseQty));
                    // Originals are lowered in memory only; the save in savePredictReplaceResult
                    // writes them.
                    reserveRecord.set("qty", qty.subtract(subQty));
                    reserveRecord.set("qty2nd", qty2nd.subtract(subQty2nd));
                    oldReserveRecord.set("base_qty", subBaseQty.negate());
                    oldReserveRecord.set("qty", subQty.negate());
                    oldReserveRecord.set("qty2nd", subQty2nd.negate());
                    newReserveRecord.set("id", ids[i]);
                    newReserveRecord.set("base_qty", subBaseQty);
                    newReserveRecord.set("qty", balQty);
                    newReserveRecord.set("qty2nd", subQty2nd);
                    newReserveRecords.add(newReserveRecord);

                    // 预计预留转移记录
                    reserveTrans.set("replacebaseqty", subBaseQty);
                    // replaceqty and outqty are written only for a positive converted main
                    // quantity; a zero leaves them as the new object had them.
                    if (subQty.compareTo(BigDecimal.ZERO) > 0) {
                        reserveTrans.set("replaceqty", subQty);
                    }
                    reserveTrans.set("replaceqty2nd", subQty2nd);
                    reserveTrans.set("outbaseqty", subBaseQty);
                    if (subQty.compareTo(BigDecimal.ZERO) > 0) {
                        reserveTrans.set("outqty", subQty);
                    }
                    reserveTrans.set("outqty2nd", subQty2nd);
                    // 预留记录日志记录
                    reserveRecord4Log.set("id", ids[i]);
                    reserveRecord4Log.set("base_qty", subBaseQty);
                    reserveRecord4Log.set("qty", balQty);
                    reserveRecord4Log.set("qty2nd", subQty2nd);
                } else {
                    subBaseQty = baseQty;
                    // Here the base is converted with the target balance row's material and units,
                    // not the original's.
                    subQty = convRate.getSrcQty(baseQty, materialId, unitId, baseUnitId).min(qty);
                    balRecordModel.addLockBaseQty(baseQty);
                    balRecordModel.addLockQty(qty);
                    balRecordModel.addLockQty2nd(qty2nd);
                    // 原预计入预留记录扣减
                    reserveRecord.set("base_qty", BigDecimal.ZERO);
                    reserveRecord.set("qty", BigDecimal.ZERO);
                    reserveRecord.set("qty2nd", BigDecimal.ZERO);
                    oldReserveRecord.set("base_qty", baseQty.negate());
                    oldReserveRecord.set("qty", subQty.negate());
                    oldReserveRecord.set("qty2nd", subQty2nd.negate());
                    newReserveRecord.set("id", ids[i]);
                    newReserveRecord.set("base_qty", baseQty);
                    newReserveRecord.set("qty", subQty);
                    newReserveRecord.set("qty2nd", subQty2nd);
                    newReserveRecords.add(newReserveRecord);

                    // 预计预留转移记录
                    reserveTrans.set("replacebaseqty", baseQty);
                    if (subQty.compareTo(BigDecimal.ZERO) > 0) {
                        reserveTrans.set("replaceqty", subQty);
                    }
                    reserveTrans.set("replaceqty2nd", subQty2nd);
                    reserveTrans.set("outbaseqty", baseQty);
                    if (subQty.compareTo(BigDecimal.ZERO) > 0) {
                        reserveTrans.set("outqty", subQty);
                    }
                    reserveTrans.set("outqty2nd", subQty2nd);
                    // 预留记录日志记录
                    reserveRecord4Log.set("id", ids[i]);
                    reserveRecord4Log.set("base_qty", baseQty);
                    reserveRecord4Log.set("qty", subQty);
                    reserveRecord4Log.set("qty2nd", subQty2nd);
                }
                // Both log copies are added once per produced record, and i moves on only now,
                // keeping the new record id, its log copy and the transfer's afrecordid on the
                // same ids[i].
                oldReserveRecordList.add(oldReserveRecord);
                newReserveRecordList.add(reserveRecord4Log);
                i++;
            }
        }
        return result;
    }

    /**
     * Creates a transfer row linking the original (bfrecordid, its primary key) to the new record
     * id (afrecordid), the target bill entry and the balance row, and appends it to the given list
     * as a side effect; the caller sets the replace and out quantities.
     */
    private static DynamicObject createTransObjForPredict(String entityNumber, BalanceTB balanceTB, List<DynamicObject> reserveTransRecords, long userId,
                                                          Date date, long id, Long entryId, ReserveReplaceBalRecordModel balRecordModel, DynamicObject reserveRecord,
                                                          long newBalId) {
        DynamicObject reserveTrans = BusinessDataServiceHelper.newDynamicObject("msmod_reservetrans");
        reserveTrans.set("transbill", entityNumber);
        reserveTrans.set("bfrecordid", reserveRecord.getPkValue());
        reserveTrans.set("afrecordid", id);
        reserveTrans.set("billid", balRecordModel.getBillId());
        reserveTrans.set("billentryid", entryId);
        reserveTrans.set("transtype", "trans");
        reserveTrans.set("creater", userId);
        reserveTrans.set("createdate", date);
        reserveTrans.set("invid", newBalId);
        // Stores the physical table name of the balance, which the reversal later uses to group
        // records and build lock SQL.
        reserveTrans.set("baltablename", balanceTB.getTb());
        reserveTrans.set("billno", balRecordModel.getBillNo());
        reserveTrans.set("billentryseq", balRecordModel.getBillEntrySeq());
        reserveTransRecords.add(reserveTrans);
        return reserveTrans;
    }

    /**
     * Log object for a predicted-record transfer holding only the target bill's fields; bal fields
     * and quantities are filled by the caller.
     */
    private static DynamicObject createReserveRecord4Log(String entityNumber, ReserveReplaceBalRecordModel balRecordModel) {
        DynamicObject reserveRecord4Log = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
        reserveRecord4Log.set("bill_obj", entityNumber);
        reserveRecord4Log.set("bill_id", balRecordModel.getBillId());
        reserveRecord4Log.set("bill_no", balRecordModel.getBillNo());
        reserveRecord4Log.set("billentry_id", balRecordModel.getEntryId());
        reserveRecord4Log.set("billentry_seq", balRecordModel.getBillEntrySeq());
        return reserveRecord4Log;
    }

    /**
     * Log object standing for the original record: same id and bal fields as the original, bal_obj
     * read as the referenced form's number, but the bill fields of the target bill. The caller
     * sets negative quantities on it.
     */
    private static DynamicObject createOldReserveRecord4Log(String entityNumber, ReserveReplaceBalRecordModel balRecordModel, DynamicObject reserveRecord) {
        DynamicObject oldReserveRecord = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
        oldReserveRecord.set("id", reserveRecord.getPkValue());
        oldReserveRecord.set("bal_id", reserveRecord.getLong("bal_id"));
        oldReserveRecord.set("bal_obj", reserveRecord.getDynamicObject("bal_obj").getString("number"));
        oldReserveRecord.set("bill_obj", entityNumber);
        oldReserveRecord.set("bill_id", balRecordModel.getBillId());
        oldReserveRecord.set("bill_no", balRecordModel.getBillNo());
        oldReserveRecord.set("billentry_id", balRecordModel.getEntryId());
        oldReserveRecord.set("billentry_seq", balRecordModel.getBillEntrySeq());
        return oldReserveRecord;
    }

    /**
     * Maps balance row id to aggregate row id by matching every aggregate field. Both queries
     * select the aggregate entity's mapped column for each field under the field's own name, so
     * the join compares like-named columns. Example: fields [materiel, org] join on materiel and
     * org and yield invId to aggid. Returns an empty map when aggregate reserve is not
     * initialised; a null aggFilter reads all aggregate rows.
     */
    public static Map<Long, Long> getAggInvMap(String balName, Collection<Long> balIdSet, QFilter[] aggFilter) {
        Map<Long, Long> aggInvMap = new HashMap<>(16);
        if (ReserveAggregateHelper.isAggregateInit()) {
            Map<String, String> aggBalMap = ColsMapHelper.findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field").getBalColMap();
            List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
            StringBuilder sb = new StringBuilder();
            for (String field : aggregateField) {
                // Each piece reads '<column> as <field>,'; the trailing comma joins onto the id
                // column added in the query call below.
                sb.append(aggBalMap.get(field)).append(" as ").append(field).append(',');
            }
            DataSet aggSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(), "msmod_reserveaggre", StringUtils.join(new String[]{sb.toString(), "id as aggid"}), aggFilter, null);
            QFilter qFilter = new QFilter("id", "in", balIdSet);
            DataSet invSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(), balName, StringUtils.join(new String[]{sb.toString(), "id as invId"}), qFilter.toArray(), null);
            JoinDataSet joinDataSet = invSet.join(aggSet);
            for (String field : aggregateField) {
                joinDataSet.on(field, field);
            }
            invSet = joinDataSet.select(new String[]{"aggid", "invId"}).finish();
            // If one balance row matches several aggregate rows, the last one read wins in the
            // map.
            while (invSet.hasNext()) {
                Row row = invSet.next();
                aggInvMap.put(row.getLong("invId"), row.getLong("aggid"));
            }
            invSet.close();
        }
        return aggInvMap;
    }

    /**
     * Copies supply-side values from the balance row into the new record: each s_ field loses its
     * prefix, the rest is looked up in the balance column map, and a non-empty column's value is
     * copied. Example: s_lotnum → lotnum → mapped column → value. Without a column map nothing is
     * copied.
     */
    private static void setReserveRecordInfo(DynamicObject newReserveRecord, String balName, DynamicObject suppleBill, Set<String> balModelFieldSet) {
        ColsMap supColsMap = ColsMapHelper.findBillColMaps(balName, "msmod_std_inv_field");
        if (supColsMap != null) {
            Map<String, String> balColMap = supColsMap.getBalColMap();
            for (String balModelField : balModelFieldSet) {
                String field = balModelField;
                if (balModelField.startsWith("s_")) {
                    field = balModelField.substring(2);
                }
                String balColKey = balColMap.get(field);
                if (balColKey != null && balColKey.length() > 0) {
                    Object value = suppleBill.get(balColKey);
                    newReserveRecord.set(balModelField, value);
                }
            }
        }
    }

    /**
     * Reservation periods in days for the given balance rows, keyed by the entry id the query
     * returns (the billentry id when the balance maps one, else the row id); empty when RESERVE002
     * is off. For each row one loadSingle reads bd_materialinventoryinfo for its material under
     * its org's base-data filter, requiring a non-null, non-zero reservationperiod.
     */
    private static Map<Long, Integer> getInventoryExpireMap(String balName, Collection<Long> invIdList) {
        Map<Long, Integer> entryIdExpireDateMap = new HashMap<>(8);
        if (!ReserveCommonHelper.getScmParam("RESERVE002")) {
            return entryIdExpireDateMap;
        }
        ColsMap colsMap = ColsMapHelper.findBillColMaps(balName, "msmod_std_inv_field");
        StringBuilder sb = new StringBuilder();
        // The same expression is both the selected entry id and the column filtered by invIdList,
        // so callers must pass ids of that level.
        String selectEntryId = " id ";
        if (colsMap.getByBalCol("billentry") != null) {
            selectEntryId = kd.bos.dataentity.utils.StringUtils.join(new String[]{colsMap.getByBalCol("billentry"), ".id "});
        }
        sb.append(selectEntryId).append(" as entryID,");
        sb.append(colsMap.getByBalCol("materiel")).append(" as ").append("materialId,");
        sb.append(colsMap.getByBalCol("org")).append(" as ").append("orgId");
        if (sb.length() < 1) {
            return entryIdExpireDateMap;
        }
        QFilter qFilter = new QFilter(selectEntryId, "in", invIdList);
        DataSet materialDataSet = QueryServiceHelper.queryDataSet("ReserveReplaceHelper:getInventoryExpireMap", balName, sb.toString(), new QFilter[]{qFilter}, null);
        String entityID = "bd_materialinventoryinfo";
        while (materialDataSet.hasNext()) {
            Row row = materialDataSet.next();
            QFilter orgQFilter = BaseDataServiceHelper.getBaseDataFilter(entityID, row.getLong("orgId"));
            QFilter materialQFilter = new QFilter("masterid", "=", row.getLong("materialId"));
            materialQFilter.and("reservationperiod", "!=", null);
            materialQFilter.and("reservationperiod", "!=", 0);
            // A material with no matching inventory info adds no entry, so its records get no
            // expiry.
            DynamicObject inventoryInfo = BusinessDataServiceHelper.loadSingle(entityID, "reservationperiod", new QFilter[]{orgQFilter, materialQFilter});
            if (inventoryInfo != null) {
                entryIdExpireDateMap.put(row.getLong("entryID"), inventoryInfo.getInt("reservationperiod"));
            }
        }
        materialDataSet.close();
        return entryIdExpireDateMap;
    }

    /**
     * Reads material, base unit and unit of the balance rows the originals sit on, grouping their
     * bal_ids by balance form so one query runs per form. Results are keyed by entry id: the row
     * id when the material column has no dot, else the mapped billentry's id. Example: material
     * mapped to 'entry.material' splits into two parts and needs a billentry mapping, or a
     * KDBizException is thrown.
     */
    private static Map<Long, Map<String, Long>> getEntryUnitMap(DynamicObject[] reserveRecords) {
        Map<Long, Map<String, Long>> entryUnitMap = new HashMap<>(reserveRecords.length);
        Map<String, Set<Long>> formBalIdMap = new HashMap<>(8);
        for (DynamicObject reserveRecord : reserveRecords) {
            String formId = reserveRecord.getString("bal_obj.id");
            Set<Long> balIds = formBalIdMap.get(formId);
            if (balIds == null) {
                balIds = new HashSet<>(16);
                formBalIdMap.put(formId, balIds);
            }
            balIds.add(reserveRecord.getLong("bal_id"));
        }
        Map<String, ColsMap> colsMapMap = ColsMapHelper.findBillColMaps(formBalIdMap.keySet(), "msmod_std_inv_field");
        for (Map.Entry<String, Set<Long>> entry : formBalIdMap.entrySet()) {
            String formId = entry.getKey();
            Set<Long> balIds = entry.getValue();
            ColsMap colsMap = colsMapMap.get(formId);
            // An empty id set, empty form id or missing column map returns the map built so far,
            // so forms later in iteration order are not queried.
            if (balIds.isEmpty() || StringUtils.isEmpty(formId) || colsMap == null) {
                return entryUnitMap;
            }
            Map<String, String> colMap = colsMap.getBalColMap();
            StringBuilder sb = new StringBuilder();
            sb.append(colMap.get("materiel")).append(" as ").append("materiel");
            sb.append(" , ").append(colMap.get("baseunit")).append(" as ").append("baseunit");
            sb.append(" , ").append(colMap.get("unit")).append(" as ").append("unit");
            //获取单据体的id
            String materiel = colMap.get("materiel");
            if (materiel != null) {
                String[] materielArray = materiel.split("\\.");
                if (materielArray.length == 1) {
                    sb.append(" , ").append("id").append(" as ").append("entryid");
                } else {
                    if (colMap.get("billentry") == null) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("%s的预留供应模型配置中没有配置单据体标识，请检查预留供应模型配置。",
                                "ReserveTransHelper_0", "scmc-im-business", new Object[0]), formId));
                    }
                    sb.append(" , ").append(colMap.get("billentry")).append(".id").append(" as ").append("entryid");
                }
            }
            DataSet bal = QueryServiceHelper.queryDataSet(ReserveReplaceHelper.class.getName() + ":getEntryUnitMap", formId, sb.toString(),
                    new QFilter("id", "in", balIds).toArray(), null);
            bal.forEach(v -> {
                Long balEntryId = v.getLong("entryid");
                Map<String, Long> unitMap = new HashMap<>(16);
                unitMap.put("materiel", v.getLong("materiel"));
                unitMap.put("baseunit", v.getLong("baseunit"));
                unitMap.put("unit", v.getLong("unit"));
                entryUnitMap.put(balEntryId, unitMap);
            });
        }
        return entryUnitMap;
    }

    /**
     * Copies the fixed header fields and every r_ field from the original into a new object of the
     * original's entity type. The shared list is extended first, addAllAbsent skipping names it
     * already holds, and a local copy is iterated. reserve_scheme is set by id rather than as the
     * loaded object; creator, create date and reserveprctype 2 follow.
     */
    private static DynamicObject createNewReserveRecord(DynamicObject reserveRecord, long userId, Date date, Long balId, Set<String> billModelFieldSet) {
        DynamicObject newReserveRecord = BusinessDataServiceHelper.newDynamicObject(reserveRecord.getDataEntityType().getName());
        // 获取源单valueList
        reserveFieldList.addAllAbsent(billModelFieldSet);
        List<String> itFieldList = new ArrayList<>(reserveFieldList.size());
        itFieldList.addAll(reserveFieldList);
        for (String reserveKey : itFieldList) {
            if ("reserve_scheme".equals(reserveKey)) {
                if (reserveRecord.get(reserveKey) != null) {
                    DynamicObject scheme = reserveRecord.getDynamicObject(reserveKey);
                    if (scheme != null) {
                        newReserveRecord.set(reserveKey, scheme.getLong("id"));
                    }
                }
            } else {
                newReserveRecord.set(reserveKey, reserveRecord.get(reserveKey));
            }
        }
        newReserveRecord.set("creater", userId);
        newReserveRecord.set("create_date", date);
        newReserveRecord.set("reserveprctype", "2");
        return newReserveRecord;
    }

    /**
     * One model per snapshot row, keyed by bill entry id. Field indexes are resolved once from the
     * row meta and reused for every row. Because the snapshot is grouped by balance key too, an
     * entry that touched two balance keys yields two rows, and the later one replaces the earlier
     * in the map.
     */
    private static Map<Long, ReserveReplaceBalRecordModel> getEntryBalRecordMap(DataSet snapData, String balFormId) {
        Map<Long, ReserveReplaceBalRecordModel> entryBalRecordMap = new HashMap<>(1024);
        RowMeta rowMeta = snapData.getRowMeta();
        //获取所有index
        Integer[] rowKeyIndexArray = new Integer[11];
        rowKeyIndexArray[0] = rowMeta.getFieldIndex("fid");
        rowKeyIndexArray[1] = rowMeta.getFieldIndex("fbillid");
        rowKeyIndexArray[2] = rowMeta.getFieldIndex("fbaseqty_sp");
        rowKeyIndexArray[3] = rowMeta.getFieldIndex("fqty_sp");
        rowKeyIndexArray[4] = rowMeta.getFieldIndex("fqty2nd_sp");
        rowKeyIndexArray[5] = rowMeta.getFieldIndex("fmaterialid");
        rowKeyIndexArray[6] = rowMeta.getFieldIndex("fbaseunitid");
        rowKeyIndexArray[7] = rowMeta.getFieldIndex("funitid");
        rowKeyIndexArray[8] = rowMeta.getFieldIndex("fbillno");
        rowKeyIndexArray[9] = rowMeta.getFieldIndex("fentryid");
        rowKeyIndexArray[10] = rowMeta.getFieldIndex("fentryseq");
        while (snapData.hasNext()) {
            Row row = snapData.next();
            ReserveReplaceBalRecordModel balRecordModel = new ReserveReplaceBalRecordModel();
            long entryId = row.getLong(rowKeyIndexArray[9]);
            balRecordModel.setBalFormId(balFormId);
            balRecordModel.setBalId(row.getLong(rowKeyIndexArray[0]));
            balRecordModel.setBillId(row.getLong(rowKeyIndexArray[1]));
            balRecordModel.setBaseQty(row.getBigDecimal(rowKeyIndexArray[2]));
            balRecordModel.setQty(row.getBigDecimal(rowKeyIndexArray[3]));
            balRecordModel.setQty2nd(row.getBigDecimal(rowKeyIndexArray[4]));
            balRecordModel.setMaterialId(row.getLong(rowKeyIndexArray[5]));
            balRecordModel.setBaseUnitId(row.getLong(rowKeyIndexArray[6]));
            balRecordModel.setUnitId(row.getLong(rowKeyIndexArray[7]));
            balRecordModel.setBillNo(row.getString(rowKeyIndexArray[8]));
            balRecordModel.setEntryId(entryId);
            balRecordModel.setBillEntrySeq(row.getLong(rowKeyIndexArray[10]));
            entryBalRecordMap.put(entryId, balRecordModel);
        }
        return entryBalRecordMap;
    }

    /**
     * 辅助方法：递归查找
     *
     * @param tarEntryId           当前目标 entryId
     * @param botpEntryIdMapping   目标->源 映射
     * @param reserveRecordMap     srcId->record List
     * @param hasReserveRecordId   结果集合
     * @param depth                当前递归深度
     */
    private static void findReserveRecordIdsRecursively(long tarEntryId, Map<Long, Set<Long>> botpEntryIdMapping,
            Map<Long, List<DynamicObject>> reserveRecordMap, Set<Object> hasReserveRecordId, int depth) {

        // 1. 检查递归层数
        if (depth >= MAX_RECURSION_DEPTH) {
            log.info("findReserveRecordIdsRecursively: 递归深度已达最大限制({}层)，终止递归，tarEntryId={}", MAX_RECURSION_DEPTH, tarEntryId);
            return;
        }

        // A target with no recorded source ends this branch of the search.
        Set<Long> srcEntryIds = botpEntryIdMapping.get(tarEntryId);
        if (srcEntryIds == null || srcEntryIds.isEmpty()) {
            return;
        }

        // 2. 第一轮：直接检查当前层所有 srcEntryIds 是否在 reserveRecordMap 中
        for (Long srcEntryId : srcEntryIds) {
            // Direct hits at this level are added without checking whether the set already holds
            // entries from a sibling branch.
            List<DynamicObject> dynamicObjects = reserveRecordMap.get(srcEntryId);
            if (dynamicObjects != null) {
                // 直接找到预留账，加入结果
                hasReserveRecordId.add(srcEntryId);
            }
        }

        // 3. 如果当前层直接找到了预留账(hasReserveRecordId 非空)，则不再继续递归本层
        if (hasReserveRecordId.isEmpty()) {
            // Descent happens only while the shared result set is still empty. Example: target 11
            // with sources 5 and 6, no records on either; the call for 5 finds records on 3 and
            // adds it; the call for 6 then still adds 6's own direct hits but does not descend
            // further.
            for (Long srcEntryId : srcEntryIds) {
                // 向下递归，层数 +1
                findReserveRecordIdsRecursively(srcEntryId, botpEntryIdMapping, reserveRecordMap, hasReserveRecordId, depth + 1);
            }
        }
    }

    /**
     * Reverses transfers whose new records still hold their transferred base. reserveIdsMap maps
     * new record id to original id and bfObjMap maps original id to its transfer row. New records
     * are grouped by the transfer's baltablename and handled per table in dealOneBalForUnAudit;
     * deferred aggregate lock restores are collected and returned, or null when there are none.
     */
    private static List<Object[]> handleBalAndReserveRecord(Map<Long, DynamicObject> bfObjMap, Map<Long, Long> reserveIdsMap, DBRoute dbRoute, boolean isRollBack) {
        List<Object[]> result = null;
        QFilter reserveIdF = new QFilter("id", "in", reserveIdsMap.keySet());
        String selectCols = "id,reserveprctype,bal_id,bal_entryid,base_qty,qty,qty2nd,aggregateid,bal_obj,bill_obj,bill_id,bill_no,billentry_id,billentry_seq";
        DynamicObjectCollection reserveReplaceRecords = QueryServiceHelper.query(ReserveReplaceHelper.class.getName(),
                "msmod_reserve_record", selectCols, new QFilter[]{reserveIdF}, null);
        //按照余额表分组预留记录
        Map<String, List<DynamicObject>> balAFRecordMap = new HashMap<>(reserveReplaceRecords.size());
        // A record with no original in the map, or whose transfer has a null table name, is left
        // out of every group.
        for (DynamicObject record : reserveReplaceRecords) {
            Long bfReserveId = reserveIdsMap.get(record.getLong("id"));
            if (bfReserveId == null) {
                continue;
            }
            String balTableName = bfObjMap.get(bfReserveId).getString("baltablename");
            if (balTableName != null) {
                List<DynamicObject> recordList = balAFRecordMap.get(balTableName);
                if (recordList == null) {
                    recordList = new ArrayList<>();
                }
                recordList.add(record);
                balAFRecordMap.put(balTableName, recordList);
            }
        }
        //转移后的预留记录日志
        createLogForAfterReplace(bfObjMap, reserveIdsMap, reserveReplaceRecords, "unreplace");
        // Only originals with ispredict 0 are loaded; their ids mark transfers whose source
        // balance lock is raised again in rollOldBalanceLockQty.
        QFilter idF = new QFilter("id", "in", reserveIdsMap.values());
        idF = idF.and("ispredict", "=", "0");
        DynamicObject[] oldReserveRecord = BusinessDataServiceHelper.load("msmod_reserve_record", selectCols, new QFilter[]{idF});
        //key和value均为非预计入的原预留记录id
        Map<Long, Long> invOldRecordMap = new HashMap<>(oldReserveRecord.length);
        // Identity map of those original ids, used only as a membership test.
        for (DynamicObject record : oldReserveRecord) {
            invOldRecordMap.put(record.getLong("id"), record.getLong("id"));
        }
        //key为balId,object为各个预留的总和
        Map<Long, Object[]> oldBalParamsMap = new HashMap<>(reserveIdsMap.size());
        // These two sets and oldBalParamsMap are shared across every table's call, so they
        // accumulate over the loop.
        Set<Long> bfReplaceIds = new HashSet<>(16);
        Set<Long> bfTransIds = new HashSet<>(16);
        for (Map.Entry<String, List<DynamicObject>> entry : balAFRecordMap.entrySet()) {
            Object[] aggRestore = dealOneBalForUnAudit(bfObjMap, reserveIdsMap, dbRoute, isRollBack, invOldRecordMap, oldBalParamsMap, bfReplaceIds, bfTransIds, entry);
            if (aggRestore != null) {
                if (result == null) {
                    result = new ArrayList<>(8);
                }
                result.add(aggRestore);
            }
        }
        return result;
    }

    /**
     * Builds one log object per given record, keyed by its id with its bal fields, and writes them
     * in one log call with the flag true. replaceType picks the quantities: unreplace copies the
     * record's own amounts and sets op type replaceunin; backbefore finds the transfer by the
     * record id itself and uses its out amounts; backafter uses negated replace amounts. Other
     * types leave quantities unset and set no op type.
     */
    public static void createLogForAfterReplace(Map<Long, DynamicObject> bfObjMap, Map<Long, Long> reserveIdsMap, DynamicObjectCollection reserveReplaceRecords, String replaceType) {
        List<DynamicObject> recordLogList = new ArrayList<>(reserveReplaceRecords.size());
        for (DynamicObject record : reserveReplaceRecords) {
            long recordId = record.getLong("id");
            DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
            newRecord.set("id", recordId);
            newRecord.set("bal_obj", record.getString("bal_obj"));
            newRecord.set("bal_id", record.getLong("bal_id"));
            newRecord.set("aggregateid", record.getLong("aggregateid"));
            BigDecimal baseQty = record.getBigDecimal("base_qty");
            if ("unreplace".equals(replaceType)) {
                newRecord.set("base_qty", baseQty);
                newRecord.set("qty", record.getBigDecimal("qty"));
                newRecord.set("qty2nd", record.getBigDecimal("qty2nd"));
                ThreadCache.put("ReserveOpType", "replaceunin");
            }
            // By default the transfer is reached through the original id paired with this new
            // record.
            DynamicObject transObj = bfObjMap.get(reserveIdsMap.get(recordId));
            if ("backbefore".equals(replaceType)) {
                transObj = bfObjMap.get(recordId);
            }
            if (transObj != null) {
                newRecord.set("bill_obj", transObj.getString("transbill"));
                newRecord.set("bill_id", transObj.getLong("billid"));
                newRecord.set("bill_no", transObj.getString("billno"));
                newRecord.set("billentry_id", transObj.getLong("billentryid"));
                newRecord.set("billentry_seq", transObj.getLong("billentryseq"));
                if ("backbefore".equals(replaceType)) {
                    newRecord.set("base_qty", transObj.getBigDecimal("outbaseqty"));
                    newRecord.set("qty", transObj.getBigDecimal("outqty"));
                    newRecord.set("qty2nd", transObj.getBigDecimal("outqty2nd"));
                } else if ("backafter".equals(replaceType)) {
                    newRecord.set("base_qty", transObj.getBigDecimal("replacebaseqty").negate());
                    newRecord.set("qty", transObj.getBigDecimal("replaceqty").negate());
                    newRecord.set("qty2nd", transObj.getBigDecimal("replaceqty2nd").negate());
                }
            }
            recordLogList.add(newRecord);
        }
        ReserveOpLogHelper.createNewLogByRecord(recordLogList, true);
    }

    /**
     * Reverses one balance table's transfers. For each new record, the amount to add back to its
     * original starts from the record's current quantities, main and second capped by the
     * transfer's replace amounts, then scaled by out total over in total when both are positive.
     * Those sums go to the original by id; the record's own amounts come off the lock of its
     * balance row (by bal_entryid) and, where configured, of its aggregate row.
     */
    private static Object[] dealOneBalForUnAudit(Map<Long, DynamicObject> bfObjMap, Map<Long, Long> reserveIdsMap, DBRoute dbRoute, boolean isRollBack,
            Map<Long, Long> invOldRecordMap, Map<Long, Object[]> oldBalParamsMap, Set<Long> bfReplaceIds, Set<Long> bfTransIds, Map.Entry<String, List<DynamicObject>> entry) {
        //key为reserveId,value为(base_qty + qty + qty2nd)
        Map<Long, Object[]> reserveParamsMap = new HashMap<>(reserveIdsMap.size());
        //key为invid,value为(base_qty + qty + qty2nd)
        Map<Long, Object[]> balParamsMap = new HashMap<>(reserveIdsMap.size());
        //key为aggregateid,value为(base_qty + qty + qty2nd)
        Map<Long, Object[]> aggParamsMap = new HashMap<>(reserveIdsMap.size());
        String balTableName = entry.getKey();
        List<DynamicObject> recordList = entry.getValue();
        Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
        boolean isAggInit = (boolean) aggregateCfg.get("isAggregateInit");
        List<String> aggregateField = (List<String>) aggregateCfg.get("aggregateField");
        for (DynamicObject afRecord : recordList) {
            long reserveId = afRecord.getLong("id");
            BigDecimal baseQty = afRecord.getBigDecimal("base_qty");
            BigDecimal qty = afRecord.getBigDecimal("qty");
            BigDecimal qty2nd = afRecord.getBigDecimal("qty2nd");
            // The lookup finds a value because records missing from reserveIdsMap were skipped
            // when grouping.
            long bfReserveId = reserveIdsMap.get(reserveId);
            DynamicObject replaceObj = bfObjMap.get(bfReserveId);
            BigDecimal oldBaseQty = baseQty;
            BigDecimal oldQty = qty.min(replaceObj.getBigDecimal("replaceqty"));
            BigDecimal oldQty2nd = qty2nd.min(replaceObj.getBigDecimal("replaceqty2nd"));
            BigDecimal outTotalBaseQty = replaceObj.getBigDecimal("outtotalbaseqty");
            BigDecimal inTotalBaseQty = replaceObj.getBigDecimal("intotalbaseqty");
            // Worked example of the scaling: 30 now on the new record, out total 100, in total 60
            // → 30 × 100 / 60 = 50 added back, rounded HALF_UP at the product's scale. A zero or
            // missing total leaves the unscaled amount.
            if (inTotalBaseQty != null && outTotalBaseQty != null && inTotalBaseQty.compareTo(BigDecimal.ZERO) > 0 && outTotalBaseQty.compareTo(BigDecimal.ZERO) > 0) {
                // 还原数量 = 转移后数量 * 出库总量 / 入库总量
                oldBaseQty = oldBaseQty.multiply(outTotalBaseQty).divide(inTotalBaseQty, RoundingMode.HALF_UP);
                oldQty = oldQty.multiply(outTotalBaseQty).divide(inTotalBaseQty, RoundingMode.HALF_UP);
                oldQty2nd = oldQty2nd.multiply(outTotalBaseQty).divide(inTotalBaseQty, RoundingMode.HALF_UP);
            }
            buildLockQtyParamForUnAudit(reserveParamsMap, oldBaseQty, oldQty, oldQty2nd, bfReserveId);
            Long balId = afRecord.getLong("bal_entryid");
            Long aggId = afRecord.getLong("aggregateid");
            // bal_id 0 marks a record held only on the aggregate table (compatible-detail case),
            // so only the aggregate lock is lowered; main and second amounts count only when the
            // aggregate fields include unit or unit2nd.
            if (afRecord.getLong("bal_id") == 0) {
                //兼容明细情况，写总量预留的汇总表
                BigDecimal aggQty = aggregateField.contains("unit") ? qty : BigDecimal.ZERO;
                BigDecimal aggQty2nd = aggregateField.contains("unit2nd") ? qty2nd : BigDecimal.ZERO;
                buildLockQtyParamForUnAudit(aggParamsMap, baseQty, aggQty, aggQty2nd, aggId);
            } else {
                buildLockQtyParamForUnAudit(balParamsMap, baseQty, qty, qty2nd, balId);
                if (isAggInit) {
                    BigDecimal aggQty = aggregateField.contains("unit") ? qty : BigDecimal.ZERO;
                    BigDecimal aggQty2nd = aggregateField.contains("unit2nd") ? qty2nd : BigDecimal.ZERO;
                    buildLockQtyParamForUnAudit(aggParamsMap, baseQty, aggQty, aggQty2nd, aggId);
                }
            }
            //需要删除的转移记录
            bfTransIds.add(bfReserveId);
            // Only originals with ispredict 0 go into bfReplaceIds, which limits the source
            // balance lock restore to them.
            if (invOldRecordMap.get(bfReserveId) != null) {
                //需要删除的转移记录且需要恢复的原预留
                bfReplaceIds.add(bfReserveId);
            }
        }
        // The update adds back to the originals; params are [base, main, second, id] in that
        // order.
        String reserveSql = "update t_msmod_reserverecord set " + " f_base_qty = f_base_qty + ? ,f_qty = f_qty+ ? ,f_qty2nd = f_qty2nd + ? where fid = ?";
        // Must run before the update: it replaces the main amount in each reserveParamsMap array
        // with the base converted to the original balance's unit, and logs the restored originals.
        updateReserveParams(bfTransIds, reserveParamsMap, bfObjMap);
        executeBatchRecordSql(reserveParamsMap, reserveSql, dbRoute);
        // Balance and aggregate locks are lowered by the new records' own amounts, not by the
        // scaled ones.
        if (balParamsMap.size() > 0) {
            String balSql = "update " + balTableName + "_a  set flockbaseqty = flockbaseqty - ? ,flockqty = flockqty - ? ,flockqty2nd = flockqty2nd - ? where fid = ?";
            executeBatchRecordSql(balParamsMap, balSql, dbRoute);
        }
        if (aggParamsMap.size() > 0) {
            String aggSql = "update t_msmod_reserveaggregate_a  set flockbaseqty = flockbaseqty - ? ,flockqty = flockqty - ? ,flockqty2nd = flockqty2nd - ? where fid = ?";
            executeBatchRecordSql(aggParamsMap, aggSql, dbRoute);
        }
        // Source balance locks of non-predicted originals are raised again; the aggregate part
        // comes back as a deferred statement unless isRollBack.
        return rollOldBalanceLockQty(reserveParamsMap, oldBalParamsMap, bfReplaceIds, dbRoute, balTableName, aggregateCfg, isRollBack);
    }

    /**
     * Accumulates [base, main, second, id] per id so one SQL row runs per id. Example: two entries
     * for id 7 with base 2 and 3 leave base 5 on a single array, in the order the update
     * statements' markers expect.
     */
    private static void buildLockQtyParamForUnAudit(Map<Long, Object[]> paramsMap, BigDecimal baseQty, BigDecimal qty, BigDecimal qty2nd, Long id) {
        Object[] param = paramsMap.get(id);
        if (param == null) {
            param = new Object[]{baseQty, qty, qty2nd, id};
            paramsMap.put(id, param);
        } else {
            param[0] = baseQty.add((BigDecimal) param[0]);
            param[1] = qty.add((BigDecimal) param[1]);
            param[2] = qty2nd.add((BigDecimal) param[2]);
        }
    }

    /**
     * Loads the originals, resolves each one's balance entry (or aggregate id when bal_entryid is
     * 0), reads material and units for those rows, and overwrites each reserveParamsMap main
     * amount with the base converted to that unit. The loaded originals become log objects holding
     * the restored amounts and the transfer's target bill fields, logged as replaceunout. A
     * missing form, column map or id set returns before any change.
     */
    private static void updateReserveParams(Set<Long> bfTransIds, Map<Long, Object[]> reserveParamsMap, Map<Long, DynamicObject> bfObjMap) {
        ConvRateContext convRateContext = new ConvRateContext();
        DynamicObjectCollection oldReserveRecordCol = QueryServiceHelper.query("msmod_reserve_record",
                "id,bal_entryid,bill_obj,bill_id,bill_no,billentry_id,billentry_seq,bal_obj,bal_id,aggregateid,base_qty,qty,qty2nd",
                new QFilter("id", "in", bfTransIds).toArray());
        Map<Long, Long> oldBalIdsMap = new HashMap<>(16);
        String formId = null;
        Map<Long, DynamicObject> oldRecordMap = new HashMap<>(oldReserveRecordCol.size());
        for (DynamicObject record : oldReserveRecordCol) {
            // The form comes from the first original and is switched to msmod_reserveaggre once
            // any original sits only on an aggregate row, so one form is queried for all.
            if (formId == null) {
                formId = record.getString("bal_obj");
            }
            long recordId = record.getLong("id");
            long balEntryId = record.getLong("bal_entryid");
            if (balEntryId == 0) {
                oldBalIdsMap.put(recordId, record.getLong("aggregateid"));
                formId = "msmod_reserveaggre";
            } else {
                oldBalIdsMap.put(recordId, balEntryId);
            }
            oldRecordMap.put(recordId, record);
        }
        ColsMap colsMap = ColsMapHelper.findBillColMaps(formId, "msmod_std_inv_field");
        if (oldBalIdsMap.isEmpty() || StringUtils.isEmpty(formId) || colsMap == null) {
            return;
        }
        Map<String, String> colMap = colsMap.getBalColMap();
        StringBuilder sb = new StringBuilder();
        sb.append(colMap.get("materiel")).append(" as ").append("materiel");
        sb.append(" , ").append(colMap.get("baseunit")).append(" as ").append("baseunit");
        sb.append(" , ").append(colMap.get("unit")).append(" as ").append("unit");
        //获取单据体的id
        QFilter qFilter = new QFilter(colMap.get("billentry") + ".id", "in", oldBalIdsMap.values());
        // The filter built just above uses billentry.id; it is switched to the row id when the
        // material column is on the header (no dot).
        String materiel = colMap.get("materiel");
        if (materiel != null) {
            String[] materielArray = materiel.split("\\.");
            if (materielArray.length == 1) {
                sb.append(" , ").append("id").append(" as ").append("entryid");
                qFilter = new QFilter("id", "in", oldBalIdsMap.values());
            } else {
                sb.append(" , ").append(colMap.get("billentry")).append(".id").append(" as ").append("entryid");
            }
        }
        DataSet bal = QueryServiceHelper.queryDataSet(ReserveReplaceHelper.class.getName() + ":updateReserveParams", formId, sb.toString(),
                qFilter.toArray(), null);
        Map<Long, Map<String, Long>> entryUnitMap = new HashMap<>(16);
        bal.forEach(v -> {
            Long balEntryId = v.getLong("entryid");
            Map<String, Long> unitMap = new HashMap<>(16);
            unitMap.put("materiel", v.getLong("materiel"));
            unitMap.put("baseunit", v.getLong("baseunit"));
            unitMap.put("unit", v.getLong("unit"));
            entryUnitMap.put(balEntryId, unitMap);
        });
        for (Map.Entry<Long, Object[]> reserveParams : reserveParamsMap.entrySet()) {
            Long reserveId = reserveParams.getKey();
            Object[] qtyParams = reserveParams.getValue();
            // Params of an original whose balance row returned no units are left as computed and
            // its log object unchanged.
            Map<String, Long> unitMap = entryUnitMap.get(oldBalIdsMap.get(reserveId));
            if (unitMap == null) {
                continue;
            }
            DynamicObject record = oldRecordMap.get(reserveId);
            // The log object gets the restored base and second amounts; main is set only after
            // conversion.
            BigDecimal baseQty = (BigDecimal) qtyParams[0];
            if (record != null) {
                record.set("base_qty", baseQty);
                record.set("qty2nd", qtyParams[2]);
            }
            // With no unit on the balance row the main amount keeps the capped, scaled value from
            // dealOneBalForUnAudit.
            if (unitMap.get("unit") != null) {
                BigDecimal qty = convRateContext.getSrcQty(baseQty, unitMap.get("materiel"), unitMap.get("unit"), unitMap.get("baseunit"));
                qtyParams[1] = qty;
                if (record != null) {
                    record.set("qty", qty);
                }
            }
            // bfObjMap is keyed by original id, so this finds the transfer made from this
            // original.
            DynamicObject transObj = bfObjMap.get(reserveId);
            if (record != null && transObj != null) {
                record.set("bill_obj", transObj.getString("transbill"));
                record.set("bill_id", transObj.getLong("billid"));
                record.set("bill_no", transObj.getString("billno"));
                record.set("billentry_id", transObj.getLong("billentryid"));
                record.set("billentry_seq", transObj.getLong("billentryseq"));
            }
        }
        ThreadCache.put("ReserveOpType", "replaceunout");
        ReserveOpLogHelper.createNewLogByRecord(oldRecordMap.values(), false);
    }

    /**
     * Raises the lock on the source balance row (bal_id) and aggregate row of each non-predicted
     * original by the amount just added back to it. Balance updates run at once; aggregate updates
     * run at once when isRollBack, otherwise they come back as [route, sql, params] for the
     * caller. Main and second aggregate amounts are zeroed when the aggregate fields lack unit or
     * unit2nd.
     */
    private static Object[] rollOldBalanceLockQty(Map<Long, Object[]> reserveParamsMap, Map<Long, Object[]> oldBalParamsMap, Set<Long> bfReserveIds, DBRoute scmRoute,
            String table, Map<String, Object> aggregateCfg, boolean isRollBack) {
        if (bfReserveIds.isEmpty()) {
            return null;
        }
        Map<Long, Object[]> oldAggParamsMap = new HashMap<>(16);
        DataSet oldReserveRecords = QueryServiceHelper.queryDataSet(ReserveReplaceHelper.class.getName(), "msmod_reserve_record",
                "id,bal_id,aggregateid", new QFilter("id", "in", bfReserveIds).toArray(), null);
        while (oldReserveRecords.hasNext()) {
            Row row = oldReserveRecords.next();
            Long reserveId = row.getLong("id");
            Long balId = row.getLong("bal_id");
            Long aggId = row.getLong("aggregateid");
            Object[] reserveObj = reserveParamsMap.get(reserveId);
            if (reserveObj == null) {
                continue;
            }
            // Amounts are summed per balance row; id 0 stands for no balance row and is not added.
            Object[] balObj = oldBalParamsMap.get(balId);
            if (balObj == null) {
                if (balId.longValue() != 0) {
                    balObj = new Object[]{reserveObj[0], reserveObj[1], reserveObj[2], balId};
                    oldBalParamsMap.put(balId, balObj);
                }
            } else {
                balObj[0] = ((BigDecimal) balObj[0]).add((BigDecimal) reserveObj[0]);
                balObj[1] = ((BigDecimal) balObj[1]).add((BigDecimal) reserveObj[1]);
                balObj[2] = ((BigDecimal) balObj[2]).add((BigDecimal) reserveObj[2]);
            }
            Object[] aggObj = oldAggParamsMap.get(aggId);
            if (aggObj == null) {
                if (aggId.longValue() != 0) {
                    aggObj = new Object[]{reserveObj[0], reserveObj[1], reserveObj[2], aggId};
                    oldAggParamsMap.put(aggId, aggObj);
                }
            } else {
                aggObj[0] = ((BigDecimal) aggObj[0]).add((BigDecimal) reserveObj[0]);
                aggObj[1] = ((BigDecimal) aggObj[1]).add((BigDecimal) reserveObj[1]);
                aggObj[2] = ((BigDecimal) aggObj[2]).add((BigDecimal) reserveObj[2]);
            }
        }
        oldReserveRecords.close();
        // The table is the one the new records were grouped by; each original's bal_id is applied
        // to it.
        String balSql = "update " + table + "_a " + " set flockbaseqty = flockbaseqty + ? ," + "flockqty = flockqty + ? ,flockqty2nd = flockqty2nd + ? where fid = ?";
        if (oldBalParamsMap.size() > 0) {
            executeBatchRecordSql(oldBalParamsMap, balSql, scmRoute);
        }
        Object[] result = new Object[3];
        boolean isAggInit = (boolean) aggregateCfg.get("isAggregateInit");
        if (isAggInit && oldAggParamsMap.size() > 0) {
            List<String> aggregateField = (List<String>) aggregateCfg.get("aggregateField");
            for (Object[] aggObj : oldAggParamsMap.values()) {
                if (!aggregateField.contains("unit")) {
                    aggObj[1] = BigDecimal.ZERO;
                }
                if (!aggregateField.contains("unit2nd")) {
                    aggObj[2] = BigDecimal.ZERO;
                }
            }
            String aggSql = "update  t_msmod_reserveaggregate_a " + " set flockbaseqty = flockbaseqty + ? ," + "flockqty = flockqty + ? ,flockqty2nd = flockqty2nd + ? where fid = ?";
            if (isRollBack) {
                executeBatchRecordSql(oldAggParamsMap, aggSql, scmRoute);
            } else {
                result[0] = scmRoute;
                result[1] = aggSql;
                result[2] = oldAggParamsMap;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Runs the statement in batches, each params list passed through
     * BalanceHelper.sortSqlParamList. A batch is flushed when it already holds more than 1000
     * rows, so full batches hold 1001. Example: 2500 rows run as 1001, 1001 and 498. An empty map
     * runs nothing.
     */
    public static void executeBatchRecordSql(Map<Long, Object[]> paramsMap, String sql, DBRoute scmRoute) {
        if (paramsMap.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(1024);
        for (Object[] reserveParam : paramsMap.values()) {
            //数据量大时分批执行sql
            if (params.size() > 1000) {
                executeMethod(sql, BalanceHelper.sortSqlParamList(params), scmRoute);
                params.clear();
            }
            params.add(reserveParam);
        }
        executeMethod(sql, BalanceHelper.sortSqlParamList(params), scmRoute);

    }

    /**
     * Consumes ONCOMMIT op rows of the given bills: in rows name the balance row stock came into,
     * out rows the original record and balance row it left. Per balance with in rows,
     * dealTransByOneBal pairs them by bill entry and moves reservation; balances with only out
     * rows restore locks and originals; then all op rows of these bills are deleted.
     * In-transit-to-in-transit goes to dealInTransit2InTransitData, errors logged and not
     * rethrown.
     */
    public static void dealReserveReplace(String billName, Set<Object> realIdSet) {
        if (realIdSet.size() == 0) {
            return;
        }
        String transType = ReserveServiceCfgFilterHelper.isPredictReplaceInv(billName);
        //在途转在库类型不在此处理
        if (INTRANSIT_INSTOCK.equals(transType)) {
            return;
        }
        if (INTRANSIT_INTRANSIT.equals(transType)) {
            try {
                // 保存在途转在途预留转移记录
                dealInTransit2InTransitData(billName, realIdSet);
            } catch (Exception e) {
                log.error("在途转在途预留转移发生错误", e);
            }
            return;
        }
        // Pending rows only; rows already marked ONROLLBACK by reserveReplaceRollBack are not
        // picked up.
        QFilter qFilter = new QFilter("billid", "in", realIdSet);
        qFilter = qFilter.and("opstatus", "=", ReplaceOpStatusEnum.ONCOMMIT);
        DynamicObjectCollection opObjList = QueryServiceHelper.query("msmod_reservereplace_op", getOpSelectCols(), qFilter.toArray());
        if (opObjList.size() == 0) {
            return;
        }
        // In and out rows are grouped by balance name, then bill entry id; dealTransByOneBal
        // matches an in entry to the out rows with the same entry id.
        Map<String, Map<Long, Set<DynamicObject>>> inDataBalMap = new HashMap<>(1024);
        Map<String, Map<Long, Set<DynamicObject>>> outDataBalMap = new HashMap<>(1024);
        List<Long> replaceRecordList = new ArrayList<>(1024);
        Map<String, List<Long>> inStockIdMap = new HashMap<>(1024);
        Set<String> balanceNameSet = new HashSet<>(8);
        for (DynamicObject opObj : opObjList) {
            //余额表名称
            String balanceName = opObj.getString("balancename");
            if ("in".equals(opObj.getString("outorinflag"))) {
                Map<Long, Set<DynamicObject>> inDataMap = inDataBalMap.get(balanceName);
                if (inDataMap == null) {
                    inDataMap = new HashMap<>(1024);
                }
                Set<DynamicObject> inSet = inDataMap.get(opObj.getLong("entryid"));
                if (inSet == null) {
                    inSet = new HashSet<>(16);
                }
                inSet.add(opObj);
                inDataMap.put(opObj.getLong("entryid"), inSet);
                inDataBalMap.put(balanceName, inDataMap);
                List<Long> inStockIdList = inStockIdMap.get(balanceName);
                if (inStockIdList == null) {
                    inStockIdList = new ArrayList<>(1024);
                }
                //余额表id
                inStockIdList.add(opObj.getLong("invid"));
                inStockIdMap.put(balanceName, inStockIdList);
                balanceNameSet.add(balanceName);
            } else {
                Map<Long, Set<DynamicObject>> outDataMap = outDataBalMap.get(balanceName);
                if (outDataMap == null) {
                    outDataMap = new HashMap<>(1024);
                }
                Set<DynamicObject> outSet = outDataMap.get(opObj.getLong("entryid"));
                if (outSet == null) {
                    outSet = new HashSet<>(16);
                }
                outSet.add(opObj);
                //原预留记录id
                replaceRecordList.add(opObj.getLong("recordid"));
                outDataMap.put(opObj.getLong("entryid"), outSet);
                outDataBalMap.put(balanceName, outDataMap);
            }
        }
        //加载需要处理的预留记录数据
        Map<String, IDataEntityProperty> allFieldMap = MetadataServiceHelper.getDataEntityType("msmod_reserve_record").getAllFields();
        // r_ fields are copied from the original; s_ fields are filled from the in balance row.
        Set<String> billModelFieldSet = new HashSet<>(16);
        Set<String> balModelFieldSet = new HashSet<>(16);
        for (String key : allFieldMap.keySet()) {
            if (key.startsWith("r_")) {
                billModelFieldSet.add(key);
            } else if (key.startsWith("s_")) {
                balModelFieldSet.add(key);
            }
        }
        Map<Long, DynamicObject> recordMap = getOldRecordMap(replaceRecordList, billModelFieldSet);
        Map<String, ColsMap> colsMap = ColsMapHelper.findBillColMaps(balanceNameSet, "msmod_std_inv_field");
        // Adds the r_ fields to the shared list so buildNewReserveRecord copies them.
        reserveFieldList.addAllAbsent(billModelFieldSet);
        // Count of out rows, used to size lists and the id block in dealTransByOneBal.
        int length = replaceRecordList.size();
        // Balances are handled one at a time, each with its own in map, out map (possibly null)
        // and in balance ids.
        for (Map.Entry<String, List<Long>> entry : inStockIdMap.entrySet()) {
            dealTransByOneBal(inDataBalMap.get(entry.getKey()), outDataBalMap.get(entry.getKey()), balModelFieldSet, recordMap, colsMap, length, entry);
        }
        //入库单按某余额表没有入库，但是出库单按某余额表有出库
        for (Map.Entry<String, Map<Long, Set<DynamicObject>>> entry : outDataBalMap.entrySet()) {
            String balName = entry.getKey();
            // Handles every balance with outbound ops but no inbound ops.
            if (inStockIdMap.get(balName) == null) {
                // 还原出库单锁库数量
                backLockQtyForJustHaveOut(balName, entry.getValue());
            }
        }
        // Deletes all op rows of these bills, whatever their status.
        DeleteServiceHelper.delete("msmod_reservereplace_op", new QFilter[]{new QFilter("billid", "in", realIdSet)});
    }

    /**
     * 只有出库单没有入库单，还原出库单锁库数量
     */
    private static void backLockQtyForJustHaveOut(String balName, Map<Long, Set<DynamicObject>> outDataMap) {
        // For a balance with out rows and no in rows: reads a table name from the out rows, fills
        // the lock column list for that balance and hands every remaining out amount to
        // dealOtherOutReplace, which adds it back to originals and locks.
        boolean isAggInit = ReserveAggregateHelper.isAggregateInit();
        String balTableName = "";
        if (outDataMap == null || outDataMap.size() <= 0) {
            return;
        }
        // The break leaves only the inner loop; the outer loop goes on, so the value that stands
        // is the one read from the last set.
        for (Set<DynamicObject> outObjSet : outDataMap.values()) {
            if (outObjSet == null || outObjSet.size() <= 0) {
                continue;
            }
            for (DynamicObject outObj : outObjSet) {
                if (outObj == null) {
                    continue;
                }
                balTableName = outObj.getString("baltablename");
                if (balTableName != null) {
                    break;
                }
            }
        }
        if (balTableName == null || balTableName.length() <= 0) {
            return;
        }
        List<String> tbLockFieldList = new ArrayList<>(8);
        Map<String, String> balColMap = ColsMapHelper.findBillColMaps(balName, "msmod_std_inv_field").getBalColMap();
        // Called for its effect on tbLockFieldList; the statement that runs is the '+' one
        // dealOtherOutReplace builds with the same list.
        getUpdateLockQtySql(balTableName, balName, balColMap, tbLockFieldList, "-");
        dealOtherOutReplace(outDataMap, balName, balColMap, tbLockFieldList, balTableName, isAggInit);
    }

    /**
     * Loads originals by id with the fixed header fields plus every r_ field, keyed by id.
     */
    private static Map<Long, DynamicObject> getOldRecordMap(List<Long> replaceRecordList, Set<String> billModelFieldSet) {
        StringBuilder reserveCols = new StringBuilder("bill_obj,bill_no,bill_id,billentry_id,bill_source,entry_name,billentry_seq,bal_obj,bal_id,bal_entryid,base_qty,qty,qty2nd,reserve_scheme,bal_source,reservemethod,reserveobjtype,reserveobj,id,aggregateid,isweak");
        for (String billModelField : billModelFieldSet) {
            reserveCols.append(',').append(billModelField);
        }
        QFilter idF = new QFilter("id", "in", replaceRecordList);
        DynamicObjectCollection recordCol = QueryServiceHelper.query("ReserveReplaceHelper.getOldRecordMap",
                "msmod_reserve_record", reserveCols.toString(), new QFilter[]{idF},
                "bal_entryid");
        Map<Long, DynamicObject> recordMap = new HashMap<>(recordCol.size());
        for (DynamicObject record : recordCol) {
            recordMap.put(record.getLong("id"), record);
        }
        return recordMap;
    }

    /**
     * Moves reservation from out rows to in rows of the same bill entry on one balance. Out
     * amounts are scaled into in terms by in total over out total; each match creates a new record
     * on the in balance row and a transfer row. In amount left over is unlocked; out amount left
     * over is restored to the original and its lock by dealOtherOutReplace. Saves, lock updates
     * and logs follow.
     */
    private static void dealTransByOneBal(Map<Long, Set<DynamicObject>> inDataMap, Map<Long, Set<DynamicObject>> outDataMap,
            Set<String> balModelFieldSet, Map<Long, DynamicObject> recordMap, Map<String, ColsMap> colsMap, int length, Map.Entry<String, List<Long>> entry) {
        //没有入库数据时不处理
        if (inDataMap == null || inDataMap.size() == 0) {
            return;
        }
        List<DynamicObject> transRecordList = new ArrayList<>(length);
        List<DynamicObject> newRecordList = new ArrayList<>(length);
        // Ids for new records come from one block of ten times the out-row count; i advances once
        // per new record.
        long[] ids = DB.genLongIds("t_msmod_reserverecord", length * 10);
        int i = 0;
        String balName = entry.getKey();
        List<Long> invIdList = entry.getValue();
        //key为实例id，value为有效期
        Map<Long, Integer> entryIdExpireDateMap = getInventoryExpireMap(balName, invIdList);
        // 根据余额表entryId和总量余额表ID关联关系
        Map<Long, Long> aggInvMap = getAggInvMap(balName, invIdList, null);
        // colsMap holds a map for each balance name queued with in rows, the set collected in
        // dealReserveReplace.
        Map<String, String> balColMap = colsMap.get(balName).getBalColMap();
        // Selects each mapped s_ field under its own name plus id, so buildNewReserveRecord can
        // read invInfo by s_ name.
        String inStockSelectCol = getSelectColForInStock(balModelFieldSet, balColMap);
        QFilter invFilter = new QFilter("id", "in", invIdList);
        DynamicObjectCollection invInfoCol = QueryServiceHelper.query("ReserveReplaceHelper:dealReserveReplace",
                balName, inStockSelectCol, new QFilter[]{invFilter}, null);
        Map<Long, DynamicObject> invInfoMap = new HashMap<>(invInfoCol.size());
        for (DynamicObject obj : invInfoCol) {
            invInfoMap.put(obj.getLong("id"), obj);
        }
        List<String> tbLockFieldList = new ArrayList<>(8);
        List<Object[]> paramList = new ArrayList<>(1024);
        List<Object[]> lockAggParamList = new ArrayList<>(1024);
        String balTableName = "";
        // The table name comes from the in rows; as in the out-only variant, the value read from
        // the last set stands.
        for (Set<DynamicObject> inObjSet : inDataMap.values()) {
            for (DynamicObject inObj : inObjSet) {
                balTableName = inObj.getString("baltablename");
                if (balTableName != null) {
                    break;
                }
            }
        }
        // '-' statement that lowers the in balance lock; it also fills tbLockFieldList, whose size
        // sets each parameter array's length.
        String updateLockQtySql = getUpdateLockQtySql(balTableName, balName, balColMap, tbLockFieldList, "-");
        Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
        boolean isAggInit = (boolean) aggregateCfg.get("isAggregateInit");
        List<String> aggregateField = (List<String>) aggregateCfg.get("aggregateField");
        List<DynamicObject> inObjList = new ArrayList<>(1024);
        List<DynamicObject> opLogList = new ArrayList<>(1024);
        for (Map.Entry<Long, Set<DynamicObject>> inEntry : inDataMap.entrySet()) {
            long entryId = inEntry.getKey();
            Set<DynamicObject> inObjSet = inEntry.getValue();
            // An in entry with no out rows under the same entry id has its whole in amount
            // unlocked and logged under replaceinunlock.
            if (outDataMap == null || outDataMap.get(entryId) == null) {
                for (DynamicObject in : inObjSet) {
                    //没有对应的出库数据，解锁入库锁定数量
                    ThreadCache.put("ReserveOpType", "replaceinunlock");
                    inObjList.add(in);
                    paramList.add(buildOutLockStockParam(balColMap, tbLockFieldList.size(), in.getBigDecimal("baseqty"), in.getBigDecimal("qty"),
                            in.getBigDecimal("qty2nd"), in.getLong("invid")));
                }
                continue;
            }
            for (DynamicObject in : inObjSet) {
                long inInvId = in.getLong("invid");
                DynamicObject invInfo = invInfoMap.get(inInvId);
                // An in row whose balance row was not read is skipped: neither moved nor unlocked.
                if (invInfo == null) {
                    continue;
                }
                //入库总量
                BigDecimal inTotalBaseQty = in.getBigDecimal("totalbaseqty");
                //基本数量
                BigDecimal inBaseQty = in.getBigDecimal("baseqty");
                BigDecimal inQty = in.getBigDecimal("qty");
                BigDecimal inQty2nd = in.getBigDecimal("qty2nd");
                //物料
                long materialId = in.getLong("material");
                //基本单位
                long baseUnitId = in.getLong("baseunit");
                //主单位
                long unitId = in.getLong("unit");
                ConvRateContext conRate = new ConvRateContext();
                // Out rows are changed as they are consumed, so later in rows of the same entry
                // see only what is left.
                Set<DynamicObject> outObjSet = outDataMap.get(entryId);
                for (DynamicObject outObj : outObjSet) {
                    // Out rows already used up by an earlier in row are skipped.
                    if (outObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    //出库总量
                    BigDecimal outTotalBaseQty = outObj.getBigDecimal("totalbaseqty");
                    // Out amount in in-side terms. Example: out base 20 from out total 100, in
                    // total 50 → 20 × 50 / 100 = 10, rounded HALF_UP at the product's scale.
                    BigDecimal outBaseQty = outObj.getBigDecimal("baseqty").multiply(inTotalBaseQty).divide(outTotalBaseQty, RoundingMode.HALF_UP);
                    //记录原预留记录转移数量
                    BigDecimal oldBaseQty = outObj.getBigDecimal("baseqty");
                    BigDecimal oldQty = outObj.getBigDecimal("qty");
                    BigDecimal oldQty2nd = outObj.getBigDecimal("qty2nd");
                    BigDecimal outQty;
                    BigDecimal outQty2nd;
                    // If the in row exceeds that, the whole scaled out amount moves and the out
                    // row drops to zero. Example: in base 15 against 10 → move 10, in keeps 5.
                    // Main is the converted base capped at the in main amount; second is scaled
                    // like base and capped too.
                    if (inBaseQty.compareTo(outBaseQty) > 0) {
                        //出库基础单位数量小于入库数量
                        outQty = conRate.getSrcQty(outBaseQty, materialId, unitId, baseUnitId).min(inQty);
                        outQty2nd = outObj.getBigDecimal("qty2nd").multiply(inTotalBaseQty).divide(outTotalBaseQty, RoundingMode.HALF_UP).min(inQty2nd);
                        outObj.set("baseqty", BigDecimal.ZERO);
                        outObj.set("qty", BigDecimal.ZERO);
                        outObj.set("qty2nd", BigDecimal.ZERO);
                    } else {
                        //需要按入库单的数量出库
                        outBaseQty = inBaseQty;
                        // Otherwise the in row moves in full and the out row keeps the rest,
                        // converted back to out terms. Example: in base 8 against 10 (out total
                        // 100, in total 50) → move 8, out row loses 8 × 100 / 50 = 16 of its 20.
                        // Its main and second remainders are floored at zero.
                        outQty = inQty;
                        outQty2nd = inQty2nd;
                        BigDecimal actOutBaseQty = inBaseQty.multiply(outTotalBaseQty).divide(inTotalBaseQty, RoundingMode.HALF_UP);
                        BigDecimal actOutQty = conRate.getSrcQty(actOutBaseQty, outObj.getLong("material"), outObj.getLong("unit"), outObj.getLong("baseunit"));
                        outObj.set("baseqty", outObj.getBigDecimal("baseqty").subtract(actOutBaseQty));
                        outObj.set("qty", outObj.getBigDecimal("qty").subtract(actOutQty).max(BigDecimal.ZERO));
                        BigDecimal actOutQty2nd = inQty2nd.multiply(outTotalBaseQty).divide(inTotalBaseQty, RoundingMode.HALF_UP);
                        outObj.set("qty2nd", outObj.getBigDecimal("qty2nd").subtract(actOutQty2nd).max(BigDecimal.ZERO));
                    }
                    // The in row's remaining amounts carry over to the next out row.
                    inBaseQty = inBaseQty.subtract(outBaseQty);
                    inQty = inQty.subtract(outQty);
                    inQty2nd = inQty2nd.subtract(outQty2nd);
                    //创建新的预留记录
                    DynamicObject oldRecord = recordMap.get(outObj.getLong("recordid"));
                    if (oldRecord == null) {
                        continue;
                    }
                    // The aggregate id is the in balance row itself for msmod_reserveaggre,
                    // replaced by the mapped aggregate id when getAggInvMap found one, and 0
                    // otherwise.
                    long aggId = 0;
                    if ("msmod_reserveaggre".equals(balName)) {
                        aggId = inInvId;
                    }
                    if (aggInvMap.get(inInvId) != null) {
                        aggId = aggInvMap.get(inInvId);
                    }
                    // The saved record and the log object come from two separate calls with the
                    // same id, so replacing the bill fields on the log copy leaves the record
                    // being saved untouched.
                    newRecordList.add(buildNewReserveRecord(balName, balModelFieldSet, ids[i], entryIdExpireDateMap.get(inInvId), aggId, balColMap, invInfo, in,
                            outBaseQty, outQty, outQty2nd, oldRecord));
                    opLogList.add(buildOpLogObjByNewRecord(buildNewReserveRecord(balName, balModelFieldSet, ids[i], entryIdExpireDateMap.get(inInvId), aggId, balColMap, invInfo, in,
                            outBaseQty, outQty, outQty2nd, oldRecord), in));
                    // The transfer keeps in and out totals plus the out row's amounts before this
                    // split, which dealOneBalForUnAudit uses to scale a reversal back.
                    transRecordList.add(buildTransRecord(ids[i], oldRecord.getLong("id"), entryId, outObj, inTotalBaseQty, outTotalBaseQty, outBaseQty, outQty, outQty2nd, inInvId, balTableName, oldBaseQty, oldQty, oldQty2nd));
                    // 累加总量预留余额表锁定数量
                    if (isAggInit && !"msmod_reserveaggre".equals(balName)) {
                        // For detail balances the moved amount is added to the aggregate lock;
                        // main and second count only when the aggregate fields include unit or
                        // unit2nd.
                        BigDecimal aggOutQty = aggregateField.contains("unit") ? outQty : BigDecimal.ZERO;
                        BigDecimal aggOutQty2nd = aggregateField.contains("unit2nd") ? outQty2nd : BigDecimal.ZERO;
                        lockAggParamList.add(buildQtyParam(outBaseQty, aggOutQty, aggOutQty2nd, aggId));
                    }
                    i++;
                }
                // Left-over in amount is unlocked, and the in row is updated to that remainder so
                // the log shows what was unlocked.
                if (inBaseQty.compareTo(BigDecimal.ZERO) > 0) {
                    //剩余的未出库，需要进行解锁
                    paramList.add(buildOutLockStockParam(balColMap, tbLockFieldList.size(), inBaseQty, inQty, inQty2nd, inInvId));
                    in.set("baseqty", inBaseQty);
                    in.set("qty", inQty);
                    in.set("qty2nd", inQty2nd);
                    inObjList.add(in);
                }
            }
        }
        // Called even when this balance has no out map; the method then returns at once.
        dealOtherOutReplace(outDataMap, balName, balColMap, tbLockFieldList, balTableName, isAggInit);
        if (newRecordList.size() > 0) {
            SaveServiceHelper.save(newRecordList.toArray(new DynamicObject[newRecordList.size()]));
            //记录预留操作日志
            ThreadCache.put("ReserveOpType", "replacein");
            ReserveOpLogHelper.createNewLogByRecord(opLogList, false);
        }
        if (transRecordList.size() > 0) {
            SaveServiceHelper.save(transRecordList.toArray(new DynamicObject[transRecordList.size()]));
        }
        // The in-lock statement is skipped when no table name was found; the route comes from the
        // balance entity's metadata.
        if (paramList.size() > 0 && balTableName.length() > 0) {
            MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(balName);
            DB.executeBatch(new DBRoute(balEntityType.getDBRouteKey()), updateLockQtySql, BalanceHelper.sortSqlParamList(paramList));
        }
        if (lockAggParamList.size() > 0) {
            MainEntityType aggEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserveaggre");
            String lockAggQtySql = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+?" + " where fid=?";
            DB.executeBatch(new DBRoute(aggEntityType.getDBRouteKey()), lockAggQtySql, BalanceHelper.sortSqlParamList(lockAggParamList));
        }
        // The unlock log call runs even when inObjList is empty.
        ThreadCache.put("ReserveOpType", "replaceinunlock");
        ReserveOpLogHelper.createNewLogByRePlaceRecord(inObjList, true);
    }

    /**
     * 用入库操作的单据信息填充新预留记录的日志对象
     *
     * @param opLogObj 新预留记录
     * @param in       入库操作对象
     * @return DynamicObject
     */
    private static DynamicObject buildOpLogObjByNewRecord(DynamicObject opLogObj, DynamicObject in) {
        opLogObj.set("bill_obj", in.getString("billobj"));
        opLogObj.set("bill_id", in.getLong("billid"));
        opLogObj.set("bill_no", in.getString("billno"));
        opLogObj.set("billentry_id", in.getLong("entryid"));
        opLogObj.set("billentry_seq", in.getLong("billentryseq"));
        return opLogObj;
    }

    /**
     * Gives back out amounts no in row took: each out row with a positive remainder adds it to its
     * original record and to its out balance lock, and for detail balances under aggregate reserve
     * also to the aggregate lock, with a cloned op row pointed at msmod_reserveaggre for the log.
     * All three batches run on the aggregate entity's route.
     */
    private static void dealOtherOutReplace(Map<Long, Set<DynamicObject>> outDataMap, String balName, Map<String, String> balColMap, List<String> tbLockFieldList,
            String balTableName, boolean isAggInit) {
        //将未分配的出库数量还原到原预留记录和锁库数量
        if (outDataMap == null) {
            return;
        }
        //更新原预留记录数量
        ThreadCache.put("ReserveOpType", "replaceoutun");
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserveaggre");
        DBRoute scmRoute = new DBRoute(mainEntityType.getDBRouteKey());
        String updateOldRecordSql = "update t_msmod_reserverecord set f_base_qty = f_base_qty + ?,f_qty = f_qty + ?,f_qty2nd = f_qty2nd + ? where fid = ?";
        List<Object[]> recordParamList = new ArrayList<>(1024);
        // '+' statement on the out balance; the tbLockFieldList already filled by the earlier call
        // is reused unchanged.
        String updateOutLockQtySql = getUpdateLockQtySql(balTableName, balName, balColMap, tbLockFieldList, "+");
        //更新出库锁库数量
        List<Object[]> outParamList = new ArrayList<>(1024);
        List<Object[]> outLockAggParamList = new ArrayList<>(1024);
        List<DynamicObject> opObjList = new ArrayList<>(1024);
        for (Set<DynamicObject> outObjSet : outDataMap.values()) {
            for (DynamicObject outObj : outObjSet) {
                // Out rows fully consumed in dealTransByOneBal are skipped.
                if (outObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                opObjList.add(outObj);
                recordParamList.add(buildQtyParam(outObj.getBigDecimal("baseqty"), outObj.getBigDecimal("qty"), outObj.getBigDecimal("qty2nd"), outObj.getLong("recordid")));
                outParamList.add(buildQtyParam(outObj.getBigDecimal("baseqty"), outObj.getBigDecimal("qty"), outObj.getBigDecimal("qty2nd"), outObj.getLong("invid")));
                if (isAggInit && !"msmod_reserveaggre".equals(balName)) {
                    outLockAggParamList.add(buildQtyParam(outObj.getBigDecimal("baseqty"), outObj.getBigDecimal("qty"), outObj.getBigDecimal("qty2nd"),
                            outObj.getLong("aggregateid")));
                    //加工下日志对象
                    DynamicObject aggOutObj = (DynamicObject) OrmUtils.clone(outObj, false, true);
                    aggOutObj.set("balancename", "msmod_reserveaggre");
                    aggOutObj.set("invid", aggOutObj.getLong("aggregateid"));
                    opObjList.add(aggOutObj);
                }
            }
        }
        if (recordParamList.size() > 0) {
            DB.executeBatch(scmRoute, updateOldRecordSql, BalanceHelper.sortSqlParamList(recordParamList));
        }
        if (outParamList.size() > 0) {
            DB.executeBatch(scmRoute, updateOutLockQtySql, BalanceHelper.sortSqlParamList(outParamList));
        }
        if (outLockAggParamList.size() > 0) {
            String lockAggQtySql = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+?" + " where fid=?";
            DB.executeBatch(scmRoute, lockAggQtySql, BalanceHelper.sortSqlParamList(outLockAggParamList));
        }
        //记录日志信息
        ReserveOpLogHelper.createNewLogByRePlaceRecord(opObjList, false);
    }

    /**
     * 构建更新原预留记录数量的参数
     *
     * @param outObj     出库操作对象
     * @param outBaseQty 基本数量
     * @param outQty     数量
     * @param outQty2nd  辅助数量
     * @return Object[]
     */
    private static Object[] buildUpdateOldRecordQtySql(DynamicObject outObj, BigDecimal outBaseQty, BigDecimal outQty, BigDecimal outQty2nd) {
        Object[] param = new Object[4];
        param[0] = outBaseQty;
        param[1] = outQty;
        param[2] = outQty2nd;
        param[3] = outObj.getLong("recordid");
        return param;
    }

    /**
     * Builds '<column> as s_field,' for each s_ field with a mapped column, then 'id'. Example:
     * s_lotnum with lotnum mapped gives '<column> as s_lotnum,id'. substring(2) drops the
     * two-character prefix.
     */
    private static String getSelectColForInStock(Set<String> balModelFieldSet, Map<String, String> balColMap) {
        StringBuilder sb = new StringBuilder();
        for (String balModelField : balModelFieldSet) {
            String balFieldName = balModelField.substring(2);
            if (balColMap.get(balFieldName) != null) {
                sb.append(balColMap.get(balFieldName)).append(" as ").append(balModelField).append(',');
            }
        }
        sb.append("id");
        return sb.toString();
    }

    /**
     * Builds a record for the moved amount: header and r_ fields from the original, bal ids from
     * the in row's invid (detail balances only), bal_obj from the original, quantities as passed,
     * s_ fields from the in balance row, and expiry from the reservation period as in
     * getHandleRecords.
     */
    private static DynamicObject buildNewReserveRecord(String balName, Set<String> balModelFieldSet, long newRecordId, Integer expireDay, Long aggId,
            Map<String, String> balColMap, DynamicObject invInfo, DynamicObject inObj, BigDecimal outBaseQty, BigDecimal outQty, BigDecimal outQty2nd, DynamicObject oldRecord) {
        DynamicObject newReserveRecord = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
        newReserveRecord.set("id", newRecordId);
        if (aggId != null) {
            newReserveRecord.set("aggregateid", aggId);
        }
        // 获取源单valueList
        List<String> itFieldList = new ArrayList<>(reserveFieldList.size());
        // Copied from the shared list, which dealReserveReplace extended with the r_ fields
        // beforehand.
        itFieldList.addAll(reserveFieldList);
        for (String reserveKey : itFieldList) {
            newReserveRecord.set(reserveKey, oldRecord.get(reserveKey));
        }
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        newReserveRecord.set("creater", userId);
        newReserveRecord.set("create_date", date);
        newReserveRecord.set("reserveprctype", "2");
        // For msmod_reserveaggre the bal ids are not set here.
        if (!"msmod_reserveaggre".equals(balName)) {
            newReserveRecord.set("bal_id", inObj.getLong("invid"));
            newReserveRecord.set("bal_entryid", inObj.getLong("invid"));
        }
        newReserveRecord.set("bal_obj", oldRecord.getString("bal_obj"));
        newReserveRecord.set("bal_source", "1");
        newReserveRecord.set("base_qty", outBaseQty);
        newReserveRecord.set("qty", outQty);
        newReserveRecord.set("qty2nd", outQty2nd);
        // invInfo was selected with s_ names as aliases, so the value is read by the s_ name
        // itself.
        for (String balField : balModelFieldSet) {
            String balFieldName = balField.substring(2);
            if (balColMap.get(balFieldName) != null) {
                newReserveRecord.set(balField, invInfo.get(balField));
            }
        }
        if (expireDay != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, expireDay);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            newReserveRecord.set("expiredate", cal.getTime());
        } else {
            newReserveRecord.set("expiredate", null);
        }
        return newReserveRecord;
    }

    /**
     * Transfer row for one in/out match: replace amounts are what the new record received, out
     * amounts are the out row's amounts before the split, and the two totals keep the ratio used.
     */
    private static DynamicObject buildTransRecord(long newRecordId, long oldRecordId, long entryId, DynamicObject outObj, BigDecimal inTotalBaseQty, BigDecimal outTotalBaseQty,
            BigDecimal outBaseQty, BigDecimal outQty, BigDecimal outQty2nd, long invId, String tableName, BigDecimal oldBaseQty, BigDecimal oldQty, BigDecimal oldQty2nd) {
        DynamicObject transRecord = BusinessDataServiceHelper.newDynamicObject("msmod_reservetrans");
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        transRecord.set("transbill", outObj.getString("billobj"));
        transRecord.set("bfrecordid", oldRecordId);
        transRecord.set("afrecordid", newRecordId);
        transRecord.set("billid", outObj.getLong("billid"));
        transRecord.set("billentryid", entryId);
        transRecord.set("billno", outObj.getString("billno"));
        transRecord.set("billentryseq", outObj.getLong("billentryseq"));
        transRecord.set("transtype", "trans");
        transRecord.set("creater", userId);
        transRecord.set("createdate", date);
        transRecord.set("intotalbaseqty", inTotalBaseQty);
        transRecord.set("outtotalbaseqty", outTotalBaseQty);
        transRecord.set("replacebaseqty", outBaseQty);
        transRecord.set("replaceqty", outQty);
        transRecord.set("replaceqty2nd", outQty2nd);
        transRecord.set("outbaseqty", oldBaseQty);
        transRecord.set("outqty", oldQty);
        transRecord.set("outqty2nd", oldQty2nd);
        transRecord.set("invid", invId);
        transRecord.set("baltablename", tableName);
        return transRecord;
    }

    /**
     * Builds an UPDATE that adds or subtracts (op) the lock columns of a balance. For each mapped
     * quantity key the property alias is added to tbLockFieldList unless already there, and the
     * table group of the last mapped property is appended to the table name. Example: table T,
     * group G, aliases A and B, op '-' → ' UPDATE T_G SET A=A- ? ,B=B- ?  WHERE FID = ?'. A second
     * call with the same list adds no columns.
     */
    public static String getUpdateLockQtySql(String tableName, String balName, Map<String, String> balColMap, List<String> tbLockFieldList, String op) {
        MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(balName);
        String tbGroup = null;
        for (String proStr : RESERVE_QTY_PROS) {
            String realBalCol = balColMap.get(proStr);
            if (realBalCol != null) {
                IDataEntityProperty pro = balEntityType.findProperty(realBalCol);
                tbGroup = pro.getTableGroup();
                if (!tbLockFieldList.contains(pro.getAlias())) {
                    tbLockFieldList.add(pro.getAlias());
                }
            }
        }
        //拼接更新锁库数量的SQL
        StringBuilder lockQtySqlSb = new StringBuilder(" UPDATE ");
        lockQtySqlSb.append(tableName);
        if (tbGroup != null) {                 //tbGroup不为空，是余额表分组表时，要加上分组名，形成新表名，否则不用变
            lockQtySqlSb.append('_').append(tbGroup);
        }
        lockQtySqlSb.append(" SET ");
        int i = 0;
        for (String fieldName : tbLockFieldList) {
            if (i++ > 0) {
                lockQtySqlSb.append(',');
            }
            lockQtySqlSb.append(fieldName).append('=').append(fieldName).append(op).append(" ? ");
        }
        lockQtySqlSb.append(" WHERE FID = ?");
        return lockQtySqlSb.toString();
    }

    /**
     * Positional params for a lock statement: base first, main only when the balance maps qty,
     * second only when it maps qty2nd, and the balance id last, in an array of fieldLength + 1.
     * Example: all mapped with three lock columns → [base, main, second, id]; qty2nd unmapped with
     * two columns → [base, main, id].
     */
    public static Object[] buildOutLockStockParam(Map<String, String> balColMap, int fieldLength, BigDecimal actReplaceBaseQty, BigDecimal actReplaceQty,
            BigDecimal actReplaceQty2nd, long invId) {
        Object[] param = new Object[fieldLength + 1];
        int j = 0;
        param[j] = actReplaceBaseQty;
        j++;
        if (balColMap.get("qty") != null) {
            param[j] = actReplaceQty;
            j++;
        }
        if (balColMap.get("qty2nd") != null) {
            param[j] = actReplaceQty2nd;
            j++;
        }
        param[j] = invId;
        return param;
    }

    /**
     * Uses two separate new transactions. The first marks the bills' ONCOMMIT op rows ONROLLBACK
     * and commits on its own, so the status change stays even if reversal fails; on error it rolls
     * back and returns without reversing. The second reverses and deletes the op rows, rolling
     * back and logging on error without rethrowing.
     */
    public static void reserveReplaceRollBack(String billName, Set<Object> realIdSet) {
        if (realIdSet.size() == 0) {
            return;
        }
        //需要先回滚
        QFilter qFilter = new QFilter("billid", "in", realIdSet);
        QFilter opFilter = qFilter.and("opstatus", "=", ReplaceOpStatusEnum.ONCOMMIT);
        //操作转移日志，未出现异常则正常提交事务，出现异常则回滚事务。
        TXHandle tx = TX.requiresNew("ReserveReplaceService-reserveReplaceRollBack");
        DynamicObjectCollection opObjCol;
        try {
            //将需要回滚的单据都先置为回滚状态
            opObjCol = QueryServiceHelper.query("msmod_reservereplace_op", getOpSelectCols(), opFilter.toArray());
            // No pending op rows: the method returns, and the finally block still closes the
            // transaction.
            if (opObjCol == null || opObjCol.size() < 1) {
                return;
            }
            String updateSql = "update t_msmod_reservereplace_op set fopstatus = 'ONROLLBACK' where fid = ?";
            List<Object[]> paramList = new ArrayList<>(opObjCol.size());
            for (DynamicObject obj : opObjCol) {
                paramList.add(new Object[]{obj.getLong("id")});
            }
            // Only the status column changes; the op rows' amounts are later read from opObjCol as
            // loaded here.
            DB.executeBatch(new DBRoute("scm"), updateSql, BalanceHelper.sortSqlParamList(paramList));
        } catch (Exception e) {
            log.error("ReserveReplaceService-reserveReplaceRollBack save msmod_reservereplace_op error:", e);
            tx.markRollback();
            return;
        } finally {
            tx.close();
        }
        //回滚预留转移
        TXHandle tx1 = TX.requiresNew("ReserveReplaceService-reserveReplaceRollBack2");
        // The reversal path depends on the bill's configured transfer type.
        try {
            //预计入转移按转移记录反向处理，否则回滚锁库数量
            if (INTRANSIT_INSTOCK.equals(ReserveServiceCfgFilterHelper.isPredictReplaceInv(billName))) {
                // In-transit-to-in-stock reverses through the transfer rows with isRollBack true,
                // so aggregate lock restores run at once; the entity name is read from the first
                // op row.
                DynamicObject opObj = opObjCol.get(0);
                unReplace(realIdSet, opObj.getString("billobj"), new DBRoute("scm"), true);
            } else {
                //修改预留，锁库数量
                rollBackNotPredict(opObjCol);
            }
            //处理成功后，删除转移操作记录
            DeleteServiceHelper.delete("msmod_reservereplace_op", new QFilter[]{new QFilter("billid", "in", realIdSet)});
        } catch (Exception e) {
            // The error is logged and the second transaction rolled back; the op rows keep the
            // ONROLLBACK status committed earlier.
            log.error("ReserveReplaceService-reserveReplaceRollBack  error:", e);
            tx1.markRollback();
        } finally {
            tx1.close();
        }
    }

    /**
     * 回滚非预计入单据
     *
     * @param opObjCol
     */
    private static void rollBackNotPredict(DynamicObjectCollection opObjCol) {
        // Undoes queued moves from the op rows alone: in rows lower the lock on their balance row;
        // out rows raise their balance lock, add their amount back to the original record and, for
        // detail balances under aggregate reserve, raise the aggregate lock. Balance statements
        // run per balance on its own route; record and aggregate updates run at the end on the
        // aggregate entity's route.
        Map<String, List<DynamicObject>> opObjBalMap = groupOpObjByBalanceName(opObjCol);
        boolean isAggInit = ReserveAggregateHelper.isAggregateInit();
        String addAggLockQty = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+?"
                + " where fid=?";
        List<Object[]> addAggParamList = new ArrayList<>(1024);
        String updateOldRecordSql = "update t_msmod_reserverecord set f_base_qty = f_base_qty + ?,f_qty = f_qty + ?,f_qty2nd = f_qty2nd + ?"
                + " where fid = ?";
        //修改预留记录
        List<Object[]> recordParamList = new ArrayList<>(1024);
        for (Map.Entry<String, List<DynamicObject>> entry : opObjBalMap.entrySet()) {
            String balName = entry.getKey();
            Map<String, String> balColMap = ColsMapHelper.findBillColMaps(balName, "msmod_std_inv_field").getBalColMap();
            List<String> tbLockFieldList = new ArrayList<>(8);
            if (entry.getValue().size() == 0) {
                continue;
            }
            String balTableName = entry.getValue().get(0).getString("baltablename");
            // Both calls share tbLockFieldList; the second finds the columns already listed and
            // adds none, so both statements list the same columns in the same order.
            String addLockQty = getUpdateLockQtySql(balTableName, balName, balColMap, tbLockFieldList, "+");
            //扣减入库锁库数量
            String subLockQty = getUpdateLockQtySql(balTableName, balName, balColMap, tbLockFieldList, "-");

            List<Object[]> addParamList = new ArrayList<>(1024);
            List<Object[]> subParamList = new ArrayList<>(1024);
            for (DynamicObject opObj : entry.getValue()) {
                // Any flag other than 'in' is handled as out.
                if ("in".equals(opObj.getString("outorinflag"))) {
                    subParamList.add(buildParamByObj(balColMap, tbLockFieldList, opObj));
                } else {
                    addParamList.add(buildParamByObj(balColMap, tbLockFieldList, opObj));
                    //预留调整量
                    recordParamList.add(buildQtyParam(opObj.getBigDecimal("baseqty"), opObj.getBigDecimal("qty"),
                            opObj.getBigDecimal("qty2nd"), opObj.getLong("recordid")));
                    //记录总量预留锁库数量，随后还原
                    if (isAggInit && !"msmod_reserveaggre".equals(balName)) {
                        addAggParamList.add(buildQtyParam(opObj.getBigDecimal("baseqty"), opObj.getBigDecimal("qty"), opObj.getBigDecimal("qty2nd"),
                                opObj.getLong("aggregateid")));
                    }
                }
            }
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(balName);
            DBRoute scmRoute = new DBRoute(mainEntityType.getDBRouteKey());
            if (addParamList.size() > 0) {
                executeMethod(addLockQty, BalanceHelper.sortSqlParamList(addParamList), scmRoute);
            }
            if (subParamList.size() > 0) {
                executeMethod(subLockQty, BalanceHelper.sortSqlParamList(subParamList), scmRoute);
            }
        }
        //更新原预留记录数量和总量预留锁库数量
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserveaggre");
        DBRoute scmRoute = new DBRoute(mainEntityType.getDBRouteKey());
        if (recordParamList.size() > 0) {
            executeMethod(updateOldRecordSql, BalanceHelper.sortSqlParamList(recordParamList), scmRoute);
        }
        if (addAggParamList.size() > 0) {
            executeMethod(addAggLockQty, BalanceHelper.sortSqlParamList(addAggParamList), scmRoute);
        }
        //记录日志信息
        ReserveOpLogHelper.createNewLogByRePlaceRecord(opObjCol, true);
    }

    /**
     * 根据余额表名称分组记录
     *
     * @param opObjCol 操作影响数据
     * @return {@link Map} key为余额表名，value为余额表对应的操作影响数据
     */
    private static Map<String, List<DynamicObject>> groupOpObjByBalanceName(DynamicObjectCollection opObjCol) {
        Map<String, List<DynamicObject>> opObjBalMap = new HashMap<>(1024);
        for (DynamicObject opObj : opObjCol) {
            String balName = opObj.getString("balancename");
            List<DynamicObject> opObjList = opObjBalMap.get(balName);
            if (opObjList == null) {
                opObjList = new ArrayList<>(1024);
            }
            opObjList.add(opObj);
            opObjBalMap.put(balName, opObjList);
        }
        return opObjBalMap;
    }

    /**
     * 构建数量参数
     *
     * @param baseQty 基准数量
     * @param qty     主数量
     * @param qty2nd  辅数量
     * @param invId   InvId
     * @return {@link Object[]}
     */
    public static Object[] buildQtyParam(BigDecimal baseQty, BigDecimal qty, BigDecimal qty2nd, long invId) {
        // The order base, main, second, id matches the positional markers of every three-column
        // update built in this class.
        Object[] lockParam = new Object[4];
        lockParam[0] = baseQty;
        lockParam[1] = qty;
        lockParam[2] = qty2nd;
        lockParam[3] = invId;
        return lockParam;
    }

    /**
     * 根据对象构建参数
     *
     * @param balColMap       数据库字段映射Map
     * @param tbLockFieldList 数据库锁定字段列表
     * @param opObj           opObj
     * @return {@link Object[]}
     */
    private static Object[] buildParamByObj(Map<String, String> balColMap, List<String> tbLockFieldList, DynamicObject opObj) {
        return buildOutLockStockParam(balColMap, tbLockFieldList.size(), opObj.getBigDecimal("baseqty"), opObj.getBigDecimal("qty"),
                opObj.getBigDecimal("qty2nd"), opObj.getLong("invid"));
    }

    /**
     * Passes false as isRollBack to unReplace, so aggregate lock restores come back in the
     * returned list for the caller to run.
     */
    public static List<Object[]> unReserveRecordReplace(Set<Object> billIds, String entityNumber, DBRoute dbRoute, boolean isRollBack) {
        return unReplace(billIds, entityNumber, dbRoute, false);
    }

    /**
     * Reverses transfers of the given bills. Only transfers whose new record still holds exactly
     * the transferred base are taken, found by joining transfers to records on id and base amount.
     * If the first selected transfer is already marked deleted, the lock deduction is redone
     * instead. Otherwise quantities and locks are reversed, transfers marked deleted and new
     * records zeroed and marked deleted; deferred aggregate restores or null are returned.
     */
    private static List<Object[]> unReplace(Set<Object> billIds, String entityNumber, DBRoute dbRoute, boolean isRollBack) {
        String algoKey = "kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper.unReplace";
        Set<Long> transIds = new HashSet<>(billIds.size());
        DataSet transData = QueryServiceHelper.queryDataSet(algoKey, "msmod_reservetrans",
                "id,afrecordid,replacebaseqty", new QFilter("billid", "in", billIds).toArray(), null);
        // Reads afrecordid from a copy of the DataSet so transData can still be read by the join
        // below.
        Set<Long> reserveIds = getReserveIdByTrans(billIds, transData);
        DataSet reserveData = QueryServiceHelper.queryDataSet(algoKey, "msmod_reserve_record",
                "id as reserveId,base_qty", new QFilter("id", "in", reserveIds).toArray(),
                null);
        // Inner join on both record id and base amount; a new record whose quantity changed after
        // the move drops out and its transfer is left as it is.
        DataSet transIdData = transData.join(reserveData, JoinType.INNER).on("afrecordid", "reserveId")
                .on("replacebaseqty", "base_qty").select(new String[]{"id"}).finish();
        while (transIdData.hasNext()) {
            Row row = transIdData.next();
            transIds.add(row.getLong("id"));
        }
        transIdData.close();
        if (transIds.isEmpty()) {
            return null;
        }
        QFilter idF = new QFilter("id", "in", transIds);
        // The second filter limits transfers to those made for this entity.
        QFilter formIdF = new QFilter("transbill", "=", entityNumber);
        DynamicObjectCollection reserveReplaceCols = QueryServiceHelper.query("msmod_reservetrans",
                "bfrecordid,afrecordid,billentryid," + "intotalbaseqty,outtotalbaseqty,baltablename,replacebaseqty,replaceqty,replaceqty2nd,invid,deletestatus"
                        + ",transbill,billid,billno,billentryseq", new QFilter[]{idF, formIdF});
        if (reserveReplaceCols.isEmpty()) {
            return null;
        }
        // Only the first row's deletestatus is checked; it decides the path for all rows.
        if (reserveReplaceCols.get(0).getBoolean("deletestatus")) {
            return dealRedoUnReplace(dbRoute, reserveReplaceCols);
        }
        Map<Long, Long> reserveIdsMap = new HashMap<>(reserveReplaceCols.size());
        Map<Long, DynamicObject> bfObjMap = new HashMap<>(reserveReplaceCols.size());
        for (DynamicObject reserveReplace : reserveReplaceCols) {
            // If one original fed several transfers, the later row replaces the earlier in
            // bfObjMap while both new records stay in reserveIdsMap.
            reserveIdsMap.put(reserveReplace.getLong("afrecordid"), reserveReplace.getLong("bfrecordid"));
            bfObjMap.put(reserveReplace.getLong("bfrecordid"), reserveReplace);
        }
        // Runs before the status updates below, so the queries inside still see the new records'
        // current quantities.
        List<Object[]> result = handleBalAndReserveRecord(bfObjMap, reserveIdsMap, dbRoute, isRollBack);
        //标记转移状态为已删除
        String updateTransSql = "update t_msmod_reservetrans set fdeletestatus = '1' where fid = ?";
        List<Object[]> transParamList = new ArrayList<>(transIds.size());
        for (Long transId : transIds) {
            transParamList.add(new Object[]{transId});
        }
        if (transParamList.size() > 0) {
            DB.executeBatch(dbRoute, updateTransSql, BalanceHelper.sortSqlParamList(transParamList));
        }
        //转移标记状态为已删除,预留记录数量清零
        String updateRecordSql = "update t_msmod_reserverecord set fdeletestatus = '1',f_base_qty = ?,f_qty=?,f_qty2nd=? " + "where fid = ?";
        // New records are kept but set to zero amounts and flagged deleted.
        List<Object[]> recordParamList = new ArrayList<>(billIds.size());
        for (Object recordId : reserveIdsMap.keySet()) {
            recordParamList.add(new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, recordId});
        }
        if (transParamList.size() > 0) {
            DB.executeBatch(dbRoute, updateRecordSql, BalanceHelper.sortSqlParamList(recordParamList));
        }
        return result;
    }

    /**
     * Collects afrecordid values from a copy of the transfer data; billIds sizes the set only.
     */
    private static Set<Long> getReserveIdByTrans(Set<Object> billIds, DataSet transData) {
        Set<Long> reserveIds = new HashSet<>(billIds.size());
        DataSet copyData = transData.copy();
        while (copyData.hasNext()) {
            Row row = copyData.next();
            reserveIds.add(row.getLong("afrecordid"));
        }
        return reserveIds;
    }

    /**
     * Used when the transfers are already flagged deleted: lowers locks by the transferred amounts
     * again and returns, per table, the opposite '+' statement with the same params so the caller
     * can raise them back. Aggregate-table transfers lower the aggregate lock directly; others
     * also lower the aggregate row mapped through getAggInvMap when aggregate reserve is
     * initialised.
     */
    private static List<Object[]> dealRedoUnReplace(DBRoute dbRoute, DynamicObjectCollection reserveReplaceCols) {
        //转移记录已标记删除时，重做锁库数量的扣减
        List<Object[]> result = new ArrayList<>(8);
        Map<Long, Object[]> paramsMap = new HashMap<>(16);
        Map<Long, Object[]> aggParamsMap = new HashMap<>(16);
        Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
        boolean isAggInit = (boolean) aggregateCfg.get("isAggregateInit");
        List<String> aggregateField = (List<String>) aggregateCfg.get("aggregateField");
        String balTableName = "";
        Set<Long> invIdSet = new HashSet<>(reserveReplaceCols.size());
        // The table name is taken from the last non-aggregate transfer, and all non-aggregate
        // params are applied to that one table.
        for (DynamicObject obj : reserveReplaceCols) {
            if (!"t_msmod_reserveaggregate".equals(obj.getString("baltablename"))) {
                balTableName = obj.getString("baltablename");
                invIdSet.add(obj.getLong("invid"));
            }
        }
        // Aggregate ids are looked up against the im_inv_realbalance entity for every
        // non-aggregate balance id.
        Map<Long, Long> aggInvMap = getAggInvMap("im_inv_realbalance", invIdSet, null);
        for (DynamicObject obj : reserveReplaceCols) {
            BigDecimal baseQty = obj.getBigDecimal("replacebaseqty");
            BigDecimal qty = obj.getBigDecimal("replaceqty");
            BigDecimal qty2nd = obj.getBigDecimal("replaceqty2nd");
            if ("t_msmod_reserveaggregate".equals(obj.getString("baltablename"))) {
                long invId = obj.getLong("invid");
                BigDecimal aggQty = aggregateField.contains("unit") ? qty : BigDecimal.ZERO;
                BigDecimal aggQty2nd = aggregateField.contains("unit2nd") ? qty2nd : BigDecimal.ZERO;
                Object[] param = getParam(aggParamsMap, baseQty, aggQty, aggQty2nd, invId);
                aggParamsMap.put(invId, param);
            } else {
                long invId = obj.getLong("invid");
                Object[] param = getParam(paramsMap, baseQty, qty, qty2nd, invId);
                paramsMap.put(invId, param);
                if (isAggInit && aggInvMap != null && aggInvMap.get(invId) != null) {
                    // 累加总量
                    long aggId = aggInvMap.get(invId);
                    BigDecimal aggQty = aggregateField.contains("unit") ? qty : BigDecimal.ZERO;
                    BigDecimal aggQty2nd = aggregateField.contains("unit2nd") ? qty2nd : BigDecimal.ZERO;
                    Object[] aggParam = getParam(aggParamsMap, baseQty, aggQty, aggQty2nd, aggId);
                    aggParamsMap.put(aggId, aggParam);
                }
            }
        }
        if (paramsMap.size() > 0) {
            String lockQtySql = StringUtils.join(
                    new String[]{"update ", balTableName, "_a " + "set flockbaseqty =flockbaseqty-?, flockqty =flockqty-?,flockqty2nd =flockqty2nd-?"
                            + " where fid=?"});
            executeBatchRecordSql(paramsMap, lockQtySql, dbRoute);
            //返回用于恢复锁库数量的SQL及参数
            result.add(new Object[]{dbRoute, StringUtils.join(
                    new String[]{"update ", balTableName, "_a " + "set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+?"
                            + " where fid=?"}), paramsMap});

        }
        if (aggParamsMap.size() > 0) {
            String lockAggQtySql = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty-?, flockqty =flockqty-?,flockqty2nd =flockqty2nd-?"
                    + " where fid=?";
            executeBatchRecordSql(aggParamsMap, lockAggQtySql, dbRoute);
            result.add(new Object[]{dbRoute, "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+?"
                    + " where fid=?", aggParamsMap});
        }
        return result;
    }

    /**
     * Adds into the existing array for invId or builds a new one; callers put the returned array
     * back under the same key.
     */
    private static Object[] getParam(Map<Long, Object[]> paramsMap, BigDecimal baseQty, BigDecimal qty, BigDecimal qty2nd, long invId) {
        Object[] oldParam = paramsMap.get(invId);
        if (oldParam == null) {
            oldParam = buildQtyParam(baseQty, qty, qty2nd, invId);
        } else {
            oldParam[0] = ((BigDecimal) oldParam[0]).add(baseQty);
            oldParam[1] = ((BigDecimal) oldParam[1]).add(qty);
            oldParam[2] = ((BigDecimal) oldParam[2]).add(qty2nd);
        }
        return oldParam;
    }

    /**
     * Selects every field of the op entity plus id, so callers can read any op column by name.
     */
    public static String getOpSelectCols() {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("msmod_reservereplace_op");
        Map<String, IDataEntityProperty> dataMap = mainEntityType.getFields();
        StringBuilder selectColSb = new StringBuilder();
        for (String field : dataMap.keySet()) {
            selectColSb.append(field).append(',');
        }
        //选择id
        selectColSb.append("id");
        return selectColSb.toString();
    }


    /**
     * Returns the input as is when null or empty; otherwise the ids
     * ReserveServiceCfgFilterHelper.canReserveBillIds accepts for this service, bill and
     * operation. Ids must be Long, or toArray throws ArrayStoreException.
     */
    public static Set<Object> getReserveReplaceRealIdSet(String serviceName, String billName, Set<Object> billIdSet, String opName) {
        try (TraceSpan batchSpan = Tracer.create("ReserveReplaceService", "getReserveReplaceRealIdList")) {
            if (billIdSet == null || billIdSet.size() == 0) {
                return billIdSet;
            }
            Set<Object> realBillSet = new HashSet<>(billIdSet.size());
            Long[] idsArr = billIdSet.toArray(new Long[billIdSet.size()]);
            List<Object> objects = ReserveServiceCfgFilterHelper.canReserveBillIds(serviceName, idsArr, billName, opName);
            realBillSet.addAll(objects);
            return realBillSet;
        }
    }

    /**
     * Log object for a record moved onto a balance row: id from the row, bill fields from the
     * model, bal fields and amounts as passed.
     */
    public static DynamicObject buildRecord4Log(String entityNumber, Row row, long entryId, ReserveReplaceBalRecordModel replaceBalRecordModel, BigDecimal actReplaceBaseQty,
            BigDecimal actReplaceQty, BigDecimal actReplaceQty2nd, String balName, long balId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
        record.set("id", row.getLong("id"));
        record.set("bill_obj", entityNumber);
        record.set("bill_no", replaceBalRecordModel.getBillNo());
        record.set("bill_id", replaceBalRecordModel.getBillId());
        record.set("billentry_id", entryId);
        record.set("billentry_seq", replaceBalRecordModel.getBillEntrySeq());
        record.set("bal_obj", balName);
        record.set("bal_id", balId);
        record.set("base_qty", actReplaceBaseQty);
        record.set("qty", actReplaceQty);
        record.set("qty2nd", actReplaceQty2nd);
        return record;
    }

    /**
     * Builds the 23 positional values for the op-row insert in addReserveReplaceOpBySql, in its
     * column order. The row is an 'in' row with status ONCOMMIT, record and aggregate ids 0, and
     * the base amount used both as base and as total. Example: index 13 fills fbaseqty, 14
     * ftotalbaseqty, 15 fqty.
     */
    static Object[] buildReserveReplaceOpParams(String entityNumber, BalanceTB balanceTB, Map<String, String> balColMap, long userId, Date date, boolean hasBillNo, Row row) {
        long entryId = row.getLong("entryid");
        BigDecimal baseQty = row.getBigDecimal(balColMap.get("baseqty"));
        Object[] params = new Object[23];
        params[0] = 0L;
        params[1] = entityNumber;
        //实体单据ID
        params[2] = row.getLong("billid");
        //操作状态
        params[3] = ReplaceOpStatusEnum.ONCOMMIT;
        // 'in' is the flag dealReserveReplace and rollBackNotPredict test to tell in rows from out
        // rows.
        params[4] = "in";
        params[5] = hasBillNo ? row.getString("BILLNO") : "";
        params[6] = hasBillNo ? row.getLong("ENTRYSEQ") : 0L;
        params[7] = entryId;
        params[8] = balanceTB.getName();
        params[9] = balanceTB.getTb();
        params[10] = row.getLong("id");
        params[11] = 0L;
        params[12] = 0L;
        params[13] = baseQty;
        params[14] = baseQty;
        // 没有配置数量字段时取0，避免取空字段名报错
        params[15] = balColMap.get("qty") != null ? row.getBigDecimal(balColMap.get("qty")) : BigDecimal.ZERO;
        params[16] = balColMap.get("qty2nd") != null ? row.getBigDecimal(balColMap.get("qty2nd")) : BigDecimal.ZERO;
        params[17] = userId;
        params[18] = date;
        params[19] = row.getLong(balColMap.get("materiel"));
        params[20] = row.getLong(balColMap.get("baseunit"));
        // 没有配置单位字段时取0，避免取空字段名报错
        params[21] = balColMap.get("unit") != null ? row.getLong(balColMap.get("unit")) : 0L;
        params[22] = balColMap.get("unit2nd") != null ? row.getLong(balColMap.get("unit2nd")) : 0L;
        return params;
    }

    /**
     * Inserts all rows in one batch on the scm route; each array must follow the column order
     * listed in the statement.
     */
    static int[] addReserveReplaceOpBySql(List<Object[]> paramList) {
        String insertSql = "INSERT INTO t_msmod_reservereplace_op (fid, fbillobj, fbillid, fopstatus, foutorinflag, fbillno, fbillentryseq, fbill_entry_id,"
                + "fbalancename,fbaltablename,finvid," + "frecordid,faggregateid," + "fbaseqty,ftotalbaseqty, fqty, fqty2nd," + "fcreater_id, fcreate_date,"
                + "fmaterial,fbaseunit, funit, funit2nd) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        return DB.executeBatch(DBRoute.of("scm"), insertSql, paramList);
    }

    /**
     * 保存在途转在途预留转移数据<br>
     *
     * @param entityNumber 实体标识
     * @param billIdSet    单据id
     */
    private static void dealInTransit2InTransitData(String entityNumber, Set<Object> billIdSet) {
        // 获取预留转移配置 库存字段配置
        ColsMap colsMap = ColsMapHelper.findBillColMap(entityNumber, "msmod_std_inv_field");
        // Moves predicted-inbound reservations from the directly upstream bill rows to the rows of
        // these in-transit bills. Each target row's quantities are handed to the source's records
        // oldest first; new records point at the target bill, transfer rows link them, and
        // originals are lowered by SQL. All writes share one transaction, rolled back and logged
        // on failure without rethrowing. Without a column mapping or upstream links nothing is
        // done.
        if (colsMap == null) {
            log.error("实体标识{}没有和预留供应模型对应的预留映射配置", entityNumber);
            return;
        }
        Map<String, String> balColMap = colsMap.getBalColMap();
        // 获取botp记录
        Map<Long, List<BFRow>> dirtSourceBills = BFTrackerServiceHelper.findDirtSourceBills(entityNumber,
                billIdSet.toArray(new Long[billIdSet.size()]));
        if (dirtSourceBills == null || dirtSourceBills.isEmpty()) {
            log.info("实体标识{}单据id：{}没有找到直接上游单据信息", entityNumber, billIdSet);
            return;
        }
        // tarBillIdSetMap maps target bill id to its source ids; srcBillEntryIdMap maps source id
        // to target entry id, the later link winning when one source feeds several targets.
        Map<Long, Set<Long>> tarBillIdSetMap = new HashMap<>(billIdSet.size());
        // 源单分录id与目标单分录id的对应关系
        Map<Long, Long> srcBillEntryIdMap = new HashMap<>(billIdSet.size());
        // Entry-level or bill-level linking is detected per side from any row whose entry id
        // differs from its bill id; one such row sets the flag for all.
        boolean tarIsEntry = false;
        boolean srcIsEntry = false;
        // 目标单据，源单据
        for (Map.Entry<Long, List<BFRow>> entry : dirtSourceBills.entrySet()) {
            Long tarBillId = entry.getKey();
            List<BFRow> sourceBills = entry.getValue();
            Set<Long> srcEntryIdSet = new HashSet<>(sourceBills.size());
            for (BFRow sourceBill : sourceBills) {
                BFRowId srcRowId = sourceBill.getSId();
                BFRowId tarRowId = sourceBill.getId();
                Long billId = tarRowId.getBillId();
                Long tarEntryId = tarRowId.getEntryId();
                //判断目标单据是单据级传递还是单据体传递
                if (!Objects.equals(billId, tarEntryId)) {
                    tarIsEntry = true;
                }
                Long srcEntryId = srcRowId.getEntryId();
                Long srcBillId = srcRowId.getBillId();
                //判断源单据是单据级传递还是单据体传递
                if (!Objects.equals(srcEntryId, srcBillId)) {
                    srcIsEntry = true;
                }
                srcEntryIdSet.add(srcEntryId);
                srcBillEntryIdMap.put(srcEntryId, tarEntryId);
            }
            tarBillIdSetMap.put(tarBillId, srcEntryIdSet);
        }

        // 所有的源单据id集合
        Set<Long> allSrcEntryIdSet = tarBillIdSetMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // 预留记录中的需求和供应字段
        Set<String> billModelFieldSet = getReserveRecordSupplyAndDemandField();
        // 获取上游单据的预计入预留记录
        Map<Long, List<DynamicObject>> reserveRecordMap = getInTransitSrcRecord(entityNumber, srcIsEntry, allSrcEntryIdSet, billModelFieldSet);
        // No predicted records on the sources ends the move here.
        if (reserveRecordMap.isEmpty()) {
            log.info("实体标识{}单据id：{}没有找到按单据分录={}的来源单据信息为{}的预留记录", entityNumber, billIdSet, srcIsEntry, allSrcEntryIdSet);
            return;
        }

        // 按照目标单据id分组预留记录
        Map<Long, List<DynamicObject>> tarBillIdReserveRecordMap = new HashMap<>(tarBillIdSetMap.size());
        // reserveRecordCount counts a source's records once per target linked to it; each source
        // key in reserveRecordMap is linked to some target, so the count covers every record the
        // allocation loop can process.
        int reserveRecordCount = 0;
        // 遍历目标单
        for (Map.Entry<Long, Set<Long>> entry : tarBillIdSetMap.entrySet()) {
            Long tarBillId = entry.getKey();
            Set<Long> srcEntryIdSet = entry.getValue();
            for (Long srcEntryId : srcEntryIdSet) {
                // 取出与当前单据分录相关联的对象
                List<DynamicObject> reserveRecordList = reserveRecordMap.get(srcEntryId);
                if (reserveRecordList != null) {
                    reserveRecordCount += reserveRecordList.size();
                    List<DynamicObject> recordList = tarBillIdReserveRecordMap.computeIfAbsent(tarBillId, k -> new ArrayList<>());
                    recordList.addAll(reserveRecordList);
                }
            }
        }

        // 获取目标单据信息
        Map<Long, DynamicObject> billInfoMap = getInTransitTarBillInfo(entityNumber, billIdSet, balColMap, tarIsEntry);

        // Expiry is looked up by target entry ids when the bill maps billentry, else by the bill
        // ids.
        String billEntryKey = balColMap.get("billentry");
        List<Long> billIds = new ArrayList<>(billIdSet.size());
        if (billEntryKey != null) {
            for (DynamicObject billInfo : billInfoMap.values()) {
                billIds.add(billInfo.getLong("billentry.id"));
            }
        } else {
            billIds = billIdSet.stream().map(id -> (Long) id).collect(Collectors.toList());
        }
        // 获取有效期
        Map<Long, Integer> entryIdExpireDateMap = getInventoryExpireMap(entityNumber, billIds);

        // Lists and the id block are sized by reserveRecordCount; ids[i] is used for each
        // processed record in turn.
        List<DynamicObject> transRecordList = new ArrayList<>(reserveRecordCount);
        List<DynamicObject> newRecordList = new ArrayList<>(reserveRecordCount);
        List<DynamicObject> opLogList = new ArrayList<>(reserveRecordCount);
        Map<Long, Object[]> reserveParamsMap = new HashMap<>(reserveRecordCount);
        long[] ids = DB.genLongIds("t_msmod_reserverecord", reserveRecordCount);
        ConvRateContext convRate = new ConvRateContext();
        Date date = new Date();
        long userId = RequestContext.get().getCurrUserId();

        int i = 0;
        // The loop runs by source id, so the target quantities restart at the full target amount
        // for each source linked to it.
        for (Map.Entry<Long, List<DynamicObject>> reserveRecordEntry : reserveRecordMap.entrySet()) {
            Long srcId = reserveRecordEntry.getKey();
            List<DynamicObject> reserveRecords = reserveRecordEntry.getValue();
            // 目标单据分录id
            Long tarBillEntryId = srcBillEntryIdMap.get(srcId);
            // Target info is keyed by entry id or bill id, matching the level detected above.
            DynamicObject tarBillInfo = billInfoMap.get(tarBillEntryId);

            // The guarded getters turn a missing target or key into zero; a zero remaining base
            // then breaks the loop below before any record is built.
            BigDecimal tarBaseQty = getInTransitBillBigDecimal(tarBillInfo, "baseqty");
            BigDecimal tarQty = getInTransitBillBigDecimal(tarBillInfo, "qty");
            BigDecimal tarQty2nd = getInTransitBillBigDecimal(tarBillInfo, "qty2nd");

            long materialId = getInTransitBillLong(tarBillInfo, "materiel");
            long tarBaseUnitId = getInTransitBillLong(tarBillInfo, "baseunit");
            long tarUnitId = getInTransitBillLong(tarBillInfo, "unit");
            long tarUnit2ndId = getInTransitBillLong(tarBillInfo, "unit2nd");

            //记录单据剩余数量，用来分配预留记录
            BigDecimal remainBaseQty = tarBaseQty;
            BigDecimal remainQty2nd = tarQty2nd;
            BigDecimal remainQty = tarQty;

            // 按创建时间顺序排序预留记录   确保先分配给最早创建的预留记录
            reserveRecords.sort(Comparator.comparing(r -> r.getDate("create_date")));
            // Worked example of the allocation: target base 10 with records of 4 and 8 → the first
            // moves 4 (6 left), the second is larger and moves 6 (0 left), and any next record
            // stops the loop.
            for (DynamicObject oldReserveRecord : reserveRecords) {
                // 获取源预留记录基本数量 基本单位id
                BigDecimal reserveRecordBaseQty = oldReserveRecord.getBigDecimal("base_qty");
                BigDecimal reserveRecordQty = oldReserveRecord.getBigDecimal("qty");
                BigDecimal reserveRecordQty2nd = oldReserveRecord.getBigDecimal("qty2nd");
                long reserveRecordMaterial = oldReserveRecord.getLong("s_materiel");
                long reserveRecordUnit = oldReserveRecord.getLong("s_unit");
                long reserveRecordBaseUnit = oldReserveRecord.getLong("s_baseunit");
                long reserveRecordUnit2nd = oldReserveRecord.getLong("s_unit2nd");
                long reserveRecordId = oldReserveRecord.getLong("id");
                if (remainBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                    // 单据剩余数量为0
                    break;
                }
                // Records with no base left are skipped and take no id.
                if (reserveRecordBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // 预留转移记录
                DynamicObject reserveTrans = createInTransitReserveTrans(entityNumber, date, userId, tarBillInfo, reserveRecordId, ids[i]);
                // Transfer and new record both use ids[i]; i advances only after a record is
                // processed.
                transRecordList.add(reserveTrans);
                // 根据原预留记录创建新的预计入预留
                DynamicObject newReserveRecord = createInTransitNewReserveRecord(oldReserveRecord, tarBillInfo, entityNumber, entryIdExpireDateMap, userId, date, billModelFieldSet);

                // 原预留记录的日志对象
                DynamicObject oldReserveRecord4Log = createInTransitReserveRecord4Log(oldReserveRecord);

                // A smaller record moves in full: main is its base converted with the target's
                // units, and second is capped by what the target has left.
                if (reserveRecordBaseQty.compareTo(remainBaseQty) < 0) {
                    // 当前预留记录基本数量小于剩余单据基本数量
                    reserveTrans.set("replacebaseqty", reserveRecordBaseQty);
                    reserveTrans.set("replaceqty", reserveRecordQty);
                    reserveTrans.set("replaceqty2nd", reserveRecordQty2nd);
                    newReserveRecord.set("id", ids[i]);
                    BigDecimal newRecordQty = convRate.getSrcQty(reserveRecordBaseQty, materialId, tarUnitId, tarBaseUnitId);
                    BigDecimal newRecordQty2nd = reserveRecordQty2nd.min(remainQty2nd);
                    newReserveRecord.set("base_qty", reserveRecordBaseQty);
                    newReserveRecord.set("qty", newRecordQty);
                    newReserveRecord.set("qty2nd", newRecordQty2nd);
                    remainBaseQty = remainBaseQty.subtract(reserveRecordBaseQty);
                    remainQty2nd = remainQty2nd.subtract(newRecordQty2nd);
                    remainQty = remainQty.subtract(newRecordQty);
                } else if (reserveRecordBaseQty.compareTo(remainBaseQty) == 0) {
                    // 当前预留记录基本数量等于剩余单据基本数量
                    reserveTrans.set("replacebaseqty", reserveRecordBaseQty);
                    // Equal amounts: the new record takes the target's remaining main amount, and
                    // everything left on the target drops to zero.
                    reserveTrans.set("replaceqty", reserveRecordQty);
                    reserveTrans.set("replaceqty2nd", reserveRecordQty2nd);
                    newReserveRecord.set("id", ids[i]);
                    newReserveRecord.set("base_qty", reserveRecordBaseQty);
                    newReserveRecord.set("qty", remainQty);
                    BigDecimal newRecordQty2nd = reserveRecordQty2nd.min(remainQty2nd);
                    newReserveRecord.set("qty2nd", newRecordQty2nd);
                    remainBaseQty = BigDecimal.ZERO;
                    remainQty2nd = BigDecimal.ZERO;
                    remainQty = BigDecimal.ZERO;
                } else {
                    // 当前预留记录基本数量大于剩余单据基本数量
                    reserveTrans.set("replacebaseqty", remainBaseQty);
                    // A larger record moves only the remaining target base; the transfer's main
                    // amount is converted with the record's own units, while the new record takes
                    // the target's remaining main amount.
                    BigDecimal qty = convRate.getSrcQty(remainBaseQty, reserveRecordMaterial, reserveRecordUnit, reserveRecordBaseUnit);
                    reserveTrans.set("replaceqty", qty);

                    BigDecimal replaceQty2nd = reserveRecordQty2nd.min(remainQty2nd);
                    reserveTrans.set("replaceqty2nd", replaceQty2nd);
                    newReserveRecord.set("id", ids[i]);
                    newReserveRecord.set("base_qty", remainBaseQty);
                    newReserveRecord.set("qty", remainQty);
                    BigDecimal newRecordQty2nd = reserveRecordQty2nd.min(remainQty2nd);
                    newReserveRecord.set("qty2nd", newRecordQty2nd);
                    remainBaseQty = BigDecimal.ZERO;
                    remainQty2nd = BigDecimal.ZERO;
                    remainQty = BigDecimal.ZERO;
                }
                // Zero units override the amounts: no record unit zeroes the transfer main, no
                // record second unit zeroes the transfer second, no target unit zeroes the new
                // main.
                if (0 == reserveRecordUnit) {
                    reserveTrans.set("replaceqty", BigDecimal.ZERO);
                }
                if (0 == reserveRecordUnit2nd) {
                    reserveTrans.set("replaceqty2nd", BigDecimal.ZERO);
                }
                if (0 == tarUnitId) {
                    newReserveRecord.set("qty", BigDecimal.ZERO);
                }
                // No target second unit zeroes the new record's second amount and recomputes the
                // transfer's second in proportion at scale 10. Example: record second 5, base 8,
                // moved base 6 → 5 × 6 / 8 = 3.75.
                if (0 == tarUnit2ndId) {
                    newReserveRecord.set("qty2nd", BigDecimal.ZERO);
                    //按照比例计算替换预留辅量
                    reserveTrans.set("replaceqty2nd", reserveRecordQty2nd.multiply(reserveTrans.getBigDecimal("replacebaseqty")).divide(reserveRecordBaseQty, 10, RoundingMode.HALF_UP));
                }
                // The new record is queued; the original is lowered later by the transfer amounts.
                newRecordList.add(newReserveRecord);

                // 日志记录原预留扣减的数量
                oldReserveRecord4Log.set("base_qty", reserveTrans.getBigDecimal("replacebaseqty").negate());
                oldReserveRecord4Log.set("qty", reserveTrans.getBigDecimal("replaceqty").negate());
                oldReserveRecord4Log.set("qty2nd", reserveTrans.getBigDecimal("replaceqty2nd").negate());
                // 原预留记录扣减数量
                buildLockQtyParamForUnAudit(reserveParamsMap, reserveTrans.getBigDecimal("replacebaseqty"),
                        reserveTrans.getBigDecimal("replaceqty"), reserveTrans.getBigDecimal("replaceqty2nd"),
                        reserveRecordId);
                // reserveParamsMap sums transfer amounts per original id, so two moves from one
                // original become a single update row.
                opLogList.add(oldReserveRecord4Log);
                i++;
            }
        }
        // 保存生成新的预留记录
        TXHandle tx = TX.required("dealInTransit2InTransitData");
        // Writes run in order new records, transfers, then the subtraction from originals; the op
        // type is set to replacein and replaceout just before each log call.
        try {
            // 保存预留记录
            if (!newRecordList.isEmpty()) {
                SaveServiceHelper.save(newRecordList.toArray(new DynamicObject[0]));
                //记录预留操作日志
                ThreadCache.put("ReserveOpType", "replacein");
                ReserveOpLogHelper.createNewLogByRecord(newRecordList, false);
            }
            // 保存预留转移记录
            if (!transRecordList.isEmpty()) {
                SaveServiceHelper.save(transRecordList.toArray(new DynamicObject[0]));
            }
            //更新原预留记录数量
            if (!reserveParamsMap.isEmpty()) {
                // Subtracts from the originals, the reverse of the additions made in
                // unReplaceInTransit.
                String reserveSql = "update t_msmod_reserverecord set " + " f_base_qty = f_base_qty - ? ,f_qty = f_qty - ? ,f_qty2nd = f_qty2nd - "
                        + "? where fid = ?";
                executeBatchRecordSql(reserveParamsMap, reserveSql, new DBRoute("scm"));
                ThreadCache.put("ReserveOpType", "replaceout");
                ReserveOpLogHelper.createNewLogByRecord(opLogList, false);
            }
        } catch (Exception e) {
            // Failure is logged and the transaction marked for rollback; the caller sees no
            // exception.
            log.error("在途转在途预留转移数据库操作发生错误", e);
            tx.markRollback();
        } finally {
            tx.close();
        }
    }

    /**
     * Log object for an original: its own id, bal and bill fields; the negative moved amounts are
     * set by the caller.
     */
    private static DynamicObject createInTransitReserveRecord4Log(DynamicObject oldReserveRecord) {
        DynamicObject oldReserveRecord4Log = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
        oldReserveRecord4Log.set("id", oldReserveRecord.getLong("id"));
        oldReserveRecord4Log.set("bal_id", oldReserveRecord.getLong("bal_id"));
        oldReserveRecord4Log.set("bal_obj", oldReserveRecord.getString("bal_obj"));
        oldReserveRecord4Log.set("bal_entryid", oldReserveRecord.getLong("bal_entryid"));
        oldReserveRecord4Log.set("bill_obj", oldReserveRecord.get("bill_obj"));
        oldReserveRecord4Log.set("bill_id", oldReserveRecord.getLong("bill_id"));
        oldReserveRecord4Log.set("bill_no", oldReserveRecord.getString("bill_no"));
        oldReserveRecord4Log.set("billentry_id", oldReserveRecord.getLong("billentry_id"));
        oldReserveRecord4Log.set("billentry_seq", oldReserveRecord.getLong("billentry_seq"));
        return oldReserveRecord4Log;
    }

    /**
     * Every r_ and s_ field plus reservesource and cansplit; all are queried from the originals
     * and copied into the new in-transit records.
     */
    private static Set<String> getReserveRecordSupplyAndDemandField() {
        Map<String, IDataEntityProperty> allFieldMap = MetadataServiceHelper.getDataEntityType("msmod_reserve_record")
                .getAllFields();
        Set<String> billModelFieldSet = new HashSet<>(16);
        for (String key : allFieldMap.keySet()) {
            if (key.startsWith("r_")) {
                billModelFieldSet.add(key);
            } else if (key.startsWith("s_")) {
                billModelFieldSet.add(key);
            }
        }
        billModelFieldSet.add("reservesource");
        billModelFieldSet.add("cansplit");
        return billModelFieldSet;
    }

    /**
     * Transfer row for an in-transit move: both invid and billid hold the target bill id, and
     * baltablename holds the entity number. Amounts are set by the caller.
     */
    private static DynamicObject createInTransitReserveTrans(String entityNumber, Date date, long userId, DynamicObject tarBillInfo,
            long oldReserveRecordId, long newReserveRecordId) {
        long tarBillId = tarBillInfo.getLong("id");
        long tarBillEntryId = getInTransitBillLong(tarBillInfo, "billentry.id");
        String tarBillNo = getInTransitBillString(tarBillInfo, "billnum");
        long tarSeq = getInTransitBillLong(tarBillInfo, "seq");

        DynamicObject reserveTrans = BusinessDataServiceHelper.newDynamicObject("msmod_reservetrans");
        reserveTrans.set("transbill", entityNumber);
        reserveTrans.set("bfrecordid", oldReserveRecordId);
        reserveTrans.set("afrecordid", newReserveRecordId);
        reserveTrans.set("transtype", "trans");
        reserveTrans.set("creater", userId);
        reserveTrans.set("createdate", date);
        reserveTrans.set("invid", tarBillId);
        reserveTrans.set("baltablename", entityNumber);
        reserveTrans.set("billno", tarBillNo);
        reserveTrans.set("billentryseq", tarSeq);
        reserveTrans.set("billid", tarBillId);
        reserveTrans.set("billentryid", tarBillEntryId);
        return reserveTrans;
    }

    /**
     * Queries the target bills with every mapped field aliased to its logical key; rows are keyed
     * by billentry.id for entry-level links, else by bill id, so entry-level bills give one map
     * entry per entry row.
     */
    private static Map<Long, DynamicObject> getInTransitTarBillInfo(String entityNumber, Set<Object> billIdSet,
            Map<String, String> balColMap, boolean tarIsEntry) {
        String billQueryFields = getInTransitBillQueryFields(balColMap, entityNumber);
        QFilter invFilter = new QFilter("id", "in", billIdSet);
        DynamicObjectCollection invInfoCol = QueryServiceHelper.query("ReserveReplaceHelper:getInTransitTarBillInfo",
                entityNumber, billQueryFields, new QFilter[]{invFilter}, null);
        Map<Long, DynamicObject> billInfoMap = new HashMap<>(invInfoCol.size());
        for (DynamicObject obj : invInfoCol) {
            if (tarIsEntry) {
                billInfoMap.put(obj.getLong("billentry.id"), obj);
            } else {
                billInfoMap.put(obj.getLong("id"), obj);
            }
        }
        return billInfoMap;
    }

    /**
     * Builds the select list: '<column> as <key>,' per mapping, except billentry, which becomes
     * '<entry>.id as billentry.id,' followed by the entry's seq as seq, or '0 as seq' when the
     * entry has no seq property. Example: billentry mapped to E whose seq sits on an entry type
     * gives 'E.id as billentry.id,E.seq as seq,'. The list ends with id.
     */
    private static String getInTransitBillQueryFields(Map<String, String> balColMap, String entityNumber) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // 获取所有分录
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> fieldEntry : balColMap.entrySet()) {
            String key = fieldEntry.getKey();
            String value = fieldEntry.getValue();
            if ("billentry".equals(key)) {
                sb.append(value);
                sb.append(".id");
                sb.append(" as ").append(key).append(".id,");
                //获取分录行号
                EntityType entityType = allEntities.get(value);
                // If the mapped entry name is not among the bill's entities, no seq column is
                // selected and reading seq falls back through the guarded getter.
                if (entityType != null) {
                    DynamicProperty seqProperty = entityType.getProperty("seq");
                    if (seqProperty != null) {
                        // 分录行号
                        IDataEntityType parent = seqProperty.getParent();
                        String seq = seqProperty.getName();
                        if (parent instanceof EntryType) {
                            seq = parent.getName() + "." + seq;
                        }
                        sb.append(seq);
                        sb.append(" as ").append("seq").append(',');
                    } else {
                        // 没有行号字段时置默认值
                        sb.append("0");
                        sb.append(" as ").append("seq").append(',');
                    }
                }
            } else {
                sb.append(value);
                sb.append(" as ").append(key).append(",");
            }
        }
        sb.append("id");
        return sb.toString();
    }

    /**
     * 获取key对应的值，取值出错时返回null
     */
    private static String getInTransitBillString(DynamicObject tarBillInfo, String key) {
        // Returns null when reading the key throws, logging only the key name; the next two
        // getters return 0 and zero in the same case.
        try {
            return tarBillInfo.getString(key);
        } catch (Exception e) {
            log.error("获取key：{}值时报错。", key);
            return null;
        }
    }

    private static long getInTransitBillLong(DynamicObject tarBillInfo, String key) {
        try {
            return tarBillInfo.getLong(key);
        } catch (Exception e) {
            log.error("获取key：{}值时报错。", key);
            return 0L;
        }
    }

    private static BigDecimal getInTransitBillBigDecimal(DynamicObject tarBillInfo, String key) {
        try {
            return tarBillInfo.getBigDecimal(key);
        } catch (Exception e) {
            log.error("获取key：{}值时报错。", key);
            return BigDecimal.ZERO;
        }
    }

    /**
     * Loads predicted records with positive base on the sources, filtering and keying by
     * bal_entryid for entry-level links and by bal_id for bill-level ones, so map keys match the
     * source ids used by the caller. Returns an immutable empty map when nothing is found.
     */
    private static Map<Long, List<DynamicObject>> getInTransitSrcRecord(String entityNumber, boolean isEntryPush,
            Set<Long> allSrcEntryIdSet, Set<String> billModelFieldSet) {
        QFilter qFilter = new QFilter("ispredict", "=", "1");
        qFilter.and("base_qty", ">", BigDecimal.ZERO);
        if (isEntryPush) {
            // 按单据体推单据
            qFilter.and("bal_entryid", "in", allSrcEntryIdSet);
        } else {
            // 按单据推单据
            qFilter.and("bal_id", "in", allSrcEntryIdSet);
        }
        // create_date is selected so the caller can sort each source's records oldest first.
        StringBuilder reserveCols = new StringBuilder("bill_obj,bill_no,bill_id,billentry_id,bill_source,entry_name,billentry_seq,bal_obj,bal_id,bal_entryid,base_qty,qty,qty2nd,reserve_scheme,bal_source,reservemethod,reserveobjtype,reserveobj,id,aggregateid,isweak,create_date");
        for (String billModelField : billModelFieldSet) {
            reserveCols.append(',').append(billModelField);
        }
        DynamicObjectCollection reserveRecordCollection = QueryServiceHelper.query(
                "ReserveReplaceHelper.getSrcBillRecordMap", "msmod_reserve_record", reserveCols.toString(),
                qFilter.toArray(), null);
        if (reserveRecordCollection == null || reserveRecordCollection.isEmpty()) {
            log.info("实体标识{}，上游单据id：{}没有找到预计入预留信息", entityNumber, allSrcEntryIdSet);
            return Collections.emptyMap();
        }
        Map<Long, List<DynamicObject>> reserveRecordMap = new HashMap<>(reserveRecordCollection.size());
        for (DynamicObject reserveRecord : reserveRecordCollection) {
            long balId = reserveRecord.getLong("bal_id");
            long balEntryId = reserveRecord.getLong("bal_entryid");
            if (isEntryPush) {
                List<DynamicObject> reserveRecordList = reserveRecordMap.computeIfAbsent(balEntryId,
                        k -> new ArrayList<>());
                reserveRecordList.add(reserveRecord);
                continue;
            }
            List<DynamicObject> reserveRecordList = reserveRecordMap.computeIfAbsent(balId, k -> new ArrayList<>());
            reserveRecordList.add(reserveRecord);
        }
        return reserveRecordMap;
    }

    /**
     * Copies the fixed fields, r_ and s_ fields, reservesource and cansplit from the original,
     * then overwrites the supply side with the target bill's values: units, lot, warehouse, owner,
     * keeper, project, material, org, bal ids, sequence and number. The record is marked
     * predicted, with aggregate id 0 and balance source 1.
     */
    private static DynamicObject createInTransitNewReserveRecord(DynamicObject reserveRecord, DynamicObject tarBillInfo,
            String entityNumber, Map<Long, Integer> entryIdExpireDateMap, long userId, Date date, Set<String> billModelFieldSet) {
        // 直接复制的值
        DynamicObject newReserveRecord = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
        List<String> itFieldList = new ArrayList<>(reserveFieldList.size());
        itFieldList.addAll(reserveFieldList);
        itFieldList.addAll(billModelFieldSet);
        for (String reserveKey : itFieldList) {
            newReserveRecord.set(reserveKey, reserveRecord.get(reserveKey));
        }
        newReserveRecord.set("creater", userId);
        newReserveRecord.set("create_date", date);
        newReserveRecord.set("updater", userId);
        newReserveRecord.set("updatedate", date);
        newReserveRecord.set("reserveprctype", "2");

        //矫正数据
        long tarBillId = tarBillInfo.getLong("id");
        long tarBillEntryId = getInTransitBillLong(tarBillInfo, "billentry.id");
        String tarBillNo = getInTransitBillString(tarBillInfo, "billnum");
        long tarSeq = getInTransitBillLong(tarBillInfo, "seq");

        Long tarBaseUnitId = getInTransitBillLong(tarBillInfo, "baseunit");
        Long tarUnit2ndId = getInTransitBillLong(tarBillInfo, "unit2nd");
        Long tarUnitId = getInTransitBillLong(tarBillInfo, "unit");
        Long tarAuxPtyId = getInTransitBillLong(tarBillInfo, "auxpty");
        String tarLotNum = getInTransitBillString(tarBillInfo, "lotnum");
        Long tarWarehouse = getInTransitBillLong(tarBillInfo, "warehouse");
        Long tarLocation = getInTransitBillLong(tarBillInfo, "location");
        Long invStatus = getInTransitBillLong(tarBillInfo, "invstatus");
        Long invType = getInTransitBillLong(tarBillInfo, "invtype");
        String ownerType = getInTransitBillString(tarBillInfo, "owner_type");
        Long owner = getInTransitBillLong(tarBillInfo, "owner");
        String keeperType = getInTransitBillString(tarBillInfo, "keeper_type");
        Long keeper = getInTransitBillLong(tarBillInfo, "keeper");
        Long configNo = getInTransitBillLong(tarBillInfo, "configuredcode");
        Long project = getInTransitBillLong(tarBillInfo, "project");
        Long material = getInTransitBillLong(tarBillInfo, "materiel");
        Long org = getInTransitBillLong(tarBillInfo, "org");


        newReserveRecord.set("s_unit", tarUnitId);
        newReserveRecord.set("s_baseunit", tarBaseUnitId);
        newReserveRecord.set("s_unit2nd", tarUnit2ndId);
        newReserveRecord.set("s_auxpty", tarAuxPtyId);
        newReserveRecord.set("s_lotnum", tarLotNum);
        newReserveRecord.set("s_warehouse", tarWarehouse);
        newReserveRecord.set("s_location", tarLocation);
        newReserveRecord.set("s_invstatus", invStatus);
        newReserveRecord.set("s_invtype", invType);
        newReserveRecord.set("s_owner_type", ownerType);
        newReserveRecord.set("s_owner", owner);
        newReserveRecord.set("s_keeper_type", keeperType);
        newReserveRecord.set("s_keeper", keeper);
        newReserveRecord.set("s_configuredcode", configNo);
        newReserveRecord.set("s_project", project);

        newReserveRecord.set("bal_obj", entityNumber);
        newReserveRecord.set("bal_id", tarBillId);
        newReserveRecord.set("bal_entryid", tarBillEntryId);
        newReserveRecord.set("s_entryseq", tarSeq);
        newReserveRecord.set("s_billnum", tarBillNo);
        newReserveRecord.set("s_materiel", material);
        newReserveRecord.set("s_org", org);
        newReserveRecord.set("ispredict", "1");
        newReserveRecord.set("aggregateid", 0L);
        newReserveRecord.set("bal_source", "1");
        // Expiry uses the entry id first and the bill id second, matching the two key kinds
        // getInventoryExpireMap may return.
        Integer expireDay = entryIdExpireDateMap.get(tarBillEntryId) == null ? entryIdExpireDateMap.get(tarBillId) : entryIdExpireDateMap.get(tarBillEntryId);
        newReserveRecord.set("expiredate", null);
        if (expireDay != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, expireDay);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            newReserveRecord.set("expiredate", cal.getTime());
        }
        return newReserveRecord;
    }

    /**
     * 反向撤销在途转在途预留转移<br>
     *
     * @param entityNumber 单据实体标识
     * @param billIds      单据id
     */
    public static void unReplaceInTransit(String entityNumber, Set<Object> billIds) {
        // Reverses in-transit moves of these bills: adds each transfer's amounts back to its
        // original, deletes the new records and the transfer rows, logging originals as
        // replaceunout and deleted records as replaceunin. All writes share one transaction,
        // rolled back and logged on failure without rethrowing.
        DBRoute dbRoute = DBRoute.of("scm");
        QFilter idF = new QFilter("billid", "in", billIds);
        QFilter formIdF = new QFilter("transbill", "=", entityNumber);
        DynamicObjectCollection reserveReplaceCols = QueryServiceHelper.query("msmod_reservetrans",
                "bfrecordid,afrecordid,billentryid," + "replacebaseqty,replaceqty,replaceqty2nd,invid,transbill," + "billid,billno,billentryseq,id",
                new QFilter[]{idF, formIdF});
        if (reserveReplaceCols.isEmpty()) {
            //找不到预留转移信息，直接返回
            log.info("单据标识{}，单据id：{}没有找到预留转移信息", entityNumber, billIds);
            return;
        }

        Map<Long, Object[]> recordParamMap = new HashMap<>(billIds.size());
        Set<Long> recordIdSet = new HashSet<>(reserveReplaceCols.size());
        Set<Long> reserveTransIdSet = new HashSet<>(reserveReplaceCols.size());
        for (DynamicObject reserveReplace : reserveReplaceCols) {
            // One entry per original record; the amounts of every transfer row from the same
            // original are added up.
            recordParamMap.merge(reserveReplace.getLong("bfrecordid"),
                    new Object[]{reserveReplace.getBigDecimal("replacebaseqty"), reserveReplace.getBigDecimal("replaceqty"),
                            reserveReplace.getBigDecimal("replaceqty2nd"), reserveReplace.getLong("bfrecordid")},
                    (sum, add) -> new Object[]{((BigDecimal) sum[0]).add((BigDecimal) add[0]), ((BigDecimal) sum[1]).add((BigDecimal) add[1]),
                            ((BigDecimal) sum[2]).add((BigDecimal) add[2]), sum[3]});
            // New record ids and transfer ids are collected for the deletes below.
            recordIdSet.add(reserveReplace.getLong("afrecordid"));
            reserveTransIdSet.add(reserveReplace.getLong("id"));
        }
        // 查询原预留和新预留，生成还原和删除日志的基本信息
        String selectFields = "id,aggregateid,bal_obj,bal_id,bal_entryid,bill_obj,bill_id,bill_no," + "billentry_id,billentry_seq," + "qty,base_qty,qty2nd,reserve_scheme,isweak,ispredict";
        // Originals and new records are read in one query, then split by which set their id
        // belongs to.
        Set<Long> allRecordIdSet = new HashSet<>(recordIdSet.size() + recordParamMap.size());
        allRecordIdSet.addAll(recordIdSet);
        allRecordIdSet.addAll(recordParamMap.keySet());

        DynamicObjectCollection recordDy = QueryServiceHelper.query("msmod_reserve_record", selectFields,
                new QFilter[]{new QFilter("id", "in", allRecordIdSet)});
        List<DynamicObject> beforeRecordList = new ArrayList<>(recordDy.size());
        List<DynamicObject> afterRecordList = new ArrayList<>(recordDy.size());
        // 遍历预留记录，构建还原前和删除前的记录
        for (DynamicObject record : recordDy) {
            // An id that is both an original and a new record is treated as an original only.
            long id = record.getLong("id");
            Object[] qtyParams = recordParamMap.get(id);
            if (qtyParams != null) {
                // 还原前的记录
                record.set("base_qty", qtyParams[0]);
                // The log copy of an original holds the amount being restored, not its resulting
                // total.
                record.set("qty", qtyParams[1]);
                record.set("qty2nd", qtyParams[2]);
                beforeRecordList.add(record);
            } else if (recordIdSet.contains(id)) {
                // 删除前的记录
                afterRecordList.add(record);
            }
        }

        // The merged arrays are already [base, main, second, id] and go to the update unchanged.
        List<Object[]> recordParamList = new ArrayList<>(recordParamMap.size());
        for (Map.Entry<Long, Object[]> recordInfo : recordParamMap.entrySet()) {
            recordParamList.add(recordInfo.getValue());
        }

        TXHandle tx = TX.required("dealUnReserveReplace");
        try {
            //更新原预留记录数量
            String updateRecordSql = "update t_msmod_reserverecord set " + " f_base_qty = f_base_qty+?," + "f_qty=f_qty + ?,f_qty2nd=f_qty2nd + ? where fid = ?";
            // Adds the summed amounts back to each original in one batch, without the sorting or
            // chunking executeBatchRecordSql applies.
            DB.executeBatch(dbRoute, updateRecordSql, recordParamList);
            ThreadCache.put("ReserveOpType", "replaceunout");
            ReserveOpLogHelper.createNewLogByRecord(beforeRecordList, false);
            QFilter recordFilter = new QFilter("id", "in", recordIdSet);
            //删除新生成的预留
            DeleteServiceHelper.delete("msmod_reserve_record", new QFilter[]{recordFilter}, recordIdSet.size());
            // 生成删除预留记录日志
            ThreadCache.put("ReserveOpType", "replaceunin");
            // Logged with the flag true after the delete, from rows read before it.
            ReserveOpLogHelper.createNewLogByRecord(afterRecordList, true);
            // 删除预留转移记录
            QFilter transFilter = new QFilter("id", "in", reserveTransIdSet);
            DeleteServiceHelper.delete("msmod_reservetrans", new QFilter[]{transFilter},
                    reserveTransIdSet.size());
        } catch (Exception e) {
            log.error("在途转在途预留转移反向发生错误", e);
            tx.markRollback();
        } finally {
            tx.close();
        }
    }
}
