// Stand-in for the host platform's log factory: one java.util.logging logger per class.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
