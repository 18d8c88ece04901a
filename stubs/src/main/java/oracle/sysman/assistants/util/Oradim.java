/* Stand-in for the assistants utility library's instance entry manipulator for one software home
 * (oratab lines, password and init file locations, Windows service entries) (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import oracle.ops.mgmt.trace.Trace;

/**
 * Edits the oratab of a node for one software home: the local oratab is <host>/oratab, another
 * node's is <host>/nodes/<node>/oratab. Lines are "sid:home:N", one per SID.
 */
public class Oradim implements InstanceEntryManipulatorOPS, InstanceEntryManipulator {

    private String _home;
    private boolean _shared;

    Oradim(String oracleHome, boolean bShared) {
        _home = oracleHome;
        _shared = bShared;
    }

    // ------------------------------------------------------------------ oratab entries

    public void addEntry(String dbUniqueName, String sid, String node) throws InstanceAccessException {
        addLine(node, dbUniqueName);
    }

    public void addEntry(String dbUniqueName, boolean b) throws InstanceAccessException {
        addLine(null, dbUniqueName);
    }

    public void addOSMEntry(String node, String sid, boolean b, Object x, Object y) throws InstanceAccessException {
        addLine(node, sid);
    }

    public void addOSMEntry(String sid, boolean b, Object x, Object y, boolean c) throws InstanceAccessException {
        addLine(null, sid);
    }

    /** Removes the local lines of that name for this home. */
    public void removeEntry(String uniqueName) throws InstanceAccessException {
        removeLine(null, uniqueName);
    }

    public void removeOSMEntry(String node, String sid) throws InstanceAccessException {
        removeLine(node, sid);
    }

    public void deleteSidFromRegistry(String sid) throws InstanceAccessException {
        removeLine(null, sid);
    }

    public void deleteSidFromRegistry(String node, String sid) {
        try {
            removeLine(node, sid);
        } catch (InstanceAccessException e) {
            Trace.out(e);
        }
    }

    /** Windows service registry: journaled there, nothing to do elsewhere. */
    public void addSidToRegistry(String node, String sid) {
        if (OsUtilsBase.isWindows())
            ClusterUtils.journal(who(node), "add service of sid " + sid + " for home " + _home);
        else
            Trace.out("no service registry on this platform for sid " + sid);
    }

    /** Windows service dependency: journaled there. */
    public void createServiceDep(String serviceName, String[] depList, String node) throws InstanceAccessException {
        if (serviceName == null || serviceName.length() == 0)
            throw new InstanceAccessException("No service name given");
        if (node != null && !ClusterUtils.isClusterNode(node))
            throw new InstanceAccessException("Cannot create a service dependency on " + node + ": not a cluster node");
        if (OsUtilsBase.isWindows())
            ClusterUtils.journal(who(node), "service " + serviceName + " depends on " + ClusterUtils.join(depList));
        else
            Trace.out("no services on this platform: " + serviceName);
    }

    // ------------------------------------------------------------------ files

    public String getPasswordFile(String sid) {
        return getDatabaseDirectory() + File.separator + "orapw" + sid;
    }

    /**
     * This stub always answers <home>/dbs, on Windows too, where a database home keeps these files
     * in its database folder instead; getPasswordFile and deleteIFile build their paths on it, so
     * here they follow the Unix layout on every platform.
     */
    public String getDatabaseDirectory() {
        return _home + File.separator + "dbs";
    }

    /** Deletes <home>/dbs/init<sid>.ora on the node. */
    public void deleteIFile(String sid, String node) {
        String path = getDatabaseDirectory() + File.separator + "init" + sid + ".ora";
        File f = _shared ? new File(path) : ClusterUtils.getNodeFile(node, path);
        if (f.exists()) {
            if (f.delete())
                ClusterUtils.journal(who(node), "delete " + path);
            else
                Trace.out("could not delete " + f);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static String who(String node) {
        return node == null ? ClusterUtils.getLocalNode() : node;
    }

    /**
     * This oratab is a file in the host folder, or a node's copy of it, not the platform oratab
     * under /etc or /var/opt/oracle that the database tools read; Windows has no oratab at all,
     * yet this stub writes one there as well.
     */
    private static File oratab(String node) {
        File local = new File(ClusterUtils.getHostFolder(), "oratab");
        return ClusterUtils.getNodeFile(node, local.getPath());
    }

    /** Writes "sid:home:N" in the node's oratab, replacing any other line of that SID. */
    private void addLine(String node, String sid) throws InstanceAccessException {
        if (sid == null || sid.length() == 0)
            throw new InstanceAccessException("No SID given for the oratab entry");
        if (node != null && !ClusterUtils.isClusterNode(node))
            throw new InstanceAccessException("Cannot add " + sid + " to the oratab of " + node + ": not a cluster node");
        File f = oratab(node);
        String entry = sid + ":" + _home + ":N";
        boolean present = false;
        try {
            List lines = ClusterUtils.readLines(f);
            int before = lines.size();
            for (int i = lines.size() - 1; i >= 0; i--) {
                String line = (String) lines.get(i);
                if (!line.startsWith(sid + ":"))
                    continue;
                if (!present && sameHome(line)) {
                    present = true;
                    continue;
                }
                lines.remove(i);
            }
            if (!present)
                lines.add(entry);
            if (!present || lines.size() != before)
                ClusterUtils.writeLines(f, lines);
        } catch (IOException e) {
            throw new InstanceAccessException("Cannot update " + f + ": " + e.getMessage());
        }
        if (!present)
            ClusterUtils.journal(who(node), "oratab add " + entry);
    }

    /** Removes the lines of that SID for this home from the node's oratab. */
    private void removeLine(String node, String sid) throws InstanceAccessException {
        File f = oratab(node);
        if (sid == null || !f.exists())
            return;
        try {
            List lines = ClusterUtils.readLines(f);
            boolean removed = false;
            for (int i = lines.size() - 1; i >= 0; i--) {
                String line = (String) lines.get(i);
                if (line.startsWith(sid + ":") && sameHome(line)) {
                    lines.remove(i);
                    removed = true;
                }
            }
            if (removed) {
                ClusterUtils.writeLines(f, lines);
                ClusterUtils.journal(who(node), "oratab remove " + sid + ":" + _home);
            }
        } catch (IOException e) {
            throw new InstanceAccessException("Cannot update " + f + ": " + e.getMessage());
        }
    }

    /** True when the home field of an oratab line is this home. */
    private boolean sameHome(String line) {
        int first = line.indexOf(':');
        int last = line.lastIndexOf(':');
        if (first < 0 || last <= first)
            return false;
        return ClusterUtils.samePath(line.substring(first + 1, last), _home);
    }
}
