// Stand-in for the outside library org.obvavik.schematron (class SchematronException), written from its callers.
package org.obvavik.schematron;

/**
 * Thrown when a Schematron schema cannot be compiled or a document cannot be validated.
 */
public class SchematronException extends Exception {

  private static final long serialVersionUID = 1L;

  public SchematronException(String message, Throwable cause) {
    super(message, cause);
  }

}
