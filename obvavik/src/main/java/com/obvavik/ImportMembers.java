package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateNode;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Role;
import com.obvavik.member.Members;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * This servlet imports members from comma separated data.
 *
 * <p>It expects the following parameters to be set:
 *
 * <ul>
 * <li>data  - REQUIRED: list of members, one per line, in the format <em>e.g.</em>
 *      "firstName","surname","email","username","password"
 * <li>group - group to add members to (empty string if members are not to be added to a group)
 * <li>notification - any of of the notification settings (defaults to "Immediate")
 * <li>role  - any of the roles defined (if not valid, derived from the group flags)
 * </ul>
 */
@PublicAPI(ant=PublicAPI.Support.SUPPORTED,
           layout=PublicAPI.Support.SUPPORTED)
public final class ImportMembers extends HttpServlet {

  /**
   * As requested by Java.
   */
  private static final long serialVersionUID = -1398130869312462848L;

// Servlet methods
// ------------------------------------------------------------------------------------------

  /**
   * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
                                                 throws ServletException, IOException {
    // If the servlet engines implements the 2.2 spec, the encoding will have been set
    // automatically...
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // The encoding must be set before any parameter is read, or the values are decoded with the
      // container default.
      req.setCharacterEncoding("UTF-8");
    }
    // Start request
    WebRequest wr = new WebRequest(req, res);

    // Database connection
    Database db = wr.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      // Start a new transaction
      tr.begin();
      // Check that we are allowed to administer
      Permissions perm = CustomFactory.getPermissions();
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }
      // An empty group name means no group is shown.
      String groupname = wr.getParameter("group", "");
      Group grp = "".equals(groupname)? null : DatabaseQuery.getGroupByName(db, groupname);
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("group", grp );
      tmpl.resolve();
      tr.commit();

    } catch (StartTransactionException ex) {
        wr.sendError(500, "Failed to start transaction: "+ex.getMessage());
        return;
    } catch (FoundationException ex) {
        tr.abort();
        wr.sendError(500, "Unknown error: "+ex.getMessage());
        return;
    } catch (DatabaseException ex) {
        tr.abort();
        wr.sendError(500, "Unknown error: "+ex.getMessage());
        return;
    } finally {
        // Clean up database connection
        db.close();
        db = null;
    }
  }

  /**
   * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
                                                 throws ServletException, IOException {
    // If the servlet engines implements the 2.2 spec, the encoding will have been set
    // automatically...
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // The encoding must be set before any parameter is read, or the data lines are decoded with
      // the container default.
      req.setCharacterEncoding("UTF-8");
    }
    // Start request
    WebRequest wreq = new WebRequest(req, res);

    // Get incoming member details...
    String data = req.getParameter("data");
    // An empty group name means members are created without being added to a group.
    String group_name = wreq.getParameter("group", "");
    String notification = wreq.getParameter("notification", "Immediate");
    String role = wreq.getParameter("role");
    boolean listed  = wreq.getBooleanParameter("listed", false);
    boolean createPersonalGroup = wreq.getBooleanParameter("createpersonal", false);

    // Database connection
    Database db = wreq.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      // Start a new transaction
      tr.begin();
      // Check that we are allowed to administer
      Permissions perm = CustomFactory.getPermissions();
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }
      // Add to a group if necessary
      Group group = null;
      if (!"".equals(group_name)) {
        group = DatabaseQuery.getGroupByName(db, group_name);
        // The "admin" group is rejected even when it exists, so this import cannot add members to
        // it.
        if (group == null || "admin".equals(group_name)) {
          wreq.sendError(400, "Invalid group name "+group_name);
          tr.abort();
          return;
        }
      }

      // Use the given role, or default it from the group flags
      Role psrole = Role.forTitle(role);
      if (psrole == null && group != null) {
        // A group whose flags contain 't' gives contributors; otherwise members join as reviewers.
        // This default is only used when the role parameter does not match a known role.
        Boolean contributor = group.getFlags() != null && group.getFlags().indexOf('t') != -1;
        psrole = contributor ? Role.CONTRIBUTOR : Role.REVIEWER;
      }

      // Import the members
      List<Members.MemberDetails> created = new ArrayList<>();
      List<Members.MemberDetails> existing = new ArrayList<>();
      List<Members.MemberDetails> failed = new ArrayList<>();
      int totalread;
      try {
        totalread = Members.importMembers(db, tr, data, createPersonalGroup, group, psrole, Notification.forType(notification), listed, created, existing, failed);
      } catch (IllegalArgumentException ex) {
        // A single malformed line ends the request with 400 and no result page, rather than
        // being listed as failed; members committed before it are not undone.
        tr.abort();
        wreq.sendError(400, "Invalid Data: "+ex.getMessage());
        return;
      }

      // Build the result list
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("group", group );
      tmpl.addObject("totalread", totalread);
      tmpl.addObject("created", created.stream().map(Members.MemberDetails::getMember).iterator());
      XTemplateNode failedNode, existingNode;
      if (!failed.isEmpty()) {
        failedNode = new XTemplateNode();
        failedNode.setName("failed");
        // The object is XML already written by XMLWriter; making it safe would escape the markup.
        failedNode.setMakeSafe(false);
        StringWriter xmlFailed = new StringWriter();
        XMLWriter xml = new XMLWriterImpl(xmlFailed);
        for (Members.MemberDetails md : failed) {
          md.toXML(xml);
        }
        failedNode.setObject(xmlFailed.toString());
        tmpl.addObject("failed", failedNode);
      }
      if (!existing.isEmpty()) {
        existingNode = new XTemplateNode();
        existingNode.setName("existing");
        // The object is XML already written by XMLWriter; making it safe would escape the markup.
        existingNode.setMakeSafe(false);
        StringWriter xmlExisting = new StringWriter();
        XMLWriter xml = new XMLWriterImpl(xmlExisting);
        for (Members.MemberDetails md : existing) {
          md.toXML(xml);
        }
        existingNode.setObject(xmlExisting.toString());
        tmpl.addObject("existing", existingNode);
      }
      tmpl.resolve();

      // End transaction
      tr.commit();

    } catch (StartTransactionException ex) {
        wreq.sendError(500, "Failed to start transaction: "+ex.getMessage());
        return;
    } catch (FoundationException ex) {
        tr.abort();
        wreq.sendError(500, "Unknown error: "+ex.getMessage());
        return;
    } catch (DatabaseException ex) {
        tr.abort();
        wreq.sendError(500, "Unknown error: "+ex.getMessage());
        return;
    } finally {
        // Clean up database connection
        db.close();
        db = null;
    }
  } // end of doPost

  /**
   * @see javax.servlet.http.HttpServlet#getServletInfo()
   */
  @Override
  public String getServletInfo() {
    return "Imports members from comma separated data.";
  }

}
