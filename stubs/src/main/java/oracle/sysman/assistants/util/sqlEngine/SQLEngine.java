/* Stand-in for the library's SQL engine, a command-line SQL client session on one database or ASM
 * instance (outside library, not served by any registry). Queries run on an embedded H2 database in
 * Oracle mode, one per seed per process, seeded from <host>/database.sql (SID not starting with '+')
 * or <host>/asm.sql (SID starting with '+'). Statements, scripts, startup and shutdown go to the
 * host folder's journal; the instance state is kept by ClusterUtils. */
package oracle.sysman.assistants.util.sqlEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.step.StepSQLInterface;

public class SQLEngine implements StepSQLInterface
{
  // url of the in-memory database -> its open (seeded) connection
  private static final HashMap CONNECTIONS = new HashMap();

  // create spfile[='X'] from pfile  /  create pfile[='X'] from spfile
  private static final Pattern PARAMETER_FILE = Pattern.compile(
    "(?is)\\s*create\\s+(spfile|pfile)(?:\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|(\\S+)))?\\s+from\\s+(spfile|pfile)\\b.*");
  // a line spfile=X of an init file (quotes optional)
  private static final Pattern SPFILE_LINE = Pattern.compile(
    "(?i)\\s*(?:\\*\\.)?spfile\\s*=\\s*['\"]?([^'\"]*)['\"]?\\s*");
  private static final Pattern SELECT_UNIQUE = Pattern.compile("(?i)\\bselect\\s+unique\\b");

  private String _sid;
  private String _home;

  public SQLEngine(String sid, String oracleHome)
  {
    _sid = sid;
    _home = oracleHome;
  }

  public String[][] getResultFromQuery(String sql, int columns) throws SQLFatalErrorException
  {
    checkRunning();
    return query(sql, columns);
  }

  public String[][] getResultFromQuery(String sql) throws SQLFatalErrorException
  {
    checkRunning();
    return query(sql, -1);
  }

  public String[] executeQuery(String sql) throws SQLFatalErrorException
  {
    checkRunning();
    String[][] rows = query(sql, 1);
    String[] result = new String[rows.length];
    for (int i = 0; i < rows.length; i++)
      result[i] = rows[i][0];
    return result;
  }

  public void executeSql(String sql) throws SQLFatalErrorException, InterruptedException
  {
    Matcher m = PARAMETER_FILE.matcher(stripSemicolon(sql));
    // creating a parameter file needs no running instance
    if (!(m.matches() && !m.group(1).equalsIgnoreCase(m.group(5))))
      checkRunning();
    else
    {
      if (!seedFile().isFile())
        throw notAvailable();
      String target = m.group(2);
      if (target == null)
        target = m.group(3);
      if (target == null)
        target = m.group(4);
      if (target == null)
      {
        String prefix = m.group(1).equalsIgnoreCase("spfile") ? "spfile" : "init";
        target = new File(new File(_home, "dbs"), prefix + _sid + ".ora").getPath();
      }
      writeParameterFile(target);
    }
    ClusterUtils.journal(_sid, sql.trim());
  }

  public void executeScript(String script) throws SQLFatalErrorException
  {
    checkRunning();
    if (script == null || !new File(script).isFile())
      throw new SQLFatalErrorException("SP2-0310: unable to open file \"" + script + "\"");
    ClusterUtils.journal(_sid, "@" + script);
  }

  public void shutdown(int mode) throws SQLFatalErrorException
  {
    checkRunning();
    ClusterUtils.setInstanceState(_sid, "SHUTDOWN");
    String how = (mode == 0) ? " immediate" : (mode == 1) ? " abort" : "";
    ClusterUtils.journal(_sid, "shutdown" + how);
  }

  public void startup() throws SQLFatalErrorException
  {
    startup(null);
  }

  public void startup(String mode) throws SQLFatalErrorException
  {
    if (!seedFile().isFile())
      throw notAvailable();
    if (!"SHUTDOWN".equals(getState()))
      throw new SQLFatalErrorException("ORA-01081: cannot start already-running ORACLE - shut it down first");
    String spfile = parameterFile();
    ClusterUtils.setInstanceState(_sid, stateForMode(mode));
    // v$parameter shows the spfile the instance started from, none for a plain pfile
    try
    {
      PreparedStatement ps = connection().prepareStatement("update v$parameter set value = ? where name = 'spfile'");
      ps.setString(1, spfile);
      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e)
    {
      throw new SQLFatalErrorException(e.getMessage(), e);
    }
    String m = (mode == null) ? "" : mode.trim();
    ClusterUtils.journal(_sid, m.length() == 0 ? "startup" : "startup " + m);
  }

  // ---------------------------------------------------------------- private helpers

  private boolean isASM()
  {
    return _sid != null && _sid.startsWith("+");
  }

  private File seedFile()
  {
    return new File(ClusterUtils.getHostFolder(), isASM() ? "asm.sql" : "database.sql");
  }

  private SQLFatalErrorException notAvailable()
  {
    return new SQLFatalErrorException("ORA-01034: ORACLE not available (SID " + _sid + ")");
  }

  private void checkRunning() throws SQLFatalErrorException
  {
    if (!seedFile().isFile() || "SHUTDOWN".equals(getState()))
      throw notAvailable();
  }

  /** The stored state, else OPEN for the seed's own instance name and SHUTDOWN for any other SID. */
  private String getState() throws SQLFatalErrorException
  {
    String state = ClusterUtils.getInstanceState(_sid);
    if (state != null)
      return state;
    String[][] rows = query("select instance_name from v$instance", 1);
    for (int i = 0; i < rows.length; i++)
    {
      if (rows[i][0] != null && rows[i][0].equalsIgnoreCase(_sid))
        return "OPEN";
    }
    return "SHUTDOWN";
  }

  private static String stateForMode(String mode)
  {
    String m = (mode == null) ? "" : mode.toLowerCase();
    if (m.indexOf("nomount") >= 0)
      return "NOMOUNT";
    if (m.indexOf("mount") >= 0)
      return "MOUNT";
    return "OPEN";
  }

  /**
   * A startup needs spfile<sid>.ora, spfile.ora or init<sid>.ora in <home>/dbs. Returns the spfile
   * the instance starts from, "" for a plain pfile.
   */
  private String parameterFile() throws SQLFatalErrorException
  {
    File dbs = new File(_home, "dbs");
    File spfile = new File(dbs, "spfile" + _sid + ".ora");
    if (!spfile.isFile())
      spfile = new File(dbs, "spfile.ora");
    if (spfile.isFile())
      return spfile.getPath();
    File init = new File(dbs, "init" + _sid + ".ora");
    if (!init.isFile())
      throw parameterFileError(init.getPath());
    String named = spfileOf(init);
    if (named != null && !named.startsWith("+") && !new File(named).isFile())
      throw parameterFileError(named);
    return (named == null) ? "" : named;
  }

  private static SQLFatalErrorException parameterFileError(String path)
  {
    return new SQLFatalErrorException("ORA-01078: failure in processing system parameters\n" +
                                      "LRM-00109: could not open parameter file '" + path + "'");
  }

  /** The X of a line spfile=X in an init file, or null. */
  private static String spfileOf(File init) throws SQLFatalErrorException
  {
    try
    {
      BufferedReader in = new BufferedReader(new FileReader(init));
      try
      {
        String line;
        while ((line = in.readLine()) != null)
        {
          Matcher m = SPFILE_LINE.matcher(line);
          if (m.matches() && m.group(1).trim().length() > 0)
            return m.group(1).trim();
        }
        return null;
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      throw new SQLFatalErrorException("LRM-00109: could not open parameter file '" + init.getPath() + "'", e);
    }
  }

  /** One line *.name='value' per non-blank parameter of the seed (no spfile row). */
  private void writeParameterFile(String target) throws SQLFatalErrorException
  {
    if (target.startsWith("+"))
      return; // inside ASM: nothing to write on this machine
    String[][] rows = query("select name, value from v$parameter order by name", 2);
    File file = new File(target);
    try
    {
      if (file.getParentFile() != null)
        file.getParentFile().mkdirs();
      PrintWriter out = new PrintWriter(new FileWriter(file));
      for (int i = 0; i < rows.length; i++)
      {
        String name = rows[i][0];
        String value = rows[i][1];
        if (name == null || name.equalsIgnoreCase("spfile") || value == null || value.trim().length() == 0)
          continue;
        out.println("*." + name + "='" + value + "'");
      }
      out.close();
    }
    catch (IOException e)
    {
      throw new SQLFatalErrorException("ORA-27040: file create error, unable to create file '" + target + "'", e);
    }
  }

  private static String stripSemicolon(String sql)
  {
    String s = (sql == null) ? "" : sql.trim();
    while (s.endsWith(";"))
      s = s.substring(0, s.length() - 1).trim();
    return s;
  }

  /** Runs a query; columns < 0 means all columns. */
  private String[][] query(String sql, int columns) throws SQLFatalErrorException
  {
    String text = SELECT_UNIQUE.matcher(stripSemicolon(sql)).replaceAll("select distinct");
    Connection con = connection();
    synchronized (CONNECTIONS)
    {
      PreparedStatement ps = null;
      try
      {
        ps = con.prepareStatement(text);
        ResultSet rs = ps.executeQuery();
        int available = rs.getMetaData().getColumnCount();
        int width = (columns < 0) ? available : columns;
        ArrayList rows = new ArrayList();
        while (rs.next())
        {
          String[] row = new String[width];
          for (int i = 0; i < width && i < available; i++)
            row[i] = rs.getString(i + 1);
          rows.add(row);
        }
        rs.close();
        return (String[][]) rows.toArray(new String[rows.size()][]);
      }
      catch (SQLException e)
      {
        throw new SQLFatalErrorException(e.getMessage(), e);
      }
      finally
      {
        try
        {
          if (ps != null)
            ps.close();
        }
        catch (SQLException e)
        {
        }
      }
    }
  }

  /** The seed's in-memory database, created and seeded on first use in this process. */
  private Connection connection() throws SQLFatalErrorException
  {
    String url = "jdbc:h2:mem:standin_" + (isASM() ? "asm" : "database") +
                 ";MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
    synchronized (CONNECTIONS)
    {
      Connection con = (Connection) CONNECTIONS.get(url);
      if (con != null)
        return con;
      File seed = seedFile();
      if (!seed.isFile())
        throw notAvailable();
      try
      {
        Class.forName("org.h2.Driver");
        con = DriverManager.getConnection(url);
        PreparedStatement ps = con.prepareStatement("RUNSCRIPT FROM ?");
        ps.setString(1, seed.getPath());
        try
        {
          ps.execute();
          ps.close();
        }
        catch (SQLException e)
        {
          // drop the half-seeded database so that a later call starts afresh
          try
          {
            con.prepareStatement("SHUTDOWN").execute();
          }
          catch (SQLException ignored)
          {
          }
          throw e;
        }
        CONNECTIONS.put(url, con);
        return con;
      }
      catch (Exception e)
      {
        throw new SQLFatalErrorException("cannot load " + seed.getPath() + ": " + e.getMessage(), e);
      }
    }
  }
}
