/* Stand-in for the assistants utility library's single-instance entry manipulator (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

public interface InstanceEntryManipulator {

    public abstract String getDatabaseDirectory();

    public abstract String getPasswordFile(String sid);
}
