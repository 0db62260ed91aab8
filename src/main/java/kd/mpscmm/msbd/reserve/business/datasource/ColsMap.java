/*
 * Holds a mapping from standard model field keys to source property paths, such as entryentity.qty
 * for an entry field.
 */
package kd.mpscmm.msbd.reserve.business.datasource;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 字段映射：标准模型（如预留供应模型 msmod_std_inv_field）的字段标识 -> 源单（余额表或单据）的属性路径。
 * 分录字段的路径写作“分录标识.字段标识”。
 */
public class ColsMap {

    private final Map<String, String> balColMap;

    /**
     * @param balColMap key 为标准模型字段标识，value 为源单属性路径
     */
    public ColsMap(Map<String, String> balColMap) {
        // The map is kept as given, not copied, and getBalColMap returns it live; ColsMapHelper
        // fills a ColsMap through that getter.
        this.balColMap = balColMap;
    }

    /**
     * 默认映射：余额表按标准字段名存放，即预留供应模型的每个字段映射到同名字段。
     * @param bal 余额表标识
     * @return 默认字段映射
     */
    public static ColsMap getDefaultColsMap(String bal) {
        Map<String, String> colMap = new HashMap<>(32);
        // Every field of msmod_std_inv_field maps to itself, for balance tables that use the
        // standard field names.
        for (String field : MetadataServiceHelper.getDataEntityType("msmod_std_inv_field").getFields().keySet()) {
            colMap.put(field, field);
        }
        return new ColsMap(colMap);
    }

    /**
     * @param stdField 标准模型字段标识
     * @return 映射到的源单属性路径，未映射时为 null
     */
    public String getByBalCol(String stdField) {
        return balColMap.get(stdField);
    }

    public Map<String, String> getBalColMap() {
        return balColMap;
    }
}
