/* Stand-in for the clusterware database library's listener error (outside library, not served by any registry). */
package oracle.ops.mgmt.database;

public class ListenerException extends Exception {
    public ListenerException(String msg) {
        super(msg);
    }
}
