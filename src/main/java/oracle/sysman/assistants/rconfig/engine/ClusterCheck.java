/*
 * Checks that every node of the conversion belongs to the cluster and has the target home
 * installed. It returns the first failure message, or SUCCESS.
 */
package oracle.sysman.assistants.rconfig.engine;

import java.util.Arrays;
import java.util.List;

import oracle.sysman.assistants.rconfig.util.RConfigResource;
import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.OracleHome;

/**
 * Checks the nodes of the conversion: each is a node of the cluster and has the target home.
 */
public class ClusterCheck extends ClusterStep
{
  public ClusterCheck(String requestName)
  {
    super(requestName);
  }

  protected String runStep(List warnings) throws InvalidConfigurationException
  {
    return checkCluster(_newOrahome.getOracleHome(), _nodeList, _dbinstance);
  }

  public static String checkCluster(OracleHome oracleHome, String[] nodeList, DBInstance dbinstance)
  {
    List clusterNodes = Arrays.asList(ClusterUtils.getInstance().getNodes());
    List homeNodes = Arrays.asList(oracleHome.getNodeNames(null));
    // Membership is checked before the home, so a node outside the cluster reports
    // NODE_NOT_IN_CLUSTER and not HOME_NOT_ON_NODE. An empty node list goes straight to SUCCESS.
    for (int i = 0; i < nodeList.length; i++)
    {
      if (!clusterNodes.contains(nodeList[i]))
        return RConfigResource.getString("NODE_NOT_IN_CLUSTER", new String[]{ nodeList[i] });
      if (!homeNodes.contains(nodeList[i]))
        return RConfigResource.getString("HOME_NOT_ON_NODE", new String[]{ oracleHome.getHome(), nodeList[i] });
    }
    return SUCCESS;
  }

  protected String returnValueInXML() throws Exception
  {
    return NO_RETURN_VALUE;
  }
}
