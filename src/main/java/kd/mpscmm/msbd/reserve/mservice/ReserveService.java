/*
 * Keeps remove-operation marks for reserve records. Building a mark records that the record's
 * reserved quantity was already returned to the balance, and deleting it clears that mark. Both
 * writers group the incoming records by entity name into string ids, then work per entity.
 * Building looks up existing marks first and saves only the missing ones; deleting removes every
 * mark in each group.
 */
package kd.mpscmm.msbd.reserve.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 预留服务：维护预留解除操作记录（msmod_reserve_removeop）。
 * 一条操作记录表示该预留记录的预留量已归还余额，重试解除时不再重复归还。
 * 记录按（预留记录实体标识，预留记录id）区分。
 */
public class ReserveService {

    /**
     * 取已有解除操作记录的预留记录id。
     * @param entityName 预留记录实体标识
     * @param ids 预留记录id
     * @return ids 中已有操作记录的部分，没有时为空集合
     */
    public static Set<String> getRemoveOpRecordDataId(String entityName, List<String> ids) {
        // Marks are keyed by the pair of entity name and id, so a mark stored under another entity
        // name with the same id is not returned.
        QFilter filter = new QFilter("billobj", "=", entityName);
        filter.and("dataid", "in", ids);
        DynamicObjectCollection rows = QueryServiceHelper.query("msmod_reserve_removeop", "dataid", filter.toArray());
        Set<String> dataIds = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            dataIds.add(row.getString("dataid"));
        }
        return dataIds;
    }

    /**
     * 为预留记录生成解除操作记录。已有操作记录的和 id 为 0 的预留记录跳过，可重复调用。
     * @param records 预留记录
     */
    public static void buildRemoveOpRecordByReserveRecord(Collection<DynamicObject> records) {
        // All marks created by one call share this timestamp.
        Date now = new Date();
        List<DynamicObject> removeOps = new ArrayList<>(records.size());
        for (Map.Entry<String, Set<String>> entry : groupIdsByEntity(records).entrySet()) {
            String entityName = entry.getKey();
            // Checking existing marks before creating new ones makes the call repeatable: a second
            // call with the same records saves nothing.
            Set<String> existIds = getRemoveOpRecordDataId(entityName, new ArrayList<>(entry.getValue()));
            for (String id : entry.getValue()) {
                if (existIds.contains(id)) {
                    continue;
                }
                DynamicObject removeOp = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_removeop");
                removeOp.set("billobj", entityName);
                removeOp.set("dataid", id);
                removeOp.set("createdate", now);
                removeOps.add(removeOp);
            }
        }
        // The save runs only when something is new. A call where every record is already marked,
        // or every id is 0, writes nothing.
        if (!removeOps.isEmpty()) {
            SaveServiceHelper.save(removeOps.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除预留记录的解除操作记录，没有时不做任何事。
     * @param records 预留记录
     */
    public static void deleteRemoveOpRecordByReserveRecord(Collection<DynamicObject> records) {
        for (Map.Entry<String, Set<String>> entry : groupIdsByEntity(records).entrySet()) {
            QFilter filter = new QFilter("billobj", "=", entry.getKey());
            filter.and("dataid", "in", entry.getValue());
            DeleteServiceHelper.delete("msmod_reserve_removeop", filter.toArray());
        }
    }

    /**
     * Entity name to record ids as strings, the same way the callers derive them
     * (getDataEntityType().getName(), getString("id")). Records with id 0 are left out.
     */
    private static Map<String, Set<String>> groupIdsByEntity(Collection<DynamicObject> records) {
        // Ids go into a LinkedHashSet, so duplicate records in the input yield a single mark and
        // ids keep their input order.
        Map<String, Set<String>> idsByEntity = new HashMap<>(2);
        for (DynamicObject record : records) {
            // Records with id 0 are skipped here, which leaves them out of both building and
            // deleting.
            if (record.getLong("id") == 0) {
                continue;
            }
            idsByEntity.computeIfAbsent(record.getDataEntityType().getName(), k -> new LinkedHashSet<>())
                .add(record.getString("id"));
        }
        return idsByEntity;
    }
}
