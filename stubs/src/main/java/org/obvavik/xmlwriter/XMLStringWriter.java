// Stand-in for the outside library org.obvavik.xmlwriter (class XMLStringWriter), written from its callers.
package org.obvavik.xmlwriter;

/**
 * An XML writer building a string (see {@link #toString()}); it throws no <code>IOException</code>.
 */
public class XMLStringWriter extends XMLWriterBase {

  public XMLStringWriter(XML.NamespaceAware namespaceAware) {
    this(namespaceAware, false);
  }

  /**
   * @param indent whether to indent the output
   */
  public XMLStringWriter(XML.NamespaceAware namespaceAware, boolean indent) {
    super(null, indent, namespaceAware == XML.NamespaceAware.Yes);
  }

  @Override
  public void xmlDecl() {
    doXmlDecl();
  }

  @Override
  public void openElement(String uri, String name, boolean children) {
    doOpenElement(true, uri, name, children);
  }

  @Override
  public void closeElement() {
    doCloseElement();
  }

  @Override
  public void emptyElement(String name) {
    doOpenElement(false, null, name, false);
    doCloseElement();
  }

  @Override
  public void attribute(String name, String value) {
    doAttribute(name, value);
  }

  @Override
  public void writeText(String text) {
    doWriteText(text);
  }

  @Override
  public void writeText(char[] text, int off, int len) {
    doWriteText(new String(text, off, len));
  }

  @Override
  public void writeXML(String xml) {
    doWriteXML(xml);
  }

  @Override
  public void writeXML(char[] xml, int off, int len) {
    doWriteXML(new String(xml, off, len));
  }

  @Override
  public void writePI(String target, String data) {
    doWritePI(target, data);
  }

  @Override
  public void flush() {
    // nothing to write out: the XML is in the buffer
  }

  /**
   * @return the XML written so far
   */
  @Override
  public String toString() {
    return this.buf.toString();
  }

}
