// Stand-in for the host platform API: a grouping of a data set with summed columns.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    /** One row per distinct key, with the keys and then each sum (nulls count as 0). */
    public DataSet finish() {
        Map<List<Object>, BigDecimal[]> groups = new LinkedHashMap<>();
        while (source.hasNext()) {
            Row row = source.next();
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(row.get(k));
            }
            BigDecimal[] totals = groups.computeIfAbsent(key, k -> {
                BigDecimal[] zeros = new BigDecimal[sums.size()];
                Arrays.fill(zeros, BigDecimal.ZERO);
                return zeros;
            });
            for (int i = 0; i < sums.size(); i++) {
                BigDecimal value = row.getBigDecimal(sums.get(i));
                totals[i] = totals[i].add(value == null ? BigDecimal.ZERO : value);
            }
        }
        List<String> names = new ArrayList<>(Arrays.asList(keys));
        names.addAll(sums);
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, BigDecimal[]> group : groups.entrySet()) {
            List<Object> values = new ArrayList<>(group.getKey());
            values.addAll(Arrays.asList(group.getValue()));
            rows.add(values.toArray());
        }
        return new DataSet(names.toArray(new String[0]), rows);
    }
}
