package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateNode;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.util.Flags;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet is implements a logic API to add a member to a group.
 *
 */
@PublicAPI(ant=PublicAPI.Support.SUPPORTED, layout=PublicAPI.Support.SUPPORTED)
public final class AddMemberToGroup extends HttpServlet {

  private static final long serialVersionUID = -463814582870845175L;

  /** The default page size (1000). */
  private static final long DEFAULT_MAX_NB = 1000L;

  /**
   * Displays the form to add a member to a group, with defaults taken from the group flags.
   *
   * @see #doPost(HttpServletRequest, HttpServletResponse)
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
                                       throws ServletException, IOException {
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // get group details and any redirection location
    Long grp_id;
    try {
      grp_id = req.getParameter("grp") != null ? Long.valueOf(req.getParameter("grp")) : null;
    } catch (NumberFormatException ex) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "grp parameter invalid");
      return;
    }
    String grp_name = req.getParameter("groupname");
    String redirect = req.getParameter("redirect");

    // first make sure we have a database
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    // create transaction
    Transaction tr = new Transaction(db);
    try {

      // start transaction
      tr.begin();

      // look for group
      Group grp = grp_id != null ? DatabaseQuery.getGroupById(db, grp_id) : DatabaseQuery.getGroupByName(db, grp_name);
      if (grp == null) throw new DatabaseException("Group not found with id "+grp_id+" and name "+grp_name);

      // cannot add new members to personal group
      if (grp.getName().startsWith("member-")) {
        res.setStatus(HttpServletResponse.SC_FORBIDDEN);
        printError(req, res, "Forbidden", null, "Cannot add new members to personal groups.", false);

        // revert transaction
        tr.abort();
        return;
      }

      // set group flag attributes defaults
      String flags = grp.getFlags() != null ? grp.getFlags() : "";

      String role = flags.indexOf('t') != -1 ? "Contributor" : "Reviewer";

      String notification = "Immediate";
      if (flags.indexOf('n') != -1) {
        notification = "None";
      } else if (flags.indexOf('i') != -1) {
        notification = "Daily";
      }

      // create template
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));

      tmpl.addObject("group",        grp);
      tmpl.addObject("role",         role);
      tmpl.addObject("notification", notification);
      tmpl.addObject("listed",       "true");
      tmpl.addObject("confirm",      "Yes");
      tmpl.addObject("redirect",     redirect);

      // resolve template
      tmpl.resolve();

      // commit transaction
      tr.commit();

    } catch (StartTransactionException ex) {

      // send error
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error starting transcation: "+ex.getMessage());

      // no need to revert or commit transaction here
      return;
    } catch (DatabaseException ex) {

      // revert transaction
      tr.abort();
      // send error
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: "+ex.getMessage());

      // no need to commit transaction here
      return;
    } finally {

      // close database
      db.close();
      db = null;

    } // try
  } // do_get

  /**
   * Handles the actions of the add member form:
   *
   * <ul>
   *   <li><i>New Member</i> or <i>Add</i>: stores the group and role details in a web transaction.</li>
   *   <li><i>Find</i>: lists the members matching the find type and value.</li>
   *   <li><i>Add</i>: adds the member with the given username to the group.</li>
   * </ul>
   *
   * @see #doGet(HttpServletRequest, HttpServletResponse)
   * @see WebTransaction
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
                                       throws ServletException, IOException {
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // get group details, action and group member information parameters
    Long grp_id;
    try {
      grp_id = req.getParameter("grp") != null ? Long.valueOf(req.getParameter("grp")) : null;
    } catch (NumberFormatException ex) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "grp parameter invalid");
      return;
    }
    String grp_name = req.getParameter("groupname");
    String action = req.getParameter("action");
    String role = req.getParameter("role");
    String notification = req.getParameter("notification");
    boolean listed = !"No".equals(req.getParameter("listed"));
    String confirm = req.getParameter("confirm");
    String username = req.getParameter("mem_username");
    String find_type = req.getParameter("findType");
    String find_value = req.getParameter("findValue");

    // get request wrapper and page transaction
    WebRequest wreq = new WebRequest(req, res);

    // get request parameters
    int page = wreq.getLongParameter("page", false, Long.valueOf(1L)).intValue();
    int pagesize = wreq.getLongParameter("pagesize", false, Long.valueOf(DEFAULT_MAX_NB)).intValue();

    // return if an error
    if (wreq.hasError()) return;

    // get session from request
    HttpSession session = req.getSession(true);

    // create web transaction
    WebTransaction wtr = new WebTransaction(session, "SpecifyMember", true);
    WebTransaction gwtr = new WebTransaction(session, "SpecifyGroup", false);

    // first make sure we have a database
    Database db = wreq.getDatabase();
    if (db == null) return;

    // create transaction
    Transaction tr = new Transaction(db);
    try {

      // start transaction, add group to web transaction
      tr.begin();

      // look for group
      Group grp = grp_id != null ? DatabaseQuery.getGroupById(db, grp_id) : DatabaseQuery.getGroupByName(db, grp_name);
      if (grp == null) throw new DatabaseException("Group not found with id "+grp_id+" and name "+grp_name);
      gwtr.add("group", grp.getName());

      // get permissions object
      Permissions perm = null;
      try {
        perm = CustomFactory.getPermissions();
      } catch (FactoryException ex) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to load permissions: "+ex.getMessage());

        // revert transaction
        tr.abort();
        return;
      }

      // check permissions
      if (!PermissionManager.check(req, res, db, perm, new EditGroupCheck(grp))) {

        // revert transaction
        tr.abort();
        return;
      }

      // cannot add new members to personal group
      if (grp.getName().startsWith("member-")) {
        res.setStatus(HttpServletResponse.SC_FORBIDDEN);
        printError(req, res, "Forbidden", null, "Cannot add new members to personal groups.", false);

        // revert transaction
        tr.abort();
        return;
      }

      // prompt user to add member
      if ("New Member".equals(action) ||
          "Add".equals(action)) {

        // cannot add new moderator to group, as limit of one moderator per group
        if ("Moderator".equals(role) ||
            "Mod & App".equals(role)) {
          MemberForGroup mod = DatabaseQuery.getModeratorByGroupId(db, grp.getId(), true);

          if (mod != null) {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            printError(req, res, "Moderator already exists", null, "Only one moderator is allowed per group, please click on Back.", true);

            // revert transaction
            tr.abort();
            return;
          }
        }

        // store group and information in a web transaction
        wtr.add("group", grp.getName());

        if (notification == null || "".equals(notification)) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "notification parameters missing");

          // revert transaction
          tr.abort();
          return;
        }
        wtr.add("notification", notification);
        wtr.add("listed", listed);
        wtr.add("confirm", confirm);

        wtr.add("moderator", "Moderator".equals(role) || "Mod & App".equals(role));

        wtr.add("editor", "Contributor".equals(role) ||
                              "Manager".equals(role) ||
                              "Approver".equals(role) ||
                              "Moderator".equals(role) ||
                              "Mod & App".equals(role));

        String editorFlags = "editorFlags";
        if ("Guest".equals(role)) {
          wtr.add(editorFlags, "g");
        } else if ("Manager".equals(role)) {
          wtr.add(editorFlags, "e");
        } else if ("Approver".equals(role) ||
                   "Mod & App".equals(role)) {
          wtr.add(editorFlags, "ae");
        } else if ("Moderator".equals(role)) {
          wtr.add(editorFlags, "e");
        } else {
          wtr.add(editorFlags, "");
        }

        wtr.add("redirect", req.getParameter("redirect"));
      }

      // find members
      if ("Find".equals(action)) {
        if (find_type == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "findType parameter missing");

          // revert transaction
          tr.abort();
          return;

        } else if (find_value == null || "".equals(find_value)) {
          res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          printError(req, res, "Find value missing", "missing-parameter",
              "Please click on Back and enter a value to find by.", true );

          // commit transaction
          tr.commit();
          return;

        } else {

          // don't search on top project name if admin system
          String projectname = perm.getAdminSystem().booleanValue() ? null : GroupRule.getTopProjectName(grp);

          // initialise member list
          Collection<Member> mem_list = new ArrayList<>();

          // get members corresponding to find string. Uses "contains" search
          if ("username".equals(find_type)) {
            mem_list = DatabaseQuery.getMembersByUsernameEmailNameContainsProjectNameList(db, page, pagesize, find_value, "", "", "", projectname);

          } else if ("email".equals(find_type)) {
            mem_list = DatabaseQuery.getMembersByUsernameEmailNameContainsProjectNameList(db, page, pagesize, "", find_value, "", "", projectname);

          } else if ("firstName".equals(find_type)) {
            mem_list = DatabaseQuery.getMembersByUsernameEmailNameContainsProjectNameList(db, page, pagesize, "", "", find_value, "", projectname);

          } else if ("surname".equals(find_type)) {
            mem_list = DatabaseQuery.getMembersByUsernameEmailNameContainsProjectNameList(db, page, pagesize, "", "", "", find_value, projectname);
          }

          // create template
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("group",        grp);
          tmpl.addObject("role",         role);
          tmpl.addObject("notification", notification);
          tmpl.addObject("listed",       Boolean.valueOf(listed));
          tmpl.addObject("confirm",      confirm);
          tmpl.addObject("findType",     find_type);
          tmpl.addObject("findValue",    find_value);

          tmpl.addObject("members", mem_list.iterator());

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
        }

      // add member
      } else if ("Add".equals(action)) {
        if (username == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "username parameter missing");

          // revert transaction
          tr.abort();
          return;
        }

        // get member
        Member mem = DatabaseQuery.getMemberByUsername(db, username);
        if (mem == null) throw new DatabaseException("Member not found with username: "+username);

        String grpname = grp.getName();

        // send new password to a member added to the admin group
        if ("admin".equals(grpname)) {
          try {

            // don't add admins with a blank email address
            if ("No Email".equals(mem.getEmail())) {
              res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
              printError(req, res, "No Email Error", null, "For security reasons, existing members must have an email address to "+
                  "become an administrator.", true);

              // revert transaction
              tr.abort();
              return;
            }

            // generate new password
            String newPwd = RuleUtils.generatePassword(12);
            try {
              // if member has already been activated, reset password
              if (!MemberRule.isMemberActivated(mem)) {
                mem.setSubmitPref(Flags.add(mem.getSubmitPref(), 'p'));
                Emails.sendNewMember(db, mem, null, newPwd, null);
              } else {
                String useragent = req.getHeader("User-Agent");
                Emails.sendResetPasswordEmail(db, grp, mem, Emails.ResetReason.FORCED, useragent);
              }
            } catch (EmailException ex) {
              res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
              printError(req, res, "Email Error", null, "Failed to send reset password email to the member: "+ex.getMessage(), true);

              // revert transaction
              tr.abort();
              return;
            }

            // encode password
            mem.setPassword(SecurityUtils.encodeAndSaltPassword(newPwd));

          } catch (FoundationException ex) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Failed to generate reset password key: "+ex.getMessage());

            // revert transaction
            tr.abort();
            return;
          }

        } else {
          // check user can perform action
          if (!PermissionManager.check(req, db, perm, new AdminSystemCheck())) {

            // check existing member
            boolean hasGroups = (mem.getGroupsForMember(Predicates.predicateMemberForGroupNotNewToProjectGroupNameStartsWith(db, GroupRule.getTopProjectName(grp)+"-")).hasNext());
            if (!hasGroups) {
              res.setStatus(HttpServletResponse.SC_FORBIDDEN);
              printError(req, res, "Forbidden", null, "An existing member from another project cannot be added to this group in "+
                  "this way, use servlet NewMemberFormDo instead.", true);

              // revert transaction
              tr.abort();
              return;
            }

          } // not administrator
        } // not the admin group

        // add member and send appropriate emails
        try {
          MemberForGroupRule.addMemberToGroup(db, tr, req, username, wtr, gwtr);
        } catch (EmailException ex) {
          // send an error
          printError(req, res, "Member added with warnings", "warning", "The member was added but the notification could not be sent: "+ex.getMessage(), false);

          // no need to revert transaction
          tr.commit();
          return;
        }

        // display message
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("title",     "Member added successfully");
        tmpl.addObject("status",    "success-reload");
        tmpl.addObject("link",      "javascript:psClose()");
        tmpl.addObject("linkLabel", "Close");
        tmpl.resolve();

      // action is neither Find, Add nor New Member
      } else if (!"New Member".equals(action)) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "action parameter invalid");

        // revert transaction
        tr.abort();
        return;
      }

      // commit transaction
      tr.commit();

    } catch (StartTransactionException ex) {

      // send error
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error starting transcation: "+ex.getMessage());

      // no need to revert or commit transaction here
      return;
    } catch (DatabaseException ex) {

      // revert transaction
      tr.abort();
      // send error
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: "+ex.getMessage());

      // no need to commit transaction here
      return;
    } finally {

      // close database
      db.close();
      db = null;

    } // try
  } // do post

  private static String escapeXML(String value) {
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

  private static void printError(HttpServletRequest req,
                                 HttpServletResponse res,
                                 String title, String status,
                                 String message, boolean back) throws IOException {
    PrintWriter out = res.getWriter();
    try {
      XTemplate template = new XTemplate(new SiteXTemplateLoader(req, res));

      template.addObject("title", title);
      template.addObject("status", status == null? "error" : status);
      template.addObject("message", message);

      if (back) {
        template.addObject("link",  "javascript:back();");
        template.addObject("linkLabel", "Back");
      }
      template.resolve();
    } finally {
      out.close();
    }
  }

  /**
   * Returns a short description of the servlet.
   *
   * @return a String containing servlet description
   */
  @Override
  public String getServletInfo() {
    return "Adds a member to a group.";
  }
}
