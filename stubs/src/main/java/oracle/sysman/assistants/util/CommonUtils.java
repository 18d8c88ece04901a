/* Stand-in for the assistants utility library's common helpers (password files, listeners)
 * (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.step.StepContext;

public class CommonUtils {

    /** A listener already known to the cluster registry. */
    public static class RACListener {

        private String _name;
        private String _node;
        private String _home;
        private String[] _nodes;

        private RACListener(String name, String node, String home, String[] nodes) {
            _name = name;
            _node = node;
            _home = home;
            _nodes = nodes;
        }

        public String getOracleHome() {
            return _home;
        }

        public boolean isShared() {
            return ClusterUtils.isShared(_home, _nodes);
        }

        /** The listener name without its "_<node>" ending. */
        public String getLsnrPrefix() {
            String end = "_" + _node;
            if (_name.length() > end.length() && _name.toUpperCase().endsWith(end.toUpperCase()))
                return _name.substring(0, _name.length() - end.length());
            return _name;
        }
    }

    /** A listener of one of the nodes registered in the cluster registry, or null. */
    public static CommonUtils.RACListener getRacListener(String[] nodeNames) {
        List rows = ClusterUtils.getResources("listener");
        for (int i = 0; i < rows.size(); i++) {
            String[] r = (String[]) rows.get(i);
            for (int n = 0; nodeNames != null && n < nodeNames.length; n++) {
                if (!r[2].equalsIgnoreCase(nodeNames[n]))
                    continue;
                String name = r[1];
                String head = "ora." + r[2] + ".";
                if (name.startsWith(head) && name.endsWith(".lsnr") && name.length() > head.length() + 5)
                    name = name.substring(head.length(), name.length() - 5);
                return new RACListener(name, r[2], r[3], nodeNames);
            }
        }
        return null;
    }

    /**
     * Reuses each node's listeners of the home, creating LISTENER_<NODE> on port 1521 on a node
     * that has none; the listeners are registered in the cluster registry and started. True when
     * every node has a listener in its listener.ora.
     */
    public static boolean handleListeners(StepContext ctx, ClusterDatabaseUtils cdbUtils, String oracleHome,
                                          String[] nodeNames, boolean bShared) throws NetAPIException {
        NetworkUtilsOPS net = new NetworkUtilsOPS(nodeNames, oracleHome, bShared);
        boolean all = true;
        Trace.out("handling listeners of " + oracleHome + " for " + (ctx == null ? null : ctx.getSid()));
        for (int i = 0; i < nodeNames.length; i++) {
            String node = nodeNames[i];
            String[] listeners = net.getListeners(node);
            if (listeners.length == 0) {
                net.addListener(node, "LISTENER_" + node.toUpperCase(), 1521);
                listeners = net.getListeners(node);
            }
            all = all && listeners.length > 0;
            for (int l = 0; l < listeners.length; l++) {
                String res = ClusterUtils.listenerResource(node, listeners[l]);
                String[] row = ClusterUtils.getResource("listener", res);
                if (row != null && "ONLINE".equals(row[4]))
                    continue;
                ClusterUtils.putResource("listener", res, node, oracleHome, "ONLINE", "-");
                ClusterUtils.journal(node, "start listener " + listeners[l]);
            }
        }
        return all;
    }

    /** Writes a password file: a header line, then "SYS:" and the SHA-256 of the password in hex. */
    public static void createPasswordFile(OracleHome oracleHome, String pwdFile, String password) throws IOException {
        File f = new File(pwdFile);
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent == null || !parent.isDirectory())
            throw new IOException("Cannot create password file " + pwdFile + ": folder does not exist");
        // This stub writes a plain-text file: a header line, then the user name and a hex SHA-256
        // digest of the password. A real database password file is instead the binary file written
        // by the orapwd tool.
        PrintWriter w = new PrintWriter(new FileWriter(f));
        w.print("# password file of " + (oracleHome == null ? "-" : oracleHome.getHome()) + "\n");
        w.print(CommonAttributes.SYSDBA_USER_NAME + ":" + sha256(password == null ? "" : password) + "\n");
        w.close();
        if (w.checkError())
            throw new IOException("Cannot write password file " + pwdFile);
        ClusterUtils.journal(ClusterUtils.getLocalNode(), "create password file " + pwdFile);
    }

    public static void createOPSPasswordFiles(String oracleHome, boolean bShared, String[] nodeList, String[] instances,
                                              CommonAttributes attrs, ClusterUtils cu, boolean isRaw, boolean b)
        throws IOException {
        createOPSPasswordFiles(oracleHome, bShared, nodeList, instances, attrs.getPasswordFile(), cu, isRaw, b);
    }

    /**
     * From the local password file, puts <home>/dbs/orapw<instance> for every instance: a local
     * copy on a shared home or for the first instance, else a copy on the instance's node.
     */
    public static void createOPSPasswordFiles(String oracleHome, boolean bShared, String[] nodeList, String[] instances,
                                              String pwdFile, ClusterUtils cu, boolean isRaw, boolean b)
        throws IOException {
        if (pwdFile == null || !new File(pwdFile).isFile())
            throw new IOException("Password file " + pwdFile + " does not exist");
        if (isRaw) {
            ClusterUtils.journal(ClusterUtils.getLocalNode(), "password file " + pwdFile + " is a shared raw device");
            return;
        }
        OsUtils os = OsUtilsBase.getOsUtils();
        OsUtilsOPS osOPS = OsUtilsBaseOPS.getOsUtilsOPS();
        for (int i = 0; instances != null && i < instances.length; i++) {
            String dest = oracleHome + File.separator + "dbs" + File.separator + "orapw" + instances[i];
            if (bShared || i == 0 || nodeList == null || i >= nodeList.length) {
                if (!ClusterUtils.samePath(pwdFile, dest)) {
                    os.copyFile(pwdFile, dest);
                    ClusterUtils.journal(ClusterUtils.getLocalNode(), "copy " + pwdFile + " to " + dest);
                }
            } else {
                osOPS.copyFileToNode(nodeList[i], pwdFile, dest);
            }
        }
    }

    private static String sha256(String s) throws IOException {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            return String.format("%064x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is not available: " + e.getMessage());
        }
    }
}
