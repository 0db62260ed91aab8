// Stand-in for the host platform API: keeps the application logs written.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    private static final List<AppLogInfo> LOGS = Collections.synchronizedList(new ArrayList<>());

    public static void addBatchLog(List<AppLogInfo> logs) {
        LOGS.addAll(logs);
    }

    /** Host side: the logs written so far. */
    public static List<AppLogInfo> getLogs() {
        return LOGS;
    }
}
