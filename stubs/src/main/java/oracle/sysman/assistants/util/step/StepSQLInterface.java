/* Stand-in for the library's interface to a database instance's SQL session (queries, statements, scripts, startup and shutdown) (outside library, not served by any registry). */
package oracle.sysman.assistants.util.step;

import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;

public interface StepSQLInterface
{
  /** Rows of the query, each with its first 'columns' columns. */
  public String[][] getResultFromQuery(String sql, int columns) throws SQLFatalErrorException;

  /** Rows of the query with all their columns. */
  public String[][] getResultFromQuery(String sql) throws SQLFatalErrorException;

  /** The first column of every row of the query. */
  public String[] executeQuery(String sql) throws SQLFatalErrorException;

  public void executeSql(String sql) throws SQLFatalErrorException, InterruptedException;

  public void executeScript(String script) throws SQLFatalErrorException;

  /** mode 0: shutdown immediate, 1: shutdown abort. */
  public void shutdown(int mode) throws SQLFatalErrorException;

  public void startup() throws SQLFatalErrorException;

  /** mode null or "" or "open restrict": open; "mount"; "nomount". */
  public void startup(String mode) throws SQLFatalErrorException;
}
