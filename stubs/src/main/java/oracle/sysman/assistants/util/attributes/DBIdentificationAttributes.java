/* Stand-in for the assistants utility library's database identification attributes (outside library, not served by any registry). */
package oracle.sysman.assistants.util.attributes;

public interface DBIdentificationAttributes {

    public String getSid();
}
