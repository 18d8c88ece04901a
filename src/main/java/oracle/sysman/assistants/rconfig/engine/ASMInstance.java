package oracle.sysman.assistants.rconfig.engine;

import oracle.ops.mgmt.asm.ASMConfigurationException;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.database.Credentials;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.rconfig.util.RConfigResource;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.StepSQLInterface;

/**
 * An ASM instance. Its version, spfile use and dump destinations are read once by initialize()
 * and kept, so that a copy made for the new instance carries them while neither instance runs.
 */
public class ASMInstance extends Instance implements Cloneable
{
  private String _asmVersion;
  private boolean _bSPFile;
  private String _bDump;
  private String _cDump;
  private String _uDump;

  public ASMInstance(String name, OraHome orahome, Credentials creds)
  {
    super(name, orahome, "ASMInstance", creds);
  }

  /** Reads the version, whether an spfile is in use and the dump destinations. */
  public void initialize() throws SQLFatalErrorException
  {
    try
    {
      StepSQLInterface engine = getSQLEngine();
      _asmVersion = engine.executeQuery("select version from v$instance")[0];
      String[][] params = engine.getResultFromQuery("select name, value from v$parameter", 2);
      for (int i = 0; i < params.length; i++)
      {
        String value = (params[i][1] == null) ? "" : params[i][1].trim();
        if (params[i][0].equalsIgnoreCase("spfile"))
          _bSPFile = value.length() > 0;
        else if (params[i][0].equalsIgnoreCase("background_dump_dest"))
          _bDump = value;
        else if (params[i][0].equalsIgnoreCase("core_dump_dest"))
          _cDump = value;
        else if (params[i][0].equalsIgnoreCase("user_dump_dest"))
          _uDump = value;
      }
    }
    catch (InterruptedException e)
    {
      throw new SQLFatalErrorException("Cannot get SQLEngine", e);
    }
    finally
    {
      done();
    }
  }

  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }

  public String getASMVersion()
  {
    return _asmVersion;
  }

  /** The name shared by the ASM instances: the SID without its instance number, e.g. +ASM. */
  public String getASMUniqueName()
  {
    return getName().replaceAll("[0-9]+$", "");
  }

  public boolean isSPFile()
  {
    return _bSPFile;
  }

  public void setIsSPFile(boolean b)
  {
    _bSPFile = b;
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

  /** Stops the instance if it runs, then starts it again. */
  public void restartASM() throws SQLFatalErrorException, InterruptedException
  {
    StepSQLInterface engine = getSQLEngine();
    try
    {
      engine.shutdown(1);
    }
    catch (SQLFatalErrorException e)
    {
      Trace.out(e);
    }
    try
    {
      engine.startup();
    }
    finally
    {
      done();
    }
  }

  /**
   * "TRUE" when the disk group is mounted and a clustered ASM instance (+ASM1..n, as the ASM
   * conversion names them) runs on every node, else the message to report.
   */
  public String isDiskGroupMountedOnAllNodes(String diskGroup, String[] nodeList)
    throws ASMConfigurationException, InvalidConfigurationException
  {
    try
    {
      String[][] rows = getSQLEngine().getResultFromQuery("select name, state from v$asm_diskgroup", 2);
      boolean bMounted = false;
      for (int i = 0; i < rows.length; i++)
      {
        if (rows[i][0].equalsIgnoreCase(diskGroup) && rows[i][1].equalsIgnoreCase("MOUNTED"))
          bMounted = true;
      }
      for (int i = 0; bMounted && i < nodeList.length; i++)
        bMounted = new oracle.ops.mgmt.asm.ASMInstance("+ASM" + (i + 1), nodeList[i], getOraHome().getHome(),
                                                       new Version()).isRunning();
      if (bMounted)
        return "TRUE";
      return RConfigResource.getString("DISKGROUP_NOT_MOUNTED",
        new String[]{ diskGroup, InstanceManagement.convertStringArrayToString(nodeList) });
    }
    catch (Exception e)
    {
      throw new InvalidConfigurationException(e);
    }
    finally
    {
      done();
    }
  }

  /** Free megabytes of the disk group holding the location. */
  public long getFreeDiskSpace(String location)
    throws SQLFatalErrorException, InvalidConfigurationException
  {
    try
    {
      String diskGroup = Storage.extractDiskGroup(location, false);
      String[][] rows = getSQLEngine().getResultFromQuery(
        "select name, free_mb from v$asm_diskgroup", 2);
      for (int i = 0; i < rows.length; i++)
      {
        if (rows[i][0].equalsIgnoreCase(diskGroup))
          return Long.parseLong(rows[i][1].trim());
      }
      throw new InvalidConfigurationException("Disk group " + diskGroup + " does not exist");
    }
    catch (InterruptedException e)
    {
      throw new SQLFatalErrorException("Cannot get SQLEngine", e);
    }
    catch (ASMConfigurationException e)
    {
      throw new InvalidConfigurationException(e);
    }
    finally
    {
      done();
    }
  }
}
