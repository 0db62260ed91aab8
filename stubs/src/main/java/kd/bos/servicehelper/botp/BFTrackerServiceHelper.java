// Stand-in for the host platform API: reads the business-flow links between bills.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Links are rows of the link store bos_bflink: target entity, bill and entry from source entity, bill and entry.
 * A bill-level link has the bill id as its entry id.
 */
public class BFTrackerServiceHelper {

    /** The links of the given target entries, then those of their source rows, and so on up to the first bills. */
    public static List<BFRow> loadSourceRowIds(String entity, String entryName, Long[] billIds, Long[] entryIds,
        OperateOption option) {
        List<BFRow> rows = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Map<String, Set<Long>> targets = new HashMap<>();
        targets.put(entity, new HashSet<>(Arrays.asList(entryIds)));
        while (!targets.isEmpty()) {
            Map<String, Set<Long>> sources = new HashMap<>();
            for (Map.Entry<String, Set<Long>> target : targets.entrySet()) {
                for (DynamicObject link : links(target.getKey(), "targetentryid", target.getValue())) {
                    rows.add(toRow(link));
                    String source = link.getString("sourceentity");
                    // A row already followed is not followed again, so cyclic links end.
                    if (seen.add(source + link.getLong("sourceentryid"))) {
                        sources.computeIfAbsent(source, k -> new HashSet<>()).add(link.getLong("sourceentryid"));
                    }
                }
            }
            targets = sources;
        }
        return rows;
    }

    /** Per target bill, its links to the direct upstream rows. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entity, Long[] billIds) {
        Map<Long, List<BFRow>> result = new HashMap<>();
        for (DynamicObject link : links(entity, "targetbillid", Arrays.asList(billIds))) {
            result.computeIfAbsent(link.getLong("targetbillid"), k -> new ArrayList<>()).add(toRow(link));
        }
        return result;
    }

    private static List<DynamicObject> links(String entity, String idField, Object ids) {
        QFilter filter = new QFilter("targetentity", "=", entity).and(idField, "in", ids);
        return QueryServiceHelper.query("bos_bflink",
            "targetbillid,targetentryid,sourceentity,sourcebillid,sourceentryid", filter.toArray());
    }

    private static BFRow toRow(DynamicObject link) {
        return new BFRow(new BFRowId(link.getLong("sourcebillid"), link.getLong("sourceentryid")),
            new BFRowId(link.getLong("targetbillid"), link.getLong("targetentryid")));
    }
}
