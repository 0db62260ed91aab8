// Stand-in for the host platform API: loads typed entity objects (refs loaded, entries as collections).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return first(load(entity, null, filters));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return first(load(entity, fields, new QFilter("id", "=", pk).toArray()));
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return first(load(entity, fields, filters));
    }

    /**
     * Here the object is always loaded from the database through loadSingle, with no cache. The
     * platform's version can answer from its data cache, so repeated calls can cost different
     * amounts of work.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    /**
     * This loads from the database on every call, with no cache. It keys the objects by pk in the
     * order the pks came back, and a later object with the same pk would replace an earlier one.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : load(entity, fields, filters)) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    /** fields null loads every field; otherwise the named ones (the first part of a dotted path) and the pk. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy, Integer.MAX_VALUE);
        return load(EntityMetadataCache.getDataEntityType(entity), pks, fields, true);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return load(type, Arrays.asList(pks), null, true);
    }

    private static DynamicObject first(DynamicObject[] objects) {
        return objects.length == 0 ? null : objects[0];
    }

    private static DynamicObject[] load(MainEntityType type, List<Object> pks, String fields, boolean loadRefs) {
        Set<String> names = null;
        if (fields != null) {
            names = new HashSet<>();
            for (String field : fields.split(",")) {
                names.add(field.trim().split("\\.")[0]);
            }
        }
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        if (!pks.isEmpty()) {
            for (DynamicObject object : readRows(type, pks, names, null)) {
                objects.put(object.getPkValue(), object);
            }
        }
        List<DynamicObject> all = new ArrayList<>(objects.values());
        for (EntityType entry : type.getAllEntities().values()) {
            if (entry.getAlias() == null || objects.isEmpty() || names != null && !names.contains(entry.getName())) {
                continue;
            }
            for (DynamicObject object : objects.values()) {
                object.getDynamicObjectCollection(entry.getName());
            }
            for (DynamicObject row : readRows(entry, new ArrayList<>(objects.keySet()), null, objects)) {
                all.add(row);
            }
        }
        if (loadRefs) {
            loadRefs(all);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = objects.get(pk);
            if (object != null) {
                result.add(object);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** Rows of a main table (with its table groups) or, given the owners, of an entry table in seq order. */
    private static List<DynamicObject> readRows(EntityType type, List<Object> keys, Set<String> names,
        Map<Object, DynamicObject> owners) {
        List<DynamicProperty> properties = new ArrayList<>();
        StringBuilder columns = new StringBuilder(owners == null ? "t0.fid" : "t0.fentryid, t0.fid");
        StringBuilder joins = new StringBuilder();
        Set<String> groups = new HashSet<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property instanceof EntryProp || property.getAlias() == null || "fid".equals(property.getAlias())
                || "fentryid".equals(property.getAlias()) || names != null && !names.contains(property.getName())) {
                continue;
            }
            String alias = "t0";
            if (property.getTableGroup() != null) {
                alias = "g_" + property.getTableGroup();
                if (groups.add(property.getTableGroup())) {
                    joins.append(" LEFT JOIN ").append(type.getAlias()).append('_').append(property.getTableGroup())
                        .append(' ').append(alias).append(" ON ").append(alias).append(".fid = t0.fid");
                }
            }
            columns.append(", ").append(alias).append('.').append(property.getAlias());
            properties.add(property);
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            in.append(i > 0 ? ",?" : "?");
        }
        String sql = "SELECT " + columns + " FROM " + type.getAlias() + " t0" + joins + " WHERE t0.fid IN ("
            + in + ")" + (owners == null ? "" : " ORDER BY t0.fid, t0.fseq");
        List<DynamicObject> rows = new ArrayList<>();
        int offset = owners == null ? 1 : 2;
        for (Row row : DB.queryDataSet(null, null, sql, keys.toArray())) {
            DynamicObject object = new DynamicObject(type);
            object.set("id", QueryServiceHelper.fromColumn(type.getPrimaryKey(), row.get(0)));
            for (int i = 0; i < properties.size(); i++) {
                object.set(properties.get(i).getName(),
                    QueryServiceHelper.fromColumn(properties.get(i), row.get(i + offset)));
            }
            if (owners != null) {
                DynamicObject owner = owners.get(row.get(1));
                object.setParent(owner);
                owner.getDynamicObjectCollection(type.getName()).add(object);
            }
            rows.add(object);
        }
        return rows;
    }

    /** Replaces the raw pk of each ref by the referenced object, one query per referenced entity. */
    private static void loadRefs(List<DynamicObject> objects) {
        Map<String, Set<Object>> wanted = new HashMap<>();
        for (DynamicObject object : objects) {
            for (IDataEntityProperty p : object.getDataEntityType().getProperties()) {
                DynamicProperty property = (DynamicProperty) p;
                if ("ref".equals(property.getType()) && object.containsProperty(property.getName())) {
                    Object pk = object.get(property.getName());
                    if (pk != null && !"".equals(pk) && !Long.valueOf(0L).equals(pk)) {
                        wanted.computeIfAbsent(property.getRefEntity(), e -> new HashSet<>()).add(pk);
                    }
                }
            }
        }
        Map<String, Map<Object, DynamicObject>> loaded = new HashMap<>();
        for (Map.Entry<String, Set<Object>> entity : wanted.entrySet()) {
            Map<Object, DynamicObject> refs = new HashMap<>();
            for (DynamicObject ref : load(EntityMetadataCache.getDataEntityType(entity.getKey()),
                new ArrayList<>(entity.getValue()), null, false)) {
                refs.put(ref.getPkValue(), ref);
            }
            loaded.put(entity.getKey(), refs);
        }
        for (DynamicObject object : objects) {
            for (IDataEntityProperty p : object.getDataEntityType().getProperties()) {
                DynamicProperty property = (DynamicProperty) p;
                if ("ref".equals(property.getType()) && loaded.containsKey(property.getRefEntity())
                    && object.containsProperty(property.getName())) {
                    DynamicObject ref = loaded.get(property.getRefEntity()).get(object.get(property.getName()));
                    if (ref != null) {
                        object.set(property.getName(), ref);
                    }
                }
            }
        }
    }
}
