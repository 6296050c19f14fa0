/*
 * Writes an XML description of a failed request for an error page, reading the attributes the
 * servlet container sets when it dispatches to an error handler. The process method gathers the
 * status, message, URI, servlet name and exception, and logs the exception. It then writes one
 * element per field and appends the stack trace. For a collecting exception, it also writes each
 * collected error with its level and, for XML parse errors, the line, column and location.
 */
package com.obvavik.layout.ui;

import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.util.CollectedError;
import com.obvavik.common.util.CollectingException;
import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.content.ContentGenerator;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.servlet.ErrorHandlerServlet;
import org.obvavik.berlioz.servlet.HttpContentRequest;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXParseException;

/**
 * Formats information about the error.
 *
 * <p>TODO: compute if running in debug or not.
 *
 * @see ErrorHandlerServlet
 */
public class GetErrorDetails implements ContentGenerator {

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws IOException {

    // The cast sits outside the try block, so a request of another type raises its
    // ClassCastException directly.
    HttpServletRequest request = ((HttpContentRequest)req).getHttpRequest();
    try {
      // Each cast fails with ClassCastException if an attribute holds a different type, and the
      // catch below rethrows that as an unforeseen exception.
      Integer   status    = (Integer)req.getAttribute(RequestDispatcher.ERROR_STATUS_CODE);
      String    message   = (String)req.getAttribute(RequestDispatcher.ERROR_MESSAGE);
      String    uri       = (String)req.getAttribute(RequestDispatcher.ERROR_REQUEST_URI);
      String    servlet   = (String)req.getAttribute(RequestDispatcher.ERROR_SERVLET_NAME);
      Throwable error     = (Throwable)req.getAttribute(RequestDispatcher.ERROR_EXCEPTION);

      // Wrapped error?
      if (error == null) {
        // Falls back to an exception stored under this custom attribute when the standard one is
        // absent.
        error = (Throwable)req.getAttribute("com.obvavik.error.exception");
      }

      // Interesting case where we can be used as a filter around any servlet not handling its own error
      if (uri == null) uri = request.getRequestURI();

      // Report the exception
      if (error != null) {
        // Logged under the error handler servlet's logger, so these reports sit with that
        // servlet's output.
        LoggerFactory.getLogger(ErrorHandlerServlet.class).error("Error caught by handler", error);
      }

      // A missing status is reported as 200, which happens when the code runs outside an error
      // dispatch.
      xml.element("http-code",   status != null ? status.toString() : "200");
      xml.element("http-method", request.getMethod());
      xml.element("message",     message);
      xml.element("request-uri", uri);
      xml.element("servlet",     servlet != null ? servlet : "");
      xml.element("datetime",    ISO8601.now());
      // Missing host and user-agent headers still produce elements, left empty.
      xml.element("host",        Objects.toString(request.getHeader("host"), ""));
      xml.element("user-agent",  Objects.toString(request.getHeader("user-agent"), ""));

      // Send referer if defined
      String referer = request.getHeader("referer");
      // Unlike host, the referer element is left out entirely when the header is absent.
      if (referer != null) xml.element("referer", referer);

      // For now out entire stack trace
      writeStackTrace(xml, error);
      // Both helpers write nothing when no error was found.
      writeCollectedErrors(xml, error);

    } catch (ClassCastException ex) {
      // Wraps a cast failure from an unexpected attribute type in an unchecked exception.
      throw new UnforeseenException(ex);
    }
  }

  /**
   * Writes the stack trace
   * @param xml The writer
   * @param error The error
   * @throws IOException Any writing error.
   */
  private void writeStackTrace(XMLWriter xml, @Nullable Throwable error) throws IOException {
    if (error != null) {
      xml.openElement("stacktrace");
      String stacktrace = WebUtilities.getStackTrace(error, true);
      xml.writeText(stacktrace);
      xml.closeElement();
    }
  }

  /**
   * Only a CollectingException produces output; a null error fails the instanceof test and nothing
   * is written. Each collected error becomes an error element carrying its level and message.
   */
  private void writeCollectedErrors(XMLWriter xml, @Nullable Throwable error) throws IOException {
    if (error instanceof CollectingException) {
      List<CollectedError<Exception>> collected = ((CollectingException)error).collected();
      xml.openElement("collected-errors");
      for (CollectedError<?> c : collected) {
        CollectedError.Level level = c.level();
        Exception exception = c.error();
        xml.openElement("error", true);
        xml.attribute("level", level.toString());

        // Write location for XML
        if (exception instanceof SAXParseException) {
          SAXParseException spe = (SAXParseException)exception;
          String systemId = Objects.toString(spe.getSystemId(), "");

          if (systemId.contains("WEB-INF")) {
            // Keeps only what follows the marker, 7 being the length of "WEB-INF". For example,
            // "file:/app/WEB-INF/xml/a.xml" becomes "/xml/a.xml".
            systemId = systemId.substring(systemId.indexOf("WEB-INF") + 7);
          }

          // The parser reports -1 for a line or column it does not know, and that value is written
          // as is.
          xml.attribute("line", Integer.toString(spe.getLineNumber()));
          xml.attribute("column", Integer.toString(spe.getColumnNumber()));
          xml.attribute("location", systemId);
        }

        xml.element("message", exception.getMessage());
        xml.closeElement();
      }
      xml.closeElement();
    }
  }

}
