package oracle.sysman.assistants.rconfig.parser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import oracle.sysman.assistants.rconfig.engine.ASMClusterCheck;
import oracle.sysman.assistants.rconfig.engine.ASMLocalNodeCheck;
import oracle.sysman.assistants.rconfig.engine.ASMOptionsCheck;
import oracle.sysman.assistants.rconfig.engine.ClusterCheck;
import oracle.sysman.assistants.rconfig.engine.Convert;
import oracle.sysman.assistants.rconfig.engine.ConvertASM;
import oracle.sysman.assistants.rconfig.engine.LocalNodeCheck;
import oracle.sysman.assistants.rconfig.engine.OptionsCheck;
import oracle.sysman.assistants.rconfig.engine.Request;
import oracle.sysman.assistants.rconfig.engine.SharedStorageCheck;
import oracle.sysman.assistants.rconfig.engine.Step;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a request file. Its root element names the request (a Request constant) and each child
 * element is a step of the same class name. Every element below a step is handed to the
 * ConfigElement that the enclosing start tag returned, and its end tag, with its text, to the element
 * that its start tag returned (or, when that was null, to the one that got the start tag). Names
 * are matched as local names.
 */
public class RequestParser extends DefaultHandler
{
  private Request _request;
  private ArrayList _receivers = new ArrayList(); // element that got each open start tag
  private ArrayList _children = new ArrayList();  // element that reads below each open tag
  private ArrayList _texts = new ArrayList();     // text of each open tag

  public static Request parse(File file)
    throws IOException, SAXException, ParserConfigurationException
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    RequestParser handler = new RequestParser();
    factory.newSAXParser().parse(file, handler);
    return handler._request;
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes)
  {
    ConfigElement receiver = null;
    ConfigElement child = null;
    int depth = _children.size();

    if (depth == 0)
    {
      _request = new Request(localName) {};
    }
    else if (depth == 1)
    {
      Step step = createStep(localName, attributes);
      if (step != null)
        _request.getSteps().add(step);
      child = step;
    }
    else
    {
      receiver = (ConfigElement) _children.get(depth - 1);
      if (receiver != null)
        child = receiver.startChild(uri, localName, qName, attributes, "");
    }
    _receivers.add(receiver);
    _children.add(child);
    _texts.add(new StringBuffer());
  }

  public void characters(char[] ch, int start, int length)
  {
    if (_texts.size() > 0)
      ((StringBuffer) _texts.get(_texts.size() - 1)).append(ch, start, length);
  }

  public void endElement(String uri, String localName, String qName)
  {
    int last = _children.size() - 1;
    ConfigElement receiver = (ConfigElement) _receivers.remove(last);
    ConfigElement child = (ConfigElement) _children.remove(last);
    String text = ((StringBuffer) _texts.remove(last)).toString().trim();

    // The element that reads this tag gets its end; a tag nothing reads goes back to its receiver.
    ConfigElement target = (child != null) ? child : receiver;
    if (target != null)
      target.endChild(uri, localName, qName, text);
  }

  private Step createStep(String name, Attributes attributes)
  {
    String requestName = _request.getName();
    if (name.equals("Convert"))
      return new Convert(attributes.getValue("verify"));
    if (name.equals("ConvertASM"))
      return new ConvertASM(attributes.getValue("verify"));
    if (name.equals("SharedStorageCheck"))
    {
      String skip = attributes.getValue("skip");
      return new SharedStorageCheck(requestName, skip == null ? "NO" : skip);
    }
    if (name.equals("OptionsCheck"))
      return new OptionsCheck(requestName);
    if (name.equals("LocalNodeCheck"))
      return new LocalNodeCheck(requestName);
    if (name.equals("ClusterCheck"))
      return new ClusterCheck(requestName);
    if (name.equals("ASMOptionsCheck"))
      return new ASMOptionsCheck(requestName);
    if (name.equals("ASMLocalNodeCheck"))
      return new ASMLocalNodeCheck(requestName);
    if (name.equals("ASMClusterCheck"))
      return new ASMClusterCheck(requestName);
    return null;
  }
}
