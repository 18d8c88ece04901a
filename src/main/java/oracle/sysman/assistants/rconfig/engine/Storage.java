package oracle.sysman.assistants.rconfig.engine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.ops.mgmt.asm.ASMConfigurationException;
import oracle.ops.mgmt.cluster.ClusterException;
import oracle.sysman.assistants.rconfig.parser.ConfigElement;
import oracle.sysman.assistants.rconfig.util.RConfigResource;
import oracle.sysman.assistants.rconfig.util.XMLHelper;
import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.StepSQLInterface;

import org.xml.sax.Attributes;

/**
 * The storage of the cluster database: the SharedStorage element of the request (its type, CFS or
 * ASM, and the new data files and recovery area locations, either of which may be absent) and the
 * storage of the existing database, read by cacheExistingStorage.
 */
public class Storage implements ConfigElement
{
  private String _type;
  private String _dataFilesLocation;
  private String _recoveryAreaLocation;
  private boolean _dataTransferRequired = false;

  // the existing database's storage
  private String _currentSPFile;
  private String _currentDataArea;
  private String _currentRecoveryArea;
  private boolean _bOMF;
  private boolean _bRaw;
  private String[][] _redoLogs;
  private String[] _redoGroups;
  private String[] _redoThreads;
  private int _maxRedoGroup;
  private String[][] _undoLogs;
  private String[] _undoTbs;
  private String[][] _archiveDests;

  public Storage(String type)
  {
    _type = type;
  }

  public ConfigElement startChild(String uri, String localName, String qName, Attributes attributes,
                                  String chData)
  {
    if (localName.equals("DataFilesLocation") || localName.equals("RecoveryAreaLocation"))
      return this;
    return null;
  }

  public void endChild(String uri, String localName, String name, String chData)
  {
    String value = (chData == null || chData.trim().length() == 0) ? null : chData.trim();
    if (localName.equals("DataFilesLocation"))
      _dataFilesLocation = value;
    else if (localName.equals("RecoveryAreaLocation"))
      _recoveryAreaLocation = value;
  }

  /**
   * LOCAL_STORAGE_SHARED when every named file is reachable from all the nodes, else the message
   * naming the first file that is not. Blank entries are skipped; with bMustExist a file that is
   * not there is not accessible. A file in ASM needs its disk group mounted on all the nodes.
   */
  public static String areFilesAccessible(String localStorageType, ASMInstance asminstance, String[] files,
                                          String fileKind, String[] nodeList, String localNode,
                                          boolean bMustExist, String requestName)
    throws InvalidConfigurationException
  {
    for (int i = 0; i < files.length; i++)
    {
      if (files[i] == null || files[i].trim().length() == 0)
        continue;
      String file = files[i].trim();
      if (file.startsWith("+"))
      {
        if (asminstance == null)
          return RConfigResource.getString("LOCAL_STORAGE_NOT_ACCESSIBLE", new String[]{ fileKind, file });
        try
        {
          String mounted = asminstance.isDiskGroupMountedOnAllNodes(extractDiskGroup(file, false), nodeList);
          if (!"TRUE".equals(mounted))
            return mounted;
        }
        catch (ASMConfigurationException e)
        {
          throw new InvalidConfigurationException(e);
        }
      }
      else if (bMustExist && !new File(file).exists())
        return RConfigResource.getString("LOCAL_STORAGE_NOT_ACCESSIBLE", new String[]{ fileKind, file });
      else if (!ClusterUtils.isShared(file, nodeList))
        return RConfigResource.getString("LOCAL_STORAGE_NOT_SHARED", new String[]{ fileKind, file });
    }
    return RConfigResource.getString("LOCAL_STORAGE_SHARED");
  }

  /** The disk group of an ASM path: "+DATA/orcl/x" gives "+DATA", or "DATA" without bWithPlus. */
  public static String extractDiskGroup(String path, boolean bWithPlus) throws ASMConfigurationException
  {
    if (!path.startsWith("+"))
      throw new ASMConfigurationException(path + " is not an ASM location");
    int slash = path.indexOf('/');
    String group = (slash < 0) ? path : path.substring(0, slash);
    return bWithPlus ? group : group.substring(1);
  }

  public String getType()
  {
    return _type;
  }

  public String getDataFilesLocation()
  {
    return _dataFilesLocation;
  }

  public String getRecoveryAreaLocation()
  {
    return _recoveryAreaLocation;
  }

  public boolean isDataTransferRequired()
  {
    return _dataTransferRequired;
  }

  public void setDataTransferRequired(boolean b)
  {
    _dataTransferRequired = b;
  }

  /** A new recovery area is given and it is not the current one. */
  public boolean isRecoveryAreaTransferRequired()
  {
    return _recoveryAreaLocation != null && !_recoveryAreaLocation.equals(_currentRecoveryArea);
  }

  public String getCurrentSPFileLocation()
  {
    return _currentSPFile;
  }

  public String getCurrentDataArea()
  {
    return _currentDataArea;
  }

  public String getCurrentRecoveryArea()
  {
    return _currentRecoveryArea;
  }

  public boolean isOMF()
  {
    return _bOMF;
  }

  public boolean isRaw()
  {
    return _bRaw;
  }

  public String[][] getRedoLogs()
  {
    return _redoLogs;
  }

  public String[] getRedoGroups()
  {
    return _redoGroups;
  }

  public String[] getRedoThreads()
  {
    return _redoThreads;
  }

  public int getMaxRedoGroupNumber()
  {
    return _maxRedoGroup;
  }

  public String[][] getUndoLogs()
  {
    return _undoLogs;
  }

  public String[] getUndoTbs()
  {
    return _undoTbs;
  }

  /** Free kilobytes at the location on the node. */
  public long getFreeDiskSpace(String node, String location) throws ClusterException
  {
    File dir = ClusterUtils.getNodeFile(node, location);
    if (!dir.exists())
      throw new ClusterException(location + " does not exist on node " + node);
    return dir.getUsableSpace() / 1024;
  }

  /** Whether the database's broker configuration files (if any) are on shared storage. */
  public boolean checkDGBrokerFiles(String[] nodeList, String localNode, DBInstance dbinstance)
    throws InterruptedException
  {
    String[] files = { dbinstance.getBrokerConfigFile1(), dbinstance.getBrokerConfigFile2() };
    for (int i = 0; i < files.length; i++)
    {
      if (files[i] != null && files[i].trim().length() > 0 && !ClusterUtils.isShared(files[i], nodeList))
        return false;
    }
    return true;
  }

  /** Where the broker files go: the new data files location, else the current data area. */
  public String getDestBrokerFileLocation(DBInstance dbinstance)
  {
    return (_dataFilesLocation != null) ? _dataFilesLocation : _currentDataArea;
  }

  /**
   * Points the archive destinations that wrote to the recovery area at it again, after
   * db_recovery_file_dest was changed.
   */
  public void setLogArchiveDestsBack(StepSQLInterface sqlEngine)
    throws SQLFatalErrorException, InterruptedException
  {
    for (int i = 0; i < _archiveDests.length; i++)
    {
      if (_archiveDests[i][1].trim().equalsIgnoreCase("USE_DB_RECOVERY_FILE_DEST"))
        sqlEngine.executeSql("alter system set log_archive_dest_" + _archiveDests[i][0].trim() + "="
                             + XMLHelper.getQuotedValue("LOCATION=USE_DB_RECOVERY_FILE_DEST")
                             + " scope=spfile");
    }
  }

  /** Reads the storage of the existing database: spfile, data and recovery areas, redo, undo. */
  public void cacheExistingStorage(DBInstance dbinstance) throws StorageCreationException
  {
    try
    {
      String spfile = dbinstance.getSPFile();
      _currentSPFile = (spfile == null) ? null : spfile.trim();
      _currentRecoveryArea = dbinstance.getRecoveryArea();
      _bRaw = "RAW".equals(dbinstance.getLocalStorageType());

      StepSQLInterface engine = dbinstance.getSQLEngine();
      String[][] params = engine.getResultFromQuery("select name, value from v$parameter", 2);
      for (int i = 0; i < params.length; i++)
      {
        if (params[i][0].equalsIgnoreCase("db_create_file_dest"))
          _bOMF = params[i][1] != null && params[i][1].trim().length() > 0;
      }

      String[] dataFiles = engine.executeQuery("select name from v$datafile");
      _currentDataArea = (dataFiles.length == 0 || dataFiles[0].startsWith("+"))
                         ? null : new File(dataFiles[0]).getParent();

      _redoLogs = engine.getResultFromQuery(
        "select lf.member, l.group#, l.thread#, l.bytes, lf.type from v$log l, v$logfile lf " +
        "where l.group# = lf.group# UNION select lf.member, l.group#, l.thread#, l.bytes, lf.type " +
        "from v$standby_log l, v$logfile lf where l.group# = lf.group# order by 3, 2", 5);
      _redoGroups = engine.executeQuery("select distinct group# from v$log order by 1");
      _redoThreads = engine.executeQuery("select distinct thread# from v$log order by 1");
      _maxRedoGroup = 0;
      for (int i = 0; i < _redoLogs.length; i++)
        _maxRedoGroup = Math.max(_maxRedoGroup, Integer.parseInt(_redoLogs[i][1].trim()));

      String[][] undo = engine.getResultFromQuery(
        "select d.bytes/1024, d.tablespace_name, d.autoextensible, d.file_name " +
        "from dba_data_files d, dba_tablespaces t " +
        "where d.tablespace_name = t.tablespace_name and t.contents = 'UNDO' order by 2", 4);
      _undoLogs = (undo.length == 0) ? null : undo;
      List names = new ArrayList();
      for (int i = 0; i < undo.length; i++)
      {
        if (!names.contains(undo[i][1]))
          names.add(undo[i][1]);
      }
      _undoTbs = (String[]) names.toArray(new String[names.size()]);

      _archiveDests = engine.getResultFromQuery(
        "select dest_id, destination from v$archive_dest where destination is not null", 2);
    }
    catch (Exception e)
    {
      throw new StorageCreationException(e);
    }
    finally
    {
      dbinstance.done();
    }
  }
}
