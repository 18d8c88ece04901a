/*
 * Moves the storage of an existing single-instance database into the layout a cluster database
 * needs. It backs up and restores the spfile and, when data moves, the whole database to a new
 * location. It also rebuilds redo log groups for each thread, recreates temp files and
 * per-instance undo tablespaces, migrates the recovery area, creates dump directories and handles
 * ASM disk groups. Most steps follow the same pattern: take the existing or new instance from RAC,
 * start it in the mode the step needs, run SQL or RMAN commands through StepSQLInterface and
 * RMANEngine, shut it down, and release connections with done in a finally block. Values pass
 * between steps through Storage and RAC, such as the recovery area size recorded in
 * createBaseStorage and read by migrateRecoveryArea. Failures are wrapped in
 * StorageCreationException, except in the two delete methods, which only trace them.
 */
package oracle.sysman.assistants.rconfig.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.rconfig.util.Log;
import oracle.sysman.assistants.rconfig.util.RConfigResource;
import oracle.sysman.assistants.rconfig.util.XMLHelper;
import oracle.sysman.assistants.util.ClusterUtils;
import oracle.sysman.assistants.util.OsUtils;
import oracle.sysman.assistants.util.OsUtilsBase;
import oracle.sysman.assistants.util.OsUtilsBaseOPS;
import oracle.sysman.assistants.util.asm.ASMParameters;
import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.attributes.DBParameter;
import oracle.sysman.assistants.util.rmanEngine.RMANEngine;
import oracle.sysman.assistants.util.sqlEngine.SQLFatalErrorException;
import oracle.sysman.assistants.util.step.StepSQLInterface;

/**
 * A class to implement storage aspects of the migration....
 *  - remapping redo,undo,data,tempfiles,controlfiles
 *  - creating dump directories
 */

public class StorageManagement
{
  /**
   * Create the base storage in the new location
   * - new spfile
   * - new backup controlfiles
   */
  static void createBaseStorage(Storage storage, RAC rac) throws StorageCreationException
  {
    // The existing single-instance database does all work before the backup; the finally block
    // uses it again to remount the source and revert the spfile settings changed for the backup.
    DBInstance dbinstance = rac.getExistingDBInstance();
    DBInstance new_dbinstance = null;
    StepSQLInterface old_sql_engine = null;
    // Set only after db_recovery_file_dest on the source spfile has been pointed at the new
    // recovery area, so the finally block puts the original recovery area back only when it was
    // changed.
    boolean bReset = false;

    try
    {
      old_sql_engine = dbinstance.getSQLEngine();

      // An empty or blank location means the source runs on a pfile; an spfile is then created at
      // the standard startup-file location, so the later scope=spfile changes and the RMAN spfile
      // backup have a file to act on.
      String spfileLoc = storage.getCurrentSPFileLocation();
      Trace.out("**** DEFAULT SPFILE TO START WITH="+spfileLoc);
      if (spfileLoc == null || spfileLoc.trim().length() == 0)  // we need to create spfile from pfile
      {
        spfileLoc = InstanceManagement.getStdLocationForStartupFiles( dbinstance.getOraHome().getHome(),
                                                                          dbinstance.getName(),
                                                                          true, /* spfile */
                                                                          storage.isDataTransferRequired(),
                                                                          storage.getCurrentDataArea());
         Trace.out("**** Not using spfile, create spfile at="+spfileLoc);
         // Runs while the source instance is still up, before the first shutdown, and writes the
         // new spfile from the instance's current pfile.
         old_sql_engine.executeSql("create spfile="+XMLHelper.getQuotedValue(spfileLoc)+" from pfile");
      }

      String space_limit = null;
      String space_used = null;
      // Recovery area usage is read only when the recovery area moves; otherwise rac receives a
      // null size. migrateRecoveryArea and the finally block later pass this stored value to
      // db_recovery_file_dest_size.
      if (storage.isRecoveryAreaTransferRequired())
      {
        String res[][] = old_sql_engine.getResultFromQuery("select to_char(space_used), to_char(space_limit) from v$recovery_file_dest", 2);
        space_used = res[0][0];
        space_limit = res[0][1];
      }
      rac.setRecoverySize(space_limit);

      // The DBID is read now, while the database is open; the new instance's RMAN session sets it
      // before restoring the spfile in nomount state, when no controlfile is available.
      String dbids[] = old_sql_engine.executeQuery("select DBID from v$database");
      String dbid = dbids[0];

      Trace.out("**** shutdown immediate");

     
      // The source is stopped (traced as shutdown immediate) so that a pfile can be written from
      // the spfile and the database remounted to change its log mode.
      old_sql_engine.shutdown(0);

      // create a pfile from the spfile, then open the database in mount mode
      Trace.out("**** create pfile");
      // old_initFile is the pfile that the new instance's RMAN session starts from with startup
      // force nomount, because no spfile exists yet at the new location at that point.
      String old_initFile =
      InstanceManagement.createInitFile( dbinstance.getOraHome().getHome(),
                                          dbinstance.getName(),
                                          spfileLoc);
      Trace.out("**** startup mount");
      old_sql_engine.startup("mount");
      Trace.out("**** alter database archivelog");
      // Archivelog mode is switched on unconditionally because archivelog mode can only be changed
      // while mounted; createRedoLogs switches the new database back when the source log mode was
      // NOARCHIVELOG.
      old_sql_engine.executeSql("alter database archivelog");
      // reset local_listener and remote_listener
      Trace.out("**** alter system reset local_listener  scope=spfile sid="+XMLHelper.getQuotedValue("*"));
      // Both listener parameters are reset in the source spfile before it is backed up, so the
      // copy restored for the cluster does not carry them; the finally block writes the saved
      // values back on the source.
      old_sql_engine.executeSql("alter system reset local_listener  scope=spfile sid="+XMLHelper.getQuotedValue("*"));
      Trace.out("**** alter system reset remote_listener  scope=spfile sid="+XMLHelper.getQuotedValue("*"));
      old_sql_engine.executeSql("alter system reset remote_listener  scope=spfile sid="+XMLHelper.getQuotedValue("*"));

      if (storage.isRecoveryAreaTransferRequired())
      {
        Trace.out("**** (old inst) alter system set db_recovery_file_dest="+
                            XMLHelper.getQuotedValue(storage.getRecoveryAreaLocation())
                        + " scope=spfile" + " sid="+XMLHelper.getQuotedValue("*"));
        // Writing the new recovery area into the source spfile before the backup means the spfile
        // restored for the cluster already names it.
        old_sql_engine.executeSql("alter system set db_recovery_file_dest="+
                            XMLHelper.getQuotedValue(storage.getRecoveryAreaLocation())
                        + " scope=spfile" + " sid="+XMLHelper.getQuotedValue("*"));
        bReset = true;
      }


      Trace.out("**** backup");
      // backup database to data area.
      // Backup spfile if different locations
      RMANEngine old_rman_engine = dbinstance.getRMANEngine();
      
      // Control file autobackup is switched off on each RMAN session opened in this method before
      // that session runs any command that changes the database.
      dbinstance.setControlAutoBackupOff(old_rman_engine);
      
     
      // A path starting with "+" is an ASM disk group and is taken as shared without a check; any
      // other path is checked against every node in the list, passing the first node's
      // non-qualified name.
      boolean isSpfileShared = spfileLoc.startsWith("+")
                               || oracle.sysman.assistants.util.Storage.isSharedPath( spfileLoc,
                                                    rac.getNodeList(),
                                                    ((Node) rac.getNodes().get(0)).getNonQualifiedName() );
      Trace.out("**** Checking the sharedness of spfile : " + spfileLoc + " : " +isSpfileShared);

      String ctlfiles[] = null;
      // A suffix appended to a directory: for instance "orcl" and data location "/u02/data" give
      // the backup piece "/u02/data/sp_orcl_backup"; the restore below reads from the same name.
      String spformat = "/sp_" + dbinstance.getName() + "_backup";

      // If data is not moved and spfile is shared, then don't take backup or restore
      if ( storage.isDataTransferRequired() || ! isSpfileShared )
      {
        // The controlfile names are needed both for the fallback backup directory below and for
        // the later restore, which reads the controlfile from ctlfiles[0].
        ctlfiles = old_sql_engine.executeQuery("Select name from v$controlfile");


        // With data transfer, every datafile is copied as an image to the new data location; the
        // new instance later switches to these copies instead of restoring them.
        if (storage.isDataTransferRequired())
          old_rman_engine.executeRman("backup as copy database to destination "
                                  + XMLHelper.getQuotedValue(storage.getDataFilesLocation()));

        // find the location to backup
        String dataFileLocation = storage.getDataFilesLocation();
        // Fallback order for the spfile backup directory: the new data location when it is set,
        // otherwise the current data area, otherwise the directory of the first controlfile, for
        // example "/u01/oradata/orcl" for "/u01/oradata/orcl/control01.ctl".
        if ( ! isSpfileShared && dataFileLocation == null )
        {
          dataFileLocation = storage.getCurrentDataArea() != null ? storage.getCurrentDataArea() : new File( ctlfiles[0] ).getParent();
        }

        // This is ASM
        if ( dataFileLocation.startsWith("+") )
          dataFileLocation = Storage.extractDiskGroup( dataFileLocation, true ) + "/" + dbinstance.getDBUniqueName();


        // The lines just before this one turn an ASM location into the disk group joined with the
        // DB unique name; the spfile backup set is written with reuse so a piece already at that
        // name is overwritten.
        old_rman_engine.executeRman("backup as backupset reuse spfile format "
                                      + XMLHelper.getQuotedValue( dataFileLocation + spformat ) );


        // On any database that is not a physical standby, the current log is archived after the
        // copy, so the redo generated while copying is in archived logs for the later recover
        // step.
        if (!dbinstance.isPhysicalStandby())
            old_sql_engine.executeSql("alter system archive log current");
      }


      // The RMAN session is released and the source is shut down before the new instance starts on
      // the same files.
      old_rman_engine.done();
      Trace.out("**** shutdown immediate");
      old_sql_engine.shutdown(0);



      // Obtained outside the restore branch because the data-transfer block and the broker file
      // move below also use it; the finally block releases it.
      new_dbinstance = rac.getNewDBInstance();
      //restore from backup in new location
      RMANEngine new_rman_engine = null;

      // restore only if
      // data is moved or spfile is not on shared location

      if ( storage.isDataTransferRequired() || ! isSpfileShared )
      {
        Trace.out("**** restore files using new SID: ");
        new_rman_engine = new_dbinstance.getRMANEngine();
        // The new RMAN session sets the saved DBID and then force-starts in nomount state from the
        // old pfile, which is the only parameter file available before the spfile is restored.
        new_rman_engine.executeRman("set DBID=" + dbid);
        new_rman_engine.executeRman("startup force nomount pfile='" + old_initFile + "'");
        new_dbinstance.setControlAutoBackupOff(new_rman_engine);

        // The location is worked out with the same rules as in the backup block above, so the
        // restore reads exactly the piece written there; both blocks must be changed together.
        String dataFileLocation = storage.getDataFilesLocation();
        if ( ! isSpfileShared && dataFileLocation == null )
        {
          dataFileLocation = storage.getCurrentDataArea() != null ? storage.getCurrentDataArea() : new File( ctlfiles[0] ).getParent();
        }
        // This is ASM
        if ( dataFileLocation.startsWith("+") )
          dataFileLocation = Storage.extractDiskGroup( dataFileLocation, true ) + "/" + dbinstance.getDBUniqueName();

        // spfileLoc now names the restored copy, for instance "/u02/data" and instance "orcl" give
        // "/u02/data/spfileorcl.ora"; when no restore runs, it keeps the shared source spfile
        // path.
        spfileLoc =  dataFileLocation + File.separator + "spfile"+dbinstance.getName() + ".ora";
        new_rman_engine.executeRman("restore spfile to "
                                      + XMLHelper.getQuotedValue(spfileLoc)
                                      + " from " + XMLHelper.getQuotedValue( dataFileLocation + spformat ));
        new_rman_engine.executeRman("shutdown immediate");
		// The new instance's connections are released after the restore; the later blocks ask it
		// for new SQL and RMAN engines.
		new_dbinstance.done();
      }
      
	  Trace.out("Spfile location :" + spfileLoc);
      // Must be set before createInitFiles runs, because that call works from rac and its recorded
      // spfile location.
      rac.setSPFileLocation(spfileLoc);

      Trace.out("**** create initfiles");
      InstanceManagement.createInitFiles(rac);

      // The remaining restore runs only when data moves; otherwise the new instance keeps using
      // the source datafiles and controlfiles.
      if (storage.isDataTransferRequired())
      {
        Trace.out("**** restore files using new SID: ");
        // The new instance starts in nomount state on the restored spfile. control_files is reset
        // and db_create_file_dest is set to the new data location, so the controlfile restore
        // below creates its files as Oracle-managed files there.
        StepSQLInterface new_sql_engine = new_dbinstance.getSQLEngine();


        // First start the new instance in nomount mode
        new_sql_engine.startup("nomount");


        // Issue a reset of control_files
        new_sql_engine.executeSql("alter system reset control_files scope=spfile sid='*'");

        new_sql_engine.executeSql("alter system set db_create_file_dest="+
                                 XMLHelper.getQuotedValue(storage.getDataFilesLocation())
                                 +" scope=spfile");
        // The restart below makes the spfile changes take effect before RMAN restores the
        // controlfile.
        new_sql_engine.shutdown(0);

        //restore the backup
        new_rman_engine = new_dbinstance.getRMANEngine();
        new_rman_engine.startup("nomount");

        new_dbinstance.setControlAutoBackupOff(new_rman_engine);

        Trace.out("Control File="+ctlfiles[0]);

        // The controlfile is restored from the first source controlfile, which the source instance
        // no longer has open at this point.
        new_rman_engine.executeRman("restore controlfile from "
                                    + XMLHelper.getQuotedValue(ctlfiles[0]) );
        //mount the database, switch to the copies and recover it
        new_rman_engine.executeRman("alter database mount");
        // After mounting, the datafiles are switched to the image copies taken earlier, and the
        // copies are then uncatalogued because they now serve as the datafiles.
        new_rman_engine.executeRman("switch database to copy");
        new_rman_engine.executeRman("change copy of database uncatalog");
        // Only a database that is not a physical standby is recovered here, by applying the redo
        // archived after the copy.
        if (!dbinstance.isPhysicalStandby())
        {
          new_rman_engine.executeRman("recover database");
        }
        new_rman_engine.executeRman("shutdown immediate");
      }
      //Verify if the DG Broker config files are not in shareable location.
      //If the config files are not shared, or are default files and the conversion is not in-place, move them

      boolean isDGBrokerFilesShared = storage.checkDGBrokerFiles(rac.getNodeList(), ((Node) rac.getNodes().get(0)).getNonQualifiedName(), dbinstance);


      //move the broker configuration files
      if ((!isDGBrokerFilesShared)
              || (!rac.inPlaceConv() && dbinstance.areBrokerFilesDefault()))
      {
        // Broker configuration files are moved when they are not shared across the nodes, or when
        // they are at their default location and the conversion is not in-place.
        moveDGBrokerFiles(storage, rac, new_dbinstance);
      }

    }
    catch (Exception e)
    {
      // Every failure is wrapped, but the finally block still runs first, so the source instance
      // is remounted and its spfile edits reverted before the exception reaches the caller.
      Trace.out(e);
      throw new StorageCreationException(e);
    }
    finally
    {

      // restore the listener and recovery area settings of the old instance
      {
        try
        {
          // The source is always remounted so the spfile edits made for the backup can be
          // reverted; errors here are only printed, so they do not replace the exception from the
          // try block.
          old_sql_engine.startup("mount");

          // The saved listener values go back only for in-place conversions or data moves; a null
          // saved value leaves the parameter reset.
          if (rac.inPlaceConv() || storage.isDataTransferRequired())
          {
            if(dbinstance.getLocalListener() != null)
              old_sql_engine.executeSql("alter system set local_listener="+XMLHelper.getQuotedValue(dbinstance.getLocalListener()) + " scope=spfile"+" sid="+XMLHelper.getQuotedValue("*"));
            if(dbinstance.getRemoteListener() != null)
              old_sql_engine.executeSql("alter system set remote_listener="+XMLHelper.getQuotedValue(dbinstance.getRemoteListener()) + " scope=spfile"+" sid="+XMLHelper.getQuotedValue("*"));
          }
          // restore the recovery area if it was unmapped
          if ( bReset && storage.getCurrentRecoveryArea() != null)
          {
            // The original recovery area and the size recorded at the start are written back,
            // along with the original archive destinations through setLogArchiveDestsBack.
            old_sql_engine.executeSql("alter system set db_recovery_file_dest="+
                              XMLHelper.getQuotedValue(storage.getCurrentRecoveryArea()) + " scope=spfile");
            old_sql_engine.executeSql("alter system set db_recovery_file_dest_size="+
                              XMLHelper.getQuotedValue(rac.getRecoverySize()) + " scope=spfile");
            storage.setLogArchiveDestsBack(old_sql_engine);
          }

        }
        catch (Exception e)
        {
          e.printStackTrace();  // ignore
        }
      }
      // If the final shutdown fails, both instances are released before the wrapped exception is
      // thrown, because the release lines that follow are then skipped.
      try
      {
        old_sql_engine.shutdown(0);
      }
      catch (Exception e)
      {
        Trace.out(e);
        done(dbinstance);
        done(new_dbinstance);
        throw new StorageCreationException(e);
      }
      // done skips null, so a failure before new_dbinstance was obtained still releases only what
      // exists.
      done(dbinstance);
      done(new_dbinstance);
    }

  }


  /**
   *  - create the redo logs of each instance in the new database
   */
  public static void createRedoLogs(Storage storage, RAC rac) throws StorageCreationException
  {
    // The existing instance supplies only role and log-mode information here; all SQL in this
    // method runs on the new instance.
    DBInstance dbinstance = rac.getExistingDBInstance();
    String[] instances = rac.getInstanceNames();
    DBInstance new_dbinstance = null;

    try
    {
      dbinstance.getSQLEngine();

      // The redo layout comes from Storage: logs rows hold member, group, thread, bytes and type
      // in that order, and the rows of one group are expected to be next to each other, since a
      // new group is detected by comparing a row with the previous one.
      String redoGroups[] = storage.getRedoGroups();
      String logs[][] = storage.getRedoLogs();
      String threadInfo[] = storage.getRedoThreads();

      // New groups are numbered upward from the highest existing group number, so they never
      // collide with the source groups that remain in thread 1.
      int maxGrp = storage.getMaxRedoGroupNumber();
      int groups = storage.getRedoGroups().length;

      Trace.out("Existing si database has maxGrp=" + maxGrp);
      Trace.out("Existing si database has logs.length=" + logs.length);
      Trace.out("Existing si database has RedoGroups.length=" + groups);
      Trace.out("Number of threads :" + threadInfo.length);

      new_dbinstance = rac.getNewDBInstance();
      StepSQLInterface new_sql_engine = new_dbinstance.getSQLEngine();
      Trace.out("**** (new instance) open restrict");
      
      
      // A restricted open lets only privileged sessions in while log groups are added and dropped.
      new_sql_engine.startup("open restrict");

      // For a physical standby, standby file management is set to MANUAL in memory only, so the
      // setting is not stored in the spfile and the statements that add and clear logs can run.
      if (dbinstance.isPhysicalStandby())
      {
        // clear the online logs of the physical standby
        new_sql_engine.executeSql("alter system set STANDBY_FILE_MANAGEMENT=MANUAL scope=memory ");
        if (storage.isDataTransferRequired())
        {
          // The script goes to the new instance's folder under the logging folder; if that folder
          // does not exist, FileOutputStream throws and the step fails as a
          // StorageCreationException.
          String scriptFileName = Log.getLoggingFolder() + File.separator + new_dbinstance.getName() + File.separator + "omf_redo.sql";
          Trace.out("Physical Standby createdRedo" + scriptFileName);
          File fileObj = new File(scriptFileName );

          FileOutputStream fout = new FileOutputStream(fileObj);
          PrintWriter pwrite = new PrintWriter(fout, true);

          pwrite.println("set echo off;");
          pwrite.println("set serveroutput on;");

          pwrite.println("select TO_CHAR(systimestamp,'YYYYMMDD HH:MI:SS') from dual;");

          // The PL/SQL block clears the recorded online log names and then clears every group
          // listed in v$logfile, one at a time; the timestamp queries before and after only show
          // how long this took.
          pwrite.println("begin");
          pwrite.println("dbms_backup_restore.clearOnlineLogNames();");
          pwrite.println("FOR cfrec IN (SELECT unique(group#) FROM v$logfile)");
          pwrite.println("LOOP");
          pwrite.println("EXECUTE IMMEDIATE 'ALTER DATABASE CLEAR LOGFILE GROUP ' || cfrec.group#;");
          pwrite.println("END LOOP;");
          pwrite.println("end;");
          pwrite.println("/");
          pwrite.println("select TO_CHAR(systimestamp,'YYYYMMDD HH:MI:SS') from dual;");

          pwrite.flush();
          pwrite.close();
          
          // clear the redo logs
          new_sql_engine.executeScript(scriptFileName);
        }
      }


      String redoLoc = null;
      // A null redoLoc means Oracle-managed files, so groups are added with a size only. Otherwise
      // the location is taken from the first source member: its disk group for ASM paths, or its
      // directory, for instance "/u01/oradata/orcl" for "/u01/oradata/orcl/redo01.log".
      if (!storage.isOMF())
      {
        // In case the source DB uses direct file specification and destination uses ASM.
        // Get the first redo log file name and get the location i.e. parent directory.
        if (logs[0][0].trim().startsWith("+"))
          redoLoc = Storage.extractDiskGroup(logs[0][0], true);
        else
        {
          File file = new File(logs[0][0]);
          redoLoc = file.getParent();
        }
      }

      Trace.out("**** (new instance) redo loc = " + redoLoc);

      // Members per group, assuming every group has the same count: 6 members in 3 groups gives 2.
      // With no groups this division throws, and the exception is wrapped like any other.
      int noOfLogsPerGroup = logs.length / groups;
      // i is the redo thread number, running from 1 to the number of cluster instances.
      for (int i = 1; i <= instances.length; i++)
      {
        // A physical standby keeps the threads it already has; only the threads missing from
        // threadInfo get new groups.
        if (dbinstance.isPhysicalStandby())
        {
          boolean bThreadPresent = false;
          for (int j = 0; j < threadInfo.length; j++)
          {
            if (i == Integer.parseInt(threadInfo[j]))
            {
              bThreadPresent = true;
              break;
            }
          }

          if (bThreadPresent)
          {
            Trace.out("Physical standby redo logs already present for thread: " + i + ". Skipping create redo");
            continue;
          }
        }

        // Without data transfer, thread 1 keeps the source's existing groups and only the
        // additional threads get new ones.
        if (i == 1 && ! storage.isDataTransferRequired())
        {
          Trace.out("**** skipping 1st instance");
          continue;
        }

            int redoLogNum = 0;

        //if storage.getType == CFS  always specify the file name
        //if storage.getType == ASM always use dynamic file names
        for (int l = 0; l < logs.length; l++)
        {
          String member = logs[l][0];
          String groupNum = logs[l][1];
          String threadNum = logs[l][2];
          String bytes = logs[l][3];
          String type = logs[l][4];

            //check if we now have a different group....
          boolean bSameGroup = (l != 0 && groupNum.equals(logs[l-1][1]));
          // A row with the same group as the previous row is another member and takes the next
          // file number. A new group takes the next group number and starts at
          // (maxGrp-1)*noOfLogsPerGroup+1; for instance, new group 4 with two members per group
          // gives redo7.log and redo8.log.
          if (bSameGroup)
          {
            ++redoLogNum;
          }

          else
          {
            maxGrp++;
            redoLogNum = (maxGrp-1)*noOfLogsPerGroup + 1;
          }

          // The file name is used only for CFS storage, where addOnLineLog and addOnLineLogToGroup
          // append it to the directory; ASM paths are passed as the disk group, and OMF passes no
          // path.
          String redoLogName = "redo"+redoLogNum+".log";

            // Each source row is repeated for thread i under the new group number, keeping the
            // source size and type, so every thread gets the same group layout as the source.
            evalAndAddOnLineLog(new_sql_engine, String.valueOf(i), String.valueOf(maxGrp),
                           bytes, type, redoLoc, redoLogName, storage.getType(), bSameGroup);
        }

        // With data transfer on a database that is not a physical standby, thread 1 first gets new
        // temporary groups from the loop above. The original groups are then dropped and re-added
        // under their source numbers and member names, and finally the temporary groups are
        // dropped.
        if (i == 1 && storage.isDataTransferRequired() && ! dbinstance.isPhysicalStandby())
        {
          Trace.out("**** processing 1st instance (data transfer case)");
          // The original groups can be dropped only because the temporary groups just added keep
          // the thread with enough log groups.
          for (int g = 1; g <= groups; g++)
            dropOnLineLogGroup( new_dbinstance, new_sql_engine, Integer.parseInt(redoGroups[g-1]));

            //add logs back - can't drop original first
          for (int l = 0; l < logs.length; l++)
          {
            String member = logs[l][0];
            String groupNum = logs[l][1];
            String threadNum = logs[l][2];
            String bytes = logs[l][3];
            String type = logs[l][4];

              //check if we now have a different group....
            boolean bSameGroup = (l !=0 && groupNum.equals(logs[l-1][1]));
            // The re-added groups keep the source thread, group number and member name, so thread
            // 1 ends up with the same layout as before, in the new location.
            evalAndAddOnLineLog(new_sql_engine, threadNum, groupNum, bytes,type, redoLoc, member, storage.getType(), bSameGroup);
          }
          // The temporary groups are dropped from the highest number down while maxGrp is
          // decremented. For instance, source groups 1 to 3 give temporary groups 4 to 6, which
          // are dropped as 6, 5, 4; maxGrp returns to 3, so the next thread reuses numbers 4 to 6.
          for (int g = 1; g <= groups; g++)
          {
            int groupToDrop = maxGrp;
            maxGrp--;
            dropOnLineLogGroup(new_dbinstance, new_sql_engine, groupToDrop);
          }
        }
      }
      Trace.out("**** (new instance) shutdown immediate");
      new_sql_engine.shutdown(0);

      // createBaseStorage switched the source to archivelog mode, so a database that was in
      // NOARCHIVELOG mode is mounted again and switched back.
      if (dbinstance.getLogMode().equalsIgnoreCase("NOARCHIVELOG"))
      {
        Trace.out("**** (new instance) mount");
        new_sql_engine.startup("mount");
        Trace.out("**** (new instance) alter database noarchivelog");
        new_sql_engine.executeSql("alter database noarchivelog");
        Trace.out("**** (new instance) shutdown immediate");
        new_sql_engine.shutdown(0);
      }
    }

    catch (Exception e)
    {
      Trace.out(e);
      throw new StorageCreationException(e);
    }
    finally
    {
      done(dbinstance);
      done(new_dbinstance);
    }

  }


  /**
   * Expects the new instance to be startable. When no destination is returned, it shuts the
   * instance down again and leaves without copying files or changing the parameters.
   */
  private static void moveDGBrokerFiles(Storage storage, RAC rac, DBInstance dbinstance )
          throws StorageCreationException
  {

    //Set DG_BROKER_START initialization parameter to false.
    //Modify the DG_BROKER_CONFIG_FILE1 and DG_BROKER_CONFIG_FILE2 initialization file parameters to point to new location.
    // Copy the files  from one destination to another, or transfer the files from one ASM destination to another, as appropriate.

    try
    {
      // The new instance starts with the default startup mode, and dg_broker_start is switched off
      // only when it is currently TRUE, before the files it uses are moved.
      StepSQLInterface new_sql_engine = dbinstance.getSQLEngine();
      new_sql_engine.startup();
      if(dbinstance.getBrokerStart().equalsIgnoreCase("TRUE"))
      {
        Trace.out("**** alter system set dg_broker_start=false");
        new_sql_engine.executeSql("alter system set dg_broker_start=false");
      }


      OsUtils osUtils = OsUtilsBase.getOsUtils();

      // Each broker path is split into a file name and a parent directory: for instance
      // "/u01/dbs/brk1.dat" gives "brk1.dat" and "/u01/dbs". The file name is kept unchanged at
      // the destination.
      String dg_config_file1 = (new File(dbinstance.getBrokerConfigFile1())).getName();
      String src_file1_loc = (new File(dbinstance.getBrokerConfigFile1())).getParent();
      String dg_config_file2 = (new File(dbinstance.getBrokerConfigFile2())).getName();
      String src_file2_loc = (new File(dbinstance.getBrokerConfigFile2())).getParent();
      String dest_file_loc = storage.getDestBrokerFileLocation(dbinstance);
      // Without a destination, the instance started above is shut down again, so the method leaves
      // it in the same state as the normal path does.
      if(dest_file_loc == null)
      {
        Trace.out("DG broker file destination is null. skipping the broker file transefer");
        new_sql_engine.shutdown(0);
        return;
      }


      //Verify if source is ASM and if the destination is ASM or FS
      // If Copy file failed, throw the exception.
      if (!src_file1_loc.startsWith("+") && !dest_file_loc.startsWith("+"))
      {
        // A direct operating-system copy is used only when neither the source directory nor the
        // destination is an ASM path starting with "+".
        osUtils.copyFile(dbinstance.getBrokerConfigFile1(), dest_file_loc + File.separator + dg_config_file1);
      }
      else
      {
        //  In case the source or the destination uses ASM.
        if (! dbinstance.isPhysicalStandby())
        {
        Trace.out("CREATE OR REPLACE DIRECTORY   DG_CONFIG_SOURCE AS '" + src_file1_loc +"'");
        // When either side is ASM, the copy goes through two directory objects and
        // DBMS_FILE_TRANSFER.COPY_FILE. The objects are dropped again afterwards, so the second
        // file can create them under the same names.
        new_sql_engine.executeSql("CREATE OR REPLACE DIRECTORY   DG_CONFIG_SOURCE AS '" + src_file1_loc +
                "'");

          Trace.out("CREATE OR REPLACE DIRECTORY   DG_CONFIG_DEST AS '" + dest_file_loc +"'");
        new_sql_engine.executeSql("CREATE OR REPLACE DIRECTORY   DG_CONFIG_DEST AS '" + dest_file_loc +
                "'");
          Trace.out("EXECUTE DBMS_FILE_TRANSFER.COPY_FILE('DG_CONFIG_SOURCE','"+ dg_config_file1 + "', 'DG_CONFIG_DEST','"+dg_config_file1+"')");
        new_sql_engine.executeSql("EXECUTE DBMS_FILE_TRANSFER.COPY_FILE('DG_CONFIG_SOURCE','"+ dg_config_file1 +
                "', 'DG_CONFIG_DEST','"+dg_config_file1+"')");
          Trace.out("DROP DIRECTORY DG_CONFIG_SOURCE");
        new_sql_engine.executeSql("DROP DIRECTORY DG_CONFIG_SOURCE");
          Trace.out("DROP DIRECTORY DG_CONFIG_DEST");
        new_sql_engine.executeSql("DROP DIRECTORY DG_CONFIG_DEST");
        }
        else
          //logging this as Copy to diskgroup is not supported for physical standby
        {
          // A physical standby never runs the database-side copy; the skip is only traced.
          Trace.out("Copy to diskgroup is not supported for physical standby."
                     + " Skipping " + dbinstance.getBrokerConfigFile1()+" copy.");
        }
      }

      // The second broker file is checked on its own, because its source directory can be ASM even
      // when the first file's is not.
      if (!src_file2_loc.startsWith("+") && !dest_file_loc.startsWith("+"))
      {
        osUtils.copyFile(dbinstance.getBrokerConfigFile2(), dest_file_loc + File.separator + dg_config_file2);
      }
      else
      {
        //  In case the source or the destination uses ASM.
        if (! dbinstance.isPhysicalStandby())
      {
        Trace.out("CREATE OR REPLACE DIRECTORY   DG_CONFIG_SOURCE AS '" + src_file2_loc +"'");
        new_sql_engine.executeSql("CREATE OR REPLACE DIRECTORY   DG_CONFIG_SOURCE AS '" + src_file2_loc +
                "'");

          Trace.out("CREATE OR REPLACE DIRECTORY   DG_CONFIG_DEST AS '" + dest_file_loc +"'");
        new_sql_engine.executeSql("CREATE OR REPLACE DIRECTORY   DG_CONFIG_DEST AS '" + dest_file_loc +
                "'");

          Trace.out("EXECUTE DBMS_FILE_TRANSFER.COPY_FILE('DG_CONFIG_SOURCE','"+ dg_config_file2 + "', 'DG_CONFIG_DEST','"+dg_config_file2+"')");
        new_sql_engine.executeSql("EXECUTE DBMS_FILE_TRANSFER.COPY_FILE('DG_CONFIG_SOURCE','"+ dg_config_file2 +
                "', 'DG_CONFIG_DEST','"+dg_config_file2+"')");

          Trace.out("DROP DIRECTORY DG_CONFIG_SOURCE");
        new_sql_engine.executeSql("DROP DIRECTORY DG_CONFIG_SOURCE");
          Trace.out("DROP DIRECTORY DG_CONFIG_DEST");
        new_sql_engine.executeSql("DROP DIRECTORY DG_CONFIG_DEST");
      }
        else
          //logging this as Copy to diskgroup is not supported for physical standby
        {
          Trace.out("Copy to diskgroup is not supported for physical standby."
                     + " Skipping " + dbinstance.getBrokerConfigFile2()+" copy.");
        }
      }
      // ASM paths always use "/" and file-system paths use the platform separator; for instance
      // "+DATA/orcl" and "brk1.dat" give "+DATA/orcl/brk1.dat".
      String separator = File.separator;
      if (dest_file_loc.startsWith("+"))
        separator = "/";

         Trace.out("ALTER SYSTEM SET DG_BROKER_CONFIG_FILE1='" + dest_file_loc + separator + dg_config_file1 + "'");
      // Both broker parameters are set to the destination names whichever copy branch ran, before
      // the instance is shut down.
      new_sql_engine.executeSql("ALTER SYSTEM SET DG_BROKER_CONFIG_FILE1='"+ dest_file_loc + separator + dg_config_file1 + "'");
        Trace.out("ALTER SYSTEM SET DG_BROKER_CONFIG_FILE2='" + dest_file_loc + separator + dg_config_file2 + "'");
      new_sql_engine.executeSql("ALTER SYSTEM SET DG_BROKER_CONFIG_FILE2='"+ dest_file_loc + separator + dg_config_file2 + "'");

      new_sql_engine.shutdown(0);
    }
    catch (Exception e)
    {
      Trace.out(e);
      throw new StorageCreationException(e);
    }
  }

  /**
   * Sets db_create_online_log_dest_1 up to db_create_online_log_dest_n in the spfile, all pointing
   * at the same location; for instance, 2 members per group sets dest_1 and dest_2. The instance
   * is then restarted in restricted open mode so the values take effect.
   */
  private static void multiplexRedoLogs(StepSQLInterface sql_engine, int noOfLogsPerGroup, String location) throws SQLFatalErrorException, InterruptedException
  {

    for (int m = 1; m <= noOfLogsPerGroup; m++)
    {
      sql_engine.executeSql("alter system set db_create_online_log_dest_"+m+"="+XMLHelper.getQuotedValue(location)+" scope=spfile");
    }

    sql_engine.shutdown(0);
    sql_engine.startup("open restrict");
  }


  /**
   * Dispatches on bSameGroup: the first member of a group creates the group with addOnLineLog, and
   * each further member is attached with addOnLineLogToGroup.
   */
  private static void evalAndAddOnLineLog( StepSQLInterface sql_engine,
                                           String threadNum, String groupNum,
                                           String bytes,
                                           String type,
                                           String path,
                                           String redoLogName,
                                           String storageType,
                                           boolean bSameGroup
                         ) throws SQLFatalErrorException, InterruptedException
  {
      //check if we now have a different group....
    if ( ! bSameGroup )
      addOnLineLog( sql_engine, threadNum, groupNum, bytes, type, path, redoLogName, storageType );
    else
      addOnLineLogToGroup( sql_engine, threadNum, groupNum, bytes, type, path, redoLogName, storageType );

  }


  // adds a member to an existing group; only done for non-OMF files
  private static void addOnLineLogToGroup( StepSQLInterface sql_engine,
                                           String threadNum,
                                           String groupNum,
                                           String bytes,
                                           String type,
                                           String path,
                                           String redoLogName,
                                           String storageType
                                         ) throws SQLFatalErrorException, InterruptedException
  {
    // threadNum and bytes are only traced here, because a member added to an existing group takes
    // the group's thread and size.
    Trace.out("**** Add Logfile to thread="+threadNum+" Group="+groupNum+" path="+path+" bytes="+bytes);
    // With a null path (Oracle-managed files), no member is added; the group keeps the members
    // created with it.
    if ( path != null )
    { //non-OMF
      // Only CFS storage appends the file name to the directory, for instance "/cfs/redo" and
      // "redo8.log" give "/cfs/redo/redo8.log"; any other type passes the path as given.
      if (storageType.equals("CFS"))
      {
        path += (File.separator+redoLogName);
      }
      Trace.out("Add non-OMF file="+path);
      if ( type.equalsIgnoreCase("STANDBY" ) )
        sql_engine.executeSql("alter database add standby logfile member "
          + XMLHelper.getQuotedValue(path)+ " to group "  + groupNum );
      else
        sql_engine.executeSql("alter database add logfile member "
          + XMLHelper.getQuotedValue(path)+ " to group "  + groupNum );
    }
  }

  /**
   * Builds "alter database add [standby] logfile thread T group G [path] size B". For instance,
   * OMF with thread "2", group "4" and bytes "52428800" gives "alter database add logfile thread 2
   * group 4 size 52428800".
   */
  private static void addOnLineLog( StepSQLInterface sql_engine,
                                    String threadNum,
                                    String groupNum,
                                    String bytes,
                                    String type,
                                    String path,
                                    String redoLogName,
                                    String storageType
                                  ) throws SQLFatalErrorException, InterruptedException
  {
    Trace.out("**** Add Logfile to thread="+threadNum+" Group="+groupNum+" path="+path+" bytes="+bytes);
    // A null path lets the database name and place the member itself; a STANDBY type row creates a
    // standby log group instead of an online one.
    if ( path == null )
    { // OMF CMU log
      if ( type.equalsIgnoreCase("STANDBY" ) )
        sql_engine.executeSql("alter database add standby logfile thread "
          + threadNum
          + " group " + groupNum
          + " size " + bytes);
      else
        sql_engine.executeSql("alter database add logfile thread "
          + threadNum
          + " group " + groupNum
          + " size " + bytes);
    }
    else
    { //non-OMF
      // Same path rule as in addOnLineLogToGroup: only CFS appends the file name, so both methods
      // must build member names the same way.
      if (storageType.equals("CFS"))
      {
        path += (File.separator+redoLogName);
      }
      Trace.out("Add non-OMF file="+path);
      if ( type.equalsIgnoreCase("STANDBY" ) )
        sql_engine.executeSql("alter database add standby logfile thread "
          + threadNum
          + " group " + groupNum
          + " " + XMLHelper.getQuotedValue(path)
          + " size " + bytes );
      else
        sql_engine.executeSql("alter database add logfile thread "
          + threadNum
          + " group " + groupNum
          + " " + XMLHelper.getQuotedValue(path)
          + " size " + bytes );
    }
  }

  /**
   * Keeps retrying the drop until it succeeds, one of the handled errors ends it, or an unhandled
   * error is rethrown; the loop has no retry limit.
   */
  private static void dropOnLineLogGroup(Instance instance, StepSQLInterface new_sql_engine, int group) throws SQLFatalErrorException, InterruptedException
  {
    Trace.out("**** Drop online group" + group);
    while (true)
    {
      try
      {
        new_sql_engine.executeSql("alter database drop logfile group " + group);
        break;
      }
      catch (SQLFatalErrorException e)
      {
        Trace.out("got exception, while trying to drop current log="+e.getMessage());
        // Before handling the error, the instance's connections are released and a new engine is
        // taken from it; the switch, checkpoint and retried drop all run on that new engine.
        instance.done();  // close connection
        new_sql_engine = instance.getSQLEngine();
        // For ORA-01623 and ORA-00350, the log is switched and a global checkpoint taken, then the
        // drop is retried; ORA-00359 ends the loop as if the drop had succeeded.
        if (e.getMessage().indexOf("ORA-01623") != -1)
        {
          Trace.out("Handling ORA-01623");
          new_sql_engine.executeSql("alter system switch logfile");
          new_sql_engine.executeSql("alter system checkpoint global");
          continue;
        }
        else
        if (e.getMessage().indexOf("ORA-00359") != -1)
        {
          Trace.out("Ignoring ORA-00359");
          break;
        }
          else
          if ((e.getMessage().indexOf("ORA-00350") != -1))
          {
            Trace.out("Handling ORA-00350");
            new_sql_engine.executeSql("alter system switch logfile");
            new_sql_engine.executeSql("alter system checkpoint global");
            continue;
          }
          else if (e.getMessage().indexOf("ORA-19528") !=
                               -1)
          {
            Trace.out("Handling ORA-19528. Wait for 20 secs");
            // For ORA-19528, the method waits 20 seconds and retries; an interrupt during the wait
            // ends the method with InterruptedException.
            Thread.sleep(20000);
            continue;
          }
        else
          {
              Trace.out("Throwing exception: " + e.getMessage());
            throw e;
          }
      }
    }
  }

  /**
   * Drops one named member with the same retry pattern as dropOnLineLogGroup, but only ORA-01623
   * is handled, by a log switch and a global checkpoint, and the same engine is kept.
   */
  private static void dropOnLineLog( StepSQLInterface new_sql_engine, String member) throws SQLFatalErrorException, InterruptedException
  {
    Trace.out("Drop Logfile="+member);
    while (true)
    {
      try
      {
        new_sql_engine.executeSql("alter database drop logfile " + XMLHelper.getQuotedValue(member));
        break;
      }
      catch (SQLFatalErrorException e)
      {
        Trace.out("got exception, while trying to drop current log="+e.getMessage());
        if (e.getMessage().indexOf("ORA-01623")!= -1)
        {
          new_sql_engine.executeSql("alter system switch logfile");
          new_sql_engine.executeSql("alter system checkpoint global");
          continue;
        }
        else
          throw  e;
      }
    }
  }

  public static void createTempFiles(Storage storage, RAC rac)
          throws StorageCreationException
  {
    DBInstance new_dbinstance = null;

    try
    {
      new_dbinstance = rac.getNewDBInstance();
      StepSQLInterface new_sql_engine = new_dbinstance.getSQLEngine();
      // The new instance is opened, because the query reads the dictionary view dba_temp_files.
      new_sql_engine.startup();

      // Sizes are returned in kilobytes: for instance, 10485760 bytes gives 10240, and an
      // increment of 80 blocks at 8192 bytes per block gives a next size of 640. Only ONLINE
      // tempfiles are returned, in file-number order.
      String tempfiles[][] =
          new_sql_engine.getResultFromQuery("SELECT " +
                                        "v.name AS filename, " +
                                        "(d.bytes/1024) AS filesize, " +
                                        "d.tablespace_name AS tbs, " +
                                        "d.autoextensible AS autoexend, " +
                                        "(d.increment_by * v.block_size/1024 ) AS nextsize, " +
                                        "(d.maxblocks * v.block_size/1024) AS maxsize " +
                                        "FROM " +
                                        "v$tempfile v, sys.dba_temp_files d " +
                                        "WHERE " +
                                        "v.file# = d.file_id and v.status='ONLINE' ORDER BY v.file# ",
                                        6);


      // Tempfiles are rebuilt only when data moves; otherwise the query result is not used, and
      // the instance is just shut down.
      if (storage.isDataTransferRequired())
      {
        // drop and recreate each tempfile
        Trace.out("**** (new instance) creating tempfiles");
        for (int i = 0; i < tempfiles.length; i++)
        {
          String filename = tempfiles[i][0];
          String filesize = tempfiles[i][1];
          String tbsName = tempfiles[i][2];
          String autoExtend = tempfiles[i][3];
          String nextSize = tempfiles[i][4];
          String maxSize = tempfiles[i][5];

          new_sql_engine.executeSql("alter database tempfile " + XMLHelper.getQuotedValue(filename)+ " drop");
          // The new tempfile has no file name, so the database creates it in db_create_file_dest,
          // which createBaseStorage set to the new data location; size and autoextend settings are
          // copied from the dropped file.
          new_sql_engine.executeSql("alter tablespace " + tbsName + " add tempfile "
              + "size " + filesize
              + " K "
              + (autoExtend.equalsIgnoreCase("yes") ? " AUTOEXTEND ON NEXT " + nextSize +
                 "K MAXSIZE "
                 + maxSize + "K " : ""));
         }
      }

      Trace.out("**** (new instance) shutdown immediate");
      new_sql_engine.shutdown(0);
    }

    catch (Exception e)
    {
      Trace.out(e);
      throw new StorageCreationException(e);
    }
    finally
    {
      done(new_dbinstance);
    }

  }


  /**
   *  - create the undo tablespaces of each instance in the new database
   */
  static void createUndoTablespaces(Storage storage, RAC rac) throws StorageCreationException
  {
    // Creates or assigns an undo tablespace for each cluster instance and records it per SID in
    // the spfile of the new database.
    DBInstance new_dbinstance = rac.getNewDBInstance();

    try
    {

      String logs[][] = storage.getUndoLogs();
      String undoTbs[] = storage.getUndoTbs();


      // Defaults used when Storage has no undo details: 20M with autoextend, in the database
      // directory of the Oracle home, or with no file name for ASM.
      String autoextend = "YES";
      String filesize = "20M";
      String filename = (storage.getType().equals("ASM")) ? null :
                        InstanceManagement.getDatabaseDir( rac.getOraHome().getHome());

      if (logs != null)
      {
        // Only the first undo row is used: column 0 is the size in kilobytes, column 2 the
        // autoextend flag and column 3 the file name; for instance "102400" becomes "102400K ".
        filesize = logs[0][0] + "K ";
        autoextend = logs[0][2];
        filename = logs[0][3];
        Trace.out("Original undo log filesize=" + filesize + " filename=" + filename);
      }
      Trace.out("**** Set undo log filesize=" + filesize + " filename=" + filename);

      //create undo tbs for each instance
      StepSQLInterface new_sql_engine = new_dbinstance.getSQLEngine();
      Trace.out("**** (new instance) startup open");
      new_sql_engine.startup();
      String[] instances = rac.getInstanceNames();
      String undoLoc = null;

      // undoLoc stays null for Oracle-managed files and for a physical standby. Otherwise it comes
      // from the undo file name: its disk group for ASM paths, or its directory, for instance
      // "/u01/oradata/orcl" for "/u01/oradata/orcl/undotbs01.dbf".
      if (!new_dbinstance.isPhysicalStandby())
      {
        Trace.out("**** (new instance) setting undoLoc");
        if (!storage.isOMF())
        {
          Trace.out("**** (new instance) setting undoLoc for non-OMF");
          // In case the source DB uses direct file specification and destination uses ASM.
          // Get the first data file name and get the location i.e. parent dir.
          if (filename.trim().startsWith("+"))
            undoLoc = Storage.extractDiskGroup(filename, true);
          else
          {
            Trace.out("**** (new instance) setting undoLoc for non-OMF using filename "+filename);
            File file = new File(filename);
            undoLoc = file.getParent();
          }
        }
        Trace.out("**** (new instance) undo loc = " + undoLoc);
      }
      //for each instance ...
      for (int i = 0; i < instances.length; i++)
      {
        // reuse an existing undo tablespace, otherwise create one
        String undotbsName = null;
        if (! new_dbinstance.isPhysicalStandby())
        {
          // Existing undo tablespaces are handed out in order, and only instances beyond their
          // count get a new one. For instance, one source tablespace and three instances give
          // instance 1 the existing one and instances 2 and 3 UNDOTBS2 and UNDOTBS3.
          if ((undoTbs != null) && (i < undoTbs.length))
            undotbsName = undoTbs[i];
          else
          {
            undotbsName = addUndoTablespace(new_sql_engine, String.valueOf(i + 1), undoLoc, filesize, autoextend, storage.getType() );
          }
        }
        else
          undotbsName = undoTbs[i];

        // A physical standby always takes undoTbs[i], so it needs at least one existing undo
        // tablespace per instance; each name is stored under that instance's SID.
        new_sql_engine.executeSql("alter system set undo_tablespace=" + undotbsName +
                                  " scope=spfile" + " sid="+XMLHelper.getQuotedValue(instances[i]));
      }
      Trace.out("**** (new instance) alter system reset undo_tablespace  scope=spfile sid="+XMLHelper.getQuotedValue("*"));
      // The '*' entry is reset after the per-SID values are set, so each instance uses only its
      // own undo tablespace.
      new_sql_engine.executeSql("alter system reset undo_tablespace  scope=spfile sid="+XMLHelper.getQuotedValue("*"));

      // In Case of Standby restore, the reset is necessary
      if ( storage.isDataTransferRequired() && new_dbinstance.isStandby() )
      {
        // For a standby whose data moved, the file-name conversion parameters are removed from the
        // spfile, because the files are already at their new location.
        Trace.out("**** (new instance) alter system reset db_file_name_convert sid='*'  scope=spfile");
        new_sql_engine.executeSql("alter system reset db_file_name_convert scope=spfile sid='*'");
        Trace.out("**** (new instance) alter system reset log_file_name_convert sid='*'  scope=spfile");
        new_sql_engine.executeSql("alter system reset log_file_name_convert scope=spfile sid='*'");
      }

      Trace.out("**** (new instance) shutdown immediate");

      new_sql_engine.shutdown(0);
    }

    catch (Exception e)
    {
      Trace.out(e);
      throw new StorageCreationException(e);
    }
    finally
    {
      done(new_dbinstance);
    }
  }

  // creates an undo tablespace for the instance; on ORA-01543 retries with a numbered suffix
  private static String addUndoTablespace(StepSQLInterface sql_engine, String instance_number, String undoLoc, String filesize, String autoextend, String storageType) throws SQLFatalErrorException, InterruptedException
  {

    // i counts the retries and sets the suffix for the next name: the first ORA-01543 gives "_1",
    // the next "_2", and so on, with no limit.
    int i = 1;
    String undotbsName = null;
    String undotbsSuffix = null;
    while (true)
    {
      try
      {

          String undotbsLoc = undoLoc;

          Trace.out("undotbsLoc=" + undotbsLoc);

          // For instance, instance "2" gives UNDOTBS2 on the first attempt and UNDOTBS2_1 after
          // the first retry.
          undotbsName = undotbsSuffix == null ?
                        "UNDOTBS" + instance_number :
                        "UNDOTBS" + instance_number + undotbsSuffix;

          String reuse = " REUSE ";
          // Without a location, the datafile clause is empty and REUSE is left out, so the
          // database places the file itself.
          if (undotbsLoc == null)
          {
            undotbsLoc = "";
            reuse = "";
          }
          else
          {
            // Instance numbers are padded to two digits: "2" gives "undotbs02" and "12" gives
            // "undotbs12".
            String undoFilePrefix = "undotbs";
            //ensure two digits
            if (instance_number.length() < 2)
              undoFilePrefix += ("0" + instance_number);
            else
              undoFilePrefix += instance_number;

            // Only non-ASM storage gets a full file name, such as
            // "/u01/oradata/orcl/undotbs02.dbf" or "undotbs02_1.dbf" on a retry. ASM gets the disk
            // group only, without REUSE.
            if (!storageType.equals("ASM"))
            {
              undotbsLoc += (undotbsSuffix == null ?
                             (File.separator + undoFilePrefix + ".dbf") :
                             (File.separator + undoFilePrefix + undotbsSuffix + ".dbf")
                            );
            }
            else
              reuse = "";
            undotbsLoc = XMLHelper.getQuotedValue(undotbsLoc);
          }

          Trace.out("undotbsLoc=" + undotbsLoc);
          Trace.out("**** (new instance) create undo tablespace " + undotbsName + " datafile " + undotbsLoc + " size " + filesize + reuse +
                      ( autoextend.equalsIgnoreCase("YES") ? " AUTOEXTEND ON MAXSIZE UNLIMITED " : "" )   );
          // Produces, for instance, "create undo tablespace UNDOTBS2 datafile
          // '/u01/oradata/orcl/undotbs02.dbf' size 20M REUSE AUTOEXTEND ON MAXSIZE UNLIMITED" when
          // autoextend is YES.
          sql_engine.executeSql("create undo tablespace " + undotbsName + " datafile " +
                                undotbsLoc + " size " + filesize + reuse +
                                ( autoextend.equalsIgnoreCase("YES") ? " AUTOEXTEND ON MAXSIZE UNLIMITED " : "" )
                                );
          break;
      }
      catch (SQLFatalErrorException e)
      {
          Trace.out("got exception, while creating undo table space ="+e.getMessage());
          // Only ORA-01543 leads to a retry under a suffixed name; any other error is rethrown to
          // the caller.
          if (e.getMessage().indexOf("ORA-01543") != -1)
          {
            Trace.out("Handling ORA-01543 error " + i + "th time with undotbsSuffix =_" + i);
            undotbsSuffix = "_" + i++;
          }
          else
              throw e;
      }

    }
    return undotbsName;
  }

  // if the recovery area has to be moved, then
  // migrate the archivelogs and any backups and/or copies to the new database recovery area
  public static void migrateRecoveryArea( Storage storage, RAC rac) throws StorageCreationException
  {
    // Nothing is done unless the recovery area moves; the source recovery area stays as it is.
    if (!storage.isRecoveryAreaTransferRequired())
      return;
    Trace.out("**** Recovery area Migration required");
    DBInstance new_dbinstance = null;
    try
    {
        new_dbinstance = rac.getNewDBInstance();
        StepSQLInterface new_sql_engine = new_dbinstance.getSQLEngine();
        new_sql_engine.startup("mount");
        // The new spfile gets the new recovery area, the size recorded by createBaseStorage and
        // the original archive destinations, and the instance is restarted so these values are in
        // effect before RMAN runs.
        new_sql_engine.executeSql("alter system set db_recovery_file_dest="+
                                 XMLHelper.getQuotedValue(storage.getRecoveryAreaLocation())
                                 +" scope=spfile");
        new_sql_engine.executeSql("alter system set db_recovery_file_dest_size="+
                                 XMLHelper.getQuotedValue(rac.getRecoverySize())
                                 +" scope=spfile");
        storage.setLogArchiveDestsBack(new_sql_engine);
        new_sql_engine.shutdown(0);

        new_sql_engine.startup("mount");
        RMANEngine new_rman_engine = new_dbinstance.getRMANEngine();
        new_dbinstance.setControlAutoBackupOff(new_rman_engine);
        // Each crosscheck is run before its count query, so files missing from disk are marked and
        // not counted as available (status 'A').
        new_rman_engine.executeRman("crosscheck archivelog all");
        // Each check returns the string 'true' or 'false' through decode, which
        // Boolean.parseBoolean turns into a flag; archived logs are moved only when some archive
        // destination uses the recovery area and available logs exist.
        String[] check = new_sql_engine.executeQuery("select decode( count(*), 0, " +
                "'false', 'true') " +
                " from v$archive_dest where " +
                "DESTINATION='USE_DB_RECOVERY_FILE_DEST'");
        String[] check2 = new_sql_engine.executeQuery("select decode( count(*), 0, " +
                "'false', 'true') as archiveLogExists " +
                " from v$archived_log where " +
                "status = 'A'");
        if (Boolean.parseBoolean(check[0]) && Boolean.parseBoolean(check2[0])){
        // Copying with delete input writes each archived log to the new recovery area and removes
        // the source file, so the logs are moved rather than duplicated.
        new_rman_engine.executeRman("backup as copy archivelog all delete input");
        }
          new_rman_engine.executeRman("crosscheck backup device type disk");
          check = new_sql_engine.executeQuery("select decode( count(*), 0, " +
                  "'false', 'true') as bkpPieceExists " +
                  " from v$backup_piece p, v$backup_set s where " +
                  "p.set_stamp = s.set_stamp and p.set_count = s.set_count" +
                  " and status = 'A'");
          // Available backup sets are copied into the new recovery area and the originals deleted.
          if(Boolean.parseBoolean(check[0])){
          new_rman_engine.executeRman("backup as backupset device type disk backupset all delete input");
          }
          new_rman_engine.executeRman("crosscheck copy device type disk");
          check = new_sql_engine.executeQuery("select decode( count(*), 0, " +
                  "'false', 'true') as dataCopyExists " +
                  " from v$datafile_copy where status = 'A' and file# != 0");
          // Datafile copies are those with file# other than 0, and controlfile copies those with
          // file# 0, so the two queries split v$datafile_copy between the two backup commands.
          if(Boolean.parseBoolean(check[0])){
          new_rman_engine.executeRman("backup as copy datafilecopy all delete input");
          }
          check = new_sql_engine.executeQuery("select decode( count(*), 0, " +
                                              "'false', 'true') as ctrlCopyExists " +
              " from v$datafile_copy where status = 'A' and file# = 0");
          if(Boolean.parseBoolean(check[0])) {
          new_rman_engine.executeRman("backup as copy controlfilecopy all delete input");
          }
          new_rman_engine.done();
          new_sql_engine.shutdown(0);
      }
      catch (Exception e)
      {
        Trace.out(e);
        throw new StorageCreationException(e);
      }
      finally
      {
        done(new_dbinstance);
      }

  }


  /**
   * Works out the dump and audit directories for the new database or ASM instance, creates them
   * locally, records them in the new instance's parameters, and creates unshared directories on
   * the other nodes.
   */
  public static void createTraceFiles( RAC rac) throws StorageCreationException
  {

    rac.getExistingDBInstance();
    String aDump = null;
    String bDump = null;    //background dump
    String cDump = null;    //core dump
    String uDump = null;    //user dump



    // For an ASM cluster, the destinations come from the existing ASM instance and there is no
    // audit destination.
    if (rac instanceof RACASM){
	   aDump = null;    //audit file dest is not applicable for ASM 
	   bDump = ((RACASM)rac).getExistingASMInstance().getBackgroundDumpDest();    //background dump
       cDump = ((RACASM)rac).getExistingASMInstance().getCoreDumpDest();    //core dump
       uDump = ((RACASM)rac).getExistingASMInstance().getUserDumpDest();    //user dump
    }else{
       aDump = rac.getExistingDBInstance().getAuditFileDest();    //audit file dest
       bDump = rac.getExistingDBInstance().getBackgroundDumpDest();    //background dump
       cDump = rac.getExistingDBInstance().getCoreDumpDest();    //core dump
       uDump = rac.getExistingDBInstance().getUserDumpDest();    //user dump
    }

    String basePath = null;
    // In place, the base is the parent of the first non-null destination, checked in the order
    // audit, background, core, user; for instance "/u01/admin/orcl/bdump" gives "/u01/admin/orcl".
    if (rac.inPlaceConv())
    {
      if (aDump != null && !(rac instanceof RACASM))
        basePath = (new File(aDump)).getParent();
      else if (bDump != null)
        basePath = (new File(bDump)).getParent();
      else if (cDump != null)
        basePath = (new File(cDump)).getParent();
      else if (uDump != null)
        basePath = (new File(uDump)).getParent();

    }

    else
    {
      // Otherwise the base is <oracle base>/admin/<unique name> of the new instance, with adump
      // (databases only), bdump, cdump and udump beneath it.
      OsUtils osUtils = OsUtilsBase.getOsUtils();
      Instance newInstance = (rac instanceof RACASM) ?
                            ((RACASM) rac).getNewASMInstance()
                            : rac.getNewDBInstance();

      String uniqueName = (rac instanceof RACASM) ?
                            ((ASMInstance) newInstance).getASMUniqueName()
                            : ((DBInstance) newInstance).getDBUniqueName();

      String oracleBase = osUtils.getOracleBase( newInstance.getOraHome().getHome());

      basePath = oracleBase+File.separator+"admin"+File.separator+uniqueName;
      if (!(rac instanceof RACASM)) aDump = basePath+File.separator+"adump";
      bDump = basePath+File.separator+"bdump";
      cDump = basePath+File.separator+"cdump";
      uDump = basePath+File.separator+"udump";
    }
    String pFileDest = null;

    // these directories are skipped for ASM.
    String dpDumpFolder = null;
    String haDumpFolder = null;
    // pfile, dpdump and hadump exist only for databases with a known base; they stay null for ASM.
    if (basePath != null && !(rac instanceof RACASM))
    {
      pFileDest = basePath + File.separator+"pfile";

      dpDumpFolder = basePath + File.separator + "dpdump";
      haDumpFolder = basePath + File.separator + "hadump";
    }


    // hadump folder is created here only in case of in-place conversion.
    if (rac.inPlaceConv() && !(rac instanceof RACASM))
      mkdir( haDumpFolder );
    // The new instance is started in nomount state because the spfile updates below need a running
    // instance.
    Instance newInstance = (rac instanceof RACASM) ?
                            ((RACASM) rac).getNewASMInstance()
                            : rac.getNewDBInstance();

    try
    {

      StepSQLInterface new_sql_engine = newInstance.getSQLEngine();
      // Nothing is created locally or changed in the parameters for an in-place conversion,
      // because the existing destinations are kept; only the remote-node directory creation below
      // runs.
      new_sql_engine.startup("nomount");

      //in-place nothing todo, the in-place is correct already

      if (!rac.inPlaceConv())
      {
      // create the directories
        if (!(rac instanceof RACASM)){
          mkdir(aDump);
          mkdir(dpDumpFolder);
          mkdir(haDumpFolder);
          mkdir(pFileDest);
        }
        mkdir(bDump);
        mkdir(cDump);
        mkdir(uDump);
		// An ASM instance without an spfile gets the three dump destinations written into the
		// pfile on every node, and the remaining cases change the spfile through
		// updateParamInSPFile.
		if (rac instanceof RACASM && ! ((ASMInstance) newInstance).isSPFile()) {
            String racOrahome = newInstance.getOraHome().getHome();
            for (int i = 0; i < rac.getNodeList().length; i++)
            {
              InstanceManagement.updatePFile(rac, (Node) rac.getNodes().get(i), racOrahome, "background_dump_dest", bDump);
              InstanceManagement.updatePFile(rac, (Node) rac.getNodes().get(i), racOrahome, "core_dump_dest", cDump);
              InstanceManagement.updatePFile(rac, (Node) rac.getNodes().get(i), racOrahome, "user_dump_dest", uDump);
            }
		}else{
            if (!(rac instanceof RACASM))
                updateParamInSPFile(new_sql_engine, "audit_file_dest", aDump);
            updateParamInSPFile(new_sql_engine, "background_dump_dest", bDump);
            updateParamInSPFile(new_sql_engine, "core_dump_dest", cDump);
            updateParamInSPFile(new_sql_engine, "user_dump_dest", uDump);
        }
      }

      // The remote nodes are every node except the first in the node list: [n1, n2, n3] gives [n2,
      // n3], and a single-node list gives an empty array.
      String[] remoteNodes = new String[rac.getNodeList().length - 1];
      System.arraycopy(rac.getNodeList(), 1, remoteNodes, 0, remoteNodes.length);
      // Each directory is created on the remote nodes only when it is not shared across the
      // cluster, since a shared path already exists there after the local mkdir.
      if (pFileDest != null && !(rac instanceof RACASM))
      {
        ClusterUtils clusterUtils = rac.getClusterUtils();
        if (!clusterUtils.isShared( pFileDest, rac.getNodeList() ))
          OsUtilsBaseOPS.getOsUtilsOPS().createDirectory( remoteNodes, pFileDest);
      }
      if (aDump != null)
      {
        ClusterUtils clusterUtils = rac.getClusterUtils();
        if (!clusterUtils.isShared( aDump, rac.getNodeList() ))
          if (!(rac instanceof RACASM))
			  OsUtilsBaseOPS.getOsUtilsOPS().createDirectory( remoteNodes, aDump);
      }
      if (bDump != null)
      {
        ClusterUtils clusterUtils = rac.getClusterUtils();
        if (!clusterUtils.isShared( bDump, rac.getNodeList() ))
          OsUtilsBaseOPS.getOsUtilsOPS().createDirectory( remoteNodes, bDump);
      }
      if (cDump != null)
      {
        ClusterUtils clusterUtils = rac.getClusterUtils();
        if (!clusterUtils.isShared( cDump, rac.getNodeList() ))
          OsUtilsBaseOPS.getOsUtilsOPS().createDirectory( remoteNodes, cDump);
      }
      if (uDump != null)
      {
        ClusterUtils clusterUtils = rac.getClusterUtils();
        if (!clusterUtils.isShared( uDump, rac.getNodeList() ))
          OsUtilsBaseOPS.getOsUtilsOPS().createDirectory( remoteNodes, uDump);
      }

      if (haDumpFolder != null)
      {
        ClusterUtils clusterUtils = rac.getClusterUtils();
        if (!clusterUtils.isShared( haDumpFolder, rac.getNodeList() ) && !(rac instanceof RACASM))
          OsUtilsBaseOPS.getOsUtilsOPS().createDirectory( remoteNodes, haDumpFolder);
      }

      if (dpDumpFolder != null)
      {
        ClusterUtils clusterUtils = rac.getClusterUtils();
        if (!clusterUtils.isShared( dpDumpFolder, rac.getNodeList() ) && !(rac instanceof RACASM))
          OsUtilsBaseOPS.getOsUtilsOPS().createDirectory( remoteNodes, dpDumpFolder);
      }

      new_sql_engine.shutdown(0);
    }
    catch ( ClusterException e )
    {
      Trace.out( e );
      throw new StorageCreationException( e );
    }
    catch (Exception e)
    {
      Trace.out(e);
      throw new StorageCreationException(e);
    }
    finally
    {
      done(newInstance);
    }
  }

  /**
   * Releases an instance's connections, skipping null so finally blocks can call it before the
   * instance has been obtained.
   */
  private static void done(Instance instance)
  {
    if (instance != null) instance.done();
  }

  /**
   * A null path does nothing, and an existing directory is left as it is; missing parent
   * directories are created along with it.
   */
  private static void mkdir(String dest)
  {
    if (dest != null)
    {
      Trace.out("Making dir :" + dest);
      File dir = new File(dest);
      if (!dir.isDirectory())
        dir.mkdirs();
    }
  }

  private static void updateParamInSPFile(StepSQLInterface sql_engine, String name, String value)
          throws SQLFatalErrorException, InterruptedException
  {
    // A null or empty value leaves the spfile setting unchanged, so a destination that could not
    // be worked out is never written as blank.
    if ( value == null || value.length() == 0) return;
    sql_engine.executeSql("alter system set " + name + "=" + XMLHelper.getQuotedValue(value) +
             " scope=spfile");
  }

  /*
   *  If the existing log archive destinations are not accessible, reset log_archive_dest_1..9
   *  and point log_archive_dest_10 to the recovery area
   */

  public static void createLogArchiveDest( RAC rac) throws SQLFatalErrorException, InterruptedException 
  {
    DBInstance dbinstance = rac.getExistingDBInstance();
    DBInstance new_dbinstance = rac.getNewDBInstance();
    try {
      // Nothing changes while the existing archive destinations are reachable. Otherwise
      // destinations 1..9 are reset and 10 points to the recovery area. SQL errors reach the caller.
      if (dbinstance.isLogArchiveDestAccessible()) return;
      // The new instance is started only when the destinations have to change, so the early return
      // needs no shutdown.
      StepSQLInterface new_sql_engine = new_dbinstance.getSQLEngine();
      new_sql_engine.startup();
      for (int n=1; n<10; n++)
        new_sql_engine.executeSql("alter system reset log_archive_dest_"+ n + " scope=spfile" + " sid=" + XMLHelper.getQuotedValue("*"));
      new_sql_engine.executeSql("alter system set log_archive_dest_10=" + XMLHelper.getQuotedValue("LOCATION=USE_DB_RECOVERY_FILE_DEST") +
                               " scope=spfile sid=" + XMLHelper.getQuotedValue("*"));
      new_sql_engine.shutdown(0);
    }
    catch (SQLFatalErrorException se)
    {
      Trace.out(se);
      throw se;
    }
    finally {
      // The return sits inside the try, so both instances are released even when nothing was
      // changed.
      done(dbinstance);
      done(new_dbinstance);
    }
  }



  /**
   * Undoes the new data area after data transfer; every failure is traced and ignored, so cleanup
   * never stops the caller.
   */
  public static void deleteDataArea( RAC rac, Storage storage, ASMInstance asminstance )
  {

    if ( ! storage.isDataTransferRequired() )
    {
      Trace.out("**** no data transfer");
      return;
    }

    StepSQLInterface asm_sql_engine = null;
    try
    {
      if  (storage.getType().equals("ASM"))  //need sql engine
          asm_sql_engine = asminstance.getSQLEngine();

      OsUtils osUtils = OsUtilsBase.getOsUtils();
      DBInstance dbinstance = rac.getExistingDBInstance();


      // The directory is the data location plus the upper-cased DB unique name, for instance
      // "+DATA" and "orcl" give "+DATA" followed by the separator and "ORCL".
      String dataDir = storage.getDataFilesLocation()
                        + File.separator +
                        dbinstance.getDBUniqueName().toUpperCase();

      Trace.out("Deleting new Storage Location:" + dataDir);

      if  (storage.getType().equals("ASM")) // ASM
      {
        // Each ASM drop has its own try block, so a failed directory drop does not stop the
        // attempts to drop the two files below.
        try{
        asm_sql_engine.executeSql("alter diskgroup "+ Storage.extractDiskGroup( dataDir, false)
                                   + " drop directory " + XMLHelper.getQuotedValue(dataDir));
        }catch(Exception e){Trace.out(e);}
      }
      else  // using manual Storage
      {
        osUtils.recDelete( new File(dataDir));
      }


      // The spfile backup piece and the restored spfile are deleted at names built the same way as
      // in createBaseStorage: "sp_<name>_backup" and "spfile<name>.ora" under the data location.
      String spformat = storage.getDataFilesLocation()
                        + File.separator + "sp_" + dbinstance.getName()
                        + "_backup";

      if  (storage.getType().equals("ASM"))
      {
        try{
        asm_sql_engine.executeSql("alter diskgroup "+ Storage.extractDiskGroup( dataDir, false)
                                   + " drop file " + XMLHelper.getQuotedValue(spformat));
        }catch(Exception e){Trace.out(e);}
      }
      else
      {
        osUtils.deleteFile(spformat);
      }

      String spfile = storage.getDataFilesLocation()
                        + File.separator + "spfile"+dbinstance.getName() + ".ora";

      if  (storage.getType().equals("ASM"))
      {
        try{
        asm_sql_engine.executeSql("alter diskgroup "+ Storage.extractDiskGroup( dataDir, false)
                                   + " drop file " + XMLHelper.getQuotedValue(spfile));
        }catch(Exception e){Trace.out(e);}
      }
      else
      {
        osUtils.deleteFile(spfile);
      }

    }
    catch (Exception e)  // if we cant do this, ignore
    {
         Trace.out(e);
    }
    finally
    {
        // The ASM instance is released whatever the storage type; done skips null.
        done(asminstance);
    }
  }

  public static void deleteRecoveryArea( Storage storage, RAC rac, ASMInstance asminstance  )
  {

    if ( ! storage.isRecoveryAreaTransferRequired() )
    {
      Trace.out("**** no data transfer");
      return;
    }

    StepSQLInterface asm_sql_engine = null;
    try
    {
      if  (storage.getType().equals("ASM"))  //need sql engine
          asm_sql_engine = asminstance.getSQLEngine();

      OsUtils osUtils = OsUtilsBase.getOsUtils();
      DBInstance dbinstance = rac.getExistingDBInstance();

      // Built like the data directory in deleteDataArea, for instance the recovery area location
      // plus "ORCL"; the whole tree is removed.
      String recDir = storage.getRecoveryAreaLocation()
                        + File.separator +
                        dbinstance.getDBUniqueName().toUpperCase();

      Trace.out("Deleting new RecoveryArea Location:" + recDir);

      if  (storage.getType().equals("ASM")) // ASM
      {
        String sql = "alter diskgroup "+ Storage.extractDiskGroup( recDir, false)
            + " drop directory " + XMLHelper.getQuotedValue(recDir);
        Trace.out("SQL executed=" + sql);
        try{
             asm_sql_engine.executeSql(sql);
        }catch(Exception e){Trace.out(e);}
      }
      else  // using manual Storage
      {
        osUtils.recDelete( new File(recDir));
      }
    }
    catch (Exception e)  // if we cant do this, ignore
    {
         Trace.out(e);
    }
    finally
    {
        // Only ASM storage used the ASM instance here, so only then is it released.
        if  (storage.getType().equals("ASM"))
            done(asminstance);
    }
  }

  /**
   * Prepares an existing database that has standby destinations or extra redo threads for
   * conversion, working directly on the existing instance.
   */
  public static void callAdapterForStandbyDB(RAC rac) throws StorageCreationException
  {
    DBInstance dbinstance = rac.getExistingDBInstance();
    StepSQLInterface sql_engine = null;

    try
    {

      sql_engine = dbinstance.getSQLEngine();

      // The broker is stopped when running, before prepareStandby and the archive destination
      // changes.
      if(dbinstance.getBrokerStart().equalsIgnoreCase("TRUE"))
      {
        Trace.out("**** alter system set dg_broker_start=false");
        sql_engine.executeSql("alter system set dg_broker_start=false");
      }

      dbinstance.prepareStandby();

      // Defer all the log_archive_dest_states related to Standby
      String[][] archiveDests = sql_engine.getResultFromQuery("select dest_id from v$archive_dest where target = 'STANDBY' and status != 'DEFERRED' and status != 'ALTERNATE' and dest_id <=10");
      // Every standby-target destination numbered up to 10 that is not already deferred or
      // alternate is set to DEFER in the spfile; a null result skips the loop, and the list is
      // kept on rac.
      for( int i = 0; archiveDests != null && i<archiveDests.length;i++)
      {
        Trace.out("**** alter system set log_archive_dest_state_"+ archiveDests[i][0] + "=DEFER " +" scope=spfile"+ " sid="+XMLHelper.getQuotedValue("*"));
        sql_engine.executeSql("alter system set log_archive_dest_state_" + archiveDests[i][0] + "=DEFER " +" scope=spfile"+ " sid="+XMLHelper.getQuotedValue("*"));
      }

      rac.setLogArchiveDestsStandby(archiveDests);

      // This is a Physical Standby, nothing else to do
      if (dbinstance.isPhysicalStandby())
        return;

      // Rows hold a thread number and its status; a database that is not a physical standby and
      // has one thread or none needs nothing more.
      String threadInfo[][] = dbinstance.getThreadInfo();

      Trace.out("Thread Info Array Length...." + threadInfo.length);

      if (threadInfo.length <= 1)
        return;

      Trace.out("**** More than one thread; possibly former standby");
	  
      Trace.out("**** shutdown immediate");
      sql_engine.shutdown(0);
      Trace.out("**** startup");
      sql_engine.startup();

      // The archivelog deletion policy is set to NONE before the extra threads' logs are archived
      // and dropped.
      RMANEngine rman_engine = dbinstance.getRMANEngine();
      rman_engine.executeRman("CONFIGURE ARCHIVELOG DELETION POLICY TO NONE");
      rman_engine.done();

      // Read once before the loop: groups with their threads, and all online and standby members
      // ordered by thread and group, so the loop can select the rows of each thread.
      String logGroups[][] = sql_engine.getResultFromQuery("select distinct group#, thread# from v$log order by thread#, group#", 2);
      String logs[][] = sql_engine.getResultFromQuery("select lf.member, l.group#, l.thread#, l.bytes, lf.type from v$log l, v$logfile lf where l.group# = lf.group# UNION select lf.member, l.group#, l.thread#, l.bytes, lf.type from v$standby_log l, v$logfile lf where l.group# = lf.group# order by 3, 2", 5);

      Trace.out("**** Got Redolog groups, logfiles : " + logGroups.length + "  []  " + logs.length);

      for (int thid = 0; thid < threadInfo.length; thid++)
      {
        Trace.out("**** processing thread :" + threadInfo[thid][0]);
        // Thread 1 is kept; every other thread must be CLOSED, otherwise the method stops with an
        // error naming the open thread.
        if (Integer.parseInt(threadInfo[thid][0]) == 1)
          continue;

        if (! threadInfo[thid][1].equals("CLOSED"))
          throw new StorageCreationException("Thread " + threadInfo[thid][0] + " is open. All threads beyond thread 1 should be closed.");

        Trace.out("**** disabling thread :" + threadInfo[thid][0]);
        // The thread is disabled and the current log archived before its groups are dropped.
        InstanceManagement.disableThread(sql_engine, threadInfo[thid][0]);

        Trace.out("**** alter system archive log current");
        sql_engine.executeSql("alter system archive log current");
        for (int g = 0; g < logGroups.length; g++)
        {
          String groupNum = logGroups[g][0];
          String threadNum = logGroups[g][1];
          if (threadInfo[thid][0].equals(threadNum))
          {
            Trace.out("**** Dropping redologs for Group:" + groupNum + " Thread:" + threadNum);
            // Drops are retried on known errors inside dropOnLineLogGroup, so a group still in use
            // is handled before the next one is dropped.
            dropOnLineLogGroup(dbinstance, sql_engine, Integer.parseInt(groupNum));
            Trace.out("**** Dropped logfile group : " + groupNum);
          }
        }
        for (int l = 0; l < logs.length; l++)
        {
          String member = logs[l][0];
          String groupNumber = logs[l][1];
          String threadNumber = logs[l][2];
          String bytes = logs[l][3];
          String type = logs[l][4];

          if (threadNumber.equals(threadInfo[thid][0]))
          {
            Trace.out("**** Member, Groupnum, Threadnum : " + member + " [] " + groupNumber + " [] " + threadNumber);
            // The dropped thread's member files are deleted from the local file system; names that
            // do not exist as local files, such as ASM paths, are skipped.
            File file = new File(member);
            if ( file.exists() ) {
              file.delete();
              Trace.out("**** Logfile member " + member + " deleted from the OS Location" );
            }
          }
        }
      }

      // A final restart leaves the existing database running with only the remaining threads.
      sql_engine.shutdown(0);
      sql_engine.startup();
    }
    catch(SQLFatalErrorException se)
    {
      Trace.out(se);
      throw new StorageCreationException(se);
    }
    catch(InterruptedException ie)
    {
      Trace.out(ie);
      throw new StorageCreationException(ie);
    }
    catch (Exception e)
    {
      Trace.out(e);
      throw new StorageCreationException(e);
    }
    finally
    {
          done(dbinstance);
    }
  }

  /**
   * Clears one unarchived log group, retrying after a log switch and a global checkpoint whenever
   * ORA-01624 is returned; any other error is rethrown.
   */
  private static void clearUnarchivedLog(StepSQLInterface new_sql_engine, int group) throws SQLFatalErrorException, InterruptedException
  {

    while (true)
    {
      try
      {
        new_sql_engine.executeSql("alter database clear unarchived logfile group " + group);
        Trace.out("Clear unarchive logfile group : " + group);
        break;
      }
      catch (SQLFatalErrorException e)
      {
        Trace.out("got exception, while trying to drop current log="+e.getMessage());
        if (e.getMessage().indexOf("ORA-01624") != -1)
        {
          new_sql_engine.executeSql("alter system switch logfile");
          new_sql_engine.executeSql("alter system checkpoint global");
          continue;
        }
        else
          throw e;
      }
  }
  }



 /**
  * Update the asm_diskstring parameter of the new ASM instance
  * @param diskStringList disk paths to be set
  */

  static void updateDiskString(RACASM rac, String[] diskStringList)
          throws StorageCreationException
 {
    try
    {
      Trace.out("Updating the DiskString parameter... ");
      // A cluster context is built for the new ASM instance with all nodes, remote node names and
      // the SYSDBA password; the cached ASM helper is destroyed first, so getInstance builds one
      // from this context.
      Context ctx = new Context(rac.getNewASMInstance(), rac.getNodeList());
      ctx.getCommonAttributes().setOPS(true);
      ctx.getCommonAttributes().getOPSAttributes().setRemoteNodeNames();
      ctx.getCommonAttributes().setPassword(CommonAttributes.SYSDBA_USER_NAME,
                                          rac.getNewASMInstance().getCredentials().
                                            getPassword());
      oracle.sysman.assistants.util.asm.ASMInstance.destroy();
      oracle.sysman.assistants.util.asm.ASMInstance asmInstance =
              oracle.sysman.assistants.util.asm.ASMInstance.getInstance(ctx);
      asmInstance.detectASMInstance();

      StringBuffer dsbuf = new StringBuffer( 8192 );
      for ( int i = 0; i < diskStringList.length; i++ )
      {
        dsbuf.append( diskStringList[i] );
        if ( i != diskStringList.length - 1 )
          dsbuf.append( "," );
      }
      String diskString = dsbuf.toString();



      ASMParameters osmParams = asmInstance.getASMParameters();
      DBParameter dbParam = osmParams.getDBParameter("asm_diskstring");
      // The parameter is changed only when the joined string differs from the current
      // asm_diskstring value.
      if ( !diskString.equals( dbParam.getStringValue() ) )
      {
          // With an spfile, one ALTER SYSTEM formatted by ASMParameters.parseParameter is enough;
          // with a pfile, every node's file is updated.
          if (rac.getNewASMInstance().isSPFile())
              asmInstance.getSQLEngine().executeSql("ALTER SYSTEM SET asm_diskstring = " +
                                                    ASMParameters.parseParameter(diskString));
          else
          {
              // updatePFile quotes the value itself, so the plain joined string is passed.
              for (int i = 0; i < rac.getNodeList().length; i++)
                  InstanceManagement.updatePFile(rac, (Node) rac.getNodes().get(i), 
                          rac.getNewASMInstance().getOraHome().getHome(), "asm_diskstring", diskString);
          }

      }
    }
    catch (SQLFatalErrorException se)
    {
       Trace.out(se);
       throw new StorageCreationException( se);
    }
    catch (InterruptedException ie)
    {
       Trace.out(ie);
       throw new StorageCreationException( ie);
    }
    catch (IOException e)
    {
       Trace.out(e);
       throw new StorageCreationException(e);
    }
    catch (InvalidConfigurationException e)
    {
       Trace.out(e);
       throw new StorageCreationException(e);
    }
    catch (Exception e)
    {
      Trace.out(e);
      throw new StorageCreationException (e);
    }
  }

  static void mountAllDiskGroups(RACASM rac)
          throws StorageCreationException
  {
    try
    {
        Trace.out("Mounting DiskGroups..");
        Context ctx = new Context(rac.getNewASMInstance(), rac.getNodeList());
        ctx.getCommonAttributes().setOPS(true);
        ctx.getCommonAttributes().getOPSAttributes().setRemoteNodeNames();
        ctx.getCommonAttributes().setPassword(CommonAttributes.SYSDBA_USER_NAME,
                                            rac.getNewASMInstance().getCredentials().
                                              getPassword());
        oracle.sysman.assistants.util.asm.ASMInstance.destroy();
        oracle.sysman.assistants.util.asm.ASMInstance asmInstance =
                oracle.sysman.assistants.util.asm.ASMInstance.getInstance(ctx);
        asmInstance.detectASMInstance();
        // Disk groups are loaded, mounted and recorded in the disk group parameter before the
        // per-instance state is checked.
        asmInstance.loadDiskGroups();
        asmInstance.iterateAndMountAllDiskGroups();
        asmInstance.updateDiskGroupsParameter();

        // Now Check the Status/state of the diskgroup across ASM Instances

        String[] allInstances = rac.getInstanceNames();
        ArrayList allInstancesList = new ArrayList();
        for (int k = 0; k < allInstances.length; k++)
        {
          allInstancesList.add(allInstances[k]);
        }

        // Each row is "instance|diskgroup|state" from the global views, one per instance and disk
        // group, ordered by disk group name.
        String listDiskGroupsMountStatusRAC =
                "select gv$instance.INSTANCE_NAME||'|'||gv$asm_diskgroup.NAME||'|'||gv$asm_diskgroup.STATE " +
                "from " +
                "gv$instance, gv$asm_diskgroup " +
                "where " +
                "gv$instance.INST_ID=gv$asm_diskgroup.INST_ID " +
                "order by NAME";
          Trace.out("sql to be executed:=" + listDiskGroupsMountStatusRAC);

          String instanceName;
          String diskGroupName;
          String state;
          // Maps each disk group name to the list of instances where it is MOUNTED; a disk group
          // mounted nowhere never enters the map and gets no message.
          HashMap diskGroupStatusPassMap = new HashMap();

          String[] diskGroups =
                                asmInstance.getSQLEngine().executeQuery(listDiskGroupsMountStatusRAC);
          if (diskGroups.length > 0)
          {
            for (int i = 0; i < diskGroups.length; i++)
            {
            Trace.out("diskgroup: " + diskGroups[i]);
            // Every row must have three tokens; a shorter row throws NoSuchElementException, which
            // is wrapped like other failures.
            StringTokenizer strTok = new StringTokenizer(diskGroups[i],"|");
            while (strTok.hasMoreTokens())
            {
              instanceName = strTok.nextToken().trim();
              diskGroupName = strTok.nextToken().trim();
              state = strTok.nextToken().trim();

              if (state.equalsIgnoreCase("MOUNTED"))
              {
                if (!diskGroupStatusPassMap.containsKey(diskGroupName))
                {
                  ArrayList instances = new ArrayList();
                  instances.add(instanceName);
                  diskGroupStatusPassMap.put(diskGroupName, instances);
                }
                else{
                  ( (ArrayList) diskGroupStatusPassMap.get(diskGroupName)).add(
                      instanceName);
                  }
                }
              }
            }

          // Now retrieve the instances where each diskgroup is mounted and print the status
          Iterator iter = diskGroupStatusPassMap.keySet().iterator();
          while (iter.hasNext())
          {
            String dgName = (String) iter.next();
            StringBuffer mountStatusbuf = new StringBuffer();
            ArrayList passInstanceList = (ArrayList) diskGroupStatusPassMap.get(
                dgName);
            Collections.sort(passInstanceList);
            String passInstanceString = InstanceManagement.convertListToString(
                passInstanceList);
              mountStatusbuf.append(RConfigResource.getString(
                  "DISKGROUP_MOUNT_STATUS_PASS",
                  new String[] {dgName, passInstanceString}));

            // The failed list starts as all cluster instance names and loses each one found
            // mounted, compared without case. For instance, instances "+ASM1" and "+ASM2" with
            // DATA mounted only on "+ASM1" report "+ASM2" as failed.
            ArrayList tempInstanceList = new ArrayList(allInstancesList);
            ArrayList failInstanceList = new ArrayList(allInstancesList);

            Iterator instanceIter = tempInstanceList.iterator();
            while (instanceIter.hasNext())
            {
              String instance = (String) instanceIter.next();
              Iterator passIter = passInstanceList.iterator();
              while (passIter.hasNext())
              {
                String passInstance = (String) passIter.next();
                if (instance.equalsIgnoreCase(passInstance))
                  failInstanceList.remove(instance);
              }
            }

            // The fail text is added only when some instance lacks the disk group; the pass and
            // fail parts are written as one message, in the map's iteration order.
            if (!failInstanceList.isEmpty())
            {
              Collections.sort(failInstanceList);
              String failInstanceString = InstanceManagement.convertListToString(
                  failInstanceList);
              mountStatusbuf.append(RConfigResource.getString(
                  "DISKGROUP_MOUNT_STATUS_FAIL",
                  new String[] {failInstanceString}));
            }
            Trace.out(mountStatusbuf.toString());
            Log.printResult(mountStatusbuf.toString());
          }
        }
        else
        {
          // An empty query result means no disk group is mounted on any instance.
          Trace.out("No diskgroups are mounted");
          Log.printResult(RConfigResource.getString("DISKGROUP_NOMOUNT_STATUS"));
        }
      }
      catch (Exception e)
      {
        Trace.out(e);
        throw new StorageCreationException(e);
      }
  }

  /**
   * Create cluster views in the new database
   * @param rac RAC
   * @throws StorageCreationException
   */
  public static void createClusterViews ( RAC rac ) throws StorageCreationException
  {
      Trace.out("Creating cluster views...");
      DBInstance new_dbinstance = null;
      try
      {
          new_dbinstance = rac.getNewDBInstance();
          // Nothing is done for a physical standby; the finally block still releases the instance.
          if (new_dbinstance.isPhysicalStandby())
              return; // nothing to do
          StepSQLInterface new_sql_engine = new_dbinstance.getSQLEngine();

          String home = rac.getOraHome().getOracleHome().getHome();
          // Runs catclust.sql from <oracle home>/rdbms/admin on the new database; no startup is
          // issued here.
          new_sql_engine.executeScript(home       + CommonAttributes.FILE_SEPARATOR + "rdbms" +
                                  CommonAttributes.FILE_SEPARATOR + "admin" +
                                  CommonAttributes.FILE_SEPARATOR + "catclust.sql");
          Trace.out("Cluster views created suceessfully.");
      }
      catch(SQLFatalErrorException se)
      {
          Trace.out("Failed to create cluster views. Got following exception...");
          Trace.out(se);
          throw new StorageCreationException(se);
      }
      catch(InterruptedException ie)
      {
          Trace.out("Failed to create cluster views. Got following exception...");
          Trace.out(ie);
          throw new StorageCreationException(ie);
      }
      catch (Exception e)
      {
          Trace.out("Failed to create cluster views. Got following exception...");
          Trace.out(e);
          throw new StorageCreationException(e);
      }
      finally
      {
          done(new_dbinstance);
      }
  }
}
