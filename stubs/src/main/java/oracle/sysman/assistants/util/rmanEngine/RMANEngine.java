/* Stand-in for the library's session with the database backup and recovery tool on one instance
 * (outside library, not served by any registry). Every command goes to the host folder's journal
 * as "RMAN <cmd>"; startup/shutdown/mount change the instance state, and the spfile backup and
 * restore and the copy of the data files are done on the files for real. */
package oracle.sysman.assistants.util.rmanEngine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;

public class RMANEngine
{
  private static final Pattern BACKUP_SPFILE = Pattern.compile(
    "(?is)backup\\s+as\\s+backupset\\b.*\\bspfile\\s+format\\s+['\"]([^'\"]*)['\"].*");
  private static final Pattern RESTORE_SPFILE = Pattern.compile(
    "(?is)restore\\s+spfile\\s+to\\s+['\"]([^'\"]*)['\"]\\s+from\\s+['\"]([^'\"]*)['\"].*");
  private static final Pattern COPY_DATABASE = Pattern.compile(
    "(?is)backup\\s+as\\s+copy\\s+database\\s+to\\s+destination\\s+['\"]([^'\"]*)['\"].*");
  private static final Pattern MOUNT = Pattern.compile("(?is)alter\\s+database\\s+mount\\b.*");
  private static final Pattern PFILE = Pattern.compile("(?i)\\bpfile\\s*=\\s*['\"]?([^'\"\\s]+)['\"]?");

  private String _sid;
  private String _home;
  private SQLEngine _sql;

  public RMANEngine(String sid, String oracleHome)
  {
    _sid = sid;
    _home = oracleHome;
    _sql = new SQLEngine(sid, oracleHome);
  }

  public void executeRman(String cmd) throws SQLFatalErrorException
  {
    String c = (cmd == null) ? "" : cmd.trim();
    while (c.endsWith(";"))
      c = c.substring(0, c.length() - 1).trim();
    String lower = c.toLowerCase();
    Matcher m;

    if (lower.startsWith("startup"))
      start(c.substring("startup".length()));
    else if (lower.startsWith("shutdown"))
    {
      requireUp();
      ClusterUtils.setInstanceState(_sid, "SHUTDOWN");
    }
    else if (MOUNT.matcher(c).matches())
    {
      requireUp();
      if (!"NOMOUNT".equals(state()))
        throw new SQLFatalErrorException("ORA-01100: database already mounted");
      ClusterUtils.setInstanceState(_sid, "MOUNT");
    }
    else if ((m = BACKUP_SPFILE.matcher(c)).matches())
      backupSPFile(m.group(1));
    else if ((m = RESTORE_SPFILE.matcher(c)).matches())
      restoreSPFile(m.group(1), m.group(2));
    else if ((m = COPY_DATABASE.matcher(c)).matches())
      copyDatabase(m.group(1));

    ClusterUtils.journal(_sid, "RMAN " + c);
  }

  public void startup(String mode) throws SQLFatalErrorException
  {
    String m = (mode == null) ? "" : mode.trim();
    start(m);
    ClusterUtils.journal(_sid, "RMAN " + (m.length() == 0 ? "startup" : "startup " + m));
  }

  public void done()
  {
    // nothing stays open between commands
  }

  // ---------------------------------------------------------------- private helpers

  /** The stored state; a SID never set is up exactly when the SQL engine can reach it. */
  private String state()
  {
    String s = ClusterUtils.getInstanceState(_sid);
    if (s != null)
      return s;
    try
    {
      _sql.executeQuery("select 1 from dual");
      return "OPEN";
    }
    catch (SQLFatalErrorException e)
    {
      return "SHUTDOWN";
    }
  }

  private void requireUp() throws SQLFatalErrorException
  {
    if (!SQLEngine.seedFile(_sid).isFile() || "SHUTDOWN".equals(state()))
      throw new SQLFatalErrorException("ORA-01034: ORACLE not available (SID " + _sid + ")");
  }

  /** startup [force] [nomount|mount] [pfile='X'] */
  private void start(String options) throws SQLFatalErrorException
  {
    Matcher m = PFILE.matcher(options);
    String pfile = null;
    String rest = options;
    if (m.find())
    {
      pfile = m.group(1);
      rest = options.substring(0, m.start()) + options.substring(m.end());
    }
    if (!SQLEngine.seedFile(_sid).isFile())
      throw new SQLFatalErrorException("ORA-01034: ORACLE not available (SID " + _sid + ")");
    if (!rest.toLowerCase().matches("(?s).*\\bforce\\b.*") && !"SHUTDOWN".equals(state()))
      throw new SQLFatalErrorException("ORA-01081: cannot start already-running ORACLE - shut it down first");
    if (pfile == null || !pfile.startsWith("+"))
      SQLEngine.checkParameterFile(_home, _sid, pfile);
    ClusterUtils.setInstanceState(_sid, SQLEngine.stateForMode(rest));
  }

  /** The parameter file the instance starts from, or null when it is not a file on this machine. */
  private File parameterFileInUse() throws SQLFatalErrorException
  {
    String spfile;
    try
    {
      spfile = SQLEngine.checkParameterFile(_home, _sid, null);
    }
    catch (SQLFatalErrorException e)
    {
      if (e.getCause() != null)
        throw e; // an init file that cannot be read
      return null; // no parameter file, or the spfile it names is missing
    }
    if (spfile.length() == 0)
      return SQLEngine.parameterFile(_home, _sid); // the plain init file
    return spfile.startsWith("+") ? null : new File(spfile);
  }

  private void backupSPFile(String piece) throws SQLFatalErrorException
  {
    requireUp();
    if (!piece.startsWith("+")) // inside ASM: nothing to write on this machine
      copy(parameterFileInUse(), new File(piece));
  }

  private void restoreSPFile(String to, String from) throws SQLFatalErrorException
  {
    requireUp();
    if (!from.startsWith("+") && !new File(from).isFile())
      throw new SQLFatalErrorException("RMAN-06172: no AUTOBACKUP found or specified handle is not a valid copy or piece\n" +
                                       "handle: " + from);
    if (!to.startsWith("+"))
      copy(from.startsWith("+") ? null : new File(from), new File(to));
  }

  /** Copies each data file that exists into <dest>/<DB_UNIQUE_NAME>/datafile/. */
  private void copyDatabase(String dest) throws SQLFatalErrorException
  {
    requireUp();
    String state = state();
    if (!"MOUNT".equals(state) && !"OPEN".equals(state))
      throw new SQLFatalErrorException("ORA-01507: database not mounted");
    if (dest.startsWith("+"))
      return;
    String[] unique = _sql.executeQuery("select db_unique_name from v$database");
    if (unique.length == 0 || unique[0] == null)
      throw new SQLFatalErrorException("ORA-01507: database not mounted");
    File dir = new File(new File(dest, unique[0].toUpperCase()), "datafile");
    String[] files = _sql.executeQuery("select name from v$datafile");
    for (int i = 0; i < files.length; i++)
    {
      File f = (files[i] == null) ? null : new File(files[i]);
      if (f != null && f.isFile())
        copy(f, new File(dir, f.getName()));
    }
  }

  /** Copies from to to; from null: writes to from the instance's parameters. */
  private void copy(File from, File to) throws SQLFatalErrorException
  {
    try
    {
      if (from == null)
        _sql.writeParameterFile(to);
      else
      {
        to.getAbsoluteFile().getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    catch (IOException e)
    {
      throw new SQLFatalErrorException("ORA-19504: failed to create file \"" + to.getPath() + "\"", e);
    }
  }
}
