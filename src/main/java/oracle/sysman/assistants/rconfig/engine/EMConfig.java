/*
 * Registers monitoring targets with the agent of the given home. It adds one cluster-level target,
 * then one target per instance carrying its SID, node, cluster name, home and the cluster target
 * as its parent. Database and ASM differ only in the target types and in how the cluster target is
 * named.
 */
package oracle.sysman.assistants.rconfig.engine;

import java.io.IOException;

import oracle.sysman.assistants.util.GridAgent;

/**
 * Hands the management agent in the agent home the targets of the converted database or ASM:
 * the cluster target and one target per instance, each with its node, the cluster and the home.
 */
public class EMConfig
{
  public static void createTargets(RAC rac, String agentHome, String clusterName)
    throws InvalidConfigurationException
  {
    addTargets(rac, agentHome, clusterName, "cluster_database", rac.getDBUniqueName(), "database_instance");
  }

  public static void createASMTargets(RACASM rac, String agentHome, String clusterName)
    throws InvalidConfigurationException
  {
    // The ASM cluster target is the unique ASM name joined to the cluster name, so +ASM in cluster
    // crs1 gives +ASM_crs1.
    addTargets(rac, agentHome, clusterName, "asm_cluster",
               rac.getNewASMInstance().getASMUniqueName() + "_" + clusterName, "asm_instance");
  }

  private static void addTargets(RAC rac, String agentHome, String clusterName, String clusterType,
                                 String clusterTarget, String instanceType)
    throws InvalidConfigurationException
  {
    if (agentHome == null || clusterName == null)
      throw new InvalidConfigurationException("Agent_Home and ClusterName are needed for the agent targets");
    String home = rac.getOraHome().getHome();
    String[] instances = rac.getInstanceNames();
    String[] nodes = rac.getNodeList();
    try
    {
      GridAgent agent = new GridAgent(agentHome);
      agent.addTarget(clusterType, clusterTarget,
                      new String[][]{ { "ClusterName", clusterName }, { "OracleHome", home } });
      // Each instance target appends the SID to the cluster target name, for example
      // +ASM_crs1_+ASM1, and instance i is paired with node i.
      for (int i = 0; i < instances.length; i++)
        agent.addTarget(instanceType, clusterTarget + "_" + instances[i],
                        new String[][]{ { "SID", instances[i] }, { "Machine", nodes[i] },
                                        { "ClusterName", clusterName }, { "OracleHome", home },
                                        { "Parent", clusterTarget } });
    }
    catch (IOException e)
    {
      throw new InvalidConfigurationException(e);
    }
  }
}
