/*
 * Checks the nodes for an ASM conversion. It first runs the cluster-membership and home checks of
 * ClusterCheck, then checks that no clustered ASM instance already runs on any node. It returns
 * the first failure message, or SUCCESS.
 */
package oracle.sysman.assistants.rconfig.engine;

import java.util.List;

import oracle.ops.mgmt.cluster.Version;
import oracle.sysman.assistants.rconfig.util.RConfigResource;
import oracle.sysman.assistants.util.OracleHome;

/**
 * Checks the nodes of the ASM conversion as ClusterCheck does, and that no clustered ASM instance
 * runs on them yet.
 */
public class ASMClusterCheck extends ClusterStep
{
  public ASMClusterCheck(String requestName)
  {
    super(requestName);
  }

  protected String runStep(List warnings) throws InvalidConfigurationException
  {
    return checkCluster(_newOrahome.getOracleHome(), _nodeList, _asminstance);
  }

  public static String checkCluster(OracleHome oracleHome, String[] nodeList, ASMInstance asminstance)
  {
    String result = ClusterCheck.checkCluster(oracleHome, nodeList, null);
    if (result != SUCCESS)
      return result;
    // Each node is probed for an instance named by its position, so the second node in the list is
    // checked for +ASM2. A running instance stops the check with a message that names that node.
    for (int i = 0; i < nodeList.length; i++)
    {
      oracle.ops.mgmt.asm.ASMInstance clustered =
        new oracle.ops.mgmt.asm.ASMInstance("+ASM" + (i + 1), nodeList[i], oracleHome.getHome(), new Version());
      if (clustered.isRunning())
        return RConfigResource.getString("ASM_ALREADY_CLUSTERED", new String[]{ nodeList[i] });
    }
    return SUCCESS;
  }

  protected String returnValueInXML() throws Exception
  {
    return NO_RETURN_VALUE;
  }
}
