/* Stand-in for the assistants utility library's cluster network configuration helper
 * (listener.ora and tnsnames.ora entries) (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ops.mgmt.trace.Trace;

/**
 * Reads and writes <home>/network/admin/listener.ora and tnsnames.ora of the nodes: the local
 * files for the local node or a shared home, else the node's files under <host>/nodes/<node>/.
 * Entries have the form NAME = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=node)(PORT=p))).
 */
public class NetworkUtilsOPS {

    private String[] _nodes;
    private String _home;
    private boolean _shared;

    private static final Pattern PORT = Pattern.compile("\\(\\s*PORT\\s*=\\s*(\\d+)\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern HOST = Pattern.compile("\\(\\s*HOST\\s*=\\s*([^\\s)]+)\\s*\\)", Pattern.CASE_INSENSITIVE);

    public NetworkUtilsOPS(String[] nodeList, String oracleHome) throws NetAPIException {
        this(nodeList, oracleHome, ClusterUtils.isShared(oracleHome, nodeList));
    }

    public NetworkUtilsOPS(String[] nodeList, String oracleHome, boolean bShared) throws NetAPIException {
        if (nodeList == null || nodeList.length == 0)
            throw new NetAPIException("No nodes given for the network configuration");
        if (oracleHome == null || oracleHome.length() == 0)
            throw new NetAPIException("No software home given for the network configuration");
        _nodes = nodeList;
        _home = oracleHome;
        _shared = bShared;
    }

    /** Nothing here needs the cluster database helper. */
    public void setClustDbUtils(ClusterDatabaseUtils cdbUtils) {
    }

    // ------------------------------------------------------------------ listeners

    /** The listeners of the local node's listener.ora. */
    public String[] getListeners() throws NetAPIException {
        return getListeners(ClusterUtils.getLocalNode());
    }

    /** The listeners of the node's listener.ora. */
    public String[] getListeners(String node) throws NetAPIException {
        List entries = parse(read(listenerOra(node)));
        List names = new ArrayList();
        for (int i = 0; i < entries.size(); i++) {
            Entry e = (Entry) entries.get(i);
            if (addresses(e.value).size() > 0)
                names.add(e.name);
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /** {port, host} of the first local listener, or null when there is none. */
    public String[] getLocalListenerProperties() throws NetAPIException {
        String[] listeners = getListeners();
        if (listeners.length == 0)
            return null;
        return getLocalListenerProperties(listeners[0]);
    }

    /** {port, host} of a listener of the local node's listener.ora. */
    public String[] getLocalListenerProperties(String listener) throws NetAPIException {
        File f = listenerOra(ClusterUtils.getLocalNode());
        Entry e = find(parse(read(f)), listener);
        if (e == null)
            throw new NetAPIException("Listener " + listener + " is not configured in " + f);
        List addrs = addresses(e.value);
        if (addrs.size() == 0)
            throw new NetAPIException("Listener " + listener + " has no address in " + f);
        String addr = (String) addrs.get(0);
        return new String[] { match(PORT, addr), match(HOST, addr) };
    }

    /**
     * Creates the listener <prefix>_<node> on the given port on each node not yet configured.
     * True when every node then has a listener.
     */
    public boolean createListeners(String[] nodes, boolean[] bConfigured, String port, String prefix) throws NetAPIException {
        int p = parsePort(port);
        for (int i = 0; nodes != null && i < nodes.length; i++) {
            if (bConfigured != null && i < bConfigured.length && bConfigured[i])
                continue;
            addListener(nodes[i], prefix + "_" + nodes[i], p);
        }
        return validateListeners(nodes);
    }

    /** As the four-argument form; a failure is traced and gives false. */
    public boolean createListeners(String[] nodes, boolean[] bConfigured, String port, String prefix, String x) {
        try {
            return createListeners(nodes, bConfigured, port, prefix);
        } catch (NetAPIException e) {
            Trace.out(e);
            return false;
        }
    }

    /** For each node: true when one of its listeners listens on the port. */
    public boolean[] validateListeners(Object x, String[] nodes, String port, boolean b) throws NetAPIException {
        boolean[] res = new boolean[nodes == null ? 0 : nodes.length];
        for (int i = 0; i < res.length; i++) {
            List entries = parse(read(listenerOra(nodes[i])));
            for (int j = 0; j < entries.size() && !res[i]; j++) {
                List addrs = addresses(((Entry) entries.get(j)).value);
                for (int k = 0; k < addrs.size(); k++)
                    if (port != null && port.trim().equals(match(PORT, (String) addrs.get(k))))
                        res[i] = true;
            }
        }
        return res;
    }

    /** True when every node has a listener. */
    public boolean validateListeners(String[] nodes) throws NetAPIException {
        for (int i = 0; nodes != null && i < nodes.length; i++)
            if (getListeners(nodes[i]).length == 0)
                return false;
        return true;
    }

    /** Drops the listener's entry, and the line breaks after it, from the node's listener.ora. */
    public void removeListener(String node, String name) throws NetAPIException {
        File f = listenerOra(node);
        String text = read(f);
        Entry e = find(parse(text), name);
        if (e == null)
            return;
        int end = e.end;
        while (end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == '\r'))
            end++;
        write(f, text.substring(0, e.start) + text.substring(end));
    }

    // ------------------------------------------------------------------ net service names

    /** tnsnames.ora of the node: alias = the address(es) of the listeners. */
    public boolean addLocalListenerEntry(String[] listeners, String alias, String node, boolean b) {
        List addrs = addressesOf(listeners);
        if (addrs.size() == 0) {
            Trace.out("no address found for the listeners of alias " + alias);
            return false;
        }
        String value = addrs.size() == 1 ? (String) addrs.get(0) : "(ADDRESS_LIST=" + concat(addrs) + ")";
        return setEntry(node, alias, value, b);
    }

    /** tnsnames.ora of the node: alias = an address list of all the listeners. */
    public boolean addMtsDispatcherEntry(String[] listeners, String alias, String node, boolean b) {
        List addrs = addressesOf(listeners);
        if (addrs.size() == 0) {
            Trace.out("no address found for the listeners of alias " + alias);
            return false;
        }
        return setEntry(node, alias, "(ADDRESS_LIST=" + concat(addrs) + ")", b);
    }

    /**
     * On every node: a service entry for the database, one entry per instance, and the listener
     * aliases known on any node.
     */
    public void createNetServiceEntries(String gdbName, String gdbUniqueName, String[] instances,
                                        String[] listeners, String[] aliases, boolean b) {
        String service = (gdbUniqueName != null) ? gdbUniqueName : gdbName;
        List all = addressesOf(listeners);
        if (service == null || all.size() == 0) {
            Trace.out("no service name or no listener address: no net service entries");
            return;
        }
        List names = new ArrayList();
        List values = new ArrayList();
        names.add(aliasOf(service));
        values.add("(DESCRIPTION=(ADDRESS_LIST=" + concat(all) + ")(LOAD_BALANCE=yes)"
                   + "(CONNECT_DATA=(SERVER=DEDICATED)(SERVICE_NAME=" + service + ")))");
        for (int i = 0; instances != null && i < instances.length; i++) {
            List addrs = new ArrayList();
            for (int k = 0; i < _nodes.length && k < all.size(); k++) {
                String host = match(HOST, (String) all.get(k));
                if (host != null && ClusterUtils.shortName(host).equalsIgnoreCase(ClusterUtils.shortName(_nodes[i])))
                    addrs.add(all.get(k));
            }
            if (addrs.size() == 0)
                addrs = all;
            names.add(aliasOf(instances[i]));
            values.add("(DESCRIPTION=(ADDRESS_LIST=" + concat(addrs) + ")"
                       + "(CONNECT_DATA=(SERVER=DEDICATED)(SERVICE_NAME=" + service + ")(INSTANCE_NAME=" + instances[i] + ")))");
        }
        for (int i = 0; aliases != null && i < aliases.length; i++) {
            String value = findAlias(aliases[i]);
            if (value != null) {
                names.add(aliases[i]);
                values.add(value);
            }
        }
        List done = new ArrayList();
        for (int n = 0; n < _nodes.length; n++) {
            File f = tnsnamesOra(_nodes[n]);
            if (done.contains(f.getAbsolutePath()))
                continue;
            done.add(f.getAbsolutePath());
            try {
                setEntries(f, names, values, b);
                ClusterUtils.journal(_nodes[n], "tnsnames.ora entries " + names + " in " + netPath("tnsnames.ora"));
            } catch (NetAPIException e) {
                Trace.out(e);
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Writes the listener entry on the node and registers it (OFFLINE) in the cluster registry. */
    void addListener(String node, String name, int port) throws NetAPIException {
        if (!ClusterUtils.isClusterNode(node))
            throw new NetAPIException("Cannot create listener " + name + ": " + node + " is not a cluster node");
        File f = listenerOra(node);
        List names = new ArrayList();
        List values = new ArrayList();
        names.add(name);
        values.add("(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=" + node + ")(PORT=" + port + ")))");
        setEntries(f, names, values, true);
        ClusterUtils.putResource("listener", ClusterUtils.listenerResource(node, name), node, _home, "OFFLINE", "-");
        ClusterUtils.journal(node, "create listener " + name + " on port " + port + " in " + netPath("listener.ora"));
    }

    private File listenerOra(String node) {
        return netFile(node, "listener.ora");
    }

    private File tnsnamesOra(String node) {
        return netFile(node, "tnsnames.ora");
    }

    private File netFile(String node, String name) {
        String path = netPath(name);
        return _shared ? new File(path) : ClusterUtils.getNodeFile(node, path);
    }

    /** The path of a network file of the home, as seen on a node. */
    private String netPath(String name) {
        // This stub always uses <home>/network/admin and ignores TNS_ADMIN, which the database
        // network layer honors to move listener.ora and tnsnames.ora elsewhere.
        return _home + File.separator + "network" + File.separator + "admin" + File.separator + name;
    }

    private boolean setEntry(String node, String alias, String value, boolean replace) {
        List names = new ArrayList();
        List values = new ArrayList();
        names.add(alias);
        values.add(value);
        File f = tnsnamesOra(node);
        try {
            setEntries(f, names, values, replace);
        } catch (NetAPIException e) {
            Trace.out(e);
            return false;
        }
        ClusterUtils.journal(node == null ? ClusterUtils.getLocalNode() : node, "tnsnames.ora entry " + alias + " in " + netPath("tnsnames.ora"));
        return true;
    }

    /** Adds the entries to the file, replacing entries of the same names when replace is true. */
    private static void setEntries(File f, List names, List values, boolean replace) throws NetAPIException {
        String text = read(f);
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            String line = name + " = " + values.get(i);
            Entry e = find(parse(text), name);
            if (e != null) {
                if (replace)
                    text = text.substring(0, e.start) + line + text.substring(e.end);
            } else {
                if (text.length() > 0 && !text.endsWith("\n"))
                    text = text + "\n";
                text = text + line + "\n";
            }
        }
        write(f, text);
    }

    private static void write(File f, String text) throws NetAPIException {
        try {
            if (f.getParentFile() != null && !f.getParentFile().exists())
                f.getParentFile().mkdirs();
            Files.write(f.toPath(), text.getBytes());
        } catch (IOException e) {
            throw new NetAPIException("Cannot write " + f + ": " + e.getMessage());
        }
    }

    /** The compact addresses of the named listeners, searched in the listener.ora of every node. */
    private List addressesOf(String[] listeners) {
        List res = new ArrayList();
        for (int l = 0; listeners != null && l < listeners.length; l++) {
            List done = new ArrayList();
            for (int n = 0; n < _nodes.length; n++) {
                File f = listenerOra(_nodes[n]);
                if (done.contains(f.getAbsolutePath()))
                    continue;
                done.add(f.getAbsolutePath());
                try {
                    Entry e = find(parse(read(f)), listeners[l]);
                    if (e == null)
                        continue;
                    List addrs = addresses(e.value);
                    for (int k = 0; k < addrs.size(); k++)
                        if (!res.contains(addrs.get(k)))
                            res.add(addrs.get(k));
                    break;
                } catch (NetAPIException ex) {
                    Trace.out(ex);
                }
            }
        }
        return res;
    }

    /** The value of a tnsnames alias on any node, or null. */
    private String findAlias(String alias) {
        for (int n = 0; n < _nodes.length; n++) {
            try {
                Entry e = find(parse(read(tnsnamesOra(_nodes[n]))), alias);
                if (e != null)
                    return e.value;
            } catch (NetAPIException ex) {
                Trace.out(ex);
            }
        }
        return null;
    }

    private static String aliasOf(String name) {
        String s = name;
        while (s.startsWith("+"))
            s = s.substring(1);
        int dot = s.indexOf('.');
        if (dot > 0)
            s = s.substring(0, dot);
        return s.toUpperCase();
    }

    private static int parsePort(String port) throws NetAPIException {
        try {
            int p = Integer.parseInt(port.trim());
            if (p > 0 && p < 65536)
                return p;
        } catch (RuntimeException e) {
            // reported below
        }
        throw new NetAPIException("Invalid listener port: " + port);
    }

    private static String match(Pattern p, String s) {
        Matcher m = p.matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static String concat(List l) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < l.size(); i++)
            b.append(l.get(i));
        return b.toString();
    }

    /** The (ADDRESS=...) groups of a value, without blanks. */
    private static List addresses(String value) {
        List res = new ArrayList();
        String v = value.replaceAll("\\s+", "");
        String up = v.toUpperCase();
        int at = 0;
        while ((at = up.indexOf("(ADDRESS=", at)) >= 0) {
            int depth = 0;
            int end = at;
            for (; end < v.length(); end++) {
                char c = v.charAt(end);
                if (c == '(')
                    depth++;
                else if (c == ')' && --depth == 0)
                    break;
            }
            if (end >= v.length())
                break;
            String addr = v.substring(at, end + 1);
            if (!res.contains(addr))
                res.add(addr);
            at = end + 1;
        }
        return res;
    }

    private static String read(File f) throws NetAPIException {
        if (!f.exists())
            return "";
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            throw new NetAPIException("Cannot read " + f + ": " + e.getMessage());
        }
    }

    private static Entry find(List entries, String name) {
        for (int i = 0; name != null && i < entries.size(); i++) {
            Entry e = (Entry) entries.get(i);
            if (e.name.equalsIgnoreCase(name))
                return e;
        }
        return null;
    }

    /** Splits a network file into its NAME = value entries; comments are skipped. */
    private static List parse(String text) {
        List res = new ArrayList();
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
                break;
            Entry e = new Entry();
            e.start = i;
            e.name = text.substring(i, eq).trim();
            int j = eq + 1;
            while (j < n && Character.isWhitespace(text.charAt(j)))
                j++;
            int end;
            if (j < n && text.charAt(j) == '(') {
                int depth = 0;
                end = j;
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
            e.end = end;
            e.value = text.substring(eq + 1, end).trim();
            res.add(e);
            i = end;
        }
        return res;
    }

    /** One NAME = value entry of a network file, with its place in the text. */
    private static class Entry {
        String name;
        String value;
        int start;
        int end;
    }
}
