// Test of the stand-in for the outside library org.obvavik.xmlwriter.
package org.obvavik.xmlwriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLWriterTest {

  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void writtenXMLReadsBack() throws Exception {
    StringWriter out = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(out, true);
    xml.xmlDecl();
    xml.openElement("root", true);
    xml.attribute("title", "a \"quoted\" <b> & 'c'");
    xml.attribute("count", 3);
    xml.element("text", "1 < 2 && 3 > 2");
    xml.emptyElement("empty");
    xml.writeComment("note");
    xml.openElement("raw");
    xml.writeXML("<b>bold</b>");
    xml.writeText(new char[] {'x', '&', 'y'}, 1, 2);
    xml.closeElement();
    xml.closeElement();
    xml.flush();

    Element root = parse(out.toString()).getDocumentElement();
    assertEquals("a \"quoted\" <b> & 'c'", root.getAttribute("title"));
    assertEquals("3", root.getAttribute("count"));
    assertEquals("1 < 2 && 3 > 2", root.getElementsByTagName("text").item(0).getTextContent());
    assertEquals(0, root.getElementsByTagName("empty").item(0).getChildNodes().getLength());
    assertEquals("bold&y", root.getElementsByTagName("raw").item(0).getTextContent());
    assertTrue(out.toString().startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root "));
    assertTrue(out.toString().contains(">\n  <text>1 &lt; 2 &amp;&amp; 3 &gt; 2</text>\n  <empty/>\n"), out.toString());
  }

  @Test
  public void namespacesAreDeclared() throws Exception {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);
    xml.setPrefixMapping("urn:a", "a");
    xml.openElement("urn:a", "root", true);
    xml.openElement("urn:b", "child", false);
    xml.attribute("urn:a", "id", "1");
    xml.attribute(null, "plain", "2");
    xml.closeElement();
    xml.openElement(null, "none", false);
    xml.closeElement();
    xml.closeElement();

    Element root = parse(xml.toString()).getDocumentElement();
    assertEquals("a:root", root.getTagName());
    assertEquals("urn:a", root.getNamespaceURI());
    Element child = (Element) root.getFirstChild();
    assertEquals("urn:b", child.getNamespaceURI());
    assertEquals("1", child.getAttributeNS("urn:a", "id"));
    assertEquals("2", child.getAttribute("plain"));
    assertEquals(null, child.getNextSibling().getNamespaceURI());
  }

  @Test
  public void escapes() {
    assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", XML.escapeAttr("<a href=\"x\">&"));
    assertEquals("&lt;a href=\"x\"&gt;", XML.escape("<a href=\"x\">\u0001"));
  }
}
