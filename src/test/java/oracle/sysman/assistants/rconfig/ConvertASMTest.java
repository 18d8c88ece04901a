/*
 * Runs ConvertToClusteredASM requests on two nodes, the local node and localhost, and inspects the
 * files, registry and journal left behind. One test checks a successful conversion. Another checks
 * that verify ONLY refuses while another database's instance is connected to the ASM, and that
 * verify NO then goes ahead. The last checks that after a failure the files, registry rows and
 * oratab entries it made are gone on both nodes.
 */
package oracle.sysman.assistants.rconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ConvertToClusteredASM, and the cleanup of a failed ASM conversion. */
class ConvertASMTest
{
  @TempDir
  Path tmp;

  String node = HostRun.localNode();

  /**
   * A client row for orcl in DISCONNECTED state; the second test appends a CONNECTED client of
   * database sales after it.
   */
  static final String DEPENDENT = "insert into gv$asm_client values (1, 1, 'orcl', 'orcl', 'DISCONNECTED');";

  @Test
  void convertsTheASMOnTwoNodes() throws Exception
  {
    HostRun host = new HostRun(tmp);
    // Narrows the discovery string to disks/disk*, which the pfile checks below expect to find
    // exactly once.
    host.run(host.request("convert-asm.xml").replace(">disks/*<", ">disks/disk*<"));
    assertEquals(0, host.exit, host.out + host.err);
    assertEquals("home/asm_2", host.value("Oracle_Home"));
    assertTrue(host.out.contains("Instance(s) +ASM1, +ASM2 are configured and running."), host.out);
    assertTrue(host.out.contains("Disk group DATA is mounted on instance(s) +ASM1, +ASM2."), host.out);

    // The spfile was not shared, so each instance got a pfile; its entries are replaced, not repeated.
    String pfile = host.read("nodes/localhost/home/asm_2/dbs/init+ASM2.ora");
    assertTrue(pfile.contains("+ASM2.local_listener='LISTENER_+ASM2'"), pfile);
    // Counts matches: split gives one more piece than there are matches when text follows the last
    // one, so a single asm_diskstring entry gives 2 pieces, and 2 - 1 = 1.
    assertEquals(1, pfile.split("asm_diskstring").length - 1, pfile);
    assertTrue(pfile.contains("*.asm_diskstring='disks/disk*'"), pfile);
    assertEquals(1, pfile.split("background_dump_dest").length - 1, pfile);

    assertTrue(host.exists("home/asm_2/dbs/orapw+ASM1") && host.exists("nodes/localhost/home/asm_2/dbs/orapw+ASM2"));
    assertTrue(host.read("oratab").contains("+ASM1:home/asm_2:N"));
    assertTrue(host.read("nodes/localhost/oratab").contains("+ASM2:home/asm_2:N"));
    assertTrue(host.read("nodes/localhost/home/asm_2/network/admin/listener.ora").contains("LISTENER_RCONFIG_localhost"));
    String registry = host.read("crs.registry");
    assertTrue(registry.contains("asm|+ASM1|" + node + "|home/asm_2|ONLINE") && registry.contains("asm|+ASM2|localhost"),
               registry);
    // The second instance mounted the FRA disk group as well, as the journal records.
    assertTrue(host.read("journal.log").contains("+ASM2: alter diskgroup FRA mount"));
  }

  @Test
  void onlyReportsADatabaseThatStillUsesTheASM() throws Exception
  {
    HostRun host = new HostRun(tmp);
    host.edit("asm.sql", DEPENDENT, DEPENDENT + "\ninsert into gv$asm_client values (1, 1, 'sales1', 'sales', 'CONNECTED');");
    String only = host.request("convert-asm.xml").replace("verify=\"YES\"", "verify=\"ONLY\"");
    host.run(only);
    assertEquals(1, host.exit);
    assertEquals("Database sales from another instance still uses this ASM; shut it down first.", host.value("Message"));

    host.run(only.replace("verify=\"ONLY\"", "verify=\"NO\""));
    assertEquals(0, host.exit, host.out);
    assertTrue(host.read("crs.registry").contains("asm|+ASM2|localhost|home/asm_2|ONLINE"));
  }

  @Test
  void aFailedConversionIsCleanedUpOnEveryNode() throws Exception
  {
    HostRun host = new HostRun(tmp);
    // a registration left by an earlier run makes the cluster step fail
    Files.write(host.dir.resolve("crs.registry"), "asm|+ASM2|localhost|home/asm_2|OFFLINE|-\n".getBytes());
    host.run(host.request("convert-asm.xml"));
    assertEquals(1, host.exit);
    assertEquals("ASM instance +ASM2 is already registered in the cluster", host.value("Message"));

    // After the failure no asm row is left in the registry, not even the one written before the
    // run.
    assertFalse(host.read("crs.registry").contains("asm|"));
    assertFalse(host.exists("home/asm_2/dbs/orapw+ASM1") || host.exists("home/asm_2/dbs/init+ASM1.ora"));
    assertFalse(host.exists("nodes/localhost/home/asm_2/dbs/orapw+ASM2"));
    assertFalse(host.exists("nodes/localhost/home/asm_2/dbs/init+ASM2.ora"));
    assertFalse(host.read("nodes/localhost/oratab").contains("+ASM2"));
    // The original single instance +ASM is open again.
    assertTrue(host.read("instances.properties").contains("+ASM=OPEN"));
  }
}
