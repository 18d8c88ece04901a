package oracle.sysman.assistants.rconfig.engine;

import java.util.ArrayList;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.rconfig.parser.ConfigElement;
import oracle.sysman.assistants.rconfig.util.RConfigResource;

import org.xml.sax.Attributes;

public abstract class ClusterStep extends Step
{
  public ClusterStep(String requestName)
  {
    super(requestName);
  }

  /**
   * NodeList resets _nodes and returns this, so Node children come back here. Each Node takes its
   * name from attribute 0 and an optional instance from attribute 1.
   */
  public ConfigElement startChild(String uri, 
    String      localName, 
    String      qName, 
    Attributes  attributes, 
    String      chData)
  {
    if (localName.equals("NodeList"))
    {
      _isParsed = true;
      _nodes    = new ArrayList();
      return this;

    }
    else if (localName.equals("Node"))
    {
      _isParsed = true;

      String instance = null;
      if (attributes.getValue(1) != null)
      {
        instance = attributes.getValue(1).trim();
      }

      // The name is mandatory: attribute 0 is trimmed without a null check.
      String name = attributes.getValue(0).trim();

      _nodes.add(new Node(name, instance));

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
    Trace.out("Calling endChild for ClusterStep");
    // _nodeList is rebuilt in _nodes order, using non-qualified names.
    if (localName.equals("NodeList"))
    {
      Trace.out("Nodes.length=" + _nodes.size());
      _nodeList = new String[_nodes.size()];
      for (int i = 0; i < _nodes.size(); i++)
      {
        // Get node list as string array
        String nodeName = (((Node)_nodes.get(i)).getNonQualifiedName());
        _nodeList[i] = nodeName;
      }
    }
    else
    {
      super.endChild(uri, localName, name, chData);
    }
  }

  /**
   * Applies only to ConvertToRAC and ConvertToClusteredASM. The list must be non-empty and contain
   * the local node, which ends up first in both _nodes and _nodeList. Other requests are not
   * checked.
   */
  protected void checkNodeList() throws InvalidConfigurationException
  {
    if (_requestName.equals("ConvertToRAC")|| _requestName.equals("ConvertToClusteredASM"))
    {
      // NOTE: 
      // first make sure that the localNode is there in the NodeList 
      // Second make sure that the localnode is the first HOST in the HostItemList

      if (_nodes.size() == 0)
      {
        throw new InvalidConfigurationException("EMPTY_NODELIST");
      }

      // 1. Find the index of the local node ....
      int localNodeIndex = -1;

      for (int i = 0; i < _nodes.size(); i++)
      {
        if ((((Node) _nodes.get(i)).getNonQualifiedName()).equals(_localNode))
        {
          localNodeIndex = i;
          break;
        }
      }

      Trace.out("Index of localNode in HostItemlist=" + localNodeIndex);

      if (localNodeIndex == -1)
      {
        throw new InvalidConfigurationException(RConfigResource.getString(
            "LOCALNODE_NOT_PRESENT", new String[]{_localNode}));
      }

      // Moving rather than swapping keeps the other nodes' order, e.g. [b, a, c] with local node a
      // becomes [a, b, c].
      if (localNodeIndex > 0)
      {
        // scrap it from there and keep on first .
        _nodes.add(0, _nodes.remove(localNodeIndex));

        // now construct the host list again
        _nodeList = new String[_nodes.size()];

        for (int i = 0; i < _nodes.size(); i++)
        {
          // Get host list as string array
          String nodeName = (((Node)_nodes.get(i)).getNonQualifiedName());
          _nodeList[i] = nodeName;
        }

      }

      // 2. verify that the localNode is the first node in the  list ...
      String nodeName = (((Node) _nodes.get(0)).getNonQualifiedName());
      if (!_localNode.equals(nodeName))
      {
        throw new InvalidConfigurationException(RConfigResource.getString(
            "LOCALNODE_FIRST", new String[]{_localNode}));
      }
    
    }
  }
}
