/*
 * Checks and sets up the network listeners on the cluster nodes used when a database or ASM
 * instance is configured for RAC. A NetConfig object holds the node list and Oracle home and wraps
 * them in a NetworkUtilsOPS helper. It uses them to check node liveness and port availability, and
 * it caches the nodes that lack a running listener. The static steps work from a RAC object.
 * createListeners stores the listener names and the remote alias through setListeners and
 * setRemoteListenerAlias, and updateListenerResources reads them back through getListeners and
 * getRemoteListenerAlias, so createListeners is expected to run first. deleteListeners removes the
 * listeners whose names carry the LISTENER_RCONFIG prefix that createListeners uses.
 */
package oracle.sysman.assistants.rconfig.engine;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.cluster.ClusterCmd;
import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.cluster.ClusterOperationException;
import oracle.ops.mgmt.cluster.NodeLivenessEvent;
import oracle.ops.mgmt.cluster.NodeLivenessListener;
import oracle.ops.mgmt.database.ListenerException;
import oracle.ops.mgmt.nodeapps.Listener;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.rconfig.util.RConfigResource;
import oracle.sysman.assistants.rconfig.util.XMLHelper;
import oracle.sysman.assistants.util.ClusterDatabaseUtils;
import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.CommonUtils;
import oracle.sysman.assistants.util.NetAPIException;
import oracle.sysman.assistants.util.NetworkUtilsOPS;
import oracle.sysman.assistants.util.ha.HAMigrateListener;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.StepSQLInterface;

public class NetConfig{

    /**
     * Node names given to the constructor, kept as the array that was passed;
     * validateNodesAndPorts and getUnConfiguredNodes both read it.
     */
    private String[] _nodelist = null;

    /**
     * Cache of the nodes without a running listener; it is null until getUnConfiguredNodes first
     * runs, and later calls return the same list without querying again.
     */
    private List _nodeListToConfigure = null;

    private String _oracleHome = null;

    /**
     * Built once in the constructor from the same nodes and home, and used by getUnConfiguredNodes
     * to list the listeners of each node.
     */
    private NetworkUtilsOPS _networkutil = null;

    /**
     * A NetAPIException from building the helper is rethrown wrapped as
     * InvalidConfigurationException, so no NetConfig exists without its helper.
     */
    public NetConfig(String[] nodelist, String oracleHome) throws InvalidConfigurationException{
        try{
            _nodelist = nodelist;
            _oracleHome = oracleHome;
            _networkutil = new NetworkUtilsOPS(nodelist, oracleHome);
        }
        catch(NetAPIException ne){
            throw new InvalidConfigurationException(ne);
        }
    }

    /**
     * Checks that the nodes are alive and whether the given listener port is available on them.
     * An unavailable port is reported as a warning.
     *
     * @param     port      listener port; empty to use the existing listener
     * @param     instance  the instance being configured
     * @param     warnings  list that receives warning messages
     * @return    Step.SUCCESS or an error message
     * @exception InvalidConfigurationException
     */
    public String validateNodesAndPorts(String port,Instance instance, List warnings)
               throws InvalidConfigurationException{
        Trace.out("validating port=" + port);
        // An empty port means an existing listener is reused, so no liveness or port check runs
        // and SUCCESS is returned at once.
        if (port.length() == 0)
        {
            Trace.out("Listener is running and existing listener to be used");
            return Step.SUCCESS;
        }

        // By default every configured node is checked.
        String [] nodesToCheck = _nodelist;

        if (port.length() == 0){
            Trace.out("Getting the ExistingListenerPort ...");
            port = getExistingListenerPort(_nodelist, _oracleHome, instance);
            Trace.out("ExistingListenerPort :" + port);
            if (port == null){
                // no listener running from target oracle home. User must specify a port to configure listener.
                return "There is no listener running from the target oracle home. Specify a Listener Port to configure new Listener.";
            }
            // start from 2nd node
            nodesToCheck = new String[_nodelist.length-1];
            System.arraycopy(_nodelist, 1, nodesToCheck, 0, _nodelist.length-1);
        }

        if (nodesToCheck != null && nodesToCheck.length > 0){
            try{
                ClusterCmd cmd = new ClusterCmd();
                // areNodesAlive is called with 0 and a listener that only traces each status
                // event; if any node is not alive, the method returns the NODES_NOT_ALIVE message
                // instead of SUCCESS.
                if (!cmd.areNodesAlive(nodesToCheck,
                                       0,
                                       new NodeLivenessListener(){
                                           public void updateStatus(NodeLivenessEvent event) {
                                               Trace.out("Received event:" + event);
                                           }
                                       }
                                       ) )
                    return RConfigResource.getString("NODES_NOT_ALIVE");
    
                //validate the port availablity
                int portNum = Integer.parseInt(port);
                // Each host name is resolved to an address because isPortAvailable takes
                // addresses; a name that cannot be resolved raises UnknownHostException, which is
                // rethrown as InvalidConfigurationException.
                String [] ipaddresses = new String[nodesToCheck.length];
                for (int i=0; i<nodesToCheck.length; i++){
                    ipaddresses[i] = InetAddress.getByName(nodesToCheck[i]).getHostAddress();
                    Trace.out(3,"Host Name=" +nodesToCheck[i] + "IPAddress="+ipaddresses[i]);
                }
                boolean bAvailable = false;
                // A ClusterOperationException from the port probe counts as an unavailable port
                // rather than failing the validation.
                try{
                    bAvailable = Cluster.isPortAvailable(ipaddresses, portNum);
                }
                catch(ClusterOperationException ce){
                    bAvailable = false;
                }
    
                // An unavailable port only adds a warning formatted with the port number, for
                // example PORT_NOT_AVAILABLE with 1521, and the method still returns SUCCESS.
                if (!bAvailable){
                    String [] values = {String.valueOf(portNum)};
                    warnings.add(RConfigResource.getString("PORT_NOT_AVAILABLE", values));
                }
            }
            catch (UnknownHostException ue){
                Trace.out(ue);
                throw new InvalidConfigurationException(ue);
            }
            catch (ClusterException ue){
                Trace.out(ue);
                throw new InvalidConfigurationException(ue);
            }
            catch (ClusterOperationException ue) {
                Trace.out(ue);
                throw new InvalidConfigurationException(ue);
            }
        }
        return Step.SUCCESS;
    }


    /**
     * Copies _nodelist and removes each node on which any listener of the Oracle home both exists
     * and is running. A ListenerException from a single listener's status check is ignored, so the
     * next listener is tried. A ListenerException or NetAPIException thrown outside that check
     * fails the whole call as InvalidConfigurationException.
     */
    public List getUnConfiguredNodes() throws InvalidConfigurationException{
        if (_nodeListToConfigure == null){
            // A LinkedList is needed because the list from Arrays.asList has a fixed size and
            // would reject remove.
            _nodeListToConfigure = new LinkedList(Arrays.asList(_nodelist));
            try{
                for (int n = 0 ; n < _nodeListToConfigure.size() ; n++ ){
                    // Listener objects take the node's short name, while getListeners is queried
                    // with the name as listed.
                    String nodename = new Node((String)_nodeListToConfigure.get(n)).getNonQualifiedName();
                    String[] listeners = _networkutil.getListeners((String)_nodeListToConfigure.get(n));
                    for (int l = 0 ; l < listeners.length; l++ ){
                        Listener lsnr = new Listener(listeners[l], nodename, _oracleHome);
                        Trace.out("Resource Name::"+lsnr.getResourceName());
                        try{
                            if (lsnr.exists() && lsnr.isRunning()){
                                // Removing index n shifts the next node into n, so n is
                                // decremented before the break so that this slot is checked again;
                                // with nodes [a,b,c] and a removed, b is checked next at index 0.
                                _nodeListToConfigure.remove(n);
                                n--;
                                break;
                            }
                        }
                        catch(ListenerException le)
                        {
                            // ignore listener exception
                        }
                    }
                }
            }
            catch(ListenerException le)
            {
                throw new InvalidConfigurationException(le);
            }
            catch(NetAPIException le)
            {
                throw new InvalidConfigurationException(le);
            }
        }
        return _nodeListToConfigure;
    }

    /**
     * This method returns the existing listener port using NetworkUtilsOPS.getLocalListenerProperties(listener),
     * or null if no listener is found.
     */
    public static String getExistingListenerPort(String[] nodeNames, String oracleHome, Instance instance)
          throws InvalidConfigurationException
    {
        try{
            // get listener info from cluster.
            CommonUtils.RACListener currListener = CommonUtils.getRacListener(nodeNames);

            ClusterUtils clsUtils = ClusterUtils.getInstance();

            String listenerHome = oracleHome;
            boolean bSharedOraHome = ClusterUtils.isShared(oracleHome, nodeNames);
            String lsnrPrefix = null;

            String gName;
            // ASM instances use the fixed name +ASM for the ClusterDatabaseUtils lookup; any other
            // instance must be a DBInstance, or the cast throws ClassCastException.
            if (instance instanceof ASMInstance)
                gName = "+ASM";
            else
                gName = ((DBInstance)instance).getGlobalDBName();

            ClusterDatabaseUtils cdbUtils = new ClusterDatabaseUtils(gName, clsUtils);

            // A listener known to the cluster overrides the target home and the shared flag, so
            // the listeners are looked up where that listener runs; the prefix is only traced.
            if (currListener != null){
                Trace.out("Listener exists on cluster");
                listenerHome = currListener.getOracleHome();
                bSharedOraHome = currListener.isShared();
                lsnrPrefix = currListener.getLsnrPrefix();
            }

            Trace.out("listenerPrefix = " + lsnrPrefix);
            Trace.out("listenerHome=" + listenerHome + ", bSharedOraHome=" +  bSharedOraHome);
            NetworkUtilsOPS netUtilOPS = new NetworkUtilsOPS(nodeNames, listenerHome, bSharedOraHome);
            netUtilOPS.setClustDbUtils(cdbUtils);

            String[] lsnrs = netUtilOPS.getListeners();

            // Null, not an empty string, signals that no listener was found.
            if (lsnrs == null || lsnrs.length == 0)
                return null;

            // Only the first listener is consulted, and element 0 of its properties is returned.
            String[] props = netUtilOPS.getLocalListenerProperties(lsnrs[0]);
            return props[0];
        }
        catch(NetAPIException le)
        {
            throw new InvalidConfigurationException(le);
        }
    }

    /**
     * Returns true if a running listener exists on every node.
     */
    public boolean isListenerRunning() throws InvalidConfigurationException{
        Trace.out("Validating listeners in srvm:");
        return ((getUnConfiguredNodes() == null) || (getUnConfiguredNodes().size() ==0));
    }

    /**
     * Uses the existing listeners (via CommonUtils.handleListeners) or creates new ones on the given port,
     * then sets the local listener of each instance and the remote listener entries for a database.
     */

    public static void createListeners(RAC rac, String port)
           throws ListenerCreationException{
        Instance new_instance = null;
        try{
            String[] nodeNames = rac.getNodeList();
            rac.getInstanceNames();
            ArrayList nodes  = rac.getNodes();
            String oracleHome = rac.getOraHome().getHome();

            boolean bShared  = rac.isSharedHome();
            ClusterDatabaseUtils clustdbUtils = rac.getClusterDatabaseUtils();

            NetworkUtilsOPS netUtilOPS = new NetworkUtilsOPS(nodeNames, oracleHome,bShared);

            netUtilOPS.setClustDbUtils(clustdbUtils);
            // If an earlier call in the try throws, new_instance stays null and finally skips
            // done().
            new_instance =  rac instanceof RACASM ? ((RACASM)rac).getNewASMInstance() : rac.getNewDBInstance();

            boolean bStatus = false;
            if (port.length() == 0)
                bStatus = CommonUtils.handleListeners(new Context(new_instance, nodeNames), clustdbUtils, oracleHome, nodeNames, bShared);
            else
            {
                // Starts with every flag false, so no node is marked as already configured.
                boolean bConfigured[] = new boolean[nodeNames.length];
                Trace.out("Creating a new listener");
                bStatus = netUtilOPS.createListeners(nodeNames, bConfigured, port, "LISTENER_RCONFIG", "RCONFIG");

                // The listener is started with the same LISTENER_RCONFIG name that was passed to
                // createListeners.
                clustdbUtils.startListener(nodeNames, oracleHome, netUtilOPS, "LISTENER_RCONFIG");
            }
            Trace.out("listeners validation status=" +bStatus);

            /**
             * Listeners are configured; add the local listener entries.
             */
            Trace.out(" AddLocalListenerEntry for local listener configuration");
            StepSQLInterface new_sql_engine = new_instance.getSQLEngine();

            // ASM is brought up to mount and a database only to nomount before the parameter
            // changes below.
            if (rac instanceof RACASM)
                new_sql_engine.startup("mount");
            else
                new_sql_engine.startup("nomount");

            /**
             * Collect the listeners of all nodes; they are used later for the remote listener entries
             */

            List all_listeners = new LinkedList();

            // m is the insert position in all_listeners and grows by each node's listener count,
            // so the names stay in node order; nodes with 2 and then 1 listeners insert at 0 and
            // then at 2, giving 3 names.
            int m = 0;
            for (int i = 0; i < nodes.size(); i++){
                Node node = (Node)nodes.get(i);

                // Instance orcl1, for example, gives alias LISTENER_ORCL1, which is also recorded
                // on the node.
                String aliasName = "LISTENER_" + node.getInstance().toUpperCase();
                String[] listeners = null;
                // When a port is given, the name is built rather than queried: LISTENER_RCONFIG_
                // plus the node's short name.
                if (port.length() == 0)
                    listeners = netUtilOPS.getListeners(node.getNonQualifiedName());
                else
                {
                    listeners = new String[1];
                    listeners[0] = "LISTENER_RCONFIG_" + node.getNonQualifiedName();
                }

                Trace.out("aliasName="+ aliasName + "NodeName="+ node.getNonQualifiedName() + "Listeners.length="+listeners.length);
                bStatus = netUtilOPS.addLocalListenerEntry(listeners, aliasName, node.getNonQualifiedName(), true );
                node.setListenerName(aliasName);

                List lsnrs = Arrays.asList(listeners);
                all_listeners.addAll(m, lsnrs);

                Trace.out("all_listeners current length="+ all_listeners.size());
                m += lsnrs.size();

                // For ASM without an spfile, the alias is written into the node's pfile; otherwise
                // alter system sets it for that instance's sid with scope=both.
                if(rac instanceof RACASM && (!(new_instance instanceof ASMInstance) || !((ASMInstance)new_instance).isSPFile()))
                       InstanceManagement.updatePFile(rac, node, oracleHome, "local_listener", aliasName, node.getInstance());
                else
                new_sql_engine.executeSql( "alter system set local_listener="+ XMLHelper.getQuotedValue(aliasName) + " scope=both sid=" + XMLHelper.getQuotedValue("*".equals(node.getInstance()) ? node.getInstance() : node.getInstance()));
            }
            try{
                // The wildcard sid entry is reset so that only the per-instance values set above
                // remain; a SQLFatalErrorException from this reset is swallowed and setup
                // continues.
                new_sql_engine.executeSql("alter system reset local_listener  scope=both sid="+XMLHelper.getQuotedValue("*") );
            }
            catch(SQLFatalErrorException se) {
                // failure of the reset is ignored
            }
            // The combined array is stored on the RAC and is also the listener set for the remote
            // alias entry on each node below.
            String listeners[] = new String [all_listeners.size()];
            listeners = (String[])all_listeners.toArray(listeners);
            Trace.out("ALL Listeners.length="+ listeners.length);
            rac.setListeners(listeners);

            /**
             * Add the remote listener entries for a database
             */

            Trace.out(" AddMtsDispatcherEntry for remote listener configuration");
            // ASM takes the existing ASM instance name and a database takes its DB name; only the
            // database branch uses it, so DB name sales gives alias LISTENERS_sales.
            String name = (rac instanceof RACASM ? ((RACASM)rac).getExistingASMInstance().getName() :rac.getExistingDBInstance().getDBName());

            if (!(rac instanceof RACASM)){

                String remoteAliasName = "LISTENERS_" + name;
                rac.setRemoteListenerAlias(remoteAliasName);

                for (int i = 0; i < nodes.size(); i++){
                    Node node = (Node)nodes.get(i);
                    bStatus = netUtilOPS.addMtsDispatcherEntry(listeners, remoteAliasName, node.getNonQualifiedName(), true);
                    Trace.out("Node =" + node.getNonQualifiedName() + " addMtsDispatcherEntry status= "+ bStatus);
                }
            }
            new_sql_engine.shutdown(0);
        }
        catch(Exception e)
        {
            throw new ListenerCreationException(e);
        }
        finally{
            if (new_instance != null)
                new_instance.done();
        }
    }


    /**
     * Creates the net service entries for the RAC and, for a database,
     * sets the remote_listener parameter.
     *
     */
    public static void updateListenerResources(RAC rac) throws ListenerCreationException{

        // The instance is obtained before the try, so an exception here propagates unwrapped and
        // the finally block does not run.
        Instance new_instance = rac instanceof RACASM ? ((RACASM)rac).getNewASMInstance() : rac.getNewDBInstance();

        try{
            String[] instances = rac.getInstanceNames();

            boolean bShared  = rac.isSharedHome();
            String[] nodeNames = rac.getNodeList();
            String oracleHome = rac.getOraHome().getHome();
            ClusterDatabaseUtils clustdbUtils = rac.getClusterDatabaseUtils();

            NetworkUtilsOPS netUtilOPS = new NetworkUtilsOPS(nodeNames, oracleHome,bShared);
            netUtilOPS.setClustDbUtils(clustdbUtils);

            String[] listenerAliases = rac.getListenerAliases();

            // For a database, the remote alias goes in front of the per-node aliases, so
            // [LISTENER_A, LISTENER_B] becomes [LISTENERS_db, LISTENER_A, LISTENER_B]; ASM keeps
            // the list as it is.
            if (!(rac instanceof RACASM)){
                listenerAliases = new String[rac.getListenerAliases().length+1];
                listenerAliases[0] = rac.getRemoteListenerAlias();
                System.arraycopy(rac.getListenerAliases(),
                                 0, listenerAliases, 1, rac.getListenerAliases().length);
            }
            Trace.out("listenerAliases.length=" + listenerAliases.length);
            for (int i=0; i<listenerAliases.length; i++){
                Trace.out("Listener Alias " + i +"="+ listenerAliases[i]);
            }

            // For ASM both names are the ASM unique name, so the unique-name argument below is
            // null; a database passes its unique name only when it differs from the global name.
            String gdbUniqueName = (rac instanceof RACASM?((ASMInstance)new_instance).getASMUniqueName(): ((DBInstance)new_instance).getGlobalDBUniqueName());
            String gdbName = (rac instanceof RACASM?((ASMInstance)new_instance).getASMUniqueName(): ((DBInstance)new_instance).getGlobalDBName());

            /*
            *  Create Net Service Entries
            */
            netUtilOPS.createNetServiceEntries(gdbName,
                                               gdbName.equals(gdbUniqueName)?null:gdbUniqueName,
                                               instances, rac.getListeners(), listenerAliases, true);

            // Joining the DB cluster alias requires both platform support and a privileged user;
            // otherwise the step is skipped without notice.
            if(clustdbUtils.getClusterUtils().isClusterAliasSupported() && clustdbUtils.getClusterUtils().isPrivilegedUser() )
                clustdbUtils.getClusterUtils().joinDBClusterAlias(clustdbUtils.getDBCluAlias(), nodeNames);

            /* Now update parameter file entries
            * for remote listener
            */
            StepSQLInterface new_sql_engine = new_instance.getSQLEngine();
            new_sql_engine.startup("mount");

            // Only a database gets remote_listener, set for all sids with scope=both.
            if (!(rac instanceof RACASM))
                new_sql_engine.executeSql( "alter system set remote_listener="+ XMLHelper.getQuotedValue(rac.getRemoteListenerAlias()) + " scope=both sid=" + XMLHelper.getQuotedValue("*"));

            new_sql_engine.shutdown(0);
        }
        catch(Exception le){
            Trace.out(le);
            throw new ListenerCreationException();
        }
        finally{
            if (new_instance != null)
            {
                new_instance.done();
            }
        }
    }


    /**
     * Validates the listener on each node for the port. When any node lacks one, it tries to
     * migrate the existing listeners, and if that cannot be done or fails, it creates listeners on
     * the nodes still unconfigured. Returns the last validation or creation status.
     */
    private static boolean createOrMigrateListeners(ClusterDatabaseUtils cdbUtils,
                                                    String oracleHome,
                                                    String[] nodeNames,
                                                    boolean bSharedOraHome,
                                                    String port)
            throws NetAPIException, ListenerCreationException
    {
        // 1. validate listener
        NetworkUtilsOPS netUtilOPS = new NetworkUtilsOPS(nodeNames, oracleHome, bSharedOraHome);
        netUtilOPS.setClustDbUtils(cdbUtils);

        boolean[] bConfigured = netUtilOPS.validateListeners(null, nodeNames, port, false) ;
        ArrayList nodesNeedListener = new ArrayList();
        boolean bStatus = true;
        // bStatus is the AND of the per-node flags; [true,false,true] gives false and puts the
        // second node in nodesNeedListener.
        for (int k=0;k<bConfigured.length; k++){
            bStatus &= bConfigured[k];
            if (!bConfigured[k])
                nodesNeedListener.add(nodeNames[k]);
        }
        String [] nodeArgs = {nodesNeedListener.toString() };

        // Listener not configured on some of the target nodes.
        Trace.out("Listener validation status = " + bStatus);
        if (bStatus == false){ // try to migrate listeners
            Trace.out("Nodes that need listener = " + nodesNeedListener.toString());
            HAMigrateListener migLsnr = new HAMigrateListener(oracleHome, nodeNames, cdbUtils.getClusterUtils());
            // Migration is tried only if HAMigrateListener accepts the per-node flags; after a
            // successful run, all nodes are validated again without the port.
            if (migLsnr.isMigratable(bConfigured)){
                 migLsnr.doProcessing();
                 if (migLsnr.getResult()){
                     Trace.out("Listener migration successful.");
                     // validate again.
                     bStatus = netUtilOPS.validateListeners(nodeNames);
                 }
                 if (!bStatus)
                    Trace.out("Migration was unsuccessful: " + migLsnr.getOutput());
            }

            if (!bStatus){ // Unable to migrate OR
                           // unsuccessful migration.
                // create listeners on the nodes that are not configured,
                // using the prefix of the local listener if one exists
                String[] localListeners = netUtilOPS.getListeners();
                // The name prefix is element 1 of the local listener properties when those exist;
                // otherwise LISTENER_ is used.
                boolean localListenerPresent = (localListeners != null && localListeners.length > 0);
                String localListenerPrefix = null;
                if (localListenerPresent){
                    String [] localListenerProps = netUtilOPS.getLocalListenerProperties();
                    if (localListenerProps != null){
                        Trace.out("Local listener is present.");
                        localListenerPrefix = localListenerProps[1];
                    }
                }
                if (localListenerPrefix == null)
                    localListenerPrefix = "LISTENER_";

                Trace.out("local listener: port=" + port + ", name prefix=" + localListenerPrefix);
                try{
                    Trace.out("Creating listeners");
                    bStatus = netUtilOPS.createListeners(nodeNames,
                                                  bConfigured,
                                                  port,
                                                  localListenerPrefix);
                }
                catch(NetAPIException e){
                    Trace.out(e);
                    bStatus = false;
                    // A creation failure becomes a ListenerCreationException that carries only the
                    // message.
                    throw new ListenerCreationException(e.getMessage());
                }
            }
        }
        Trace.out("Listener is validated/created on all nodes = " + bStatus);
        return bStatus;
    }

    /**
     * Removes, on every node, the listeners of the Oracle home that createListeners made on an
     * earlier run (their names start with LISTENER_RCONFIG); other listeners are left alone.
     */
    public static void deleteListeners(RAC rac) throws ListenerCreationException
    {
        String[] nodeNames = rac.getNodeList();
        String oracleHome = rac.getOraHome().getHome();
        try{
            NetworkUtilsOPS netUtilOPS = new NetworkUtilsOPS(nodeNames, oracleHome, rac.isSharedHome());
            for (int n = 0; n < nodeNames.length; n++){
                String[] listeners = netUtilOPS.getListeners(nodeNames[n]);
                for (int l = 0; l < listeners.length; l++){
                    if (listeners[l].startsWith("LISTENER_RCONFIG"))
                        new Listener(listeners[l], nodeNames[n], oracleHome).remove();
                }
            }
        }
        catch(Exception e){
            Trace.out(e);
            throw new ListenerCreationException(e);
        }
    }
}
