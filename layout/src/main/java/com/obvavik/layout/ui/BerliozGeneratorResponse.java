package com.obvavik.layout.ui;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A response writing to an {@code XMLWriter} for compatibility with
 * Berlioz XML packages.
 *
 */
public class BerliozGeneratorResponse extends GeneratorResponseBase implements GeneratorResponse {

  /**
   * The XML writer receiving the output.
   */
  private final org.obvavik.xmlwriter.XMLWriter xml;

  /**
   * The universal writer.
   */
  private @Nullable UniversalPrinter uni = null;


  /**
   * A new response generator.
   *
   * @param xml The XML writer receiving the output
   */
  public BerliozGeneratorResponse(org.obvavik.xmlwriter.XMLWriter xml) {
    this.xml = xml;
  }

  @Override
  public java.io.PrintWriter getPrinter() {
    // Text written to the printer is passed as raw XML to the writer, not escaped.
    return new PrintWriter(new WriterToXML(this.xml));
  }

  @Override
  public XMLWriter getXMLWriter() {
    return this.xml;
  }

  @Override
  public UniversalPrinter getUniversalWriter() {
    if (this.uni == null) {
      // Created lazily and reused for all later calls.
      this.uni = new UniversalPrinter(new XMLOutputPrinter(this.xml));
    }
    return this.uni;
  }

  private static final class WriterToXML extends Writer {

    /**
     * The XML Writer
     */
    private final XMLWriter xml;

    /**
     * Creates a new Xml writer.
     * @param xml The XML writer to write to
     */
    WriterToXML(XMLWriter xml) {
      this.xml = xml;
    }

    @Override
    public void write(char[] buffer, int off, int len) throws IOException {
      // Characters are written as markup, so callers must provide well-formed XML.
      this.xml.writeXML(buffer, off, len);
    }

    @Override
    public void flush() throws IOException {
      this.xml.flush();
    }

    @Override
    public void close() throws IOException {
      // Closing only flushes and leaves the underlying XML writer open for further use.
      this.xml.flush();
    }

  }

}
