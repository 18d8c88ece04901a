/* Stand-in for the clusterware node applications' listener resource (outside library, not served by any registry). */
package oracle.ops.mgmt.nodeapps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import oracle.ops.mgmt.database.ListenerException;
import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.NetAPIException;
import oracle.sysman.assistants.util.NetworkUtilsOPS;

/**
 * A listener of a node and home: configured in that node's listener.ora, registered in the
 * cluster registry as "ora.<node>.<name>.lsnr".
 */
public class Listener {

    private String _name;
    private String _node;
    private String _home;

    public Listener(String name, String node, String oracleHome) throws ListenerException {
        if (name == null || name.length() == 0 || node == null || node.length() == 0)
            throw new ListenerException("A listener needs a name and a node");
        _name = name;
        _node = node;
        _home = oracleHome;
    }

    public String getResourceName() {
        return "ora." + _node + "." + _name + ".lsnr";
    }

    /** True when the listener is configured in the node's listener.ora of the home. */
    public boolean exists() throws ListenerException {
        try {
            String[] names = new NetworkUtilsOPS(new String[] { _node }, _home).getListeners(_node);
            for (int i = 0; i < names.length; i++)
                if (names[i].equalsIgnoreCase(_name))
                    return true;
            return false;
        } catch (NetAPIException e) {
            throw new ListenerException(e.getMessage());
        }
    }

    /** True when the registry has the listener ONLINE. */
    public boolean isRunning() throws ListenerException {
        String[] row = ClusterUtils.getResource("listener", getResourceName());
        return row != null && "ONLINE".equals(row[4]);
    }

    /** Stops the listener, drops its listener.ora entry and its registry row. */
    public void remove() throws ListenerException {
        if (isRunning())
            ClusterUtils.journal(_node, "stop listener " + _name);
        File f = listenerOra();
        if (f.isFile()) {
            try {
                String text = new String(Files.readAllBytes(f.toPath()));
                int[] span = findEntry(text, _name);
                if (span != null) {
                    int end = span[1];
                    while (end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == '\r'))
                        end++;
                    Files.write(f.toPath(), (text.substring(0, span[0]) + text.substring(end)).getBytes());
                }
            } catch (IOException e) {
                throw new ListenerException("Cannot update " + f + ": " + e.getMessage());
            }
        }
        ClusterUtils.removeResource("listener", getResourceName());
        ClusterUtils.journal(_node, "remove listener " + _name);
    }

    private File listenerOra() {
        String path = _home + File.separator + "network" + File.separator + "admin" + File.separator + "listener.ora";
        if (ClusterUtils.isShared(_home, new String[] { _node }))
            return new File(path);
        return ClusterUtils.getNodeFile(_node, path);
    }

    /** {start, end} of the entry NAME = value in the text, or null. */
    private static int[] findEntry(String text, String name) {
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (c == '#') {
                while (i < n && text.charAt(i) != '\n')
                    i++;
                continue;
            }
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int eq = text.indexOf('=', i);
            if (eq < 0)
                return null;
            int j = eq + 1;
            while (j < n && Character.isWhitespace(text.charAt(j)))
                j++;
            int end = j;
            if (j < n && text.charAt(j) == '(') {
                int depth = 0;
                while (end < n) {
                    char d = text.charAt(end++);
                    if (d == '(')
                        depth++;
                    else if (d == ')' && --depth == 0)
                        break;
                }
            } else {
                end = text.indexOf('\n', j);
                if (end < 0)
                    end = n;
            }
            if (text.substring(i, eq).trim().equalsIgnoreCase(name))
                return new int[] { i, end };
            i = end;
        }
        return null;
    }
}
