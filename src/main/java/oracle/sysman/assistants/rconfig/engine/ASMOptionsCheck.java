/*
 * Extends the node-list parsing inherited from ClusterStep with a listener port and ASM disk
 * strings, then checks both. startChild takes the port from the Listener element's first
 * attribute. endChild splits the ASMDiskString text on commas. runStep hands the parsed values to
 * the static checkOptions, which validates the port on the nodes through NetConfig first. It then
 * checks that the disk strings are shared paths across the nodes.
 */
package oracle.sysman.assistants.rconfig.engine;

import java.util.List;

import oracle.ops.mgmt.cluster.InvalidNodeListException;
import oracle.ops.mgmt.cluster.SharedDeviceException;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.rconfig.parser.ConfigElement;
import oracle.sysman.assistants.util.ClusterUtils;

import org.xml.sax.Attributes;

public class ASMOptionsCheck extends ClusterStep
{
  private String _listenerPort    = null;
  private String[] _asmDiskStrings = null;

  public ASMOptionsCheck(String requestName)
  {
    super(requestName);
  }

  public ConfigElement startChild(String uri, 
    String      localName, 
    String      qName, 
    Attributes  attributes, 
    String      chData)
  {
    // Returning this makes the step receive the element's end, where endChild captures its text.
    if (localName.equals("ASMDiskString"))
    {
      _isParsed = true;
      return this;
    }
    else if (localName.equals("Listener"))
    {
      _isParsed = true;

      // The first attribute is read whatever its name. A missing or blank value becomes "", so
      // getPort never returns null once a Listener element was parsed.
      _listenerPort = attributes.getValue(0);
      if (_listenerPort != null)
      {
        _listenerPort = _listenerPort.trim();
      }

      if ((_listenerPort == null) || (_listenerPort.length() == 0))
      {
        _listenerPort = "";
      }

      return null;
    }
    else
    {
      return super.startChild(uri, localName, qName, attributes, chData);
    }
  }

  public void endChild(String uri, 
    String localName, 
    String name, 
    String chData)
  {
    if (localName.equals("ASMDiskString"))
    {
      // The text is split without trimming, so "/dev/a, /dev/b" gives "/dev/a" and " /dev/b".
      _asmDiskStrings = chData.split(",");
      Trace.out(3,                "ASMDiskStrings" +
      _asmDiskStrings);
    }
    else
    {
      super.endChild(uri, localName, name, chData);
    }
  }

  public String[] getASMDiskStrings()
  {
    return _asmDiskStrings;
  }

  public String getPort()
  {
    return _listenerPort;
  }

  protected String runStep(List warnings) throws InvalidConfigurationException
  {
    return ASMOptionsCheck.checkOptions(_nodeList,
                                        _listenerPort,
                                        _asmDiskStrings, _asminstance,
                                        _newOrahome, warnings);
  }

  /**
   * The port validation result gates everything else. A disk-path problem only adds a warning,
   * while an invalid node list throws.
   */
  public static String checkOptions(String[] nodeList, 
  String           listenerPort, 
  String[]         asmDiskStrings,
  ASMInstance      asminstance, OraHome newOrahome, List warnings)
    throws InvalidConfigurationException
  {
      NetConfig netconfig = new NetConfig(nodeList,newOrahome.getHome());             
      
      Trace.out("ListenerPort : "+listenerPort);
      
      // validate the listener port on the nodes
      String returnValue = netconfig.validateNodesAndPorts(listenerPort, asminstance, warnings);
      Trace.out("ValidateNodesAndPorts result : "+returnValue);
      
      // Any result other than SUCCESS from the port check is returned at once, and the disk
      // strings are not examined.
      if(!returnValue.equals(ClusterStep.SUCCESS)){
          return returnValue;
      }
    
    // An empty disk-string array skips the shared-path check and goes straight to SUCCESS.
    if (asmDiskStrings.length > 0)
    {
      Trace.out("ASMDiskStrings length :" + asmDiskStrings.length);

        StringBuffer warnbuf = new StringBuffer(100);

        try
        {
            ClusterUtils.areSharedPaths(asmDiskStrings, nodeList);
        }
        catch (SharedDeviceException sde)
        {
            Trace.out("ASMDiskString check failed, warning are " + sde.getMessage());
            // A SharedDeviceException message becomes a warning instead of a failure, so the step
            // can still return SUCCESS.
            warnbuf.append(sde.getMessage());
        }
        catch (InvalidNodeListException ie)
        {
            Trace.out(ie);
            throw new InvalidConfigurationException(ie);
        }
        
        if (warnbuf.length() > 0)
        {
            warnings.add(warnbuf.toString());
        }
    }
    
    Trace.out("Prechecks for Listener and ASMDiskString string completed");
    return SUCCESS;
  }

  protected String returnValueInXML() throws Exception
  {
    // This check produces no XML payload, only its status string.
    return NO_RETURN_VALUE;
  }
}
