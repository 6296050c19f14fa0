// Stand-in for the outside library org.obvavik.psml (class PSMLElement), written from its callers.
package org.obvavik.psml.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A PSML element: a name, attributes in order and child elements and text.
 */
public class PSMLElement {

  private final String name;

  private final Map<String, String> attributes = new LinkedHashMap<>();

  /** Child elements and text (strings). */
  private final List<Object> nodes = new ArrayList<>();

  public PSMLElement(String name) {
    this.name = name;
  }

  public PSMLElement setAttribute(String name, String value) {
    this.attributes.put(name, value);
    return this;
  }

  public PSMLElement addNode(PSMLElement child) {
    this.nodes.add(child);
    return this;
  }

  public PSMLElement addText(String text) {
    this.nodes.add(text);
    return this;
  }

  /**
   * Writes this element as XML.
   */
  public void toXML(XMLWriter xml) throws IOException {
    boolean children = this.nodes.stream().anyMatch(PSMLElement.class::isInstance);
    xml.openElement(this.name, children);
    for (Map.Entry<String, String> att : this.attributes.entrySet()) {
      xml.attribute(att.getKey(), att.getValue());
    }
    for (Object node : this.nodes) {
      if (node instanceof PSMLElement) ((PSMLElement) node).toXML(xml);
      else xml.writeText((String) node);
    }
    xml.closeElement();
  }

}
