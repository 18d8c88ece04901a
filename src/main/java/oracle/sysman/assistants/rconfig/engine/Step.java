/*
 * Base of the request steps. The parser feeds each step the children of its element. When the
 * step's own element closes, the named ASM and database instances are built and the database is
 * read. execute wraps the subclass's runStep with the shared checks, cleanup on failure and
 * message extraction. It stores the result and warnings that toXML and toText report, and a report
 * made before execute shows NOT_RUN.
 */
package oracle.sysman.assistants.rconfig.engine;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import oracle.ops.mgmt.database.Credentials;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.rconfig.RConfigException;
import oracle.sysman.assistants.rconfig.parser.ConfigElement;
import oracle.sysman.assistants.rconfig.util.XMLHelper;

import org.xml.sax.Attributes;

/**
 * A step of a request. Its element holds what every step shares:
 * <pre>
 *   &lt;SourceHome&gt;home of the single instance&lt;/SourceHome&gt;
 *   &lt;TargetHome&gt;home of the cluster instances&lt;/TargetHome&gt;
 *   &lt;Database SID="orcl"&gt;&lt;Credentials user="sys" password="..." role="sysdba"/&gt;&lt;/Database&gt;
 *   &lt;ASM SID="+ASM" home="..."&gt;&lt;Credentials .../&gt;&lt;/ASM&gt;
 * </pre>
 * When the step's element ends, its database instance is read (DBInstance.initialize). execute
 * runs the step and keeps its result, warnings and return value for toXML and toText.
 */
public abstract class Step implements ConfigElement
{
  public static final String SUCCESS = "SUCCESS";
  public static final String NO_RETURN_VALUE = "";

  protected boolean _isParsed = false;
  /**
   * These start empty rather than null, so a loop over them runs zero times until they are set.
   */
  protected ArrayList _nodes = new ArrayList();
  protected String[] _nodeList = new String[0];
  protected String _localNode;
  protected String _requestName;
  protected String _requester = Request.STANDALONE;
  protected DBInstance _dbinstance;
  protected ASMInstance _asminstance;
  protected OraHome _newOrahome;
  protected OraHome _oldOrahome;

  private String _dbSid;
  private Credentials _dbCredentials;
  private String _asmSid;
  private String _asmHome;
  private Credentials _asmCredentials;
  private boolean _bReadingASM;
  /**
   * A failure to read the database during parsing is kept here and reported when execute runs,
   * because endChild declares no exception through which it could be raised.
   */
  private Exception _initFailure;
  private String _result;
  private List _warnings = new ArrayList();

  public Step(String requestName)
  {
    _requestName = requestName;
    try
    {
      // The host name loses its domain so that it matches the node names. If the host cannot be
      // resolved, the failure is only traced and _localNode stays null.
      _localNode = new Node(InetAddress.getLocalHost().getHostName()).getNonQualifiedName();
    }
    catch (UnknownHostException e)
    {
      Trace.out(e);
    }
  }

  public ConfigElement startChild(String uri, String localName, String qName, Attributes attributes,
                                  String chData)
  {
    // Container elements return this, so their children come back to this step. _isParsed records
    // that the step saw at least one element it knows.
    if (localName.equals("SourceHome") || localName.equals("TargetHome"))
    {
      _isParsed = true;
      return this;
    }
    if (localName.equals("Database"))
    {
      _isParsed = true;
      _bReadingASM = false;
      _dbSid = attributes.getValue("SID");
      return this;
    }
    if (localName.equals("ASM"))
    {
      _isParsed = true;
      _bReadingASM = true;
      // The ASM SID defaults to +ASM when the attribute is absent.
      _asmSid = attributes.getValue("SID") == null ? "+ASM" : attributes.getValue("SID");
      _asmHome = attributes.getValue("home");
      return this;
    }
    if (localName.equals("Credentials"))
    {
      _isParsed = true;
      Credentials creds = new Credentials(attributes.getValue("user"), attributes.getValue("password"),
                                          attributes.getValue("role"));
      // Credentials go to whichever of Database or ASM was opened last.
      if (_bReadingASM)
        _asmCredentials = creds;
      else
        _dbCredentials = creds;
      return null;
    }
    return null;
  }

  public void endChild(String uri, String localName, String name, String chData)
  {
    // The step's own closing tag is matched by its class name, for example ClusterCheck.
    // SourceHome must close before the step does, or the database and the default ASM home get no
    // home.
    if (localName.equals("SourceHome"))
      _oldOrahome = new OraHome(chData);
    else if (localName.equals("TargetHome"))
      _newOrahome = new OraHome(chData);
    else if (localName.equals(getClass().getSimpleName()))
      createInstances();
  }

  /** The step's element has ended: the instances it names are made, and the database is read. */
  private void createInstances()
  {
    // Without a home attribute, the ASM instance uses the source home.
    if (_asmSid != null)
      _asminstance = new ASMInstance(_asmSid, (_asmHome != null) ? new OraHome(_asmHome) : _oldOrahome,
                                     _asmCredentials);
    if (_dbSid != null)
    {
      _dbinstance = new DBInstance(_dbSid, _oldOrahome, _dbCredentials);
      try
      {
        _dbinstance.initialize();
      }
      catch (Exception e)
      {
        Trace.out(e);
        _initFailure = e;
      }
    }
  }

  public void setParsed(boolean parsed)
  {
    _isParsed = parsed;
  }

  public boolean isParsed()
  {
    return _isParsed;
  }

  public void setRequester(String requester)
  {
    _requester = requester;
  }

  /** The single instance's home is also the cluster home. */
  public boolean inPlaceConv()
  {
    // Needs both homes to have been parsed. The homes are compared as exact strings, so paths
    // spelled differently count as different homes.
    return _oldOrahome.getHome().equals(_newOrahome.getHome());
  }

  protected abstract String runStep(List warnings) throws InvalidConfigurationException;

  protected abstract String returnValueInXML() throws Exception;

  protected String returnValueInText() throws Exception
  {
    return returnValueInXML();
  }

  /** Undoes what a failed runStep did; most steps change nothing. */
  void cleanup() throws InvalidConfigurationException
  {
  }

  /**
   * Runs the step and returns SUCCESS or the message of its failure. A step that throws is
   * cleaned up. With bThrowException a failure is thrown as RConfigException instead.
   */
  public String execute(boolean bThrowException) throws RConfigException
  {
    // Warnings are reset on every run, so a repeated execute reports only its latest warnings.
    _warnings = new ArrayList();
    try
    {
      if (_initFailure != null)
        throw new InvalidConfigurationException(_initFailure);
      // Like the parse-time failure above, the node-list check runs outside the inner try, so if
      // it fails, cleanup is skipped.
      if (this instanceof ClusterStep)
        ((ClusterStep) this).checkNodeList();
      try
      {
        _result = runStep(_warnings);
      }
      catch (Exception e)
      {
        Trace.out(e);
        try
        {
          // A cleanup failure becomes a warning, so the original error still becomes the result.
          cleanup();
        }
        catch (Exception ce)
        {
          Trace.out(ce);
          _warnings.add(messageOf(ce));
        }
        throw e;
      }
    }
    catch (Exception e)
    {
      _result = messageOf(e);
    }
    // The failure message is stored in _result before the throw, so the reports still show it.
    if (bThrowException && !SUCCESS.equals(_result))
      throw new RConfigException(_result);
    return _result;
  }

  /** The first message in the cause chain that is not just the name of the cause. */
  private static String messageOf(Throwable e)
  {
    // Wrapping an IOException("disk full") with only a cause gives the message
    // "java.io.IOException: disk full". That equals the cause's toString, so the loop steps down
    // and returns "disk full".
    while (e.getCause() != null && (e.getMessage() == null || e.getMessage().equals(e.getCause().toString())))
      e = e.getCause();
    return (e.getMessage() != null) ? e.getMessage() : e.toString();
  }

  public String toXML()
  {
    String name = getClass().getSimpleName();
    StringBuffer buf = new StringBuffer("    " + XMLHelper.createStartNode(name));
    buf.append("      <Status>" + status() + "</Status>\n");
    // A Message element is written only on failure and a ReturnValue only on success. An exception
    // while building the value is traced and the element is left out.
    if (_result != null && !SUCCESS.equals(_result))
      buf.append("      <Message>" + XMLHelper.escape(_result) + "</Message>\n");
    for (int i = 0; i < _warnings.size(); i++)
      buf.append("      <Warning>" + XMLHelper.escape((String) _warnings.get(i)) + "</Warning>\n");
    if (SUCCESS.equals(_result))
    {
      try
      {
        String value = returnValueInXML();
        if (!NO_RETURN_VALUE.equals(value))
          buf.append("      " + XMLHelper.createStartNode("ReturnValue") + value.trim() + "\n      "
                     + XMLHelper.createEndNode("ReturnValue"));
      }
      catch (Exception e)
      {
        Trace.out(e);
      }
    }
    buf.append("    " + XMLHelper.createEndNode(name));
    return buf.toString();
  }

  public String toText()
  {
    StringBuffer buf = new StringBuffer(getClass().getSimpleName() + ": " + status() + "\n");
    if (_result != null && !SUCCESS.equals(_result))
      buf.append(_result + "\n");
    for (int i = 0; i < _warnings.size(); i++)
      buf.append("Warning: " + _warnings.get(i) + "\n");
    if (SUCCESS.equals(_result))
    {
      try
      {
        String value = returnValueInText();
        if (!NO_RETURN_VALUE.equals(value))
          buf.append(value.trim() + "\n");
      }
      catch (Exception e)
      {
        Trace.out(e);
      }
    }
    return buf.toString();
  }

  private String status()
  {
    // A step that never ran reports NOT_RUN, and any result other than SUCCESS reports FAILURE.
    if (_result == null)
      return "NOT_RUN";
    return SUCCESS.equals(_result) ? SUCCESS : "FAILURE";
  }
}
