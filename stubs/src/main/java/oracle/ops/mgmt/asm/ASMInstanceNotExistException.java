/* Stand-in for the ASM management library's error for an ASM instance that does not exist (outside library, not served by any registry). */
package oracle.ops.mgmt.asm;

public class ASMInstanceNotExistException extends Exception {
    public ASMInstanceNotExistException(String msg) {
        super(msg);
    }
}
