/* Stand-in for the ASM management library's error for an ASM instance that is still running (outside library, not served by any registry). */
package oracle.ops.mgmt.asm;

public class ASMInstanceRunningException extends Exception {
    public ASMInstanceRunningException(String msg) {
        super(msg);
    }
}
