// Stand-in for the host platform API: an entity or entry type with its physical table.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private final String alias;

    public EntityType(String name, String alias) {
        super(name);
        this.alias = alias;
    }

    /** The physical table name, or null for a model without a table. */
    public String getAlias() {
        return alias;
    }
}
