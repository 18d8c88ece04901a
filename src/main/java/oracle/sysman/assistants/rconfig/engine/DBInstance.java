/*
 * Holds one database instance's identity, role and selected init parameters, and drives its
 * restart and the opening and closing of a standby. initialize() must run first, because it fills
 * the cached fields that most getters, the standby-role tests, restoreStandby,
 * areBrokerFilesDefault and restartDB's fallback role rely on. Storage type, spfile, recovery,
 * archive, file-list and thread queries run on demand. Each of them pairs getSQLEngine() with
 * done() in a finally block and wraps an InterruptedException in SQLFatalErrorException. The
 * recovery area is filled lazily: the NOT_SET sentinel triggers getRecoveryFiles(), which leaves
 * either the first destination or null.
 */
package oracle.sysman.assistants.rconfig.engine;

import java.io.File;

import oracle.ops.mgmt.database.Credentials;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.rconfig.util.XMLHelper;
import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.InstanceEntryManager;
import oracle.sysman.assistants.util.InstanceEntryManipulator;
import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.attributes.DBIdentificationAttributes;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.StepSQLInterface;

/**
 * Implements Cloneable so that clone() can call super.clone(). The interface it also implements is
 * served by the SID, name, unique-name and domain accessors below.
 */
public class DBInstance extends Instance implements Cloneable,
    DBIdentificationAttributes
{
  /**
   * Sentinel for _recoveryArea that separates "not yet queried" from null, which means "queried
   * and none configured". Only getRecoveryArea() and clone() compare against it.
   */
  private static final String NOT_SET = "NOT SET";

  /*
   * Database properties
   */
  private String _recoveryArea   = NOT_SET;  //if not set


  private String _dbName         = null; // from V$DATABASE
  private String _dbUniqueName   = null; // from V$DATABASE
  private String _dbid           = null; // from V$DATABASE
  private String _dbVersion      = null; // means from V$INSTANCE
  private String _dbDomain       = null; // from V$PARAMETER

  private String _dispatchers        = null; // from V$PARAMETER

  private String _aDump;              // from V$PARAMETER
  private String _bDump;              // from V$PARAMETER
  private String _cDump;              // from V$PARAMETER
  private String _uDump;              // from V$PARAMETER

  private String _localListener;      // from V$PARAMETER
  private String _remoteListener;     // from V$PARAMETER

  private String _dgBrokerStart;
  private String _dgBrokerConfigFile1;
  private String _dgBrokerConfigFile2;


  private boolean _bAutoUndo     = false;      // from V$PARAMETER
  private boolean _bCluster      = false;      // from V$PARAMETER
  private boolean _blogArchiveDestShared = false;
  /**
   * Rows of [thread#, status] from the last query in initialize(). The field stays null until that
   * query has run.
   */
  private String[][] _threadInfo;              // array of arrays for thread infor
  private String[][] _undotbsNames;            // array of arrays of undotbs, tablespace_name,status

  private String _logMode        = null;       // from V$DATABASE
  private String _dbRole         = null;       // from V$DATABASE
  private String _status         = null;       // from V$INSTANCE

  /**
   * Set in initialize(): false only for the status DISABLED in any case; any other status,
   * including an empty one, makes it true.
   */
  private boolean _FSFOEnabled   = false;      // from V$DATABASE

  /**
   * Same as the three-argument constructor with the credentials left null.
   */
  public DBInstance(String name, OraHome orahome)
  {
    this(name, orahome, null);
  }

  public DBInstance(String name, OraHome orahome, Credentials creds)
  {
    super(name, orahome, "DBInstance", creds);
  }

  /**
   * Runs four queries in a fixed order (v$database, v$instance, v$parameter, v$thread) and caches
   * their columns in the fields. If a query throws, the fields after it keep their earlier values,
   * and done() still releases the engine.
   */
  public void initialize() throws SQLFatalErrorException
  {
    StepSQLInterface engine = null;

    try
    {
      engine = getSQLEngine();
      // Instance name, unique name, role, database_role
      String[][] result = engine.getResultFromQuery(
          "select name, db_unique_name, dbid, database_role, log_mode, " +
          "FS_FAILOVER_STATUS " +
          "from v$database", 6);

      // The reads below index row 0 directly, so they expect v$database to return exactly one row
      // with six columns.
      Trace.out(3, "Number of records =" + result.length);
      Trace.out(3, "First record  =" + result[0]);

      _dbName = result[0][0];
      Trace.out(3, "DB name = " + _dbName);
      _dbUniqueName = result[0][1];
      Trace.out(3, "DB unique name = " + _dbUniqueName);
      _dbid = result[0][2];
      Trace.out(3, "DB ID = " + _dbid);
      _dbRole = result[0][3];
      Trace.out(3, "DB role = " + _dbRole);
      _logMode = result[0][4];
      Trace.out(3, "Log mode = " + _logMode);

      String fsfoStatus = result[0][5];
      Trace.out("fsfoStatus = " + fsfoStatus);

      // Reads FS_FAILOVER_STATUS as a plain switch: "disabled" gives false, and a status such as
      // "SYNCHRONIZED" gives true.
      if (fsfoStatus.equalsIgnoreCase("DISABLED"))
        _FSFOEnabled = false;
      else
        _FSFOEnabled = true;

      Trace.out("_FSFOEnabled = " + _FSFOEnabled);


      //Database version,Instance Status
      result = engine.getResultFromQuery(
          "select version, status from v$instance", 2);

      _dbVersion = result[0][0];
      Trace.out(3, "DB version = " + _dbVersion);

      _status = result[0][1];
      Trace.out(3, "Status = " + _status);

      //undo_management and other init parameters
      result = engine.getResultFromQuery("select name, decode( value, null, '  ', " +
          "value ) from v$parameter where name in (" +
          XMLHelper.getQuotedValue("undo_management") + " , " +
          XMLHelper.getQuotedValue("db_domain") + " , " +
          XMLHelper.getQuotedValue("dispatchers") + " , " +
          XMLHelper.getQuotedValue("cluster_database") + " , " +
          XMLHelper.getQuotedValue("audit_file_dest") + " , " +
          XMLHelper.getQuotedValue("background_dump_dest") + " , " +
          XMLHelper.getQuotedValue("core_dump_dest") + " , " +
          XMLHelper.getQuotedValue("user_dump_dest") + " , " +
          XMLHelper.getQuotedValue("local_listener") + " , " +
          XMLHelper.getQuotedValue("dg_broker_config_file1") + " , " +
          XMLHelper.getQuotedValue("dg_broker_config_file2") + " , " +
          XMLHelper.getQuotedValue("dg_broker_start") + " , " +
          XMLHelper.getQuotedValue("remote_listener") + " )", 2);

      Trace.out(3, "Number of records =" + result.length);
      // Dispatches on the trimmed, case-insensitive parameter name. Rows with no columns are
      // skipped, and a parameter the query does not return leaves its field at the default (null
      // or false).
      for (int i = 0; i < result.length; i++)
      {
        if (result[i].length == 0)
        {
          continue;
        }
        Trace.out("processing parameter " + result[i][0]);
        if (result[i][0].trim().equalsIgnoreCase("undo_management"))
        {
          // Only the value AUTO, in any case, sets the flag. Any other value leaves it false,
          // including the two-space placeholder for an unset parameter.
          if (result[i][1] != null && result[i][1].trim().equalsIgnoreCase("AUTO"))
          {
            _bAutoUndo = true;
          }
          Trace.out("bAutoUndo=" + _bAutoUndo);
        }
        else if (result[i][0].trim().equalsIgnoreCase("db_domain"))
        {
          if (result[i].length > 1 && result[i][1] != null)
          {
            _dbDomain = result[i][1].trim();
          }
          Trace.out("dbDomain=" + _dbDomain);
        }
        else if (result[i][0].trim().equalsIgnoreCase("dispatchers"))
        {
          if (result[i].length > 1 && result[i][1] != null)
          {
            _dispatchers = result[i][1].trim();
          }
          Trace.out("dispatchers=" + _dispatchers);
        }
        else if (result[i][0].trim().equalsIgnoreCase("cluster_database"))
        {
          if (result[i].length > 1 && result[i][1] != null)
          {
            // parseBoolean is true only for "true" in any case. "FALSE", blank or any other
            // text gives false.
            _bCluster = Boolean.parseBoolean(result[i][1]);
          }
          Trace.out("bCluster=" + _bCluster);
        }
        else if (result[i][0].trim().equalsIgnoreCase("audit_file_dest"))
        {
          if (result[i].length > 1 && result[i][1] != null)
          {
            _aDump = result[i][1].trim();
          }
          Trace.out("aDump=" + _aDump);
        }
        else if (result[i][0].trim().equalsIgnoreCase("background_dump_dest"))
        {
          if (result[i].length > 1 && result[i][1] != null)
          {
            _bDump = result[i][1].trim();
          }
          Trace.out("bDump=" + _bDump);
        }
        else if (result[i][0].trim().equalsIgnoreCase("core_dump_dest"))
        {
          if (result[i].length > 1 && result[i][1] != null)
          {
            _cDump = result[i][1].trim();
          }
          Trace.out("bDump=" + _cDump);
        }
        else if (result[i][0].trim().equalsIgnoreCase("user_dump_dest"))
        {
          if (result[i].length > 1 && result[i][1] != null)
          {
            _uDump = result[i][1].trim();
          }
          Trace.out("bDump=" + _uDump);
        }
        else if (result[i][0].trim().equalsIgnoreCase("local_listener"))
        {
          if (result[i].length > 1 && result[i][1] != null)
          {
            _localListener = result[i][1].trim();
          }
          Trace.out("localListener=" + _localListener);
        }
        else if (result[i][0].trim().equalsIgnoreCase("remote_listener"))
        {
          if (result[i].length > 1 && result[i][1] != null)
          {
            _remoteListener = result[i][1].trim();
          }
          Trace.out("remoteListener=" + _remoteListener);
        }
        else if (result[i][0].trim().equalsIgnoreCase("dg_broker_start"))
        {
          if (result[i].length > 1 && result[i][1] != null)
          {
            _dgBrokerStart = result[i][1].trim();
          }
          Trace.out("dgBrokerStart=" + _dgBrokerStart);
        }
        else if (result[i][0].trim().equalsIgnoreCase("dg_broker_config_file1"))
        {
          if (result[i].length > 1 && result[i][1] != null)
          {
            _dgBrokerConfigFile1 = result[i][1].trim();
          }
          Trace.out("dgBrokerConfigFile1=" + _dgBrokerConfigFile1);
        }
        else if (result[i][0].trim().equalsIgnoreCase("dg_broker_config_file2"))
        {
          if (result[i].length > 1 && result[i][1] != null)
          {
            _dgBrokerConfigFile2 = result[i][1].trim();
          }
          Trace.out("dgBrokerConfigFile2=" + _dgBrokerConfigFile2);
        }
      }

      //check for thread status
      _threadInfo = engine.getResultFromQuery(
          "select thread#, status from v$thread ", 2);
    }
    catch (InterruptedException iie)
    {
      throw new SQLFatalErrorException("Cannot get SQLEngine", iie);
    }
    finally
    {
      // Releases the engine taken by getSQLEngine(), on both the normal and the exceptional path.
      done();
    }
  }


  //~ Methods ------------------------------------------------------------------
  /**
   * Overrides the Superclass clone method; the recovery area, Oracle home
   * and SID of the copy are reset.
   *
   * @return DBInstance
   * @throws CloneNotSupportedException if Superclass clone throws
   */
  public Object clone() throws CloneNotSupportedException
  {
    // Starts from whatever the superclass clone copies, then blanks the per-instance identity.
    DBInstance clone_dbinstance = (DBInstance) super.clone();

    //attribute not copied by clone process
    clone_dbinstance._recoveryArea = NOT_SET;

    clone_dbinstance._orahome = null;

    clone_dbinstance._sid = null;

    return clone_dbinstance;
  }

  /*
   * get database name from V$DATABASE. Do not use instance name,
   * as these have started to diverge.
   */
  public String getDBName()
  {
    return _dbName;
  }

  /**
   * get database version -- ex. "9.2.0.3.0"
   *
   * @return dbVersion version number
   */
  String getDBVersion() throws SQLFatalErrorException
  {
    return _dbVersion;
  }

  /**
   * get type of storage for database DC files. If the instance has entries
   * in V$ASM_CLIENT, return ASM.
   * Otherwise, on non-Unix platforms return CFS; on Unix check if any of the
   * data or control files is a raw file. If so, then consider it to be on
   * raw devices, else consider it to be on a cfs file system.
   *
   * @return ASM, RAW, or CFS
   */
  String getLocalStorageType() throws SQLFatalErrorException
  {
    // Decides in a fixed order: an ASM client row wins, then any non-Unix platform is CFS, and
    // only then are the files scanned. An empty file list therefore also yields CFS.
    StepSQLInterface engine = null;

    try
    {
      engine = getSQLEngine();

      String[] result = engine.executeQuery("select 1 from v$asm_client");

      Trace.out(3, "Number of records =" + (result == null ? 0 : result.length));
      if ( ( result != null ) && ( result.length > 0 ) )
      {
        return "ASM";
      }

      if (OsUtilsBase.isUnix() == false)
      {
        /*
         * if windows, return CFS type
         */
        return "CFS";
      }

      // getDataAndControlFiles() takes and releases the engine itself, inside this method's own
      // getSQLEngine()/done() pair.
      String[] dcFiles = getDataAndControlFiles();
      ClusterUtils clusterUtils = ClusterUtils.getInstance();

      // Returns RAW at the first file that isRaw accepts. Blank names are skipped so that they
      // never reach isRaw.
      for (int i = 0; i < dcFiles.length; i++)
      {
        if (dcFiles[i].trim().length() == 0)
        {
          continue;
        }

        if (clusterUtils.isRaw(dcFiles[i]) == true)
        {
          return "RAW";
        }
      }

      return "CFS";
    }
    catch (InterruptedException iie)
    {
      throw new SQLFatalErrorException("Cannot get SQLEngine", iie);
    }
    finally
    {
      done();
    }
  }

  /**
   * get recovery area of database
   *
   * @return recovery area, or null if none is configured
   */
  String getRecoveryArea() throws SQLFatalErrorException
  {
    // null is final and returns at once with no query. For example, a first call sees NOT_SET and
    // runs getRecoveryFiles(). If that finds "/fra", the field becomes "/fra"; if it finds no
    // rows, the field becomes null and later calls return null without querying.
    if (_recoveryArea == null)
    {
      return null;
    }

    if (_recoveryArea.equals(NOT_SET))
    {
      /*
       * have not queried for recovery file properties, yet
       */
      getRecoveryFiles();
    }

    return _recoveryArea;
  }

  /**
   * get SPFILE of  database
   *
   * @return file URL of file storing parameter file
   */
  String getSPFile() throws SQLFatalErrorException
  {
    StepSQLInterface engine = null;

    String spfile = null;
    try
    {
      engine = getSQLEngine();

      // Because decode turns a null value into a single space, a non-null result does not prove
      // that an spfile is set. null comes back only when the query returns no row.
      String[] result = engine.executeQuery(
          "select decode(value,null,' ',value) from v$parameter " +
          "where name='spfile'");

      if ( ( result != null ) && ( result.length > 0 ) )
      {
        spfile = result[0];
      }
      else
      {
        spfile = null;
      }
      Trace.out(3, "value of spfile to start with=" + spfile);

      return spfile;
    }
    catch (InterruptedException iie)
    {
      throw new SQLFatalErrorException("Cannot get SQLEngine", iie);
    }
    finally
    {
      done();
    }
  }

  /**
   * get recovery file areas
   *
   * @return array of recovery file destinations
   */
  String[] getRecoveryFiles() throws SQLFatalErrorException
  {
    StepSQLInterface engine = null;

    try
    {
      engine = getSQLEngine();

      String[] recovery_dir = engine.executeQuery(
          "select name from SYS.V$RECOVERY_FILE_DEST");

      Trace.out(3,
          "Number of recovery_dest =" + (recovery_dir == null ? 0 : recovery_dir.length));
      // The first destination becomes the cached recovery area and the full array is returned.
      // With no rows the cache becomes null and an empty array is returned, never null.
      if ( ( recovery_dir != null ) && ( recovery_dir.length > 0 ) )
      {
        _recoveryArea = recovery_dir[0];
        return recovery_dir;
      }
      else
      {
        _recoveryArea = null;
        return new String[0];
      }
    }
    catch (InterruptedException iie)
    {
      throw new SQLFatalErrorException("Cannot get SQLEngine", iie);
    }
    finally
    {
      done();
    }
  }

  /**
   * get local log archive destinations
   *
   * @return array listing archive log destinations
   */
  String[] getArchiveLogDests() throws SQLFatalErrorException
  {
    StepSQLInterface engine = null;

    // Nine slots, one per row returned under the dest_id < 10 filter. Slot i holds the i-th
    // returned row, not dest_id i, and slots not filled stay null.
    String[] logArchiveDests = new String[9];
    try
    {
      engine = getSQLEngine();
      { // only destinations with dest_id < 10 are looked at
        String[][] res = engine.getResultFromQuery(
            "select destination from v$archive_dest where destination IS NOT NULL and target='PRIMARY' and dest_id < 10");

        Trace.out("Results from get_log_archive_dest");

        for (int i = 0; res != null && i < res.length; i++)
        {
          // A null or empty destination leaves its slot null. For example, rows "/arch" and
          // "use_db_recovery_file_dest" give ["/arch", "", null, ... null].
          if ( (res[i][0] != null) && (res[i][0].length() > 0) )
          {
            String value = res[i][0];
            Trace.out("Local dest" + (i + 1) + " = " + value);

            if (value.equalsIgnoreCase("use_db_recovery_file_dest"))
            {
              //This is the default recovery area, so put empty string
              logArchiveDests[i] = "";
            }
            else
            {
              logArchiveDests[i] = value;

            }
          }
        }
        return logArchiveDests;
      }
    }
    catch (InterruptedException iie)
    {
      throw new SQLFatalErrorException("Cannot get SQLEngine", iie);
    }
    finally
    {
      done();
    }
  }

  // records whether the local log archive destinations are shared
  public void setLogArchiveDestAccessibility(boolean status)
  {
    _blogArchiveDestShared = status;
  }

  /**
   * Reports only what setLogArchiveDestAccessibility last stored; it starts as false and is never
   * derived from a query here.
   */
  public boolean isLogArchiveDestAccessible()
  {
    return _blogArchiveDestShared;
  }

  /**
   * get control file, datafiles
   *
   * @return array listing control files and datafiles
   */
  String[] getDataAndControlFiles() throws SQLFatalErrorException
  {
    StepSQLInterface engine = null;

    try
    {
      engine = getSQLEngine();

      // UNION yields each distinct file name once, with control files and datafiles mixed.
      String[] files = engine.executeQuery(
          "select name from V$CONTROLFILE union select name from V$DATAFILE ");

      // A null result is turned into an empty array so that callers such as getLocalStorageType
      // can loop without a null check.
      if (files == null)
      {
        files = new String[0];
      }

      Trace.out(3, "Number of DataAndControlFiles =" + files.length);
      return files;

    }
    catch (InterruptedException iie)
    {
      throw new SQLFatalErrorException("Cannot get SQLEngine", iie);
    }
    finally
    {
      done();
    }
  }

  /*
   * Return whether the database is in standby role or not
   */
  public boolean isStandby()
  {
    // Substring test on the role cached by initialize(). Any role containing STANDBY matches and
    // PRIMARY does not. Before initialize() the role is null and the result is false.
    return (_dbRole != null && _dbRole.indexOf("STANDBY") != -1);
  }

  /*
   * Return whether the database is in physical standby role or not
   */
  public boolean isPhysicalStandby()
  {
    return (_dbRole != null && _dbRole.indexOf("PHYSICAL STANDBY") != -1);
  }

  /*
   * Return whether the database is in logical standby role or not
   */
  public boolean isLogicalStandby()
  {
    return (_dbRole != null && _dbRole.indexOf("LOGICAL STANDBY") != -1);
  }

  /*
   * Return the database role. Role could be STANDBY|PRIMARY,LOGICAL STANDBY|PHYSICAL STANDBY
   */
  public String getDatabaseRole()
  {
    return _dbRole;
  }

  /**
   * Queries on each call rather than using _threadInfo. It expects one row from max(), returns
   * that value as text, and returns null only when the engine returns null.
   */
  public String getMaxThreadNumber() throws SQLFatalErrorException
  {
    StepSQLInterface engine = null;

    try
    {
      engine = getSQLEngine();

      String[] threadNum = engine.executeQuery(
          "select max( thread#) from v$thread");
      if (threadNum == null)
      {
        return null;
      }
      return threadNum[0];
    }
    catch (InterruptedException iie)
    {
      throw new SQLFatalErrorException("Cannot get SQLEngine", iie);
    }
    finally
    {
      done();

    }
  }

  /**
   * Use this method to check whether the instance uses automatic
   * undo management.
   *
   * @return true if undo_management is AUTO.
   */
  boolean checkUndoTBS() throws SQLFatalErrorException
  {
    // Returns the flag cached by initialize(); no query runs despite the declared exception.
    return _bAutoUndo;
  }


  /**
   * The SID is the instance name kept by the superclass, and setSid writes that same name.
   */
  public String getSid()
  {
    return getName();
  }
  public String getDBUniqueName()
  {
    return _dbUniqueName;
  }
  /**
   * Joins the unique name and the domain. For example, "orcl" with "example.com" gives
   * "orcl.example.com", while a null or "" domain (the trimmed placeholder from initialize) gives
   * "orcl".
   */
  public String getGlobalDBUniqueName()
  {
     if (_dbDomain == null || _dbDomain.length() == 0)
       return _dbUniqueName;
     else
       return _dbUniqueName + "." + _dbDomain;
  }
  /**
   * Computed exactly like getGlobalDBUniqueName(); _dbName is not used, so a database name that
   * differs from the unique name does not appear.
   */
  public String getGlobalDBName()
  {  // global db name is exposed as db_unique_name.db_domain
     if (_dbDomain == null || _dbDomain.length() == 0)
       return _dbUniqueName;
     else
       return _dbUniqueName + "." + _dbDomain;
  }
  /**
   * The service name is the same string as the global unique name.
   */
  public String getDBServiceName()
  {
    return getGlobalDBUniqueName();
  }
  public String getDBDomain()
  {
    return _dbDomain;
  }

  public void setSid(String sid)
  {
    setName(sid);
  }
  public void setDBUniqueName(String dbUniqueName)
  {
    _dbUniqueName = dbUniqueName;
  }
  public void setDBName(String dbName)
  {
    _dbName = dbName;
  }
  public void setDBDomain(String dbDomain)
  {
    _dbDomain = dbDomain;
  }
  public void setGlobalDBName(String globalDbName)
  {
  }
  public void setLogMode(String logMode)
  {
    _logMode = logMode;
  }
  public boolean isCluster()
  {
    return _bCluster;
  }

  public String getAuditFileDest()
  {
    return _aDump;
  }
  public String getBackgroundDumpDest()
  {
    return _bDump;
  }
  public String getCoreDumpDest()
  {
    return _cDump;
  }
  public String getUserDumpDest()
  {
    return _uDump;
  }
  public String getLocalListener()
  {
    return _localListener;
  }
  public String getRemoteListener()
  {
    return _remoteListener;
  }
  public String getBrokerStart()
  {
    return _dgBrokerStart;
  }
  public String getBrokerConfigFile1()
  {
    return _dgBrokerConfigFile1;
  }
  public String getBrokerConfigFile2()
  {
    return _dgBrokerConfigFile2;
  }
  public String getLogMode()
  {
    return _logMode;
  }

  /**
   * Re-reads the role, then picks one of two restart paths. Only InvalidConfigurationException
   * leaves this method. Errors that are already of that type pass through unchanged, all others
   * are wrapped, and done() runs on every path.
   */
  public void restartDB() throws InvalidConfigurationException
  {
      StepSQLInterface sql_engine = null;
      try
      {
          sql_engine = getSQLEngine();
      }
      catch (Exception e)
      {
          throw new InvalidConfigurationException(e);
      }
      try
      {
          String[][] result;
          // The branch tests the freshly queried role. When the database is down (the query
          // fails), the role cached by initialize() is used, and the database is still restarted.
          String dbRole = _dbRole;
          try
          {
              result =
                  sql_engine.getResultFromQuery("select database_role from v$database", 1);
              dbRole = result[0][0];
              Trace.out(3, "*DB role = " + dbRole);
          }
          catch (SQLFatalErrorException e)
          {
              Trace.out(e);
          }
          if (dbRole != null &&
              dbRole.indexOf("PHYSICAL STANDBY") != -1)
          {
              // The status is captured before the shutdown, so that it can choose the startup mode
              // afterwards.
              result =
                  sql_engine.getResultFromQuery("select status from v$instance",
                                                1);
              String status = result[0][0];
              Trace.out(3, "*Status = " + status);
              Trace.out("**** shutdown immediate");
              try
              {
                  // ORA-03113 during this shutdown is tolerated; any other error is thrown to the
                  // caller. A standby that was MOUNTED is brought back only to MOUNT, anything
                  // else gets a full startup.
                  sql_engine.shutdown(0);
              }
              catch (SQLFatalErrorException e)
              {
                  if (e.getMessage().indexOf("ORA-03113") == -1)
                  {
                      throw e;
                  }
                  else
                  {
                      Trace.out("Ignoring ORA-03113 while shutting down");
                  }
              }
              // Only an exact MOUNTED, in any case, leads to a MOUNT restart. A null status or any
              // other status gets a plain startup().
              if (status != null && status.equalsIgnoreCase("MOUNTED"))
              {
                  Trace.out("**** startup");
                  sql_engine.startup("MOUNT");
              }
              else
              {
                  sql_engine.startup();
              }
          }
          else
          {
              // On this path every shutdown error is swallowed, so startup() is always attempted,
              // even when the shutdown failed.
              try
              {
                  sql_engine.shutdown(1);
              }
              catch (Exception se)
              {
              }
              try
              {
                  sql_engine.startup();
              }
              catch (Exception se)
              {
                  Trace.out(se);
                  // ORA-09925 is turned into InvalidConfigurationException. Any other startup
                  // failure goes to recovery until cancel, and then to open resetlogs. Recovery
                  // must come first, and a failure in either step is thrown to the caller.
                  if (se.getMessage().indexOf("ORA-09925") != -1)
                  {
                      throw new InvalidConfigurationException(se);
                  }
                  else
                  {
                      // startup failed: try an incomplete recovery and open with resetlogs
                      try
                      {
                          sql_engine.executeSql("recover database " +
                                                "until cancel");
                          sql_engine.executeSql("alter database open " +
                                                "resetlogs");
                      }
                      catch (Exception ie)
                      {
                          throw new InvalidConfigurationException(ie);
                      }
                  }
              }
          }
      }
      catch (InvalidConfigurationException e)
      {
          throw e;
      }
      catch (Exception e)
      {
          Trace.out(e);
          throw new InvalidConfigurationException(e);
      }
      finally
      {
          done();
      }
  }

  /**
   * Acts only when the cached role is physical standby and a fresh status query says MOUNTED. It
   * then cancels managed recovery and opens the database read only. Every failure, including the
   * query itself, is wrapped in InvalidConfigurationException.
   */
  public void prepareStandby() throws InvalidConfigurationException
  {
      try
      {
          StepSQLInterface sql_engine = getSQLEngine();
          String[][] result =
              sql_engine.getResultFromQuery("select status from v$instance", 1);
          Trace.out(3, "DB status = " + result[0][0]);
          String dbStatus = result[0][0];

          // The role comes from initialize(), while the status is queried now. A role change since
          // initialize() is therefore not seen.
          if ( ( isPhysicalStandby() ) &&
              dbStatus.equalsIgnoreCase("MOUNTED"))
          {
              try
              {
                  sql_engine.executeSql("ALTER DATABASE RECOVER MANAGED STANDBY DATABASE CANCEL");
              }
              catch (SQLFatalErrorException qe)
              {
                  // For an ORA-16004 message, recovery is started disconnected from the session
                  // and then cancelled again. A failure in either retry statement escapes and is
                  // wrapped.
                  if (qe.getMessage().indexOf("ORA-16004") != -1)
                  {
                      sql_engine.executeSql("ALTER DATABASE RECOVER MANAGED STANDBY DATABASE DISCONNECT FROM SESSION");
                      sql_engine.executeSql("ALTER DATABASE RECOVER MANAGED STANDBY DATABASE CANCEL");
                  }
                  else
                  if (qe.getMessage().indexOf("ORA-16136") != -1);
                  else
                  throw qe;
              }
              // Reached only after the cancel succeeded or its error was tolerated.
              sql_engine.executeSql("ALTER DATABASE OPEN READ ONLY");
          }
      }
      catch (Exception se)
      {
          throw new InvalidConfigurationException(se);
      }
  }


  /**
   * Tests the status cached by initialize(), not a fresh one. An instance that was MOUNTED at
   * initialize() time and was later opened by prepareStandby() is therefore shut down (traced as
   * abort) and mounted again. The short-circuit skips getStatus() when the role is not physical
   * standby.
   */
  public void restoreStandby() throws InvalidConfigurationException
  {
      try
      {
          StepSQLInterface sql_engine = getSQLEngine();
          if ( isPhysicalStandby() &&
              getStatus().equalsIgnoreCase("MOUNTED"))
          {
              Trace.out("**** shutdown abort");
              sql_engine.shutdown(1);
              Trace.out("**** startup");
              sql_engine.startup("MOUNT");
          }

      }
      catch (Exception e)
      {
          throw new InvalidConfigurationException(e);
      }
  }

  /**
   * Returns the array read by initialize(), or null if initialize() has not run.
   */
  public String[][] getThreadInfo()
  {
    return _threadInfo;
  }
  public String[][] getUndotbsNames()
  {
    return _undotbsNames;
  }
  public String getStatus()
  {
    return _status;
  }

  public boolean getFSFOEnabled()
  {
    return _FSFOEnabled;
  }

  /**
   * Needs initialize() to have read dg_broker_start, since getBrokerStart() is dereferenced
   * without a null check. The result is true only when the broker start flag is TRUE and the
   * parent directory of config file 1 matches the home's database directory under isSamePath.
   * Config file 2 is not checked.
   */
  public boolean areBrokerFilesDefault()
  {
    boolean defaultBrokerFiles = false;

    if (getBrokerStart().equalsIgnoreCase("TRUE"))
    {
      Trace.out("Checking if DG Broker file: " + getBrokerConfigFile1() +
                " is in default location");
      if (getBrokerConfigFile1() != null)
      {
        InstanceEntryManipulator instanceEntryObj =
            InstanceEntryManager.getInstanceEntryManipulator(getOraHome().getHome());
        String dbsDir = instanceEntryObj.getDatabaseDirectory();
        // For example, "/u01/home/dbs/dr1.dat" yields "/u01/home/dbs". When that equals the
        // database directory, the files count as default.
        String brokerParentDir = new File(getBrokerConfigFile1()).getParent();

        Trace.out("Database Dir: " + dbsDir + " DG Broker files dir: " +
                  brokerParentDir);

        if (OsUtilsBase.getOsUtils().isSamePath(dbsDir, brokerParentDir))
        {
          defaultBrokerFiles = true;
        }
      }
    }

    return defaultBrokerFiles;
  }

} // end of class
