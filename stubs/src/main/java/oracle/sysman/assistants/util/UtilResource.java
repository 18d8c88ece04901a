/* Stand-in for the assistants utility library's message resources (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class UtilResource {

    private static UtilResource s_instance = null;

    private ResourceBundle _messages = new Messages();

    private UtilResource() {
    }

    public static synchronized UtilResource getUtilResource() {
        if (s_instance == null)
            s_instance = new UtilResource();
        return s_instance;
    }

    public ResourceBundle getMessageResource() {
        return _messages;
    }

    /** The messages, as MessageFormat patterns. */
    private static class Messages extends ListResourceBundle {
        protected Object[][] getContents() {
            return new Object[][] {
                { "FILE_COPY_ERR", "Could not copy {0} to {1}." },
            };
        }
    }
}
