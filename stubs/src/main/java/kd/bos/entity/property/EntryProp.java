// Stand-in for the host platform API: the header property that holds an entry's rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

    private final EntryType itemType;

    public EntryProp(IDataEntityType parent, EntryType itemType) {
        super(parent, itemType.getName(), null, "entry", null, null);
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
