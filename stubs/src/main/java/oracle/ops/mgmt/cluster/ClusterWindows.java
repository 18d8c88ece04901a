/* Stand-in for the clusterware library's Windows service helper (outside library, not served by any registry). */
package oracle.ops.mgmt.cluster;

import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.OsUtilsBase;

/**
 * Windows service dependencies: only journaled. Not available on other platforms.
 */
public class ClusterWindows {

    private int _mode;

    public ClusterWindows(int i) throws ClusterException {
        if (!OsUtilsBase.isWindows())
            throw new ClusterException("Windows services are not available on " + System.getProperty("os.name"));
        _mode = i;
    }

    public void removeServiceDepOnNode(String serviceName, String[] depList) throws ClusterException {
        removeServiceDepOnNode(serviceName, depList, ClusterUtils.getLocalNode());
    }

    public void removeServiceDepOnNode(String serviceName, String[] depList, String node) throws ClusterException {
        if (serviceName == null || serviceName.length() == 0)
            throw new ClusterException("No service name given");
        StringBuffer deps = new StringBuffer();
        for (int i = 0; depList != null && i < depList.length; i++)
            deps.append(i > 0 ? "," : "").append(depList[i]);
        ClusterUtils.journal(node, "service " + serviceName + " no longer depends on " + deps + " (mode " + _mode + ")");
    }
}
