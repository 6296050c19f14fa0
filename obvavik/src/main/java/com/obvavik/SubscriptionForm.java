/*
 * Servlet that shows and edits the signed-in member's group subscriptions. doPost only sets the
 * request encoding and hands off to doGet, which does all the work in one database transaction.
 * doGet parses the numeric parameters and runs a permission check. It sorts the member's
 * memberships into lists for the page and applies the requested action ("sub", "modify", "accept",
 * "unsub", "notifyList" or "save"). It then renders a template from those lists. The transaction
 * is committed on success and aborted on most failures, and the database is closed in every case.
 */
package com.obvavik;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Moderator;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Marked deprecated both as a Java API and in its PublicAPI support levels for templates and
 * layouts.
 */
@Deprecated
@PublicAPI(ant = PublicAPI.Support.DEPRECATED, layout = PublicAPI.Support.DEPRECATED)
public final class SubscriptionForm extends HttpServlet {

  private static final long serialVersionUID = -6892279793783794445L;

  /**  -- Methods ---------------------------------------------------------*/

  /**
   * Handles a GET request.
   *
   * @param req The servlet request
   * @param res The servlet response
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

    // HttpServletRequest.setCharacterEncoding first appeared in Servlet 2.3, so it is skipped when
    // the setting says the container is 2.2. It must run before any getParameter call, or
    // parameters would be decoded with the container default.
    if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
      if (req.getCharacterEncoding() == null) {
        req.setCharacterEncoding("UTF-8");
      }
    }

    HttpSession session = req.getSession(true);
    // Session-scoped state whose "archive" value decides, throughout the method, whether archived
    // groups are shown ("show") or hidden.
    WebTransaction gwtr = new WebTransaction(session, "GroupExplorer", false);

    String action = req.getParameter("action");
    Long grp_id, uri_id, sgrp_id;
    String grp_name = req.getParameter("groupName");
    String details = req.getParameter("details");
    String notify = req.getParameter("notify");
    // Only the exact value "Yes" counts as listed; a missing parameter gives false.
    Boolean listed = "Yes".equals(req.getParameter("listed"));
    String sgrp = req.getParameter("sgrp");
    try {
      // Each id is null when its parameter is absent; any non-numeric value ends the request with
      // 400. For example, sgrp=all gives sgrp_id null, sgrp=12 gives 12, and grp=abc gives a 400
      // error.
      grp_id = (req.getParameter("grp") != null) ? Long.valueOf(Long.parseLong(req.getParameter("grp"))) : null;
      uri_id = (req.getParameter("uri") != null) ? Long.valueOf(Long.parseLong(req.getParameter("uri"))) : null;
      sgrp_id = (sgrp != null && !"all".equals(sgrp)) ?
            Long.valueOf(Long.parseLong(sgrp)) : null;
    } catch (NumberFormatException ex) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "grp, uri or sgrp parameter invalid");
      return;
    }

    Database db = WebRequest.getDatabase(res);
    // With no database the method returns before opening a transaction, so the finally block that
    // closes db is never entered.
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {

      // begin transaction
      tr.begin();

      // check permissions
      Permissions perm = CustomFactory.getPermissions();
      // On a failed check, the transaction is aborted and nothing more is written from here.
      if (!PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck())) {
        tr.abort();
        return;
      }

      Member mem = DatabaseQuery.getMemberById(db, perm.getMemberId());
      // cont_grps holds the groups this member may see, and cur_grps holds the active memberships.
      // The notify, daily and list lists mirror each membership's settings for the page. all_grps
      // maps every group, including deregistered ones, to its membership record so later loops can
      // update it.
      List<Group> cont_grps = new ArrayList<Group>();
      List<Group> cur_grps = new ArrayList<Group>();
      List<Group> notify_grps = new ArrayList<Group>();
      List<Group> daily_grps = new ArrayList<Group>();
      List<Group> list_grps = new ArrayList<Group>();
      List<Group> deregister_grps = new ArrayList<Group>();
      Hashtable<Group, MemberForGroup> all_grps = new Hashtable<Group, MemberForGroup>();

      Iterator<MemberForGroup> cur_gfmi = mem.getGroupsForMember();
      while (cur_gfmi.hasNext()) {
        MemberForGroup mfg = (cur_gfmi.next());
        Group grp = mfg.getGroup();

        // A deleted membership only goes to the deregistered list and never makes its group
        // visible. It is still put into all_grps further down.
        if (MemberForGroupRule.isDeletedMember(mfg)) {
          deregister_grps.add(grp);
        } else if (!"admin".equals(grp.getName()) && (grp.getFlags() == null ||
                grp.getFlags().indexOf("d") == -1 ||
                "show".equals(gwtr.get("archive")))) {
          // Joining a group also makes visible the groups controlled by that group's name. The
          // "admin" group and groups flagged "d" are skipped, unless archives are being shown.
          cont_grps.addAll(DatabaseQuery.getGroupsByControlGroupNameCol(db, grp.getName(), "show".equals(gwtr.get("archive"))));
          cont_grps.add(grp);
          cur_grps.add(grp);
          if ("Immediate".equals(mfg.getNotification())) {
            notify_grps.add(grp);
          }
          if ("Daily".equals(mfg.getNotification())) {
            daily_grps.add(grp);
          }
          if (mfg.getListed()) {
            list_grps.add(grp);
          }
        }
        all_grps.put(grp, mfg);
      }  // end of current groups
      // Public groups are visible to every member whether or not they have joined them.
      Collection<Group> public_grps = DatabaseQuery.getGroupsByControlGroupNameCol(db, "public", "show".equals(gwtr.get("archive")));
      cont_grps.addAll(public_grps);

      Group grp = null;
      MemberForGroup mfg = null;
      boolean changessaved = false;

      // When both are given, a numeric grp id wins over groupName.
      if (grp_id != null || grp_name != null) {
        if (grp_id != null) {
          grp = DatabaseQuery.getGroupById(db, grp_id);
        } else {
          grp = DatabaseQuery.getGroupByName(db, grp_name);
        }

        // A group outside the visible set ends the request, except for "accept", which must work
        // for groups the member has not joined yet.
        if (!cont_grps.contains(grp) && !"accept".equals(action)) {
          tr.abort();
          return;
        }

        // Subscribing or modifying without a details form is refused with an error page. The
        // transaction is still committed, since nothing was changed.
        if (!"yes".equals(details) && !"partial".equals(details) &&
                ("sub".equals(action) || "modify".equals(action))) {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("status", "error");
          tmpl.addObject("title", "Use Other Servlet to Subscribe");
          tmpl.addObject("message", "Please use the MemberGroupDetailsForm servlet to subscribe to a group");
          tmpl.resolve();
          tr.commit();
          return;
        }

        if (details != null) {
          // handleDetailsForm saves the details and returns the membership. The local lists are
          // then brought in line with the notify and listed parameters so the page shows the new
          // settings without re-reading them.
          mfg = MemberForGroupRule.handleDetailsForm(db, tr, req, mem, grp);

          if ("Immediate".equals(notify)) {
            notify_grps.add(grp);
          } else {
            notify_grps.remove(grp);
          }

          if ("Daily".equals(notify)) {
            daily_grps.add(grp);
          } else {
            daily_grps.remove(grp);
          }

          if (listed) {
            list_grps.add(grp);
          } else {
            list_grps.remove(grp);
          }
          changessaved = "modify".equals(action);
        }

        // Only runs when the details form produced a live membership; a deleted one is handled
        // further down instead.
        if (("sub".equals(action) || "accept".equals(action)) && mfg != null &&
                !MemberForGroupRule.isDeletedMember(mfg)) {
          if (uri_id != null) {
            // Pending work is committed before the session's user details are refreshed, and a
            // fresh transaction is then begun for the queries that follow.
            tr.commit();
            SecurityUtils.updateUserDetails(req);
            tr.begin();

            URI uri = DatabaseQuery.getURIById(db, uri_id);
            if (uri != null) {
              XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
              tmpl.addObject("status", "success");
              tmpl.addObject("uri", uri, "Host");
              tmpl.addObject("uriGroup", mfg.getGroup());
              tmpl.resolve();
            }
          }

          // A newly joined group becomes current, and the groups it controls become visible, just
          // as in the first loop.
          if (!cur_grps.contains(grp)) {
            cur_grps.add(grp);
            cont_grps.addAll(DatabaseQuery.getGroupsByControlGroupNameCol(db, grp.getName(), "show".equals(gwtr.get("archive"))));
            cont_grps.add(grp);
            changessaved = true;
          }
        }

        if ("unsub".equals(action)) {
          // For "unsub" the membership is loaded again by group and member id, overwriting any
          // value from the details form.
          mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, grp.getId(), mem.getId());
        }
        if ("unsub".equals(action) && mfg != null) {
          // Any moderator record is detached from the membership before it is deleted.
          if (mfg.getModerator() != null) {
            Moderator mod = mfg.getModerator();
            mfg.setModerator(null);
            mod.delete(db);
            tr.commit(true);
          }
          // The membership row is kept; it is only stripped of editor rights and given the "d"
          // editor flag.
          mfg.setEditor(Boolean.FALSE);
          mfg.setEditorFlags("d");
          cur_grps.remove(grp);
          changessaved = true;
        }
      }

      // Re-subscribing to a deleted membership sends a moderator or confirmation message instead
      // of rendering the list. An EmailException from this path is caught below and aborts the
      // transaction.
      if ("sub".equals(action) && mfg != null && MemberForGroupRule.isDeletedMember(mfg)) {
        MemberForGroupRule.sendModeratorOrConfirmMessage(req, res, db, tr, mfg, null);

      } else if (!"save".equals(action)) {
        Group sel_grp = null;
        List<Group> all_uri_grps = new ArrayList<Group>();
        List<Group> cache_uri_grps = new ArrayList<Group>();
        List<Group> owner_grps = new ArrayList<Group>();
        if (uri_id != null) {
          // Each group attached to the URI is reloaded by name. Only those the member can see go
          // into uriGroups, but all of them feed the owner search below.
          Collection<Group> uri_grps = DatabaseQuery.getGroupsByURIIdCol(db, uri_id);
          Iterator<Group> uri_grpsi = uri_grps.iterator();
          while (uri_grpsi.hasNext()) {
            Group cgrp;
            grp = uri_grpsi.next();
            cgrp = DatabaseQuery.getGroupByName(db, grp.getName());
            all_uri_grps.add(cgrp);
            if (cont_grps.contains(cgrp)) {
              cache_uri_grps.add(cgrp);
            }
          }

          // ownerGroups collects visible groups that share an owner with any URI group. Groups
          // already in uriGroups are excluded, and each group is added at most once.
          uri_grpsi = all_uri_grps.iterator();
          while (uri_grpsi.hasNext()) {
            grp = uri_grpsi.next();
            if (grp.getOwner() != null) {
              Collection<Group> ogrps = DatabaseQuery.getGroupsByOwnerColAlpha(db, grp.getOwner());
              Iterator<Group> ogrpsi = ogrps.iterator();
              while (ogrpsi.hasNext()) {
                Group ogrp = ogrpsi.next();
                if (cont_grps.contains(ogrp) && !cache_uri_grps.contains(ogrp) &&
                    !owner_grps.contains(ogrp)) {
                  owner_grps.add(ogrp);
                }
              }
            }
          }
        } else if (sgrp_id != null) {
          // The sibling groups of the selected group are gathered before the visibility check
          // below, so they are listed even when the selected group itself gets hidden.
          sel_grp = DatabaseQuery.getGroupById(db, sgrp_id);

          if (sel_grp != null && sel_grp.getOwner() != null) {
            Collection<Group> ogrps = DatabaseQuery.getGroupsByOwnerColAlpha(db, sel_grp.getOwner());
            Iterator<Group> ogrpsi = ogrps.iterator();
            while (ogrpsi.hasNext()) {
              Group ogrp = ogrpsi.next();
              if (cont_grps.contains(ogrp) && !ogrp.equals(sel_grp) &&
                      !owner_grps.contains(ogrp)) {
                owner_grps.add(ogrp);
              }
            }
          }

          if (!cont_grps.contains(sel_grp)) {
            sel_grp = null;
          }
        }

        if ("notifyList".equals(action)) {
          Iterator<Group> cont_grpi = cont_grps.iterator();
          while (cont_grpi.hasNext()) {
            grp = cont_grpi.next();
            mfg = all_grps.get(grp);
            // A group is updated only when it has a membership and the form sent grp<id>. For
            // example, grp7 present, notify7=Daily and no list7 makes group 7 Daily and unlisted.
            // Any notify value other than Immediate or Daily becomes "None".
            if (mfg != null && req.getParameter("grp" + grp.getId()) != null) {
              if ("Immediate".equals(req.getParameter("notify" + grp.getId()))) {
                mfg.setNotification("Immediate");
                notify_grps.add(grp);
                daily_grps.remove(grp);
              } else if ("Daily".equals(req.getParameter("notify" + grp.getId()))) {
                mfg.setNotification("Daily");
                daily_grps.add(grp);
                notify_grps.remove(grp);
              } else {
                mfg.setNotification("None");
                notify_grps.remove(grp);
                daily_grps.remove(grp);
              }
              if ("yes".equals(req.getParameter("list" + grp.getId()))) {
                mfg.setListed(true);
                list_grps.add(grp);
              } else {
                mfg.setListed(false);
                list_grps.remove(grp);
              }
              changessaved = true;
            }
          }
        }

        List<Group> other_grps = new ArrayList<Group>();
        // otherGroups, like publicGroups below, is filled only on the plain listing page, with no
        // URI and no selected group.
        if (uri_id == null && sgrp_id == null) {
          Iterator<Group> curi = cur_grps.iterator();
          while (curi.hasNext()) {
            Group ogrp = curi.next();
            if (cont_grps.contains(ogrp)) {
              other_grps.add(ogrp);
            }
          }
        }

        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("mem", mem);
        tmpl.addObject("memberemail", mem.getEmail());
        tmpl.addObject("group", sel_grp);
        tmpl.addObject("status", "success");
        tmpl.addObject("currentGroups", cur_grps.iterator());
        tmpl.addObject("notifyGroups", notify_grps.iterator());
        tmpl.addObject("dailyGroups", daily_grps.iterator());
        tmpl.addObject("listGroups", list_grps.iterator());
        tmpl.addObject("uriGroups", cache_uri_grps.iterator());
        tmpl.addObject("ownerGroups", owner_grps.iterator());
        tmpl.addObject("deregisterGroups", deregister_grps.iterator());
        tmpl.addObject("otherGroups", other_grps.iterator());
        if (uri_id == null && sgrp_id == null) {
          tmpl.addObject("publicGroups", public_grps.iterator());
        }
        // Tells the template whether anything was changed, so it can show a saved notice.
        tmpl.addObject("changessaved", Boolean.valueOf(changessaved));
        tmpl.resolve();

      } else { //end of if"sub".equals(action)&&mfg!=null&&isDeletedMember(mfg)

        // Save branch: every visible group with a membership is checked against the submitted
        // form.
        Iterator<Group> cont_grpi = cont_grps.iterator();
        while (cont_grpi.hasNext()) {
          grp = cont_grpi.next();
          mfg = all_grps.get(grp);
          if (mfg == null) {
            continue;
          }

          // unsub<id> wins over any notification fields for the same group; continue skips them
          // once the group is moved to the deregistered list.
          if (req.getParameter("unsub" + grp.getId()) != null) {
            if (mfg.getModerator() != null) {
              Moderator mod = mfg.getModerator();
              mfg.setModerator(null);
              mod.delete(db);
            }
            mfg.setEditor(Boolean.FALSE);
            mfg.setEditorFlags("d");
            cur_grps.remove(grp);
            deregister_grps.add(grp);
            changessaved = true;
            continue;
          }

          if (req.getParameter("grp" + grp.getId()) != null) {
            if ("Immediate".equals(req.getParameter("notify" + grp.getId()))) {
              mfg.setNotification("Immediate");
              notify_grps.add(grp);
              daily_grps.remove(grp);
            } else if ("Daily".equals(req.getParameter("notify" + grp.getId()))) {
              mfg.setNotification("Daily");
              daily_grps.add(grp);
              notify_grps.remove(grp);
            } else {
              mfg.setNotification("None");
              notify_grps.remove(grp);
              daily_grps.remove(grp);
            }
            // Unlike "notifyList", listing here defaults to true and is turned off only by an
            // explicit "no".
            if ("no".equals(req.getParameter("list" + grp.getId()))) {
              mfg.setListed(false);
              list_grps.remove(grp);
            } else {
              mfg.setListed(true);
              list_grps.add(grp);
            }
            changessaved = true;
          }
        }

        List<Group> other_grps = new ArrayList<Group>();
        if (uri_id == null && sgrp_id == null) {
          Iterator<Group> curi = cur_grps.iterator();
          while (curi.hasNext()) {
            Group ogrp = curi.next();
            if (cont_grps.contains(ogrp)) {
              other_grps.add(ogrp);
            }
          }
        }

        // The content type is set and the writer is obtained before the template resolves; the
        // writer is closed even if resolving throws.
        res.setContentType("text/html");
        PrintWriter out = res.getWriter();
        try {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("mem", mem);
          tmpl.addObject("memberemail", mem.getEmail());
          tmpl.addObject("status", "success");
          tmpl.addObject("currentGroups", cur_grps.iterator());
          tmpl.addObject("notifyGroups", notify_grps.iterator());
          tmpl.addObject("dailyGroups", daily_grps.iterator());
          tmpl.addObject("listGroups", list_grps.iterator());
          tmpl.addObject("deregisterGroups", deregister_grps.iterator());
          tmpl.addObject("otherGroups", other_grps.iterator());
          if (uri_id == null && sgrp_id == null) {
            tmpl.addObject("publicGroups", public_grps.iterator());
          }
          tmpl.addObject("changessaved", Boolean.valueOf(changessaved));
          tmpl.resolve();

        } finally {
          out.close();
        }
      }

      // Only reached by the paths that do not return early; those returns commit or abort on their
      // own.
      tr.commit();

    } catch (StartTransactionException ex) {
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);

      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Failed to start transaction: " + ex.getMessage());

    } catch (EmailException ex) {
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);

      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Failed to send notification: " + ex.getMessage());

    } catch (Exception ex) {
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);

      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Unknown error: " + ex.getMessage());

    } finally {
      // Runs on every path that opened the transaction, including the early returns and the caught
      // exceptions.
      db.close();
      db = null;
    }
    // Skipped by the early returns inside the try block, but run after normal completion and after
    // each handled exception.
    SecurityUtils.updateUserDetails(req);
  }


  /**
   * Handles a POST request.
   *
   * @param req The servlet request
   * @param res The servlet response
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

    // The same encoding rule as in doGet is applied before delegating; doGet then finds the
    // encoding already set and leaves it alone.
    if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
      if (req.getCharacterEncoding() == null) {
        req.setCharacterEncoding("UTF-8");
      }
    }

    doGet(req, res);
  }


  @Override
  public String getServletInfo() {
    // Short description reported to the servlet container.
    return "Handles editing of a member's subscriptions.";
  }

}
