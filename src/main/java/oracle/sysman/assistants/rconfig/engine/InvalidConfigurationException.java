package oracle.sysman.assistants.rconfig.engine;

/**
 * The request or the host does not allow the step to go on.
 */
public class InvalidConfigurationException extends Exception
{
  public InvalidConfigurationException(String msg)
  {
    super(msg);
  }

  public InvalidConfigurationException(String msg, Exception cause)
  {
    super(msg, cause);
  }

  public InvalidConfigurationException(Exception cause)
  {
    super(cause);
  }
}
