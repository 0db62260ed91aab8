// Stand-in for the host platform API: deletes entity rows (with their table groups and entries) by filter or pks.
package kd.bos.servicehelper.operation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, filters, null, Integer.MAX_VALUE);
        return delete(EntityMetadataCache.getDataEntityType(entity), pks.toArray());
    }

    /**
     * batchSize is ignored in this stub and every match goes into one delete, unlike the platform,
     * which deletes in batches of that size.
     */
    public static int delete(String entity, QFilter[] filters, int batchSize) {
        return delete(entity, filters);
    }

    public static int delete(MainEntityType type, Object[] pks) {
        if (pks.length == 0) {
            return 0;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < pks.length; i++) {
            in.append(i > 0 ? ",?" : "?");
        }
        String where = " WHERE fid IN (" + in + ")";
        int count = DB.update(null, "DELETE FROM " + type.getAlias() + where, pks);
        Set<String> groups = new HashSet<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property.getTableGroup() != null && groups.add(property.getTableGroup())) {
                DB.update(null, "DELETE FROM " + type.getAlias() + "_" + property.getTableGroup() + where, pks);
            }
        }
        for (EntityType entry : type.getAllEntities().values()) {
            if (entry.getAlias() != null) {
                DB.update(null, "DELETE FROM " + entry.getAlias() + where, pks);
            }
        }
        return count;
    }
}
