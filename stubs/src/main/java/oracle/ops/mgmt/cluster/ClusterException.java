/* Stand-in for the clusterware library's general error (outside library, not served by any registry). */
package oracle.ops.mgmt.cluster;

public class ClusterException extends Exception {
    public ClusterException(String msg) {
        super(msg);
    }
}
