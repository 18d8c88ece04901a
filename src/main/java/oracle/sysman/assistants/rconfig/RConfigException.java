package oracle.sysman.assistants.rconfig;

/**
 * Raised by a request or a step that fails when the caller asked for an exception instead of a
 * result message.
 */
public class RConfigException extends Exception
{
  public RConfigException(String msg)
  {
    super(msg);
  }

  public RConfigException(String msg, Exception cause)
  {
    super(msg, cause);
  }
}
