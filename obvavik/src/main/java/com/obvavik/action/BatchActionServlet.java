/*
 * Handles a batch request over HTTP by reading the "object", "action" and comma-separated "ids"
 * parameters, building the matching ActionProcessor and streaming an XML report to the response,
 * with GET treated exactly like POST. All parameters are checked before any output is written. A
 * missing parameter ends the request at that point, while a non-numeric ID or an unknown object or
 * action sends an HTTP error. Once processing starts, a root element wraps the echoed request
 * values and the processor's output, and an ActionException becomes an error element inside that
 * root rather than an HTTP status.
 */
package com.obvavik.action;

import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.DBObject;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * The batch servlet that processes an array of IDs according the action and object.
 */
public final class BatchActionServlet extends HttpServlet {

  /**
   * As per interface specification.
   */
  private static final long serialVersionUID = -8012064324138955740L;

  /**
   * Handles POST requests.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    // Unless on Servlet API 2.2, make sure the request parameters are decoded as UTF-8
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // The encoding has to be set before the first parameter is read, or the container decodes
      // the parameters with its own default.
      req.setCharacterEncoding("UTF-8");
    }

    // Get parameters
    WebRequest wreq = new WebRequest(req, res);
    String object = wreq.getParameter("object", true);
    if (object == null) return;
    String action = wreq.getParameter("action", true);
    if (action == null) return;
    String idsAsString = wreq.getParameter("ids", true);
    if (idsAsString == null) return;

    // For example, "12,34" yields two IDs, while "12,x" rejects the whole request with 400 before
    // any ID is processed.
    String[] idsStr = Strings.split(idsAsString, ',');
    Long[] ids = new Long[idsStr.length];
    for (int i = 0; i < ids.length; i++) {
      try {
        ids[i] = Long.parseLong(idsStr[i]);
      } catch (NumberFormatException ex) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid ID parameter: "+idsStr[i]);
        return;
      }
    }

    // Create processor
    ActionProcessor<? extends DBObject> processor = createProcessor(req, res, action, object);
    // A null processor means createProcessor has already sent the HTTP error.
    if (processor == null) return;

    // Encoding and content type are set before getWriter so that the writer encodes as UTF-8.
    res.setCharacterEncoding("utf-8");
    res.setContentType("text/xml");

    PrintWriter out = res.getWriter();
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("root", true);
    xml.element("object", object);
    xml.element("action", action);
    xml.element("ids", idsAsString);

    try {
      processor.execute(ids, xml);
    } catch (ActionException ex) {
      ActionUtils.xmlError(xml, "Unknown error.", ex);
    } finally {
      xml.closeElement();
      xml.flush();
    }
  }

  /**
   * An unknown action name makes the enum lookup in createAction throw IllegalArgumentException,
   * giving 400, and an ActionException gives 500. An object other than "uri" or "xlink" falls
   * through to the final 400, so object=uri with action=foo gets "Invalid action parameter".
   */
  private ActionProcessor<? extends DBObject> createProcessor(HttpServletRequest req, HttpServletResponse res, String action, String object)
      throws IOException {
    try {
      if ("uri".equals(object))
        return new URIActionProcessor(req, res, action);
      if ("xlink".equals(object))
        return new XLinkActionProcessor(req, res, action);

    } catch (IllegalArgumentException ex) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid action parameter '"+action+"' for object "+object);
      return null;
    } catch (ActionException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error when creating XLink Action Processor: "+ex.getMessage());
      return null;
    }
    res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid object parameter '"+object+"', currently, only 'uri' and 'xlink' are supported.");
    return null;
  }

  /**
   * Handles GET requests.
   *
   * @see #doPost(HttpServletRequest, HttpServletResponse) handles the request.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doPost(req, resp);
  }

}
