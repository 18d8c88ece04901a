/* Stand-in for the clusterware availability library's cluster alias error (outside library, not served by any registry). */
package oracle.ops.mgmt.has;

public class ClusterAliasException extends Exception {
    public ClusterAliasException(String msg) {
        super(msg);
    }
}
