// Stand-in for the host platform API: a field of an entity type, read from the entity's metadata file.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String alias;
    private final String type;
    private final String refEntity;
    private final String tableGroup;
    private final IDataEntityType parent;

    /** type is one of long, int, decimal, string, boolean, date, ref, entry. */
    public DynamicProperty(IDataEntityType parent, String name, String alias, String type, String refEntity,
        String tableGroup) {
        this.parent = parent;
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.refEntity = refEntity;
        this.tableGroup = tableGroup;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public String getType() {
        return type;
    }

    /** The referenced entity of a ref field. */
    public String getRefEntity() {
        return refEntity;
    }
}
