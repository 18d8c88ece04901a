/* Stand-in for the assistants utility library's cluster operating-system entry point (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

public class OsUtilsBaseOPS {

    private static OsUtilsOPS s_osUtilsOPS = null;

    public static synchronized OsUtilsOPS getOsUtilsOPS() {
        if (s_osUtilsOPS == null)
            s_osUtilsOPS = new OsUtilsOPS();
        return s_osUtilsOPS;
    }
}
