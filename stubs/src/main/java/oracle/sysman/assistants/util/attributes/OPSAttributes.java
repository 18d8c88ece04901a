/* Stand-in for the assistants utility library's cluster database attributes, the type returned by
 * CommonAttributes.getOPSAttributes() (outside library, not served by any registry). */
package oracle.sysman.assistants.util.attributes;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.assistants.util.ClusterUtils;

public class OPSAttributes {

    private String[] _remoteNodes = new String[0];

    OPSAttributes() {
    }

    /** The remote nodes are the cluster nodes other than the local node. */
    public void setRemoteNodeNames() {
        String[] nodes = ClusterUtils.getInstance().getNodes();
        String local = ClusterUtils.getLocalNode();
        List remote = new ArrayList();
        for (int i = 0; i < nodes.length; i++)
            if (!nodes[i].equalsIgnoreCase(local))
                remote.add(nodes[i]);
        _remoteNodes = (String[]) remote.toArray(new String[remote.size()]);
    }
}
