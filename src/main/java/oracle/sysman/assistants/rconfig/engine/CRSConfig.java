/*
 * Removes, registers and starts the cluster resources of a conversion through the cluster
 * utilities. Each clusterware or ASM exception it catches is traced and rethrown as
 * CRSConfigurationException or CRSStartupException.
 */
package oracle.sysman.assistants.rconfig.engine;

import oracle.ops.mgmt.asm.ASMInstanceException;
import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.util.ClusterDatabaseUtils;

/**
 * Registers the cluster database and its instances, or the clustered ASM instances, with the
 * clusterware, and starts them.
 */
public class CRSConfig
{
  /** Removes the cluster database and its instances left by an earlier run, if any. */
  public static void destroyRAC(RAC rac) throws CRSConfigurationException
  {
    try
    {
      rac.getClusterDatabaseUtils().removeDatabase();
    }
    catch (ClusterException e)
    {
      Trace.out(e);
      throw new CRSConfigurationException(e);
    }
  }

  public static void createRAC(RAC rac) throws CRSConfigurationException
  {
    String home = rac.getOraHome().getHome();
    String[] instances = rac.getInstanceNames();
    String[] nodes = rac.getNodeList();
    try
    {
      // A clustered ASM is registered instance by instance. A database is first registered as a
      // whole with its spfile location, and then each of its instances is registered. Instance i
      // is placed on node i, so the node list needs at least as many entries as there are instance
      // names.
      if (rac instanceof RACASM)
      {
        for (int i = 0; i < instances.length; i++)
          new oracle.ops.mgmt.asm.ASMInstance(instances[i], nodes[i], home, new Version()).create();
      }
      else
      {
        ClusterDatabaseUtils cdbUtils = rac.getClusterDatabaseUtils();
        cdbUtils.createDatabase(home, rac.getSPFileLocation());
        for (int i = 0; i < instances.length; i++)
          cdbUtils.createInstance(instances[i], nodes[i], home);
      }
    }
    catch (ClusterException e)
    {
      Trace.out(e);
      throw new CRSConfigurationException(e);
    }
    catch (ASMInstanceException e)
    {
      Trace.out(e);
      throw new CRSConfigurationException(e);
    }
  }

  public static void startRAC(RAC rac, Storage storage) throws CRSStartupException
  {
    try
    {
      // The database resource is started as a whole through the cluster utilities, not instance by
      // instance.
      rac.getClusterDatabaseUtils().startDatabase();
    }
    catch (ClusterException e)
    {
      Trace.out(e);
      throw new CRSStartupException(e);
    }
  }

  public static void startRAC(RACASM rac) throws CRSStartupException
  {
    String home = rac.getOraHome().getHome();
    String[] instances = rac.getInstanceNames();
    String[] nodes = rac.getNodeList();
    try
    {
      // Starts the ASM instances one at a time in list order. The first failure ends the loop, and
      // the later instances are left unstarted.
      for (int i = 0; i < instances.length; i++)
        new oracle.ops.mgmt.asm.ASMInstance(instances[i], nodes[i], home, new Version()).start();
    }
    catch (ASMInstanceException e)
    {
      Trace.out(e);
      throw new CRSStartupException(e);
    }
  }
}
