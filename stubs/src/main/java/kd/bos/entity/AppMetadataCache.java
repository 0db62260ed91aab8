// Stand-in for the host platform API: the applications the host has registered, by number.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {

    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    public static AppInfo getAppInfo(String appNumber) {
        return APPS.get(appNumber);
    }

    /** Host side: registers an application. */
    public static void register(String appNumber, String appId) {
        APPS.put(appNumber, new AppInfo(appId));
    }
}
