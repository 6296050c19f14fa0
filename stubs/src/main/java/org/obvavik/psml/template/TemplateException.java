// Stand-in for the outside library org.obvavik.psml (class TemplateException), written from its callers.
package org.obvavik.psml.template;

/**
 * Thrown when a template cannot be parsed or processed.
 */
public class TemplateException extends Exception {

  private static final long serialVersionUID = 1L;

  public TemplateException(String message) {
    super(message);
  }

  public TemplateException(String message, Throwable cause) {
    super(message, cause);
  }

}
