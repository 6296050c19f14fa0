package com.obvavik.action;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.DBObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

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

  /**
   * Creates the processor for the "object" and "action" parameters of a generator request; the
   * actions read the request's parameters, and its group unless a "group" parameter is given.
   *
   * @return the processor or <code>null</code> when the error has been set on the response.
   */
  public static ActionProcessor<? extends DBObject> createProcessor(GeneratorRequest req, GeneratorResponse res) {
    String object = req.getParameter(StandardParameters.object);
    String action = req.getParameter(StandardParameters.action);
    ActionProcessor<? extends DBObject> processor;
    try {
      if ("uri".equals(object))
        processor = new URIActionProcessor(req.getHttpServletRequest(), null, action);
      else if ("xlink".equals(object))
        processor = new XLinkActionProcessor(req.getHttpServletRequest(), null, action);
      else {
        res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.INVALID_PARAMETER, "Invalid object parameter '"+object+"', only 'uri' and 'xlink' are supported.");
        return null;
      }
    } catch (IllegalArgumentException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.INVALID_PARAMETER, "Invalid action parameter '"+action+"' for object "+object);
      return null;
    } catch (ActionException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.EXCEPTION_CAUGHT, "Error when creating action processor: "+ex.getMessage());
      return null;
    }
    processor._parameters = new HashMap<>(req.getParameters());
    if (req.getGroup() != null) processor._parameters.putIfAbsent("group", req.getGroup().getName());
    return processor;
  }

}
