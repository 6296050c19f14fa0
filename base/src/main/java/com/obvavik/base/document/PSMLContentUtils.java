package com.obvavik.base.document;

import com.obvavik.db.model.XLink;
import com.obvavik.db.util.ObjectProperties;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jdt.annotation.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utilities for PSML content: fragment elements and types, and parsing and finding the fragments
 * of a document by id.
 */
public final class PSMLContentUtils {

  /** The name of the XLink property holding the type of an edited fragment. */
  private static final String FRAGMENT_TYPE = "fragmenttype";

  private PSMLContentUtils() {
  }

  /**
   * @param name an element name
   * @return whether it is a fragment: <code>fragment</code>, <code>xref-fragment</code>,
   *         <code>properties-fragment</code>, <code>media-fragment</code>...
   */
  public static boolean isFragmentElement(@Nullable String name) {
    return name != null && ("fragment".equals(name) || name.endsWith("-fragment")) && !"document-fragment".equals(name);
  }

  public static boolean isMediaFragmentElement(@Nullable String name) {
    return "media-fragment".equals(name);
  }

  /**
   * @return the type of fragment of an edit, or <code>null</code>
   */
  public static @Nullable String getFragmentType(XLink edit) {
    List<String> values = ObjectProperties.toMap(edit.getProperties()).get(FRAGMENT_TYPE);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  /**
   * Stores the type of fragment of an edit (removed if <code>null</code>).
   */
  public static void setFragmentType(XLink edit, @Nullable String type) {
    ObjectProperties.setXLinkProperty(edit, FRAGMENT_TYPE, type == null ? null : Collections.singletonList(type));
  }

  // DOM ------------------------------------------------------------------------------------------

  /**
   * @param xml a PSML document or fragment
   * @return the DOM of it (namespace aware, no external entities)
   */
  static Document parse(String xml) throws URIException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setExpandEntityReferences(false);
      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (SAXException ex) {
      throw new URIException("Unable to parse PSML: " + ex.getMessage(), ex);
    } catch (IOException | ParserConfigurationException ex) {
      throw new URIException("Unable to parse PSML", ex);
    }
  }

  /**
   * @param node a DOM node
   * @return it as XML, without XML declaration
   */
  static String toXML(Node node) throws URIException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      StringWriter out = new StringWriter();
      t.transform(new DOMSource(node), new StreamResult(out));
      return out.toString();
    } catch (TransformerException ex) {
      throw new URIException("Unable to write PSML", ex);
    }
  }

  /**
   * @param doc a PSML document
   * @param id  a fragment id
   * @return the fragment element with this id, or <code>null</code>
   */
  static @Nullable Element getFragment(Document doc, String id) {
    NodeList all = doc.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) {
      Element e = (Element) all.item(i);
      if (isFragmentElement(e.getLocalName() != null ? e.getLocalName() : e.getTagName()) && id.equals(e.getAttribute("id"))) return e;
    }
    return null;
  }

}
