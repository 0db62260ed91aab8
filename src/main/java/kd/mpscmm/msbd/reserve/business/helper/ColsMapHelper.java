/*
 * Reads enabled sbs_billfieldmapping configurations and turns them into ColsMap objects, one per
 * source entity, for a given target model. The batch method runs the query, and the single-entity
 * and release variants delegate to it. Where no configuration exists, the release variant returns
 * an empty map while the others return null.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;

/**
 * 读取“预留映射配置”（单据字段映射 sbs_billfieldmapping）：源单到标准模型的字段映射。
 * 映射分录的目标字段标识（targetobjcolno）为 key，源单字段标识（sourcebillcolno）为 value。
 */
public class ColsMapHelper {

    /**
     * 取单据到预留释放模型（msmod_std_release_bill）的字段映射。
     * @param bill 被释放的单据标识
     * @return 字段映射，没有配置时为空映射
     */
    public static ColsMap findReleaseBillColMap(String bill) {
        ColsMap colsMap = findBillColMaps(bill, "msmod_std_release_bill");
        if (colsMap == null) {
            // No configuration gives an empty map, so getByBalCol returns null for every field.
            return new ColsMap(new HashMap<>(0));
        }
        return colsMap;
    }

    /**
     * 取一个源单到目标模型的字段映射。
     * @param srcEntity 源单标识，可为 null
     * @param targetEntity 目标模型标识
     * @return 字段映射，源单为 null 或没有已启用的配置时为 null
     */
    public static ColsMap findBillColMaps(String srcEntity, String targetEntity) {
        if (srcEntity == null) {
            return null;
        }
        // Delegates to the batch lookup with a one-element set and takes that entity's entry.
        return findBillColMaps(Collections.singleton(srcEntity), targetEntity).get(srcEntity);
    }

    /**
     * 批量取多个源单到目标模型的字段映射。
     * @param srcEntities 源单标识集合
     * @param targetEntity 目标模型标识
     * @return key 为源单标识；没有已启用配置的源单不在结果中
     */
    public static Map<String, ColsMap> findBillColMaps(Set<String> srcEntities, String targetEntity) {
        // Only enabled configurations for the target model count; a source with none is absent
        // from the result.
        QFilter filter = new QFilter("sourcebill", "in", srcEntities);
        filter.and("targetobj", "=", targetEntity);
        filter.and("isenable", "=", true);
        // One flat row per mapping entry; the sourcebill ref comes back as its pk, the entity number.
        DynamicObjectCollection rows = QueryServiceHelper.query("sbs_billfieldmapping",
            "sourcebill,entryentity.targetobjcolno,entryentity.sourcebillcolno", filter.toArray());
        Map<String, ColsMap> colsMaps = new HashMap<>(srcEntities.size());
        // Each row is one mapping entry, and rows for the same source collect in one ColsMap. With
        // the example data, seven rows give one map for im_inv_realbalance with seven keys. A
        // repeated target field keeps the value from the last row read.
        for (DynamicObject row : rows) {
            String srcEntity = row.getString("sourcebill");
            ColsMap colsMap = colsMaps.get(srcEntity);
            if (colsMap == null) {
                colsMap = new ColsMap(new HashMap<>(32));
                colsMaps.put(srcEntity, colsMap);
            }
            // A configuration without entry rows still yields one row, with no target field; it
            // counts as configured but maps nothing.
            String targetCol = row.getString("entryentity.targetobjcolno");
            if (targetCol != null) {
                colsMap.getBalColMap().put(targetCol, row.getString("entryentity.sourcebillcolno"));
            }
        }
        return colsMaps;
    }

    /**
     * 取一个源单到目标模型的字段映射，与 {@link #findBillColMaps(String, String)} 相同。
     * @return 字段映射，没有已启用的配置时为 null
     */
    public static ColsMap findBillColMap(String srcEntity, String targetEntity) {
        // Same result as findBillColMaps for one entity, including null when nothing is
        // configured.
        return findBillColMaps(srcEntity, targetEntity);
    }
}
