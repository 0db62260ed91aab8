// Stand-in for the host platform API: copies data objects.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

    /** A detached copy of the object's values; entry rows are copied too. */
    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (String name : obj.getPropertyNames()) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject rowCopy = (DynamicObject) clone(row, onlyDbProperty, clearPrimaryKey);
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
            } else {
                copy.set(name, value);
            }
        }
        return copy;
    }
}
