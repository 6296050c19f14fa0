package com.obvavik.publisher.utils;

import com.obvavik.publisher.exceptions.AlreadyRunningException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Utility methods to write XML responses for the publishing servlet.
 */
public final class ServletUtils {

  // private constructor as it is a util class
  private ServletUtils() {}

  /**
   * Writes an error to the specified writer.
   *
   * @param processid   Process identifier
   * @param error       Error title
   * @param msg         Error message
   * @param properties  Publication properties
   * @param out         Where to write the XML response
   *
   * @throws IOException Thrown if there is a problem while writing the response.
   */
  public static void writeError(String processid, String error, String msg, Map<String, String> properties, Writer out) throws IOException {
    writeError(processid, error, msg, properties, null, out);
  }

  /**
   * Writes an error to the specified writer.
   *
   * @param processid   Process identifier
   * @param error       Error title
   * @param msg         Error message
   * @param properties  Publication properties, may be null
   * @param t           The exception that was thrown.
   * @param out         Where to write the XML response
   *
   * @throws IOException Thrown if there is a problem while writing the response.
   */
  public static void writeError(String processid, String error, String msg, Map<String, String> properties, Throwable t, Writer out) throws IOException {
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("check", true);
    xml.openElement("publish", true);
      xml.attribute("id", processid);
      xml.element("title", error);
      xml.openElement("parameters");
      if (properties != null) {
        for (String prop : properties.keySet()) {
          xml.element(prop, properties.get(prop).toString());
        }
      }
      xml.closeElement();
      xml.element("status", "error");
      xml.openElement("message");
        xml.attribute("type", "error");
        xml.writeText(msg);
      xml.closeElement();
      xml.openElement("message");
        xml.attribute("type", "fail");
        xml.writeText("Action did not run.");
      xml.closeElement();
      if (t != null) {
        StringWriter stacktrace = new StringWriter();
        t.printStackTrace(new PrintWriter(stacktrace));
        xml.element("stacktrace", stacktrace.toString());
        stacktrace.close();
      }
    xml.closeElement();
    xml.closeElement();
  }

  /**
   * Indicates that there is already a task running for the same task.
   *
   * @param processid   Process identifier
   * @param ex          Exception wit other job details
   * @param properties  Publication properties
   * @param out         Where to write the XML response.
   *
   * @throws IOException Thrown if there is a problem while writing the response.
   */
  public static void alreadyRunning(String processid, AlreadyRunningException ex, Map<String, String> properties, Writer out) throws IOException {
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("root", true);
    xml.openElement("publish", true);
      xml.attribute("id", processid);
      xml.element("title", "Publishing Already Running");
      xml.openElement("parameters");
      for (String prop : properties.keySet()) {
        xml.element(prop, properties.get(prop).toString());
      }
      xml.closeElement();
      xml.element("status", "error");
      xml.openElement("message");
        xml.attribute("type", "info");
        xml.openElement("other-job");
          xml.attribute("id", ex.getJobID());
          xml.attribute("status", ex.getStatus());
          xml.attribute("message", ex.getMessage());
        xml.closeElement();
      xml.closeElement();
      xml.openElement("message");
        xml.attribute("type", "error");
        xml.writeText("A publishing action is already running on this object, please try again in a few minutes.");
      xml.closeElement();
      xml.openElement("message");
        xml.attribute("type", "fail");
        xml.writeText("Action did not run.");
      xml.closeElement();
    xml.closeElement();
    xml.closeElement();
  }

}
