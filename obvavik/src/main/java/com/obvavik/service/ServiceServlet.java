package com.obvavik.service;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.obvavik.base.WebSettings;
import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorErrors;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorFactory;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.RequireErrorID;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.StatisticsCollector;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.security.CORS;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Strings;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.obvavik.furi.URIResolveResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic servlet for in-memory and flexible generators.
 *
 * <p>The servlet is configured via the file "services.xml" located
 * in the "WEB-INF/template/default/Service" folder.
 */
public final class ServiceServlet extends HttpServlet {

  private static final long serialVersionUID = 2304110343617127637L;

  /**
   * The log for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ServiceServlet.class);

  /**
   * List of HTTP methods allowed in OPTIONS
   *
   * Currently: GET, DELETE, HEAD, OPTIONS, PATCH, POST, PUT
   */
  private static final String ALLOWED_HTTP_METHODS = "GET, DELETE, HEAD, OPTIONS, PATCH, POST, PUT";

  /**
   * Write buffer
   */
  private static final int WRITE_BUFFER = 2048;

  /**
   * The service manager
   */
  private ServiceManager manager = null;

  /**
   * Empty constructor.
   */
  public ServiceServlet() {
    super();
  }

  /**
   * Instantiates the resources manager that will be used for this transformer.
   *
   * @param config The servlet configuration.
   *
   * @throws ServletException If thrown by the super-method.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    if (config != null) {
      ServletContext context = config.getServletContext();
      File contextPath = new File(context.getRealPath("/"));
      if (!contextPath.exists())
        throw new UnavailableException("Cannot create resource manager for '" + contextPath + "': does not exist.");
      GeneratorFactory factory = new GeneratorFactory();
      File services = new File(contextPath, "WEB-INF/template/default/Service/services.xml");
      this.manager = new ServiceManager(services, factory);
    }
  }

  /**
   * Destroy the servlet instance.
   */
  @Override
  public void destroy() {
    this.manager = null;
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
    // The encoding must be set before any parameter is read, or the container decodes parameters
    // with its default charset.
    if (request.getCharacterEncoding() == null) {
      request.setCharacterEncoding("UTF-8");
    }
    String method = request.getMethod();
    if ("GET".equals(method)) {
      doGet(request, response);
    } else if ("HEAD".equals(method)) {
      doHead(request, response);
    } else if ("PATCH".equals(method)) {
      doPatch(request, response);
    } else if ("POST".equals(method)) {
      doPost(request, response);
    } else if ("PUT".equals(method)) {
      doPut(request, response);
    } else if ("DELETE".equals(method)) {
      doDelete(request, response);
    } else if ("OPTIONS".equals(method)) {
      doOptions(request, response);
    } else {
      // Any method not listed, for example TRACE, is answered with 405.
      error(request, response, 405, FrameworkErrorID.SERVICE_NOT_FOUND);
      LOGGER.debug("Service not found: {}", request.getPathInfo());
    }
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    process(request, response, Service.HttpMethod.GET);
  }

  @Override
  public void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
    process(request, response, Service.HttpMethod.DELETE);
  }

  @Override
  public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
    process(request, response, Service.HttpMethod.PUT);
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    Service.HttpMethod method = Service.HttpMethod.POST;
    try {
      method = getHTTPMethodOverride(request, method);
    } catch (ServiceException ex) {
      error(request, response, 400, FrameworkErrorID.BAD_HTTP_METHOD_OVERRIDE, ex.getMessage());
      return;
    }
    process(request, response, method);
  }

  private void doPatch(HttpServletRequest request, HttpServletResponse response) throws IOException {
    process(request, response, Service.HttpMethod.PATCH);
  }

  @Override
  protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    // Check if CORS request
    String origin = request.getHeader("Origin");
    // Only requests with an Origin header open the database to check CORS; plain OPTIONS requests
    // just list the allowed methods.
    if (origin != null && !origin.isEmpty()) {
      // Open the database
      Database db;
      try {
        db = Database.open();
      } catch (OpenDatabaseException ex) {
        error(request, response, 500, FrameworkErrorID.NO_DATABASE_CONNECTION);
        LOGGER.error("Unable to open database connection", ex);
        return;
      }
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        // Check if origin accepted
        if (CORS.isAcceptableOrigin(origin, db)) {
          // Reply with appropriate headers for a CORS request
          response.setHeader("Access-Control-Allow-Origin", origin);
          response.setHeader("Access-Control-Allow-Methods", ALLOWED_HTTP_METHODS);
          response.setHeader("Access-Control-Allow-Headers", "Authorization, Content-Type");
          response.setHeader("Access-Control-Expose-Headers", "Etag"); // etag header useful here
          response.setIntHeader("Access-Control-Max-Age", 3600);
          // A preflight reply has no body, so the length is set to zero explicitly.
          response.setIntHeader("Content-Length", 0);
        } else {
          // Reply with usual headers
          response.setHeader("Allow", ALLOWED_HTTP_METHODS);
        }
        tr.commit();
      } catch (StartTransactionException ex) {
        LOGGER.error("Transaction exception occurred during service", ex);
        error(request, response, 502, FrameworkErrorID.DATABASE_ERROR, ex.getMessage());
      } catch (DatabaseException ex) {
        LOGGER.error("Database exception occurred during service", ex);
        error(request, response, 502, FrameworkErrorID.DATABASE_ERROR, ex.getMessage());
        // The transaction is aborted only when it actually started; a failure to begin is logged
        // and reported but not aborted.
        tr.abort();
      } finally {
        // Close database connection
        db.close();
      }
    } else {
      // Reply with usual headers
      response.setHeader("Allow", ALLOWED_HTTP_METHODS);
    }
  }

  /**
   * Process the request.
   *
   * @param req    The servlet request.
   * @param res    The servlet response.
   * @param method The HTTP method of the request.
   *
   * @throws IOException If thrown when writing the result to the servlet response.
   */
  private void process(HttpServletRequest req, HttpServletResponse res, Service.HttpMethod method) throws IOException {
    // Retrieve the path info
    String pathInfo = HttpGeneratorRequest.toPathInfoEnc(req);
    LOGGER.debug("Service path '{}' {}", pathInfo, method);
    // Determine the output type from the request
    OutputType outputType = HttpGeneratorRequest.toOutputType(req);
    res.setContentType(outputType.getMediaType());
    res.setCharacterEncoding("utf-8");

    // -----------------------------------------------------------
    // Check for valid product dev key
    if ("dev".equals(GlobalSettings.get("productKey"))) {
      // Can only use development license on localhost
      if (!"localhost".equals(req.getServerName()) && !req.getServerName().endsWith(".localhost")) {
        res.sendError(402, "The developer license can only be used on localhost or *.localhost domains.");
        return;
      }
      // Must set domain to localhost
      if (!"localhost".equals(TemplateConstants.get("webSiteAddress"))
          && !TemplateConstants.get("webSiteAddress").endsWith(".localhost")) {
        res.sendError(402, "The developer license must have webSiteAddress=localhost or [x.]localhost in template.properties.");
        return;
      }
    }
    // Clears the service manager's templates so they are loaded again on this request.
    if ("true".equals(req.getParameter("ps-reload"))) {
      // Should reload all the templates if necessary
      this.manager.clear();
    }
    // -----------------------------------------------------------
    Service service = this.manager.getInstance(pathInfo, method);
    if (service == null) {
      // Service not found - try with other methods
      int httpCode = 404;
      // If the path exists under any other method, the answer is 405 instead of 404.
      for (Service.HttpMethod m : Service.HttpMethod.values()) {
        if (m != method && this.manager.getInstance(pathInfo, m) != null) {
          httpCode = 405;
          break;
        }
      }
      // Process as error 405 - response says not found but request was otherwise ok
      error(req, res, httpCode, FrameworkErrorID.SERVICE_NOT_FOUND);
      LOGGER.debug("Service not found: {}", req.getPathInfo());
      return;
    }

    // Check if strict version and remove if set
    String version = req.getParameter("v");
    // Strict mode comes from the global setting, or per request through a ";strict" suffix on the
    // "v" parameter. The suffix is removed before version comparisons.
    boolean strict = "true".equals(Settings.get("global", "serviceStrict", "false"));
    if (version != null && version.endsWith(";strict")) {
      version = version.replaceAll(";strict", "");
      strict = true;
    }

    // Handle obsolete, deprecated and since
    // Obsolete always rejects, others should be controlled by 'serviceStrict' global setting
    if (service.isObsolete()) {
      res.setHeader("Warning", toWarningHeader("Obsolete API", strict, service.getObsolete()));
      error(req, res, 410, FrameworkErrorID.SERVICE_NOT_FOUND);
      return;
    } else if (service.isDeprecated()) {
      res.setHeader("Warning", toWarningHeader("Deprecated API", strict, service.getDeprecated()));
    } else if (!service.isSince(version)) {
      res.setHeader("Warning", toWarningHeader("Since API", strict, service.getSince()));
    }
    if (strict) {
      // In strict mode the version-specific checks apply: deprecated at the given version gives
      // 410, and not available yet gives 404.
      if (service.isDeprecated(version)) {
        error(req, res, 410, FrameworkErrorID.SERVICE_NOT_FOUND);
        return;
      } else if (!service.isSince(version)) {
        error(req, res, 404, FrameworkErrorID.SERVICE_NOT_FOUND);
        return;
      }
    }

    // Add header for ranges
    if (req.getHeader("Range") != null) {
      res.setHeader("Accept-Ranges", "none");
    }

    // Do we need to set an expires?
    if (service.method() == Service.HttpMethod.GET) {
      // GET services get an Expires one year ahead together with the service's own Cache-Control.
      res.setDateHeader("Expires", getExpiryDate());
      res.setHeader("Cache-Control", service.getCacheControl());
    }

    // Process request
    HttpGeneratorResponse cres = process(service, req, res);
    if (cres == null)
      return; // cres is null when an error response was already sent.

    // Extract headers
    boolean compressible = WebSettings.get("gzip", true) && HttpHeaderUtils.isCompressible(outputType.getMediaType());
    String etag = cres.getETag();
    if (etag != null) {
      // The ETag header uses whether the body was actually compressed, so it matches the tag
      // compared in If-None-Match.
      res.setHeader("ETag", toAdjustedEtag(etag, outputType, cres.isCompressed()));
    }

    // Short-circuit for empty results.
    if (cres.isEmpty()) return;
    List<String> vary = new ArrayList<String>(2);
    // Check whether this can be compressed.
    if (compressible) {
      vary.add("Accept-Encoding");
    }
    // Without an extension in the URL, the output type depends on the Accept header
    if (req.getPathInfo().indexOf('.') == -1) {
      vary.add("Accept");
    }
    if (req.getHeader("Origin") != null) {
      vary.add("Origin");
    }
    if (!vary.isEmpty()) {
      res.setHeader("Vary", Strings.join(vary, ','));
    }
    // Close the response
    cres.close();
  }

  /**
   * Sends an error response with error ID. The error ID is displayed in the response.
   *
   * @param req    The HTTP servlet request.
   * @param res    The HTTP servlet response.
   * @param status The HTTP error code.
   * @param error  The error ID.
   */
  public static void error(HttpServletRequest req, HttpServletResponse res, int status, ErrorID error) {
    error(req, res, status, error, null);
  }

  /**
   * Sends an error response with error ID. The error ID is displayed in the response.
   *
   * @param req     The HTTP servlet request.
   * @param res     The HTTP servlet response.
   * @param status  The HTTP error code.
   * @param error   The error ID.
   * @param message A user-specified message.
   */
  public static void error(HttpServletRequest req, HttpServletResponse res, int status, ErrorID error, String message) {
    OutputType output = HttpGeneratorRequest.toOutputType(req);
    // The status is set before the body is written, because writing may commit the response.
    res.setStatus(status);
    int bufferSize = 256;
    try {
      // Discards any buffered output from the normal path so the error body is the only content.
      // This call throws if the response is already committed.
      res.resetBuffer();
      if (output == OutputType.JSON) {
        // Print as compact JSON
        JsonFactory factory = new JsonFactory();
        JsonGenerator json = factory.createGenerator(res.getOutputStream(), JsonEncoding.UTF8);
        json.writeStartObject();
        json.writeStringField("id", GeneratorErrors.format(error.id()));
        json.writeStringField("request", filterSessionID(req.getRequestURI()));
        json.writeStringField("message", message == null? error.message() : message);
        json.writeEndObject();
        json.flush();
      } else if (output == OutputType.CSV) {
        // Print as a simple CSV
        CSVPrinter csv = CSVFormat.DEFAULT.print(res.getWriter());
        csv.printRecord("Error ID","Message");
        csv.printRecord(GeneratorErrors.format(error.id()),message == null? error.message() : message);
      } else {
        // Default is XML
        StringBuilder xml = new StringBuilder(bufferSize);
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<error id=\"").append(GeneratorErrors.format(error.id())).append("\">\n");
        xml.append("  <request>").append(XMLUtils.escapeText(filterSessionID(req.getRequestURI()))).append("</request>\n");
        xml.append("  <message>").append(XMLUtils.escapeText(message == null? error.message() : message)).append("</message>\n");
        xml.append("</error>\n");
        ServletOutputStream os = res.getOutputStream();
        os.print(xml.toString());
        os.flush();
      }
    } catch (IOException ex) {
      LOGGER.error("Unable to print error details.", ex);
    }

  }

  // Private helper methods -------------------------------------------------------------------

  /**
   * Process the client request.
   *
   * @param service The service to invoke.
   * @param req     The HTTP servlet request.
   * @param res     The HTTP servlet response.
   */
  private HttpGeneratorResponse process(Service service, HttpServletRequest req, HttpServletResponse res) throws IOException {
    OutputType outputType = HttpGeneratorRequest.toOutputType(req);
    boolean gzipAllowed = WebSettings.get("gzip", true) &&
      HttpHeaderUtils.isCompressible(outputType.getMediaType())
              && HttpHeaderUtils.acceptsGZipCompression(req);
    // Create the result
    HttpGeneratorResponse cres = new HttpGeneratorResponse(res, outputType, gzipAllowed);
    // Process the request
    long start = System.currentTimeMillis();
    // Stays null until the request is built, so the exception handlers may log without a group.
    HttpGeneratorRequest creq = null;
    // Open the database
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      error(req, res, 500, FrameworkErrorID.NO_DATABASE_CONNECTION);
      LOGGER.error("Unable to open database connection", ex);
      return null;
    }
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      // Allow CORS?
      String origin = req.getHeader("Origin");
      // Takes place inside the transaction because the acceptable origins are looked up in the
      // database.
      if (origin != null && CORS.isAcceptableOrigin(origin, db)) {
        res.setHeader("Access-Control-Allow-Origin", origin);
      }
      // -----------------------------------------------------------
      // Permission checks
      Generator generator = service.generator();
      creq = HttpGeneratorRequest.make(service, req, db, tr);
      Permissions permissions = CustomFactory.getPermissions();
      boolean hasPermission = true;
      if (generator instanceof SingleCheck) {
        PermissionCheck check = ((SingleCheck) generator).getPermissionCheck(creq);
        // Evaluation stops after the first failed check; later checks never run.
        hasPermission = hasPermission && PermissionManager.check(req, db, permissions, check);
      } else if (generator instanceof MultipleCheck) {
        List<PermissionCheck> checks = ((MultipleCheck) generator).getPermissionChecks(creq);
        for (PermissionCheck check : checks) {
          hasPermission = hasPermission && PermissionManager.check(req, db, permissions, check);
        }
      }
      if (!hasPermission) {
        // Failed permission check
        ErrorID error = FrameworkErrorID.FAILED_PERMISSION_CHECK;
        // Logged-in users get 403, or a domain restriction error when the status message is
        // "webSiteAddress". Anonymous users get 401 with a Bearer challenge.
        if (permissions.isLoggedIn()) {
          String message = "Access forbidden";
          if ("webSiteAddress".equals(permissions.getStatusMessage())) {
            error = FrameworkErrorID.DOMAIN_RESTRICTED_ACCESS;
            message = error.message();
          }
          // Access forbidden
          log(req, creq, 403, service, start);
          error(req, res, 403, error, message);
        } else {
          // Missing or bad authentication -> Unauthorized
          res.setHeader("WWW-Authenticate", "Bearer");
          error(req, res, 401, error, "Unauthorized access");
        }
        tr.abort();
        return null;
      }
      // -----------------------------------------------------------
      // Check URI
      if (creq.getResult().getStatus() == URIResolveResult.Status.UNRESOLVED) {
        // Raise 404 error for the first unresolved name
        for (String name : creq.getResult().names()) {
          if (creq.getResult().get(name) == null) {
            if ("member".equals(name)) {
              error(req, res, 404, FrameworkErrorID.MEMBER_NOT_FOUND);
            } else if ("group".equals(name)) {
              error(req, res, 404, FrameworkErrorID.GROUP_NOT_FOUND);
            } else if ("uri".equals(name)) {
              error(req, res, 404, FrameworkErrorID.URI_NOT_FOUND);
            } else {
              error(req, res, 404, FrameworkErrorID.OBJECT_NOT_FOUND);
            }
            tr.abort();
            return null;
          }
        }
      }
      // -----------------------------------------------------------
      // Check that required arguments are provided in the request.
      ErrorID error = RequireErrorID.check(generator, creq);
      if (error != null) {
        // Process as an error.
        int httpCode = RequireErrorID.isNotFoundError(error.id())? 404 : 400;
        error(req, res, httpCode, error);
        tr.abort();
        log(req, creq, httpCode, service, start);
        return null;
      }
      // -----------------------------------------------------------
      // Process request.
      boolean hasValidCachedCopy = false;
      if (generator instanceof Cacheable) {
        String etag = ((Cacheable) generator).getETag(creq);
        if (etag != null) {
          cres.setETag(etag);
          String header = req.getHeader("If-None-Match");
          // Passing match test?
          if (header != null) {
            // The adjusted tag uses gzipAllowed, so it matches only a tag the client got for the
            // same format and the same encoding.
            String adjustedEtag = toAdjustedEtag(etag, outputType, gzipAllowed);
            String match = matchesIfNoneMatch(header, adjustedEtag);
            if (match != null) {
              // A match skips the generator completely; the status maps to a not-modified code and
              // nothing is written.
              cres.setStatus(GeneratorStatus.NOT_MODIFIED);
              hasValidCachedCopy = true;
            }
          }
        }
      }
      // The generator runs only when no cached copy matched, so it is skipped for a 304.
      if (!hasValidCachedCopy) {
        StatisticsCollector.process(generator, creq, cres);
      }
      // -----------------------------------------------------------
      // Set the HTTP response code
      GeneratorStatus status = cres.getStatus();
      int httpCode = status.toHttpCode();
      res.setStatus(httpCode);
      log(req, creq, httpCode, service, start);
      // -----------------------------------------------------------
      // Abort or commit depending on the results.
      if (httpCode >= 400) {
        tr.abort();
      }
      // An error ID was set by the generator: print the error in the requested output format.
      error = cres.getErrorID();
      // When the generator set an error ID, its own output is replaced by an error body in the
      // requested format, and null tells the caller a response was already sent.
      if (error != null) {
        error(req, res, httpCode, error, cres.getMessage());
        return null;
      } else if (httpCode < 400) {
        // The transaction commits only for success codes with no error ID, and is labelled with
        // the generator class name.
        tr.commit(service.generator().getClass().getName());
      }
      return cres;
    } catch (StartTransactionException ex) {
      LOGGER.error("Transaction exception occurred during service", ex);
      error(req, res, 502, FrameworkErrorID.DATABASE_ERROR, ex.getMessage());
      // Exceptions are logged as 500 even when 502 was sent.
      log(req, creq, 500, service, start);
    } catch (DatabaseException ex) {
      LOGGER.error("Database exception occurred during service", ex);
      error(req, res, 502, FrameworkErrorID.DATABASE_ERROR, ex.getMessage());
      log(req, creq, 500, service, start);
      tr.abort();
    } catch (GeneratorException ex) {
      LOGGER.error("Generator exception occurred while executing service", ex);
      error(req, res, 500, FrameworkErrorID.GENERATOR_EXCEPTION, ex.getMessage());
      log(req, creq, 500, service, start);
      tr.abort();
    } catch (Exception ex) {
      LOGGER.error("Generic Exception occurred while executing service", ex);
      error(req, res, 500, FrameworkErrorID.EXCEPTION_CAUGHT, ex.getMessage());
      log(req, creq, 500, service, start);
      tr.abort();
    } finally {
      // Close database connection
      db.close();
      // The connection is closed on every path, including early returns.
      db = null;
    }
    // Reached only after an exception. An error was already sent, so the null result tells the
    // caller to stop.
    return null;
  }

  /**
   * Log the request to the access logger.
   *
   * @param req    The servlet request
   * @param creq   The HTTP generator request
   * @param status The HTTP error code
   * @param s      The service
   * @param start  The time at which the request started.
   */
  private static void log(HttpServletRequest req, GeneratorRequest creq, int status, Service s, long start) {
    // Taken from a request attribute, otherwise from the session; null when no user is signed in.
    String username = (String) req.getAttribute("ps-username");
    if (username == null) username = SecurityUtils.getUsername(req);
    AccessEvent access = AccessEvent.newInstance(req, username);
    access.setComponent("service", s.getResourceID());
    if (creq != null) {
      access.setGroup(creq.getGroup());
    }
    access.setTime(System.currentTimeMillis() - start);
    access.setStatus(status);
    AccessLogger.track(access);
  }

  /**
   * @return the time one year from now, in milliseconds.
   */
  private static long getExpiryDate() {
    Calendar calendar = Calendar.getInstance();
    // roll() changes only the year field and never carries into larger fields. Example: 29 Feb
    // rolled one year becomes 28 Feb or 1 Mar, depending on the lenient calendar.
    calendar.roll(Calendar.YEAR, 1);
    return calendar.getTimeInMillis();
  }

  /**
   * Checks the if-none-match against the ETag of the resource.
   *
   * @param ifnonematch An 'If-None-Match' header.
   * @param etag        The ETag or the resource.
   *
   * @return If the 'If-None-Match' header matches or <code>null</code> otherwise.
   */
  private static String matchesIfNoneMatch(String ifnonematch, String etag) {
    if (ifnonematch != null && etag != null) {
      if ("*".equals(ifnonematch))
        return etag;
      // Each listed tag is trimmed before comparing, so "a", "b" and "a","b" both match. A lone
      // "*" matches any tag.
      String[] expects = Strings.split(ifnonematch, ',');
      for (String expect : expects) {
        if (expect.trim().equals(etag))
          return etag;
      }
    }
    return null;
  }

  /**
   * @param url the URL of the request that should have the session ID removed if present
   * @return the URL without the session ID
   */
  private static String filterSessionID(String url) {
    if (url != null && url.indexOf(";jsessionid=") >= 0) {
      // Removes only word characters after the marker, so the session ID never appears in error
      // bodies. Example: /ps/x;jsessionid=AB12?y becomes /ps/x?y.
      return url.replaceAll(";jsessionid=\\w+", "");
    }
    return url;
  }

  /**
   * Retrieves the value of the http method override if provided in a POST request
   * via the header 'X-HTTP-Method-Override'.
   *
   * @param request  The HTTP request with the header 'X-HTTP-Method-Override'
   * @param method   The HTTP method already determined to be POST
   *
   * @return The HTTP method name or POST
   * @throws ServiceException If the request has the 'X-HTTP-Method-Override' header but no supported HTTP method was specified
   */
  private static Service.HttpMethod getHTTPMethodOverride(HttpServletRequest request, Service.HttpMethod method) throws ServiceException {

    // See if the override header exists, then extracts the method name and return it
    Enumeration<String> e = request.getHeaders("X-HTTP-Method-Override");
    if (e.hasMoreElements()) {
      try {
        // Only the first header value counts. valueOf is case-sensitive and takes enum constant
        // names, so "put" is rejected and answered with 400.
        return Service.HttpMethod.valueOf(e.nextElement());
      } catch (IllegalArgumentException ex) {
        throw new ServiceException("Illegal method through POST via 'X-HTTP-Method-Override' header");
      }
    }

    // Else return the original method
    return method;
  }

  /**
   * Returns a warning header for the reply
   *
   * @param message  The warning message
   * @param strict   Whether strict is set
   * @param version  The version this affects
   *
   * @return The warning header
   */
  private static String toWarningHeader(String message, boolean strict, String version) {
    if (strict) {
      // "%1s" and "%2s" are width-1 and width-2 string specifiers, not argument indexes. Example:
      // message "Deprecated API", version "5.9" gives 299 - "Deprecated API" "5.9".
      return String.format("299 - \"%1s\" \"%2s\"", message + " (strict)", version);
    }
    return String.format("299 - \"%1s\" \"%2s\"", message, version);
  }

  /**
   * Returns an adjusted etag for the service to act as a write ETag.
   *
   * <p>The etag includes the format of the output and whether or not it is compressed.
   *
   * @param etag    The strong etag
   * @param type    The output type
   * @param gzip    Whether the content is gzip compressed
   *
   * @return The write etag
   */
  private static String toAdjustedEtag(String etag, OutputType type, boolean gzip) {
    // Builds a quoted tag that varies by output type and compression. Example: etag "abc", JSON,
    // gzip gives "abc/json-gzip"; without gzip it gives "abc/json". The If-None-Match check must
    // compare against this same form, otherwise no client tag would ever match.
    return '"'+ etag + '/' + type.toString().toLowerCase() + (gzip ? "-gzip\"" : '"');
  }

}
