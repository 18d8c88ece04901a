/* Stand-in for the clusterware library's node-liveness callback (outside library, not served by any registry). */
package oracle.ops.mgmt.cluster;

public interface NodeLivenessListener {
    public abstract void updateStatus(NodeLivenessEvent event);
}
