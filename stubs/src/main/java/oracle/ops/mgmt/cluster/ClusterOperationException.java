/* Stand-in for the clusterware library's error for a failed cluster operation (outside library, not served by any registry). */
package oracle.ops.mgmt.cluster;

public class ClusterOperationException extends Exception {
    public ClusterOperationException(String msg) {
        super(msg);
    }
}
