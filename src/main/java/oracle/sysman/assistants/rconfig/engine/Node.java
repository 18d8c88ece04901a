package oracle.sysman.assistants.rconfig.engine;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A cluster node named in the request, with the instance and the listener alias given to it.
 */
public class Node
{
  private String _name;
  private String _instance;
  private String _listenerName;

  public Node(String name)
  {
    this(name, null);
  }

  public Node(String name, String instance)
  {
    _name = name;
    _instance = instance;
  }

  /** The name without its domain: "node1.example.com" gives "node1". */
  public String getNonQualifiedName()
  {
    int dot = _name.indexOf('.');
    return (dot > 0) ? _name.substring(0, dot) : _name;
  }

  /** The name with its domain, as the name service gives it when the request has none. */
  public String getQualifiedName()
  {
    if (_name.indexOf('.') > 0)
      return _name;
    try
    {
      String canonical = InetAddress.getByName(_name).getCanonicalHostName();
      return canonical.startsWith(_name + ".") ? canonical : _name;
    }
    catch (UnknownHostException e)
    {
      return _name;
    }
  }

  public String getInstance()
  {
    return _instance;
  }

  public void setInstance(String instance)
  {
    _instance = instance;
  }

  public String getListenerName()
  {
    return _listenerName;
  }

  public void setListenerName(String name)
  {
    _listenerName = name;
  }
}
