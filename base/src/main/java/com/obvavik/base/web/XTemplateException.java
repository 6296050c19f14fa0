package com.obvavik.base.web;

/**
 * Raised when an XTemplate cannot be rendered (the XSLT cannot be loaded or fails).
 */
public class XTemplateException extends Exception {

  private static final long serialVersionUID = 6381927410520438163L;

  public XTemplateException(String message, Throwable cause) {
    super(message, cause);
  }

}
