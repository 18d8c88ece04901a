/* Stand-in for the assistants utility library's listener migration helper (outside library, not served by any registry). */
package oracle.sysman.assistants.util.ha;

import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.NetAPIException;
import oracle.sysman.assistants.util.NetworkUtilsOPS;

/**
 * Moves the listeners configured in a home's listener.ora of the nodes that lack a registered
 * listener into the cluster registry.
 */
public class HAMigrateListener {

    private String _home;
    private String[] _nodes;
    private boolean[] _configured = null;
    private boolean _result = false;
    private StringBuffer _output = new StringBuffer();

    public HAMigrateListener(String oracleHome, String[] nodeNames, ClusterUtils cu) {
        _home = oracleHome;
        _nodes = nodeNames;
    }

    /** True when a node that is not configured has listeners in its listener.ora to migrate. */
    public boolean isMigratable(boolean[] bConfigured) {
        _configured = bConfigured;
        for (int i = 0; _nodes != null && i < _nodes.length; i++) {
            if (bConfigured != null && i < bConfigured.length && bConfigured[i])
                continue;
            if (listeners(_nodes[i]).length > 0)
                return true;
        }
        return false;
    }

    /** Registers the listeners of the nodes that are not configured. */
    public void doProcessing() {
        _result = true;
        for (int i = 0; _nodes != null && i < _nodes.length; i++) {
            if (_configured != null && i < _configured.length && _configured[i])
                continue;
            String[] names = listeners(_nodes[i]);
            if (names.length == 0) {
                _result = false;
                _output.append("node " + _nodes[i] + " has no listener in " + _home + "\n");
                continue;
            }
            for (int l = 0; l < names.length; l++) {
                String res = ClusterUtils.listenerResource(_nodes[i], names[l]);
                if (ClusterUtils.getResource("listener", res) == null) {
                    ClusterUtils.putResource("listener", res, _nodes[i], _home, "OFFLINE", "-");
                    ClusterUtils.journal(_nodes[i], "migrate listener " + names[l] + " to the cluster");
                    _output.append("listener " + names[l] + " of node " + _nodes[i] + " migrated\n");
                }
            }
        }
    }

    public boolean getResult() {
        return _result;
    }

    public String getOutput() {
        return _output.toString();
    }

    private String[] listeners(String node) {
        try {
            return new NetworkUtilsOPS(_nodes, _home).getListeners(node);
        } catch (NetAPIException e) {
            _output.append(e.getMessage() + "\n");
            return new String[0];
        }
    }
}
