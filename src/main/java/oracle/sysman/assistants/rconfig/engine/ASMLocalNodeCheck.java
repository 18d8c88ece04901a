/*
 * Runs the local-node precheck and builds this step's XML result. checkLocalNode tests, in order,
 * that a cluster exists, that the Oracle home is cluster-installed and that the ASM version check
 * passes for the local node. When an ASM instance is configured, it then checks that instance's
 * state and looks for databases connected through it. It returns SUCCESS or the message of the
 * first failed check. returnValueInXML fills the OUI and clusterware node-name lists once, then
 * writes per-node install status and the ASM discovery string.
 */
package oracle.sysman.assistants.rconfig.engine;

import java.util.Arrays;
import java.util.List;

import oracle.ops.mgmt.asm.ASMConfigurationException;
import oracle.ops.mgmt.asm.ASMInstanceException;
import oracle.ops.mgmt.asm.ASMInstanceNotExistException;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.rconfig.util.RConfigResource;
import oracle.sysman.assistants.rconfig.util.XMLHelper;
import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.OracleHome;
import oracle.sysman.assistants.util.sqlEngine.SQLEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;

public class ASMLocalNodeCheck extends ClusterStep
{
  private List _ouiList;
  private List _crsList;

  public ASMLocalNodeCheck(String requestName)
  {
    super(requestName);
  }

  protected String runStep(List warnings) throws InvalidConfigurationException
  {
    // Passes this step's home, ASM instance and local node to the public static check, so that
    // check can also be called without a step object.
    return ASMLocalNodeCheck.checkLocalNode(_newOrahome.getOracleHome(),
      _asminstance, _localNode, warnings);
  }

  /**
   * A failed check is reported by returning a resource message rather than SUCCESS; only
   * SQL-fatal, ASM configuration and unexpected exceptions are wrapped in
   * InvalidConfigurationException.
   */
  public static String checkLocalNode(OracleHome oracle_home, ASMInstance asminstance, String localNode, List warnings)
    throws InvalidConfigurationException
  {
    try
    {
      Trace.out("Performing ASMLocalNodeCheck");
      ClusterUtils    c_util      = ClusterUtils.getInstance();

      // 1. check if it is a cluster
      if (!c_util.isCluster())
      {
        return RConfigResource.getString("CLUSTER_NOT_CONFIGURED");
      }
      // 2. check if the Oracle home is RAC enabled
      if (!oracle_home.isClusterInstalled(null))
      {
        return RConfigResource.getString("DB_HOME_NOT_RAC_ENABLED");
      }

      // 3. check the ASM version on the nodes
      
      if (!Environment.validateASMVersionForNodes(localNode))
      {
        return RConfigResource.getString("CRS_11_VERSION_CHECK_FAILED");
      }

      // 4. check ASM  - if not then return
      if (asminstance != null)
      {
        // asminstance exist 
        // so check if it is running or not.
        oracle.sysman.assistants.util.asm.ASMInstance.destroy();

        // The instance is built from a Context that wraps the configured ASM instance. The
        // validateASM code picks the outcome: 2 and 8 return their messages and 4 continues. Any
        // other code is only traced, and the dependency query below still runs.
        oracle.sysman.assistants.util.asm.ASMInstance asm =
          oracle.sysman.assistants.util.asm.ASMInstance.getInstance(new Context(
          asminstance));
        switch (asm.validateASM())
        {
          case 2:
            return RConfigResource.getString("ASM_INSTANCE_NOT_ENABLED");

          case 4:
            {
              Trace.out("ASM is present and running ");
              break;

            }
          case 8:
            return RConfigResource.getString("ASM_INSTANCE_NOT_RUNNING");

          default:
            Trace.out("Encountered CSS Problem ...");
            break;
        }

        SQLEngine sqlEngine = asm.getSQLEngine();
        // Lists each distinct DB_NAME of a CONNECTED ASM client, leaving out rows whose
        // INSTANCE_NAME matches the instance name in v$instance.
        String[]  dependentDBList =
          sqlEngine.executeQuery("select unique(DB_NAME) from gv$asm_client where status='CONNECTED' and INSTANCE_NAME not in (select INSTANCE_NAME  from v$instance);");

        Trace.out("Number of databases which are dependent on this ASM=" +
          dependentDBList.length);

        // Any dependent database fails the check. For example, ["ORCL"] gives the singular message
        // and ["A","B"] gives the plural one with both names joined.
        if (dependentDBList.length > 0)
        {
          String dbListStr =
            InstanceManagement.convertStringArrayToString(dependentDBList);

          if (dependentDBList.length == 1)
          {
            Trace.out(RConfigResource.getString("DEPENDENT_DATABASE_RUNNING",
                new String[]{dbListStr}));

            return RConfigResource.getString("DEPENDENT_DATABASE_RUNNING",
                                             new String[]
              {dbListStr});
          }
          
          Trace.out(RConfigResource.getString("DEPENDENT_DATABASES_RUNNING",
              new String[]{dbListStr}));

          return RConfigResource.getString("DEPENDENT_DATABASES_RUNNING",
                                           new String[]{dbListStr});
        }

      }
      // Reached when no ASM instance was supplied, or when it validated and no other database is
      // connected to it.
      return SUCCESS;
    }
    catch (SQLFatalErrorException se)
    {
      Trace.out("Encountered SQLFatalErrorException::" + se.getMessage());
      Trace.out(se);

      throw new InvalidConfigurationException(se);
    }
    catch (ASMInstanceNotExistException ae)
    {
      // The not-exist exception and the general ASM instance exception both map to the same
      // returned message instead of aborting.
      Trace.out(ae);
      return RConfigResource.getString("ASM_INSTANCE_NOT_EXIST");
    }
    catch (ASMInstanceException ae)
    {
      Trace.out(ae);
      return RConfigResource.getString("ASM_INSTANCE_NOT_EXIST");
    }
    catch (ASMConfigurationException ae)
    {
      Trace.out(ae);
      throw new InvalidConfigurationException(ae);

    }
    catch (Exception e)
    {
      Trace.out(e);

      throw new InvalidConfigurationException(e);
    }
  }

  protected String returnValueInXML() throws Exception
  {
    // The lists are cached in fields. If either one is null, both are rebuilt: OUI names from the
    // home and clusterware names from ClusterUtils.
    if ((_ouiList == null) || (_crsList == null))
    {
      String[] ouiNodeNames = _newOrahome.getOracleHome().getNodeNames(null);
      _ouiList = Arrays.asList(ouiNodeNames);
    
      Trace.out(3,                "OUI Node List Length=" +
      _ouiList.size());

      String[] crsNodeNames = ClusterUtils.getInstance().getNodes();      
      _crsList = Arrays.asList(crsNodeNames);      
    }

    return retValForConvert();
  }

  private String retValForConvert() throws Exception
  {
    // The method depends on returnValueInXML having filled _ouiList and _crsList, because
    // appendSoftwareInstalled reads both.
    StringBuffer buf = new StringBuffer(8192);

    buf.append("        " + XMLHelper.createStartNode("NodeList"));
    Trace.out(3, "Nodelist length=" + _nodeList.length);
    Trace.out(3, "Nodes length=" + _nodes.size());

    for (int n = 0; n < _nodes.size(); n++)
    {
      Node node = (Node) _nodes.get(n);

      buf.append("        " +
        XMLHelper.createStartNode("Node", "name", node.getQualifiedName()));

      appendSoftwareInstalled(buf, node);
      buf.append("\n        " + XMLHelper.createEndNode("Node"));
    }
    
    buf.append("        " + XMLHelper.createEndNode("NodeList"));

    // The discovery string comes from the ASM instance for this step's Context, queried after the
    // node list is closed.
    oracle.sysman.assistants.util.asm.ASMInstance asm =
      oracle.sysman.assistants.util.asm.ASMInstance.getInstance(new Context(_asminstance));
    appendDiscoveryString(buf, asm);

    return buf.toString();
  }
    
  private void appendSoftwareInstalled(StringBuffer buf, Node node) throws Exception
  {
    // A node counts as installed only when its non-qualified name is in both lists. For example, a
    // node that is in the OUI list but missing from the clusterware list gets "Software Not
    // Installed".
    boolean bRAC = _ouiList.contains(node.getNonQualifiedName());
    boolean bCRS = _crsList.contains(node.getNonQualifiedName());

    if (bRAC && bCRS)
    {
        buf.append("         Software Installed");
    }
    else
    {
        buf.append("         Software Not Installed");
    }

    return;
  }

  private void appendDiscoveryString(StringBuffer buf, oracle.sysman.assistants.util.asm.ASMInstance asm) throws Exception
  {
    SQLEngine sqlEngine   = asm.getSQLEngine();
    String[]  discoveryStrings =
      sqlEngine.executeQuery("select value from v$parameter where name='asm_diskstring'");

    Trace.out("DiscoveryStrings=" + discoveryStrings.length);
    // The empty attribute is "yes" only when the query returns no rows. Otherwise each returned
    // value is appended and separated by ", ".
    String isEmpty="no";

    if ( discoveryStrings.length == 0)
    {
      isEmpty="yes";
    }

    buf.append("        " + XMLHelper.createStartNode("DiscoveryString", "empty", isEmpty));

    if ( discoveryStrings.length > 0)
    {    
      for (int i = 0; i < discoveryStrings.length; ++i)
      {
        Trace.out("DiscoveryString[ " + i + " ] : " + discoveryStrings[i]);
        buf.append("        " + discoveryStrings[i]);

        if (i != discoveryStrings.length - 1)
        {
          buf.append(", ");
        }
        
      }
    }
    else
    {
      buf.append("\n        No Discovery String found for this ASM");
    }

    buf.append(XMLHelper.createEndNode("DiscoveryString"));

    return;
  }
}
