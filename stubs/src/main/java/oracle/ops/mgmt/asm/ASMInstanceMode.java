/* Stand-in for the ASM management library's stop mode (outside library, not served by any registry). */
package oracle.ops.mgmt.asm;

/**
 * A stop mode: true means forced (abort), false means normal (immediate).
 */
public class ASMInstanceMode {

    private boolean _force;

    public ASMInstanceMode(boolean force) {
        _force = force;
    }

    String getName() {
        return _force ? "abort" : "immediate";
    }
}
