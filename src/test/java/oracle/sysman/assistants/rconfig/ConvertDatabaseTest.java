/*
 * Runs ConvertToRAC requests on two nodes, the local node and localhost, and checks the files,
 * cluster registry, listener configuration and journal they leave. It covers a full conversion,
 * verify ONLY running the checks without changing anything, verify NO converting even when a check
 * would fail, and the cleanup after a failure. That cleanup case also covers a standby left down,
 * with a warning in the result.
 */
package oracle.sysman.assistants.rconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ConvertToRAC with verify YES, ONLY and NO, and the cleanup of a failed conversion. */
class ConvertDatabaseTest
{
  @TempDir
  Path tmp;

  String node = HostRun.localNode();

  @Test
  void convertsTheDatabaseOnTwoNodes() throws Exception
  {
    HostRun host = new HostRun(tmp);
    // listeners that an earlier run made are replaced; the user's own listener stays
    java.nio.file.Files.write(host.dir.resolve("home/db_2/network/admin/listener.ora"),
      ("LISTENER = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=" + node + ")(PORT=1521)))\n"
       + "LISTENER_RCONFIG_old = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=" + node + ")(PORT=1599)))\n").getBytes());
    host.run(host.request("convert-db.xml"));
    assertEquals(0, host.exit, host.out + host.err);

    assertEquals("home/db_2", host.value("Oracle_Home"));
    assertEquals(2, host.xml().getElementsByTagName("SID").getLength());
    assertTrue(host.out.contains("Instance(s) orcl1, orcl2 are configured and running."), host.out);

    // Both instances point at one spfile under oradata, the file the journal shows RMAN restoring.
    assertEquals("spfile=oradata/orcl/spfileorcl.ora", host.read("home/db_2/dbs/initorcl1.ora"));
    assertEquals("spfile=oradata/orcl/spfileorcl.ora", host.read("nodes/localhost/home/db_2/dbs/initorcl2.ora"));
    assertTrue(host.read("oratab").contains("orcl:home/db_2:N"));
    assertTrue(host.read("nodes/localhost/oratab").contains("orcl:home/db_2:N"));
    // The first instance's password file is a copy of the source home's orapworcl.
    assertEquals(host.read("home/db_1/dbs/orapworcl"), host.read("home/db_2/dbs/orapworcl1"));
    assertTrue(host.exists("nodes/localhost/home/db_2/dbs/orapworcl2"));

    String listeners = host.read("home/db_2/network/admin/listener.ora");
    // The new listener for this node uses port 1566, the port onlyRunsTheChecks holds busy to draw
    // a warning.
    assertTrue(listeners.contains("LISTENER_RCONFIG_" + node) && listeners.contains("1566"), listeners);
    assertTrue(listeners.contains("LISTENER =") && !listeners.contains("LISTENER_RCONFIG_old"), listeners);
    assertTrue(host.read("nodes/localhost/home/db_2/network/admin/tnsnames.ora").contains("LISTENER_ORCL2"));

    String registry = host.read("crs.registry");
    assertTrue(registry.contains("database|orcl|-|home/db_2|ONLINE"), registry);
    assertTrue(registry.contains("instance|orcl2|localhost|home/db_2|ONLINE|orcl"), registry);
    assertTrue(host.read("instances.properties").contains("orcl=SHUTDOWN"));

    String journal = host.read("journal.log");
    assertTrue(journal.contains("orcl1: RMAN restore spfile to 'oradata/orcl/spfileorcl.ora'"), journal);
    assertTrue(journal.contains("orcl1: alter database enable thread 2"), journal);
    // The second instance's undo tablespace size is in kilobytes, the unit in which
    // cacheExistingStorage reads undo file sizes (bytes/1024).
    assertTrue(journal.contains("create undo tablespace UNDOTBS2 datafile 'oradata/orcl/undotbs02.dbf' size 97280K  REUSE "),
               journal);
    assertFalse(host.exists("agent/targets.txt"), "targets made for a STANDALONE caller");
  }

  @Test
  void onlyRunsTheChecks() throws Exception
  {
    HostRun host = new HostRun(tmp);
    String only = host.request("convert-db.xml").replace("verify=\"YES\"", "verify=\"ONLY\"");
    // Holding port 1566 on the loopback address while the checks run makes the port check warn;
    // try-with-resources frees it right after the run.
    try (ServerSocket busy = new ServerSocket(1566, 1, InetAddress.getLoopbackAddress()))
    {
      host.run(only);
    }
    assertEquals(0, host.exit, host.out);
    assertEquals("SUCCESS", host.value("Status"));
    assertTrue(host.value("Warning").contains("The port 1566 is in use"), host.out);
    // Verify ONLY writes neither a pfile nor a journal.
    assertFalse(host.exists("home/db_2/dbs/initorcl1.ora"));
    assertFalse(host.exists("journal.log"));

    // Removing the local node from the node list fails the local node check.
    host.run(only.replace("<Node name=\"" + node + "\"/>", ""));
    assertEquals(1, host.exit);
    assertEquals("The local node " + node + " is not in the node list.", host.value("Message"));

    // Adding a data files location of home, which is not shared, fails the storage check with the
    // data-area message.
    host.run(only.replace("<RecoveryAreaLocation>", "<DataFilesLocation>home</DataFilesLocation><RecoveryAreaLocation>"));
    assertEquals("The data files location is not shared by all the nodes.", host.value("Message"));
  }

  @Test
  void noConvertsWithoutTheChecks() throws Exception
  {
    HostRun host = new HostRun(tmp);
    // With home/db_2 off the cluster homes, verify YES stops at the checks before any journal is
    // written, while the same setup with verify NO converts anyway.
    host.edit("cluster.properties", "cluster.homes=home/db_2,", "cluster.homes=");
    host.run(host.request("convert-db.xml"));
    assertEquals("The target Oracle home is not enabled for cluster databases.", host.value("Message"));
    assertFalse(host.exists("journal.log"));

    host.run(host.request("convert-db.xml").replace("verify=\"YES\"", "verify=\"NO\""));
    assertEquals(0, host.exit, host.out);
    assertTrue(host.read("crs.registry").contains("instance|orcl1|" + node + "|home/db_2|ONLINE|orcl"));
  }

  @Test
  void aFailedConversionIsCleanedUp() throws Exception
  {
    HostRun host = new HostRun(tmp);
    // The .keep file goes first because Files.delete removes only an empty directory; without dbs,
    // writing the pfile for orcl1 fails.
    java.nio.file.Files.delete(host.dir.resolve("home/db_2/dbs/.keep"));
    java.nio.file.Files.delete(host.dir.resolve("home/db_2/dbs"));
    host.run(host.request("convert-db.xml"));
    assertEquals(1, host.exit);
    assertTrue(host.value("Message").contains("home/db_2/dbs/initorcl1.ora"), host.out);
    // After the failure the single instance is open again and the journal ends with its startup.
    assertTrue(host.read("instances.properties").contains("orcl=OPEN"));
    assertTrue(host.read("journal.log").endsWith("orcl: startup\n"), host.read("journal.log"));

    // a standby that the failed conversion left down is not restarted, and the result says so
    host = new HostRun(tmp.resolve("standby"));
    // A second setup in its own subdirectory, with the database turned into a physical standby.
    host.edit("database.sql", "'PRIMARY', 'ARCHIVELOG'", "'PHYSICAL STANDBY', 'ARCHIVELOG'");
    host.run(host.request("convert-db.xml"));
    assertEquals("FAILURE", host.value("Status"));
    // The ORA-01034 warning shows the standby instance is not available after the cleanup.
    assertTrue(host.out.contains("Warning: ORA-01034: ORACLE not available (SID orcl)"), host.out);
  }
}
