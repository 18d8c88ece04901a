/* Stand-in for the ASM management library's clustered ASM instance resource (outside library, not served by any registry). */
package oracle.ops.mgmt.asm;

import java.io.File;

import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.database.Credentials;
import oracle.sysman.assistants.util.ClusterUtils;

/**
 * One ASM instance resource (kind "asm") of the cluster registry: its node, home and state.
 */
public class ASMInstance {

    private String _sid;
    private String _node;
    private String _home;
    private Version _version;

    public ASMInstance(String sid, String node, String oracleHome, Version version) {
        _sid = sid;
        _node = node;
        _home = oracleHome;
        _version = version;
    }

    /** Registers the instance, OFFLINE. */
    public void create() throws ASMInstanceException {
        if (_sid == null || _node == null)
            throw new ASMInstanceException("An ASM instance needs a SID and a node");
        if (ClusterUtils.getResource("asm", _sid) != null)
            throw new ASMInstanceException("ASM instance " + _sid + " is already registered in the cluster");
        ClusterUtils.putResource("asm", _sid, _node, _home, "OFFLINE", "-");
        ClusterUtils.journal(_node, "add ASM instance " + _sid + " home " + _home
                             + (_version == null ? "" : " clusterware " + _version.getVersion()));
    }

    /** Starts the instance: its init file or spfile must exist in <home>/dbs on its node. */
    public void start() throws ASMInstanceException {
        String[] row = registered();
        String dbs = row[3] + File.separator + "dbs" + File.separator;
        if (!ClusterUtils.getNodeFile(row[2], dbs + "init" + _sid + ".ora").isFile()
            && !ClusterUtils.getNodeFile(row[2], dbs + "spfile" + _sid + ".ora").isFile())
            throw new ASMInstanceException("Cannot start ASM instance " + _sid + " on node " + row[2]
                                           + ": no parameter file " + dbs + "init" + _sid + ".ora");
        ClusterUtils.putResource("asm", _sid, row[2], row[3], "ONLINE", row[5]);
        ClusterUtils.setInstanceState(_sid, "MOUNT");
        ClusterUtils.journal(row[2], "start ASM instance " + _sid);
    }

    public void stop(ASMInstanceMode mode, Credentials creds)
        throws ASMInstanceNotRunningException, ASMInstanceException {
        String[] row = registered();
        if (!"ONLINE".equals(row[4]))
            throw new ASMInstanceNotRunningException("ASM instance " + _sid + " is not running on node " + row[2]);
        ClusterUtils.putResource("asm", _sid, row[2], row[3], "OFFLINE", row[5]);
        ClusterUtils.setInstanceState(_sid, "SHUTDOWN");
        ClusterUtils.journal(row[2], "stop ASM instance " + _sid + " " + (mode == null ? "immediate" : mode.getName()));
    }

    public boolean isRunning() {
        String[] row = ClusterUtils.getResource("asm", _sid);
        return row != null && "ONLINE".equals(row[4]);
    }

    public void remove(boolean b) throws ASMInstanceRunningException, ASMInstanceException {
        String[] row = registered();
        if ("ONLINE".equals(row[4]))
            throw new ASMInstanceRunningException("ASM instance " + _sid + " is running on node " + row[2] + "; stop it first");
        ClusterUtils.removeResource("asm", _sid);
        ClusterUtils.journal(row[2], "remove ASM instance " + _sid);
    }

    private String[] registered() throws ASMInstanceException {
        String[] row = ClusterUtils.getResource("asm", _sid);
        if (row == null)
            throw new ASMInstanceException("ASM instance " + _sid + " is not registered in the cluster");
        return row;
    }
}
