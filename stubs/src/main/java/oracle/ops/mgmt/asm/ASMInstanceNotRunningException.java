/* Stand-in for the ASM management library's error for an ASM instance that is not running (outside library, not served by any registry). */
package oracle.ops.mgmt.asm;

public class ASMInstanceNotRunningException extends Exception {
    public ASMInstanceNotRunningException(String msg) {
        super(msg);
    }
}
