// Stand-in for the host platform API: reads the business-flow links between bills.
package kd.bos.servicehelper.botp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;

public class BFTrackerServiceHelper {

    public static List<BFRow> loadSourceRowIds(String entity, String entryName, Long[] billIds, Long[] entryIds,
        OperateOption option) {
        throw new UnsupportedOperationException("Filled by issue #6.");
    }

    public static Map<Long, List<BFRow>> findDirtSourceBills(String entity, Long[] billIds) {
        throw new UnsupportedOperationException("Filled by issue #6.");
    }
}
