/*
 * Stand-in for the management agent, a host program that is not rebuilt here. It records the
 * targets handed to it, one line each, in the plain file <agent home>/targets.txt:
 *   type|name|key=value;key=value...
 * A target of the same type and name replaces the earlier line.
 */
package oracle.sysman.assistants.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GridAgent
{
  private File _targets;

  public GridAgent(String agentHome) throws IOException
  {
    File home = new File(agentHome);
    if (!home.isDirectory())
      throw new IOException("The agent home " + agentHome + " does not exist");
    _targets = new File(home, "targets.txt");
  }

  public void addTarget(String type, String name, String[][] properties) throws IOException
  {
    StringBuffer line = new StringBuffer(type + "|" + name + "|");
    for (int i = 0; i < properties.length; i++)
      line.append((i > 0 ? ";" : "") + properties[i][0] + "=" + properties[i][1]);

    List lines = new ArrayList();
    if (_targets.exists())
    {
      BufferedReader in = new BufferedReader(new FileReader(_targets));
      for (String s = in.readLine(); s != null; s = in.readLine())
      {
        if (!s.startsWith(type + "|" + name + "|"))
          lines.add(s);
      }
      in.close();
    }
    lines.add(line.toString());

    FileWriter out = new FileWriter(_targets);
    for (int i = 0; i < lines.size(); i++)
      out.write(lines.get(i) + "\n");
    out.close();
    ClusterUtils.journal("agent", "add target " + line);
  }
}
