/* Stand-in for the clusterware library's error for nodes that are not cluster nodes (outside library, not served by any registry). */
package oracle.ops.mgmt.cluster;

public class InvalidNodeListException extends Exception {
    public InvalidNodeListException(String msg) {
        super(msg);
    }
}
