package oracle.sysman.assistants.rconfig.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The progress log: each result line goes to standard output and to convert.log in the logging
 * folder, the folder "log" under the current directory.
 */
public class Log
{
  public static String getLoggingFolder()
  {
    File folder = new File("log").getAbsoluteFile();
    folder.mkdirs();
    return folder.getPath();
  }

  public static void printResult(String msg)
  {
    System.out.println(msg);
    try
    {
      FileWriter out = new FileWriter(new File(getLoggingFolder(), "convert.log"), true);
      out.write(msg + "\n");
      out.close();
    }
    catch (IOException e)
    {
      System.err.println("Cannot write the log: " + e.getMessage());
    }
  }

  /** Records the copy made of a startup file before the conversion changed it. */
  public static void setStartupBackupFile(String file)
  {
    printResult("Startup file backed up to " + file);
  }
}
