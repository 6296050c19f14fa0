package com.obvavik;

import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateNode;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.MemberForGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET lists the admin group's members, and POST deletes the selected ones and then lists again.
 * Both require the admin system permission.
 */
@Deprecated
@PublicAPI(layout = PublicAPI.Support.SUPPORTED,
           ant    = PublicAPI.Support.UNSUPPORTED)
public final class EditAdmin extends HttpServlet {

  private static final long serialVersionUID = -6737628693918125706L;
  private static final int DEFAULT_MAX_NB = 1000;

  /**
   * Lists the members of the admin group.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // deprecated service
    res.setHeader("Warning", "299 - \"Deprecated API\" \"5.9500\"");

    // default the character encoding unless running on servlet API 2.2
    if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
      if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");
    }

    // get page and pagesize
    WebRequest wreq = new WebRequest(req, res);
    // page defaults to 1 and pagesize to 1000. If either parameter is rejected, the method returns
    // before the database is opened.
    int page = wreq.getIntParameter("page", false, 1);
    int pagesize = wreq.getIntParameter("pagesize", false, DEFAULT_MAX_NB);
    if (wreq.hasError()) return;

    Database db = wreq.getDatabase();
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      // check permission to get the list of administrators
      Permissions perm = CustomFactory.getPermissions();
      // On refusal the transaction is aborted and nothing more is written here.
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }

      // get admin group
      Group grp = DatabaseQuery.getGroupByName(db, "admin");

      // create template
      com.obvavik.base.web.XTemplate tmpl = new com.obvavik.base.web.XTemplate(new SiteXTemplateLoader(req, res));

      // get a list of group members
      Iterator<com.obvavik.db.model.MemberForGroup> grp_memi = DatabaseQuery.getMembersForGroupByGroupIdAlpha(db, page, pagesize, grp.getId());

      // for each member
      List<XTemplateNode> grp_mems = new ArrayList<>();
      while (grp_memi.hasNext()) {
        com.obvavik.db.model.MemberForGroup mfg = grp_memi.next();
        // create xml and add id
        XTemplateNode mfg_node = new XTemplateNode();
        mfg_node.setObject(mfg);
        // Selects the Member or Moderator element of each membership.
        mfg_node.setXpath("Member | Moderator");

        // get members email address
        if (mfg.getListed()) {
          XTemplateNode dnode = new XTemplateNode();
          dnode.setName("email");
          dnode.setObject(mfg.getMember().getEmail());
          mfg_node.addChild(dnode);
        }
        // add to list
        grp_mems.add(mfg_node);
      }
      tmpl.addObject("groupMembers", grp_mems.iterator());
      // add group
      tmpl.addObject("group", grp);
      tmpl.resolve();
      tr.commit();

    } catch (StartTransactionException ex) {
      // These are the standard servlet error attributes, so an error page can read the failure. No
      // abort is done because the transaction never began.
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to start transaction: "+ex.getMessage());
    } catch (Exception ex) {
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: "+ex.getMessage());
    } finally {
      db.close();
      db = null;
    }
  } // doGet

  /**
   * Deletes members from the admin group.
   *
   * @param req - the HTTP request
   * @param res - the HTTP response
   * @throws ServletException - when an input or output error is detected when the servlet handles the POST request
   * @throws IOException - by the input stream
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // deprecated service
    res.setHeader("Warning", "299 - \"Deprecated API\" \"5.9500\"");

    // default the character encoding unless running on servlet API 2.2
    if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
      if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");
    }

    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      // check permission to get the list of administrators
      Permissions perm = CustomFactory.getPermissions();
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }

      // get admin group
      Group grp = DatabaseQuery.getGroupByName(db, "admin");

      // for each member
      Iterator<com.obvavik.db.model.MemberForGroup> mfgi = grp.getMembersForGroup();
      // if everyone deleted then produce error message
      boolean all_deleted = true;
      // loop through each member
      while (mfgi.hasNext()) {
        MemberForGroup mfg = mfgi.next();
        // delete status?
        if ("yes".equals(req.getParameter("delete"+mfg.getId()))) {
          // remove the member's cached user details
          UserDetailsManager mgr = new UserDetailsManager();
          // The cache entry is removed outside the transaction and stays removed even when the
          // deletes are aborted below.
          mgr.remove(mfg.getMember().getId());

          // delete from administrators
          mfg.delete(db);
        } else {
          // if not deleted, then not all deleted!
          all_deleted = false;
        }
      }
      // if all deleted then oops! display error message
      if (all_deleted) {
        // Aborting rolls back every delete made in the loop, so at least one administrator
        // remains. The abort runs even if rendering fails.
        try {
          com.obvavik.base.web.XTemplate tmpl = new com.obvavik.base.web.XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "Cannot delete all administrators");
          tmpl.addObject("status", "error");
          tmpl.addObject("message", "You must leave at least one administrator. Please click on Back and correct the form.");
          tmpl.addObject("link", "javascript:history.back()");
          tmpl.addObject("linkLabel", "Back");
          tmpl.resolve();
        } finally {
          tr.abort();
        }
        // Returning skips the re-listing, so the error page is the only output.
        return;
      }
      tr.commit();

    } catch (StartTransactionException ex) {
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to start transaction: "+ex.getMessage());
      return;
    } catch (Exception ex) {
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: "+ex.getMessage());
      return;
    } finally {
      db.close();
      db = null;
    }

    // continue as get
    doGet(req, res);
  } // doPost

  @Override
  public String getServletInfo() {
    return "Returns the list of Administrators.";
  }

}
