// Stand-in for the outside library org.obvavik.xmlwriter: the writing shared by XMLWriterImpl, XMLWriterNSImpl
// and XMLStringWriter, written from the callers.
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Builds the XML in a buffer which each method writes out to the underlying writer (if any; the methods declared
 * without <code>IOException</code> throw an <code>UncheckedIOException</code>); the start tag of the element last
 * opened stays open for attributes until something else is written.
 */
abstract class XMLWriterBase implements XMLWriter {

  private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

  /** An open element and the namespaces (prefix to URI) declared on it. */
  private static final class Frame {
    String qname;
    final boolean children;
    final Map<String, String> namespaces = new LinkedHashMap<>();
    Frame(String qname, boolean children) {
      this.qname = qname;
      this.children = children;
    }
  }

  protected final StringBuilder buf = new StringBuilder();

  private final @Nullable Writer out;

  private final boolean namespaceAware;

  private @Nullable String indentChars;

  private final Deque<Frame> stack = new ArrayDeque<>();

  /** Whether the start tag of the top element is not yet ended with '&gt;'. */
  private boolean tagOpen = false;

  /** Mappings (URI to prefix) to declare on the next element. */
  private final Map<String, String> pending = new LinkedHashMap<>();

  private int generated = 0;

  XMLWriterBase(@Nullable Writer out, boolean indent, boolean namespaceAware) {
    this.out = out;
    this.indentChars = indent ? "  " : null;
    this.namespaceAware = namespaceAware;
  }

  // Writing to the underlying writer ---------------------------------------------------------------------

  private void drain() throws IOException {
    if (this.out != null && this.buf.length() > 0) {
      this.out.write(this.buf.toString());
      this.buf.setLength(0);
    }
  }

  /** Writes out the buffer from the methods declared without <code>IOException</code>. */
  private void drainUnchecked() {
    try {
      drain();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  @Override
  public void flush() throws IOException {
    drain();
    if (this.out != null) this.out.flush();
  }

  @Override
  public void close() {
    try {
      endTag(false);
      flush();
      if (this.out != null) this.out.close();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  // Operations on the buffer (used as they are by XMLStringWriter) -----------------------------------------------

  @Override
  public void setIndentChars(String chars) {
    this.indentChars = chars;
  }

  void doXmlDecl() {
    this.buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    if (this.indentChars != null) this.buf.append('\n');
  }

  /** Ends an open start tag with '&gt;' (or '/&gt;' when <code>empty</code>). */
  private void endTag(boolean empty) {
    if (!this.tagOpen) return;
    this.tagOpen = false;
    this.buf.append(empty ? "/>" : ">");
    if (!empty && this.indentChars != null && this.stack.peek().children) this.buf.append('\n');
  }

  private boolean indenting() {
    return this.indentChars != null && (this.stack.isEmpty() || this.stack.peek().children);
  }

  private void indent(int depth) {
    for (int i = 0; i < depth; i++) this.buf.append(this.indentChars);
  }

  @Override
  public void openElement(String name) {
    openElement(name, false);
  }

  @Override
  public void openElement(String name, boolean children) {
    doOpenElement(false, null, name, children);
    drainUnchecked();
  }

  /**
   * @param qualified whether <code>uri</code> (<code>null</code> for no namespace) applies, or the name is as given
   */
  void doOpenElement(boolean qualified, @Nullable String uri, String name, boolean children) {
    endTag(false);
    if (indenting()) indent(this.stack.size());
    Frame frame = new Frame(name, children);
    if (this.namespaceAware) {
      String def = namespaceOf("");
      this.stack.push(frame);
      for (Map.Entry<String, String> m : this.pending.entrySet()) {
        frame.namespaces.put(m.getValue(), m.getKey());
      }
      if (!qualified) {
        // the name is written as given
      } else if (uri == null || uri.isEmpty()) {
        if (def != null && !def.isEmpty() || !frame.namespaces.getOrDefault("", "").isEmpty()) frame.namespaces.put("", "");
      } else {
        String prefix = prefixOf(uri);
        if (prefix == null) frame.namespaces.put("", uri);
        else if (!prefix.isEmpty()) frame.qname = prefix + ':' + name;
      }
    } else {
      this.stack.push(frame);
    }
    this.buf.append('<').append(frame.qname);
    for (Map.Entry<String, String> ns : frame.namespaces.entrySet()) {
      writeAttribute(ns.getKey().isEmpty() ? "xmlns" : "xmlns:" + ns.getKey(), ns.getValue());
    }
    this.pending.clear();
    this.tagOpen = true;
  }

  /** The URI a prefix is bound to in scope, or <code>null</code>. */
  private @Nullable String namespaceOf(String prefix) {
    for (Frame f : this.stack) {
      String uri = f.namespaces.get(prefix);
      if (uri != null) return uri;
    }
    return "xml".equals(prefix) ? XML_NS : null;
  }

  /** The prefix bound to a URI in scope, or <code>null</code>. */
  private @Nullable String prefixOf(String uri) {
    if (XML_NS.equals(uri)) return "xml";
    for (Frame f : this.stack) {
      for (Map.Entry<String, String> ns : f.namespaces.entrySet()) {
        if (ns.getValue().equals(uri) && uri.equals(namespaceOf(ns.getKey()))) return ns.getKey();
      }
    }
    return null;
  }

  void doCloseElement() {
    Frame frame = this.stack.peek();
    if (frame == null) throw new IllegalStateException("No element to close");
    if (this.tagOpen) {
      endTag(true);
    } else {
      if (this.indentChars != null && frame.children) indent(this.stack.size() - 1);
      this.buf.append("</").append(frame.qname).append('>');
    }
    this.stack.pop();
    if (indenting()) this.buf.append('\n');
  }

  @Override
  public void element(String name, String text) {
    openElement(name, false);
    doWriteText(text);
    doCloseElement();
    drainUnchecked();
  }

  void doAttribute(String name, String value) {
    if (!this.tagOpen) throw new IllegalStateException("Attribute '" + name + "' must follow an open element");
    writeAttribute(name, value);
  }

  private void writeAttribute(String name, String value) {
    this.buf.append(' ').append(name).append("=\"");
    if (value != null) XML.escape(value, 0, value.length(), true, this.buf);
    this.buf.append('"');
  }

  @Override
  public void attribute(String name, int value) {
    doAttribute(name, Integer.toString(value));
    drainUnchecked();
  }

  @Override
  public void attribute(@Nullable String uri, String name, String value) {
    if (!this.namespaceAware || uri == null || uri.isEmpty()) {
      doAttribute(name, value);
    } else {
      String prefix = prefixOf(uri);
      if (prefix == null || prefix.isEmpty()) {
        do {
          prefix = "ns" + this.generated++;
        } while (namespaceOf(prefix) != null);
        doAttribute("xmlns:" + prefix, uri);
        this.stack.peek().namespaces.put(prefix, uri);
      }
      doAttribute(prefix + ':' + name, value);
    }
    drainUnchecked();
  }

  @Override
  public void setPrefixMapping(String uri, String prefix) {
    if (this.namespaceAware) this.pending.put(uri, prefix == null ? "" : prefix);
  }

  void doWriteText(@Nullable CharSequence text) {
    endTag(false);
    if (text != null) XML.escape(text, 0, text.length(), false, this.buf);
  }

  @Override
  public void writeText(char c) {
    doWriteText(String.valueOf(c));
    drainUnchecked();
  }

  void doWriteXML(@Nullable CharSequence xml) {
    endTag(false);
    if (xml != null) this.buf.append(xml);
  }

  @Override
  public void writeComment(String comment) {
    endTag(false);
    if (indenting()) indent(this.stack.size());
    this.buf.append("<!--").append(comment.replace("--", "- -")).append(comment.endsWith("-") ? " -->" : "-->");
    if (indenting()) this.buf.append('\n');
    drainUnchecked();
  }

  void doWritePI(String target, @Nullable String data) {
    endTag(false);
    this.buf.append("<?").append(target);
    if (data != null && !data.isEmpty()) this.buf.append(' ').append(data.replace("?>", "? >"));
    this.buf.append("?>");
  }

  // Operations declared with IOException ------------------------------------------------------

  @Override
  public void xmlDecl() throws IOException {
    doXmlDecl();
    drain();
  }

  @Override
  public void openElement(@Nullable String uri, String name, boolean children) throws IOException {
    doOpenElement(true, uri, name, children);
    drainUnchecked();
  }

  @Override
  public void closeElement() throws IOException {
    doCloseElement();
    drain();
  }

  @Override
  public void emptyElement(String name) throws IOException {
    openElement(name, false);
    closeElement();
  }

  @Override
  public void attribute(String name, String value) throws IOException {
    doAttribute(name, value);
    drainUnchecked();
  }

  @Override
  public void writeText(String text) throws IOException {
    doWriteText(text);
    drain();
  }

  @Override
  public void writeText(char[] text, int off, int len) throws IOException {
    doWriteText(new String(text, off, len));
    drain();
  }

  @Override
  public void writeXML(String xml) throws IOException {
    doWriteXML(xml);
    drain();
  }

  @Override
  public void writeXML(char[] xml, int off, int len) throws IOException {
    doWriteXML(new String(xml, off, len));
    drain();
  }

  @Override
  public void writePI(String target, String data) throws IOException {
    doWritePI(target, data);
    drain();
  }

}
