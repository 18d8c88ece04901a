package oracle.sysman.assistants.rconfig.engine;

import java.util.List;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.rconfig.parser.ConfigElement;
import oracle.sysman.assistants.rconfig.util.Log;
import oracle.sysman.assistants.rconfig.util.RConfigResource;
import oracle.sysman.assistants.rconfig.util.XMLHelper;
import oracle.sysman.assistants.util.InstanceAccessException;
import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.step.StepSQLInterface;

import org.xml.sax.Attributes;

/**
 * This class is main driver of the convert single instance database to cluster database
 * 
 *  
 */
public class Convert extends ClusterStep
{

  private SharedStorageCheck _storageCheck;
  private OptionsCheck _optionsCheck;
  private LocalNodeCheck _localnodeCheck;
  private String _doPrechecks;
  private RAC _rac;
  private String _agentHome;
  private String _clusterName;
  
  /**
   * Constructor calls parent constructor and initializes some variables
   * To Obtain the STorage and options information new object are created 
   * of corresponding class
   * @param convertWithCheck
   */
  public Convert(String convertWithCheck)
  {
    super("ConvertToRAC");
    _storageCheck = new SharedStorageCheck("ConvertToRAC");
    _optionsCheck = new OptionsCheck("ConvertToRAC");
    _localnodeCheck = new LocalNodeCheck("ConvertToRAC");
    // A null argument fails here. Only YES and ONLY, in any case and with surrounding spaces, run
    // the prechecks, and any other value skips them.
    _doPrechecks = convertWithCheck.trim().toUpperCase();
    Trace.out("doPrechecks="+ _doPrechecks);
  }
  
  /** 
   * Element's startChild looks for tags "Agent_Home" and "ClusterName" and stays in this parser for them.
   * Else it calls parent's method to see whether node-specific tag is sting and process if it is.
   * If tag-name is still not handled, it is foisted on the <b>Options</b> and <b>Storage</b> checks.
   *  
   * 
   * @see oracle.sysman.assistants.rconfig.parser.ConfigElement#startChild(java.lang.String,
   *      java.lang.String, java.lang.String, org.xml.sax.Attributes,
   *      java.lang.String)
   * 
   * @param uri UNUSED
   * @param localName Looken to see if this is a tag which this object can handle. If so return this tag.
   * @param qName UNUSED
   * @param attributes UNUSED
   * @param chData UNUSED
   * @return Returns itself or the child which is to be associated this parser
   */
  public ConfigElement startChild(String uri, String localName, String qName,
      Attributes attributes, String chData)
  {
    // The flag is reset so the parent and the check objects each decide afresh whether they claim
    // this tag.
    _isParsed = false;

    /*
     * This is a special case where we want to stay in this parser in order to
     * handle any sub-parsers.
     */
    if (localName.equals("Agent_Home")) {
      _isParsed = true;
      return this;
    }
    
    if (localName.equals("ClusterName")) {
      _isParsed = true;
      return this;
    }


    // The parent may set _isParsed for node-specific tags, and then the checks below are not
    // consulted.
    ConfigElement ret = super.startChild(uri, localName, qName, attributes,
        chData);

    if (!_isParsed) {
      /* check to see if this is a Cluster Options XML block */
      _optionsCheck.setParsed(false);
      ret = _optionsCheck.startChild(uri, localName, qName, attributes, chData);

      // The storage check is tried only if the options check did not claim the tag. Its return
      // value is used whether or not it claims the tag.
      if (!_optionsCheck.isParsed()) {
        /* check to see if this is a Shared Storage XML block */
        _storageCheck.setParsed(false);
        ret = _storageCheck.startChild(uri, localName, qName, attributes,
            chData);
      }

    }

    return ret;
  }

  /**
   * Element's endChild method calls parent's endChild and lastlyits own method
   * to read the </Agent_Home> and </ClusterName> tags and store accordingly
   * 
   * @see oracle.sysman.assistants.rconfig.parser.ConfigElement#endChild(java.lang.String,
   *      java.lang.String, java.lang.String, java.lang.String)
   * 
   * @param uri UNUSED
   * @param localName Name of the tag being closed
   * @param name UNUSED
   * @param chData Stores the value
   */
  public void endChild(String uri, String localName, String name, String chData)
  {
    // The parent sees every closing tag first. Agent_Home and ClusterName values are stored
    // exactly as received, without trimming.
    super.endChild(uri, localName, name, chData);
    
    if (localName.equals("Agent_Home"))
    {
      _agentHome = chData;
    }

    if (localName.equals("ClusterName"))
    {
      _clusterName = chData;
    }
    

  }
  
  /**
   * Function actually runs the convertsion for batabase
   * It first performas the prechecks if doPrechecks flag is YES or ONLY 
   * then converts the single instance database to a cluster database.
   * 
   * 
   * @see oracle.sysman.assistants.rconfig.engine.Step#runStep()
   * 
   * @return Returns the status of the conversion 
   * @exception InvalidConfigurationException
   */
 
  protected String runStep(List warnings) throws InvalidConfigurationException
  {
    /* get the SI cluster configuration */
    Storage storage = _storageCheck.getStorage();
    // The prefix and port are read once, and the same values serve both the prechecks and the
    // conversion.
    String newPrefix = _optionsCheck.getNewPrefix();
    String port = _optionsCheck.getPort();

    /*
     * Perform the prechecks unless option passed to skip them
     */
    if (_doPrechecks.equalsIgnoreCase("YES")
        || _doPrechecks.equalsIgnoreCase("ONLY"))
    {
      String result = null;
      try {
        /*
         * disable restart of database on a checks.
         */
        _dbinstance.prepareStandby();

        /*
         * check if the convert is happening on the node where SIDB runs
         */
        result = LocalNodeCheck.checkLocalNode(_newOrahome.getOracleHome(),
            _dbinstance, _asminstance, _localNode);
        if (result != Step.SUCCESS)
        {
          return(result);
        }
        
        /*
         * normal set of cluster checks sufficient
         * for checking the pre-requisites for newly
         * configured cluster also
         */
        result = ClusterCheck.checkCluster(_newOrahome.getOracleHome(),
            _nodeList, _dbinstance);
        if (result != Step.SUCCESS)
        {
          return(result);
        }


        /*
         * check all required options
         */

        result = OptionsCheck.checkOptions(_nodeList, port, newPrefix,
            _dbinstance, _newOrahome, warnings);
        if (result != Step.SUCCESS)
        {
          return(result);
        }
        
        /*
         * check data area storage
         */

        if (storage.getDataFilesLocation() == null)
        {
          // A null data location keeps the existing area, so the checks continue only when that
          // area already reports the shared-storage status. Any other status is returned as the
          // failure.
          result = OptionsCheck.getLocalStorageStatusForDBArea(
              _dbinstance, _asminstance, _localNode, 
              null, _nodeList, _requestName);
          if (!result.equals(RConfigResource.getString("LOCAL_STORAGE_SHARED")))
          {
            return(result);
          }
        }
        
        /*
         * check recovery flash area storage
         */
        
        if (storage.getRecoveryAreaLocation() == null)
        {
          // The recovery area follows the same rule: with no new location, the current area must
          // already be shared.
          result = OptionsCheck.getLocalStorageStatusForRecArea(
              _dbinstance, _asminstance, _localNode,
              null, _nodeList, _requestName);
          if (!result.equals(RConfigResource.getString("LOCAL_STORAGE_SHARED")))
          {
            return(result);
          }
        }
        
        /*
         * do the storage checks specific to cluster
         * check each location specified in Storage
         * element if it is accessible from all cluster nodes
         * if not, fail.
         */
        result = SharedStorageCheck.checkRACStorage(storage, _nodeList,
            _asminstance, _dbinstance);

        if (!result.equals(Step.SUCCESS))
        {
          return(result);
        }
        
        /*
         * check to be done for log archive destination
         */

        result = SharedStorageCheck.checkLogArchiveDests(storage, _dbinstance,
            _asminstance, _nodeList[0], null, _nodeList, _requestName,
            this.inPlaceConv());
        if (!result.equals(Step.SUCCESS))
        {
          return(result);
        }
        
        /*
         * got through all prechecks, return
         */
        if (_doPrechecks.equalsIgnoreCase("ONLY"))
        {
          // In ONLY mode the step stops after the checks, and _rac is never created.
          return(result);
        }
      }
      catch (Exception e)
      {
        // Any failure in the prechecks, checked or not, reaches the caller as
        // InvalidConfigurationException.
        throw new InvalidConfigurationException(e);
      }
      finally
      {
        // This runs on every exit from the precheck block, including the early failure returns and
        // the ONLY return. Standby behaviour is therefore restored before conversion starts or the
        // step ends.
        _dbinstance.restoreStandby();
      }
    }

    /*
     * convert the database on the given nodes
     */
    try
    {

      // This is thrown inside the try but matches none of the catch clauses below, so it
      // propagates unchanged.
      if (_nodes.size() == 0)
      {
        throw new InvalidConfigurationException(
            "NodeList should atleast have one node");
      }

      /* now create the RAC db */
      _rac = new RAC(_dbinstance, newPrefix, _newOrahome, _nodes);      
      
      // The values are passed in the order unique name, Oracle home, database role, which fills
      // CONVERT_MSG.
      String[] values =
      { _rac.getDBUniqueName(), _rac.getOraHome().getHome(),
          _dbinstance.getDatabaseRole() };


      /* Call Adapter to add the storage information for the Database besides 
         adding it to the Cluster Configuration.
       */
      StorageManagement.callAdapterForStandbyDB(_rac);

      
      /*
       * Determine if a data transfer is required.  Data transfer is not required
       * only if the current data area is shared and same as the new location.
       */
      if (storage.getDataFilesLocation() != null)
      {

        String isDataFilesShared = OptionsCheck.getLocalStorageStatusForDBArea(
            this._dbinstance, this._asminstance, this._localNode, 
            null, this._nodeList, this._requestName);
    
        // The transfer is skipped only when all three hold: the current area is shared, it is
        // non-blank, and it equals the requested location. A shared "+DATA" current area with a
        // "+DATA" target needs no copy. A blank current area or a "+DATA2" target does.
        if(isDataFilesShared.equalsIgnoreCase(RConfigResource.getString("LOCAL_STORAGE_SHARED")) && storage.getCurrentDataArea() != null && storage.getCurrentDataArea().trim().length() != 0 && storage.getCurrentDataArea().equals(storage.getDataFilesLocation()))
        {
          /*
           * In case the location is same then no need to transfer the files
           */
          storage.setDataTransferRequired(false);
          
        }
        else 
        {
          /*
           * or else transferring the data files
           */
          storage.setDataTransferRequired(true);
        }
      }
      
      Log.printResult(RConfigResource.getString("CONVERT_MSG", values));


      /*
       * save current storage configuration 
       */
      storage.cacheExistingStorage(_dbinstance);
      
      // The first new SID is the prefix plus "1" (prefix "orcl" gives "orcl1"), and the match
      // ignores case. Only when the existing SID differs are the old data, instance and recovery
      // files removed.
      if(!_dbinstance.getSid().equalsIgnoreCase(newPrefix + 1))
      {
        /*
         * The new SID differs from the existing one.
         */
        
        /*
         * delete any data files
         */
        StorageManagement.deleteDataArea(_rac, _storageCheck.getStorage(), _asminstance);

        /*
         * delete old instances files
         */
        InstanceManagement.deleteInstanceFiles(storage, _rac);

        /*
         * delete any recovery files
         */
        StorageManagement.deleteRecoveryArea(storage, _rac, _asminstance);

          
      }

      /*
       * Add base data storage files for new cluster
       */
      Log.printResult(RConfigResource.getString("ADD_DATA_CONTROL_FILES"));
      StorageManagement.createBaseStorage(storage, _rac);

      /*
       * Add instance objects to database
       */
      Log.printResult(RConfigResource.getString("ADD_INSTANCES"));
      InstanceManagement.createDBInstances(_rac);

      /*
       * Add redo logs for each instance
       */
      Log.printResult(RConfigResource.getString("ADD_REDO_LOGS"));
      // Redo logs are created per instance before threads are enabled, and enabling a redo thread
      // requires its logs to exist.
      StorageManagement.createRedoLogs(storage, _rac);
      
      /*
       * Enable redo thread for each instance
       */
      if (!_dbinstance.isPhysicalStandby())
      {
        Log.printResult(RConfigResource.getString("ENABLE_THREADS"));
        InstanceManagement.enableInstances(_rac);
      }

      /*
       * Create temp files
       */
      Log.printResult(RConfigResource.getString("SET_TEMP_TABLESPACE"));
      StorageManagement.createTempFiles(storage, _rac);
      
      /*
       * Assign undo tablespaces to each instance
       */
      if (_dbinstance.isPhysicalStandby())
      {
        Log.printResult(RConfigResource.getString("MAP_UNDO_TBS"));
      }
      else
      {
        Log.printResult(RConfigResource.getString("ADD_UNDO_TBS"));
      }
      StorageManagement.createUndoTablespaces(storage, _rac);

      /*
       * Configure trace file location
       */
      Log.printResult(RConfigResource.getString("ADD_TRACE_FILES"));
      StorageManagement.createTraceFiles(_rac);

      /*
       * Migrate flash recovery area
       */
      Log.printResult(RConfigResource.getString("SET_FLASH_RECOVERY"));
      StorageManagement.migrateRecoveryArea(storage, _rac);


      /*
       * Register added instances in oratab or Windows reg
       */
      if(OsUtilsBase.isUnix())
      {
        Log.printResult(RConfigResource.getString("UPDATE_ORATAB"));
      }
      else
      {
        Log.printResult(RConfigResource.getString("UPDATE_REGISTRY"));
      }
      
      // An out-of-place conversion also drops the SIDs registered under the source home. The new
      // home's entries are then deleted and re-added below.
      if( !_rac.inPlaceConv())
      {
        /*
         * For outplace conversion also remove the SIDs registered for the source home
         */
        String sourceOracleHome = _rac.getExistingDBInstance().getOraHome().getHome();
        Trace.out("Outplace conversion: Deleting sourceHome oratab entry for home : " + sourceOracleHome);
        InstanceManagement.deleteSidsFromRegistry(_rac, sourceOracleHome);
        Trace.out("Outplace conversion: SourceHome oratab entry deleted");
        
      }

      /*
        * delete refrence to old SID of single instance database and add new sids
       */
      InstanceManagement.deleteSidsFromRegistry(_rac);
      InstanceManagement.addSidsToRegistry(_rac);
      
      /*
       * Create password files
       */
      Log.printResult(RConfigResource.getString("CREATE_PWD_FILES"));
    
      /*
       * delete old password files
       */
      
      InstanceManagement.deletePasswordFiles(_rac);
      InstanceManagement.createPasswordFiles(_rac, storage);
      

      
      /*
       * Configure Listeners
       */
      Log.printResult(RConfigResource.getString("CONFIGURE_LISTENERS"));
      // Listeners left by an earlier run are removed before new ones are created on the configured port.
      NetConfig.deleteListeners(_rac);
      NetConfig.createListeners(_rac, port);
      
      /*
       * Configure  net services
       */
      Log.printResult(RConfigResource.getString("ADD_NET_SERVICES"));
      NetConfig.updateListenerResources(_rac);
      
      /*
       * Create CRS resources
       */
      Log.printResult(RConfigResource.getString("CONFIGURE_CRS_RESOURCE"));
      // Existing cluster resources for the database are destroyed before they are recreated, so a
      // repeated run does not collide with earlier registrations.
      CRSConfig.destroyRAC(_rac);
      CRSConfig.createRAC(_rac);
      
      /*
       * start CRS resources for database
       */
      Log.printResult(RConfigResource.getString("START_CLUSTER_DB"));
      CRSConfig.startRAC(_rac, storage);
      
      /*
       * create cluster views
       */
      StorageManagement.createClusterViews(_rac);

      // Targets are created only for the GRIDCONTROL requester and a non-standby source.
      // _agentHome and _clusterName stay null if their tags were absent.
      if (_requester.equals("GRIDCONTROL")&& !_rac.getExistingDBInstance().isStandby())
      /*
       * configure in Grid Control/DBconsole repository
       */
      {
        Log.printResult(RConfigResource.getString("CONFIGURE_EM"));
        EMConfig.createTargets(_rac, _agentHome, _clusterName);
      }

    }
    catch (CloneNotSupportedException e)
    {
      Trace.out(e);
      throw new InvalidConfigurationException(e);
    }    
    catch (InstanceAccessException e)
    {
      Trace.out(e);
      throw new InvalidConfigurationException(e);
    } catch (StorageCreationException e)
    {
      Trace.out(e);
      throw new InvalidConfigurationException(e);
    } catch (InstanceCreationException e)
    {
      Trace.out(e);
      throw new InvalidConfigurationException(e);
    } catch (PasswordCreationException e)
    {
      Trace.out(e);
      throw new InvalidConfigurationException(e);
    } catch (ListenerCreationException e)
    {
      Trace.out(e);
      throw new InvalidConfigurationException(e);
    } catch (CRSConfigurationException e)
    {
      Trace.out(e);
      throw new InvalidConfigurationException(e);
    } catch (CRSStartupException e)
    {
      Trace.out(e);
      throw new InvalidConfigurationException(e);
    }   

    // On success the warnings gathered by the option checks are dropped.
    warnings.clear();
    return(Step.SUCCESS);
  }
  
  /**
   * Function reverse all the changes done to convert the single instance database 
   * to cluster database in case of failure.
   * It starts up the single instance database if it had not been started before.
   * It shutsdowns the  cluster database if it had not been shutdown before.
   * @throws InvalidConfigurationException 
   */ 
  void cleanup() throws InvalidConfigurationException
  {
    /* get the SI cluster configuration */
    String newPrefix = _optionsCheck.getNewPrefix();
    
    // This uses the same SID rule as runStep, so a SID "ORCL1" with prefix "orcl" means the
    // deletions there were skipped, and nothing is undone here.
    if(_dbinstance.getSid().equalsIgnoreCase(newPrefix + 1))
    {
      /*
       * Nothing to be done for in-place conversion
       */
      Trace.out("Skipping cleanup new sid: " + newPrefix + 1 + 
              " is same as SI sid: " + _dbinstance.getSid());
      return;
    }
    
    
    // This handle points at the first new instance on the new home, reusing the single-instance
    // credentials.
    Instance new_instance = new Instance(newPrefix + 1, 
            _newOrahome ,"DBInstance",_dbinstance.getCredentials());
    
    /*
     * shutdown cluster database instance if running
     */
    try
    {
      StepSQLInterface new_sql_engine = new_instance.getSQLEngine();
      if (new_sql_engine != null)
      {
        // Failures here are swallowed so that restartDB below always runs.
        new_sql_engine.shutdown(1);
      }
    }
    catch (Exception e)
    {

    }
    
    /*
     * start single instance database.
     */
    _dbinstance.restartDB();
  }

  /*
   * (non-Javadoc)
   * 
   * @see oracle.sysman.assistants.util.ComponentResultInterface#returnValueInXML()
   */
  protected String returnValueInXML() throws Exception
  {
    
    // In ONLY mode no conversion ran and _rac was never set, so there is nothing to report.
    if (_doPrechecks.equalsIgnoreCase("ONLY"))
    {
      return (Step.NO_RETURN_VALUE);
    }
    
    StringBuffer buf = new StringBuffer(8192);
    String instances[];

    /* Get all the SIDs in the configuration */
    instances = _rac.getInstanceNames();

    buf.append("       "
        + XMLHelper.createStartNode("Oracle_Home"));
    buf.append("         " + _rac.getOraHome().getHome() + "\n");
    buf.append("       "
        + XMLHelper.createEndNode("Oracle_Home"));

    buf.append("        <SIDList>\n");
    /* Format in the xml format */
    for (int i = 0; i < instances.length; i++)
    {
        buf.append("          <SID>"
              + instances[i] + "</SID>\n");
    }
    buf.append("        </SIDList>\n");

    return buf.toString().trim();
  }

  /*
   * (non-Javadoc)
   * 
   * @see oracle.sysman.assistants.util.ComponentResultInterface#returnValueInText()
   */
  protected String returnValueInText() throws Exception
  {

    // In ONLY mode there are no instances to list, and _rac is unset.
    if (_doPrechecks.equalsIgnoreCase("ONLY"))
    {
      return (Step.NO_RETURN_VALUE);
    }
    /*
     * Use StringBuffer to allow expansion if necessary
     */
    StringBuffer buf = new StringBuffer(8192);
    String instances[];

    /* Get all the SIDs in the configuration */
    instances = _rac.getInstanceNames();

    buf.append("Instance(s) ");

    for (int i = 0; i < instances.length; i++)
    {

      buf.append(instances[i]);

      // The separator goes between names only, so two SIDs give "Instance(s) a1, a2 are configured
      // and running."
      if (i < (instances.length - 1))
      {
        buf.append(", ");
      }
    }

    buf.append(" are configured and running.");

    return buf.toString().trim();
  }
}
