/*
 * Converts an ASM setup into clustered ASM instances across a node list. It is driven by an XML
 * configuration parser. startChild and endChild capture the agent home and cluster name, and pass
 * other elements to the base step and then to an options check. runStep may run local, cluster and
 * options prechecks, then builds a RACASM object and applies a fixed sequence of instance,
 * registry, listener, CRS and storage changes. cleanup stops and removes partially created
 * instances and restarts the ASM under the old home. The return-value methods read the instance
 * names from the RACASM object that runStep creates.
 */
package oracle.sysman.assistants.rconfig.engine;

import java.util.List;

import oracle.ops.mgmt.asm.ASMInstanceException;
import oracle.ops.mgmt.asm.ASMInstanceMode;
import oracle.ops.mgmt.asm.ASMInstanceNotRunningException;
import oracle.ops.mgmt.asm.ASMInstanceRunningException;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.database.Credentials;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.rconfig.parser.ConfigElement;
import oracle.sysman.assistants.rconfig.util.Log;
import oracle.sysman.assistants.rconfig.util.RConfigResource;
import oracle.sysman.assistants.rconfig.util.XMLHelper;
import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.InstanceAccessException;
import oracle.sysman.assistants.util.InstanceEntryManagerOPS;
import oracle.sysman.assistants.util.InstanceEntryManipulatorOPS;
import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.OsUtilsBaseOPS;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.step.StepSQLInterface;

import org.xml.sax.Attributes;

public class ConvertASM extends ClusterStep
{
   /**
    * _optionsCheck is the fallback parser for child elements the base step does not claim, and it
    * later supplies the port and disk strings that runStep uses.
    */
   private ASMOptionsCheck        _optionsCheck    = new ASMOptionsCheck("ConvertToClusteredASM");
   private ASMLocalNodeCheck      _localnodeCheck  = new ASMLocalNodeCheck("ConvertToClusteredASM");
   private ASMClusterCheck        _clusterCheck    = new ASMClusterCheck("ConvertToClusteredASM");
   /**
    * Holds the trimmed upper-case precheck flag: "YES" checks and then converts, "ONLY" checks and
    * stops, and any other value skips the checks entirely.
    */
   private String                 _doPrechecks;
   /**
    * Assigned only in runStep once the prechecks pass and the node list is non-empty; the
    * return-value methods dereference it, so they depend on a completed conversion run.
    */
   private RACASM                 _rac;
   private String                 _agentHome;
   private String                 _clusterName;

   public ConvertASM(String convertWithCheck)
   {
      super("ConvertToClusteredASM");
      // A null argument throws NullPointerException here; normalising once lets every later
      // comparison ignore surrounding spaces in the configured value.
      _doPrechecks = convertWithCheck.trim().toUpperCase();
      Trace.out("doPrechecks=" + _doPrechecks);
   }

   public ConfigElement startChild(String uri, String localName, String qName, Attributes attributes,
                                   String chData)
   {
      ConfigElement ret;

      // Reset for every element so that a flag set while parsing an earlier element does not mark
      // this one as handled.
      _isParsed = false;

      // Agent_Home and ClusterName are claimed here by returning this, so their character data
      // reaches endChild below instead of the base step or the options check.
      if (localName.equals("Agent_Home"))
      {
         _isParsed = true;
         return this;
      }

      if (localName.equals("ClusterName"))
      {
         _isParsed = true;
         return this;
      }

      ret = super.startChild(uri, localName, qName, attributes, chData);

      // Only when the base step leaves _isParsed false does the options check get the element,
      // after its own parsed flag is cleared.
      if (!_isParsed)
      {
         _optionsCheck.setParsed(false);
         ret = _optionsCheck.startChild(uri, localName, qName, attributes, chData);
      }

      return ret;
   }

   public void endChild(String uri, String localName, String name, String chData)
   {
      // The base class sees every end tag first; the two fields stay null if their elements never
      // appear, which matters only on the GRIDCONTROL path in runStep.
      super.endChild(uri, localName, name, chData);

      if (localName.equals("Agent_Home"))
      {
         _agentHome = chData;
      }

      if (localName.equals("ClusterName"))
      {
         _clusterName = chData;
      }

   }

   /**
    * Returns the first non-SUCCESS result of a precheck unchanged. Otherwise it performs the
    * conversion and returns SUCCESS. Any checked failure during conversion is rethrown as
    * InvalidConfigurationException, leaving whatever was already created in place.
    */
   protected String runStep(List warnings) throws InvalidConfigurationException
   {
      String result;
      String[] asmDiskStrings = _optionsCheck.getASMDiskStrings();
      String port = _optionsCheck.getPort();

      // If doPrecheck is yes/only then perform the check.
      if (_doPrechecks.equalsIgnoreCase("YES") || _doPrechecks.equalsIgnoreCase("ONLY"))
      {
         // Print to result panel that prechecks are being performed.
         Log.printResult(RConfigResource.getString("PROCESSING_PRECHECKS"));
         // The three checks run in sequence, and the first one that does not return SUCCESS ends
         // the step before any later check or any configuration runs.
         result = ASMLocalNodeCheck.checkLocalNode(_newOrahome.getOracleHome(), _asminstance,
                                                   _localNode, warnings);
         if (result != Step.SUCCESS) { return result; }
         // Do the cluster check
         result = ASMClusterCheck.checkCluster(_newOrahome.getOracleHome(), _nodeList, _asminstance);
         if (result != Step.SUCCESS) { return result; }
         // Do the options check too
         result = ASMOptionsCheck.checkOptions(_nodeList, port, asmDiskStrings, _asminstance,
                                               _newOrahome, warnings);
         if (result != Step.SUCCESS) { return result; }
         // If do_precheck flag was Only, then return success without configuration.
         if (_doPrechecks.equalsIgnoreCase("ONLY")) { return result; }
      }

      /*
       * We haven't created anything yet, no point in cleaning if our first step fails.
       */

      try
      {
         /*
          * Nodes is a list of all the nodes that we are converting
          */
         if (_nodes.size() == 0) throw new InvalidConfigurationException(
                                                                         "NodeList should atleast have one node");

         // create the RACASM object.
         _rac = new RACASM(_asminstance, "+ASM", _newOrahome, _nodes);

         //create a pfile from spfile if nonshared spfile is used.
         Trace.out("Creating a pfile from the spfile when nonshared spfile is used");
         // Startup and password files are written before the instances are added, and CRS
         // resources are created only after instances, trace files, registry entries and listeners
         // exist.
         InstanceManagement.createASMPFile(_rac);

         Log.printResult(RConfigResource.getString("CREATE_PWD_FILES"));
         InstanceManagement.createPasswordFiles(_rac);

         Log.printResult(RConfigResource.getString("CREATING_STARTUP_FILE"));
         InstanceManagement.createASMSPFile(_rac);

         Log.printResult(RConfigResource.getString("ADD_ASM_INSTANCES"));
         InstanceManagement.createASMInstances(_rac);

         Log.printResult(RConfigResource.getString("ADD_TRACE_FILES"));
         StorageManagement.createTraceFiles(_rac);

         if (OsUtilsBase.isUnix())
            Log.printResult(RConfigResource.getString("UPDATE_ORATAB"));
         else
            Log.printResult(RConfigResource.getString("UPDATE_REGISTRY"));
         // Existing SID entries are deleted before the new ones are added, so the registry
         // reflects only this run's instances.
         InstanceManagement.deleteSidsFromRegistry(_rac);
         InstanceManagement.addSidsToRegistry(_rac);

         Log.printResult(RConfigResource.getString("CONFIGURE_LISTENERS"));
         NetConfig.createListeners(_rac, port);

         Log.printResult(RConfigResource.getString("ADD_NET_SERVICES"));
         NetConfig.updateListenerResources(_rac);

         Log.printResult(RConfigResource.getString("CONFIGURE_CRS_RESOURCE"));
         CRSConfig.createRAC(_rac);
         Log.printResult(RConfigResource.getString("START_CLUSTER_ASM"));
         // The clustered instances are started before the single-instance entry is removed and
         // before the disk string is updated and the disk groups are mounted.
         CRSConfig.startRAC(_rac);

         // Remove the SI ASM entry before updating asm disk string and diskgroups.
         Trace.out("Removing SI ASM entry from the registry");
         InstanceManagement.deleteSIASMSidFromRegistry(_rac);

         Trace.out("Updating the ASMDiskString parameter");
         StorageManagement.updateDiskString(_rac, asmDiskStrings);

         Log.printResult(RConfigResource.getString("MOUNT_DISKGROUPS"));
         StorageManagement.mountAllDiskGroups(_rac);

         // EM targets are created only for the GRIDCONTROL requester, using the agent home and
         // cluster name captured during parsing.
         if (_requester.equals("GRIDCONTROL"))
         {
            Log.printResult(RConfigResource.getString("CONFIGURE_EM_ASM"));
            EMConfig.createASMTargets(_rac, _agentHome, _clusterName);
         }
      }
      catch (java.lang.CloneNotSupportedException e)
      {
         Trace.out(e);
         throw new InvalidConfigurationException(e);
      }
      catch (InstanceAccessException e)
      {
         Trace.out(e);
         throw new InvalidConfigurationException(e);
      }
      catch (StorageCreationException e)
      {
         Trace.out(e);
         throw new InvalidConfigurationException(e);
      }
      catch (InstanceCreationException e)
      {
         Trace.out(e);
         throw new InvalidConfigurationException(e);
      }
      catch (ListenerCreationException e)
      {
         Trace.out(e);
         throw new InvalidConfigurationException(e);
      }
      catch (CRSConfigurationException e)
      {
         Trace.out(e);
         throw new InvalidConfigurationException(e);
      }
      catch (PasswordCreationException e)
      {
         Trace.out(e);
         throw new InvalidConfigurationException(e);
      }
      catch (CRSStartupException e)
      {
         Trace.out(e);
         throw new InvalidConfigurationException(e);
      }

      // On success the precheck warnings are discarded so they are not reported after a completed
      // conversion.
      warnings.clear();
      return Step.SUCCESS;
   }

   /**
    * Each phase below has its own try block, so a failure in one phase is traced and the next
    * phase still runs. The only exception that leaves this method is the one raised when clustered
    * ASM is found running.
    */
   void cleanup() throws InvalidConfigurationException
   {
      /**
       * Fails if the clustered ASM is already present and running; otherwise stops and removes
       * partially created RAC ASM instances and restarts the SI ASM.
       */
      Trace.out("Inside cleanup...");
      try
      {
         // The probe targets "+ASM1" in the new home across _nodeList, with OPS enabled and the
         // SYSDBA password taken from the existing instance credentials.
         Instance racASMInstance = new Instance("+ASM1", _newOrahome, "ASMInstance",
                                                _asminstance.getCredentials());
         Context ctx = new Context(racASMInstance, _nodeList);
         ctx.getCommonAttributes().setOPS(true);
         ctx.getCommonAttributes().getOPSAttributes().setRemoteNodeNames();
         ctx.getCommonAttributes().setPassword(CommonAttributes.SYSDBA_USER_NAME,
                                               _asminstance.getCredentials().getPassword());

         // The static destroy runs before getInstance(ctx) obtains the instance that is validated
         // below.
         oracle.sysman.assistants.util.asm.ASMInstance.destroy();
         oracle.sysman.assistants.util.asm.ASMInstance racASM = oracle.sysman.assistants.util.asm.ASMInstance
                  .getInstance(ctx);
         int asmStatVal = racASM.validateASM();
         switch (asmStatVal)
         {
            // status 4: ASM is up and running
            case 4:
               Trace.out("ASM is present and running inthis cluster");
               throw new InvalidConfigurationException(RConfigResource.getString("CLUSTER_CREATED"));

            // Every status other than 4 lets cleanup continue with the removal phases.
            default:
               Trace.out("ASM is not present");
               break;
         }
      }
      catch (InvalidConfigurationException ex)
      {
         Trace.out(ex);
         throw ex;
      }
      catch (Exception e)
      {
         Trace.out(e);
         /**
          * Not a big deal at this stage.
          */
      }

      Trace.out("Cleaning the CRS resource of previous run RAC ASM");
      String sid = null;
      String node = null;
      // The empty credentials and the mode object are shared by every stop call in the loop.
      Credentials creds = new Credentials();
      ASMInstanceMode asmInstanceMode = new ASMInstanceMode(false);
      try
      {
         // Node i is paired with SID "+ASM" + (i + 1) and with _nodeList[i], so the third node
         // gets "+ASM3". This needs _nodeList to be at least as long as _nodes; otherwise the
         // index error lands in the outer catch and ends the loop.
         for (int i = 0; i < _nodes.size(); i++)
         {
            sid = "+ASM" + (i + 1);
            node = _nodeList[i];

            Trace.out("Sid " + sid);
            Trace.out("Node " + node);
            Trace.out("NewOrahome:" + _newOrahome.getHome());

            //create the old-style clusterware sid for the instance
            oracle.ops.mgmt.asm.ASMInstance asmInstance=new oracle.ops.mgmt.asm.ASMInstance(sid,node,_newOrahome.getHome(), new Version() );

            // stop this instance if running
         try
         {
            try
            {
               // A not-running instance is acceptable; any other stop failure is traced and falls
               // through to the retry check.
               Trace.out("Stopping instance " + sid + " in node " + node);
               asmInstance.stop(asmInstanceMode, creds);
               Trace.out("Stopped instance " + sid + " in node " + node);
            }
            catch (ASMInstanceNotRunningException notRunningException)
            {
                  Trace.out("ASM instance not running, OK to remove, Instance "
                                + sid);
               }
               catch (ASMInstanceException privException)
               {
               Trace.out("Failue to stop ASM instance " + sid);
               Trace.out("ASM stop attempt failed first time with following issue:");
                  Trace.out(privException);
               }

            // retry the stop if the instance is still running
               if (asmInstance.isRunning())
            {
               Trace.out("ASM stop attempt failed first time. Stopping again.");
               try
               {
                  asmInstance.stop(asmInstanceMode, creds);
                  Trace.out("Successfully stopped ASM in second attempt");
               }
               catch (ASMInstanceNotRunningException notRunningException)
               {
                  // NO-OP instance should be already down
               }
               catch (ASMInstanceException privException)
               {
                  Trace.out("ASM stop attempt failed first time with following issue: ");
                  Trace.out(privException);
               }
            }
            else Trace.out("Successfully stopped ASM instance " + sid + " on node:"
                           + node);

            // Running-instance and other ASM errors from removal are caught per node, so the loop
            // moves on to the next SID.
            asmInstance.remove(true);

            Trace.out("Successfully removed ASM instance " + sid + " on node:"
                                + node);
         }
         catch (ASMInstanceRunningException e)
         {
            // NO-OP
            Trace.out("NO-OP:"+e);
         }
         catch (ASMInstanceException iex)
         {
                  Trace.out(iex);
               }

         }
      }
      catch (Exception e)
      {
         //NO_OP
         Trace.out(e);
      }

      Trace.out("Cleaning the RAC ASM SID from oratab/registry");
      try
      {
         // get the instance entrty manipulator for this platform
         String home = _newOrahome.getHome();
         ClusterUtils clUtil=ClusterUtils.getInstance();
         // create an instanceEntryManpulatorObjOPS for Unix or Win
         InstanceEntryManipulatorOPS instanceEntryObjOPS = InstanceEntryManagerOPS.getInstanceEntryManipulator(home, clUtil.isShared(_newOrahome.getHome(),_nodeList));

         // remove the oratab/registry entries, password files and ifiles of the +ASM instances.
         for (int i = 0; i < _nodes.size(); i++)
         {
            // For each node, the SID is removed from the oratab or registry and from that node's
            // registry, then its password file and ifile are deleted. The first exception skips
            // the remaining nodes.
            Node racNode = (Node) _nodes.get(i);
            String racASMSid = "+ASM" + (i + 1);
            Trace.out("deleting sid=" + racASMSid +" from registry of node=" + racNode.getNonQualifiedName());
            instanceEntryObjOPS.removeEntry(racASMSid);
            instanceEntryObjOPS.deleteSidFromRegistry(racNode.getNonQualifiedName(),racASMSid);
            OsUtilsBaseOPS.getOsUtilsOPS().deleteFile(racNode.getNonQualifiedName(),
                                                      instanceEntryObjOPS.getPasswordFile(racASMSid));
            Trace.out("Delete ifile with sid:"+racASMSid);
            instanceEntryObjOPS.deleteIFile(racASMSid, racNode.getNonQualifiedName());
         }

      }
      catch (Exception e)
      {
         Trace.out(e);
      }

      Trace.out("Shutdown the half backe +ASM1, if any present and running..");
      Instance new_instance = new Instance("+ASM1", _newOrahome, "ASMInstance", _asminstance
               .getCredentials());

      try
      {
         /**
          * Shut down the +ASM1 instance if it is present and running.
          */

         StepSQLInterface new_sql_engine = new_instance.getSQLEngine();
         // The shutdown is attempted only when a SQL engine is available, and any error is traced
         // and ignored.
         if (new_sql_engine != null) new_sql_engine.shutdown(1);
      }
      catch (Exception e)
      {
         Trace.out(e);
      }

      Trace.out("Restart the SI ASM");
      try
      {
         // The single instance is restarted as "+ASM" from the old home. The finally block clears
         // the name and home whether or not the restart succeeds.
         _asminstance.setName("+ASM");
         _asminstance.setOraHome(_oldOrahome);
         _asminstance.restartASM();
      }
      catch (Exception e)
      {
         Trace.out(e);
      }
      finally
      {
         _asminstance.setName(null);
         _asminstance.setOraHome(null);
      }
   }

   protected String returnValueInXML() throws Exception
   {
      // Check-only runs have no RACASM object, so no value is reported.
      if ((_doPrechecks.equalsIgnoreCase("ONLY"))) return Step.NO_RETURN_VALUE;
      // With instances "+ASM1" and "+ASM2" this yields an Oracle_Home element holding the new
      // home, then a SIDList with two SID lines. trim removes the leading indent and the final
      // newline.
      StringBuffer buf = new StringBuffer(8192);
      String instances[] = _rac.getInstanceNames();
      buf.append("       " + XMLHelper.createStartNode("Oracle_Home"));
      buf.append("         " + _rac.getOraHome().getHome() + "\n");
      buf.append("       " + XMLHelper.createEndNode("Oracle_Home"));
      buf.append("        <SIDList>\n");
      for (int i = 0; i < instances.length; i++)
      {
         buf.append("          <SID>" + instances[i] + "</SID>\n");
      }
      buf.append("        </SIDList>\n");
      return buf.toString().trim();
   }

   protected String returnValueInText() throws Exception
   {
      if ((_doPrechecks.equalsIgnoreCase("ONLY"))) return Step.NO_RETURN_VALUE;
      StringBuffer buf = new StringBuffer(8192);
      // Names are joined with ", " only between entries, so two instances give "Instance(s) +ASM1,
      // +ASM2 are configured and running.".
      String instances[] = _rac.getInstanceNames();
      buf.append("Instance(s) ");
      for (int i = 0; i < instances.length; i++)
      {
         buf.append(instances[i]);
         if (i < (instances.length - 1)) buf.append(", ");
      }
      buf.append(" are configured and running.");
      return buf.toString().trim();
   }
}
