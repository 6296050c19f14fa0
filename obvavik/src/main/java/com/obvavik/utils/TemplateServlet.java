package com.obvavik.utils;

import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionException;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateDoc;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that uses XTemplate instead of XSL templates but that provides the same
 * extensibility for the overriding templates directory.
 *
 * <p>This servlet sets up the permission checks for AC.
 *
 */
public abstract class TemplateServlet extends HttpServlet {

  /** For serialisation purposes */
  private static final long serialVersionUID = -9080379560033134652L;

  /** A reference to the document with the templates */
  private XTemplateDoc tdoc;

  /**
   * Initialise the doc for this servlet
   */
  @Override
  public final void init(ServletConfig config) throws ServletException {
    super.init(config);
    // service rebuilds this on every request before using it.
    this.tdoc = new XTemplateDoc(getXslPath());
  }

  /**
   * Main processing steps.
   */
  @Override
  public final void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Create a reference to the templates
    this.tdoc = new XTemplateDoc(getXslPath());
    // Set character encoding
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // This must run before any parameter is read, or the container has already decoded them. It
      // is skipped when the settings declare servlet API 2.2 or the client sent an encoding.
      req.setCharacterEncoding("UTF-8");
    }
    // disable cache like AC
    res.setHeader("Cache-Control", "no-store");
    // Together with no-store, these headers keep browsers and proxies from caching; an Expires of
    // 0 is already in the past.
    res.setHeader("Pragma", "no-cache");
    res.setDateHeader("Expires", 0L);
    // Get the connection to use
    Database db = WebRequest.getDatabase(res);
    // Returning here happens before the try, so the finally block's close is not reached.
    if (db == null) return;
    // Get a transaction
    Transaction tr = null;
    // From here on, the finally block closes db on every path, including a refused permission
    // check.
    try {
      // Start the transaction
      tr = new Transaction(db);
      // Everything from the permission check to rendering runs in one transaction, which is
      // committed only after the template has resolved.
      tr.begin();
      // Check the permissions
      Permissions perm = CustomFactory.getPermissions();
      PermissionCheck pc = getPermissionCheck(req, db);
      // The permission check runs before any template work. On refusal the transaction is aborted
      // and nothing more is done here.
      if (!PermissionManager.check(req, res, db, perm, pc)) {
        tr.abort(); // No changes were made...
        return;
      }
      // Generate the XTemplate
      XTemplate tmpl = new XTemplate(req);
      updateXTemplate(req, res, db, tr, perm, tmpl);
      // Load the resolver for the template
      SiteXTemplateLoader sxtl = new SiteXTemplateLoader(req, res);
      tmpl.setLoader(sxtl);
      // Convert the template into HTML output (an empty path is the servlet's default template)
      String name = getClass().getSimpleName();
      tmpl.resolve(getXslPath().isEmpty() ? new XTemplateDoc(name + '/' + name + ".xsl") : this.tdoc);
      // Commit any changes to the database
      tr.commit();
    } catch (Exception e) {
      // Any failure, including one in updateXTemplate or resolve, aborts the transaction and sends
      // a 500. The standard servlet error attributes are set first for the error page.
      if (tr != null) tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", e);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Unknown error: " + e.getMessage());
    } finally {
      // Close DB connection
      db.close();
    }
  }

  // Required methods to configure the servlet
  // ----------------------------------------------------------------------------------------------

  /**
   * Provide the required values for the template.
   *
   * @param req  The servlet request
   * @param res  The servlet response
   * @param db   The database connection available
   * @param tr   The transaction available
   * @param perm The permissions
   * @param tmpl The template to be updated
   *
   * @throws Exception Might the database or resources are invalid.
   */
  public abstract void updateXTemplate(HttpServletRequest req, HttpServletResponse res, Database db, Transaction tr, Permissions perm, XTemplate tmpl) throws Exception;

  /**
   * @return The path to the default XSL templates, which might be overridden by the site
   */
  public abstract String getXslPath();

  /**
   * Default implementation that is expected to be overridden.
   * @param req The associated request
   * @param db  The database to get the tables of the group
   * @return The permission check for the servlet, an authenticated internal check by default
   * @throws PermissionException Might permission check fails
   */
  public PermissionCheck getPermissionCheck(HttpServletRequest req, Database db) throws PermissionException {
    // Subclasses override this to change who may access the servlet; the default requires an
    // AuthenticatedInternalCheck.
    return new AuthenticatedInternalCheck();
  }

}
