/* Stand-in for the assistants utility library's cluster database helper (registry of the cluster
 * database, its instances and listeners) (outside library, not served by any registry). */
package oracle.sysman.assistants.util;

import java.io.File;
import java.util.List;

import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.trace.Trace;

/**
 * Registers, removes and starts the cluster database named by its global name, and starts
 * listeners, in the cluster registry of the host folder.
 */
public class ClusterDatabaseUtils {

    private String _dbName;
    private ClusterUtils _clusterUtils;

    public ClusterDatabaseUtils(String globalDBName, ClusterUtils clusterUtils) {
        _dbName = globalDBName;
        _clusterUtils = clusterUtils;
    }

    public ClusterUtils getClusterUtils() {
        if (_clusterUtils == null)
            _clusterUtils = ClusterUtils.getInstance();
        return _clusterUtils;
    }

    public String getDBCluAlias() {
        return _dbName;
    }

    /** Starts the listener <prefix>_<node> of each node; one missing from listener.ora is skipped. */
    public void startListener(String[] nodeNames, String oracleHome, NetworkUtilsOPS netUtils, String listenerPrefix) {
        for (int i = 0; nodeNames != null && i < nodeNames.length; i++) {
            String node = nodeNames[i];
            String name = listenerPrefix + "_" + node;
            boolean found = false;
            try {
                String[] listeners = netUtils.getListeners(node);
                for (int l = 0; l < listeners.length; l++)
                    if (listeners[l].equalsIgnoreCase(name))
                        found = true;
            } catch (NetAPIException e) {
                Trace.out(e);
            }
            if (!found) {
                ClusterUtils.journal(node, "listener " + name + " is not configured in listener.ora, not started");
                continue;
            }
            ClusterUtils.putResource("listener", ClusterUtils.listenerResource(node, name), node, oracleHome, "ONLINE", "-");
            ClusterUtils.journal(node, "start listener " + name);
        }
    }

    /** Registers the database (OFFLINE) with its home and spfile. */
    public void createDatabase(String oracleHome, String spfile) throws ClusterException {
        if (_dbName == null || _dbName.length() == 0)
            throw new ClusterException("No database name given");
        if (ClusterUtils.getResource("database", _dbName) != null)
            throw new ClusterException("Database " + _dbName + " is already registered in the cluster");
        ClusterUtils.putResource("database", _dbName, "-", oracleHome, "OFFLINE", "-");
        ClusterUtils.journal(ClusterUtils.getLocalNode(), "add database " + _dbName + " home " + oracleHome + " spfile " + spfile);
    }

    /** Registers an instance (OFFLINE) of the database on a node. */
    public void createInstance(String sid, String node, String oracleHome) throws ClusterException {
        if (ClusterUtils.getResource("database", _dbName) == null)
            throw new ClusterException("Database " + _dbName + " is not registered in the cluster");
        if (!ClusterUtils.isClusterNode(node))
            throw new ClusterException("Cannot add instance " + sid + ": " + node + " is not a cluster node");
        if (ClusterUtils.getResource("instance", sid) != null)
            throw new ClusterException("Instance " + sid + " is already registered in the cluster");
        ClusterUtils.putResource("instance", sid, node, oracleHome, "OFFLINE", _dbName);
        ClusterUtils.journal(node, "add instance " + sid + " of database " + _dbName);
    }

    /** Removes the database and its instances from the registry. */
    public void removeDatabase() throws ClusterException {
        List rows = ClusterUtils.getResources("instance");
        for (int i = 0; i < rows.size(); i++) {
            String[] r = (String[]) rows.get(i);
            if (r[5].equals(_dbName)) {
                ClusterUtils.removeResource("instance", r[1]);
                ClusterUtils.journal(r[2], "remove instance " + r[1] + " of database " + _dbName);
            }
        }
        if (ClusterUtils.getResource("database", _dbName) != null) {
            ClusterUtils.removeResource("database", _dbName);
            ClusterUtils.journal(ClusterUtils.getLocalNode(), "remove database " + _dbName);
        }
    }

    /** Starts every instance of the database: each needs its init file or spfile on its node. */
    public void startDatabase() throws ClusterException {
        String[] db = ClusterUtils.getResource("database", _dbName);
        if (db == null)
            throw new ClusterException("Database " + _dbName + " is not registered in the cluster");
        List rows = ClusterUtils.getResources("instance");
        int started = 0;
        for (int i = 0; i < rows.size(); i++) {
            String[] r = (String[]) rows.get(i);
            if (!r[5].equals(_dbName))
                continue;
            String sid = r[1];
            String node = r[2];
            String dbs = r[3] + File.separator + "dbs" + File.separator;
            if (!ClusterUtils.getNodeFile(node, dbs + "init" + sid + ".ora").isFile()
                && !ClusterUtils.getNodeFile(node, dbs + "spfile" + sid + ".ora").isFile())
                throw new ClusterException("Cannot start instance " + sid + " on node " + node
                                           + ": no parameter file " + dbs + "init" + sid + ".ora");
            ClusterUtils.putResource("instance", sid, node, r[3], "ONLINE", _dbName);
            ClusterUtils.setInstanceState(sid, "OPEN");
            ClusterUtils.journal(node, "start instance " + sid + " of database " + _dbName);
            started++;
        }
        if (started == 0)
            throw new ClusterException("Database " + _dbName + " has no registered instance");
        ClusterUtils.putResource("database", _dbName, db[2], db[3], "ONLINE", db[5]);
        ClusterUtils.journal(ClusterUtils.getLocalNode(), "database " + _dbName + " started");
    }
}
