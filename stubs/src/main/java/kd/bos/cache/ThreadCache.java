// Stand-in for the host platform API: a per-thread key/value cache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return CACHE.get().get(key);
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    /** Host side: each request the host starts (a form, a click, an operation, a value change) begins empty. */
    public static void clear() {
        CACHE.get().clear();
    }
}
