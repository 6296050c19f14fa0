package com.obvavik;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.Cookies;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet to handle user logins.
 *
 * <h5>Request Params</h5>
 * <ul>
 *   <li><b>location</b>: The page to go to after login.</li>
 *   <li><b>styleOwner</b>: The owner of the stylesheet to use to present the login page.</li>
 *   <li><b>action</b>: Specify the action to perform:
 *     <ul>
 *       <li><b>new_login</b></li>
 *       <li><b>logout</b></li>
 *       <li><b>refresh</b></li>
 *       <li><b>create_login</b></li>
 *       <li><b>no_rights_final</b></li>
 *       <li><b>cancel</b></li>
 *     </ul>
 *   </li>
 * </ul>
 */
@PublicAPI
public final class Login extends HttpServlet {

  /**
   * SerialUID.
   */
  private static final long serialVersionUID = -7379635146812149541L;

  /**
   * Name of the username parameter.
   */
  private static final String USERNAME_PARAM = "login-username";

  /**
   * Name of the password parameter.
   */
  private static final String PASSWORD_PARAM = "login-password";

  /**
   * Name of the location parameter.
   */
  private static final String LOCATION_PARAM = "location";

  /**
   * Initialises the servlet.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  /**
   * Handles GET request.
   *
   * <p>This returns the login page.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException,
      IOException {
    // Start the session if not exists
    HttpSession session = req.getSession(true);

    // The "Login" session transaction holds the logged-in username and the saved location. A
    // non-null username selects the logged-in branches below.
    WebTransaction wtr = new WebTransaction(session, "Login", false);
    String username = (String) wtr.get(Login.USERNAME_PARAM);
    String action = req.getParameter("action");

    // Close the seed transaction
    WebTransaction swtr = new WebTransaction(session, "Seed", true);
    // Every GET of the login page closes the "Seed" session transaction.
    swtr.close();

    WebRequest wr = new WebRequest(req, res);

    res.setContentType("text/html; charset=utf-8");
    PrintWriter out = res.getWriter();

    Database db = wr.getDatabase();
    // Nothing is written by this servlet when no database is available.
    if (db == null) {
      return;
    }

    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("servletName", getClass().getName());
      tmpl.addObject("styleowner", req.getParameter("styleOwner"));

      // Make available the last typed username
      tmpl.addObject("lastUsername", req.getParameter(Login.USERNAME_PARAM));

      String status_object_name = "status";
      if ("logout".equals(action)) {

        // Only valid for managers in the context of an organisation
        Long memberid = SecurityUtils.getAuthenticatedMemberId(req);
        if (memberid != null) {
          UserDetailsManager user_manager = new UserDetailsManager();
          // The manager flag is read before logout, while the member id is still attached to the
          // request.
          tmpl.addObject("manager", Boolean.valueOf(MemberRule.isManager(user_manager.get(db, memberid).flags())));
        }

        SecurityUtils.logout(db, req, res);

        tmpl.addObject(status_object_name, "logout");

      } else if ("no_rights_final".equals(action)) {
        tmpl.addObject(status_object_name, "no_rights_final");

      } else if ("cancel".equals(action)) {

        // Remove the resourceCheck the session transaction
        wtr.remove("resourceCheck");
        wtr.remove(LOCATION_PARAM);

        // Return into the status XSLT
        tmpl.addObject(status_object_name, "cancel");

      } else if (username != null && "refresh".equals(action)) {

        // Update the membership details
        SecurityUtils.updateUserDetails(req);

        tmpl.addObject("action", "refresh");
        tmpl.addObject(status_object_name, "success");

      } else if (username != null) {
        if ("new_login".equals(action)) {
          wtr.remove(LOCATION_PARAM);
        }
        tmpl.addObject(status_object_name, "logged_in");
        tmpl.addObject("username", username);
      } else if ("new_login".equals(action)) {
        wtr.remove(LOCATION_PARAM);
        tmpl.addObject(status_object_name, "new_login");
        // The login page is sent with 401 while no user is logged in.
        res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      } else if ("create_login".equals(action)) {
        tmpl.addObject(status_object_name, "create_login");
      } else {
        tmpl.addObject(status_object_name, "new_login");
        res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      }
      // The location comes from the session transaction, not from the request parameter.
      tmpl.addObject("location", wtr.get(LOCATION_PARAM));
      // This replaces the text/html type set before the writer was obtained.
      res.setContentType("text/xml; charset=utf-8");
      tmpl.resolve();
      tr.commit();

    } catch (StartTransactionException ex) {
      // There is no abort here because the transaction never started.
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      return;
    } catch (IOException ex) {
      wr.sendError(ex);
      tr.abort();
      return;
    } catch (DatabaseException ex) {
      tr.abort();
      wr.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      return;
    } finally {
      // The writer and the database are closed on every path, including the error paths.
      out.close();
      db.close();
      db = null;
    }
  }

  /**
   * Handles POST request
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,
      IOException {
    // Ensure that POST requests are decoded with UTF-8
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // The encoding has to be set before any parameter is read. It is skipped when the client
      // already sent a charset or servletApi is "2.2".
      req.setCharacterEncoding("UTF-8");
    }

    // HACK: we use the method attribute to handle GET requests sent as POST
    if ("GET".equalsIgnoreCase((String) req.getAttribute("com.obvavik.http_method"))) {
      // Requests with this attribute set to GET are served as GET, ignoring the POST body.
      doGet(req, res);
      return;
    }

    // Build the web request object
    WebRequest wreq = new WebRequest(req, res);

    HttpSession session = req.getSession(true);
    WebTransaction wtr = new WebTransaction(session, "Login", false);

    // Get the location
    String location = req.getParameter(Login.LOCATION_PARAM);

    // If the session is new cookies are disabled
    if (session.isNew()) {
      // A session created on this POST means no session cookie came back, so login cannot persist
      // and an error page is shown instead.
      try {
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("title", "Cookies Must Be Enabled");
        tmpl.addObject("status", "error");
        tmpl.addObject("message", "To login cookies must be enabled in your browser."
            + " For details on how to do this click on Help."
            + " If cookies are already enabled in your browser try closing your browser,"
            + " then open it and try logging in again.");
        String xsl_param = req.getParameter("xsl");
        // "XML" is matched case-sensitively anywhere in xsl. Both branches resolve the template,
        // and only the content type differs.
        if (xsl_param != null && xsl_param.indexOf("XML") != -1) {
          res.setContentType("text/xml; charset=utf-8");
          tmpl.resolve();
        } else {
          tmpl.resolve();
        }
      } catch (IOException ex) {
        wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      }
      return;
    }

    // Attempt to log in
    String username = req.getParameter(Login.USERNAME_PARAM);
    String password = req.getParameter(Login.PASSWORD_PARAM);
    // Index 0 holds the username and index 1 the password. Later code relies on this order.
    String[] credentials = new String[] { username, password };
    String status = "failed";

    // Open the database
    Database db = wreq.getDatabase();
    if (db == null) {
      return;
    }

    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Member activationMember = null;
      // Check the credentials
      boolean valid;
      try {
        valid = SecurityUtils.checkPassword(db, credentials, req.getRemoteAddr());
      } catch (LockedAccountException ex) {
        // Account has been locked due to incorrect logins
        try {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "Locked account");
          tmpl.addObject("status", "locked");
          tmpl.addObject("message", "Your account has been locked" + " due to incorrect logins"
              + ", please try again later.");
          String xsl_param = req.getParameter("xsl");
          if (xsl_param != null && xsl_param.indexOf("XML") != -1) {
            res.setContentType("text/xml; charset=utf-8");
            tmpl.resolve();
          } else {
            tmpl.resolve();
          }
        } catch (IOException ex2) {
          wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex2);
        }
        // A locked account aborts the transaction after the page is written.
        tr.abort();
        return;
      }
      if (valid) {
        Member mem = DatabaseQuery.getMemberByUsername(db, credentials[0]);
        // A correct password on a member that is not activated does not log in and leads to the
        // activation view.
        if (!MemberRule.isMemberActivated(mem)) {
          status = "activation_required";
          activationMember = mem;
        } else {
          // User may login
          SecurityUtils.login(db, credentials[0], req);

          status = "success";

          // Remove cookies
          Cookies.removeCookie(res, "pslogin.cookie1", "/");
          Cookies.removeCookie(res, "pslogin.cookie2", "/");

          // Remember if user wants to stay logged in next session
          if ("yes".equals(req.getParameter("remember"))) {
            SecurityUtils.setRememberMeCookie(db, req, res, mem);
          }
          // Only local locations get a direct redirect. Any other location falls through to the
          // template with status success.
          if (location != null && isLocalLocation(req, location)) {
            // Redirect directly if the Location parameter is set.
            res.sendRedirect(location);
            // Commit transaction
            tr.commit();
            return;
          }
        }
      }

      try {
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("servletName", getClass().getName());
        tmpl.addObject("status", status);
        tmpl.addObject("lastUsername", username);
        tmpl.addObject("styleowner", req.getParameter("styleOwner"));
        tmpl.addObject("location", wtr.get(LOCATION_PARAM));
        if (activationMember != null) {
          String key;
          // The key is derived from the username when the password is null or empty, otherwise
          // from the password.
          if (credentials[1] == null || credentials[1].length() == 0) {
            key = SecurityUtils.encodePasswordForCookie(credentials[0]);
          } else {
            key = SecurityUtils.encodePasswordForCookie(credentials[1]);
          }
          tmpl.addObject("key", key);
          tmpl.addObject("member", activationMember);
          tmpl.addObject("email", activationMember.getEmail());
        }
        res.setContentType("text/xml; charset=utf-8");
        tmpl.resolve();
      } catch (IOException ex) {
        wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      }
      tr.commit();
    } catch (StartTransactionException ex) {
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      return;
    } catch (DatabaseException ex) {
      tr.abort();
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      return;
    } finally {
      db.close();
      db = null;
    }
  }

  /**
   * Indicates whether the location points to this server.
   *
   * @param req      The HTTP request
   * @param location The location to redirect to
   *
   * @return <code>true</code> for a relative location or an HTTP(S) URL on the same host.
   */
  private static boolean isLocalLocation(HttpServletRequest req, String location) {
    try {
      URI uri = new URI(location);
      String scheme = uri.getScheme();
      if (scheme == null) {
        // Without a scheme, only a location with no authority counts as local. For example "/home"
        // is true and "//other.host/x" is false.
        return uri.getRawAuthority() == null;
      }
      if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
        return false;
      }
      String host = uri.getHost();
      return host != null && host.equalsIgnoreCase(req.getServerName());
    } catch (URISyntaxException ex) {
      // An unparsable location is treated as not local, so it is never redirected to.
      return false;
    }
  }

  /**
   * Describes the servlet.
   */
  @Override
  public String getServletInfo() {
    return "Displays and processes a login form.";
  }

}
