// Stand-in for the host platform API: an in-memory table of data locks; a held lock refuses with a message.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {

    private static final Map<String, IFormView> LOCKS = new ConcurrentHashMap<>();

    public static boolean require(IFormView view, MutexLockInfo info, StringBuilder errorOut) {
        IFormView holder = LOCKS.putIfAbsent(key(info.getEntity(), info.getOperation(), info.getDataId()), view);
        if (holder != null && holder != view) {
            errorOut.append("数据").append(info.getDataId()).append("正在被其他操作锁定，请稍后再试。");
            return false;
        }
        return true;
    }

    public static boolean release(String entity, String operation, String dataId) {
        return LOCKS.remove(key(entity, operation, dataId)) != null;
    }

    /** Host side: whether a lock is held. */
    public static boolean isLocked(String entity, String operation, String dataId) {
        return LOCKS.containsKey(key(entity, operation, dataId));
    }

    private static String key(String entity, String operation, String dataId) {
        return entity + "|" + operation + "|" + dataId;
    }
}
