/*
 * Handles a POST that removes one member account, chosen by the required "mem" id, inside a single
 * database transaction. After an administrator permission check, it detaches every record that
 * refers to the member: group memberships with their moderator rows, link authorship and other
 * link references, the personal group and project with their search index entries, login and
 * password-reset lockouts, and OAuth clients and tokens. Only then does it delete the member row,
 * commit, and render a success page. Any failure after the transaction starts aborts it, and the
 * database is closed in every path that reaches the finally block.
 */
package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Moderator;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Deletes a Member.
 *
 *
 * <form method="POST" action="Delete_Member">
 *   <table>
 *     <tr>
 *       <td>Member:</td>
 *       <td><select name="mem">
 *             <option value="27">Bugs Bunny</option>
 *             <option value="4">Elmer Fudd</option>
 *             ...
 *           </select>
 *       </td>
 *     </tr>
 *     <tr>
 *       <td></td>
 *       <td><input type="submit"></td>
 *     </tr>
 *   </table>
 * </form>
 *
 */
@HTTPReady
@PublicAPI(layout = PublicAPI.Support.SUPPORTED)
public final class DeleteMember extends HttpServlet {

  private static final long serialVersionUID = 7656169277652537120L;

  /**
   * Steps run in a fixed order: encoding, parameter, database, transaction, permission, cleanup,
   * member delete, commit, and then the response page.
   */
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // check if servlet container supports setCharacterEncoding method
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null){
      // UTF-8 is applied only when the client sent no encoding and the configured servlet API is
      // not 2.2, since setCharacterEncoding first appeared in 2.3.
      req.setCharacterEncoding("UTF-8");
    }

    // start
    WebRequest wr = new WebRequest(req, res);

    // get parameters
    // ---------------------------------------------------------------------------------
    Long mem_id = wr.getLongParameter("mem", true);

    // validate
    // ---------------------------------------------------------------------------------
    Database db = wr.getDatabase();
    // This return comes before the try block, so its finally never runs and there is no database
    // to close.
    if (db == null) return;

    // The transaction is created before the try so that the catch blocks can abort it.
    Transaction tr = new Transaction(db);

    try {
      // start transaction
      tr.begin();
      // ---------------------------------------------------------------------------------
      Permissions perm = CustomFactory.getPermissions();
      // On a failed admin check the open transaction is aborted before returning; the finally
      // block still closes the database.
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck())) {
        tr.abort();
        return;
      }

      Member mem = DatabaseQuery.getMemberById(db, mem_id);
      // An unknown id gets a 400 response, and the transaction is aborted so nothing changes.
      if (mem == null) {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Member ID " + mem_id + " not found");
        tr.abort();
        return;
      }

      Iterator<MemberForGroup> mfgi = mem.getGroupsForMember();
      while (mfgi.hasNext()) {
        MemberForGroup mfg = mfgi.next();

        // The moderator is read from the membership before that membership is deleted, so it can
        // still be deleted in the next step.
        Moderator mod = mfg.getModerator();

        MemberForGroupRule.deleteMemberForGroup(db, mfg);

        // delete the moderator record if there is one
        if (mod != null) mod.delete(db);
      }

      // remove fk to this member from Xlink
      Collection<XLink> xls = DatabaseQuery.getXLinksByMember(db, mem.getId());
      // Each link keeps the member's name and email as plain text, so it stays attributed once its
      // member reference is set to null.
      for (XLink xl : xls) {
        // change author details
        String fullname = mem.getFirstName() + " " + mem.getSurname();
        // The name is cut to its first 100 characters; for example, a 60-character first name, a
        // space and a 50-character surname make 111 characters, which become 100.
        if (fullname.length() > 100) {
          fullname = fullname.substring(0, 100);
        }
        xl.setAuthorName(fullname);
        // fullname truncated to 100 chars
        xl.setAuthorEmail(mem.getEmail());

        // change fk
        xl.setMember(null);
      }

      // also remove xlink join for modified
      xls = DatabaseQuery.getXLinksByModifiedBy(db, mem.getId());
      for (XLink xl : xls) {
        // change fk
        xl.setModifiedBy(null);
      }

      // also remove xlink join for statuschanged
      xls = DatabaseQuery.getXLinksByStatusChangedBy(db, mem.getId());
      for (XLink xl : xls) {
        // change fk
        xl.setStatusChangedBy(null);
      }

      // also remove xlink join for assigned to
      xls = DatabaseQuery.getXLinksByAssignedTo(db, mem.getId());
      for (XLink xl : xls) {
        // change fk
        xl.setAssignedTo(null);
      }

      // The personal group and project are each optional; when present, each is cleared from the
      // search index before it is deleted.
      Group pgroup = GroupRule.getMemberPersonalGroup(db, mem);
      if (pgroup != null) {
        IndexMaster.getInstance().clearIndex(db, pgroup, new PSRequester("Deleting group " + pgroup.getName()));
        GroupRule.deleteGroup(db, pgroup);
      }
      Group pproject = GroupRule.getMemberPersonalProject(db, mem);
      if (pproject != null) {
        IndexMaster.getInstance().clearIndex(db, pproject, new PSRequester("Deleting project " + pproject.getName()));
        GroupRule.deleteGroup(db, pproject);
      }

      // reset any account lockout
      AccountLockout.unlockLogin(mem.getUsername());
      AccountLockout.unlockResetPassword(mem.getUsername());
      // Lockouts are also keyed by email, but those are cleared only when the email is not the
      // literal "No Email".
      if (!"No Email".equals(mem.getEmail())) {
        AccountLockout.unlockLogin(mem.getEmail());
        AccountLockout.unlockResetPassword(mem.getEmail());
      }

      // remove OAuth client and persistent tokens
      List<Client> clients = OAuthQuery.listClientsByMemberID(db, mem.getId());
      // Each client's persistent tokens are deleted before the client itself.
      for (Client client : clients) {
        List<PersistentToken> tokens = OAuthQuery.listPersistentTokensByClientID(db, client.getId());
        for (PersistentToken token : tokens) token.delete(db);
        client.delete(db);
      }
      // These are the tokens tied directly to the member rather than reached through one of the
      // member's clients.
      List<PersistentToken> tokens = OAuthQuery.listPersistentTokensByMemberID(db, mem.getId());
      for (PersistentToken token : tokens) token.delete(db);

      // remove in-memory details
      new UserDetailsManager().remove(mem.getId());

      // The member row is deleted only after every reference above has been removed or set to
      // null.
      mem.delete(db);


      // ---------------------------------------------------------------------------------
      // commit transaction
      tr.commit();

      // return success
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("title", "Member Deleted");
      tmpl.addObject("linkLabel", "Continue");
      // A "success-reload" status is passed to the template along with a title and a "Continue"
      // link label.
      tmpl.addObject("status", "success-reload");
      tmpl.resolve();
    } catch (StartTransactionException ex) {
      // No abort here, because the transaction never began.
      wr.sendError(ex);
    } catch (FoundationException ex) {
      // Any failure after begin aborts the transaction, so none of the deletions or link changes
      // are kept.
      tr.abort();
      wr.sendError(ex);
    } catch (DatabaseException ex) {
      tr.abort();
      wr.sendError(ex);
    } finally {
      // close db
      db.close();
      db = null;
    }
  }

  @Override
  public String getServletInfo() {
    return "Deletes a Member.";
  }
}
