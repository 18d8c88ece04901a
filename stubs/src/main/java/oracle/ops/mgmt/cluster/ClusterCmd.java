/* Stand-in for the clusterware library's node commands (outside library, not served by any registry). */
package oracle.ops.mgmt.cluster;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.ClusterUtils;

public class ClusterCmd {

    /** True when every node is a cluster node whose name resolves; each result goes to the listener. */
    public boolean areNodesAlive(String[] nodes, int i, NodeLivenessListener listener)
        throws ClusterException, ClusterOperationException {
        if (nodes == null || nodes.length == 0)
            throw new ClusterOperationException("No nodes given");
        if (!ClusterUtils.getInstance().isCluster())
            throw new ClusterException("No cluster is configured (cluster.nodes is empty)");
        boolean all = true;
        for (int n = 0; n < nodes.length; n++) {
            String reason = null;
            if (!ClusterUtils.isClusterNode(nodes[n]))
                reason = "not a cluster node";
            else {
                try {
                    InetAddress.getByName(nodes[n]);
                } catch (IOException e) {
                    reason = "name does not resolve";
                }
            }
            if (reason != null)
                all = false;
            if (listener != null)
                listener.updateStatus(new NodeLivenessEvent(nodes[n], reason == null, reason));
        }
        return all;
    }

    /** True when a file can really be created in the folder. */
    public boolean isDirWritable(String dir) throws ClusterException {
        if (dir == null || dir.length() == 0)
            throw new ClusterException("No folder given");
        if (dir.startsWith("+"))
            throw new ClusterException(dir + " is a disk group, not a folder");
        File d = new File(dir);
        if (!d.isDirectory())
            return false;
        try {
            File probe = File.createTempFile(".wtest", null, d);
            probe.delete();
            return true;
        } catch (IOException e) {
            Trace.out("cannot write in " + dir + ": " + e.getMessage());
            return false;
        }
    }
}
