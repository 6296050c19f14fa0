/*
 * Servlet that shows the application's configuration to administrators. Each GET first checks
 * admin permission inside a short transaction and closes the database connection, then, if asked,
 * reloads the settings and the webhook and account lockout settings that depend on them. Finally
 * it adds every key of nine settings groups to an XTemplate as setting nodes and resolves the
 * template to render the response.
 */
package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateNode;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicAPI(ant = PublicAPI.Support.SUPPORTED, layout = PublicAPI.Support.SUPPORTED)
public final class ViewSettings extends HttpServlet {

  private static final long serialVersionUID = -7336833848909595045L;

  /**
   * Handles the <code>GET</code> method by displaying the settings,
   * reloading them first when the <code>action</code> parameter is
   * <code>reload</code>.
   *
   * @param req
   *            The <code>HttpServletRequest</code> object passed by the server
   *
   * @param res
   *            The <code>HttpServletResponse</code> object passed by the
   *            server.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

    // Set request encoding to be UTF-8
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");

    WebRequest wreq = new WebRequest(req, res);
    Database db = wreq.getDatabase();

    // No database means the request cannot be checked, so nothing further is done here.
    if (db == null) return;

    Transaction tr = new Transaction(db);

    try {
      tr.begin();

      Permissions perm = CustomFactory.getPermissions();
      // A failed check aborts the transaction and returns; the response for a refused request is
      // left to the permission check.
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }

      // Commit transaction
      tr.commit();

    } catch (StartTransactionException ex) {
      // No abort is needed here because the transaction never began.
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
          "Failed to start transaction: " + ex.getMessage());
      return;
    } catch (FoundationException | DatabaseException ex) {
      tr.abort();
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
          "Unknown internal error: " + ex.getMessage());
      return;
    } finally {
      // Runs on every path, including the early returns, so the connection is closed before any
      // template work.
      db.close();
      db = null;
    }

    String action = req.getParameter("action");

    try {

      // Settings are reinitialised first so that the webhook and lockout components read the new
      // values.
      if ("reload".equals(action)) {
        Settings.init(this.getServletConfig().getServletContext(), false);
        WebhookManager.updateSettings();
        AccountLockout.retrieveSettings();
      }

      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));

      // The second argument becomes each node's type attribute; it is lowercased for the two
      // default groups, e.g. groupDefault keys appear with type groupdefault.
      addSettings(tmpl, "global",  "global");
      addSettings(tmpl, "database", "database");
      addSettings(tmpl, "jdo", "jdo");
      addSettings(tmpl, "mime", "mime");
      addSettings(tmpl, "template", "template");
      addSettings(tmpl, "web", "web");
      addSettings(tmpl, "groupDefault", "groupdefault");
      addSettings(tmpl, "group", "group");
      addSettings(tmpl, "projectDefault", "projectdefault");

      // Resolved only after all nine groups are added, so the template sees every setting at once.
      tmpl.resolve();

    } catch (IOException ex) {
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Unknown error: " + ex.getMessage());
    }
  }

  /**
   * Adds the settings under the given key to the template.
   *
   * @param template   Template to update.
   * @param settingsKey Settings key.
   * @param prefix    Settings prefix.
   */
  private void addSettings(XTemplate template, String settingsKey, String prefix) {
    // Each key yields one node named setting carrying type and name attributes and the value as
    // its object, all added under the same setting name; keys are cast to String.
    Enumeration<Object> e = Settings.keys(settingsKey);

    while(e.hasMoreElements()) {
      String key = (String)e.nextElement();
      String value = Settings.get(settingsKey, key);
      XTemplateNode propNode = new XTemplateNode();
      propNode.setName("setting");
      propNode.setAttribute("type", prefix);
      propNode.setAttribute("name", key);
      propNode.setObject(value);
      template.addObject("setting", propNode);
    }
  }

  /**
   * Returns a short description of this servlet.
   *
   * @return A short description of this servlet.
   */
  public String getServletInfo() {
    return "Displays ObvaVik settings.";
  }
}
