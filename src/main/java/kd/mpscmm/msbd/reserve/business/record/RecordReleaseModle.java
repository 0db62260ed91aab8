/*
 * Works out which reserve records a bill releases and by how much, producing unsaved release
 * records that carry the released quantities. Both public match methods first call
 * getEntryReleaseQty, which reads each entry's base quantity to release and fills entryKey and
 * entryBillMap. Later steps read those fields, so that call must come first. Each bill entry is
 * then mapped to the entries whose records it draws on: itself, or its source entries. Finally,
 * match deducts from those records in priority and time order. Within one match call, the quantity
 * left on a record is tracked across entries, so a record shared by several entries is never
 * released past what it holds.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;

/**
 * 预留释放模型：按释放规则匹配单据要释放的预留记录。<br>
 * 每个单据分录要释放的基本数量取自预留释放映射（msmod_std_release_bill 的 entryentity.baseqty 映射到的分录字段），
 * 依次从该分录（转换释放时为其源单分录）的预留记录中扣减。预留记录的顺序：释放规则分录中释放类型（预留记录的
 * 供应对象标识 bal_obj）的优先级数值小的在前，规则中没有的类型在最后；同一优先级按预留时间先后。
 */
public class RecordReleaseModle {

    /**
     * base_unit, unit, unit2nd and s_materiel are read only for the unit conversion of partial
     * releases.
     */
    private static final String RECORD_FIELDS = "id,aggregateid,bal_obj,bal_id,bal_entryid,bill_obj,bill_id,bill_no,"
        + "billentry_id,billentry_seq,base_qty,qty,qty2nd,reserve_scheme,isweak,ispredict,base_unit,unit,unit2nd,"
        + "s_materiel";

    /** 释放记录带出的预留记录字段，与部分解除的记录相同 */
    private static final String[] SHAPE_FIELDS = {"id", "isweak", "ispredict", "bal_id", "bal_obj", "bal_entryid",
        "bill_obj", "bill_id", "bill_no", "billentry_id", "billentry_seq", "reserve_scheme", "aggregateid"};

    private final String billEntity;

    private final List<Object> billIds;

    private final List<Object> entryIds;

    /**
     * Set by getEntryReleaseQty from the mapped quantity path; matchTransReleaseRecord passes it
     * to the business flow lookup.
     */
    private String entryKey;

    /** 单据分录id -> 所在单据的 id 和单据编号 */
    private final Map<Long, DynamicObject> entryBillMap = new HashMap<>(16);

    private RecordReleaseModle(String billEntity, List<Object> billIds, List<Object> entryIds) {
        this.billEntity = billEntity;
        this.billIds = billIds;
        this.entryIds = entryIds;
    }

    /**
     * @param billEntity 被释放的单据标识
     * @param billIds 单据id
     * @param releaseRule 释放规则，没有规则时为 null（规则分录由匹配方法传入）
     * @param entryIds 分录id，未指定时为 null
     * @return 释放模型
     */
    public static RecordReleaseModle getInstance(String billEntity, List<Object> billIds, DynamicObject releaseRule,
        List<Object> entryIds) {
        return new RecordReleaseModle(billEntity, billIds, entryIds);
    }

    /**
     * 释放单据分录自身的预留记录。
     * @param ruleEntries 释放规则分录（releasetype、priority），可为 null
     * @return 要释放的预留记录，数量为释放数量
     */
    public List<DynamicObject> matchReleaseRecord(DataSet ruleEntries) {
        Map<Long, BigDecimal> entryQtyMap = getEntryReleaseQty();
        Map<Long, Set<Long>> reserveEntryMap = new HashMap<>(entryQtyMap.size());
        for (Long entryId : entryQtyMap.keySet()) {
            // Each entry draws only on reserve records of its own entry id.
            reserveEntryMap.put(entryId, Collections.singleton(entryId));
        }
        // bill_obj limits the records to this bill type, so an entry of another bill type with the
        // same id cannot match.
        return match(entryQtyMap, reserveEntryMap, new QFilter("bill_obj", "=", billEntity), ruleEntries);
    }

    /**
     * 转换释放：按业务流程关联找到单据分录的源单分录，释放源单分录的预留记录。
     * @param ruleEntries 释放规则分录（releasetype、priority），可为 null
     * @return 要释放的预留记录，数量为释放数量
     */
    public List<DynamicObject> matchTransReleaseRecord(DataSet ruleEntries) {
        Map<Long, BigDecimal> entryQtyMap = getEntryReleaseQty();
        Map<Long, Set<Long>> reserveEntryMap = new HashMap<>(entryQtyMap.size());
        // With no entries to release there is no flow lookup, and match then returns an empty
        // list.
        if (!entryQtyMap.isEmpty()) {
            Long[] ids = new Long[billIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = ((Number) billIds.get(i)).longValue();
            }
            List<BFRow> bfRows = BFTrackerServiceHelper.loadSourceRowIds(billEntity, entryKey, ids,
                entryQtyMap.keySet().toArray(new Long[0]), OperateOption.create());
            for (BFRow bfRow : bfRows) {
                // Maps a target entry id to its source entry ids; an entry with no source rows
                // gets no set and releases nothing.
                reserveEntryMap.computeIfAbsent(bfRow.getId().getEntryId(), k -> new HashSet<>())
                    .add(bfRow.getSId().getEntryId());
            }
        }
        // There is no bill_obj filter here, because the source entries belong to another bill
        // type.
        return match(entryQtyMap, reserveEntryMap, null, ruleEntries);
    }

    /** 单据分录id -> 要释放的基本数量，按预留释放映射取 */
    private Map<Long, BigDecimal> getEntryReleaseQty() {
        // Example: the mapping value billentry.baseqty gives entryKey billentry and the select
        // id,billno,billentry.id as entryid,billentry.baseqty as baseqty.
        String qtyField = ColsMapHelper.findReleaseBillColMap(billEntity).getByBalCol("entryentity.baseqty");
        entryKey = qtyField.substring(0, qtyField.indexOf('.'));
        QFilter filter = new QFilter("id", "in", billIds);
        if (entryIds != null) {
            filter.and(entryKey + ".id", "in", entryIds);
        }
        Map<Long, BigDecimal> entryQtyMap = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(billEntity,
            "id,billno," + entryKey + ".id as entryid," + qtyField + " as baseqty", filter.toArray())) {
            // Rows with entry id 0 are skipped. LinkedHashMap keeps the query order, so earlier
            // entries get first claim on shared records.
            if (row.getLong("entryid") != 0) {
                entryQtyMap.put(row.getLong("entryid"), row.getBigDecimal("baseqty"));
                entryBillMap.put(row.getLong("entryid"), row);
            }
        }
        return entryQtyMap;
    }

    /**
     * @param entryQtyMap 单据分录id -> 要释放的基本数量
     * @param reserveEntryMap 单据分录id -> 从哪些分录的预留记录中释放
     * @param recordFilter 预留记录的附加条件，可为 null
     */
    private List<DynamicObject> match(Map<Long, BigDecimal> entryQtyMap, Map<Long, Set<Long>> reserveEntryMap,
        QFilter recordFilter, DataSet ruleEntries) {
        List<DynamicObject> releaseRecords = new ArrayList<>(8);
        Set<Long> reserveEntryIds = new HashSet<>(16);
        reserveEntryMap.values().forEach(reserveEntryIds::addAll);
        // With no entries to draw on, the empty list is returned without querying records.
        if (reserveEntryIds.isEmpty()) {
            return releaseRecords;
        }
        QFilter filter = new QFilter("billentry_id", "in", reserveEntryIds);
        // Records with nothing left are excluded; results come ordered by create_date then id,
        // which is reserve time order.
        filter.and("base_qty", ">", BigDecimal.ZERO);
        List<DynamicObject> records = new ArrayList<>(QueryServiceHelper.query(null, "msmod_reserve_record",
            RECORD_FIELDS, new QFilter[] {filter, recordFilter}, "create_date,id"));
        // Maps release type to priority from the rule entries; types missing from the rules sort
        // last via Integer.MAX_VALUE. Example: {A: 2, B: 1} puts B records first, then A, then the
        // rest.
        Map<String, Integer> priorityMap = new HashMap<>(8);
        if (ruleEntries != null) {
            for (Row row : ruleEntries) {
                if (row.getString("releasetype") != null) {
                    priorityMap.put(row.getString("releasetype"), row.getInteger("priority"));
                }
            }
        }
        // List.sort is stable, so records of the same priority keep the reserve time order.
        records.sort((left, right) -> Integer.compare(
            priorityMap.getOrDefault(left.getString("bal_obj"), Integer.MAX_VALUE),
            priorityMap.getOrDefault(right.getString("bal_obj"), Integer.MAX_VALUE)));

        // 预留记录id -> 尚未释放的 {基本数量, 数量, 辅助数量}，一条记录可被多个分录释放
        Map<Long, BigDecimal[]> leftQtyMap = new HashMap<>(records.size());
        // One conversion context serves the whole match, so each rate is read once.
        ConvRateContext convRateContext = new ConvRateContext();
        for (Map.Entry<Long, BigDecimal> entry : entryQtyMap.entrySet()) {
            BigDecimal releaseQty = entry.getValue();
            // An entry with no source set uses an empty set and skips every record.
            Set<Long> entryReserveIds = reserveEntryMap.getOrDefault(entry.getKey(), Collections.emptySet());
            for (DynamicObject record : records) {
                if (releaseQty.signum() <= 0) {
                    break;
                }
                if (!entryReserveIds.contains(record.getLong("billentry_id"))) {
                    continue;
                }
                // left is created on first use from the record's stored quantities and is shared
                // by every entry that reaches the same record.
                BigDecimal[] left = leftQtyMap.computeIfAbsent(record.getLong("id"), k -> new BigDecimal[] {
                    record.getBigDecimal("base_qty"), record.getBigDecimal("qty"), record.getBigDecimal("qty2nd")});
                // Takes the smaller of what is still wanted and what is left on the record.
                // Example: 25 pcs wanted over records with 10 and 20 left releases 10, then 15,
                // leaving 5 on the second. If the records run out, the rest is not released and no
                // error is raised.
                BigDecimal baseQty = releaseQty.min(left[0]);
                if (baseQty.signum() <= 0) {
                    continue;
                }
                releaseQty = releaseQty.subtract(baseQty);
                DynamicObject releaseRecord = buildReleaseRecord(record, baseQty, left, convRateContext);
                // 释放记录记在被释放的单据分录上（转换释放时预留记录属于源单分录）
                DynamicObject bill = entryBillMap.get(entry.getKey());
                releaseRecord.set("bill_obj", billEntity);
                releaseRecord.set("bill_id", bill.getLong("id"));
                releaseRecord.set("bill_no", bill.getString("billno"));
                releaseRecord.set("billentry_id", entry.getKey());
                releaseRecords.add(releaseRecord);
            }
        }
        return releaseRecords;
    }

    /** 释放记录：带出预留记录的标识字段（单据字段由调用方改为被释放的单据），数量为本次释放的数量，并从 left 中扣减 */
    private static DynamicObject buildReleaseRecord(DynamicObject record, BigDecimal baseQty, BigDecimal[] left,
        ConvRateContext convRateContext) {
        // A full release starts from all quantities still left, so no rounding remainder stays
        // behind.
        BigDecimal qty = left[1];
        BigDecimal qty2nd = left[2];
        // 部分释放时数量和辅助数量按单位换算，不超过尚未释放的数量；全部释放时取尚未释放的数量
        if (baseQty.compareTo(left[0]) < 0) {
            Long material = record.getLong("s_materiel");
            Long baseUnit = record.getLong("base_unit");
            qty = qty.min(convRateContext.getSrcQty(baseQty, material, record.getLong("unit"), baseUnit));
            qty2nd = qty2nd.min(convRateContext.getSrcQty(baseQty, material, record.getLong("unit2nd"), baseUnit));
        }
        // left is the array held in leftQtyMap, so changing it in place is what later entries see.
        left[0] = left[0].subtract(baseQty);
        left[1] = left[1].subtract(qty);
        left[2] = left[2].subtract(qty2nd);
        // A new, unsaved object; saving it is left to the caller.
        DynamicObject releaseRecord = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
        for (String field : SHAPE_FIELDS) {
            releaseRecord.set(field, record.get(field));
        }
        releaseRecord.set("base_qty", baseQty);
        releaseRecord.set("qty", qty);
        releaseRecord.set("qty2nd", qty2nd);
        return releaseRecord;
    }
}
