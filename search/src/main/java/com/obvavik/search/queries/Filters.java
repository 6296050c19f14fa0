package com.obvavik.search.queries;

import com.obvavik.base.serial.OutputPrinter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.obvavik.flint.lucene.search.Filter;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Prints the filters of a query in any output type.
 */
public final class Filters {

  /**
   * Logging this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Filters.class);

  private Filters() {
  }

  /**
   * Prints a filter as its XML: in XML the output is the same as {@link Filter#toXML}; in JSON each
   * element is an object with its attributes as fields, and the children of the same name an array
   * named after them with an "s", e.g. "terms".
   *
   * @param filter the filter to print
   * @param out    where to print it
   */
  public static void print(Filter filter, OutputPrinter out) {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      filter.toXML(xml);
      xml.flush();
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement();
      print(root, out);
    } catch (IOException | ParserConfigurationException | SAXException ex) {
      LOGGER.error("Unable to print filter {}", filter, ex);
    }
  }

  private static void print(Element element, OutputPrinter out) {
    out.startObject(element.getTagName());
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Attr attribute = (Attr) attributes.item(i);
      out.field(attribute.getName(), attribute.getValue());
    }
    Map<String, List<Element>> children = new LinkedHashMap<>();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        children.computeIfAbsent(((Element) n).getTagName(), k -> new ArrayList<>()).add((Element) n);
      }
    }
    for (Map.Entry<String, List<Element>> e : children.entrySet()) {
      out.startCollection(e.getKey() + "s", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Element child : e.getValue()) {
        print(child, out);
      }
      out.endCollection();
    }
    out.endObject();
  }

}
