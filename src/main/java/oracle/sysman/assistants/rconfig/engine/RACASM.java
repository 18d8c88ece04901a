package oracle.sysman.assistants.rconfig.engine;

import java.util.ArrayList;

import oracle.sysman.assistants.util.ClusterDatabaseUtils;
import oracle.sysman.assistants.util.InstanceAccessException;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;

/**
 * The clustered ASM: the single-instance ASM being converted and the new instances +ASM1..n,
 * one per node.
 */
public class RACASM extends RAC
{
  private ASMInstance _existingASMInstance;
  private ASMInstance _newASMInstance;

  public RACASM(ASMInstance existingAsmInstance, String sidPrefix, OraHome orahome, ArrayList nodes)
    throws CloneNotSupportedException, InstanceAccessException
  {
    _nodes = nodes;
    _racOrahome = orahome;
    _existingASMInstance = existingAsmInstance;

    assignInstancesToNodes(sidPrefix);

    try
    {
      _existingASMInstance.initialize();
    }
    catch (SQLFatalErrorException e)
    {
      throw new InstanceAccessException(e.getMessage());
    }

    // The new local instance shares the properties of the existing one, with its own SID and home.
    _newASMInstance = (ASMInstance) _existingASMInstance.clone();
    _newASMInstance.setName(getLocalInstanceName());
    _newASMInstance.setOraHome(_racOrahome);
  }

  public ASMInstance getExistingASMInstance()
  {
    return _existingASMInstance;
  }

  public ASMInstance getNewASMInstance()
  {
    return _newASMInstance;
  }

  /** The instance number (1..n) of the instance on the node, or null for a node not in the list. */
  public String getInstanceNumber(String node)
  {
    for (int i = 0; i < _nodelist.length; i++)
    {
      if (_nodelist[i].equals(node))
        return String.valueOf(i + 1);
    }
    return null;
  }

  public ClusterDatabaseUtils getClusterDatabaseUtils()
  {
    if (_clusterDatabaseUtils == null)
      _clusterDatabaseUtils = new ClusterDatabaseUtils(_newASMInstance.getASMUniqueName(), getClusterUtils());
    return _clusterDatabaseUtils;
  }

  public boolean inPlaceConv()
  {
    return _existingASMInstance.getOraHome().getHome().equals(_racOrahome.getHome());
  }
}
