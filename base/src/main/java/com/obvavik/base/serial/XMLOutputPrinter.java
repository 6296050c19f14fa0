package com.obvavik.base.serial;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Prints objects as XML: objects are elements, fields are attributes (or elements or text with a
 * {@link OutputPrinter.FieldOption}), collections are wrapping elements (none with
 * {@link OutputPrinter.CollectionOption#JSON_ONLY}).
 */
public final class XMLOutputPrinter implements OutputPrinter {

  private final XMLWriter xml;

  /**
   * The writer when this printer created the XML writer.
   */
  private final Writer writer;

  /**
   * Whether each open collection has an element.
   */
  private final Deque<Boolean> collections = new ArrayDeque<>();

  /**
   * @param xml The XML writer to print to
   */
  public XMLOutputPrinter(XMLWriter xml) {
    this.xml = xml;
    this.writer = null;
  }

  /**
   * @param writer The writer to print XML to
   */
  public XMLOutputPrinter(Writer writer) {
    this.writer = writer;
    this.xml = new XMLWriterImpl(writer);
  }

  /**
   * Prints to a string returned by {@link #toString()}.
   */
  public XMLOutputPrinter() {
    this(new StringWriter());
  }

  @Override
  public void startObject(String name) {
    run(() -> this.xml.openElement(name, true));
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    startObject(name);
  }

  @Override
  public void endObject() {
    run(() -> this.xml.closeElement());
  }

  @Override
  public void startCollection(String name) {
    this.collections.push(Boolean.TRUE);
    run(() -> this.xml.openElement(name, true));
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    if (option == CollectionOption.JSON_ONLY) {
      this.collections.push(Boolean.FALSE);
    } else {
      startCollection(name);
    }
  }

  @Override
  public void endCollection() {
    if (this.collections.pop()) {
      run(() -> this.xml.closeElement());
    }
  }

  @Override
  public void field(String name, String value) {
    if (value != null) run(() -> this.xml.attribute(name, value));
  }

  @Override
  public void field(String name, String value, FieldOption option) {
    if (value == null) return;
    if (option == FieldOption.XML_ELEMENT) run(() -> this.xml.element(name, value));
    else if (option == FieldOption.XML_TEXT) run(() -> this.xml.writeText(value));
    else if (option == FieldOption.XML_COPY) run(() -> this.xml.writeXML(value));
    else field(name, value);
  }

  @Override
  public void field(String name, Object value, FieldOption option) {
    if (value != null) field(name, value.toString(), option);
  }

  @Override
  public void field(String name, boolean value) {
    field(name, Boolean.toString(value));
  }

  @Override
  public void field(String name, int value) {
    field(name, Integer.toString(value));
  }

  @Override
  public void field(String name, long value) {
    field(name, Long.toString(value));
  }

  /**
   * The values are printed as a comma-separated list.
   */
  @Override
  public void field(String name, String[] values) {
    if (values != null) field(name, String.join(",", values));
  }

  /**
   * Flushes the XML writer.
   */
  public void flush() {
    run(() -> this.xml.flush());
  }

  /**
   * @return the XML printed so far when this printer writes to a string or writer it owns
   */
  @Override
  public String toString() {
    if (this.writer == null) return super.toString();
    flush();
    return this.writer.toString();
  }

  /**
   * An XML writer call.
   */
  private interface XMLCall {
    void run() throws IOException;
  }

  private static void run(XMLCall call) {
    try {
      call.run();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

}
