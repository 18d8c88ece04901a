/*
 * Each test runs the program as its own process on a fresh copy of the example host folder, with
 * GRIDCONTROL as the caller argument, then reads the target lines left in agent/targets.txt.
 */
package oracle.sysman.assistants.rconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With the caller GRIDCONTROL the converted database or ASM gets its agent targets. */
class GridControlTest
{
  @TempDir
  Path tmp;

  String node = HostRun.localNode();

  @Test
  void databaseAndASMTargetsAreHandedToTheAgent() throws Exception
  {
    HostRun host = new HostRun(tmp);
    host.run(host.request("convert-db.xml"), "GRIDCONTROL");
    assertEquals(0, host.exit, host.out);
    String targets = host.read("agent/targets.txt");
    assertTrue(targets.contains("cluster_database|orcl|ClusterName=crs;OracleHome=home/db_2"), targets);
    assertTrue(targets.contains("database_instance|orcl_orcl2|SID=orcl2;Machine=localhost;ClusterName=crs"), targets);

    // This runs in the same host folder as the database conversion, and the targets file is read
    // again afterwards.
    host.run(host.request("convert-asm.xml"), "GRIDCONTROL");
    assertEquals(0, host.exit, host.out);
    targets = host.read("agent/targets.txt");
    assertTrue(targets.contains("asm_instance|+ASM_crs_+ASM1|SID=+ASM1;Machine=" + node), targets);
  }

  @Test
  void aStandbyGetsNoTargets() throws Exception
  {
    HostRun host = new HostRun(tmp);
    // edit first asserts that the old text is present, so a changed database.sql fails here rather
    // than passing without a standby.
    host.edit("database.sql", "'PRIMARY', 'ARCHIVELOG'", "'LOGICAL STANDBY', 'ARCHIVELOG'");
    host.run(host.request("convert-db.xml"), "GRIDCONTROL");
    assertEquals(0, host.exit, host.out);
    assertFalse(host.exists("agent/targets.txt"));
  }
}
