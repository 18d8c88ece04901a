package oracle.sysman.assistants.rconfig.engine;

import oracle.ops.mgmt.database.Credentials;
import oracle.sysman.assistants.util.rmanEngine.RMANEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.StepSQLInterface;

/**
 * An instance (its SID, home, type and credentials) and the SQL and RMAN engines connected to it.
 * An engine is opened on first use and dropped by done(), or when the SID or home changes.
 */
public class Instance
{
  protected String _sid;
  protected OraHome _orahome;
  private String _type;
  private Credentials _creds;
  private StepSQLInterface _sqlEngine;
  private RMANEngine _rmanEngine;

  public Instance(String name, OraHome orahome, String type, Credentials creds)
  {
    _sid = name;
    _orahome = orahome;
    _type = type;
    _creds = creds;
  }

  public StepSQLInterface getSQLEngine() throws SQLFatalErrorException, InterruptedException
  {
    if (_sqlEngine == null)
      _sqlEngine = new SQLEngine(_sid, _orahome.getHome());
    return _sqlEngine;
  }

  public RMANEngine getRMANEngine()
  {
    if (_rmanEngine == null)
      _rmanEngine = new RMANEngine(_sid, _orahome.getHome());
    return _rmanEngine;
  }

  /** RMAN writes no control file autobackup while the conversion copies and restores files. */
  public void setControlAutoBackupOff(RMANEngine rman) throws SQLFatalErrorException
  {
    rman.executeRman("configure controlfile autobackup off");
  }

  public void done()
  {
    _sqlEngine = null;
    _rmanEngine = null;
  }

  public String getName()
  {
    return _sid;
  }

  public void setName(String name)
  {
    _sid = name;
    done();
  }

  public OraHome getOraHome()
  {
    return _orahome;
  }

  public void setOraHome(OraHome orahome)
  {
    _orahome = orahome;
    done();
  }

  public Credentials getCredentials() throws InvalidConfigurationException
  {
    if (_creds == null)
      throw new InvalidConfigurationException("No credentials are given for the " + _type + " " + _sid);
    return _creds;
  }

  public String getPassword(String userName) throws InvalidConfigurationException
  {
    if (!userName.equalsIgnoreCase(getCredentials().getUser()))
      throw new InvalidConfigurationException("No password is given for user " + userName);
    return getCredentials().getPassword();
  }
}
