package oracle.sysman.assistants.rconfig.engine;

/**
 * Creating the password files of the new instances failed.
 */
public class PasswordCreationException extends Exception
{
  public PasswordCreationException(Exception cause)
  {
    super(cause);
  }
}
