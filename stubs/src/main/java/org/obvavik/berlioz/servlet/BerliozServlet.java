/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.servlet;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.GlobalSettings;
import org.obvavik.berlioz.content.ContentStatus;
import org.obvavik.berlioz.content.MatchingService;
import org.obvavik.berlioz.content.Service;
import org.obvavik.berlioz.content.ServiceLoader;
import org.obvavik.berlioz.content.ServiceRegistry;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.LoggerFactory;

/**
 * Serves the pages of the services configuration (<code>WEB-INF/config/services.xml</code>, see
 * {@link ServiceLoader}).
 *
 * <p>The request path, without context path and ".html", ".xml" or ".json", is matched against the
 * services; the generators of the matching service write their XML in turn:
 * <pre>{@code <root service="[id]" path="[path]" method="[method]">
 *   <content generator="[class]" name="[name]">...</content>
 * </root>}</pre>
 * which is sent as is, or transformed by the XSLT of the service (it receives the request attribute
 * "berlioz-nonce" as the parameter of the same name). The HTTP status is the highest status set by
 * the generators (left as it is if none did); an unmatched path gets 404, a path served for other
 * methods 405.
 */
public class BerliozServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /**
   * Points the settings and the services configuration at the <code>WEB-INF</code> folder.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    String webinf = config.getServletContext().getRealPath("/WEB-INF");
    if (webinf == null) throw new ServletException("The web application must be deployed as a folder");
    GlobalSettings.setup(new File(webinf));
    ServiceLoader.getInstance().setConfig(new File(webinf, "config/services.xml"));
  }

  @Override
  public void destroy() {
    ServiceLoader.getInstance().clear();
  }

  @Override
  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    ServiceRegistry registry = registry();
    String path = path(req);
    MatchingService match = registry.get(path, req.getMethod());
    if (match == null) {
      Set<String> methods = registry.methods(path);
      if (!methods.isEmpty()) res.setHeader("Allow", String.join(", ", methods));
      res.sendError(methods.isEmpty() ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      return;
    }

    // Run the generators
    Service service = match.service();
    StringWriter out = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(out);
    int status = 0;
    xml.openElement("root", true);
    xml.attribute("service", service.id());
    xml.attribute("path", path);
    xml.attribute("method", req.getMethod());
    for (Service.Call call : service.calls()) {
      Map<String, String> parameters = call.parameters(match.result());
      for (String name : match.result().names()) {
        parameters.putIfAbsent(name, String.valueOf(match.result().get(name)));
      }
      HttpContentRequest content = new HttpContentRequest(req, res, parameters);
      xml.openElement("content", true);
      xml.attribute("generator", call.generator().getClass().getName());
      xml.attribute("name", call.name());
      try {
        call.generator().process(content, xml);
      } catch (BerliozException ex) {
        throw new ServletException("Generator " + call.generator().getClass().getName() + " failed: " + ex.getMessage(), ex);
      }
      xml.closeElement();
      ContentStatus s = content.getStatus();
      if (s != null) status = Math.max(status, s.code());
    }
    xml.closeElement();
    xml.flush();

    // Render
    String output = out.toString();
    String type = "application/xml";
    try {
      Templates templates = service.templates();
      if (templates != null) {
        Transformer transformer = templates.newTransformer();
        Object nonce = req.getAttribute("berlioz-nonce");
        if (nonce != null) transformer.setParameter("berlioz-nonce", nonce.toString());
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter result = new StringWriter();
        transformer.transform(new StreamSource(new StringReader(output)), new StreamResult(result));
        output = result.toString();
        type = mediaType(templates.getOutputProperties());
      }
    } catch (BerliozException | TransformerException ex) {
      throw new ServletException("Unable to render " + path + ": " + ex.getMessage(), ex);
    }
    if (status > 0) res.setStatus(status);
    res.setCharacterEncoding("UTF-8");
    res.setContentType(type);
    if (!"HEAD".equals(req.getMethod())) res.getWriter().write(output);
  }

  /**
   * Answers with the methods allowed for the path in the "Allow" header, or 404.
   */
  @Override
  public void doOptions(HttpServletRequest req, HttpServletResponse res) {
    try {
      Set<String> methods = registry().methods(path(req));
      if (methods.isEmpty()) {
        res.setStatus(HttpServletResponse.SC_NOT_FOUND);
      } else {
        if (methods.contains("GET")) methods.add("HEAD");
        methods.add("OPTIONS");
        res.setHeader("Allow", String.join(", ", methods));
        res.setStatus(HttpServletResponse.SC_OK);
      }
    } catch (ServletException ex) {
      LoggerFactory.getLogger(BerliozServlet.class).error("Unable to load services", ex);
      res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  private static ServiceRegistry registry() throws ServletException {
    try {
      ServiceLoader.getInstance().loadIfRequired();
    } catch (BerliozException ex) {
      throw new ServletException(ex.getMessage(), ex);
    }
    return ServiceLoader.getInstance().getDefaultRegistry();
  }

  /**
   * @return the path without context path and extension, e.g. "/ui/g/team/home" for "/ps/ui/g/team/home.html".
   */
  private static String path(HttpServletRequest req) {
    return req.getRequestURI().substring(req.getContextPath().length()).replaceAll("(\\.html|\\.xml|\\.json)$", "");
  }

  private static String mediaType(Properties output) {
    String type = output.getProperty(OutputKeys.MEDIA_TYPE);
    if (type != null) return type;
    String method = output.getProperty(OutputKeys.METHOD, "xml");
    switch (method) {
      case "html":
      case "xhtml": return "text/html";
      case "text": return "text/plain";
      case "json": return "application/json";
      default: return "application/xml";
    }
  }

}
