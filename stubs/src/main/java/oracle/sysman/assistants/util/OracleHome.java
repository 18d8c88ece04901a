/* Stand-in for the assistants utility library's software home description (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

/**
 * A software home. It is a cluster home when cluster.properties lists it in cluster.homes.
 */
public class OracleHome {

    private String _home;

    public OracleHome(String home) {
        _home = home;
    }

    public String getHome() {
        return _home;
    }

    /** True when this home is one of cluster.homes (paths compared in absolute normalized form). */
    public boolean isClusterInstalled(Object x) {
        String[] homes = ClusterUtils.split(ClusterUtils.getClusterProperties().getProperty("cluster.homes"));
        for (int i = 0; i < homes.length; i++)
            if (ClusterUtils.samePath(ClusterUtils.hostFile(homes[i]).getPath(), _home))
                return true;
        return false;
    }

    /** The nodes the home is installed on: the cluster nodes for a cluster home, else the local node. */
    public String[] getNodeNames(Object x) {
        if (isClusterInstalled(x))
            return ClusterUtils.getInstance().getNodes();
        return new String[] { ClusterUtils.getLocalNode() };
    }
}
