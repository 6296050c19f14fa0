package com.obvavik.layout.ui;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.GeneratorErrors;
import com.obvavik.layout.utils.UIXMLUtils;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.ContentGenerator;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.content.ContentStatus;
import org.obvavik.berlioz.servlet.HttpContentRequest;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An adaptor that allows Servlets to be used as a generator in the user interface.
 */
public class ServletAdaptor implements ContentGenerator {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ServletAdaptor.class);

  /**
   * Publication ID parameter.
   */
  private static final String PUBID = "publicationid";

  /**
   * Writes the servlet output into the Berlioz XML. A missing servlet yields an error element with
   * status NOT_IMPLEMENTED instead of an exception; failures while invoking the servlet are logged
   * and rethrown as a BerliozException.
   */
  @Override
  @SuppressWarnings({ "deprecation", "resource" })
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    String servletClassName = req.getParameter("servlet-class");
    // The servlet context is read from a request attribute, so whatever sets that attribute must
    // run before this generator or the lookup below has no context to use.
    ServletContext context = (ServletContext) req.getAttribute("com.obvavik.layout.ui.ServletContext");

    // find servlet
    RequestDispatcher dispatcher = context.getNamedDispatcher(servletClassName);

    if (dispatcher == null) {
      xml.openElement("error");
      xml.attribute("id", GeneratorErrors.format(FrameworkErrorID.GENERATOR_NOT_FOUND.id()));
      xml.element("message", "Unable to find Servlet "+servletClassName);
      xml.closeElement();
      req.setStatus(ContentStatus.NOT_IMPLEMENTED);

    } else {
      // set some attributes that servlets can use for generation
      req.setAttribute("com.obvavik.layout", Boolean.TRUE);

      // The cast assumes the request comes from the Berlioz servlet layer; any other
      // ContentRequest fails here with a ClassCastException.
      HttpContentRequest hr = (HttpContentRequest)req;

      LayoutServletRequest servletRequest = new LayoutServletRequest(hr.getHttpRequest());
      LayoutServletResponse servletResponse = new LayoutServletResponse(hr.getHttpResponse());

      // copy request parameters
      Enumeration<String> names = req.getParameterNames();
      while (names.hasMoreElements()) {
        String name = names.nextElement();
        String value = req.getParameter(name);
        servletRequest.addParameter(name, value);
      }

      // transfer publication ID if not here
      if (req.getParameter(PUBID) == null) {
        // Falls back to the raw HTTP parameter only when the Berlioz request lacks it, so a
        // publication ID on the content request always takes precedence.
        if (hr.getHttpRequest().getParameter(PUBID) != null) {
          servletRequest.addParameter(PUBID, hr.getHttpRequest().getParameter(PUBID));
        }
      }

      // Enable Diff-X comparison on the default servlet when a compare parameter is given
      if ("com.obvavik.Default".equals(servletClassName) && hasCompareParameter(req)) {
          // Only the default servlet gets this flag; other servlets never see it even when a
          // compare parameter is present.
          servletRequest.addParameter("compare-diffx", "true");
      }


      try {
        // invoke servlet
        dispatcher.include(servletRequest, servletResponse);

        // copy some things from the response to the out response
        servletResponse.flushBuffer();

        // transfer any status previously set by generator
        ContentStatus status = ContentStatus.forCode(servletResponse.getStatus());
        // Codes that ContentStatus does not know leave the current status untouched.
        if (status != null) req.setStatus(status);

        // transfer any cookies set by the generator
        for (Cookie ck : servletResponse.getCookies()) {
          // Cookies are copied only after the include has finished, so a cookie is lost if an
          // exception is thrown before this loop.
          hr.getHttpResponse().addCookie(ck);
        }

        // pass on any redirect requested by the servlet
        if (servletResponse.getRedirect() != null) hr.getHttpResponse().sendRedirect(servletResponse.getRedirect());

        // might be using SendError
        if (servletResponse.hasError()) {
          // Rethrow exception to signal caller to act
          if (servletResponse.getStatus() >= 500) {
            // Server-side errors (500 and above) abort the generator; the BerliozException is also
            // caught below, which sets INTERNAL_SERVER_ERROR and wraps it again.
            throw new BerliozException(servletResponse.getMessage());

          // Other errors are reported as an error element in the output
          } else {
            // Client-side errors still let the captured content be written after the error
            // element.
            xml.openElement("error");
            xml.attribute("id", GeneratorErrors.format(0));
            xml.element("message", servletResponse.getMessage());
            xml.closeElement();
          }
        }


        // write the content
        CharBuffer cb = servletResponse.getCharBuffer();

        // remove e.g.: <?xml version="1.0" encoding="utf-8"?>
        cb = UIXMLUtils.removeXMLDeclaration(cb);
        // remove e.g.: <!DOCTYPE article SYSTEM "file:/dtd/article.dtd">
        cb = UIXMLUtils.removeDoctypes(cb);

        // The cleanup steps may return null, in which case nothing is written.
        if (cb != null) {
          xml.writeXML(cb.array(), cb.position(), cb.remaining());
        }

      } catch (Exception ex) {
        // Exposes the failure under the standard servlet error attributes so error handling
        // further on can read it.
        LOGGER.error("An error occurred while invoking servlet", ex);
        req.setAttribute("javax.servlet.error.exception", ex);
        req.setAttribute("javax.servlet.error.exception_type", ex.getClass());
        req.setStatus(ContentStatus.INTERNAL_SERVER_ERROR);
        throw new BerliozException("Error thrown by servlet", ex);
      }
    }
  }

  /**
   * An empty value counts as absent, so "compare=" alone does not enable the comparison.
   */
  private boolean hasCompareParameter(ContentRequest req) {
    return !req.getParameter("compare", "").isEmpty() ||
           !req.getParameter("compareid", "").isEmpty();
  }

}
