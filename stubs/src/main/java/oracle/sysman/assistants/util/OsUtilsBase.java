/* Stand-in for the assistants utility library's operating-system entry point (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

public class OsUtilsBase {

    private static OsUtils s_osUtils = null;

    public static boolean isWindows() {
        String os = System.getProperty("os.name");
        return os != null && os.toLowerCase().startsWith("windows");
    }

    public static boolean isUnix() {
        return !isWindows();
    }

    public static synchronized OsUtils getOsUtils() {
        if (s_osUtils == null)
            s_osUtils = new OsUtils();
        return s_osUtils;
    }
}
