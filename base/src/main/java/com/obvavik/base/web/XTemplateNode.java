package com.obvavik.base.web;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the XML given to an XTemplate page: an element with a name, attributes, content (text,
 * raw XML or a database object) and child nodes.
 */
public final class XTemplateNode {

  private String name = null;

  private final Map<String, String> attributes = new LinkedHashMap<>();

  private Object object = null;

  private String xpath = null;

  private boolean makeSafe = true;

  private final List<Object> children = new ArrayList<>();

  public XTemplateNode() {
  }

  /**
   * @param name The name of the element
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @param makeSafe <code>true</code> (default) to escape the text content, <code>false</code> if it
   *                 is XML to copy as is
   */
  public void setMakeSafe(boolean makeSafe) {
    this.makeSafe = makeSafe;
  }

  /**
   * @param text The text content (or XML when not made safe)
   */
  public void setObject(String text) {
    this.object = text;
  }

  /**
   * @param object A database object printed as the content
   */
  public void setObject(Object object) {
    this.object = object;
  }

  /**
   * @param xpath The related objects of the database object to include, for example
   *              "Member | Replies/Contents"
   */
  public void setXpath(String xpath) {
    this.xpath = xpath;
  }

  /**
   * @param name  The name of the attribute
   * @param value Its value
   */
  public void setAttribute(String name, String value) {
    this.attributes.put(name, value);
  }

  /**
   * @param child A child node
   */
  public void addChild(XTemplateNode child) {
    this.children.add(child);
  }

  /**
   * @param objects Database objects added as child elements
   */
  public void addChild(Iterator<?> objects) {
    while (objects.hasNext()) this.children.add(objects.next());
  }

  /**
   * Appends the XML of this node.
   *
   * @param xml          Receives the XML
   * @param defaultName  The element name when this node has none
   * @param defaultXPath The related objects to include when this node has no XPath
   */
  void toXML(StringBuilder xml, String defaultName, String defaultXPath) {
    String path = this.xpath != null ? this.xpath : defaultXPath;
    boolean isText = this.object == null || this.object instanceof String;
    String element = this.name != null ? this.name : isText ? defaultName : null;
    if (element != null) {
      xml.append('<').append(element);
      for (Map.Entry<String, String> att : this.attributes.entrySet()) {
        xml.append(' ').append(att.getKey()).append("=\"").append(XTemplate.escape(att.getValue())).append('"');
      }
      xml.append('>');
    }
    if (this.object instanceof String) {
      xml.append(this.makeSafe ? XTemplate.escape((String) this.object) : (String) this.object);
    } else if (this.object != null) {
      String objectName = element != null ? XTemplate.elementName(this.object) : (this.name != null ? this.name : defaultName);
      XTemplate.appendObject(xml, objectName, this.object, path, element == null ? this : null);
    }
    if (element != null) {
      appendChildren(xml);
      xml.append("</").append(element).append('>');
    }
  }

  /**
   * Appends the attributes of this node (when its object is printed as the element).
   */
  void appendAttributes(StringBuilder xml) {
    for (Map.Entry<String, String> att : this.attributes.entrySet()) {
      xml.append(' ').append(att.getKey()).append("=\"").append(XTemplate.escape(att.getValue())).append('"');
    }
  }

  /**
   * Appends the child nodes and objects of this node.
   */
  void appendChildren(StringBuilder xml) {
    for (Object child : this.children) {
      if (child instanceof XTemplateNode) ((XTemplateNode) child).toXML(xml, "node", null);
      else XTemplate.appendObject(xml, XTemplate.elementName(child), child, null, null);
    }
  }

}
