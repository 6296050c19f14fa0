package com.obvavik.base.util;

import com.obvavik.base.FoundationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.ValidatorFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML utility methods: parsing with SAX, XPath on DOM nodes, and validation with W3C XML Schema
 * and Schematron.
 *
 * <p>Parsers are namespace aware and do not load external entities or DTDs. Schemas given as
 * <code>ps://path</code> are loaded from the class path.
 */
public final class XMLHelpers {

  private XMLHelpers() {
  }

  // SAX parsing
  // ---------------------------------------------------------------------------------------------

  /**
   * @return a namespace aware XML reader which does not load external entities or DTDs
   */
  public static XMLReader safeXMLReader() {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setValidating(false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return factory.newSAXParser().getXMLReader();
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IllegalStateException("Unable to create an XML parser", ex);
    }
  }

  /**
   * Parses the XML with the handler.
   *
   * @param in      The XML
   * @param handler The handler receiving the SAX events (also the error handler and entity
   *                resolver if it is one)
   *
   * @throws FoundationException If the XML cannot be read or is not well-formed
   */
  public static void parse(InputStream in, ContentHandler handler) throws FoundationException {
    try {
      XMLReader reader = safeXMLReader();
      reader.setContentHandler(handler);
      if (handler instanceof ErrorHandler) reader.setErrorHandler((ErrorHandler) handler);
      if (handler instanceof EntityResolver) reader.setEntityResolver((EntityResolver) handler);
      reader.parse(new InputSource(in));
    } catch (SAXException ex) {
      throw new FoundationException("Unable to parse XML: " + ex.getMessage(), ex);
    } catch (IOException ex) {
      throw new FoundationException("Unable to read XML: " + ex.getMessage(), ex);
    }
  }

  /**
   * Parses the XML with the handler, collecting errors instead of throwing them.
   *
   * @param in       The XML
   * @param handler  The handler receiving the SAX events
   * @param errors   Receives the error messages (parsing stops at the first fatal error)
   * @param resolver The entity resolver to use (may be <code>null</code>)
   *
   * @throws FoundationException If the parser cannot be created
   */
  public static void parse(InputStream in, ContentHandler handler, List<String> errors, EntityResolver resolver) throws FoundationException {
    XMLReader reader;
    try {
      reader = safeXMLReader();
    } catch (IllegalStateException ex) {
      throw new FoundationException(ex.getMessage(), ex);
    }
    reader.setContentHandler(handler);
    if (resolver != null) reader.setEntityResolver(resolver);
    CollectingErrorHandler collector = new CollectingErrorHandler(errors);
    reader.setErrorHandler(collector);
    try {
      reader.parse(new InputSource(in));
    } catch (SAXParseException ex) {
      // already collected by the error handler
      if (!collector.reported(ex)) errors.add(toMessage(ex));
    } catch (SAXException | IOException ex) {
      errors.add(ex.getMessage());
    }
  }

  // XPath
  // ---------------------------------------------------------------------------------------------

  /**
   * @return the first node matching the XPath or <code>null</code>
   */
  public static Node singleNodeXPath(Node node, String xpath) {
    return (Node) evaluate(node, xpath, XPathConstants.NODE);
  }

  /**
   * @return the nodes matching the XPath
   */
  public static NodeList nodeListXPath(Node node, String xpath) {
    return (NodeList) evaluate(node, xpath, XPathConstants.NODESET);
  }

  /**
   * @return the string value of the XPath
   */
  public static String evalXPath(Node node, String xpath) {
    return (String) evaluate(node, xpath, XPathConstants.STRING);
  }

  private static Object evaluate(Node node, String xpath, javax.xml.namespace.QName type) {
    try {
      return XPathFactory.newInstance().newXPath().evaluate(xpath, node, type);
    } catch (XPathExpressionException ex) {
      throw new IllegalArgumentException("Invalid XPath " + xpath + ": " + ex.getMessage(), ex);
    }
  }

  // Well-formedness
  // ---------------------------------------------------------------------------------------------

  /**
   * @return the errors found in the XML, empty if it is well-formed
   *
   * @throws SAXException If the parser cannot be created
   */
  public static List<String> validateWellFormednessReturnErrors(InputStream in) throws SAXException {
    List<String> errors = new ArrayList<>();
    XMLReader reader = safeXMLReader();
    CollectingErrorHandler collector = new CollectingErrorHandler(errors);
    reader.setErrorHandler(collector);
    reader.setContentHandler(new DefaultHandler());
    try {
      reader.parse(new InputSource(in));
    } catch (SAXParseException ex) {
      if (!collector.reported(ex)) errors.add(toMessage(ex));
    } catch (IOException ex) {
      errors.add(ex.getMessage());
    }
    return errors;
  }

  /**
   * @return the errors found in the XML, empty if it is well-formed
   */
  public static List<String> validateWellFormednessReturnErrors(ByteArrayInputStream in) {
    try {
      return validateWellFormednessReturnErrors((InputStream) in);
    } catch (SAXException ex) {
      List<String> errors = new ArrayList<>();
      errors.add(ex.getMessage());
      return errors;
    }
  }

  /**
   * @return the errors found in the XML, empty if it is well-formed
   *
   * @throws SAXException If the parser cannot be created
   */
  public static List<String> validateWellFormednessReturnErrors(String xml) throws SAXException {
    return validateWellFormednessReturnErrors((InputStream) new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  // W3C XML Schema
  // ---------------------------------------------------------------------------------------------

  /**
   * @param xml       The XML to validate
   * @param schema    The path or URL of the schema (<code>ps://</code> for the class path)
   * @param namespace The namespace the root element must have (<code>null</code> for any)
   *
   * @return the errors, empty if the XML is valid
   *
   * @throws SAXException If the schema cannot be loaded
   * @throws IOException  If the XML or the schema cannot be read
   */
  public static List<String> validateXmlFileWithSchemaReturnErrors(String xml, String schema, String namespace) throws SAXException, IOException {
    return validateXmlFileWithSchemaReturnErrors(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), schema, namespace);
  }

  /**
   * @param xml       The XML to validate
   * @param schema    The path or URL of the schema (<code>ps://</code> for the class path)
   * @param namespace The namespace the root element must have (<code>null</code> for any)
   *
   * @return the errors, empty if the XML is valid
   *
   * @throws SAXException If the schema cannot be loaded
   * @throws IOException  If the XML or the schema cannot be read
   */
  public static List<String> validateXmlFileWithSchemaReturnErrors(InputStream xml, String schema, String namespace) throws SAXException, IOException {
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    Schema s = factory.newSchema(toSource(schema));
    javax.xml.validation.Validator validator = s.newValidator();
    validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    List<String> errors = new ArrayList<>();
    CollectingErrorHandler collector = new CollectingErrorHandler(errors);
    validator.setErrorHandler(collector);
    byte[] data = xml.readAllBytes();
    if (namespace != null) {
      String actual = rootNamespace(data);
      if (!namespace.equals(actual)) {
        errors.add("The root element must be in the namespace " + namespace + " but was in " + (actual == null || actual.isEmpty() ? "no namespace" : actual));
        return errors;
      }
    }
    try {
      validator.validate(new StreamSource(new ByteArrayInputStream(data)));
    } catch (SAXParseException ex) {
      if (!collector.reported(ex)) errors.add(toMessage(ex));
    }
    return errors;
  }

  /**
   * @return the errors joined with ", ", empty if the XML is valid
   *
   * @see #validateXmlFileWithSchemaReturnErrors(String, String, String)
   */
  public static String validateXmlFileWithSchema(String xml, String schema, String namespace) throws SAXException, IOException {
    return String.join(", ", validateXmlFileWithSchemaReturnErrors(xml, schema, namespace));
  }

  // Schematron
  // ---------------------------------------------------------------------------------------------

  /**
   * @param xml        The XML to validate
   * @param schematron The Schematron schema
   *
   * @return the failed assertions joined with ", ", empty if the XML is valid
   *
   * @throws SchematronException If the schema or the XML cannot be processed
   */
  public static String validateXmlFileWithSchematron(String xml, StreamSource schematron) throws SchematronException {
    SchematronResult result = new ValidatorFactory().newValidator(schematron).validate(new StreamSource(new StringReader(xml)));
    return String.join(", ", result.getFailedAssertions());
  }

  // private helpers
  // ---------------------------------------------------------------------------------------------

  private static Source toSource(String schema) throws IOException {
    if (schema.startsWith("ps://")) {
      String path = schema.substring("ps://".length());
      URL url = XMLHelpers.class.getResource(path.startsWith("/") ? path : "/" + path);
      if (url == null) throw new IOException("Schema not found on the class path: " + schema);
      return new StreamSource(url.openStream(), url.toExternalForm());
    }
    if (schema.contains("://")) return new StreamSource(schema);
    return new StreamSource(new File(schema));
  }

  private static String rootNamespace(byte[] xml) {
    final String[] ns = new String[1];
    try {
      XMLReader reader = safeXMLReader();
      reader.setContentHandler(new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
          ns[0] = uri;
          throw new SAXException("done");
        }
      });
      reader.parse(new InputSource(new ByteArrayInputStream(xml)));
    } catch (SAXException | IOException ex) {
      // stopped at the root element or not well-formed
    }
    return ns[0];
  }

  private static String toMessage(SAXParseException ex) {
    return "Line " + ex.getLineNumber() + ", column " + ex.getColumnNumber() + ": " + ex.getMessage();
  }

  /**
   * Collects warnings and errors; stops at fatal errors.
   */
  private static final class CollectingErrorHandler implements ErrorHandler {

    private final List<String> errors;

    private SAXParseException last;

    CollectingErrorHandler(List<String> errors) {
      this.errors = errors;
    }

    boolean reported(SAXParseException ex) {
      return ex == this.last;
    }

    @Override
    public void warning(SAXParseException ex) {
      this.errors.add(toMessage(ex));
      this.last = ex;
    }

    @Override
    public void error(SAXParseException ex) {
      this.errors.add(toMessage(ex));
      this.last = ex;
    }

    @Override
    public void fatalError(SAXParseException ex) throws SAXException {
      this.errors.add(toMessage(ex));
      this.last = ex;
      throw ex;
    }
  }

}
