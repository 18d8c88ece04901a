package oracle.sysman.assistants.rconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * A copy of the example host folder (stubs/host) in a temporary folder, and the program started on
 * a request in it, as its users run it: a separate JVM whose current folder is the host folder.
 */
class HostRun
{
  final Path dir;
  int exit;
  String out;
  String err;

  HostRun(Path tmp) throws IOException
  {
    dir = tmp.resolve("host");
    Path source = Paths.get("stubs/host");
    try (Stream<Path> paths = Files.walk(source))
    {
      for (Path p : (Iterable<Path>) paths::iterator)
      {
        Path target = dir.resolve(source.relativize(p).toString());
        if (Files.isDirectory(p))
          Files.createDirectories(target);
        else
          Files.copy(p, target);
      }
    }
  }

  /** An example request of stubs/host/requests, with this machine as its first node. */
  String request(String name) throws IOException
  {
    return read("requests/" + name);
  }

  /** Writes the request and runs the program on it, with the caller if one is given. */
  HostRun run(String request, String... caller) throws Exception
  {
    Path file = dir.resolve("request.xml");
    Files.write(file, request.getBytes(StandardCharsets.UTF_8));
    List<String> cmd = new ArrayList<>();
    cmd.add(java());
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add("oracle.sysman.assistants.rconfig.Main");
    cmd.add("request.xml");
    for (String c : caller)
      cmd.add(c);
    return start(cmd);
  }

  HostRun start(List<String> cmd) throws Exception
  {
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile());
    pb.environment().put("HOST_FOLDER", ".");
    pb.environment().remove("ENGINE_TRACE");
    Path outFile = dir.resolve("out.txt");
    Path errFile = dir.resolve("err.txt");
    pb.redirectOutput(outFile.toFile()).redirectError(errFile.toFile());
    Process p = pb.start();
    assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the program did not end");
    exit = p.exitValue();
    out = read("out.txt");
    err = read("err.txt");
    return this;
  }

  String read(String rel) throws IOException
  {
    String text = new String(Files.readAllBytes(dir.resolve(rel)), StandardCharsets.UTF_8);
    return text.replace("LOCALNODE", localNode());
  }

  boolean exists(String rel)
  {
    return Files.exists(dir.resolve(rel));
  }

  /** Replaces text in a file of the host folder. */
  void edit(String rel, String from, String to) throws IOException
  {
    String text = read(rel);
    assertTrue(text.contains(from), rel + " has no " + from);
    Files.write(dir.resolve(rel), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
  }

  /** The XML result, parsed: it must be well-formed. */
  Document xml() throws Exception
  {
    String xml = out.substring(out.indexOf("<Result>"), out.indexOf("</Result>") + "</Result>".length());
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /** The text of the first element of that name in the XML result. */
  String value(String element) throws Exception
  {
    return xml().getElementsByTagName(element).item(0).getTextContent().trim();
  }

  static String java()
  {
    return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
  }

  static String localNode()
  {
    try
    {
      String name = InetAddress.getLocalHost().getHostName();
      return name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
