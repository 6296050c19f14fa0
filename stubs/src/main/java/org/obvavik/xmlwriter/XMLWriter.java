// Stand-in for the outside library org.obvavik.xmlwriter (interface XMLWriter), written from its callers.
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * Writes XML one element, attribute or text at a time; attributes go straight after their element is opened.
 */
public interface XMLWriter {

  /** Declares the XML version and encoding; call first. */
  void xmlDecl() throws IOException;

  /** Sets the characters of one indentation level; indents the output. */
  void setIndentChars(String chars);

  /** Opens an element that will have text content only. */
  void openElement(String name);

  /** Opens an element; <code>children</code> says whether it will hold other elements (for indenting). */
  void openElement(String name, boolean children);

  /** Opens an element in the namespace <code>uri</code> (<code>null</code> for none). */
  void openElement(String uri, String name, boolean children) throws IOException;

  /** Closes the last element opened. */
  void closeElement() throws IOException;

  /** Writes an element with the given text. */
  void element(String name, String text);

  /** Writes an element without content. */
  void emptyElement(String name) throws IOException;

  /** Adds an attribute to the element just opened. */
  void attribute(String name, String value) throws IOException;

  /** Adds an attribute with a number value to the element just opened. */
  void attribute(String name, int value);

  /** Adds an attribute in the namespace <code>uri</code> (<code>null</code> for none). */
  void attribute(String uri, String name, String value);

  /** Maps a prefix to a namespace URI, declared on the next element opened. */
  void setPrefixMapping(String uri, String prefix);

  /** Writes escaped text. */
  void writeText(String text) throws IOException;

  /** Writes escaped text. */
  void writeText(char[] text, int off, int len) throws IOException;

  /** Writes one escaped character. */
  void writeText(char c);

  /** Writes XML as it is, unescaped. */
  void writeXML(String xml) throws IOException;

  /** Writes XML as it is, unescaped. */
  void writeXML(char[] xml, int off, int len) throws IOException;

  /** Writes a comment. */
  void writeComment(String comment);

  /** Writes a processing instruction. */
  void writePI(String target, String data) throws IOException;

  /** Writes out what is buffered and flushes the underlying writer. */
  void flush() throws IOException;

  /** Flushes and closes the underlying writer. */
  void close();

}
