/* Stand-in for the assistants utility library's error for instance files and entries (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

public class InstanceAccessException extends Exception {
    public InstanceAccessException(String msg) {
        super(msg);
    }
}
