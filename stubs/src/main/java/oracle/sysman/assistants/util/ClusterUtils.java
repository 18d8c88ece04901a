/* Stand-in for the assistants utility library's cluster helper (outside library, not served by any registry).
 * It is also the hub of the stand-ins: the host folder, the journal, cluster.properties, the node files,
 * the cluster registry and the instance states live here. */
package oracle.sysman.assistants.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.ops.mgmt.cluster.InvalidNodeListException;
import oracle.ops.mgmt.cluster.SharedDeviceException;
import oracle.ops.mgmt.has.ClusterAliasException;
import oracle.ops.mgmt.trace.Trace;

/**
 * Answers cluster questions from the host folder: cluster.properties (name, nodes, shared roots,
 * cluster homes, version) and the registry file crs.registry.
 */
public class ClusterUtils {

    private static ClusterUtils s_instance = null;

    private static final Object LOCK = new Object();

    private static String s_localNode = null;

    private ClusterUtils() {
    }

    public static ClusterUtils getInstance() {
        synchronized (LOCK) {
            if (s_instance == null)
                s_instance = new ClusterUtils();
            return s_instance;
        }
    }

    // ------------------------------------------------------------------ host folder

    /** System property "host.folder", else env HOST_FOLDER, else the current directory. */
    public static File getHostFolder() {
        String s = System.getProperty("host.folder");
        if (s == null || s.length() == 0)
            s = System.getenv("HOST_FOLDER");
        if (s == null || s.length() == 0)
            s = ".";
        return new File(norm(s));
    }

    /** This machine's host name up to the first '.'. */
    public static String getLocalNode() {
        synchronized (LOCK) {
            if (s_localNode == null)
                s_localNode = findLocalNode();
            return s_localNode;
        }
    }

    private static String findLocalNode() {
        String name;
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            name = System.getenv("HOSTNAME");
            if (name == null || name.length() == 0)
                name = "localhost";
        }
        return shortName(name);
    }

    /** Appends "who: text" to the journal of the host folder. */
    public static void journal(String who, String text) {
        synchronized (LOCK) {
            try {
                PrintWriter w = new PrintWriter(new FileWriter(new File(getHostFolder(), "journal.log"), true));
                w.print(who + ": " + text + "\n");
                w.close();
            } catch (IOException e) {
                Trace.out(e);
            }
        }
    }

    /** cluster.properties of the host folder, with "${hostname}" replaced by the local node. */
    public static Properties getClusterProperties() {
        Properties p = load(new File(getHostFolder(), "cluster.properties"));
        for (java.util.Iterator it = p.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            p.setProperty(key, p.getProperty(key).replace("${hostname}", getLocalNode()));
        }
        return p;
    }

    /**
     * The file that stands for <path> on <node>: the path itself for the local node (or null),
     * else <host>/nodes/<node>/<path relative to the host folder, or the absolute path without its leading '/'>.
     */
    public static File getNodeFile(String node, String path) {
        if (isLocalNode(node))
            return new File(path);
        String host = getHostFolder().getPath();
        String abs = norm(path);
        String rel;
        if (abs.equals(host))
            rel = "";
        else if (abs.startsWith(host + File.separator))
            rel = abs.substring(host.length() + 1);
        else {
            rel = abs;
            while (rel.startsWith(File.separator))
                rel = rel.substring(1);
        }
        File nodeRoot = new File(new File(getHostFolder(), "nodes"), node);
        return rel.length() == 0 ? nodeRoot : new File(nodeRoot, rel);
    }

    // ------------------------------------------------------------------ registry

    /** The registry row kind|name|node|home|state|parent, or null. */
    public static String[] getResource(String kind, String name) {
        List rows = getResources(kind);
        for (int i = 0; i < rows.size(); i++) {
            String[] r = (String[]) rows.get(i);
            if (r[1].equals(name))
                return r;
        }
        return null;
    }

    /** All registry rows of one kind (a List of String[]). */
    public static List getResources(String kind) {
        synchronized (LOCK) {
            List rows = readRegistry();
            List res = new ArrayList();
            for (int i = 0; i < rows.size(); i++) {
                String[] r = (String[]) rows.get(i);
                if (r[0].equals(kind))
                    res.add(r);
            }
            return res;
        }
    }

    /** Adds a registry row, or replaces the row of the same kind and name. */
    public static void putResource(String kind, String name, String node, String home, String state, String parent) {
        synchronized (LOCK) {
            String[] row = { kind, name, dash(node), dash(home), dash(state), dash(parent) };
            List rows = readRegistry();
            boolean replaced = false;
            for (int i = 0; i < rows.size(); i++) {
                String[] r = (String[]) rows.get(i);
                if (r[0].equals(kind) && r[1].equals(name)) {
                    rows.set(i, row);
                    replaced = true;
                }
            }
            if (!replaced)
                rows.add(row);
            writeRegistry(rows);
        }
    }

    public static void removeResource(String kind, String name) {
        synchronized (LOCK) {
            List rows = readRegistry();
            List keep = new ArrayList();
            for (int i = 0; i < rows.size(); i++) {
                String[] r = (String[]) rows.get(i);
                if (!(r[0].equals(kind) && r[1].equals(name)))
                    keep.add(r);
            }
            if (keep.size() != rows.size())
                writeRegistry(keep);
        }
    }

    // ------------------------------------------------------------------ instance states

    /** The state last set for this SID (instances.properties), or null. */
    public static String getInstanceState(String sid) {
        synchronized (LOCK) {
            return load(new File(getHostFolder(), "instances.properties")).getProperty(sid);
        }
    }

    public static void setInstanceState(String sid, String state) {
        synchronized (LOCK) {
            File f = new File(getHostFolder(), "instances.properties");
            Properties p = load(f);
            p.setProperty(sid, state);
            try {
                OutputStream out = new FileOutputStream(f);
                try {
                    p.store(out, "instance states");
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                Trace.out(e);
            }
        }
    }

    // ------------------------------------------------------------------ library members

    /** True for a path in ASM ('+') or under one of the shared roots of cluster.properties. */
    public static boolean isShared(String path, String[] nodeList) {
        if (path == null || path.length() == 0)
            return false;
        if (path.startsWith("+"))
            return true;
        String p = norm(path);
        String[] roots = split(getClusterProperties().getProperty("shared.roots"));
        for (int i = 0; i < roots.length; i++) {
            String r = norm(hostFile(roots[i]).getPath());
            if (p.equals(r) || p.startsWith(r + File.separator))
                return true;
        }
        return false;
    }

    /**
     * Every path (its folder when it ends in a pattern such as disks/*) must be shared by the nodes.
     */
    public static void areSharedPaths(String[] paths, String[] nodeList)
        throws SharedDeviceException, InvalidNodeListException {
        checkNodes(nodeList);
        StringBuffer bad = new StringBuffer();
        for (int i = 0; paths != null && i < paths.length; i++) {
            String p = paths[i];
            if (p == null || p.trim().length() == 0)
                continue;
            p = p.trim();
            String test = p;
            String last = new File(p).getName();
            if (last.indexOf('*') >= 0 || last.indexOf('?') >= 0 || last.indexOf('[') >= 0) {
                test = new File(p).getParent();
                if (test == null)
                    test = ".";
            }
            if (!isShared(test, nodeList)) {
                if (bad.length() > 0)
                    bad.append(", ");
                bad.append(p);
            }
        }
        if (bad.length() > 0)
            throw new SharedDeviceException("The following paths are not shared by the nodes "
                                            + join(nodeList) + ": " + bad);
    }

    /** A raw device: a path under /dev/. */
    public boolean isRaw(String file) {
        if (file == null || file.trim().length() == 0 || file.startsWith("+"))
            return false;
        return norm(file.trim()).startsWith("/dev/");
    }

    public boolean isCluster() {
        return getNodes().length > 0;
    }

    public String[] getNodes() {
        return split(getClusterProperties().getProperty("cluster.nodes"));
    }

    public String getClusterName() throws ClusterAliasException {
        String name = getClusterProperties().getProperty("cluster.name");
        if (name == null || name.trim().length() == 0)
            throw new ClusterAliasException("cluster.name is not set in "
                                            + new File(getHostFolder(), "cluster.properties"));
        return name.trim();
    }

    /** Whether the cluster has a cluster alias (cluster.properties key cluster.alias). */
    public boolean isClusterAliasSupported() {
        return getClusterProperties().getProperty("cluster.alias") != null;
    }

    public boolean isPrivilegedUser() {
        return "root".equals(System.getProperty("user.name"));
    }

    public void joinDBClusterAlias(String alias, String[] nodeList) {
        // This stub only appends a journal line naming the alias and the nodes, and no cluster
        // alias is joined; the real library acts on the cluster itself.
        journal(getLocalNode(), "join cluster alias " + alias + " on nodes " + join(nodeList));
    }

    // ------------------------------------------------------------------ helpers for the stand-ins

    /** Absolute normalized form of a path. */
    static String norm(String path) {
        return new File(path).getAbsoluteFile().toPath().normalize().toString();
    }

    /** A path of cluster.properties: absolute as given, else relative to the host folder. */
    static File hostFile(String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(getHostFolder(), path);
    }

    static boolean samePath(String a, String b) {
        if (a == null || b == null)
            return a == b;
        return norm(a).equals(norm(b));
    }

    static boolean isLocalNode(String node) {
        return node == null || shortName(node).equalsIgnoreCase(getLocalNode());
    }

    static String shortName(String node) {
        int dot = node.indexOf('.');
        return dot > 0 ? node.substring(0, dot) : node;
    }

    public static boolean isClusterNode(String node) {
        if (node == null)
            return false;
        String[] nodes = getInstance().getNodes();
        for (int i = 0; i < nodes.length; i++)
            if (nodes[i].equalsIgnoreCase(shortName(node)))
                return true;
        return false;
    }

    /** Every node of the list must be a cluster node. */
    static void checkNodes(String[] nodeList) throws InvalidNodeListException {
        if (nodeList == null || nodeList.length == 0)
            throw new InvalidNodeListException("No nodes given");
        StringBuffer bad = new StringBuffer();
        for (int i = 0; i < nodeList.length; i++) {
            if (!isClusterNode(nodeList[i])) {
                if (bad.length() > 0)
                    bad.append(", ");
                bad.append(nodeList[i]);
            }
        }
        if (bad.length() > 0)
            throw new InvalidNodeListException("Not cluster nodes: " + bad + " (cluster nodes: "
                                               + join(getInstance().getNodes()) + ")");
    }

    /** The registry name of a node's listener. */
    public static String listenerResource(String node, String listener) {
        return "ora." + node + "." + listener + ".lsnr";
    }

    static String[] split(String list) {
        List res = new ArrayList();
        if (list != null) {
            StringTokenizer st = new StringTokenizer(list, ",");
            while (st.hasMoreTokens()) {
                String s = st.nextToken().trim();
                if (s.length() > 0)
                    res.add(s);
            }
        }
        return (String[]) res.toArray(new String[res.size()]);
    }

    static String join(String[] a) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; a != null && i < a.length; i++) {
            if (i > 0)
                b.append(",");
            b.append(a[i]);
        }
        return b.toString();
    }

    static List readLines(File f) throws IOException {
        List lines = new ArrayList();
        if (!f.exists())
            return lines;
        BufferedReader r = new BufferedReader(new FileReader(f));
        try {
            String s;
            while ((s = r.readLine()) != null)
                lines.add(s);
        } finally {
            r.close();
        }
        return lines;
    }

    static void writeLines(File f, List lines) throws IOException {
        if (f.getParentFile() != null && !f.getParentFile().exists())
            f.getParentFile().mkdirs();
        PrintWriter w = new PrintWriter(new FileWriter(f));
        for (int i = 0; i < lines.size(); i++)
            w.print(lines.get(i) + "\n");
        w.close();
        if (w.checkError())
            throw new IOException("Could not write " + f);
    }

    private static String dash(String s) {
        return (s == null || s.length() == 0) ? "-" : s;
    }

    private static List readRegistry() {
        List rows = new ArrayList();
        try {
            List lines = readLines(new File(getHostFolder(), "crs.registry"));
            for (int i = 0; i < lines.size(); i++) {
                String line = ((String) lines.get(i)).trim();
                if (line.length() == 0 || line.startsWith("#"))
                    continue;
                String[] r = line.split("\\|", -1);
                if (r.length < 6) {
                    String[] full = { "-", "-", "-", "-", "-", "-" };
                    System.arraycopy(r, 0, full, 0, r.length);
                    r = full;
                }
                rows.add(r);
            }
        } catch (IOException e) {
            Trace.out(e);
        }
        return rows;
    }

    private static void writeRegistry(List rows) {
        List lines = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            String[] r = (String[]) rows.get(i);
            lines.add(r[0] + "|" + r[1] + "|" + r[2] + "|" + r[3] + "|" + r[4] + "|" + r[5]);
        }
        try {
            writeLines(new File(getHostFolder(), "crs.registry"), lines);
        } catch (IOException e) {
            Trace.out(e);
        }
    }

    private static Properties load(File f) {
        Properties p = new Properties();
        if (f.exists()) {
            try {
                InputStream in = new FileInputStream(f);
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Trace.out(e);
            }
        }
        return p;
    }
}
