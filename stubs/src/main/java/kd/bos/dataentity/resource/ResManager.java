// Stand-in for the host platform API: returns the given text, with {0}-style placeholders filled.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Key and project are ignored here; the platform looks the text up by key.
     */
    public static String loadKDString(String text, String key, String project) {
        return text;
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        String result = text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
