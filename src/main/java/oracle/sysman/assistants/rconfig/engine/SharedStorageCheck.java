package oracle.sysman.assistants.rconfig.engine;

import java.io.File;
import java.util.List;

import oracle.ops.mgmt.asm.ASMConfigurationException;
import oracle.ops.mgmt.cluster.ClusterCmd;
import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.cluster.InvalidNodeListException;
import oracle.ops.mgmt.cluster.SharedDeviceException;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.rconfig.parser.ConfigElement;
import oracle.sysman.assistants.rconfig.util.RConfigResource;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;

import org.xml.sax.Attributes;

/**
 * Validation step for the "SharedStorage" request. It checks that the target data and recovery
 * locations are shared across the cluster nodes, that they have enough free space, and that the
 * log archive destinations are reachable from every node.
 */
public class SharedStorageCheck extends ClusterStep
{
  private Storage _storage      = null;
  /**
   * Only "YES" (any case) makes checkLogArchiveDests turn the unshared broker files error into a
   * warning. Any other value, including the default "NO", keeps it an error.
   */
  private String _skipPreConfigChecks = "NO";
  
  public SharedStorageCheck(String requestName)
  {
    super(requestName);
  }
  
  public SharedStorageCheck(String requestName, String skipChecks)
  {
    super(requestName);
    _skipPreConfigChecks = skipChecks;
  }

  public ConfigElement startChild(String uri, String localName, String qName, Attributes attributes, String chData)
  {
    if( localName.equals("SharedStorage") )
    {
      _isParsed = true;
      // The first attribute of the element is trimmed and passed to Storage, and the step is
      // marked as parsed.
      _storage = new Storage(attributes.getValue(0).trim());
      return _storage;
    }
    else
      return super.startChild(uri, localName, qName, attributes, chData);
  }

  public Storage getStorage()
  {
    return _storage;
  }

  protected String runStep(List warnings) throws InvalidConfigurationException
  {
    _storage.getDataFilesLocation();

    // The checks run with the database prepared as standby; it is restored afterwards.
    try
    {
      _dbinstance.prepareStandby();
      String strRet = checkRACStorage(_storage, _nodeList, _asminstance, _dbinstance);

      if (!strRet.equals(Step.SUCCESS))
      {
        return strRet;
      }
      else
      {
       // This runs only if the storage check returned SUCCESS. The first node is taken as the
       // local node, and the null storage type makes the callee read it from dbinstance.
       strRet = checkLogArchiveDests(_storage, _dbinstance, _asminstance, _nodeList[0], null, _nodeList, _requestName, inPlaceConv(), warnings, _skipPreConfigChecks);
      }
      return strRet;
    }
    catch(Exception e)
    {
      // Any failure is wrapped in InvalidConfigurationException. The finally block still restores
      // the database.
      throw (new InvalidConfigurationException(e));
    }
    finally
    {
      // get the database on track again
      _dbinstance.restoreStandby();
    }
  }

  /*
   * NAME           checkRACStorage.java 
   * INVOKED BY     SharedStorageCheck.java 
   * SYNOPSIS       This method is used to check whether destination is RAC It 
   *                checks whether the data/recovery file location is shared or 
   *                not for CFS based If the data/recovery file location is 
   *                present on ASM, then it checks its presence on all nodes It 
   *                also checks Disk Space availability on Local/ASM based 
   *                storage It will return the Error String if the space 
   *                requirement is not met
   */
  public static String checkRACStorage(Storage storage, 
      String[] nodeList, ASMInstance asminstance, 
      DBInstance dbinstance) throws InvalidConfigurationException
  {
    String result = null;
    // The type is matched case-sensitively against "CFS" and "ASM".
    if (storage.getType().equals("CFS"))
    {
      result = validateCFSStorage(storage, nodeList);
    }
    else if (storage.getType().equals("ASM"))
    {
      result = validateASMStorage(storage, nodeList, asminstance);
    }

    if (!result.equals(Step.SUCCESS))
    {
      return result;
    }
    else
    {
      // Space is checked only once the sharing checks have passed.
      return checkSpace(storage, nodeList, dbinstance, asminstance);
    }
  }

  /*
   * NAME           checkLogArchiveDests.java 
   * SYNOPSIS       This method is used to check whether Log archive destinations
   *                are accessible from the cluster nodes or not. 
   * PARAM          storage Object to retrieve the data file/recovery area
   *                location.
   * PARAM          dbinstance Object of DBInstance which has all the
   *                connection information
   * PARAM          asminstance Object of ASMInstance which has all the
   *                information needed for validation of ASM based storage
   * PARAM          localNode Local Node on which the check is invoked
   * PARAM          localStorageType Type of the local storage; taken from
   *                dbinstance when null
   */
  public static String checkLogArchiveDests(Storage storage, 
      DBInstance dbinstance, ASMInstance asminstance, String localNode, 
      String localStorageType, String[] nodeList, String requestName, boolean inPlaceConv) throws InvalidConfigurationException
  {
    // This overload passes no warnings list and no skip flag, so an unshared broker files result
    // is always returned as an error.
    return checkLogArchiveDests(storage, dbinstance, asminstance, localNode, 
        localStorageType, nodeList, requestName, inPlaceConv, null, null);               
  }

  public static String checkLogArchiveDests(Storage storage, 
      DBInstance dbinstance, ASMInstance asminstance, String localNode, 
      String localStorageType, String[] nodeList, String requestName, boolean inPlaceConv, List warnings, String skipChecks) throws InvalidConfigurationException
  {
    try
    {
      boolean bSuccess = false;
      String strRet = null;
      

      if (localStorageType == null)
      {
        localStorageType = dbinstance.getLocalStorageType();
      }

      String[] arch_files = dbinstance.getArchiveLogDests();

      /*
       * Here does not matter whether source is ASM or CFS since both asm and cfs 
       * log_archive_dest needs to be validated. So we are just passing the asminstance 
       * object for validations.
       */
      strRet = Storage.areFilesAccessible(localStorageType, asminstance, 
          arch_files, "LOG ARCHIVE DEST", nodeList, localNode, false, requestName);
      // Success is detected by comparing the returned text with the localized LOCAL_STORAGE_SHARED
      // string. Any other text is the error message handed back to the caller.
      bSuccess = strRet.equals(RConfigResource.getString("LOCAL_STORAGE_SHARED"));

      // The accessibility flag is recorded whether or not the check passed.
      dbinstance.setLogArchiveDestAccessibility(bSuccess);

      if (!bSuccess)
        return strRet;
      
      if( dbinstance.isPhysicalStandby() )
      {
        // This applies only to physical standby databases. It fails when the broker files are not
        // shared or, outside in-place conversion, when they are at their default location.
        if( !storage.checkDGBrokerFiles(nodeList, localNode,  dbinstance)
           || ( !inPlaceConv && dbinstance.areBrokerFilesDefault() ) )
        {
            // report an error only if the destination broker files are in ASM.
            String dest_file_loc = storage.getDestBrokerFileLocation(dbinstance);
           // A leading "+" marks an ASM location. Only in that case is an error or warning raised.
           if( dest_file_loc != null && dest_file_loc.startsWith("+"))
            {
              Trace.out("DG broker files are not shared. Moving DB brokers in ASM storage is not supported");
                 Trace.out(RConfigResource.getString("DG_BROKER_FILES_NOT_SHARED", 
                        new String[] { dbinstance.getBrokerConfigFile1() +", " + dbinstance.getBrokerConfigFile2()}));  
                 
                 // With no skip flag, or with a value other than "YES", the formatted message is
                 // returned as the error. Otherwise the method goes on to return SUCCESS.
                 if (( skipChecks == null ) || (! skipChecks.equalsIgnoreCase("YES")) )
                 {
                   return RConfigResource.getString("DG_BROKER_FILES_NOT_SHARED", 
                    new String[] 
                      { dbinstance.getBrokerConfigFile1() +", " + dbinstance.getBrokerConfigFile2() });
                 }
                 else
                 {
                   //add to warnings
                   if( warnings != null )
                   {
                     warnings.add(RConfigResource.getString("DG_BROKER_FILES_NOT_SHARED",
                       new String[] { dbinstance.getBrokerConfigFile1() +", " + dbinstance.getBrokerConfigFile2() }));
                   }
                 }
            }
        }
      }

      return Step.SUCCESS;
    }
    catch (SQLFatalErrorException e)
    {
      throw (new InvalidConfigurationException(e));
    }
    catch (InterruptedException e)
    {
      throw (new InvalidConfigurationException(e));
    }
  }

  protected String returnValueInXML() throws Exception
  {
    return Step.NO_RETURN_VALUE;
  }

  /*
   * NAME           validateCFSStorage.java 
   * SYNOPSIS       This method is used to verify whether the CFS based storage
   *                is shared across all nodes or not and whether it is writable
   *                or not 
   * PARAM          storage Object to retrieve the data file/recovery area
   *                location. 
   * PARAM          nodeList Array representing the node list
   */
  private 
  static String validateCFSStorage(Storage storage, 
      String[] nodeList) throws InvalidConfigurationException
  {
    // This tracks which location was being checked, so a SharedDeviceException reports the data
    // files area or the recovery area as appropriate.
    boolean datafiles = true;
    try
    {
      // The first entry is the local node, so nodeList must not be empty.
      String localNode = nodeList[0];
      String dataFileArea = storage.getDataFilesLocation();

      ClusterCmd clusterCmd = new ClusterCmd();

      // A null location is skipped. If both locations are null, the method returns SUCCESS.
      if (dataFileArea != null )
      {
        if (!oracle.sysman.assistants.util.Storage.isSharedPath(dataFileArea, nodeList, localNode))
        {
          return RConfigResource.getString("DATAFILES_LOCATION_NOT_SHARED");
        }
      
        // check for local writability
        if( !clusterCmd.isDirWritable(storage.getDataFilesLocation()))
        {
          return RConfigResource.getString("DATAFILES_LOCATION_NOT_WRITABLE");
        }
      }

      String recoveryArea = storage.getRecoveryAreaLocation();
      if(recoveryArea != null)
      {
        // Cleared before the recovery area checks, so later failures are reported against the
        // recovery area.
        datafiles = false;
        if (!oracle.sysman.assistants.util.Storage.isSharedPath(recoveryArea, nodeList, localNode))
        {
          return  RConfigResource.getString("RECOVERY_AREA_NOT_SHARED");
        }

        // check for local writability
        if( !clusterCmd.isDirWritable(recoveryArea) )
        {
          return RConfigResource.getString("RECOVERY_AREA_NOT_WRITABLE");
        }
      }
    }
    catch (SharedDeviceException e)
    {
      Trace.out(e);
      if (datafiles)
      {
        throw (new InvalidConfigurationException(RConfigResource.getString("DATAFILES_LOCATION_NOT_SHARED"), e));
      }
      else
      {
        throw (new InvalidConfigurationException( RConfigResource.getString("RECOVERY_AREA_NOT_SHARED"), e));
      }
    }
    catch (InvalidNodeListException e)
    {
      Trace.out(e);
      throw (new InvalidConfigurationException(e));
    }
    catch (ClusterException e)
    {
      Trace.out(e);
      throw (new InvalidConfigurationException(e));
    }
    return Step.SUCCESS;
  }

  /*
   * NAME           validateASMStorage.java 
   * SYNOPSIS       This method is used to verify whether the ASM based storage
   *                is shared across all nodes or not 
   * PARAM          storage Object to retrieve the data file/recovery area
   *                location.
   * PARAM          nodeList Array representing the node list
   * PARAM          asminstance Object of ASMInstance which has all the
   *                information needed for validation of ASM based storage
   */
  private 
  static String validateASMStorage(Storage storage, String[] nodeList, 
      ASMInstance asminstance) throws InvalidConfigurationException
  {
    try
    { 
      String dataFileArea = storage.getDataFilesLocation();
      if (dataFileArea != null )
      {
        String  data_diskgroup = Storage.extractDiskGroup(
            dataFileArea, false);
        // Any result other than "TRUE" is the error text returned to the caller.
        String dg_mounted = asminstance.isDiskGroupMountedOnAllNodes(data_diskgroup, nodeList);
        if (!"TRUE".equals(dg_mounted))
        {
          return dg_mounted;
        }
      }
      String recoveryArea = storage.getRecoveryAreaLocation();
      if(recoveryArea != null)
      {
        String recovery_diskgroup = Storage.extractDiskGroup(
            recoveryArea, false);
        String dg_mounted = asminstance.isDiskGroupMountedOnAllNodes(recovery_diskgroup, 
            nodeList);
        if (!"TRUE".equals(dg_mounted))
        {
          return dg_mounted;
        }
      }
    }
    catch (ASMConfigurationException ae)
    {
      throw (new InvalidConfigurationException(ae));
    }
    return Step.SUCCESS;
  }


  /*
   * NAME           checkSpace.java 
   * SYNOPSIS       This method is used to check whether sufficient space is
   *                there or not in local/ASM based storage. 
   * PARAM          storage Object to retrieve the data file/recovery area
   *                location.
   * PARAM          dbinstance Object of DBInstance which has all the connection
   *                information 
   * PARAM          asminstance Object of ASMInstance which has all the
   *                information needed for validation of ASM based storage
   * PARAM          nodeList Array representing the node list
   */
  private 
  static String checkSpace(Storage storage, String[] nodeList, 
      DBInstance dbinstance,
      ASMInstance asminstance) throws InvalidConfigurationException
  {
    try
    {
      String localNode = nodeList[0];
      long free_df_space = 0;
      long required_df_space = 0;
      String  dataFileArea =  storage.getDataFilesLocation();
      if (dataFileArea != null )
      {
        // The required size is the sum of the sizes of the current data and control files as seen
        // on the local file system. File.length() gives 0 for a path that is not a local file, so
        // such files add nothing.
        String[] files = dbinstance.getDataAndControlFiles();
        for (int i = 0; i < files.length; i++)
        {
          File file = new File(files[i]);
          required_df_space += file.length();
        }

        Trace.out(3, "Required DataFile Space = " + required_df_space);

        if (storage.getType().equals("ASM"))
        {
          free_df_space = asminstance.getFreeDiskSpace(dataFileArea);
        }

        free_df_space = 0;
        // ASM reports megabytes, other storage kilobytes. Convert to bytes.
        if (storage.getType().equals("ASM"))
        {
          // Example: 2048 MB free from ASM becomes 2,147,483,648 bytes, while 500,000 KB from
          // other storage becomes 512,000,000 bytes.
          free_df_space = asminstance.getFreeDiskSpace(dataFileArea)*1024L*1024L;
        }
        else
        {
          free_df_space = storage.getFreeDiskSpace(localNode,dataFileArea) * 1024L;
        }

        // The check uses strict less-than, so free space exactly equal to the requirement passes.
        if (free_df_space < required_df_space)
        {
          return RConfigResource.getString("INSUFFICIENT_DATAFILES_AREA");
        }
      }

      String recoveryArea = storage.getRecoveryAreaLocation();
      if (recoveryArea != null)
      {
        long required_recovery_space = 0;

        // The recovery files are summed the same way, and non-local paths count as 0.
        String[] files = dbinstance.getRecoveryFiles();
        for (int i = 0; i < files.length; i++)
        {
          Trace.out(3,"recovery_file 1 ="+files[i]);
          File file = new File(files[i]);                    
          required_recovery_space += file.length();
        }

        Trace.out(3, "Required Recovery Space = " + required_recovery_space);

        long free_recovery_space = 0;
        // ASM reports megabytes, other storage kilobytes. Convert to bytes.
        if (storage.getType().equals("ASM"))
        {
          free_recovery_space = asminstance.getFreeDiskSpace(recoveryArea)*1024L*1024L;
        }
        else
          free_recovery_space = storage.getFreeDiskSpace(localNode,recoveryArea) * 1024L;
       
        if (free_recovery_space < required_recovery_space)
        {
          return RConfigResource.getString("INSUFFICIENT_RECOVERY_AREA");
        }
      }

    }
    catch (SQLFatalErrorException e)
    {
      throw (new InvalidConfigurationException(e));
    } 
    catch (ClusterException e)
    {
      throw (new InvalidConfigurationException(e));
    }
   
    return Step.SUCCESS;
  }

} // class SharedStorageCheck
