/*
 * Holds a home path from the request together with the library's OracleHome, which is built from
 * that path once, at construction.
 */
package oracle.sysman.assistants.rconfig.engine;

import oracle.sysman.assistants.util.OracleHome;

/**
 * An Oracle home named in the request.
 */
public class OraHome
{
  private String _home;
  private OracleHome _oracleHome;

  public OraHome(String home)
  {
    _home = home;
    _oracleHome = new OracleHome(home);
  }

  public String getHome()
  {
    return _home;
  }

  public OracleHome getOracleHome()
  {
    return _oracleHome;
  }
}
