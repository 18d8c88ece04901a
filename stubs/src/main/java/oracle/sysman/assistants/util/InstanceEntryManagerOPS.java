/* Stand-in for the assistants utility library's cluster instance entry manager (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

public class InstanceEntryManagerOPS {

    public static InstanceEntryManipulatorOPS getInstanceEntryManipulator(String oracleHome, boolean bShared) {
        return new Oradim(oracleHome, bShared);
    }
}
