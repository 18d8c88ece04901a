/* Stand-in for the assistants utility library's cluster database attributes, the type returned by
 * CommonAttributes.getOPSAttributes() (outside library, not served by any registry). */
package oracle.sysman.assistants.util.attributes;

public class OPSAttributes {

    OPSAttributes() {
    }

    /** Nothing in the stand-ins reads the remote node names, so none are kept. */
    public void setRemoteNodeNames() {
    }
}
