package oracle.sysman.assistants.rconfig.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The engine's messages, read from RConfigResource.properties beside this class. getString(key)
 * hands back the same String object for the same key, since callers may compare by reference.
 */
public class RConfigResource
{
  private static final ResourceBundle _bundle =
    ResourceBundle.getBundle("oracle.sysman.assistants.rconfig.util.RConfigResource");

  public static String getString(String key)
  {
    try
    {
      return _bundle.getString(key);
    }
    catch (MissingResourceException e)
    {
      return key;
    }
  }

  public static String getString(String key, String[] args)
  {
    return MessageFormat.format(getString(key), (Object[]) args);
  }
}
