/* Stand-in for the assistants utility library's network configuration error (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

public class NetAPIException extends Exception {
    public NetAPIException(String msg) {
        super(msg);
    }
}
