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
    return getResultFromQuery(sql, -1);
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
    if (!m.matches() || m.group(1).equalsIgnoreCase(m.group(5)))
      checkRunning();
    else
    {
      if (!seedFile(_sid).isFile())
        throw notAvailable();
      String target = (m.group(2) != null) ? m.group(2) : (m.group(3) != null) ? m.group(3) : m.group(4);
      if (target == null)
      {
        String prefix = m.group(1).equalsIgnoreCase("spfile") ? "spfile" : "init";
        target = new File(new File(_home, "dbs"), prefix + _sid + ".ora").getPath();
      }
      try
      {
        if (!target.startsWith("+")) // inside ASM: nothing to write on this machine
          writeParameterFile(new File(target));
      }
      catch (IOException e)
      {
        throw new SQLFatalErrorException("ORA-27040: file create error, unable to create file '" + target + "'", e);
      }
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
    if (!seedFile(_sid).isFile())
      throw notAvailable();
    if (!"SHUTDOWN".equals(getState()))
      throw new SQLFatalErrorException("ORA-01081: cannot start already-running ORACLE - shut it down first");
    String spfile = checkParameterFile(_home, _sid, null);
    ClusterUtils.setInstanceState(_sid, stateForMode(mode));
    // v$parameter shows the spfile the instance started from, none for a plain pfile
    update("update v$parameter set value = ? where name = 'spfile'", new Object[]{ spfile });
    String m = (mode == null) ? "" : mode.trim();
    ClusterUtils.journal(_sid, m.length() == 0 ? "startup" : "startup " + m);
  }

  // ---------------------------------------------------------------- also used by the RMAN and ASM stand-ins

  /** <host>/asm.sql for an ASM SID (starting with '+'), else <host>/database.sql. */
  public static File seedFile(String sid)
  {
    boolean asm = sid != null && sid.startsWith("+");
    return new File(ClusterUtils.getHostFolder(), asm ? "asm.sql" : "database.sql");
  }

  /** The state a startup in this mode reaches: NOMOUNT, MOUNT or OPEN. */
  public static String stateForMode(String mode)
  {
    String m = (mode == null) ? "" : mode.toLowerCase();
    if (m.indexOf("nomount") >= 0)
      return "NOMOUNT";
    if (m.indexOf("mount") >= 0)
      return "MOUNT";
    return "OPEN";
  }

  /** The first of spfile<sid>.ora, spfile.ora and init<sid>.ora in <home>/dbs that exists, or null. */
  public static File parameterFile(String home, String sid)
  {
    String[] names = { "spfile" + sid + ".ora", "spfile.ora", "init" + sid + ".ora" };
    for (int i = 0; i < names.length; i++)
    {
      File f = new File(new File(home, "dbs"), names[i]);
      if (f.isFile())
        return f;
    }
    return null;
  }

  /**
   * Checks the parameter file a startup reads: the given pfile, else parameterFile(home, sid). An init
   * file with a line spfile=X needs X unless X is in ASM ('+'). Returns the spfile the instance starts
   * from, "" for a plain init file.
   */
  public static String checkParameterFile(String home, String sid, String pfile) throws SQLFatalErrorException
  {
    File init = (pfile != null) ? new File(pfile) : parameterFile(home, sid);
    if (init == null)
      init = new File(new File(home, "dbs"), "init" + sid + ".ora");
    else if (pfile == null && init.getName().startsWith("spfile"))
      return init.getPath();
    if (!init.isFile())
      throw parameterFileError(init.getPath());
    String named = spfileOf(init);
    if (named != null && !named.startsWith("+") && !new File(named).isFile())
      throw parameterFileError(named);
    return (named == null) ? "" : named;
  }

  /** Writes one line *.name='value' per non-blank v$parameter row of the seed (no spfile row). */
  public void writeParameterFile(File file) throws SQLFatalErrorException, IOException
  {
    String[][] rows = query("select name, value from v$parameter order by name", 2);
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null)
      parent.mkdirs();
    PrintWriter out = new PrintWriter(new FileWriter(file));
    for (int i = 0; i < rows.length; i++)
    {
      String name = rows[i][0];
      String value = rows[i][1];
      if (name != null && !name.equalsIgnoreCase("spfile") && value != null && value.trim().length() > 0)
        out.println("*." + name + "='" + value + "'");
    }
    out.close();
  }

  /** Runs a statement with parameters on the seed's database. */
  public void update(String sql, Object[] args) throws SQLFatalErrorException
  {
    Connection con = connection();
    synchronized (CONNECTIONS)
    {
      try
      {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
          ps.setObject(i + 1, args[i]);
        ps.executeUpdate();
        ps.close();
      }
      catch (SQLException e)
      {
        throw new SQLFatalErrorException(e.getMessage(), e);
      }
    }
  }

  // ---------------------------------------------------------------- private helpers

  private SQLFatalErrorException notAvailable()
  {
    return new SQLFatalErrorException("ORA-01034: ORACLE not available (SID " + _sid + ")");
  }

  private void checkRunning() throws SQLFatalErrorException
  {
    if (!seedFile(_sid).isFile() || "SHUTDOWN".equals(getState()))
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
    File seed = seedFile(_sid);
    String url = "jdbc:h2:mem:standin_" + seed.getName().replace(".sql", "") +
                 ";MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
    synchronized (CONNECTIONS)
    {
      Connection con = (Connection) CONNECTIONS.get(url);
      if (con != null)
        return con;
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
