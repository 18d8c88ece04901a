package oracle.sysman.assistants.rconfig.engine;

/**
 * Creating the listeners or the net service entries failed.
 */
public class ListenerCreationException extends Exception
{
  public ListenerCreationException()
  {
    super("The listeners could not be configured");
  }

  public ListenerCreationException(String msg)
  {
    super(msg);
  }

  public ListenerCreationException(Exception cause)
  {
    super(cause);
  }
}
