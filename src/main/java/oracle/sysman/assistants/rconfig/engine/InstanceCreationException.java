package oracle.sysman.assistants.rconfig.engine;

/**
 * Setting up the new instances failed.
 */
public class InstanceCreationException extends Exception
{
  public InstanceCreationException(Exception cause)
  {
    super(cause);
  }
}
