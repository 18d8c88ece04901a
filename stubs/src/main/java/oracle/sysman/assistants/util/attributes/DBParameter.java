/* Stand-in for the library's holder of one initialization parameter of an instance (its name and
 * current value) (outside library, not served by any registry). */
package oracle.sysman.assistants.util.attributes;

public class DBParameter
{
  private String _name;
  private String _value;

  protected DBParameter(String name, String value)
  {
    _name = name;
    _value = (value == null) ? "" : value;
  }

  public String getStringValue()
  {
    return _value;
  }

  public String toString()
  {
    return _name + "=" + _value;
  }
}
