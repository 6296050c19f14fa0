// Stand-in for the outside library org.obvavik.psml (class Template), written from its callers.
package org.obvavik.psml.template;

import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A PSML template: PSML where <code>{$name}</code> in text or attribute values is replaced by the value of the
 * parameter <code>name</code>, and elements in the template namespace (see {@link TemplateFactory}) declare
 * parameters (<code>&lt;t:param name="x" default="..."/&gt;</code>), insert values
 * (<code>&lt;t:value name="x"/&gt;</code>) and hold fragment templates
 * (<code>&lt;t:fragment type="x"&gt;...&lt;/t:fragment&gt;</code>, left out of the document).
 */
public class Template {

  private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\$([^}]+)\\}");

  /** The document, or the fragment template element whose content is the template. */
  private final Node node;

  final Charset charset;

  /** Parameter defaults by name. */
  final Map<String, String> defaults;

  Template(Node node, Charset charset, Map<String, String> defaults) {
    this.node = node;
    this.charset = charset;
    this.defaults = defaults;
  }

  /**
   * Writes the template with its parameters replaced; a parameter without a value or default is empty.
   */
  public void process(PrintWriter out, Map<String, String> parameters) {
    try {
      write(out, parameters, false);
    } catch (TemplateException ex) {
      // not thrown when a missing value is allowed
      throw new IllegalStateException(ex);
    }
  }

  /**
   * @param fail whether a parameter without a value or default is an error
   */
  void write(PrintWriter out, Map<String, String> parameters, boolean fail) throws TemplateException {
    StringBuilder xml = new StringBuilder();
    if (this.node instanceof Document) {
      xml.append("<?xml version=\"1.0\" encoding=\"").append(this.charset.name()).append("\"?>\n");
    }
    for (Node child = this.node.getFirstChild(); child != null; child = child.getNextSibling()) {
      copy(child, xml, parameters, fail);
    }
    out.print(xml);
    out.flush();
  }

  private void copy(Node node, StringBuilder xml, Map<String, String> parameters, boolean fail) throws TemplateException {
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
        Element element = (Element) node;
        if (TemplateFactory.NAMESPACE.equals(element.getNamespaceURI())) {
          if ("value".equals(element.getLocalName())) xml.append(XML.escape(value(element.getAttribute("name"), parameters, fail)));
          return;
        }
        xml.append('<').append(element.getTagName());
        NamedNodeMap atts = element.getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
          Node att = atts.item(i);
          if (TemplateFactory.NAMESPACE.equals(att.getNodeValue()) || TemplateFactory.NAMESPACE.equals(att.getNamespaceURI())) continue;
          xml.append(' ').append(att.getNodeName()).append("=\"").append(XML.escapeAttr(replace(att.getNodeValue(), parameters, fail))).append('"');
        }
        if (!element.hasChildNodes()) {
          xml.append("/>");
          return;
        }
        xml.append('>');
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) copy(child, xml, parameters, fail);
        xml.append("</").append(element.getTagName()).append('>');
        return;
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        xml.append(XML.escape(replace(node.getNodeValue(), parameters, fail)));
        return;
      case Node.COMMENT_NODE:
        xml.append("<!--").append(node.getNodeValue()).append("-->");
        return;
      case Node.PROCESSING_INSTRUCTION_NODE:
        xml.append("<?").append(node.getNodeName()).append(' ').append(node.getNodeValue()).append("?>");
        return;
      default:
    }
  }

  private String replace(String text, Map<String, String> parameters, boolean fail) throws TemplateException {
    Matcher m = PLACEHOLDER.matcher(text);
    if (!m.find()) return text;
    StringBuilder out = new StringBuilder();
    int from = 0;
    do {
      out.append(text, from, m.start()).append(value(m.group(1).trim(), parameters, fail));
      from = m.end();
    } while (m.find());
    return out.append(text.substring(from)).toString();
  }

  private String value(String name, Map<String, String> parameters, boolean fail) throws TemplateException {
    String value = parameters.get(name);
    if (value == null) value = this.defaults.get(name);
    if (value == null && fail) throw new TemplateException("No value for template parameter '" + name + "'");
    return value == null ? "" : value;
  }

}
