/*
 * Adds the logged-in member to the request's group as a reviewer, or as a contributor when the
 * group flags contain 't'. The admin group and groups named "member-..." are refused. Group flag
 * 'c' adds 'd' and 's' to the membership flags and emails the member a confirmation. Otherwise
 * flag 'r' adds 'd' and 'm' and emails the moderator. With neither flag, the member's stored
 * confirmations are removed and a welcome email is optional. Email failures are logged and
 * reported as output fields instead of failing the request.
 */
package com.obvavik.membership;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.RegisterForGroupCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;
import com.obvavik.db.util.Flags;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;
import java.util.List;

/**
 * A generator allowing membership to a group.
 *
 * <p>
 * It checks the visitor is logged in, and if so adds them to the group specified.
 *
 * <p>
 * If the group requires confirmation (flag c) then a confirmation email is sent; if the group
 * is moderated (flag r) the moderator is asked to accept the membership.
 */
@Requires(database = true, group = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class InviteSelf implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Permission depends only on the group, unlike a manager invitation; no request parameter can
    // change which check applies.
    return new RegisterForGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) 
      throws GeneratorException, DatabaseException, IOException {

    // Parameters
    String notification = req.getParameter(StandardParameters.notification);

    boolean listed = req.getParameter(StandardParameters.listed, false);
    // Defaults to true, but it is only consulted when the group has neither the 'c' nor the 'r'
    // flag.
    boolean send_welcome_email = req.getParameter(StandardParameters.welcome_email, true);

    // Extract the group
    Group group = req.getGroup();
    // Both group-name checks run before anything is loaded or written, so a refused request leaves
    // the database untouched.
    if ("admin".equals(group.getName())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.GROUP_NOT_ALLOWED);
      return;
    }
    if (group.getName().startsWith("member-")) {
      // Trying to invite someone to a personal group
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_IN_PERSONAL_GROUP);
      return;
    }
    Database db = req.getDatabase();
    
    // When both 'c' and 'r' are present, 'c' wins in the flag and email branches below, so only
    // the confirmation email is sent.
    boolean confirmed = group.getFlags() != null && group.getFlags().indexOf('c') != -1;
    boolean moderated = group.getFlags() != null && group.getFlags().indexOf('r') != -1;
    // This check runs even when 'c' is also set, so a group with both flags and no moderator email
    // is still refused.
    if (moderated) {
      // Check if the moderator's email is valid (not no-email)
      MemberForGroup modmfg = DatabaseQuery.getModeratorByGroupId(db, group.getId());
      if (modmfg == null || !MemberRule.hasEmail(modmfg.getMember())) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MODERATOR_EMAIL);
        return;
      }
    }

    // Get the currently logged in member as "mem"
    Member mem = req.getAuthenticatedMember();
    // The login check comes after the moderator check, so an anonymous request to such a moderated
    // group gets NO_MODERATOR_EMAIL, not NOT_LOGGED_IN.
    if (mem == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_LOGGED_IN);
      return;
    }

    // What is the group details config?
    MemberDetailsConfig config = null;
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    // OK, now we know everything.
    Role psrole = Role.REVIEWER; // Default to Reviewer
    // Check for t flag
    if (Boolean.valueOf(group.getFlags() != null && group.getFlags().indexOf('t') != -1)) {
      // The role is never taken from the request, so self-registration cannot choose a higher
      // role.
      psrole = Role.CONTRIBUTOR;
    }

    // The notification type
    Notification notify = Notification.forType(notification);
    // An explicit notification parameter wins; a missing or unknown one falls back to the group's
    // flags.
    if (notify == null) {
      notify = Notification.forFlags(group.getFlags());
    }

    // Is the current member already a member?
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(),
        mem.getId());
    // Can we re-use?
    if (mfg != null) {
      // Only a deleted membership row is reused; every field that matters is overwritten below, so
      // nothing from the old membership carries over.
      if (!MemberForGroupRule.isDeletedMember(mfg)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_ALREADY_IN_GROUP);
        return;
      }
    } else {
      mfg = MemberForGroup.create(db);
    }
    mfg.setNotification(notify.type());
    mfg.setListed(listed);
    mfg.setMember(mem);
    mfg.setEditorFlags(psrole.getFlags());
    mfg.setEditor(psrole.isEditor());
    // The membership is attached to the group before its details are built, since updateDetails
    // receives both the group and this membership.
    group.addMembersForGroup(mfg);

    // Any details?
    MemberGroupDetails mgd = null;
    if (config != null) {
      List<String> details = MemberGroupDetailsRule.toFieldValues(req);
      mgd = MemberGroupDetailsRule.updateDetails(db, mem, details, group,
          mfg, true);
      mfg.setMemberGroupDetails(mgd);
    }

    // Is that a confirmed group?
    if (confirmed) {
      // Add the dummy flag
      mfg.setEditorFlags(Flags.add(Flags.add(mfg.getEditorFlags(), 'd'), 's'));
    } else if (moderated) {
      // Both flag branches add to the role flags set above, so they must run after
      // setEditorFlags(psrole.getFlags()), which would otherwise erase them.
      mfg.setEditorFlags(Flags.add(Flags.add(mfg.getEditorFlags(), 'd'), 'm'));
    } else {
      // Remove any confirmations
      new UserDetailsManager().remove(mem.getId());
    }

    // Save
    mfg.insert(db);

    // At most one of these three can become true, because the email branches below are mutually
    // exclusive.
    boolean confirmEmailFailed = false;
    boolean moderatorEmailFailed = false;
    boolean welcomeEmailFailed = false;

    // Send notification or confirmation email to the user
    if (confirmed) {
      try {
        // The inviter argument is null because the member is inviting themselves.
        Emails.sendMembershipConfirm(db, mfg, null,
            req.getParameter(StandardParameters.notify_async, false));
      } catch (EmailException ex) {
        confirmEmailFailed = true;
        req.getLogger(this).error("Failed to send group confirm email", ex);
      }
    } else if (moderated) {
      try {
        Emails.sendMembershipAccept(db, mfg,
            req.getParameter(StandardParameters.notify_async, false));
      } catch (EmailException ex) {
        moderatorEmailFailed = true;
        req.getLogger(this).error("Failed to send group confirm email", ex);
      }
    } else if (send_welcome_email) {
      try {
        Emails.sendMembershipComplete(db, mfg, null,
            req.getParameter(StandardParameters.notify_async, false));
      } catch (EmailException ex) {
        welcomeEmailFailed = true;
        req.getLogger(this).error("Failed to send group welcome email", ex);
      }
    }
    
    // Failure fields are written only when true, so a clean run outputs just the membership.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("membership-creation");
    if (confirmEmailFailed) {
      out.field("confirm-email-failed", true);
    }
    if (moderatorEmailFailed) {
      out.field("moderator-email-failed", true);
    }
    if (welcomeEmailFailed) {
      out.field("welcome-email-failed", true);
    }
    // Uses MEMBER visibility because the caller is the member themself, not a group manager.
    out.writeMembership(new Membership(mfg), config, MemberDetailsConfig.Visibility.MEMBER, db);
    out.endObject();
    out.flush();
  }
}
