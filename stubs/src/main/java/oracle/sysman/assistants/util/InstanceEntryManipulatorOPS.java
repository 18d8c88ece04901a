/* Stand-in for the assistants utility library's cluster instance entry manipulator (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

public interface InstanceEntryManipulatorOPS {

    public abstract void addEntry(String dbUniqueName, String sid, String node) throws InstanceAccessException;

    public abstract void addEntry(String dbUniqueName, boolean b) throws InstanceAccessException;

    public abstract void addOSMEntry(String node, String sid, boolean b, Object x, Object y) throws InstanceAccessException;

    public abstract void addOSMEntry(String sid, boolean b, Object x, Object y, boolean c) throws InstanceAccessException;

    public abstract void addSidToRegistry(String node, String sid);

    public abstract String getPasswordFile(String sid);

    public abstract void deleteSidFromRegistry(String node, String sid);

    public abstract void deleteSidFromRegistry(String sid) throws InstanceAccessException;

    public abstract void removeEntry(String uniqueName) throws InstanceAccessException;

    public abstract void removeOSMEntry(String node, String sid) throws InstanceAccessException;

    public abstract void deleteIFile(String sid, String node);
}
