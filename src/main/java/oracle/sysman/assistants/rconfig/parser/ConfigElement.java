package oracle.sysman.assistants.rconfig.parser;

import org.xml.sax.Attributes;

/**
 * A part of the request that reads its own elements. startChild gets each start tag met inside
 * it and returns the element that reads what lies below that tag: itself to stay, another element
 * to hand it on, or null when nothing below is read. endChild gets the end of each tag that
 * startChild got, with the tag's text.
 */
public interface ConfigElement
{
  public ConfigElement startChild(String uri, String localName, String qName,
                                  Attributes attributes, String chData);

  public void endChild(String uri, String localName, String name, String chData);
}
