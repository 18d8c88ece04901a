/*
 * Validates the options of a cluster conversion request and reports the current storage layout as
 * XML. As a parsing step it takes the new SID prefix from the InstancePrefix element text and the
 * listener port from the Listener element's first attribute. runStep then checks nodes and ports
 * through NetConfig before it checks instance renaming through Environment. returnValueInXML runs
 * the storage queries between prepareStandby and restoreStandby/done, checks whether the data and
 * control files and the recovery files are accessible across the node list, and emits the local
 * storage type, both statuses with their shared flags, and the recovery area path.
 */
package oracle.sysman.assistants.rconfig.engine;

import java.util.List;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.rconfig.parser.ConfigElement;
import oracle.sysman.assistants.rconfig.util.RConfigResource;
import oracle.sysman.assistants.rconfig.util.XMLHelper;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;

import org.xml.sax.Attributes;

public class OptionsCheck extends ClusterStep
{
  /**
   * Null until a Listener element is parsed; after that it holds "" for a missing or blank value,
   * otherwise the trimmed value.
   */
  private String _listenerPort = null;
  /**
   * Raw character data of InstancePrefix, stored without trimming; null until endChild sees that
   * element.
   */
  private String _newSIDPrefix = null;

public OptionsCheck( String requestName ) {
    super( requestName );
}

/**
 * Both recognised element names set _isParsed; any other name is handed to the superclass
 * unchanged.
 */
public ConfigElement startChild( String uri, String localName, String qName, Attributes attributes, String chData )
{
  // Returning this keeps this object as the handler, so the matching endChild call, which carries
  // the element text, arrives here.
  if( localName.equals( "InstancePrefix" ) ) {
    _isParsed = true;
    return this;
  }
  else if( localName.equals( "Listener" ) ) {
    _isParsed = true;
    // Reads the first attribute by position, whatever its name; SAX gives null when the element
    // has no attributes, which ends up as "". Example: " 1521 " is stored as "1521".
    _listenerPort = attributes.getValue(0);
    if( _listenerPort == null || _listenerPort.trim().length() == 0 )
      _listenerPort = "";
    else
      _listenerPort = _listenerPort.trim();
    return null;
  }

  return super.startChild( uri, localName, qName, attributes, chData );
}

public void endChild( String uri, String localName, String name, String chData )
{
  // Only InstancePrefix is captured on end; a Listener end falls through to the superclass like
  // any other name.
  if( localName.equals( "InstancePrefix" ) ) {
      _newSIDPrefix = chData;
      Trace.out(3, "NewSIDPREFIX="+_newSIDPrefix);
  }
  else
    super.endChild( uri, localName, name, chData );
}

public String getNewPrefix() {
    return _newSIDPrefix;
}

public String getPort() {
    return _listenerPort;
}

/**
 * Combines the parsed port and prefix with the node list, instance and new home inherited from the
 * step.
 */
protected String runStep( List warnings ) throws InvalidConfigurationException {
    return checkOptions( _nodeList, _listenerPort, _newSIDPrefix, _dbinstance, _newOrahome, warnings);
}

/**
 * Runs two checks in a fixed order and returns the first result that is not SUCCESS, so instance
 * renaming is never validated when node/port validation fails. It is static, so it can be called
 * without a parsed step.
 */
public static String checkOptions( String[] nodeList, String listenerPort, String newSIDPrefix, DBInstance dbinstance, OraHome newOrahome, List warnings)
  throws InvalidConfigurationException {

  String returnValue = null;

  // Validate the node list and ports
  NetConfig netconfig = new NetConfig(nodeList, newOrahome.getHome());

  if( !(returnValue = netconfig.validateNodesAndPorts( listenerPort, dbinstance, warnings)).equals( SUCCESS ) )
    return returnValue;

  // Validate the renaming instances
  if( !(returnValue = Environment.validateInstances( nodeList, newSIDPrefix, dbinstance )).equals( SUCCESS ) )
    return returnValue;

  return SUCCESS;

}


protected String returnValueInXML() throws Exception
{
    return currentStorageReturnValue( _dbinstance, _asminstance, _localNode, _nodeList, _requestName );
}

/**
 * Gets the local storage type once, uses it for both the data-area and recovery-area checks, and
 * turns each status into a shared flag before building the XML fragment.
 */
public static String currentStorageReturnValue( DBInstance dbinstance, ASMInstance asminstance, String localNode,
           String[] nodeList, String requestName ) throws Exception
{
        Trace.out("Entering currentStorageReturnValue()");
        try
        {
          // Must come before the storage queries; the finally block undoes it on every exit path.
          dbinstance.prepareStandby();

          String localStorageType = dbinstance.getLocalStorageType();

          boolean bDBShared = false;
          boolean bRecShared = false;

          // Check the database files

          String dbAreaStatus = getLocalStorageStatusForDBArea( dbinstance, asminstance, localNode, localStorageType,
                                                                 nodeList, requestName );

          Trace.out("local db storage status="+dbAreaStatus);

          // The flag is true only on an exact match with the localized LOCAL_STORAGE_SHARED text;
          // any other status leaves it false, but the status text is still written out below.
          if( dbAreaStatus.equals(RConfigResource.getString("LOCAL_STORAGE_SHARED")) ) {
            bDBShared = true;
          }

        // Check the recovery area
          String recAreaStatus = getLocalStorageStatusForRecArea( dbinstance, asminstance, localNode, localStorageType,
                                                                     nodeList, requestName );

          Trace.out("local recovery storage status="+recAreaStatus);
          //see if the recovery area is same on all nodes
          if( recAreaStatus.equals(RConfigResource.getString("LOCAL_STORAGE_SHARED")) ) {
            bRecShared = true;
          }

        // Generate the XML for the returnValue
          StringBuffer buf = new StringBuffer( 8192 );

          // Produces four sibling elements in this order: LocalStorageType,
          // LocalStorageStateForDBArea with a shared attribute of "true" or "false",
          // ExistingRecoveryArea, and LocalStorageStateForRecoveryArea with its own shared
          // attribute.
          buf.append("       " + XMLHelper.createStartNode("LocalStorageType")) ;
          buf.append("        " + localStorageType + "\n");
          buf.append("       " + XMLHelper.createEndNode("LocalStorageType"));

          buf.append("       " + XMLHelper.createStartNode("LocalStorageStateForDBArea", "shared", String.valueOf(bDBShared)));
          buf.append("        " + dbAreaStatus + "\n");
          buf.append("       " + XMLHelper.createEndNode("LocalStorageStateForDBArea"));


          buf.append("       " + XMLHelper.createStartNode("ExistingRecoveryArea"));
          buf.append("        " + dbinstance.getRecoveryArea() + "\n");
          buf.append("       " + XMLHelper.createEndNode("ExistingRecoveryArea"));

          buf.append("       " + XMLHelper.createStartNode("LocalStorageStateForRecoveryArea", "shared", String.valueOf(bRecShared)));
          buf.append("        " + recAreaStatus + "\n");
          buf.append("       " + XMLHelper.createEndNode("LocalStorageStateForRecoveryArea"));

          return buf.toString();
        }
        catch( SQLFatalErrorException sed ) {
          throw new InvalidConfigurationException(sed);
        }
        finally
        {
          // Runs after success and failure alike, restoring the standby state first and then
          // calling done().
          dbinstance.restoreStandby();
          dbinstance.done();
        }
}


/**
 * Asks Storage.areFilesAccessible whether the instance's data and control files are reachable from
 * the listed nodes and returns its status text. Callers may pass null for localStorageType, in
 * which case it is looked up from the instance.
 */
public static String getLocalStorageStatusForDBArea( DBInstance dbinstance, ASMInstance asminstance, String localNode,
                                                    String localStorageType, String[] nodeList, String requestName )
  throws InvalidConfigurationException
{

  try
  {
    if( localStorageType == null )
      localStorageType = dbinstance.getLocalStorageType();

    String spfile = dbinstance.getSPFile();

    if( spfile == null || spfile.trim().length() == 0 ) //Eventhough there is no spfile, we should be ok
    {

      //an spfile is not a prerequisite for adding an instance;
      //otherwise take the spfile location from the std location
      if( requestName.equals("AddInstanceToRAC") )
        spfile = null;
      else
        spfile = InstanceManagement.getStdLocationForStartupFiles( dbinstance.getOraHome().getHome(),
                                                                     dbinstance.getName(), true, true, null );

    }

    String[] df_files = dbinstance.getDataAndControlFiles();

    Trace.out("length of data  ="+df_files.length);

    return Storage.areFilesAccessible( localStorageType, asminstance, df_files, "Data File",
                                       nodeList, localNode, true, requestName );
  }
  catch( SQLFatalErrorException sed ) {
    throw new InvalidConfigurationException(sed);
  }
}

/**
 * Same check as for the data area but over the instance's recovery files, labelled "Recovery
 * Area". A null storage type is again looked up from the instance.
 */
public static String getLocalStorageStatusForRecArea( DBInstance dbinstance, ASMInstance asminstance, String localNode,
                                                      String localStorageType, String[] nodeList, String requestName )
  throws InvalidConfigurationException
{

  try
  {

    if( localStorageType == null )
      localStorageType = dbinstance.getLocalStorageType();

    String[] recovery_files = dbinstance.getRecoveryFiles();

    Trace.out("length of recovery files="+recovery_files.length);

    return Storage.areFilesAccessible( localStorageType, asminstance, recovery_files, "Recovery Area",
                                                nodeList, localNode, true, requestName);
  }
  catch( SQLFatalErrorException sed ) {
    throw new InvalidConfigurationException(sed);
  }
}

}
