// Stand-in for the host platform API: a data object (an entity, an entry row or a query row) keyed by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Object parent;

    /** An object of the type; a query row's type has no properties and takes any key. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    /** Stand-in plumbing: the header object of an entry row. */
    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String name, Object value) {
        values.put(name.trim(), value);
    }

    /** Stand-in plumbing: the names of the properties loaded or set on this object. */
    public Set<String> getPropertyNames() {
        return values.keySet();
    }

    /** Stand-in plumbing: whether the property was loaded or set on this object. */
    public boolean containsProperty(String name) {
        return values.containsKey(name.trim());
    }

    public Object get(String name) {
        name = name.trim();
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object value = get(head);
            if (value == null) {
                return null;
            }
            if (!(value instanceof DynamicObject) && "id".equalsIgnoreCase(rest)) {
                return value;
            }
            DynamicObject ref = value instanceof DynamicObject ? (DynamicObject) value : getDynamicObject(head);
            return ref == null ? null : ref.get(rest);
        }
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new KDException("Property " + name + " does not exist on " + type.getName() + ".");
        }
        if (property instanceof EntryProp) {
            DynamicObjectCollection rows =
                new DynamicObjectCollection(((EntryProp) property).getItemType(), this);
            values.put(name, rows);
            return rows;
        }
        return null;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.parseLong(((String) value).trim());
        }
        return 0L;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** The referenced object; a raw pk set on a ref property is loaded here. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicProperty property = type.getProperty(name.trim());
        if (property == null || property.getRefEntity() == null || "".equals(value)
            || (value instanceof Number && ((Number) value).longValue() == 0)) {
            return null;
        }
        DynamicObject ref = BusinessDataServiceHelper.loadSingleFromCache(value, property.getRefEntity());
        if (ref != null) {
            values.put(name.trim(), ref);
        }
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
