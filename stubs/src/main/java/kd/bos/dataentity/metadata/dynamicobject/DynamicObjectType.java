// Stand-in for the host platform API: the type of a DynamicObject, i.e. its named set of properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    protected final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name.trim());
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    /** Stand-in plumbing: the metadata loader adds the properties. */
    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** Stand-in plumbing: the pk property ("id"). */
    public DynamicProperty getPrimaryKey() {
        return properties.get("id");
    }
}
