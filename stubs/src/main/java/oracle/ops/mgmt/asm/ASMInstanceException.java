/* Stand-in for the ASM management library's general instance error (outside library, not served by any registry). */
package oracle.ops.mgmt.asm;

public class ASMInstanceException extends Exception {
    public ASMInstanceException(String msg) {
        super(msg);
    }
}
