/*
 * Holds the target cluster layout for turning an existing database instance into a cluster
 * database. It keeps the nodes, one instance name per node derived from a SID prefix, and a cloned
 * DBInstance renamed to the first node's instance and pointed at the new Oracle home. The
 * constructor assigns instance names first, then clones, then on Windows registers an instance
 * entry for the first node. Cluster helpers are created lazily on first use; the remaining members
 * carry listener, recovery size, remote listener and standby archive settings set by callers.
 */
package oracle.sysman.assistants.rconfig.engine;

import java.util.ArrayList;

import oracle.ops.mgmt.has.ClusterAliasException;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.ClusterDatabaseUtils;
import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.InstanceAccessException;
import oracle.sysman.assistants.util.InstanceEntryManagerOPS;
import oracle.sysman.assistants.util.InstanceEntryManipulatorOPS;
import oracle.sysman.assistants.util.OsUtilsBase;

public class RAC
{

  protected ArrayList _nodes; // listenerName *must* be set for each Node object.
                          // Each Node object is assigned an instance ordinal
                          // number as they are added to array
  protected OraHome   _racOrahome;
  /**
   * One instance name per node, in node order, built as the SID prefix plus a 1-based index.
   */
  protected String[]  _instances;
  /**
   * Unqualified host names, parallel to _instances; isSharedHome checks sharing across these
   * hosts.
   */
  protected String[]  _nodelist;
  protected String[]  _listeners;
  protected DBInstance _newDbInstance = null; // new instance
  protected DBInstance _existingDbInstance = null; // existing non cluster instance
  protected String     _spfile = null;

  protected ClusterUtils _clusterUtils;
  protected ClusterDatabaseUtils _clusterDatabaseUtils;

  protected String _recoverySize;
  protected String _remoteListenerAlias;

  /**
   * Stays null until a non-null array is passed to setLogArchiveDestsStandby.
   */
  private String [][] _logArchiveDestsStandby = null;


  /**
   * Leaves every field unset, so methods that dereference _nodes or _newDbInstance fail until
   * those fields are assigned.
   */
  public RAC() {}


  public RAC( DBInstance existingDbInstance, String SIDPrefix, OraHome orahome, ArrayList nodes )  throws CloneNotSupportedException, InstanceAccessException {

    _nodes = nodes;
    _racOrahome    = orahome;
    _existingDbInstance = existingDbInstance;

    // Must run before the clone is renamed, because getLocalInstanceName reads _instances[0] and
    // the Windows branch's isSharedHome reads _nodelist. An empty node list makes
    // getLocalInstanceName throw ArrayIndexOutOfBoundsException.
    assignInstancesToNodes( SIDPrefix );

    // Most members from the existing DBInstance can be shared with the new
    // since we know the values will be the same. Just make sure ohome, name & instance is correct
    _newDbInstance = (DBInstance)_existingDbInstance.clone();
    _newDbInstance.setName( getLocalInstanceName() );
    _newDbInstance.setOraHome( _racOrahome );

    Trace.out( "Existing instance orahome=" + _existingDbInstance.getOraHome().getHome() +
	       "\nnew instance orahome=" + _newDbInstance.getOraHome().getHome() );
    Trace.out("New Instance dbDomain="+_newDbInstance.getDBDomain());

    // On Windows, an instance entry is added for the first node only, using its instance name, its
    // unqualified host name for both host arguments, and the new instance's unique database name.
    if( OsUtilsBase.isWindows() ) {

      Node node = (Node) nodes.get( 0 );

      // Whether the home is shared across _nodelist decides which entry manipulator is returned
      // for the new home.
      InstanceEntryManipulatorOPS instanceEntryObjOPS = InstanceEntryManagerOPS.getInstanceEntryManipulator( getOraHome().getOracleHome().getHome(), isSharedHome() );
      InstanceManagement.addEntry( instanceEntryObjOPS, node.getInstance(), node.getNonQualifiedName(),
				   ((Node)nodes.get( 0 )).getNonQualifiedName(), getNewDBInstance().getDBUniqueName() );

    }

  }

 public OraHome getOraHome()
 {
   return _racOrahome;
 }

 public boolean isSharedHome()
 {
   // Called for its side effect of creating _clusterUtils, which the next line reads directly.
   getClusterUtils();

   return _clusterUtils.isShared(_racOrahome.getHome(), _nodelist);

 }


  public String[] getInstanceNames()
  {
    return _instances;
  }


  public String[] getNodeList()
  {
    return _nodelist;
  }


  /**
   * Also writes each instance name back into its Node, so the Node objects passed in are changed.
   * Example: prefix "orcl" with three nodes gives orcl1, orcl2 and orcl3.
   */
  protected void assignInstancesToNodes( String sidPrefix )
  {

    _instances = new String[_nodes.size()];
    _nodelist   = new String[_nodes.size()];

    for( int i = 0; i < _nodes.size(); i++ ) {
      _instances[ i ] = sidPrefix + (i + 1);
      Node node = (Node)_nodes.get( i );
      node.setInstance( _instances[ i ] );
      _nodelist[ i ] = node.getNonQualifiedName();
    }

 }

 public ArrayList getNodes()
 {
   return _nodes;
 }

 public void setSPFileLocation( String spfileLoc )
 {
  _spfile = spfileLoc;
 }

 public String getSPFileLocation()
 {
  return _spfile;
 }

 /**
  * The local instance is always the one assigned to the first node.
  */
 String getLocalInstanceName()
 {
    return _instances[ 0 ];
 }

 DBInstance getNewDBInstance()
 {
   return _newDbInstance;
 }

 DBInstance getExistingDBInstance()
 {
   return _existingDbInstance;
 }


 /**
  * Created once on first call and reused on every later call.
  */
 public ClusterUtils getClusterUtils() {
    if( _clusterUtils == null )
       _clusterUtils = ClusterUtils.getInstance();

    return _clusterUtils;

 }

 public ClusterDatabaseUtils getClusterDatabaseUtils() {
    if( _clusterDatabaseUtils == null ) {
        // Built from the new instance's global database name at the first call, so a later change
        // to that name is not picked up here.
        _clusterDatabaseUtils = new ClusterDatabaseUtils( getNewDBInstance().getGlobalDBName(),
							  getClusterUtils() );
    }
    return _clusterDatabaseUtils;
 }

    /**
     * Returns one entry per node, in node order, taken from each Node's listener name.
     */
    public String[] getListenerAliases() {
        String[] listenerAliases = new String[ _nodes.size() ];
        for( int i = 0; i < _nodes.size(); i++ ) {

            Node node = (Node)_nodes.get( i );

            listenerAliases[ i ] = node.getListenerName();

        }
        Trace.out( "listenerAliases.length="+listenerAliases.length );
        return listenerAliases;

    }



    public String[] getListeners() {
        return _listeners;
    }

    public void setListeners( String[] listeners ) {
        _listeners = listeners;
    }

    public String getRecoverySize() {
        return _recoverySize;
    }

    public void setRecoverySize( String size ) {
        _recoverySize = size;
    }

    public String getRemoteListenerAlias() {
        return _remoteListenerAlias;
    }

    public void setRemoteListenerAlias( String rListener ) {
        _remoteListenerAlias = rListener;
    }

    /**
     * Compares the two home paths as exact strings, so paths that differ only in form, for example
     * a trailing separator, count as different homes.
     */
    public boolean inPlaceConv() {
        return ( _existingDbInstance.getOraHome().getHome().equals( _newDbInstance.getOraHome().getHome() ) );

    }


    public String getDBServiceName() {
        return _newDbInstance.getDBServiceName();
    }

    public String getPassword( String userName ) throws InvalidConfigurationException {
        return _newDbInstance.getPassword(  userName );
    }

    public String getClusterName() throws ClusterAliasException {
        return getClusterUtils().getClusterName();
    }

    public String getGlobalDBUniqueName() {
        return _newDbInstance.getGlobalDBUniqueName();
    }

    public String getDBUniqueName() {
        return _newDbInstance.getDBUniqueName();
    }

    public void setLogArchiveDestsStandby( String [][] archDests ) {
	// A null argument is ignored and the previously set destinations are kept.
	if( archDests == null )
          return;

	_logArchiveDestsStandby = archDests;
    }


    public String [][] getLogArchiveDestsStandby() {
	return _logArchiveDestsStandby;
    }

    /**
     * Database account names used when asking the new instance for passwords.
     */
    public static final String SYSMAN_USER_NAME = "sysman";
    public static final String SYSDBA_USER_NAME = "sys";
    public static final String DBSNMP_USER_NAME = "dbsnmp";

}
