/*
 * Deletes a member chosen by the request, together with their group memberships and moderators,
 * their XLink authorship and assignments, their personal group and project, account lockouts,
 * OAuth clients and tokens, and stored user details. The member is written to the output first,
 * while its fields are still loaded, and the values needed later are copied into locals before the
 * member row is deleted. Change events for the removed memberships, the member and the personal
 * group are raised only after the transaction commits, and the output is flushed last.
 */
package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Moderator;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Delete a member.
 *
 * <p>Returns:
 *
 * <p>
 * <ul>
 * <li>SERVER_ERROR - If member could not be loaded
 * <li>NOT_FOUND - If member not found
 * </ul>
 *
 * <p>Returns the object that has been deleted.
 *
 */
@Requires(member=true)
@Output(types={OutputType.JSON, OutputType.XML})
public final class DeleteMember implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();

    // Get relevant member
    Member mem;
    try {
      // The target comes from Members.getMember, not necessarily the calling member. A database
      // failure becomes SERVER_ERROR and a null result becomes NOT_FOUND.
      mem = Members.getMember(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load member from DB");
      return;
    }
    if (mem == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    // Start writer
    UniversalPrinter out = res.getUniversalWriter();
    // <member-delete>
    out.startObject("member-delete");
    out.writeMember(mem, true);
    out.endObject();

    // get deleted memberships - main project
    Map<Long, Group> deletedMemberships = new HashMap<Long, Group>();
    // Each membership's group is recorded by membership id before the membership is deleted,
    // because the change events are sent only after commit.
    Iterator<MemberForGroup> mfgi = mem.getGroupsForMember();
    while (mfgi.hasNext()) {
      MemberForGroup mfg = mfgi.next();
      // The moderator is read before its membership is deleted and is removed afterwards.
      Moderator mod = mfg.getModerator();
      // Memberships of groups whose name starts with "member-" plus the id, not followed by a
      // further digit, are not reported. For id 12, "member-12-home" is skipped, "member-123-home"
      // is not. The personal group is reported through its own group event.
      String gname = mfg.getGroup().getName();
      String prefix = "member-"+mem.getId();
      if (!(gname.startsWith(prefix) && (gname.length() == prefix.length() || !Character.isDigit(gname.charAt(prefix.length()))))) {
        deletedMemberships.put(mfg.getId(), mfg.getGroup());
      }
      MemberForGroupRule.deleteMemberForGroup(db, mfg);
      if (mod != null) mod.delete(db);
    }
    // remove member from associations
    Collection<XLink> xls = DatabaseQuery.getXLinksByMember(db, mem.getId());
    for (XLink xl : xls) {
      // Authorship is kept as plain text: the first name, a space and the surname, cut to 100
      // characters (for example, Ann and Lee give Ann Lee), plus the email, and the member link is
      // cleared.
      String fullname = mem.getFirstName()+" "+mem.getSurname();
      if (fullname.length() > 100) fullname = fullname.substring(0, 100);
      xl.setAuthorName(fullname);
      xl.setAuthorEmail(mem.getEmail());
      xl.setMember(null);
    }
    // Other member references on XLinks are cleared, and the links themselves stay in place.
    xls = DatabaseQuery.getXLinksByModifiedBy(db, mem.getId());
    for (XLink xl : xls) {
      xl.setModifiedBy(null);
    }
    xls = DatabaseQuery.getXLinksByStatusChangedBy(db, mem.getId());
    for (XLink xl : xls) {
      xl.setStatusChangedBy(null);
    }
    xls = DatabaseQuery.getXLinksByAssignedTo(db, mem.getId());
    for (XLink xl : xls) {
      xl.setAssignedTo(null);
    }

    Long pgroupid = null;
    String pgroupname = null;
    try {
      // remove personal group and associated project
      Group pgroup = GroupRule.getMemberPersonalGroup(db, mem);
      if (pgroup != null) {
        // The id and name are saved because the group is deleted here, while its change event is
        // raised only after commit.
        pgroupid = pgroup.getId();
        pgroupname = pgroup.getName();
        GroupRule.deleteGroup(db, pgroup);
      }
      Group pproject = GroupRule.getMemberPersonalProject(db, mem);
      if (pproject != null) {
        GroupRule.deleteGroup(db, pproject);
      }
    } catch (FoundationException ex) {
      // Any FoundationException from these lookups or deletions aborts the request before
      // lockouts, tokens or the member are touched.
      throw new GeneratorException(ex); // TODO is this ok?
    }

    // Unlock account and remove persistent tokens
    AccountLockout.unlockLogin(mem.getUsername());
    AccountLockout.unlockResetPassword(mem.getUsername());
    // Lockouts are also cleared under the email, except when the email is the literal value No
    // Email.
    if (!"No Email".equals(mem.getEmail())) {
      AccountLockout.unlockLogin(mem.getEmail());
      AccountLockout.unlockResetPassword(mem.getEmail());
    }

    // first remove tokens for their clients
    List<Client> clients = OAuthQuery.listClientsByMemberID(db, mem.getId());
    for (Client client : clients) {
      // Each client's tokens are deleted before the client, so no token is left holding a removed
      // client id.
      List<PersistentToken> tokens = OAuthQuery.listPersistentTokensByClientID(db, client.getId());
      for (PersistentToken token : tokens) {
        token.delete(db);
      }
      client.delete(db);
    }

    // then the remaining personal token
    List<PersistentToken> tokens = OAuthQuery.listPersistentTokensByMemberID(db, mem.getId());
    // Tokens still listed under the member id after the client loop are removed here.
    for (PersistentToken token : tokens) {
      token.delete(db);
    }

    // Remove user details if it exists
    new UserDetailsManager().remove(mem.getId());

    // Commit
    Long memid = mem.getId();
    String username = mem.getUsername();
    // The email is recorded as null when MemberRule.hasEmail reports that the member has none.
    String email = MemberRule.hasEmail(mem) ? mem.getEmail() : null;
    mem.delete(db);
    req.getTransaction().commit();

    ChangesManager changes = ChangesManager.getInstance();
    for (Long id : deletedMemberships.keySet()) {
      changes.deleteMembership(db, id, deletedMemberships.get(id));
    }
    changes.deleteMember(db, memid, username, email);
    // Both values are set only when a personal group was found and deleted.
    if (pgroupid != null && pgroupname != null) {
      changes.deleteGroup(db, pgroupid, pgroupname);
    }

    out.flush();
  } // end process


} // end class
