// Stand-in for the host platform API: ORM queries over the entity metadata, returning flat rows keyed by the select items.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private static final Pattern ALIAS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(null, entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters,
        String orderBy) {
        DataSet set = queryDataSet(algoKey, entity, selectFields, filters, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        String[] names = set.getRowMeta().getFieldNames();
        for (Row row : set) {
            DynamicObject object = new DynamicObject(rowType);
            for (int i = 0; i < names.length; i++) {
                object.set(names[i], row.get(i));
            }
            rows.add(object);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
        String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    /** One row per match (per entry row when an entry field is selected), at most top rows when top >= 0. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
        String orderBy, int top) {
        Query query = new Query(EntityMetadataCache.getDataEntityType(entity));
        List<String> names = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        List<DynamicProperty> properties = new ArrayList<>();
        for (String item : fields.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            Matcher alias = ALIAS.matcher(item);
            String path = alias.matches() ? alias.group(1).trim() : item;
            names.add(alias.matches() ? alias.group(2) : item);
            columns.add(query.column(path));
            properties.add(query.property);
        }
        String sql = "SELECT " + String.join(", ", columns) + query.fromWhere(filters) + query.orderBy(orderBy)
            + (top >= 0 ? " LIMIT " + top : "");
        DataSet raw = DB.queryDataSet(algoKey, null, sql, query.params.toArray());
        List<Object[]> rows = new ArrayList<>();
        for (Row row : raw) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = fromColumn(properties.get(i), row.get(i));
            }
            rows.add(values);
        }
        return new DataSet(names.toArray(new String[0]), rows);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        Query query = new Query(EntityMetadataCache.getDataEntityType(entity));
        String sql = "SELECT t0.fid" + query.fromWhere(filters) + query.orderBy(orderBy);
        LinkedHashSet<Object> pks = new LinkedHashSet<>();
        for (Row row : DB.queryDataSet(null, null, sql, query.params.toArray())) {
            if (pks.size() < limit) {
                pks.add(row.get(0));
            }
        }
        return new ArrayList<>(pks);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !queryPrimaryKeys(entity, filters, null, 1).isEmpty();
    }

    /** Stand-in plumbing: a column value read back as the field's type (booleans from '1'/'0'). */
    public static Object fromColumn(DynamicProperty property, Object value) {
        String type = property == null ? "" : property.getType();
        if ("ref".equals(type)) {
            type = EntityMetadataCache.getDataEntityType(property.getRefEntity()).getPrimaryKey().getType();
        }
        switch (type) {
            case "boolean":
                return "1".equals(value) || Boolean.TRUE.equals(value);
            case "long":
                return value == null ? null : ((Number) value).longValue();
            case "int":
                return value == null ? null : ((Number) value).intValue();
            case "decimal":
                return value == null ? null : new BigDecimal(value.toString());
            case "date":
                return value == null ? null : new Date(((Date) value).getTime());
            default:
                return value;
        }
    }

    /** Builds the FROM with its joins: ref paths join the referenced table, entry paths the entry table. */
    private static final class Query {

        private final MainEntityType type;
        private final StringBuilder joins = new StringBuilder();
        private final Map<String, String> aliases = new HashMap<>();
        private final List<Object> params = new ArrayList<>();
        private DynamicProperty property;

        Query(MainEntityType type) {
            this.type = type;
        }

        String fromWhere(QFilter[] filters) {
            List<String> conditions = new ArrayList<>();
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null) {
                    conditions.add(filter.toSql(this::column, params));
                }
            }
            return " FROM " + type.getAlias() + " t0" + joins
                + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions));
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            List<String> items = new ArrayList<>();
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                items.add(column(parts[0]) + (parts.length > 1 ? " " + parts[1] : ""));
            }
            return " ORDER BY " + String.join(", ", items);
        }

        /** The SQL column of a field path; the path's last property is left in {@link #property}. */
        String column(String path) {
            String[] segments = path.trim().split("\\.");
            EntityType context = type;
            String alias = "t0";
            String joined = "";
            for (int i = 0; i < segments.length; i++) {
                boolean last = i == segments.length - 1;
                DynamicProperty p = context.getProperty(segments[i]);
                if (p == null && context == type) {
                    for (EntityType entry : type.getAllEntities().values()) {
                        if (entry.getProperty(segments[i]) != null) {
                            alias = join(joined + entry.getName(), entry.getAlias(), "fid", alias + ".fid");
                            context = entry;
                            p = entry.getProperty(segments[i]);
                            break;
                        }
                    }
                }
                if (p == null) {
                    throw new KDException("Field " + path + " is not on entity " + type.getName() + ".");
                }
                joined += segments[i] + ".";
                if (p instanceof EntryProp) {
                    context = ((EntryProp) p).getItemType();
                    alias = join(joined, context.getAlias(), "fid", alias + ".fid");
                } else if ("ref".equals(p.getType()) && !last) {
                    MainEntityType ref = EntityMetadataCache.getDataEntityType(p.getRefEntity());
                    if (i == segments.length - 2 && "id".equals(segments[i + 1])) {
                        property = p;
                        return alias + "." + p.getAlias();
                    }
                    alias = join(joined, ref.getAlias(), "fid", alias + "." + p.getAlias());
                    context = ref;
                } else if (!last) {
                    throw new KDException("Field " + path + " is not on entity " + type.getName() + ".");
                } else {
                    property = p;
                    if (p.getTableGroup() != null) {
                        alias = join(alias + "#" + p.getTableGroup(), context.getAlias() + "_" + p.getTableGroup(),
                            "fid", alias + ".fid");
                    }
                    return alias + "." + p.getAlias();
                }
            }
            throw new KDException("Field " + path + " is not a column of entity " + type.getName() + ".");
        }

        private String join(String path, String table, String key, String on) {
            return aliases.computeIfAbsent(path, p -> {
                String alias = "j" + aliases.size();
                joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias)
                    .append('.').append(key).append(" = ").append(on);
                return alias;
            });
        }
    }
}
