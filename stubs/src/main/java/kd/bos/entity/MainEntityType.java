// Stand-in for the host platform API: the metadata of an entity (fields, entries, table, route).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private final String mainOrg;
    private final String dbRouteKey;
    private final Map<String, EntityType> entries = new LinkedHashMap<>();

    public MainEntityType(String name, String alias, String dbRouteKey, String mainOrg) {
        super(name, alias);
        this.dbRouteKey = dbRouteKey;
        this.mainOrg = mainOrg;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    /** Entry name to entry type. */
    public Map<String, EntityType> getAllEntities() {
        return entries;
    }

    /** Stand-in plumbing: the metadata loader adds the entries. */
    public void addEntry(EntryType entryType) {
        entries.put(entryType.getName(), entryType);
        addProperty(new EntryProp(this, entryType));
    }

    /** Header fields without the pk and the entries. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty property : properties.values()) {
            if (!(property instanceof EntryProp) && !"id".equals(property.getName())) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** Every field: the header's (pk included) and then every entry's. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty property : properties.values()) {
            if (!(property instanceof EntryProp)) {
                fields.put(property.getName(), property);
            }
        }
        for (EntityType entry : entries.values()) {
            for (IDataEntityProperty property : entry.getProperties()) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** Looks up a header field, an entry field, or "entry.field". */
    public IDataEntityProperty findProperty(String key) {
        if (key == null) {
            return null;
        }
        key = key.trim();
        int dot = key.indexOf('.');
        if (dot > 0) {
            EntityType entry = entries.get(key.substring(0, dot));
            return entry == null ? null : entry.getProperty(key.substring(dot + 1));
        }
        DynamicProperty property = getProperty(key);
        if (property != null) {
            return property;
        }
        for (EntityType entry : entries.values()) {
            property = entry.getProperty(key);
            if (property != null) {
                return property;
            }
        }
        return null;
    }
}
