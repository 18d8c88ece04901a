/* Stand-in for the library's handle on the ASM instance of a step (detection, state, parameters
 * and disk groups) (outside library, not served by any registry). One handle is kept until
 * destroy(). It answers from the host folder: asm.sql (through the SQL engine), the parameter
 * files in <home>/dbs and the instance states kept by ClusterUtils. */
package oracle.sysman.assistants.util.asm;

import java.io.File;
import java.util.ArrayList;

import oracle.ops.mgmt.asm.ASMConfigurationException;
import oracle.ops.mgmt.asm.ASMInstanceException;
import oracle.ops.mgmt.asm.ASMInstanceNotExistException;
import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.StepContext;

public class ASMInstance
{
  // validateASM() results
  private static final int NOT_ENABLED = 2;
  private static final int RUNNING = 4;
  private static final int NOT_RUNNING = 8;

  private static ASMInstance s_instance = null;

  private StepContext _ctx;
  private String _sid;
  private String _home;
  private ArrayList _diskGroups = null;

  private ASMInstance(StepContext ctx)
  {
    _ctx = ctx;
    _sid = ctx.getSid();
    _home = ctx.getOracleHome();
  }

  public static synchronized void destroy()
  {
    s_instance = null;
  }

  public static synchronized ASMInstance getInstance(StepContext ctx) throws ASMConfigurationException
  {
    if (s_instance == null)
    {
      if (ctx == null || ctx.getSid() == null || !ctx.getSid().startsWith("+"))
        throw new ASMConfigurationException("not an ASM instance: " + (ctx == null ? null : ctx.getSid()));
      s_instance = new ASMInstance(ctx);
    }
    return s_instance;
  }

  /** 2: no parameter file in <home>/dbs (not enabled), 4: running, 8: not running. */
  public int validateASM() throws ASMInstanceNotExistException, ASMInstanceException
  {
    if (!SQLEngine.seedFile(_sid).isFile())
      throw new ASMInstanceNotExistException("no ASM instance on this host (no asm.sql in " +
                                             ClusterUtils.getHostFolder() + ")");
    if (_home == null || !new File(_home).isDirectory())
      throw new ASMInstanceException("home of " + _sid + " not found: " + _home);
    if (SQLEngine.parameterFile(_home, _sid) == null)
      return NOT_ENABLED;
    return isUp(_sid) ? RUNNING : NOT_RUNNING;
  }

  public SQLEngine getSQLEngine()
  {
    return new SQLEngine(_sid, _home);
  }

  /** Fails (through the SQL engine) unless the instance exists and is up. */
  public void detectASMInstance() throws SQLFatalErrorException
  {
    String[][] rows = getSQLEngine().getResultFromQuery("select instance_name, status from v$instance", 2);
    if (rows.length == 0)
      throw new SQLFatalErrorException("ORA-01034: ORACLE not available (SID " + _sid + ")");
  }

  public ASMParameters getASMParameters()
  {
    return new ASMParameters(getSQLEngine());
  }

  public void loadDiskGroups() throws SQLFatalErrorException
  {
    String[] names = getSQLEngine().executeQuery("select name from v$asm_diskgroup order by group_number");
    ArrayList groups = new ArrayList();
    for (int i = 0; i < names.length; i++)
    {
      if (names[i] != null)
        groups.add(names[i]);
    }
    _diskGroups = groups;
  }

  /** Mounts the loaded disk groups on the ASM instance of each node (+ASM1, +ASM2, ...) that is up. */
  public void iterateAndMountAllDiskGroups() throws SQLFatalErrorException
  {
    if (_diskGroups == null)
      loadDiskGroups();
    String[] nodes = _ctx.getNodeList();
    SQLEngine engine = getSQLEngine();
    for (int i = 0; nodes != null && i < nodes.length; i++)
    {
      String sid = "+ASM" + (i + 1);
      if (!isUp(sid))
        continue;
      Integer instId = Integer.valueOf(i + 1);
      engine.update("delete from gv$instance where inst_id = ?", new Object[]{ instId });
      engine.update("insert into gv$instance (inst_id, instance_name, host_name) values (?, ?, ?)",
                    new Object[]{ instId, sid, nodes[i] });
      engine.update("delete from gv$asm_diskgroup where inst_id = ?", new Object[]{ instId });
      for (int g = 0; g < _diskGroups.size(); g++)
      {
        String dg = (String) _diskGroups.get(g);
        engine.update("insert into gv$asm_diskgroup (inst_id, name, state) values (?, ?, ?)",
                      new Object[]{ instId, dg, "MOUNTED" });
        ClusterUtils.journal(sid, "alter diskgroup " + dg + " mount");
      }
    }
  }

  /** Sets asm_diskgroups to the loaded disk groups. */
  public void updateDiskGroupsParameter() throws SQLFatalErrorException, InterruptedException
  {
    if (_diskGroups == null)
      loadDiskGroups();
    StringBuffer list = new StringBuffer();
    for (int i = 0; i < _diskGroups.size(); i++)
    {
      if (i > 0)
        list.append(",");
      list.append((String) _diskGroups.get(i));
    }
    getSQLEngine().executeSql("alter system set asm_diskgroups=" +
                              ASMParameters.parseParameter(list.toString()) + " scope=both sid='*'");
  }

  // ---------------------------------------------------------------- private helpers

  /** Up (started, mounted or open) exactly when the SQL engine can reach the instance. */
  private boolean isUp(String sid)
  {
    try
    {
      new SQLEngine(sid, _home).executeQuery("select 1 from dual");
      return true;
    }
    catch (SQLFatalErrorException e)
    {
      return false;
    }
  }
}
