// Stand-in for the host platform API: the data of an open form over a new object of the form's metadata.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel implements IDataModel {

    private final DynamicObject data;
    private final List<AbstractFormPlugin> plugins;
    private boolean init;
    /** How deep the plug-ins' propertyChanged calls are nested. */
    private int changing;

    public DataModel(String formId, List<AbstractFormPlugin> plugins) {
        this.data = BusinessDataServiceHelper.newDynamicObject(formId);
        this.plugins = plugins;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return data.getDataEntityType();
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public void setValue(String key, Object value, int row) {
        if (!init && changing == 0) {
            // The user's change is a new request; the plug-ins' own changes belong to it.
            ThreadCache.clear();
        }
        DynamicObject target = target(key, row);
        Object oldValue = target.get(key);
        target.set(key, value);
        if (!init) {
            PropertyChangedArgs args = new PropertyChangedArgs(target.getDataEntityType().getProperty(key),
                new ChangeData[] {new ChangeData(row, oldValue, value)});
            changing++;
            try {
                for (AbstractFormPlugin plugin : plugins) {
                    plugin.propertyChanged(args);
                }
            } finally {
                changing--;
            }
        }
    }

    /** A ref field's raw id comes back as the loaded object. */
    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        DynamicProperty property = target.getDataEntityType().getProperty(key);
        return "ref".equals(property.getType()) ? target.getDynamicObject(key) : target.get(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    /** The entry row when an entry has the field (the entry's "id" included), else the header. */
    private DynamicObject target(String key, int row) {
        for (EntityType entry : ((MainEntityType) data.getDataEntityType()).getAllEntities().values()) {
            if (entry.getProperty(key) != null) {
                return getEntryEntity(entry.getName()).get(row);
            }
        }
        return data;
    }
}
