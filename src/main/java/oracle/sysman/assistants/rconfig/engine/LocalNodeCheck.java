package oracle.sysman.assistants.rconfig.engine;

import java.util.Arrays;
import java.util.List;

import oracle.sysman.assistants.rconfig.util.RConfigResource;
import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.OracleHome;

/**
 * Checks that the conversion runs on the node of the single-instance database: the node is a
 * cluster node, the target home is a cluster home, and the database is not a cluster database yet.
 */
public class LocalNodeCheck extends ClusterStep
{
  public LocalNodeCheck(String requestName)
  {
    super(requestName);
  }

  protected String runStep(List warnings) throws InvalidConfigurationException
  {
    return checkLocalNode(_newOrahome.getOracleHome(), _dbinstance, _asminstance, _localNode);
  }

  public static String checkLocalNode(OracleHome oracleHome, DBInstance dbinstance, ASMInstance asminstance,
                                      String localNode)
  {
    ClusterUtils clusterUtils = ClusterUtils.getInstance();
    if (!clusterUtils.isCluster())
      return RConfigResource.getString("CLUSTER_NOT_CONFIGURED");
    if (!Arrays.asList(clusterUtils.getNodes()).contains(localNode))
      return RConfigResource.getString("NODE_NOT_IN_CLUSTER", new String[]{ localNode });
    if (!oracleHome.isClusterInstalled(null))
      return RConfigResource.getString("DB_HOME_NOT_RAC_ENABLED");
    if (dbinstance.isCluster())
      return RConfigResource.getString("DB_ALREADY_CLUSTER");
    return SUCCESS;
  }

  protected String returnValueInXML() throws Exception
  {
    return NO_RETURN_VALUE;
  }
}
