package com.obvavik.layout.ui;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.http.HttpRedirect;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletConfig;
import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.http.HttpMethod;
import org.obvavik.berlioz.servlet.BerliozServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The servlet responsible for service UI requests.
 *
 * <p>This servlet is responsible for the user interface of ObvaVik.
 *
 * <h3>User requests</h3>
 *
 * <p>When a user request is received by this servlet, it will process in the following manner:
 * <ol>
 *   <li>Load a {@link SharedRequestContext} from the request and a shared {@link Database}.</li>
 *   <li>If the user is not authenticated, the user is redirected to the
 *       '<code>{SitePrefix}/ui/signin.html</code>' page (JSON and XML requests get a 401 error instead).</li>
 *   <li>If the context reports another problem, redirect or send an error.</li>
 *   <li>Make request attribute of the context so that web components can use it see {@link SharedRequestContext}.</li>
 *   <li>Finally check the anti-CSRF token and let Berlioz process the request.</li>
 * </ol>
 *
 */
public final class UIBerliozServlet extends HttpServlet {

  private static final Logger LOGGER = LoggerFactory.getLogger(UIBerliozServlet.class);

  static final String CONTEXT_ATTRIBUTE = "com.obvavik.layout.ui.SharedRequestContext";

  static final String SERVLET_CONTEXT_ATTRIBUTE = "com.obvavik.layout.ui.ServletContext";

  private static final String LICENSE_PATH = GlobalSettings.getSitePrefix() + "/ui/admin/license.html";

  private static final String SIGNIN_PATH = GlobalSettings.getSitePrefix() + "/ui/signin.html";

  private static final String SETUP_PATH = GlobalSettings.getSitePrefix() + "/ui/setup.html";

  /**
   * The berlioz servlet for UI components.
   */
  private final BerliozServlet berlioz = new BerliozServlet();

  /**
   * Initialize the Berlioz servlet.
   *
   * @see HttpServlet#init(javax.servlet.ServletConfig)
   */
  @Override
  public void init(ServletConfig servletConfig) throws ServletException {
    this.berlioz.init(servletConfig);
  }

  /**
   * Release any resources created by this servlet.
   */
  @Override
  public void destroy() {
    this.berlioz.destroy();
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    try {
      // An unknown method name makes valueOf throw IllegalArgumentException, so such requests go
      // straight to Berlioz and skip the context, login and CSRF checks below.
      HttpMethod method = HttpMethod.valueOf(req.getMethod());
      if (method == HttpMethod.OPTIONS) {
        doOptions(req, res);
      } else {
        handleUIService(req, res);
      }
    } catch (IllegalArgumentException ex) {
      this.berlioz.service(req, res);
    }
  }

  @Override
  public void doHead(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    handleUIService(req, res);
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    handleUIService(req, res);
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    handleUIService(req, res);
  }

  @Override
  public void doPut(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    handleUIService(req, res);
  }

  @Override
  public void doDelete(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    handleUIService(req, res);
  }

  @Override
  public void doOptions(HttpServletRequest req, HttpServletResponse res) {
    this.berlioz.doOptions(req, res);
  }

  /**
   * Handles a request to the UI servlet.
   *
   * @param req The HTTP request
   * @param res The HTTP response
   *
   * @throws IOException      If building or streaming the response fails.
   * @throws ServletException If the initial validation of the request fails.
   */
  private void handleUIService(HttpServletRequest req, HttpServletResponse res)
      throws IOException, ServletException {

    // Set before any early return, so this attribute is present even on setup and database error
    // pages served by Berlioz.
    req.setAttribute(SERVLET_CONTEXT_ATTRIBUTE, req.getServletContext());

    // Check if need to setup or have a database issue
    if (isSetupOrDBError(req)) {
      // Setup pages, and error pages for 502 or 503, are served without opening the database,
      // since the database may be missing or unreachable.
      this.berlioz.service(req, res);
      return;
    }

    // check if we have a valid product key and running on development
    if ("dev".equals(GlobalSettings.getString("productKey", "")) && !req.getServletPath().startsWith("/ui/error.")) {
      // isLocalhost returns true for hosts that are not localhost, so this sends 402 when a "dev"
      // key is used on any other server name.
      if (isLocalhost(req.getServerName())) {
        res.sendError(402, "The developer license can only be used on localhost or *.localhost domains.");
        return;
      }
      // Same rule applied to the configured webSiteAddress, checked only after the request host
      // has passed.
      if (isLocalhost(GlobalSettings.get("webSiteAddress"))) {
        res.sendError(402, "The developer license must have webSiteAddress=localhost or [x.]localhost in global.properties.");
        return;
      }
    }

    HttpSession session = req.getSession(false);

    // session IDs taken from the URL are re-sent as "secure" "httponly" cookies
    if (req.isRequestedSessionIdFromURL() && req.isRequestedSessionIdValid() && session != null) {
      // create the Session Cookie
      Cookie sc = new Cookie("JSESSIONID", session.getId());
      // The cookie reuses the session ID from the URL; a max age of -1 keeps it only until the
      // browser closes.
      sc.setHttpOnly(true);
      sc.setSecure(true);
      sc.setPath("/");
      sc.setMaxAge(-1);
      res.addCookie(sc);
    }

    // Taken before the database opens, so the logged time includes opening the connection and the
    // transaction.
    long start = System.currentTimeMillis();
    SharedRequestContext context = null;

    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      // While the application is still starting, clients get 503 rather than a redirect to setup.
      if ("Initializing ObvaVik".equals(ex.getMessage())) {
        res.sendError(503, ex.getMessage());
        return;
      }
      // With no DBURL configured, the database has never been set up, so the user is sent to
      // setup. Any other open failure is reported as 502.
      if (Strings.isEmpty(DatabaseSettings.get("DBURL"))) {
        HttpRedirect.sendRedirect(req, res, SETUP_PATH);
        return;
      } else {
        res.sendError(502, "Unable to open database connection: " + ex.getMessage());
        return;
      }
    }

    // Every path after this point closes db in the finally block. The commit happens only after
    // the response and the access log are done.
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      context = new SharedRequestContext(db, tr);

      // Let the context load the request
      LayoutContextStatus status = context.load(req, res);

      // Check if it's OK to continue, otherwise send an error
      if (status.isOK() ||
          status == LayoutContextStatus.PAYMENT_REQUIRED && LICENSE_PATH.equals(req.getRequestURI()) ||
          status == LayoutContextStatus.UNAUTHORIZED && SIGNIN_PATH.equals(req.getRequestURI())) {

        // put the context in the request attributes
        req.setAttribute(CONTEXT_ATTRIBUTE, context);

        // then process the request (an error page shows the error of any request)
        if (req.getDispatcherType() != DispatcherType.ERROR && !CSRF.validateAntiCSRFToken(req))
          res.sendError(419, "Missing correct CSRF token");
        else
          this.berlioz.service(req, res);

      } else if (status == LayoutContextStatus.REDIRECT) {
        // redirect if requested
        String path = (String) req.getAttribute("com.obvavik.layout.ui.REDIRECT_PATH");

        // The redirect target comes from a request attribute that the context sets during load.
        HttpRedirect.sendRedirect(req, res, path);
      } else if (status == LayoutContextStatus.UNAUTHORIZED) {
        // go to signin page
        if (req.getRequestURI().endsWith(".json") || req.getRequestURI().endsWith(".xml")) {
          // Data requests get a status code, because a redirect to an HTML sign-in page is of no
          // use to them.
          res.sendError(401, status.getMessage());
        } else {
          // The original URI and query string are encoded into one parameter, e.g.
          // "/ui/x.html?a=1" becomes "%2Fui%2Fx.html%3Fa%3D1".
          String location = GlobalSettings.getSitePrefix()+"/ui/signin.html?location=" +
            URLEncoder.encode(req.getRequestURI() + (req.getQueryString() != null? "?" + req.getQueryString() : ""), StandardCharsets.UTF_8);
          HttpRedirect.sendRedirect(req, res, location);
        }
      } else {
        // send an error
        res.sendError(status.getHttpCode(), status.getMessage());
      }

      // Track access
      log(req, res.getStatus(), context, start);

      // Handle transaction
      tr.commit(context.getServiceId());

    } catch (StartTransactionException ex) {
      // Raised by begin, so nothing needs to be aborted here.
      log(req, 502, context, start);
      LOGGER.error("Unexpected transaction error", ex);
      res.sendError(502, ex.getMessage());
    } catch (DatabaseException ex) {
      log(req, 502, context, start);
      // rollback the transaction
      tr.abort();
      LOGGER.error("Unexpected database error", ex);
      res.sendError(502, ex.getMessage());
    } catch (Exception ex) {
      // Logged as 500 before rethrowing, so unexpected failures still appear in the access log.
      log(req, 500, context, start);
      // rollback the transaction
      tr.abort();
      // Correctly propagate any unknown exception
      throw new ServletException("An unexpected error occurred: " + ex.getMessage(), ex);
    } finally {
      db.close();
    }
  }

  /**
   * context is null when the failure happens before it is created; the service ID is then logged
   * as "unknown" and the permission as PUBLIC.
   */
  private static void log(HttpServletRequest req, int status, @Nullable SharedRequestContext context, long start) {
    String username = SecurityUtils.getUsername(req);
    String serviceId = context != null ? context.getServiceId() : "unknown";
    // never log signout, and only log signin when the user is authenticated
    if ("signout".equals(serviceId) || "signin".equals(serviceId) && username == null)
      return;

    AccessEvent access = AccessEvent.newInstance(req, username);
    String componentType = "ui";
    access.setComponent(componentType, serviceId);
    if (context != null) {
      access.setGroup(context.getGroup());
      URI uri = context.getURI();
      if (uri != null)
        access.setDocDetails(uri);
    }
    // Elapsed milliseconds since start, e.g. a start of 1000 and a current time of 1250 give 250.
    access.setTime(System.currentTimeMillis() - start);
    access.setStatus(status);
    access.setPermission(context != null ? PermissionManager.getAccessPermission(context.getPermissionCheck()) :
      AccessEvent.Permission.PUBLIC);
    AccessLogger.track(access);
  }

  // returns true when the host is NOT localhost or a *.localhost domain
  private static boolean isLocalhost(String host) {
    // The result is inverted: true means the host is neither "localhost" nor ends with
    // ".localhost". A null host throws NullPointerException.
    return !"localhost".equals(host) && !host.endsWith(".localhost");
  }

  private static boolean isSetupOrDBError(HttpServletRequest req) {
    // Ignore setup and error pages
    if (req.getServletPath().startsWith("/ui/setup.")) return true;

    if (req.getServletPath().startsWith("/ui/error.")) {
      // Set by the container when an error page is dispatched; it is null when the page is
      // requested directly.
      Integer status = (Integer)req.getAttribute("javax.servlet.error.status_code");
      // Only database-related error codes bypass the database; other error pages still go through
      // the full handling.
      return status != null && (status.intValue() == 502 || status.intValue() == 503);
    }
    return false;
  }

}
