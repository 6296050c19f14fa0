package com.obvavik;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateNode;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet provide logic for the Choose Member wizard in the ObvaVik administrator console.
 *
 */
@PublicAPI(ant=PublicAPI.Support.UNSUPPORTED, layout=PublicAPI.Support.SUPPORTED)
public final class ChooseMember extends HttpServlet {

  private static final long serialVersionUID = -8678519956888876303L;

  /** The default page size (1000). */
  private static final long DEFAULT_MAX_NB = 1000L;

  /**
   * Displays the <i>ChooseMember</i> form used to search for members in the directory.
   *
   * @see #doPost(HttpServletRequest, HttpServletResponse)
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
                                                throws ServletException, IOException {
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // get session from request
    HttpSession session = req.getSession(true);

    // create web transaction
    WebTransaction wtr = new WebTransaction(session, "SpecifyMember", false);

    // get request wrapper and page transaction
    WebRequest wreq = new WebRequest(req, res);

    // get request parameters
    int page = wreq.getLongParameter("page", false, Long.valueOf(1L)).intValue();
    int pagesize = wreq.getLongParameter("pagesize", false, Long.valueOf(DEFAULT_MAX_NB)).intValue();

    // return if an error
    if (wreq.hasError()) return;

    // get parameter defining whether to search or not (defaults to search)
    String search = req.getParameter("search");
    if ("false".equals(search)) {
      try {

        // create template
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("search", "false");
        // resolve template
        tmpl.resolve();
      } catch (Exception ex) {
        wreq.sendError(ex);
      }
      return;
    }

    // first make sure we have a database
    Database db = wreq.getDatabase();
    if (db == null) return;

    // create transaction
    Transaction tr = new Transaction(db);
    try {

      // start transaction
      tr.begin();

      // get permissions object
      Permissions perm = CustomFactory.getPermissions();

      // check permissions
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {

        // revert transaction
        tr.abort();
        return;
      }

      // initialise member list
      Collection<Member> mem_list = null;

      // if listAll is true - select all members
      String listAll = req.getParameter("listAll");
      if (listAll == null) {
        listAll = (String)wtr.get("listAll");
      }

      if ("true".equals(listAll)) {
        mem_list = DatabaseQuery.getAllMembersListAlpha(db, page, pagesize);
      } else {
        String username = req.getParameter("username");
        if (username == null) {
          username = (String)wtr.get("username");
        }
        String email = req.getParameter("email");
        if (email == null) {
          email = (String)wtr.get("email");
        }
        String firstName = req.getParameter("firstName");
        if (firstName == null) {
          firstName = (String)wtr.get("firstName");
        }
        String surname = req.getParameter("surname");
        if (surname == null) {
          surname = (String)wtr.get("surname");
        }

        // get members matching all criteria, and if that yields zero results,
        // search by email only.
        mem_list = DatabaseQuery.getMembersByUsernameEmailNameList(db, page, pagesize, username, email, firstName, surname);
        if (mem_list.size() == 0) {
          mem_list = DatabaseQuery.getMembersByUsernameEmailNameList(db, page, pagesize, "", email, "", "");
        }
      }

      // get print writer
      res.setContentType("text/html");
      PrintWriter out = res.getWriter();
      try {

        // create template
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));

        // add members and number of members
        tmpl.addObject("members", mem_list.iterator());
        tmpl.addObject("numberMembers", Integer.valueOf(mem_list.size()));

        // create xml hierarchy of member email addresses
        XTemplateNode emailsnode = new XTemplateNode();
        emailsnode.setName("emails");

        for (Member mem : mem_list) {
          XTemplateNode node = new XTemplateNode();
          node.setName("memberemail");
          node.setMakeSafe(false);

          // populate the node with the obect
          node.setObject("<memberid>" + mem.getId() + "</memberid><email>" + escapeXML(mem.getEmail()) + "</email>");
          emailsnode.addChild(node);
        }

        // add object to template
        tmpl.addObject("emails", emailsnode);

        // resolve template
        tmpl.resolve();

      } finally {

        // close all streams
        out.close();

        // commit transaction
        tr.commit();
      }

    } catch (StartTransactionException ex) {

      // send error
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to start transaction: "+ex.getMessage());

      // no need to revert or commit transaction here
      return;
    } catch (Exception ex) {

      // revert transaction
      tr.abort();
      // send error
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);

      // no need to commit transaction here
      return;
    } finally {

      // close database
      db.close();
      db = null;
    }
  }

  /**
   * Processes the username typed in the search box.
   *
   * @see #doGet(HttpServletRequest, HttpServletResponse)
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
                                                throws ServletException, IOException {
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    String username = req.getParameter("username");

    // create new member link
    if ("Create New Member".equals(username)) {
      res.sendRedirect( WebUtilities.hostURL(req) + TemplateConstants.get("servletPrefix") + "/com.obvavik.AddMember?t=" + new Date().getTime());
      return;
    }

    // get session from request
    HttpSession session = req.getSession(true);

    // create web transaction
    WebTransaction wtr = new WebTransaction(session, "SpecifyMember", false);
    WebTransaction gwtr = new WebTransaction(session, "SpecifyGroup", false);

    // get request wrapper and page transaction
    WebRequest wreq = new WebRequest(req, res);

    // first make sure we have a database
    Database db = wreq.getDatabase();
    if (db == null) return;

    // create transaction and start
    Transaction tr = new Transaction(db);
    try {

      // start transaction
      tr.begin();

      // get permissions object
      Permissions perm = CustomFactory.getPermissions();

      // check permissions
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck())) {

        // revert transaction
        tr.abort();
        return;
      }

      // store username, or add member to group if a group was specified
      if (wtr.get("group") == null) {
        wtr.add("username", username);
      } else {
        // add member and send appropriate emails
        MemberForGroupRule.addMemberToGroup(db, tr, req, username, wtr, gwtr);
      }

      // commit transaction
      tr.commit();
    } catch (StartTransactionException ex) {

      // send error
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to start transaction: "+ex);
      return;

    } catch (EmailException ex) {

      // revert transaction
      tr.abort();
      // send error
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to send an email: "+ex);
      return;

    } catch (Exception ex) {

      // revert transaction
      tr.abort();
      // send error
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      return;
    } finally {

      // close database
      db.close();
      db = null;
    }

    // redirect
    res.sendRedirect( WebUtilities.hostURL(req) + wtr.get("redirect") + "?t=" + new Date().getTime());
  }

  private static String escapeXML(String value) {
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

  /**
   * Returns a short description of the servlet.
   *
   * @return a String containing servlet description
   */
  @Override
  public String getServletInfo() {
    return "Displays the choose member form.";
  }
}
