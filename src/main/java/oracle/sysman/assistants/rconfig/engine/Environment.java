package oracle.sysman.assistants.rconfig.engine;

import java.util.Arrays;
import java.util.List;

import oracle.ops.mgmt.cluster.Version;
import oracle.sysman.assistants.rconfig.util.RConfigResource;
import oracle.sysman.assistants.util.OsUtilsBase;

/**
 * Checks of the environment the new instances will run in.
 */
public class Environment
{
  /**
   * The new SIDs prefix1..n must not be registered already on the local node, unless the one is
   * the database's own SID.
   */
  public static String validateInstances(String[] nodeList, String newSIDPrefix, DBInstance dbinstance)
  {
    List sids = Arrays.asList(OsUtilsBase.getOsUtils().enumerateSIDs());
    for (int i = 0; i < nodeList.length; i++)
    {
      String sid = newSIDPrefix + (i + 1);
      if (sids.contains(sid) && !sid.equalsIgnoreCase(dbinstance.getSid()))
        return RConfigResource.getString("SID_IN_USE", new String[]{ sid, nodeList[0] });
    }
    return Step.SUCCESS;
  }

  /** A clustered ASM needs clusterware of release 11 or later. */
  public static boolean validateASMVersionForNodes(String localNode)
  {
    String version = new Version().getVersion();
    int dot = version.indexOf('.');
    try
    {
      return Integer.parseInt(dot < 0 ? version : version.substring(0, dot)) >= 11;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }
}
