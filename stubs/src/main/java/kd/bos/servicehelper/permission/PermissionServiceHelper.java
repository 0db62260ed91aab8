// Stand-in for the host platform API: answers permission checks from the grants the host made (none by default).
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {

    private static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();

    /** 1 when the user holds the permission item on the entity, else 0. */
    public static int checkPermission(long userId, String orgEntity, long orgId, String appId, String entity,
        String permItem) {
        // orgEntity, orgId and appId are ignored in this stub, so a grant holds in every org,
        // unlike the platform, which checks the permission within the given org.
        return GRANTS.contains(userId + "|" + entity + "|" + permItem) ? 1 : 0;
    }

    /** Host side: grants a user a permission item on an entity. */
    public static void grant(long userId, String entity, String permItem) {
        GRANTS.add(userId + "|" + entity + "|" + permItem);
    }

    /** Host side: takes every grant back. */
    public static void revokeAll() {
        GRANTS.clear();
    }
}
