/* Stand-in for the clusterware management library's trace facility (outside library, not served by any registry). */
package oracle.ops.mgmt.trace;

/**
 * Writes trace lines to stderr, only when the system property "engine.trace" or the
 * environment variable ENGINE_TRACE is set to a non-empty value.
 */
public class Trace {

    private static boolean isOn() {
        String s = System.getProperty("engine.trace");
        if (s == null || s.length() == 0)
            s = System.getenv("ENGINE_TRACE");
        return s != null && s.length() > 0;
    }

    public static void out(String msg) {
        if (isOn())
            System.err.println("[trace] " + msg);
    }

    public static void out(int level, String msg) {
        if (isOn())
            System.err.println("[trace " + level + "] " + msg);
    }

    public static void out(Throwable t) {
        if (isOn()) {
            System.err.print("[trace] ");
            t.printStackTrace(System.err);
        }
    }
}
