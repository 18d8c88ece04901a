/* Stand-in for the library's holder of one initialization parameter of an instance (its current
 * value) (outside library, not served by any registry). */
package oracle.sysman.assistants.util.attributes;

public class DBParameter
{
  private String _value;

  public DBParameter(String value)
  {
    _value = (value == null) ? "" : value;
  }

  public String getStringValue()
  {
    return _value;
  }
}
