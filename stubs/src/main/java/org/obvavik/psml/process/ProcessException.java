// Stand-in for the outside library org.obvavik.psml (class ProcessException), written from its callers.
package org.obvavik.psml.process;

/**
 * Thrown when PSML cannot be processed.
 */
public class ProcessException extends Exception {

  private static final long serialVersionUID = 1L;

  public ProcessException(String message, Throwable cause) {
    super(message, cause);
  }

}
