/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.servlet;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * An error page: reports the error the container passes in the request attributes as XML.
 */
public class ErrorHandlerServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    Object status = req.getAttribute(RequestDispatcher.ERROR_STATUS_CODE);
    res.setStatus(status instanceof Integer ? (Integer) status : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    res.setContentType("application/xml;charset=utf-8");
    XMLWriter xml = new XMLWriterImpl(res.getWriter());
    xml.openElement("error", true);
    xml.element("http-code", Objects.toString(status, "500"));
    xml.element("message", Objects.toString(req.getAttribute(RequestDispatcher.ERROR_MESSAGE), ""));
    xml.element("request-uri", Objects.toString(req.getAttribute(RequestDispatcher.ERROR_REQUEST_URI), req.getRequestURI()));
    xml.closeElement();
    xml.flush();
  }

}
