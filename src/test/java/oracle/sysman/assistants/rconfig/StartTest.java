/*
 * Runs the program as a separate process on requests built inline and checks its exit code, the
 * Result XML on stdout and its error text: a passing step exits 0, a failing step exits 1 and
 * leaves later steps NOT_RUN, and a malformed or absent request file exits 2.
 */
package oracle.sysman.assistants.rconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start reads a request file, runs its steps in order and prints the result. */
class StartTest
{
  @TempDir
  Path tmp;

  /**
   * LOCALNODE and NODE2 are placeholders: callers put the short local host name in the first, and
   * localhost or an unknown name in the second to make the check pass or fail.
   */
  static final String CLUSTER_CHECK =
    "  <ClusterCheck>\n    <TargetHome>home/db_2</TargetHome>\n"
    + "    <NodeList><Node name=\"LOCALNODE\"/><Node name=\"NODE2\"/></NodeList>\n  </ClusterCheck>\n";

  @Test
  void oneStepRequestPrintsXmlAndText() throws Exception
  {
    HostRun host = new HostRun(tmp);
    // run writes the text as given, so LOCALNODE must be replaced here; HostRun.read replaces it
    // only in files it reads.
    host.run(("<ConvertToRAC>\n" + CLUSTER_CHECK + "</ConvertToRAC>\n").replace("NODE2", "localhost")
             .replace("LOCALNODE", HostRun.localNode()));
    assertEquals(0, host.exit, host.err);
    assertEquals(1, host.xml().getElementsByTagName("ConvertToRAC").getLength());
    assertEquals("SUCCESS", host.value("Status"));
    assertTrue(host.out.contains("ClusterCheck: SUCCESS"), host.out);
  }

  @Test
  void stepsStopAtTheFirstFailure() throws Exception
  {
    HostRun host = new HostRun(tmp);
    String failing = CLUSTER_CHECK.replace("NODE2", "nosuchnode");
    String passing = CLUSTER_CHECK.replace("NODE2", "localhost");
    host.run(("<ConvertToRAC>\n" + failing + passing + "</ConvertToRAC>\n").replace("LOCALNODE", HostRun.localNode()));
    assertEquals(1, host.exit);
    assertEquals("FAILURE", host.xml().getElementsByTagName("Status").item(0).getTextContent());
    // The second check would pass, yet it stays NOT_RUN because the first one failed.
    assertEquals("NOT_RUN", host.xml().getElementsByTagName("Status").item(1).getTextContent());
    assertTrue(host.value("Message").contains("nosuchnode is not a node of the cluster"), host.out);
  }

  @Test
  void missingAndMalformedFilesEndWithAMessage() throws Exception
  {
    HostRun host = new HostRun(tmp);
    // The Convert element is never closed, so the request is not well-formed.
    host.run("<ConvertToRAC><Convert verify=\"YES\"></ConvertToRAC>");
    assertEquals(2, host.exit);
    assertTrue(host.err.contains("is not well-formed XML"), host.err);

    // start is called directly because run always writes and passes request.xml.
    host.start(Arrays.asList(HostRun.java(), "-cp", System.getProperty("java.class.path"),
                             "oracle.sysman.assistants.rconfig.Main", "missing.xml"));
    assertEquals(2, host.exit);
    assertTrue(host.err.contains("missing.xml does not exist"), host.err);
  }
}
