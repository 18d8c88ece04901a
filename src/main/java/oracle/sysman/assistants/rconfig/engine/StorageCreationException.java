package oracle.sysman.assistants.rconfig.engine;

/**
 * A storage part of the conversion (spfile, data, redo, undo, temp or trace files) failed.
 */
public class StorageCreationException extends Exception
{
  public StorageCreationException(String msg)
  {
    super(msg);
  }

  public StorageCreationException(Exception cause)
  {
    super(cause);
  }
}
