/* Stand-in for the ASM management library's configuration error (outside library, not served by any registry). */
package oracle.ops.mgmt.asm;

public class ASMConfigurationException extends Exception {
    public ASMConfigurationException(String msg) {
        super(msg);
    }
}
