/*
 * Wraps the servlet response for a generator: bytes go through an auto-gzip stream, and text
 * through a UTF-8 PrintWriter on top of it. A generator writes either XML through one XMLWriter or
 * typed output through one UniversalPrinter, both over that same printer. Asking for the other
 * kind once one exists throws IllegalStateException. isEmpty and isCompressed flush first so
 * pending characters count, and close flushes and finishes the stream.
 */
package com.obvavik.service;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.http.HttpAutoGzipOutputStream;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * HttpGeneratorResponse implementation.
 */
public final class HttpGeneratorResponse extends GeneratorResponseBase implements GeneratorResponse {

  private final transient HttpAutoGzipOutputStream auto;

  private final transient PrintWriter printer;

  private XMLWriter xml;

  private UniversalPrinter uni = null;

  private final OutputType _outputType;

  private final boolean _compressionAllowed;

  /**
   * Creates a new Response.
   *
   * @param res       The HTTP response
   * @param outputType The output type
   * @param compressionAllowed Whether compression is allowed
   *
   * @throws IOException If there was a problem retrieving the response output stream
   */
  public HttpGeneratorResponse(HttpServletResponse res, OutputType outputType, boolean compressionAllowed)
      throws IOException {
    this._outputType = outputType;
    this._compressionAllowed = compressionAllowed;
    this.auto = compressionAllowed? new HttpAutoGzipOutputStream(res) : new HttpAutoGzipOutputStream(res, -1);
    this.printer = new PrintWriter(new OutputStreamWriter(this.auto, StandardCharsets.UTF_8));
  }

  @Override
  public PrintWriter getPrinter() {
    return this.printer;
  }

  @Override
  public XMLWriter getXMLWriter() {
    if (this.uni != null)
      throw new IllegalStateException();
    if (this.xml == null) {
      // The XML writer is created once and reused, so repeated calls share its state.
      this.xml = new XMLWriterImpl(this.printer, false);
    }
    return this.xml;
  }

  @Override
  public UniversalPrinter getUniversalWriter() {
    if (this.xml != null)
      throw new IllegalStateException();
    if (this.uni == null) {
      // The printer's format follows the output type fixed at construction.
      this.uni = UniversalPrinter.newWriter(this.printer, this._outputType);
    }
    return this.uni;
  }

  /**
   * @return <code>true</code> iff the response is empty.
   */
  public boolean isEmpty() {
    // Flushing first pushes characters still buffered in the PrintWriter into the stream, so
    // output written so far is counted.
    this.printer.flush();
    return this.auto.size() == 0;
  }

  /**
   * @return <code>true</code> iff the response is compressed.
   */
  protected boolean isCompressed() {
    this.printer.flush();
    return this.auto.isCompressed();
  }

  public void close() throws IOException {
    this.printer.flush();
    // The printer is flushed but not closed; the stream itself is ended by finish.
    this.auto.finish();
  }
}
