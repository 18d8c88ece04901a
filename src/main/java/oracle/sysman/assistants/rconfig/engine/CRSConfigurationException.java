package oracle.sysman.assistants.rconfig.engine;

/**
 * Registering or removing the cluster resources failed.
 */
public class CRSConfigurationException extends Exception
{
  public CRSConfigurationException(Exception cause)
  {
    super(cause);
  }
}
