/* Stand-in for the library's view of an ASM instance's initialization parameters (outside library,
 * not served by any registry). Values are read from the instance's v$parameter through the SQL engine. */
package oracle.sysman.assistants.util.asm;

import java.util.StringTokenizer;

import oracle.sysman.assistants.util.attributes.DBParameter;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;

public class ASMParameters
{
  private SQLEngine _engine;

  ASMParameters(SQLEngine engine)
  {
    _engine = engine;
  }

  /** The parameter's current value; an unset (null) or missing parameter gives "". */
  public DBParameter getDBParameter(String name) throws SQLFatalErrorException
  {
    String[][] rows = _engine.getResultFromQuery("select name, value from v$parameter", 2);
    for (int i = 0; i < rows.length; i++)
    {
      if (rows[i][0] != null && rows[i][0].equalsIgnoreCase(name))
        return new DBParameter(rows[i][1]);
    }
    return new DBParameter("");
  }

  /** "a, b" -> "'a','b'", the list form an ALTER SYSTEM SET takes. */
  public static String parseParameter(String value)
  {
    StringBuffer buf = new StringBuffer();
    StringTokenizer tok = new StringTokenizer((value == null) ? "" : value, ",");
    while (tok.hasMoreTokens())
    {
      String item = tok.nextToken().trim();
      if (item.length() >= 2 && (item.startsWith("'") && item.endsWith("'") ||
                                 item.startsWith("\"") && item.endsWith("\"")))
        item = item.substring(1, item.length() - 1).trim();
      if (item.length() == 0)
        continue;
      if (buf.length() > 0)
        buf.append(",");
      buf.append("'").append(item.replace("'", "''")).append("'");
    }
    return (buf.length() == 0) ? "''" : buf.toString();
  }
}
