/* Stand-in for the clusterware library's error for paths that are not on shared storage (outside library, not served by any registry). */
package oracle.ops.mgmt.cluster;

public class SharedDeviceException extends Exception {
    public SharedDeviceException(String msg) {
        super(msg);
    }
}
