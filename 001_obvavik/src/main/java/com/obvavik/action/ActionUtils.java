package com.obvavik.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A set of simple utilities for the actions.
 *
 */
public final class ActionUtils {

  /**
   * Prevents creation of a utility class instance.
   */
  private ActionUtils() {
    // nothing to do
  }

  /**
   * Same as the four-argument form with no title.
   */
  public static void xmlError(XMLWriter xml, String message, Throwable ex) throws IOException {
    xmlError(xml, null, message, ex);
  }

  /**
   * Same as the four-argument form with no stack trace.
   */
  public static void xmlError(XMLWriter xml, String title, String message) throws IOException {
    xmlError(xml, title, message, null);
  }

  /**
   * Writes sibling elements only, so the caller must have an enclosing element open. The stack
   * trace is added only when an exception is given.
   */
  public static void xmlError(XMLWriter xml, String title, String message, Throwable e) throws IOException {
    xml.element("status", "error");
    if (title != null) xml.element("title", title);
    xml.element("message", message);
    if (e != null) {
      // Add the exception's stacktrace
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      xml.element("stacktrace", sw.toString());
    }
  }
}
