package com.obvavik.base.generator;

import com.obvavik.base.serial.UniversalPrinter;

import java.io.PrintWriter;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The response of a generator: its status, an optional error and the output, written through one
 * of the writers.
 */
public interface GeneratorResponse {

  /**
   * @return a writer for raw text output
   */
  PrintWriter getPrinter();

  /**
   * @return an XML writer for the output
   */
  XMLWriter getXMLWriter();

  /**
   * @return a printer writing objects in the requested output type (XML, JSON, CSV)
   */
  UniversalPrinter getUniversalWriter();

  /**
   * @param status  The status
   * @param message The error message
   */
  void setError(GeneratorStatus status, String message);

  /**
   * @param status The status
   * @param id     The error ID, its message is used
   */
  void setError(GeneratorStatus status, ErrorID id);

  /**
   * @param status  The status
   * @param id      The error ID
   * @param message The error message
   */
  void setError(GeneratorStatus status, ErrorID id, String message);

  /**
   * @param status The status of the response
   */
  void setStatus(GeneratorStatus status);

  /**
   * @return the status of the response
   */
  GeneratorStatus getStatus();

  /**
   * @param etag The entity tag of the content
   */
  void setETag(String etag);

}
