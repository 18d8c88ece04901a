/* Stand-in for the clusterware node applications' listener resource (outside library, not served by any registry). */
package oracle.ops.mgmt.nodeapps;

import oracle.ops.mgmt.database.ListenerException;
import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.NetAPIException;
import oracle.sysman.assistants.util.NetworkUtilsOPS;

/**
 * A listener of a node and home: configured in that node's listener.ora, registered in the
 * cluster registry as "ora.<node>.<name>.lsnr".
 */
public class Listener {

    private String _name;
    private String _node;
    private String _home;

    public Listener(String name, String node, String oracleHome) throws ListenerException {
        if (name == null || name.length() == 0 || node == null || node.length() == 0)
            throw new ListenerException("A listener needs a name and a node");
        _name = name;
        _node = node;
        _home = oracleHome;
    }

    public String getResourceName() {
        return ClusterUtils.listenerResource(_node, _name);
    }

    /** True when the listener is configured in the node's listener.ora of the home. */
    public boolean exists() throws ListenerException {
        try {
            String[] names = new NetworkUtilsOPS(new String[] { _node }, _home).getListeners(_node);
            for (int i = 0; i < names.length; i++)
                if (names[i].equalsIgnoreCase(_name))
                    return true;
            return false;
        } catch (NetAPIException e) {
            throw new ListenerException(e.getMessage());
        }
    }

    /** True when the registry has the listener ONLINE. */
    public boolean isRunning() throws ListenerException {
        String[] row = ClusterUtils.getResource("listener", getResourceName());
        return row != null && "ONLINE".equals(row[4]);
    }

    /** Stops the listener, drops its listener.ora entry and its registry row. */
    public void remove() throws ListenerException {
        if (isRunning())
            ClusterUtils.journal(_node, "stop listener " + _name);
        try {
            new NetworkUtilsOPS(new String[] { _node }, _home).removeListener(_node, _name);
        } catch (NetAPIException e) {
            throw new ListenerException(e.getMessage());
        }
        ClusterUtils.removeResource("listener", getResourceName());
        ClusterUtils.journal(_node, "remove listener " + _name);
    }
}
