/* Stand-in for the assistants utility library's shared-storage check (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

import java.io.File;

import oracle.ops.mgmt.cluster.InvalidNodeListException;
import oracle.ops.mgmt.cluster.SharedDeviceException;

public class Storage {

    /**
     * True when the path is shared by the nodes: in ASM ('+') or under a shared root. The nodes
     * must be cluster nodes, and the folder of the path must exist.
     */
    public static boolean isSharedPath(String path, String[] nodeList, String localNode)
        throws SharedDeviceException, InvalidNodeListException {
        ClusterUtils.checkNodes(nodeList);
        if (localNode != null && !ClusterUtils.isClusterNode(localNode))
            throw new InvalidNodeListException("Not a cluster node: " + localNode);
        if (path == null || path.trim().length() == 0)
            throw new SharedDeviceException("No path given");
        if (path.startsWith("+"))
            return true;
        File f = new File(path);
        File folder = f.isDirectory() ? f : f.getAbsoluteFile().getParentFile();
        if (folder == null || !folder.isDirectory())
            throw new SharedDeviceException("Cannot check whether " + path + " is shared: folder "
                                            + (folder == null ? path : folder.getPath()) + " does not exist");
        return ClusterUtils.isShared(folder.getPath(), nodeList);
    }
}
