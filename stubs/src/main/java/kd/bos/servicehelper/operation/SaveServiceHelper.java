// Stand-in for the host platform API: saves entity objects (insert or update by pk; entry rows replaced).
package kd.bos.servicehelper.operation;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;

public class SaveServiceHelper {

    /** An object without a pk gets a new one; only the properties loaded or set on an object are written. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DynamicObjectType type = object.getDataEntityType();
            String table = ((EntityType) type).getAlias();
            Object pk = assignPk(object);
            boolean exists = DB.queryDataSet(null, null, "SELECT fid FROM " + table + " WHERE fid = ?",
                new Object[] {pk}).hasNext();
            Map<String, Map<String, Object>> tables = columns(object, type);
            for (Map.Entry<String, Map<String, Object>> entry : tables.entrySet()) {
                String target = entry.getKey().isEmpty() ? table : table + "_" + entry.getKey();
                boolean rowExists = entry.getKey().isEmpty() ? exists : DB.queryDataSet(null, null,
                    "SELECT fid FROM " + target + " WHERE fid = ?", new Object[] {pk}).hasNext();
                write(target, "fid", pk, entry.getValue(), rowExists);
            }
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && object.containsProperty(p.getName())) {
                    EntryType entryType = ((EntryProp) p).getItemType();
                    DB.update(null, "DELETE FROM " + entryType.getAlias() + " WHERE fid = ?", new Object[] {pk});
                    DynamicObjectCollection rows = object.getDynamicObjectCollection(p.getName());
                    for (int i = 0; i < rows.size(); i++) {
                        DynamicObject row = rows.get(i);
                        row.set("seq", i + 1);
                        Map<String, Object> values = columns(row, entryType).get("");
                        values.put("fid", pk);
                        write(entryType.getAlias(), "fentryid", assignPk(row), values, false);
                    }
                }
            }
        }
        return objects;
    }

    private static Object assignPk(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0) {
            pk = DB.genGlobalLongId();
            object.set("id", pk);
        }
        return pk;
    }

    /** Column values of the object's set properties, per table group ("" for the main table, always present). */
    private static Map<String, Map<String, Object>> columns(DynamicObject object, DynamicObjectType type) {
        Map<String, Map<String, Object>> tables = new LinkedHashMap<>();
        tables.put("", new LinkedHashMap<>());
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            String group = property.getTableGroup() == null ? "" : property.getTableGroup();
            Map<String, Object> values = tables.computeIfAbsent(group, g -> new LinkedHashMap<>());
            if (!(property instanceof EntryProp) && !"id".equals(property.getName())
                && object.containsProperty(property.getName())) {
                values.put(property.getAlias(), toColumn(property, object.get(property.getName())));
            }
        }
        return tables;
    }

    private static void write(String table, String key, Object pk, Map<String, Object> values, boolean exists) {
        List<Object> params = new ArrayList<>(values.values());
        if (exists) {
            if (values.isEmpty()) {
                return;
            }
            StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
            int i = 0;
            for (String column : values.keySet()) {
                sql.append(i++ > 0 ? ", " : "").append(column).append(" = ?");
            }
            params.add(pk);
            DB.update(null, sql.append(" WHERE " + key + " = ?").toString(), params.toArray());
        } else {
            StringBuilder columns = new StringBuilder(key);
            StringBuilder marks = new StringBuilder("?");
            for (String column : values.keySet()) {
                columns.append(", ").append(column);
                marks.append(", ?");
            }
            params.add(0, pk);
            DB.update(null, "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", params.toArray());
        }
    }

    /** A value as its column stores it: refs as their pk, booleans as '1'/'0', decimals never null. */
    private static Object toColumn(DynamicProperty property, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        String type = property.getType();
        if ("ref".equals(type)) {
            type = EntityMetadataCache.getDataEntityType(property.getRefEntity()).getPrimaryKey().getType();
        }
        switch (type) {
            case "boolean":
                return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value))
                    || "true".equalsIgnoreCase(String.valueOf(value)) ? "1" : "0";
            case "decimal":
                return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "long":
            case "int":
                return value == null || "".equals(value) ? null
                    : value instanceof Number ? value : Long.valueOf(value.toString().trim());
            case "date":
                return value == null ? null : new Timestamp(((Date) value).getTime());
            default:
                return value == null ? null : value.toString();
        }
    }
}
