package oracle.sysman.assistants.rconfig.engine;

/**
 * Starting the cluster resources failed.
 */
public class CRSStartupException extends Exception
{
  public CRSStartupException(Exception cause)
  {
    super(cause);
  }
}
