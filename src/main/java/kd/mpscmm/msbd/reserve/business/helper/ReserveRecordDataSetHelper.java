/*
 * Builds a DataSet with one row per reserve record that matches the filters. Each row holds the
 * record's id plus its request (r_) and supply (s_) field values, read from the bills and balances
 * it points to. Row i always belongs to record i of the query, and fillFields relies on this to
 * write cells by index. The r_ pass reads bill_obj/bill_id/billentry_id through the mapping to
 * msmod_std_request_bill. The s_ pass reads bal_obj/bal_id/bal_entryid through the mapping to
 * msmod_std_inv_field. Cells with no mapping or no source row stay null.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;

/**
 * 预留记录业务信息：按预留记录查询需求单据（r_*）和供应（s_*）的业务字段值。
 */
public class ReserveRecordDataSetHelper {

    public ReserveRecordDataSetHelper() {
    }

    /**
     * @param recordFilters 预留记录的过滤条件
     * @return 每条预留记录一行：reserveid 及预留记录的全部 r_*、s_* 字段，没有映射或取不到值时为 null
     */
    public DataSet getReserveRecordInfo(List<QFilter> recordFilters) {
        // Column order is reserveid first, then the record's r_ and s_ fields in metadata order;
        // names.indexOf later gives each cell's position.
        List<String> names = new ArrayList<>(32);
        names.add("reserveid");
        for (String field : MetadataServiceHelper.getDataEntityType("msmod_reserve_record").getFields().keySet()) {
            if (field.startsWith("r_") || field.startsWith("s_")) {
                names.add(field);
            }
        }
        DynamicObjectCollection records = QueryServiceHelper.query("msmod_reserve_record",
            "id,bill_obj,bill_id,billentry_id,bal_obj,bal_id,bal_entryid", recordFilters.toArray(new QFilter[0]));
        List<Object[]> rows = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            Object[] row = new Object[names.size()];
            // Only the id is set here; the two passes below fill the r_ and s_ columns.
            row[0] = record.getLong("id");
            rows.add(row);
        }
        fillFields(records, rows, names, "r_", "bill_obj", "bill_id", "billentry_id", "msmod_std_request_bill");
        fillFields(records, rows, names, "s_", "bal_obj", "bal_id", "bal_entryid", "msmod_std_inv_field");
        return new DataSet(names.toArray(new String[0]), rows);
    }

    /**
     * 按源单到标准模型 target 的映射，把源单（映射到分录字段时为源单分录）的字段值填入 prefix + 标准字段 的列。
     */
    private static void fillFields(DynamicObjectCollection records, List<Object[]> rows, List<String> names,
        String prefix, String objField, String idField, String entryIdField, String target) {
        // Distinct source entities among the records, so each entity is queried once.
        Set<String> entities = new HashSet<>(16);
        for (DynamicObject record : records) {
            if (record.getString(objField) != null) {
                entities.add(record.getString(objField));
            }
        }
        for (Map.Entry<String, ColsMap> colsMap : ColsMapHelper.findBillColMaps(entities, target).entrySet()) {
            String entity = colsMap.getKey();
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
            // 源单字段取别名为预留记录的列名；映射到分录字段时按分录 id 匹配
            List<String> columns = new ArrayList<>(16);
            StringBuilder select = new StringBuilder("id as srcid");
            String entryKey = null;
            for (Map.Entry<String, String> col : colsMap.getValue().getBalColMap().entrySet()) {
                // A standard field becomes a column only if the record has the prefixed field.
                // With the example mapping, materiel -> material selects "material as s_materiel".
                String column = prefix + col.getKey();
                if (names.contains(column)) {
                    columns.add(column);
                    select.append(',').append(col.getValue()).append(" as ").append(column);
                    String head = col.getValue().split("\\.")[0];
                    // A path whose first segment is an entity of the source type reads entry data,
                    // so source rows are then matched per entry as well as per header. Only one
                    // entry key is kept: the last such path found.
                    if (entityType.getAllEntities().containsKey(head)) {
                        entryKey = head;
                    }
                }
            }
            if (entryKey != null) {
                select.append(',').append(entryKey).append(".id as srcentryid");
            }
            // Header ids of the records that point at this entity.
            Set<Long> ids = new HashSet<>(16);
            for (DynamicObject record : records) {
                if (entity.equals(record.getString(objField))) {
                    ids.add(record.getLong(idField));
                }
            }
            Map<String, DynamicObject> srcRows = new HashMap<>(16);
            for (DynamicObject srcRow : QueryServiceHelper.query(entity, select.toString(),
                new QFilter[] {new QFilter("id", "in", ids)})) {
                // The key is the header id, or header id|entry id when entry fields are read: bill
                // 5, entry 7 gives "5|7". Records are looked up with the same key shape below.
                srcRows.put(srcRow.getLong("srcid") + (entryKey == null ? "" : "|" + srcRow.getLong("srcentryid")),
                    srcRow);
            }
            for (int i = 0; i < records.size(); i++) {
                DynamicObject record = records.get(i);
                // Records of another entity get nothing from this pass and keep whatever that
                // entity's pass wrote.
                DynamicObject srcRow = !entity.equals(record.getString(objField)) ? null : srcRows.get(
                    record.getLong(idField) + (entryKey == null ? "" : "|" + record.getLong(entryIdField)));
                if (srcRow != null) {
                    for (String column : columns) {
                        rows.get(i)[names.indexOf(column)] = srcRow.get(column);
                    }
                }
            }
        }
    }
}
