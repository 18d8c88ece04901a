package oracle.sysman.assistants.rconfig.util;

/**
 * Builds the lines of the XML results, and the single-quoted values that the SQL text needs.
 */
public class XMLHelper
{
  /** "&lt;name&gt;" followed by a newline. */
  public static String createStartNode(String name)
  {
    return "<" + name + ">\n";
  }

  /** "&lt;name attrName="attrValue"&gt;" followed by a newline. */
  public static String createStartNode(String name, String attrName, String attrValue)
  {
    return "<" + name + " " + attrName + "=\"" + escape(attrValue) + "\">\n";
  }

  /** "&lt;/name&gt;" followed by a newline. */
  public static String createEndNode(String name)
  {
    return "</" + name + ">\n";
  }

  /** The value in single quotes, e.g. orcl1 gives 'orcl1'. */
  public static String getQuotedValue(String value)
  {
    return "'" + value + "'";
  }

  /** Replaces the characters that XML text and attribute values may not hold as they are. */
  public static String escape(String text)
  {
    if (text == null)
      return "";
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
