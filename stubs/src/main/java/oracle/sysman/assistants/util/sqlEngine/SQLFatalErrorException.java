/* Stand-in for the SQL engine library's error type: a statement, query, startup or shutdown sent to a database instance failed (outside library, not served by any registry). */
package oracle.sysman.assistants.util.sqlEngine;

public class SQLFatalErrorException extends Exception
{
  public SQLFatalErrorException(String msg)
  {
    super(msg);
  }

  public SQLFatalErrorException(String msg, Exception cause)
  {
    super(msg, cause);
  }
}
