/* Stand-in for the clusterware library's software version (outside library, not served by any registry). */
package oracle.ops.mgmt.cluster;

import oracle.sysman.assistants.util.ClusterUtils;

/**
 * The clusterware version, read from crs.version in the host folder's cluster.properties.
 */
public class Version {

    private String _version;

    public Version() {
        _version = ClusterUtils.getClusterProperties().getProperty("crs.version");
    }

    public String getVersion() {
        return _version;
    }
}
