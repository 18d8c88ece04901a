/*
 * Command-line entry that checks its arguments and the request file, parses the file into a
 * Request, sets the caller, runs the request and prints its report. run returns the exit code and
 * main hands it to System.exit: 2 for bad arguments or an unreadable request, 1 when a step
 * failed, 0 when every step succeeded.
 */
package oracle.sysman.assistants.rconfig;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import oracle.sysman.assistants.rconfig.engine.Request;
import oracle.sysman.assistants.rconfig.parser.RequestParser;
import oracle.sysman.assistants.rconfig.util.XMLHelper;

import org.xml.sax.SAXException;

/**
 * The start: java oracle.sysman.assistants.rconfig.Main requestFile [caller]
 * Runs the request's steps and prints the result as XML, then as text. The caller is one of
 * STANDALONE (the default), GRIDCONTROL, ASM and DBCONTROL. Exits 0 only when every step succeeded.
 */
public class Main
{
  public static void main(String[] args)
  {
    System.exit(run(args));
  }

  public static int run(String[] args)
  {
    List callers = Arrays.asList(new String[]{ Request.STANDALONE, Request.GRIDCONTROL, Request.ASM,
                                               Request.DBCONTROL });
    // Accepts one or two arguments, and a second one must match a caller name exactly, because
    // List.contains compares case-sensitively.
    if (args.length < 1 || args.length > 2 || (args.length == 2 && !callers.contains(args[1])))
    {
      System.err.println("Usage: Main requestFile [STANDALONE|GRIDCONTROL|ASM|DBCONTROL]");
      return 2;
    }
    File file = new File(args[0]);
    // isFile is false for a directory as well as for a missing path.
    if (!file.isFile())
    {
      System.err.println("The request file " + args[0] + " does not exist.");
      return 2;
    }

    Request request;
    try
    {
      request = RequestParser.parse(file);
    }
    catch (SAXException e)
    {
      System.err.println("The request file " + args[0] + " is not well-formed XML: " + e.getMessage());
      return 2;
    }
    catch (Exception e)
    {
      System.err.println("The request file " + args[0] + " cannot be read: " + e);
      return 2;
    }

    request.setCaller(args.length > 1 ? args[1] : Request.STANDALONE);

    boolean bSuccess;
    try
    {
      bSuccess = request.execute(false);
    }
    catch (RConfigException e)
    {
      System.err.println(e.getMessage());
      bSuccess = false;
    }

    // The report is printed even after a failure, because each step's XML and text record its own
    // status and message.
    System.out.println(XMLHelper.createStartNode("Result") + request.toXML() + "\n"
                       + XMLHelper.createEndNode("Result"));
    System.out.println(request.toText());
    return bSuccess ? 0 : 1;
  }
}
