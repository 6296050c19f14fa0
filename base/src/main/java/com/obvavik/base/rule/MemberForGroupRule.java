package com.obvavik.base.rule;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Moderator;
import com.obvavik.db.model.Role;
import com.obvavik.db.util.Flags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules for memberships (MEMBER_FOR_DGROUP).
 *
 * <p>Editor flags: 'a' approver, 'e' manager, 'g' guest; 'd' deleted (not active), with 'n'
 * invited, 's' self-invited waiting for confirmation, 'm' waiting for the moderator.
 */
public final class MemberForGroupRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(MemberForGroupRule.class);

  /** Sorts memberships by member name (surname, first name, username). */
  public static final Comparator<Membership> SORT_MEMBERSHIP_BY_MEMBER_NAME = (m1, m2) -> {
    Member a = m1.getMemberForGroup().getMember();
    Member b = m2.getMemberForGroup().getMember();
    int c = compare(a.getSurname(), b.getSurname());
    if (c == 0) c = compare(a.getFirstName(), b.getFirstName());
    return c != 0 ? c : compare(a.getUsername(), b.getUsername());
  };

  private static int compare(@Nullable String a, @Nullable String b) {
    return (a == null ? "" : a).compareToIgnoreCase(b == null ? "" : b);
  }

  private MemberForGroupRule() {
  }

  public static boolean isDeletedMember(@Nullable MemberForGroup mfg) {
    return mfg != null && mfg.getEditorFlags() != null && mfg.getEditorFlags().indexOf('d') != -1;
  }

  /**
   * Deletes the membership, then removes it from its member.
   */
  public static void deleteMemberForGroup(Database db, MemberForGroup mfg) {
    try {
      Member member = mfg.getMember();
      mfg.delete(db);
      if (member != null) member.removeGroupsForMember(mfg);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to delete membership {}", mfg.getId(), ex);
    }
  }

  /**
   * Creates a membership with the role, notification and listing given, not yet inserted.
   */
  static MemberForGroup newMemberForGroup(Database db, Group group, Member member, Role role,
      Notification notification, boolean listed) throws DatabaseException {
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setGroup(group);
    mfg.setMember(member);
    mfg.setEditor(role.isEditor());
    mfg.setEditorFlags(role.updateFlags(null));
    mfg.setNotification(notification.type());
    mfg.setListed(listed);
    mfg.setCreated(new Date());
    return mfg;
  }

  /**
   * @return the role of new members of the group ('t' contributor, 'g' guest, else reviewer)
   */
  static Role getDefaultRole(Group group) {
    if (GroupRule.hasFlag(group, 't')) return Role.CONTRIBUTOR;
    if (GroupRule.hasFlag(group, 'g')) return Role.GUEST;
    return Role.REVIEWER;
  }

  /**
   * Adds a member to the group stored in the web transaction, with the role, notification and
   * listing stored there ("editor", "editorFlags", "moderator", "notification", "listed",
   * "confirm"). A deleted membership is restored. When "confirm" is "Yes" the member is emailed.
   *
   * @throws DatabaseException if the group or member is unknown or the membership cannot be saved
   * @throws EmailException    if the email could not be sent (the membership is saved)
   */
  public static void addMemberToGroup(Database db, Transaction tr, HttpServletRequest req, String username,
      WebTransaction wtr, WebTransaction gwtr) throws DatabaseException, EmailException {
    Object groupname = wtr.get("group") != null ? wtr.get("group") : gwtr.get("group");
    Group group = groupname != null ? DatabaseQuery.getGroupByName(db, groupname.toString()) : null;
    if (group == null) throw new DatabaseException("Group not found: " + groupname);
    Member member = DatabaseQuery.getMemberByUsername(db, username);
    if (member == null) throw new DatabaseException("Member not found: " + username);

    boolean editor = Boolean.TRUE.equals(toBoolean(wtr.get("editor")));
    boolean moderator = Boolean.TRUE.equals(toBoolean(wtr.get("moderator")));
    Object flags = wtr.get("editorFlags");
    Object listed = wtr.get("listed");
    Notification notification = Notification.forType(wtr.get("notification") != null ? wtr.get("notification").toString() : null);
    if (notification == null) notification = Notification.forFlags(group.getFlags());

    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId());
    boolean created = mfg == null;
    if (created) {
      mfg = newMemberForGroup(db, group, member, Role.REVIEWER, notification, true);
    }
    mfg.setEditor(editor);
    mfg.setEditorFlags(flags != null && !flags.toString().isEmpty() ? flags.toString() : null);
    mfg.setNotification(notification.type());
    mfg.setListed(!Boolean.FALSE.equals(toBoolean(listed)));
    if (moderator && mfg.getModerator() == null) {
      mfg.setModerator(Moderator.create(db).insert(db));
    } else if (!moderator && mfg.getModerator() != null) {
      Moderator old = mfg.getModerator();
      mfg.setModerator(null);
      old.delete(db);
    }
    if (created) {
      mfg.insert(db);
      group.addMembersForGroup(mfg);
      member.addGroupsForMember(mfg);
    }
    // The membership is saved before any email is sent
    tr.commitAndStart();
    Object confirm = wtr.get("confirm");
    if (confirm != null && ("Yes".equalsIgnoreCase(confirm.toString()) || "true".equalsIgnoreCase(confirm.toString()))) {
      Emails.sendMembershipComplete(db, mfg, null, false);
    }
  }

  private static @Nullable Boolean toBoolean(@Nullable Object o) {
    if (o == null) return null;
    if (o instanceof Boolean) return (Boolean) o;
    String s = o.toString();
    return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
  }

  /**
   * Creates or updates the membership of the member from the subscription form: "notify"
   * (notification type), "listed" ("Yes"), and the details "field1" to "field15". A new membership
   * waits for the member's confirmation ('c' group flag) or the moderator ('r' group flag).
   *
   * @return the membership, null if it could not be saved
   */
  public static @Nullable MemberForGroup handleDetailsForm(Database db, Transaction tr, HttpServletRequest req,
      Member member, Group group) {
    try {
      Notification notification = Notification.forType(req.getParameter("notify"));
      boolean listed = "Yes".equals(req.getParameter("listed"));
      MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId());
      if (mfg == null) {
        mfg = newMemberForGroup(db, group, member, getDefaultRole(group),
            notification != null ? notification : Notification.forFlags(group.getFlags()), listed);
        if (GroupRule.hasFlag(group, 'c')) {
          mfg.setEditorFlags(Flags.add(Flags.add(mfg.getEditorFlags(), 'd'), 's'));
        } else if (GroupRule.hasFlag(group, 'r')) {
          mfg.setEditorFlags(Flags.add(Flags.add(mfg.getEditorFlags(), 'd'), 'm'));
        }
        mfg.insert(db);
        group.addMembersForGroup(mfg);
        member.addGroupsForMember(mfg);
      } else {
        if (notification != null) mfg.setNotification(notification.type());
        mfg.setListed(listed);
      }
      if (group.getDetailsForm() != null) {
        List<String> values = new ArrayList<>();
        for (int i = 1; i <= MemberDetailsConfig.FIELDS; i++) values.add(req.getParameter("field" + i));
        MemberGroupDetails mgd = MemberGroupDetailsRule.updateDetails(db, member, values, group, mfg, false);
        if (mgd != null) mfg.setMemberGroupDetails(mgd);
      }
      return mfg;
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to save membership of {} in {}", member.getUsername(), group.getName(), ex);
      return null;
    }
  }

  /**
   * Emails the moderator ('m' membership) or the member ('s' membership) about a membership
   * waiting for acceptance, and shows the page telling the member.
   *
   * @throws EmailException if the email cannot be sent
   */
  public static void sendModeratorOrConfirmMessage(HttpServletRequest req, HttpServletResponse res, Database db,
      Transaction tr, MemberForGroup mfg, @Nullable Object unused) throws EmailException {
    String flags = mfg.getEditorFlags() != null ? mfg.getEditorFlags() : "";
    String title;
    String message;
    String status = "success";
    try {
      tr.commitAndStart();
      if (flags.indexOf('m') != -1) {
        Emails.sendMembershipAccept(db, mfg, false);
        title = "Subscription awaiting approval";
        message = "Your subscription to " + mfg.getGroup().getName() + " must be approved by the moderator.";
      } else {
        Emails.sendMembershipConfirm(db, mfg, null, false);
        title = "Subscription awaiting confirmation";
        message = "An email was sent to you to confirm your subscription to " + mfg.getGroup().getName() + ".";
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to send subscription email for membership {}", mfg.getId(), ex);
      title = "Subscription email failed";
      message = "The email could not be sent: " + ex.getMessage();
      status = "error";
    }
    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("title", title);
      tmpl.addObject("status", status);
      tmpl.addObject("message", message);
      tmpl.resolve();
    } catch (IOException ex) {
      LOGGER.error("Unable to display subscription message", ex);
    }
  }

  /**
   * Returns the membership of a member in a group.
   *
   * @param subgroups whether the membership may come from subgroups of the group
   * @param deleted   whether a deleted membership counts
   * @return the membership, null if the member does not belong to the group
   */
  public static @Nullable Membership getMembership(Group group, Member member, boolean subgroups, boolean deleted,
      Database db) {
    try {
      Membership membership = null;
      MemberForGroup direct = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId());
      if (direct != null && (deleted || !isDeletedMember(direct))) membership = new Membership(direct);
      if (subgroups) {
        for (GroupForGroup gfg : group.getMemberGroups()) {
          MemberForGroup sub = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, gfg.getMemberGroup().getId(), member.getId());
          if (sub == null || (!deleted && isDeletedMember(sub))) continue;
          if (membership == null) membership = new Membership(sub, group);
          membership.addSubgroup(gfg);
        }
      }
      return membership;
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to load membership of {} in {}", member.getId(), group.getName(), ex);
      return null;
    }
  }

  /**
   * @param subgroups the subgroups of the group (null if memberships of subgroups are not listed)
   * @param mfgs      memberships of the group and of its subgroups
   * @return the memberships of the group
   */
  public static List<Membership> getGroupMemberships(@Nullable Collection<GroupForGroup> subgroups, List<MemberForGroup> mfgs) {
    List<Membership> memberships = new ArrayList<>();
    for (MemberForGroup mfg : mfgs) {
      GroupForGroup via = null;
      if (subgroups != null) {
        for (GroupForGroup gfg : subgroups) {
          if (gfg.getMemberGroup().getId().equals(mfg.getGroup().getId())) via = gfg;
        }
      }
      if (via == null) {
        memberships.add(new Membership(mfg));
      } else {
        Membership m = new Membership(mfg, via.getGroup());
        m.addSubgroup(via);
        memberships.add(m);
      }
    }
    return memberships;
  }

  /**
   * @param mfgs      the memberships of a member
   * @param subgroups whether to add the groups the member belongs to through subgroups
   * @return the memberships of the member, one per group
   */
  public static List<Membership> getMemberMemberships(Collection<MemberForGroup> mfgs, boolean subgroups, Database db) {
    Map<Long, Membership> byGroup = new LinkedHashMap<>();
    for (MemberForGroup mfg : mfgs) {
      byGroup.put(mfg.getGroup().getId(), new Membership(mfg));
    }
    if (subgroups) {
      for (MemberForGroup mfg : mfgs) {
        if (isDeletedMember(mfg)) continue;
        try {
          for (GroupForGroup gfg : DatabaseQuery.getGroupForGroupsBySubGroup(db, mfg.getGroup().getId())) {
            Membership m = byGroup.get(gfg.getGroup().getId());
            if (m == null) {
              m = new Membership(mfg, gfg.getGroup());
              byGroup.put(gfg.getGroup().getId(), m);
            }
            m.addSubgroup(gfg);
          }
        } catch (DatabaseException ex) {
          LOGGER.error("Unable to load parent groups of {}", mfg.getGroup().getName(), ex);
        }
      }
    }
    return new ArrayList<>(byGroup.values());
  }

}
