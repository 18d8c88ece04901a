/*
 * Converts a single-instance database or ASM instance into the cluster instances that a RAC object
 * describes, and can undo that work. getDatabaseDir, getStdLocationForStartupFiles and
 * getStdLocationForPFiles build the startup file paths. The routines that make pfiles, init files
 * and password files use those paths to write a file for the first entry of rac.getNodes(). They
 * then copy the file to, or delete it from, every other node: through the cluster file utilities
 * when the Oracle home is not shared, and as a plain local copy when it is. The SQL routines mount
 * or start an instance through its StepSQLInterface, write per-sid parameters into the spfile,
 * shut the instance down and release it with done in a finally block. updatePFile rewrites one
 * parameter line of a pfile through a temporary file.
 */
package oracle.sysman.assistants.rconfig.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.cluster.ClusterWindows;
import oracle.ops.mgmt.cluster.SharedDeviceException;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.rconfig.util.Log;
import oracle.sysman.assistants.rconfig.util.XMLHelper;
import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.CommonUtils;
import oracle.sysman.assistants.util.FileCopy;
import oracle.sysman.assistants.util.InstanceAccessException;
import oracle.sysman.assistants.util.InstanceEntryManager;
import oracle.sysman.assistants.util.InstanceEntryManagerOPS;
import oracle.sysman.assistants.util.InstanceEntryManipulator;
import oracle.sysman.assistants.util.InstanceEntryManipulatorOPS;
import oracle.sysman.assistants.util.Oradim;
import oracle.sysman.assistants.util.OsUtils;
import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.OsUtilsBaseOPS;
import oracle.sysman.assistants.util.OsUtilsOPS;
import oracle.sysman.assistants.util.UtilResource;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.StepSQLInterface;

/**
 * This class is used for instance management related tasks. Preferably all methods are static. 
 *
 */
public class InstanceManagement
{
  /**
   * Create Database instances
   * @param rac
   * @throws InstanceCreationException 
   */
  static void createDBInstances(RAC rac) throws InstanceCreationException {
    // Declared outside the try so the finally block can release the instance.
    DBInstance new_dbinstance = null;
    try {
      new_dbinstance = rac.getNewDBInstance();
      StepSQLInterface new_sql_engine = new_dbinstance.getSQLEngine();
      // do startup mount
      Trace.out("**** startup mount");  
      // Mounting is enough, because every change below is written with scope=spfile and takes
      // effect only at the next startup.
      new_sql_engine.startup("mount");
      Trace.out("**** alter system set cluster_database=true scope=spfile");  
      new_sql_engine.executeSql("alter system set cluster_database=true scope=spfile");
      
      // The position of each name in this array sets that instance's number and redo thread.
      String instances[] = rac.getInstanceNames();
      Trace.out("**** Number of instances to be created="+instances.length);
      
      // Numbers are one-based array positions: for {a, b, c}, a gets instance_number 1 and thread
      // 1, and c gets 3 and 3. Each value is scoped to its own sid, so every instance reads its
      // own value from the one spfile.
      for (int i=0;i<instances.length; i++)
      {
        Trace.out("**** setting instance_number="+(i+1)+" for instance="+instances[i]);
        new_sql_engine.executeSql("alter system set instance_number="+(i+1)+" scope=spfile"+
                            " sid="   +XMLHelper.getQuotedValue(instances[i]));
        Trace.out("**** setting thread="+(i+1)+" for instance="+instances[i]);
        new_sql_engine.executeSql("alter system set thread="+(i+1)+" scope=spfile"+
            " sid="   +XMLHelper.getQuotedValue(instances[i]));
      }          
      // The entries for sid '*' are reset so that each instance takes the per-sid instance_number
      // written above and no common instance_name.
      String star  ="*";
      Trace.out("**** alter system reset instance_name  scope=spfile sid="+XMLHelper.getQuotedValue(star));
      new_sql_engine.executeSql("alter system reset instance_name  scope=spfile sid="+XMLHelper.getQuotedValue(star));
      Trace.out("**** alter system reset instance_number  scope=spfile sid="+XMLHelper.getQuotedValue(star));
      new_sql_engine.executeSql("alter system reset instance_number  scope=spfile sid="+XMLHelper.getQuotedValue(star));
      Trace.out("**** shutdown immediate"); 
      // A standby is shut down with mode 1 and any other database with mode 0; the meaning of
      // these codes lies in StepSQLInterface.
      if(new_dbinstance.isStandby())
        new_sql_engine.shutdown(1);
      else
      new_sql_engine.shutdown(0);
    } catch(Exception e) {
      Trace.out(e); 
      // Every failure, SQL or otherwise, reaches the caller wrapped as InstanceCreationException.
      throw new InstanceCreationException(e);
    } finally {
      new_dbinstance.done();
    }
  }
  
  /**
   * Opens the new database and enables one redo thread for each instance after the first, so the
   * numbers match the thread=i+1 values that createDBInstances writes per sid.
   */
  static void enableInstances(RAC rac) throws  InstanceCreationException
  {
    DBInstance new_dbinstance = null;
    try {
      new_dbinstance = rac.getNewDBInstance();
      StepSQLInterface new_sql_engine = new_dbinstance.getSQLEngine();
      new_sql_engine.startup();
      String instances[] = rac.getInstanceNames();
      // The loop starts at 2, so thread 1 stays as it is. With 3 instance names, this runs enable
      // thread 2 and enable thread 3; with one name, it runs nothing.
      for (int i=2; i<=instances.length; i++)
      {
        new_sql_engine.executeSql("alter database enable thread "+i);
      }
      new_sql_engine.shutdown(0);
    } catch(Exception e) {
      Trace.out(e); 
      throw new InstanceCreationException(e);
    } finally {
      new_dbinstance.done();
    }
  }
  
  /**
   * Writes a one-line pfile at the standard pfile path of sid, holding only spfile=<location>, so
   * an instance started from that path reads the given spfile. Any existing file is overwritten,
   * no line terminator is written, and the path is returned.
   */
  static String createInitFile(String oraclehome, String sid, String spfileLocation) throws IOException
  {
    String initFileLoc = getStdLocationForPFiles(oraclehome, sid);
    FileOutputStream fout = new FileOutputStream(initFileLoc);
    String writeLine = "spfile="+spfileLocation;
    fout.write(writeLine.getBytes());
    fout.close();
    return initFileLoc;
  }

  /** 
   * Gets the standard location of pfile for a given instance. Same as 
   * {@link InstanceManagement#getStdLocationForStartupFiles(String, String, boolean, boolean, String)}
   * with bSPFile flag as false. 
   *  
   * @param oraclehome
   * @param sid
   * @return the pfile location
   */
  public static String getStdLocationForPFiles(String oraclehome, String sid)
  {
    // Because dataTransferRequired is true, the currentDataArea branch can never be taken, and the
    // path always lies under getDatabaseDir.
    return getStdLocationForStartupFiles(oraclehome, sid, false, true, null);
  }
  
  /** 
   * Gets the standard location for a given instance for startup files (spfile/pfile)
   *  
   * @param oraclehome
   * @param sid
   * @param bSPFile 
   * @param dataTransferRequired whether the data is to be copied
   * @param currentDataArea
   * @return the startup file location
   */
  public static String getStdLocationForStartupFiles(String oraclehome, String sid, boolean bSPFile, boolean dataTransferRequired, String currentDataArea)
  {
    String initDir = null;
    // Only an spfile that needs no data copy and has a known data area stays in that area; every
    // other case uses the home's standard directory.
    if (bSPFile && !dataTransferRequired && currentDataArea != null)
    {
      // For an spfile with no copy of data requested, we use current data area location
      initDir = currentDataArea;
    }
    else
    {
      initDir = getDatabaseDir(oraclehome);
    }
    
    String initFileLoc = null;
    // Example: home /u01/oh and sid orcl1 on a non-Windows host give /u01/oh/dbs/initorcl1.ora for
    // a pfile, or /u01/oh/dbs/spfileorcl1.ora for an spfile.
    if (bSPFile)
    {
      initFileLoc = initDir + File.separator + "spfile" + sid + ".ora";
    }
    else
    {
      initFileLoc = initDir + File.separator + "init" + sid + ".ora";
    }
    return initFileLoc;
  }
  
  /** 
   * Gets the database dir (for pfile/spfile location)
   *  
   * @param oraclehome
   * @return the database dir
   */
  public static String getDatabaseDir(String oraclehome)
  {
    String initDir = null;
  
    // Windows keeps startup files under database; every other system keeps them under dbs.
    if(OsUtilsBase.isWindows())
    {
        initDir = oraclehome + File.separator + "database";
    }
    else
    {
        initDir = oraclehome + File.separator + "dbs";
    }
    return initDir;
  }
  
  /**
   * Create Init files
   * @param rac
   * @throws IOException 
   * @throws FileNotFoundException 
   * @throws ClusterException 
   */
  public static void createInitFiles(RAC rac) throws FileNotFoundException, IOException, ClusterException
  { 
    // The local file is named after instances[0], while each copy is named after
    // node.getInstance() of nodes 1 onward. An empty instance array fails at the index access
    // below.
    String instances[] = rac.getInstanceNames();
    Trace.out("Create Init files for "+instances.length+" instances");
    String racOrahome = rac.getOraHome().getHome();
    // The local pointer file is written under the standard path of the first instance and points
    // at rac's spfile.
    String initFileLoc = createInitFile(racOrahome, instances[0], rac.getSPFileLocation());
  
    ArrayList        nodes = rac.getNodes();
    OsUtils      osUtils = OsUtilsBase.getOsUtils();
    OsUtilsOPS   osUtilsOPS = OsUtilsBaseOPS.getOsUtilsOPS();
  
    // Starting at 1 skips the first node, whose file was written just above.
    for (int i=1; i<nodes.size(); i++)
    {
      Node node = (Node)nodes.get(i);
      String destInitFileLoc = getStdLocationForPFiles(racOrahome, node.getInstance());
  
      // With a non-shared home each node has its own directory, so the file is pushed to the node
      // by its unqualified name. On a shared home all the sids' files sit in one directory, so a
      // local copy is enough.
      if (!(rac.isSharedHome()))
        osUtilsOPS.copyFileToNode(node.getNonQualifiedName(), initFileLoc, destInitFileLoc);    
      else
        osUtils.copyFile(initFileLoc, destInitFileLoc);    
    }
  }
  
  /**
   * Create PFiles
   * @param rac
   * @throws IOException 
   * @throws FileNotFoundException 
   * @throws ClusterException 
   * @throws SQLFatalErrorException 
   * @throws InterruptedException 
   */
  public static void createPFiles(RAC rac) throws FileNotFoundException, IOException, ClusterException, SQLFatalErrorException, InterruptedException
  { 
    // Unlike createInitFiles, the local pfile is a full parameter dump made by a running instance,
    // and it is then spread to the other nodes the same way.
    String instances[] = rac.getInstanceNames();
    Trace.out("Create pfiles for "+instances.length+" instances");
    String racOrahome = rac.getOraHome().getHome();
    String initFileLoc = getStdLocationForPFiles(racOrahome, instances[0]);
    // An ASM conversion queries the existing ASM instance and any other conversion the existing
    // database instance; that instance must be up for the statement to run.
    Instance instance = (rac instanceof RACASM) ?
                                ((RACASM)rac).getExistingASMInstance() : rac.getExistingDBInstance();
    String qStr = "create pfile='"+initFileLoc+"' from spfile";
    instance.getSQLEngine().executeSql(qStr);
    Trace.out("PFile created at location "+initFileLoc);

    ArrayList        nodes = rac.getNodes();
    OsUtils      osUtils = OsUtilsBase.getOsUtils();
    OsUtilsOPS   osUtilsOPS = OsUtilsBaseOPS.getOsUtilsOPS();
  
    for (int i=1; i<nodes.size(); i++)
    {
      Node node = (Node)nodes.get(i);
      String destInitFileLoc = getStdLocationForPFiles(racOrahome, node.getInstance());
  
      if (!(rac.isSharedHome()))
        osUtilsOPS.copyFileToNode(node.getNonQualifiedName(), initFileLoc, destInitFileLoc);    
      else
        osUtils.copyFile(initFileLoc, destInitFileLoc);    
    }
  }

  /**
   *  Add sid's to registry
   * @param rac
   * @throws InstanceCreationException 
   */
  public static void addSidsToRegistry(RAC rac) throws  InstanceCreationException
  {
    try {
      // The manipulator is chosen by the new home and by whether that home is shared, and it
      // serves every node in the loop below.
      InstanceEntryManipulatorOPS instanceEntryObjOPS = InstanceEntryManagerOPS.
                            getInstanceEntryManipulator(rac.getOraHome().getOracleHome().getHome(), rac.isSharedHome());
  
      ArrayList dependentDBList = new ArrayList();
  
      // On Windows, before ASM is clustered, the service of every sid known to the OS utilities
      // loses its dependency on the single-instance ASM service.
      if (rac instanceof RACASM  && OsUtilsBase.isWindows())
      {
        // Removing service dependencies for database
        Trace.out("Removing SI ASM service dependencies "); 
        String[] allSids = OsUtilsBase.getOsUtils().enumerateSIDs();
        Trace.out("All sids length :"+allSids.length);
        // A ClusterException here is only traced, and the work goes on.
        try {
          new ClusterWindows(4);
        } catch(ClusterException ce) {
          Trace.out("Error occured while check ing the dependents of ASM ");
          Trace.out(ce);
        }
  
        Trace.out("Dependent DBs  : "+dependentDBList);
  
        for (int i=0; i<allSids.length; i++ )
        {
          // The dependency name is fixed, not derived from any node or instance.
          String[] depList = new String[]{"OracleASMService+ASM"};
          String sid = allSids[i];
          try {
            Trace.out("Removing the ASM service dependencies for database : " + sid);
            // A null node selects the node-less form in removeServiceDep. A failure for one sid is
            // traced, and the loop moves on to the next sid.
            removeServiceDep(("OracleService"+sid), depList,null);
          } catch (InstanceAccessException ie) {
            Trace.out("Error removing ASM service dependency for database :" + sid);
            Trace.out(ie);
          }
        }
      }
  
      ArrayList          nodes = rac.getNodes();
      // Every node, the first included, gets an entry. The first node's name is passed as the
      // local node, so addEntry and addOSMEntry can pick the local form.
      for (int i=0; i<nodes.size(); i++)
      {
        
        Node node = (Node)nodes.get(i);
        Trace.out("adding sid="+node.getInstance()+" to registry of node="+node.getNonQualifiedName());
  
        // ASM entries carry the spfile flag of the new ASM instance; database entries carry the
        // new database's unique name.
        if (rac instanceof RACASM)
          addOSMEntry(instanceEntryObjOPS, node.getInstance(), node.getNonQualifiedName(), ((Node)nodes.get(0)).getNonQualifiedName(), ((RACASM)rac).getNewASMInstance().isSPFile());
        else
          addEntry(instanceEntryObjOPS, node.getInstance(), node.getNonQualifiedName(), ((Node)nodes.get(0)).getNonQualifiedName(), rac.getNewDBInstance().getDBUniqueName());
        // After the instance entry, the sid itself is registered on the node.
        instanceEntryObjOPS.addSidToRegistry(node.getNonQualifiedName(), node.getInstance());
  
        // On Windows each node's ASM service is made to depend on the cluster synchronization
        // service on that same node; a failure is only traced.
        if (rac instanceof RACASM && OsUtilsBase.isWindows())
        {
          Trace.out("Creating RAC ASM service dependencies ");
          
          Trace.out("Creating RAC ASM dependency on CSSService.");
          String[] crsDepList = {"OracleCSService"};
          try {
            ((Oradim)instanceEntryObjOPS).createServiceDep(
              ("OracleASM"+"Service"+node.getInstance()), crsDepList, node.getNonQualifiedName());
          } catch (InstanceAccessException ie) {
            Trace.out("Error creating dependency on CSSService");
            Trace.out(ie);
          }
          
          // Only on the first node are database services made to depend on that node's ASM
          // service.
          if ( i== 0)
          {
            Trace.out("Creating ASM service dependencies for databases");
            Trace.out("Dependent DBs  : "+dependentDBList);
            Iterator itr = dependentDBList.iterator();
            while (itr.hasNext() )
            {
              String[] depList = new String[]{("OracleASM"+"Service"+node.getInstance())};
              String sid = (String) itr.next();
              try {
                Trace.out("Creating the ASM service dependencies for database : " + sid);
                ((Oradim)instanceEntryObjOPS).createServiceDep(("OracleService"+sid), depList, node.getNonQualifiedName());
              } catch (InstanceAccessException ie) {
                Trace.out("Error creating ASM service dependency for database :" + sid);
                Trace.out(ie);
              }
            }
          }
        }
  
      }
    } catch (InstanceAccessException e) {
      throw new InstanceCreationException(e);
    } catch (Exception e) {
      throw new InstanceCreationException(e);
    }
  }

  /** 
   * Remove dependent services 
   * @param serviceName 
   * @param serviceDepList 
   * @param node 
   * @throws InstanceAccessException 
   */
  public static void removeServiceDep(String serviceName, String[] serviceDepList, String node) throws InstanceAccessException
  {
    try {
      // With a null node the dependency is removed through the two-argument overload; otherwise it
      // is removed on the named node.
      ClusterWindows cw = new ClusterWindows(4);
      if (node == null)
        cw.removeServiceDepOnNode(serviceName, serviceDepList);
      else
        cw.removeServiceDepOnNode(serviceName, serviceDepList, node);
    } catch (ClusterException ce) {
      Trace.out(ce);
      // Only the message of the ClusterException is carried into InstanceAccessException; the full
      // exception goes to the trace.
      throw new InstanceAccessException(ce.getMessage());
    }
  }

  /**
   * Create password files for RAC instances
   * We put a copy of source password file on each any every local node
   * @param rac
   * @param storage
   * @throws PasswordCreationException 
   */
  public static void createPasswordFiles(RAC rac, Storage storage) throws PasswordCreationException {
    DBInstance  new_dbinstance = null;
    try {
      String racOrahome = rac.getOraHome().getOracleHome().getHome();
      InstanceEntryManipulatorOPS instanceEntryObjOPS = InstanceEntryManagerOPS.
                            getInstanceEntryManipulator(racOrahome, rac.isSharedHome());
      CommonAttributes comnAtr = new CommonAttributes(racOrahome, rac.getNewDBInstance());
  
      String sourcePwdFile = null;
      // For a conversion into another home, the source file is looked up through the
      // single-instance manipulator of the existing home. For an in-place conversion it is looked
      // up through the cluster manipulator. Both use the existing instance's name, and
      // replaceVariables expands any variables in the returned path.
      if (!rac.inPlaceConv())
      {
        InstanceEntryManipulator instanceEntryObj = InstanceEntryManager.
                                  getInstanceEntryManipulator(rac.getExistingDBInstance().getOraHome().getHome());
        sourcePwdFile = comnAtr.replaceVariables(instanceEntryObj.getPasswordFile(rac.getExistingDBInstance().getName()));
      }
      else
      {      
        sourcePwdFile = comnAtr.replaceVariables(instanceEntryObjOPS.getPasswordFile(
                                                                rac.getExistingDBInstance().getName()));
      }    
      Trace.out("sourcePwdFileLocation="+sourcePwdFile);
      ArrayList nodes = rac.getNodes();
      Node localNode = (Node)nodes.get(0); 
      String localPwdFileLocation = null;
      // On a shared home the local file uses the existing instance's name; otherwise it is named
      // after the first node's instance.
      if (rac.isSharedHome())
      {
        localPwdFileLocation = comnAtr.replaceVariables(instanceEntryObjOPS.getPasswordFile(
                                                                rac.getExistingDBInstance().getName()));
      }
      else
      {
        localPwdFileLocation = comnAtr.replaceVariables(instanceEntryObjOPS.getPasswordFile(
                                                                localNode.getInstance()));
      }    
      Trace.out("localPwdFileLocation="+localPwdFileLocation);
  
      comnAtr.setOPS(true);
      boolean isRawPwdFile = false;

      // An existing source file is copied as it is. When it is missing, a new file is made with
      // the password of the new database's credentials.
      if ((new File(sourcePwdFile)).exists())
      {
        Trace.out("Copying source password file: "+sourcePwdFile+" to "+localPwdFileLocation);
        OsUtilsBase.getOsUtils().copyFile(sourcePwdFile, localPwdFileLocation);
      }
      else
      {
        Trace.out("Password file: "+sourcePwdFile+" does not exist. Creating a new one: "+localPwdFileLocation);

        String    password = rac.getNewDBInstance().getCredentials().getPassword();
        rac.getNewDBInstance().getCredentials().getUser();
        // Create password file

        CommonUtils.createPasswordFile(rac.getOraHome().getOracleHome(), localPwdFileLocation, password);
      }

      comnAtr.setPasswordFile(localPwdFileLocation);
      // The raw-device check runs only on Unix with raw storage. Any other case gives false
      // without asking the cluster utilities, for example Windows with raw storage.
      isRawPwdFile = (!OsUtilsBase.isUnix()) || (!storage.isRaw()) ? false : rac.getClusterUtils().isRaw(comnAtr.getPasswordFile());
      // Spreads the local file to every node and instance name, and uses the shared-home flag to
      // decide between remote and local placement.
      CommonUtils.createOPSPasswordFiles(racOrahome, rac.isSharedHome(), rac.getNodeList(), rac.getInstanceNames(), comnAtr, rac.getClusterUtils(), isRawPwdFile, false);
    } catch (Exception e) {
      Trace.out(e);
      throw new PasswordCreationException(e);
    } finally {
      done(new_dbinstance);
    }
  }

  /**
   * Create password files for RAC instances
   * We put a copy of source password file on each any every local node
   * @param rac
   * @throws PasswordCreationException 
   */
  public static void createPasswordFiles(RACASM rac) throws PasswordCreationException {
    Instance   new_instance = null;
    try {
      String racOrahome = rac.getOraHome().getOracleHome().getHome();
      InstanceEntryManipulatorOPS instanceEntryObjOPS = InstanceEntryManagerOPS.getInstanceEntryManipulator(racOrahome, rac.isSharedHome());
      ArrayList nodes = rac.getNodes();
      Node localNode = (Node)nodes.get(0); 
      String localPwdFileLocation = null;
      // On a shared home a single file named after +ASM is used; otherwise the file is named after
      // the first node's instance.
      if (rac.isSharedHome())
        localPwdFileLocation = instanceEntryObjOPS.getPasswordFile("+ASM");
      else
        localPwdFileLocation = instanceEntryObjOPS.getPasswordFile(localNode.getInstance());

      Trace.out("localPwdFileLocation="+localPwdFileLocation);
  
      String    password = rac.getNewASMInstance().getCredentials().getPassword();
      rac.getNewASMInstance().getCredentials().getUser();
  
      File pwdFile = new File(localPwdFileLocation);
      // A non-shared home always gets a new file. A shared home gets one only when the file does
      // not exist yet, so an existing shared file is reused.
      if (!pwdFile.exists() || !rac.isSharedHome())
      {
        Trace.out("Creating the password files for non-shared oracle home.");
        CommonUtils.createPasswordFile(rac.getOraHome().getOracleHome(), localPwdFileLocation, password);
      }
      if (OsUtilsBase.isUnix())
      {
        // TODO: Need to handle raw devices for password file as well
      }
      boolean isRawPwdFile = false;

      // Unlike the database variant, this passes the plain file path rather than a
      // CommonAttributes object, and the raw flag stays false.
      CommonUtils.createOPSPasswordFiles(racOrahome, rac.isSharedHome(), rac.getNodeList(), rac.getInstanceNames(), localPwdFileLocation, rac.getClusterUtils(), isRawPwdFile, false);
    } catch (Exception e) {
      Trace.out(e);
      throw new PasswordCreationException(e);
    } finally {
      done(new_instance);
    }
  }

  /**
   * 
   * @param instanceEntryObj
   * @param sid
   * @param node
   * @param localnode
   * @param dbUniqueName 
   * @throws InstanceAccessException 
   */
  public static void addEntry(InstanceEntryManipulatorOPS instanceEntryObj, String sid, 
                                String node, String localnode, String dbUniqueName
                               ) throws InstanceAccessException
  {
    // On Windows, or for any node other than the local one, the entry is added per unique name,
    // sid and node. Only the local node on a non-Windows host uses the form keyed by unique name
    // alone. Node names are compared ignoring case.
    if ((OsUtilsBase.isWindows()) || (!(node.equalsIgnoreCase(localnode))))
      instanceEntryObj.addEntry(dbUniqueName, sid, node);
    else
      instanceEntryObj.addEntry(dbUniqueName, false);
  }

  /**
   * 
   * @param instanceEntryObj
   * @param sid
   * @param node
   * @param localnode
   * @param useSPFile 
   * @throws InstanceAccessException 
   */
  public static void addOSMEntry(InstanceEntryManipulatorOPS instanceEntryObj, String sid, 
                                String node, String localnode, boolean useSPFile
                               ) throws InstanceAccessException
  {
    try {
      // A remote node gets an entry keyed by node and sid, and the local node one keyed by sid
      // only. A failure is traced and rethrown unchanged.
      if (!(node.equalsIgnoreCase(localnode)))
        instanceEntryObj.addOSMEntry(node, sid, true, null, null);
      else
        instanceEntryObj.addOSMEntry(sid, true, null, null, true);
    } catch (InstanceAccessException e) {
      Trace.out(e);
      throw e;
    } 
  }

  /**
   * Delete the pfiles of all instances
   * @param storage
   * @param rac
   */
  public static void deleteInstanceFiles(Storage storage, RAC rac) 
  {
    // Delegates to deletePFiles, which removes files from the same places where createInitFiles
    // and createPFiles write them.
    deletePFiles(rac);
  }  

  /** 
   * Internal method to delete PFiles
   * @param rac 
   */
  private static void deletePFiles(RAC rac) 
  {
    // Mirrors the create routines: the local file named after instances[0] is deleted first, then
    // each other node's file. Failures from the delete calls are not caught here.
    String instances[] = rac.getInstanceNames();
    Trace.out("Delete pfiles for "+instances.length+" instances");
    String   racOrahome = rac.getOraHome().getHome();
    OsUtils      osUtils = OsUtilsBase.getOsUtils();
    OsUtilsOPS   osUtilsOPS = OsUtilsBaseOPS.getOsUtilsOPS();
    osUtils.deleteFile(getStdLocationForPFiles(racOrahome, instances[0]));

    ArrayList nodes = rac.getNodes();
    for (int i=1; i<nodes.size(); i++)
    {
      Node node = (Node)nodes.get(i);
      String destInitFileLoc = getStdLocationForPFiles(racOrahome, node.getInstance());
      // A non-shared home deletes on the remote node by its unqualified name; a shared home
      // deletes from the common local directory.
      if (!(rac.isSharedHome()))
        osUtilsOPS.deleteFile(node.getNonQualifiedName(), destInitFileLoc);    
      else
        osUtils.deleteFile(destInitFileLoc);    
    }
  }

  /**
   * delete sid entries from registry for all nodes
   * @param rac
   */
  public static void deleteSidsFromRegistry(RAC rac)
  {
      // Uses the new home's manipulator and removes each node's sid from that node's registry.
      InstanceEntryManipulatorOPS instanceEntryObjOPS = InstanceEntryManagerOPS.
                            getInstanceEntryManipulator(rac.getOraHome().getOracleHome().getHome(), rac.isSharedHome());
      ArrayList            nodes = rac.getNodes();
      for (int i=0; i<nodes.size(); i++)
      {
        Node node = (Node)nodes.get(i);
        Trace.out("deleting sid="+node.getInstance()+" from registry of node="+node.getNonQualifiedName());
        instanceEntryObjOPS.deleteSidFromRegistry(node.getNonQualifiedName(), node.getInstance());
      }
  }

  /**
   * Delete ASM sid from registry, on SI converted ASM instance
   * @param rac
   * @throws InstanceCreationException 
   */
  public static void deleteSIASMSidFromRegistry(RAC rac) throws  InstanceCreationException
  {
    try {
      // The RACASM cast means a plain RAC fails with ClassCastException, and that exception is not
      // wrapped.
      InstanceEntryManipulatorOPS instanceEntryObjOPS = InstanceEntryManagerOPS.
                            getInstanceEntryManipulator(((RACASM)rac).getExistingASMInstance().getOraHome().getHome(), rac.isSharedHome());
      ArrayList nodes = rac.getNodes();
      Node localNode = (Node)nodes.get(0); 

      Trace.out("deleting sid=+ASM from registry of node="+localNode.getNonQualifiedName()+" from OracleHome:"+((RACASM)rac).getExistingASMInstance().getOraHome().getHome());
      // Only the +ASM entry of the first node is removed, through the manipulator of the existing
      // ASM home.
      instanceEntryObjOPS.removeOSMEntry(localNode.getNonQualifiedName(), "+ASM");
    } catch (InstanceAccessException e) {
      throw new InstanceCreationException(e);
    }
  }

  /**
   * delete sid entries from registry for all nodes
   * @param rac
   */
  public static void deleteSidsFromRegistry(RAC rac, String oracleHome) throws InstanceCreationException
  {
    try {
      InstanceEntryManipulatorOPS instanceEntryObjOPS = InstanceEntryManagerOPS.
                            getInstanceEntryManipulator(oracleHome, rac.isSharedHome());
      ArrayList            nodes = rac.getNodes();
      for (int i=0; i<nodes.size(); i++)
      {
        Node node = (Node)nodes.get(i);
        // The name comes from the existing ASM or database instance rather than from the node, and
        // the node appears only in the trace.
        String uniqueName = ((rac instanceof RACASM) ? ((RACASM)rac).getExistingASMInstance().getASMUniqueName() :
                                                     rac.getExistingDBInstance().getDBUniqueName());
        Trace.out("deleting sid="+uniqueName+" from registry of node="+node.getNonQualifiedName());
        // The entry is removed first, then the sid registration, both by unique name.
        instanceEntryObjOPS.removeEntry(uniqueName);
        instanceEntryObjOPS.deleteSidFromRegistry(uniqueName);
      }
    } catch (InstanceAccessException e) {
      throw new InstanceCreationException(e);
    }
  }

  /**
   * Delete the password files of the new instances, left by an earlier run. The source file that
   * createPasswordFiles copies next is kept.
   * @param rac
   */
  public static void deletePasswordFiles(RAC rac)
  {
    String racOrahome = rac.getOraHome().getOracleHome().getHome();
    InstanceEntryManipulatorOPS instanceEntryObjOPS = InstanceEntryManagerOPS.
                          getInstanceEntryManipulator(racOrahome, rac.isSharedHome());
    CommonAttributes comnAtr = new CommonAttributes(racOrahome, rac.getNewDBInstance());
    String existingName = rac.getExistingDBInstance().getName();
    // The source path is resolved the same way as in createPasswordFiles, so the file copied from
    // can be spared below.
    String sourcePwdFile = comnAtr.replaceVariables(rac.inPlaceConv() ?
                             instanceEntryObjOPS.getPasswordFile(existingName) :
                             InstanceEntryManager.getInstanceEntryManipulator(
                               rac.getExistingDBInstance().getOraHome().getHome()).getPasswordFile(existingName));
    ArrayList nodes = rac.getNodes();
    for (int i=0; i<nodes.size(); i++)
    {
      Node node = (Node)nodes.get(i);
      String pwdFile = comnAtr.replaceVariables(instanceEntryObjOPS.getPasswordFile(node.getInstance()));
      // The first node's file, and on a shared home every node's file, is deleted locally; the
      // others are deleted on their own nodes. Example: a shared home with two nodes deletes both
      // files locally, unless a path equals the source.
      if (i == 0 || rac.isSharedHome())
      {
        // Absolute paths are compared so that relative and absolute spellings of the source still
        // match and the source is kept.
        if (!new File(pwdFile).getAbsolutePath().equals(new File(sourcePwdFile).getAbsolutePath()))
          OsUtilsBase.getOsUtils().deleteFile(pwdFile);
      }
      else
        OsUtilsBaseOPS.getOsUtilsOPS().deleteFile(node.getNonQualifiedName(), pwdFile);
    }
  }

  /**
   * Releases the instance unless it is null, so a finally block can call this even when the
   * instance was never obtained.
   */
  private static void done(DBInstance dbinstance)
  {
    if (dbinstance != null) dbinstance.done();
  }

  /**
   * Create ASM instances
   * @param rac
   * @throws InstanceCreationException 
   */
  static void createASMInstances(RACASM rac) throws InstanceCreationException {
    try {
      // The spfile location set on rac decides which kind of startup file every node receives.
      File spfile =  new File(rac.getSPFileLocation());
      Trace.out("SPFile location :" + spfile.getAbsolutePath() );
  
      try {
        // Sharing is tested on the spfile's directory across all nodes, starting from the first
        // one. If it is shared, each node gets a pointer pfile to that one spfile. If not, full
        // pfiles are made and copied, and the spfile is deleted so the instances start from their
        // pfiles.
        if(oracle.sysman.assistants.util.Storage.isSharedPath(spfile.getParent(), rac.getNodeList(), rac.getNodeList()[0]))
        {
          Trace.out("SPFile location is shared, creating initfiles...");
          createInitFiles(rac);
        }
        else
        {
          Trace.out("SPFile location is not shared, creating pfiles...");
          createPFiles(rac);
  
          // delete the SPFile only if we created pfiles
          spfile.delete();
        }
      } catch (SharedDeviceException se) {
        // Without knowing whether the spfile is shared, no startup file can be written.
        throw se;
      }
    } catch (Exception e) {
      Trace.out(e);
      throw new InstanceCreationException(e);
    }
  }

  /**
   * Create ASM Pfile before shutting down the existing instance
   * @param rac
   * @throws StorageCreationException 
   */
  static void createASMPFile(RACASM rac) throws StorageCreationException {
    // Backs up the existing ASM startup file. When the spfile in use sits in a directory that not
    // all nodes share, it also replaces that spfile with a pfile.
    ASMInstance asminstance = rac.getExistingASMInstance();
    ASMInstance new_asminstance = rac.getNewASMInstance();
    StepSQLInterface old_sql_engine = null;
    try {
      old_sql_engine = asminstance.getSQLEngine();
      // get spfile loc
      String result[][] = old_sql_engine.getResultFromQuery(
                              "SELECT DECODE(VALUE,'', 'false', 'true') isSPFILE, VALUE FROM V$PARAMETER WHERE NAME = 'spfile'",
                              2);
      // before doing create pfile....we need to call backup on the old statup file..
      Trace.out("Startup file is about to backup ...");
      // The flag chooses whether the spfile or the pfile of the existing ASM home is backed up;
      // dataTransferRequired true keeps the path under that home's database directory.
      String startupFileLoc = getStdLocationForStartupFiles(asminstance.getOraHome().getHome(), asminstance.getName(), 
                                                            Boolean.parseBoolean(result[0][0]), true, null);
      SimpleDateFormat dateFormat = new SimpleDateFormat("MM_dd_yy_HH_mm_ss");
      // The suffix follows the pattern month_day_year_hour_minute_second, so runs made in
      // different seconds get separate backup names.
      String backupStartupFileLoc  = startupFileLoc+'.'+dateFormat.format(new Date())+".bak";
      Trace.out("Startup file Backup location: "+backupStartupFileLoc);
      OsUtilsBase.getOsUtils().copyFile(startupFileLoc, backupStartupFileLoc);
      Log.setStartupBackupFile(backupStartupFileLoc);
      Trace.out("Startup file Backup done.");
      // The order matters: the pfile is made while the instance still runs from the spfile, and
      // the spfile is deleted only after shutdown. The next mount therefore reads the pfile, and
      // the new instance is marked as not using an spfile.
      if (result[0][0].equalsIgnoreCase("true"))
      { // Verify it is on cluster file system...
        File spfile = new File(result[0][1]);
        if (!ClusterUtils.isShared((new File(result[0][1])).getParent(), rac.getNodeList()))
        {
            old_sql_engine.executeSql("CREATE PFILE FROM SPFILE");
            old_sql_engine.shutdown(0);
            spfile.delete();
            old_sql_engine.startup("mount");
            new_asminstance.setIsSPFile(false);
        }
      }
    } catch(Exception e) {
      Trace.out(e);
      throw new StorageCreationException(e);
    } finally {
      // Both instances are released even when a step above fails.
      done(asminstance);
      done(new_asminstance);
    }
  }

  /**
   * Create ASM SPFile
   * After mounting the ASM instance on local node, use the OLD ASM SPSfile as base 
   * @param rac
   * @throws StorageCreationException 
   */
  static void createASMSPFile(RACASM rac) throws StorageCreationException
  {
    ASMInstance asminstance = rac.getExistingASMInstance();
    ASMInstance new_asminstance = null;
    StepSQLInterface old_sql_engine = null;
  
    try {
      old_sql_engine = asminstance.getSQLEngine();
  
      // With bSPFile true, no data copy and no data area, this is the spfile path under the
      // existing home's database directory.
      String stdSPFileLoc = getStdLocationForStartupFiles(asminstance.getOraHome().getHome(), asminstance.getName(), true, false, null);
      String result[][] = old_sql_engine.getResultFromQuery(
                            "SELECT DECODE(VALUE,'', 'false', 'true') isSPFILE, VALUE FROM V$PARAMETER WHERE NAME = 'spfile'",
                            2);
      // Without an spfile, one is made at the standard path from the current pfile. Either way,
      // rac's spfile location ends up naming the file in use, which createInitFile points at
      // further down.
      if (result[0][0].equalsIgnoreCase("false"))
      {
        Trace.out("Not using spfile, create spfile at="+stdSPFileLoc);
        old_sql_engine.executeSql("create spfile="+XMLHelper.getQuotedValue(stdSPFileLoc)+" from pfile");
        rac.setSPFileLocation(stdSPFileLoc);
      } else {
        rac.setSPFileLocation(result[0][1]);
      }
      // do shutdown immediate
      old_sql_engine.shutdown(0);

      // mount the ASM instance again
      old_sql_engine.startup("mount");
  
      // reset the previous spfile entries
      // SPFile related parameters
      if (!rac.inPlaceConv())
      {
        // Listener entries for all sids are reset only when converting into another home.
        String star="*";
        Trace.out("**** alter system reset local_listener  scope=spfile sid="+XMLHelper.getQuotedValue(star));
        old_sql_engine.executeSql("alter system reset local_listener  scope=spfile sid="+XMLHelper.getQuotedValue(star));
        Trace.out("**** alter system reset remote_listener  scope=spfile sid="+XMLHelper.getQuotedValue(star));
        old_sql_engine.executeSql("alter system reset remote_listener  scope=spfile sid="+XMLHelper.getQuotedValue(star));
      }
  
      // Shut down so that the instance of the new home can start from the same spfile.
      old_sql_engine.shutdown(0);
  
      // Now set up the new params
      new_asminstance = rac.getNewASMInstance();
      // The local host name is reduced to its unqualified form through Node to look up this node's
      // instance number.
      String localnodename = InetAddress.getLocalHost().getHostName();
      Trace.out("InetAddress.getLocalHost="+localnodename );
      Node node = new Node(localnodename); 
      String localNode = node.getNonQualifiedName();
      Trace.out("Value of localNode=" +localNode );
      String instanceNum = rac.getInstanceNumber(localNode);
      // use possible non-null local instance number or default to 1
      instanceNum = (instanceNum != null) ? instanceNum : String.valueOf(1);
      createInitFile(new_asminstance.getOraHome().getHome(), "+ASM" +instanceNum, rac.getSPFileLocation());
  
      Trace.out("Trying to startup ASM instance..."); 
      // The version is only read and traced before startup.
      String versionString = new_asminstance.getASMVersion();
      Trace.out("ASMversion: "+versionString);
      StepSQLInterface new_sql_engine = new_asminstance.getSQLEngine();
      new_sql_engine.startup("mount");
      Trace.out("ASM Instance started ..."); 

      // Unlike createDBInstances, only instance numbers are set per sid, with no redo threads.
      // remote_login_passwordfile is set to shared for all instances.
      new_sql_engine.executeSql("alter system set cluster_database=true scope=spfile");
      String instances[] = rac.getInstanceNames();
      Trace.out("Number of instances to be created="+instances.length);
      for (int i=0;i<instances.length; i++)
      {
        new_sql_engine.executeSql("alter system set instance_number="+(i+1)+" scope=spfile"+
                            " sid="   +XMLHelper.getQuotedValue(instances[i]));
        Trace.out("setting instance_number="+(i+1)+" for instance="+instances[i]);
      }          
      String star  ="*";
      new_sql_engine.executeSql("alter system reset instance_name  scope=spfile sid="+XMLHelper.getQuotedValue(star));
      new_sql_engine.executeSql("alter system reset instance_number  scope=spfile sid="+XMLHelper.getQuotedValue(star));
      new_sql_engine.executeSql("alter system set remote_login_passwordfile=shared scope=spfile");
  
      // do shutdown immediate
      new_sql_engine.shutdown(0);
    } catch(Exception e) {
      Trace.out(e);
      throw new StorageCreationException(e);
    } finally {
      done(asminstance);
      done(new_asminstance);
    }
  }

  static void done(Instance instance)
  {
    if (instance != null) instance.done();
  }

  /**
   * This API disables a particular thread and makes archive log current
   * @param sql_engine StepSQLInterface object
   * @param threadNum String need thread number to be disabled should be
   *                  passed as a value in String format
   * @throws SQLFatalErrorException if archiving the current log fails
   * @throws InterruptedException 
   */
  
  
  
  public static void disableThread(StepSQLInterface sql_engine, String threadNum) throws SQLFatalErrorException, InterruptedException
  {
    // Up to five tries, each after a 16-second sleep, so at most 80 seconds of waiting. A failed
    // disable or an interrupt is printed, and the next try follows.
    for (int c = 0; c < 5; c++) {
      try {
        Thread.sleep(16000);
        sql_engine.executeSql("alter database disable thread "+threadNum);
        break;
      } catch (SQLFatalErrorException se) {
        // Try again
        se.printStackTrace();
      } catch (InterruptedException ie) {
        ie.printStackTrace();
      }
    }
    // Runs after the loop in every case, and its own SQLFatalErrorException reaches the caller.
    sql_engine.executeSql("alter system archive log thread "+threadNum+" current");
    Trace.out("Disabled Thread : "+threadNum+" and made archivelog current");
  }

  /**
   * Update pfile entry for a given instance
   * @param rac
   * @param node
   * @param oracleHome
   * @param initParam
   * @param initParamValue
   * @param updateForSid
   * @throws IOException 
   * @throws InstanceAccessException 
   */
  static void updatePFile(RAC rac, Node node, String oracleHome, String initParam, String initParamValue, String updateForSid) 
    throws IOException, InstanceAccessException
  {
    
    // A null or empty value returns at once, so the file is never touched.
    if ((initParamValue == null) || (initParamValue.length() == 0)) 
      return;
    
    ArrayList nodes = rac.getNodes();
    // A node counts as remote when its instance name differs from the first node's, ignoring case.
    boolean isRemoteNode = (!(node.getInstance().equalsIgnoreCase(((Node)nodes.get(0)).getInstance())));
    String initFileLoc = InstanceManagement.getStdLocationForPFiles(oracleHome, node.getInstance());
    
    // A null sid becomes *, which writes an entry that applies to all instances.
    if (updateForSid == null) updateForSid = "*";
    
    Trace.out("Updating the entry in pfile, Location: "+initFileLoc);
    Trace.out("OracleHome:"+oracleHome);
    Trace.out("InitParam:"+initParam);
    Trace.out("InitParamValue:"+initParamValue);
    Trace.out("UpdateForSid:"+updateForSid);
  
    // copy file from remote node when the home is not shared
    if ((isRemoteNode) && (!rac.isSharedHome()))
      OsUtilsBaseOPS.getOsUtilsOPS().copyFileFromNode(node.getNonQualifiedName(), initFileLoc,
                                                      initFileLoc);
    
    // get input & output streams
    File initFile = getInitFile(initFileLoc);
    // The temporary file sits next to the original with .tmp appended, and it is rewritten from
    // the start by the stream below.
    File tempFile = getTempInitFile(initFileLoc);
    FileOutputStream outputStream = new FileOutputStream (tempFile);
    PrintWriter  writer = new PrintWriter (outputStream);
    BufferedReader reader = new BufferedReader(new FileReader(getInitFile(initFileLoc)));
    
    // line read
    String s;
    
    // Modify entry if existing, else add new entry...
    String newInitParamEntry =  updateForSid+"."+initParam+"="+XMLHelper.getQuotedValue(initParamValue);
    boolean bEntryAdded = false;
    while ((s=reader.readLine()) != null)
    {
      // Comment lines, and lines that do not contain the parameter name anywhere, are copied
      // unchanged; this substring test is only a rough filter before the exact check.
      if ((s.startsWith("#")) || (s.indexOf(initParam) == -1))
      {
        writer.println(s);
        continue;
      }
      // For orcl1.db_name='x', the first token is orcl1, and switching the delimiter to = returns
      // .db_name.
      StringTokenizer st = new StringTokenizer(s,".");
      String currSID = st.nextToken().trim();
      // The tokenizer still stands on the '.', which the parameter name must not keep.
      String currInitParam = st.nextToken("=").trim();
      if (currInitParam.startsWith("."))
        currInitParam = currInitParam.substring(1).trim();
  
      // Keep lines for other sids or parameters
      if ((currSID.compareTo(updateForSid) != 0) ||
          (currInitParam.compareTo(initParam) != 0))
      {
        writer.println(s);
        continue;
      }
      // Replace line
      writer.println(newInitParamEntry);
      bEntryAdded = true;
    }
    // With no matching line, the new entry is added at the end of the file.
    if (!bEntryAdded)
      writer.println(newInitParamEntry);
  
    // get rid of initial streams
    reader.close();
    writer.flush();
    writer.close();
  
    // put updated file in place of old one
    try {
      // The temporary file is copied over the original and then deleted in every case. A copy
      // failure is reported through the FILE_COPY_ERR resource message, which names both paths.
      FileCopy.copy(tempFile, initFile);
    }  catch  (IOException e)  {
      String[]  values  =  {  tempFile.getAbsolutePath(),  initFileLoc  };
      ResourceBundle msgRbundle  =  UtilResource.getUtilResource().getMessageResource();
      throw  new  InstanceAccessException(MessageFormat.format(msgRbundle.getString("FILE_COPY_ERR"),  (Object[]) values));
    }  finally  {
      tempFile.delete();
    }
  
    // copy updated pfile back to remote node
    if ((isRemoteNode) && (!rac.isSharedHome()))
    {
      OsUtilsBaseOPS.getOsUtilsOPS().copyFileToNode(node.getNonQualifiedName(), initFileLoc,
                                                      initFileLoc);
      OsUtilsBase.getOsUtils().deleteFile(initFileLoc);
    }
    Trace.out("Entry in pfile updated");
  }

  static void updatePFile(RAC rac, Node node, String oracleHome, String initParam, String initParamValue) 
    throws IOException, InstanceAccessException
  {
      // A null sid makes the full overload write the entry for *.
      updatePFile(rac, node, oracleHome, initParam, initParamValue, null);
  }

  /**
   * 
   * Method Name  : getInitFile(String initFileLoc)
   * Functionality: Get File object for Init.ora file
   * @param        : Location of init.ora file
   * Return       : init.ora file   
   */ 
  static File getInitFile(String initFileLoc) throws InstanceAccessException
  {
      // The file is not required to exist; only its directory must be writable.
      File initFile=null;
      try {
         initFile=new File(initFileLoc);
         Trace.out("Init file: "+initFileLoc);
         // check for writability of containing directory...
         if (!initFile.getParentFile().canWrite())
               throw new IOException("Do not have write access to '"+ initFile.getParent()+"'");
  
      } catch (Exception e){
          // Any failure, including a path with no parent directory, becomes an
          // InstanceAccessException that carries only the message.
          throw new InstanceAccessException(e.getMessage());
      }
      return initFile;
  }
  
  /**
   * 
   * Method Name  : getTempInitFile()
   * Functionality: Get File handle for temporary inittab file 
   * Return       : File handle for temporary file
   */
  static File getTempInitFile(String initFileLoc) throws InstanceAccessException
  {
    File tempFile=null;
    try {
       // The name is the pfile path plus .tmp, and the file is created if absent. An existing file
       // of that name is reused.
       String tempFileName=initFileLoc+".tmp";
       tempFile=new File(tempFileName);
    
       Trace.out("Temp inittab: "+tempFileName);
       if (!tempFile.exists()) {
           tempFile.createNewFile();
       }
       // check for writability of containing directory...
       if (!tempFile.getParentFile().canWrite())
             throw new IOException("Do not have write access to '"+ tempFile.getParent()+"'");
    
    
    } catch (Exception e){
        throw new InstanceAccessException(e.getMessage());
    }
    return tempFile;
  }

  /**
   * Method to convert list to comma delimited string. 
   * For eg : 3 items in the list with value 'A', 'B', 'C' respectively will be 
   * converted to : 'A', 'B', 'C'
   * @param list - list to be converted
   * @return String representaion of the list
   */
  public static String convertListToString(List list)
  {
    // A null or empty list gives an empty string. Elements are appended as objects, so a null
    // element is written as null, and the result has no quotes: A, B and C give A, B, C.
    if (list == null || list.isEmpty())
      return "";
    Iterator itr = list.iterator();
    StringBuffer buf = new StringBuffer();
    while (itr.hasNext())
    {
      buf.append(itr.next());
      if (itr.hasNext())
        buf.append(", ");
    }
    return buf.toString();
  }

  /**
   * Method to convert String array to comma delimited string. 
   * For eg : array of 3 items with value 'A', 'B', 'C' respectively will be 
   * converted to : 'A', 'B', 'C'
   * @param strArray - String array to be converted
   * @return String representaion of the array
   */
  public static String convertStringArrayToString(String[] strArray)
  {
    // The separator goes after every element but the last: {x, y} gives x, y, and a single element
    // gives just itself.
    if (strArray.length==0)
      return "";
    StringBuffer buf = new StringBuffer();
    for (int i=0; i< strArray.length; i++)
    {
      buf.append(strArray[i]);
      if (i!=(strArray.length-1))
        buf.append(", ");
    }
    return buf.toString();
  }
}
