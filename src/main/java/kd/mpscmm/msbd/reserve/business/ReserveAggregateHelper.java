/*
 * Reads the aggregate reserve settings from the first row of msmod_reserve_aggconfig and returns
 * them as single flags, a field list or one map. Every public method runs its own query, so
 * nothing is cached and each call sees the current settings. With no row, every flag is false and
 * the field list is empty.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 总量预留设置（msmod_reserve_aggconfig）。每次调用都重新读取；没有设置时为非总量预留模式。
 */
public class ReserveAggregateHelper {

    /**
     * One projection shared by every query, so all accessors read the same fields.
     */
    private static final String SELECT_FIELDS = "isaggregate,compatibledetail,isaggregateinit,aggregatefield";

    /**
     * @return 是否总量预留模式
     */
    public static boolean isAggregate() {
        DynamicObject config = loadConfig();
        return config != null && config.getBoolean("isaggregate");
    }

    /**
     * @return 总量余额是否已初始化
     */
    public static boolean isAggregateInit() {
        DynamicObject config = loadConfig();
        return config != null && config.getBoolean("isaggregateinit");
    }

    /**
     * @return 总量维度字段（预留供应模型字段标识），没有时为空列表
     */
    public static List<String> getAggregateField() {
        return parseAggregateField(loadConfig());
    }

    /**
     * 取总量预留设置。
     * @return key 为 isAggregate、compatibleDetail、isAggregateInit（Boolean）和 aggregateField（List&lt;String&gt;）
     */
    public static Map<String, Object> getAggregateConfig() {
        // One read feeds all four entries, so the map is consistent within itself, unlike separate
        // calls to the single-value methods.
        DynamicObject config = loadConfig();
        Map<String, Object> configMap = new HashMap<>(4);
        configMap.put("isAggregate", config != null && config.getBoolean("isaggregate"));
        configMap.put("compatibleDetail", config != null && config.getBoolean("compatibledetail"));
        configMap.put("isAggregateInit", config != null && config.getBoolean("isaggregateinit"));
        configMap.put("aggregateField", parseAggregateField(config));
        return configMap;
    }

    /** 读取设置，取第一行；没有设置时返回 null */
    private static DynamicObject loadConfig() {
        DynamicObjectCollection configs =
            QueryServiceHelper.query("msmod_reserve_aggconfig", SELECT_FIELDS, new QFilter[0]);
        // Only the first row in query order counts; any further rows are ignored.
        return configs.isEmpty() ? null : configs.get(0);
    }

    /** aggregatefield 以逗号分隔，空段忽略 */
    private static List<String> parseAggregateField(DynamicObject config) {
        List<String> fields = new ArrayList<>(8);
        if (config == null || config.getString("aggregatefield") == null) {
            return fields;
        }
        // Example: "a, ,b" yields [a, b]; each part is trimmed and blank parts are dropped.
        for (String field : config.getString("aggregatefield").split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields;
    }
}
