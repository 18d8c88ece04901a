/* Stand-in for the clusterware library's node-liveness event (outside library, not served by any registry). */
package oracle.ops.mgmt.cluster;

/**
 * One node's liveness result, handed to a NodeLivenessListener by ClusterCmd.areNodesAlive.
 */
public class NodeLivenessEvent {

    private String _node;
    private boolean _alive;
    private String _reason;

    NodeLivenessEvent(String node, boolean alive, String reason) {
        _node = node;
        _alive = alive;
        _reason = reason;
    }

    public String toString() {
        return "node " + _node + (_alive ? " is alive" : " is not alive") + (_reason == null ? "" : " (" + _reason + ")");
    }
}
