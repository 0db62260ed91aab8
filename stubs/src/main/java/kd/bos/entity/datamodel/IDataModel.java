// Stand-in for the host platform API: the data of an open form (its header object and entry rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    DynamicObjectType getDataEntityType();

    /** Until endInit, setValue fires no propertyChanged. */
    void beginInit();

    void endInit();

    int createNewEntryRow(String entryKey);

    void setValue(String key, Object value, int row);

    Object getValue(String key, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);
}
