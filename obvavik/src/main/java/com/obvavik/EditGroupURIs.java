/*
 * Lets an administrator view and edit the URI patterns (scheme, host, port, path) attached to a
 * group, and whether each is also in the "public" group. GET finds the group by the "grp" id, then
 * the "group" name, then the name held in the session. It checks admin rights and renders a
 * template with the group, all hosts and the public group's URIs. POST applies the form's edits in
 * one per-request Transaction that is committed in stages, logs URI changes through ChangesManager
 * batches, and on success calls doGet to redisplay the page.
 */
package com.obvavik;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.base.web.XTemplate;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Handles GET and POST requests to the servlet.
 */
@Deprecated
@PublicAPI
public final class EditGroupURIs extends HttpServlet {
  private static final long serialVersionUID = -5435736262926185390L;

  /**
   * Handles GET requests to the servlet,
   * @param request   The request.
   * @param response  The response.
   */
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws
                                                                               ServletException,
                                                                               IOException {
    // add the warning headers to indicate this is a deprecated API
    response.setHeader("Warning","299 - \"Deprecated API\" \"5.9500\"");

    // no longer needs to be set unless using servlet API 2.2
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && request.getCharacterEncoding() == null) {
      // The encoding is set before any parameter is read, because the servlet API ignores it once
      // parameters have been parsed.
      request.setCharacterEncoding("UTF-8");
    }
    // The wrapper supplies the database connection and the error responses used on every failure
    // path below.
    WebRequest wreq = new WebRequest(request, response);
    HttpSession session = request.getSession(true);
    String group_name;
    Long grp_id;
    Group grp;
    Group pub;
    Collection<GroupURI> pub_guri;
    WebTransaction gwtr = new WebTransaction(session, "SpecifyGroup", false);
    // Ascertain the group.
    group_name = (request.getParameter("group") != null ?
                  request.getParameter("group") : (String) gwtr.get("group"));
    // A non-numeric "grp" value is sent as the same 500 error response used below.
    try {
      grp_id = (request.getParameter("grp") != null ?
                Long.valueOf(Long.parseLong(request.getParameter("grp"))) : null);
    } catch (NumberFormatException ex) {
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      return;
    }
    Database db = wreq.getDatabase();
    // Nothing is opened yet, so returning here needs no transaction cleanup.
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Permissions perm = CustomFactory.getPermissions();
      // The response is handed to the check; on failure this method aborts the transaction and
      // returns without rendering, and the finally block still closes the database.
      if (!com.obvavik.base.permission.PermissionManager.check(request, response, db, perm, new AdminSystemCheck(request))) {
        tr.abort(); return;
      }
      // The public group's URIs go to the template beside the group's own, so the page can show
      // which of the group's URIs are public.
      pub = DatabaseQuery.getGroupByName(db, "public");
      pub_guri = pub.getGroupURIsCol();
      grp = null;
      if (grp_id != null) {
        grp = DatabaseQuery.getGroupById(db, grp_id);
      } else {
        grp = DatabaseQuery.getGroupByName(db, group_name);
      }
      if (grp == null) throw new DatabaseException("Group not found for id: " + grp_id +
                                                   " or name: " + group_name);
      // The stored name comes from the loaded group, not the request, so a lookup by id also
      // updates the session.
      group_name = grp.getName(); gwtr.add("group", group_name);
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();
      try {
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(request, response));
        tmpl.addObject("group", grp, "GroupURIForGroups/GroupURI/Host");
        tmpl.addObject("hosts", DatabaseQuery.getAllHostsAlpha(db, false, -1, -1).iterator());
        tmpl.addObject("publicGroupURIs", pub_guri.iterator());
        // This is true when doPost calls doGet after saving, because the request method is still
        // POST.
        tmpl.addObject("changesSaved", Boolean.valueOf("POST".equals(request.getMethod())));
        tmpl.resolve();
      } finally {
        out.close();
      }
      tr.commit();
    } catch (StartTransactionException ex) {
      // A failed begin has nothing to abort, so this handler only reports the error.
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                     "Failed to start transaction: " + ex.getMessage());
    } catch (Exception ex) {
      tr.abort();
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
    } finally {
      // Runs on every exit after the database was obtained, including the early return after a
      // failed permission check.
      db.close();
      db = null;
    }
  }

  /**
   * Handles POST requests from the servlet,
   * @param request   The request.
   * @param response  The response.
   */
  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws
                                                                                ServletException,
                                                                                IOException {
    // no longer needs to be set unless using servlet API 2.2
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && request.getCharacterEncoding() == null) {
      request.setCharacterEncoding("UTF-8");
    }
    WebRequest wreq = new WebRequest(request, response);
    HttpSession session = request.getSession(true);
    WebTransaction wtr = new WebTransaction(session, "EditGroupURIs", false);
    // A field missing from the form maps to null, so each lookup below must allow for that.
    Map<String, String> params = WebUtilities.parametersToHash(request);
    Database db = wreq.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    // Cleared by either error handler so the page is not redisplayed over the error response.
    boolean noerrors = true;
    try {
      tr.begin();
      Permissions perm = CustomFactory.getPermissions();
      if (!com.obvavik.base.permission.PermissionManager.check(request, response, db, perm, new AdminSystemCheck(request))) {
        tr.abort(); return;
      }
      String group_name = params.get("group");
      // POST finds the group only by name; an unknown name leaves grp null, and the call on the
      // next line fails into the 500 handler.
      Group grp = DatabaseQuery.getGroupByName(db, group_name);
      Iterator<GroupURI> grp_uris = grp.getGroupURIs();
      while (grp_uris.hasNext()) {
        GroupURI guri = grp_uris.next();
        if ("yes".equals(params.get("modify" + guri.getId()))) {
          // When "modify" is "yes" the matching "host" field must be present, or toLowerCase
          // throws and the whole request is aborted.
          String host_name = params.get("host" + guri.getId()).toLowerCase();
          host_name = HostRule.resolveAlias(db, host_name);
          Host host = DatabaseQuery.getHostByName(db, host_name);
          if (host == null) {
            host = HostRule.createHost(db, host_name, false);
            // With the "pshosts" email domain, the new host is committed and mail setup is
            // restarted, then a new transaction is begun so later edits still have one.
            if ("pshosts".equals(TemplateConstants.get("emailDomain"))) {
              tr.commit();
              Initialise.stopMail();
              Initialise.initMail(Settings.getServletContext());
              tr.begin();
            }
          }
        }
      }
      // ---- Data has been specified for a new GroupURI ----
      String scheme_new = params.get("schemeNew");
      if (scheme_new == null) {
        scheme_new = "";
      } else {
        scheme_new = scheme_new.toLowerCase();
      }
      String host_new = params.get("hostNew");
      if (host_new == null) {
        host_new = "";
      } else {
        host_new = host_new.toLowerCase();
      }
      Integer port_new = null;
      try {
        // Defaults to 80 when the field is absent or not a number: "8080" gives 8080, while "" or
        // "abc" gives 80.
        port_new = (params.containsKey("portNew") ?
                    new Integer(params.get("portNew")).intValue() : 80);
      } catch (NumberFormatException ex) {
        port_new = 80;
      }
      String path_new = params.get("pathNew");
      if (path_new == null) {
        path_new = "";
      } else {
        path_new = path_new.toLowerCase();
      }
      String public_new = params.get("publicNew");
      String editable_new = params.get("editableNew");
      // Add the host so that it can be used by existing GroupURIs, and
      // by the new GroupURI.
      if (!"".equals(host_new)) {
        // The new host is created here, before the loop, so a row edited in this same request can
        // already use it.
        host_new = HostRule.resolveAlias(db, host_new);
        Host host = DatabaseQuery.getHostByName(db, host_new);
        if (host == null) {
          host = HostRule.createHost(db, host_new, false);
          if ("pshosts".equals(TemplateConstants.get("emailDomain"))) {
            tr.commit();
            Initialise.stopMail();
            Initialise.initMail(Settings.getServletContext());
            tr.begin();
          }
        }
      }
      // ---- Handle GroupURIs for the specified Group ----
      Group pub = DatabaseQuery.getGroupByName(db, "public");
      Collection<GroupURI> pub_guri = pub.getGroupURIsCol();
      Collection<GroupURIForGroup> gurifgc = grp.getGroupURIForGroupsCol();
      Collection<GroupURI> grp_uric = grp.getGroupURIsCol();
      for (GroupURIForGroup gurifg : gurifgc) {
        GroupURI guri = gurifg.getGroupURI();
        if ("yes".equals(params.get("modify" + guri.getId()))) {
          String scheme = params.get("scheme" + guri.getId());
          String host_name = params.get("host" + guri.getId()).toLowerCase();
          host_name = HostRule.resolveAlias(db, host_name);
          Integer port = null;
          try {
            // A missing port field makes new Integer(null) throw NumberFormatException, so it also
            // falls back to 80.
            port = new Integer(params.get("port" + guri.getId()));
          } catch (NumberFormatException ex) {
            port = 80;
          }
          String path = params.get("path" + guri.getId()).toLowerCase();
          String public_flag = params.get("public" + guri.getId());
          String editable_flag = params.get("editable" + guri.getId());
          boolean editable = "yes".equals(editable_flag);
          // Looks for a GroupURI that already has the submitted values; the reference test below
          // sends any other result through the rewrite.
          GroupURI new_guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme,
                                                                            host_name, port,
                                                                            path);
          // Changed values start a change batch that first logs every URI under the old GroupURI
          // as deleted for this group.
          if (new_guri != guri) {
            String batch = "Editing group URI in " + grp.getName();
            ChangesManager changes = ChangesManager.getInstance();
            changes.startBatch(db, batch);
            // --- Remove the existing ---
            Collection<URI> old_uris = DatabaseQuery.getURIsByGroupURI(db, guri);
            for (URI uri : old_uris) {
              changes.deleteURI(db, batch, uri,
                                Collections.singletonList(grp));
            }
            if (new_guri != null) {
              // Another GroupURI already matches, so the group is moved onto it; the link is added
              // only if the group lacks it.
              if (!grp_uric.contains(new_guri)) {
                // Add the new GroupURI to the group
                GroupURIRule.addGroupURIToGroup(grp, new_guri, editable, db);
                // The link is committed and a new transaction opened before the matching
                // GroupURI's URIs are read and logged as modified.
                tr.commitAndStart();
                // TODO: reduces these queries
                Collection<URI> new_uris = DatabaseQuery.getURIsByGroupURI(db, new_guri);
                for (URI uri : new_uris) {
                  changes.modifyURI(db, batch, uri, grp);
                }
              }
              // Delete the old GroupURI from the group
              grp.removeGroupURIs(guri);
              tr.commit(true);
              guri = new_guri;
            } else {
              // No GroupURI matches the new values, so update this one in place
              guri.setScheme(scheme);
              guri.setHost(DatabaseQuery.getHostByName(db, host_name));
              guri.setPath(path);
              guri.setPort(port);
              // The edited pattern is rewritten in place, and its URIs are recomputed before the
              // folder check and the logging.
              GroupURIRule.updateURIs(db, guri);
              // Check to see if we're creating an index folder
              Collection<URI> furis = GroupURIRule.checkForFolderURIs(guri, db);
              tr.commitAndStart();
              // TODO: reduces these queries
              Collection<URI> uris = DatabaseQuery.getURIsByGroupURI(db, guri);
              for (URI uri : uris) {
                changes.modifyURI(db, batch, uri, grp);
              }
              for (URI uri : furis) {
                // Folder URIs are logged without a group, unlike the GroupURI's own URIs just
                // above.
                changes.modifyURI(db, batch, uri);
              }
            }
            changes.completeBatch(db, batch);
          }
          // The editable flag is applied even when the URI values did not change.
          gurifg.setEditURIs(editable);
          // Syncs public membership: "yes" adds a missing GroupURI, while any other value,
          // including an unticked box that sends nothing, removes a present one.
          if ("yes".equals(public_flag) && !pub_guri.contains(guri)) {
            // Add the GroupURI to the public group
            GroupURIRule.addGroupURIToGroup(pub, guri, false, db);
            tr.commit(true);
          } else if (!"yes".equals(public_flag) && pub_guri.contains(guri)) {
            // Delete the GroupURI from the public group
            pub.removeGroupURIs(guri);
            tr.commit(true);
          }
        } else if ("yes".equals(params.get("delete" + guri.getId()))) {
          ChangesManager changes = ChangesManager.getInstance();
          String batch = "Editing group " + grp.getName() + ", removing Group Folder " + guri.getPath();
          changes.startBatch(db, batch);
          // The removal is committed first, then the URIs under the GroupURI are logged as deleted
          // in the batch.
          grp.removeGroupURIs(guri);
          tr.commitAndStart();
          Collection<URI> old_uris = DatabaseQuery.getURIsByGroupURI(db, guri);
          // this is added as a group parameter to avoid loading them from the database
          for (URI uri : old_uris) {
            changes.deleteURI(db, batch, uri,
                              Collections.singleton(grp));
          }
          changes.completeBatch(db, batch);
          tr.commit(true);
        }
      }
      // Add a new GroupURI here if the given data was correct
      if (!("".equals(scheme_new) || "".equals(host_new) ||
            "".equals(path_new))) {
        GroupURI guri = GroupURIRule.addGroupURIForSchemeHostPortPath(db, pub,
                                                                      pub_guri,
                                                                      grp,
                                                                      grp_uric,
                                                                      scheme_new,
                                                                      host_new,
                                                                      port_new,
                                                                      path_new,
                                                                      "yes".equals(public_new),
                                                                      "yes".equals(editable_new));
        // Check to see if we're creating an index folder
        Collection<URI> furis = GroupURIRule.checkForFolderURIs(guri, db);
        tr.commitAndStart();
        ChangesManager changes = ChangesManager.getInstance();
        String batch = "Editing group " + grp.getName() + ", adding Group Folder " + guri.getPath();
        for (URI uri : furis) {
          changes.modifyURI(db, batch, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
        }
        // TODO: reduces these queries
        Collection<URI> uris = DatabaseQuery.getURIsByGroupURI(db, guri);
        for (URI uri : uris) {
          changes.modifyURI(db, batch, uri, grp);
        }
        changes.completeBatch(db, batch);
      }
      wtr.close();
      // The final commit covers whatever remains since the last staged commit.
      tr.commit();
    } catch (StartTransactionException ex) {
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                     "Failed to start transaction: " + ex.getMessage());
      noerrors = false;
    } catch (Exception ex) {
      tr.abort();
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      noerrors = false;
    } finally {
      db.close();
      db = null;
    }
    // doGet opens its own database and transaction and finds the group by the same "group"
    // parameter, so the page shows the saved state with changesSaved set.
    if (noerrors) doGet(request, response);
  }

  /**
   * @see HttpServlet#getServletInfo()
   */
  @Override
  public String getServletInfo() {
    return "Handles editing of groups.";
  }
}
