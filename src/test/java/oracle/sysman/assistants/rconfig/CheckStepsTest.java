/*
 * Runs the check steps as requests through HostRun and reads the result XML and output for each
 * check's verdict. The database test first finds the data and recovery areas shared, then edits
 * the cluster properties so the recovery area is not. The standby test shows the skip attribute of
 * SharedStorageCheck turning unshared broker files from a failure into a warning. The ASM test
 * checks the node listing, the discovery string and the clusterware version rule.
 */
package oracle.sysman.assistants.rconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** The check steps run on their own in a request, each with its own result. */
class CheckStepsTest
{
  @TempDir
  Path tmp;

  /**
   * Name of the machine running the test, which results and messages use for the local node.
   */
  String node = HostRun.localNode();

  @Test
  void databaseChecksReportTheCurrentStorage() throws Exception
  {
    HostRun host = new HostRun(tmp);
    host.run(host.request("checks-db.xml"));
    assertEquals(0, host.exit, host.out);
    assertEquals("CFS", host.value("LocalStorageType"));
    Element db = (Element) host.xml().getElementsByTagName("LocalStorageStateForDBArea").item(0);
    Element rec = (Element) host.xml().getElementsByTagName("LocalStorageStateForRecoveryArea").item(0);
    assertEquals("true", db.getAttribute("shared"));
    assertEquals("true", rec.getAttribute("shared"));
    assertEquals("flash", host.value("ExistingRecoveryArea"));
    // Both steps must report success, in this order, on consecutive lines of the output.
    assertTrue(host.out.contains("LocalNodeCheck: SUCCESS\nClusterCheck: SUCCESS"), host.out);

    // With flash dropped from the shared roots, only the recovery area becomes unshared, so the
    // first Message is the recovery area one.
    host.edit("cluster.properties", "shared.roots=oradata,flash", "shared.roots=oradata");
    host.run(host.request("checks-db.xml"));
    rec = (Element) host.xml().getElementsByTagName("LocalStorageStateForRecoveryArea").item(0);
    assertEquals("false", rec.getAttribute("shared"));
    assertTrue(rec.getTextContent().contains("Recovery Area flash is not shared by all the nodes."), host.out);
    assertEquals("The recovery area location is not shared by all the nodes.",
                 host.xml().getElementsByTagName("Message").item(0).getTextContent());
  }

  @Test
  void unsharedBrokerFilesOfAStandbyAreAWarningOnlyWhenSkipped() throws Exception
  {
    HostRun host = new HostRun(tmp);
    // The ASM conversion runs first, then editing the SQL turns the database into a physical
    // standby for the shared storage checks below.
    host.run(host.request("convert-asm.xml"));
    host.edit("database.sql", "'PRIMARY', 'ARCHIVELOG'", "'PHYSICAL STANDBY', 'ARCHIVELOG'");
    String check = "<ConvertToRAC><SharedStorageCheck skip=\"YES\">"
      + "<SourceHome>home/db_1</SourceHome><TargetHome>home/db_2</TargetHome>"
      + "<Database SID=\"orcl\"/><ASM SID=\"+ASM1\" home=\"home/asm_2\"/>"
      + "<NodeList><Node name=\"" + node + "\"/><Node name=\"localhost\"/></NodeList>"
      + "<SharedStorage type=\"ASM\"><DataFilesLocation>+DATA</DataFilesLocation>"
      + "<RecoveryAreaLocation>+FRA</RecoveryAreaLocation></SharedStorage>"
      + "</SharedStorageCheck></ConvertToRAC>";
    String unshared = "The broker configuration files home/db_1/dbs/dr1orcl.dat, home/db_1/dbs/dr2orcl.dat are not shared";

    host.run(check);
    assertEquals(0, host.exit, host.out);
    assertTrue(host.value("Warning").startsWith(unshared), host.out);

    // With skip NO, the same broker-file text becomes the failure Message and the exit code is 1.
    host.run(check.replace("skip=\"YES\"", "skip=\"NO\""));
    assertEquals(1, host.exit);
    assertTrue(host.value("Message").startsWith(unshared), host.out);

    // With +NODG, areFilesAccessible calls extractDiskGroup("+NODG", false), which gives NODG, and
    // returns the not-TRUE answer of isDiskGroupMountedOnAllNodes unchanged as the message.
    host.run(check.replace("+DATA", "+NODG"));
    assertEquals("Disk group NODG is not mounted on all the nodes " + node + ", localhost.", host.value("Message"));
  }

  @Test
  void asmChecksListTheNodesAndWarnOfUnsharedDisks() throws Exception
  {
    HostRun host = new HostRun(tmp);
    host.run(host.request("checks-asm.xml"));
    assertEquals(0, host.exit, host.out);
    Element first = (Element) host.xml().getElementsByTagName("Node").item(0);
    assertEquals(node, first.getAttribute("name"));
    assertEquals("Software Installed", first.getTextContent().trim());
    assertEquals("disks/*", host.value("DiscoveryString"));
    assertTrue(host.value("Warning").contains("/dev/raw/*"), host.out);
    assertTrue(host.out.contains("ASMClusterCheck: SUCCESS"), host.out);

    // Lowering the clusterware version to 10.2 makes the ASM cluster check fail on the version
    // rule.
    host.edit("cluster.properties", "crs.version=11.1.0.6.0", "crs.version=10.2.0.4.0");
    host.run(host.request("checks-asm.xml"));
    assertEquals("The clusterware version must be 11 or later for a clustered ASM.", host.value("Message"));
  }
}
