/* Stand-in for the assistants utility library's cross-node file helper (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.trace.Trace;

/**
 * File operations on a node. Another node's files are the host folder's nodes/<node>/... files
 * (ClusterUtils.getNodeFile); the local node's files are the real paths. Each action is journaled.
 */
public class OsUtilsOPS {

    OsUtilsOPS() {
    }

    /** Copies the local file src to dest on the node. */
    public void copyFileToNode(String node, String src, String dest) throws IOException {
        File s = new File(src);
        if (!s.isFile())
            throw new IOException("Cannot copy " + src + " to node " + node + ": no such file");
        File d = ClusterUtils.getNodeFile(node, dest);
        File parent = d.getAbsoluteFile().getParentFile();
        if (!ClusterUtils.isLocalNode(node) && !parent.exists())
            parent.mkdirs();
        if (!parent.isDirectory())
            throw new IOException("Cannot copy " + src + " to " + dest + " on node " + node + ": folder does not exist");
        Files.copy(s.toPath(), d.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ClusterUtils.journal(node, "copy " + src + " to " + dest);
    }

    /** Copies src on the node to the local file dest. */
    public void copyFileFromNode(String node, String src, String dest) throws IOException {
        File s = ClusterUtils.getNodeFile(node, src);
        if (!s.isFile())
            throw new IOException("Cannot copy " + src + " from node " + node + ": no such file");
        File d = new File(dest);
        File parent = d.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory())
            throw new IOException("Cannot copy " + src + " from node " + node + " to " + dest + ": folder does not exist");
        if (!s.getAbsoluteFile().equals(d.getAbsoluteFile()))
            Files.copy(s.toPath(), d.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ClusterUtils.journal(node, "copy " + src + " from the node to " + dest);
    }

    public void deleteFile(String node, String file) {
        if (file == null)
            return;
        File f = ClusterUtils.getNodeFile(node, file);
        if (f.exists()) {
            if (f.delete())
                ClusterUtils.journal(node == null ? ClusterUtils.getLocalNode() : node, "delete " + file);
            else
                Trace.out("could not delete " + f);
        }
    }

    /** Creates the folder (and its parents) on each node. */
    public void createDirectory(String[] nodes, String dir) throws ClusterException {
        for (int i = 0; nodes != null && i < nodes.length; i++) {
            if (!ClusterUtils.isClusterNode(nodes[i]))
                throw new ClusterException("Cannot create " + dir + ": " + nodes[i] + " is not a cluster node");
            File d = ClusterUtils.getNodeFile(nodes[i], dir);
            if (!d.isDirectory() && !d.mkdirs())
                throw new ClusterException("Cannot create directory " + dir + " on node " + nodes[i]);
            ClusterUtils.journal(nodes[i], "mkdir " + dir);
        }
    }
}
