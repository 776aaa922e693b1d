// Stand-in for the host platform's multi-language resources: answers the Chinese text as given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
