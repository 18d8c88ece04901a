/* Stand-in for the assistants utility library's single-instance entry manager (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

public class InstanceEntryManager {

    public static InstanceEntryManipulator getInstanceEntryManipulator(String oracleHome) {
        return new Oradim(oracleHome, false);
    }
}
