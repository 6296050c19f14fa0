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
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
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
import com.obvavik.member.Members;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * A generator inviting a member to a group.
 *
 * <ul>
 *   <li>allows a manager of a group to directly invite a member to the group.</li>
 *   <li>If the member is not yet a member of ObvaVik (PS) they will be created.</li>
 *   <li>If configured to do so, a new or existing member will be sent an email notifying them that
 *   they are now a member of the group, including a randomly generated password (new members only).</li>
 * </ul>
 */
@Requires(database = true, group = true)
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class InviteMember implements Generator, SingleCheck {

  // Any invitation parameter, true or false, raises the check to system administrator, because it
  // overrides the group's own accept-invitation rule; otherwise edit rights on the group are
  // enough.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // force administrator
    if (req.getParameter(StandardParameters.invitation) != null)
      return new AdminSystemCheck();

    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) 
      throws GeneratorException, DatabaseException, IOException {
    
    String email = req.getParameter(StandardParameters.email, "");
    String username = req.getParameter(StandardParameters.member_username);
    String first_name = req.getParameter(StandardParameters.firstname, "Member");
    String timestamp = Long.toString(new Date().getTime());
    // The default surname is the last four digits of the current epoch milliseconds, e.g.
    // 1700000001234 gives "1234".
    String surname = req.getParameter(StandardParameters.surname,
        timestamp.substring(timestamp.length() - 4));
    String notification = req.getParameter(StandardParameters.notification);

    String role = req.getParameter(StandardParameters.role);

    boolean listed = req.getParameter(StandardParameters.listed, false);
    boolean sendNewMemberNotification = req.getParameter(StandardParameters.welcome_email, true);

    // check group is OK
    Group group = req.getGroup();
    if ("admin".equals(group.getName())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.GROUP_NOT_ALLOWED);
      return;
    }

    Database db = req.getDatabase();
    boolean acceptInvitationRequired = GroupRule.acceptInvitationRequired(db, group);
    // The parameter is read only when present, so an absent value keeps the group rule rather than
    // falling back to false.
    if (req.getParameter(StandardParameters.invitation) != null) {
      acceptInvitationRequired = req.getParameter(StandardParameters.invitation, acceptInvitationRequired);
    }

    // Are there any custom fields?
    MemberDetailsConfig config = null;
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    // The role is matched by attribute first, then by title.
    Role psrole = Role.forAttribute(role);
    if (psrole == null) {
      psrole = Role.forTitle(role);
    }
    // With no role given, the default depends on the group's 't' flag; a role that was given but
    // matched nothing is rejected rather than defaulted.
    if (role == null) {
      if (Boolean.valueOf(group.getFlags() != null && group.getFlags().indexOf('t') != -1)) {
        psrole = Role.CONTRIBUTOR;
      } else {
        psrole = Role.REVIEWER;
      }
    } else if (psrole == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_ROLE);
      return;
    }

    boolean isNewMember = false;
    boolean welcomeEmailFailed = false;

    String password = null;

    // Get the member from the email first if possible
    Member mem = null;
    if (email != null && !email.isEmpty()) {
      // If both username and email are supplied, they should be for the same member.
      mem = DatabaseQuery.getMemberByEmail(db, email);
      // When both email and username are given and the email matches an existing member, the
      // username must be that member's; when only a username is given it is used for the lookup.
      if (mem != null && username != null) {
        if (!username.equals(mem.getUsername())) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_EMAIL_DO_NOT_MATCH);
          return;
        }
      }
    } else if (username != null) {
      mem = DatabaseQuery.getMemberByUsername(db, username);
    }
    // An unknown member counts as having an email only if one was supplied, since it will be
    // stored on the new member.
    boolean memberHasEmail = mem != null && MemberRule.hasEmail(mem) ||
        mem == null && email != null && !email.isEmpty(); 
        
    // Don't invite if there's a problem
    if ((sendNewMemberNotification || acceptInvitationRequired) && !memberHasEmail) {
      // The welcome email message takes precedence when both conditions apply.
      String msg = sendNewMemberNotification
          ? "Cannot send welcome email as member has no email"
          : "Cannot invite member with no email"; 
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_HAS_NO_EMAIL, msg);
      return;
    }

    // If the member doesn't exist yet, create one:
    if (mem == null) {

      // Check the email and username
      if (!Members.checkEmailUsername(email, username, null, false, req.getDatabase(), res))
        return;// error already set

      // Check maximum nb of members
      String max_mem = GlobalSettings.get("members", "unlimited");
      // A non-numeric "members" setting other than "unlimited" makes parseInt throw
      // NumberFormatException.
      if (!"unlimited".equals(max_mem)) {
        long nbMembers = DatabaseQuery.getNumberMembers(db);
        if (nbMembers >= Integer.parseInt(max_mem)) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
          return;
        }
      }

      // Create Member
      mem = Member.create(db);
      mem.setCreated(new Date());
      mem.setFirstName(first_name);
      mem.setSurname(surname);
      // Without an email, the username falls back to the email, so one of the two must be usable;
      // checkEmailUsername above is expected to enforce that.
      mem.setEmail(Strings.isEmpty(email) ? "No Email" : email);
      mem.setUsername(Strings.isEmpty(username) ? email : username);
      // Generate password
      password = RuleUtils.generatePassword();
      try {
        mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
      } catch (FoundationException e) {
        throw new GeneratorException(e);
      }
      mem.setSubmitPref("up");
      mem = mem.insert(db);

      // Let's say it was successful
      isNewMember = true;
    }

    // This check runs after a new member may already have been inserted, so a rejected personal
    // group can still leave a created member behind.
    if (group.getName().startsWith("member-")) {
      // Trying to invite someone to a personal group
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_IN_PERSONAL_GROUP);
      return;
    }

    // The notification type
    Notification notify = Notification.forType(notification);
    if (notify == null) {
      notify = Notification.forFlags(group.getFlags());
    }

    // Is the current member already a member?
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(),
        mem.getId());
    // Can we re-use?
    if (mfg != null) {
      // A row for a deleted membership is reused rather than duplicated; any other existing row is
      // an error.
      if (!MemberForGroupRule.isDeletedMember(mfg)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_ALREADY_IN_GROUP);
        return;
      }
    } else {
      mfg = MemberForGroup.create(db);
    }
    // This assumes Notification.forFlags always returns a value when no explicit type was given.
    mfg.setNotification(notify.type());
    mfg.setListed(listed);
    mfg.setMember(mem);
    mfg.setEditorFlags(psrole.getFlags());
    mfg.setEditor(psrole.isEditor());

    // Moderators check
    if (psrole == Role.MODERATOR || psrole == Role.MODERATOR_AND_APPROVER) {
      // Find the existing moderator
      MemberForGroup moderator = Memberships.findModerator(group);
      // check if there is a different existing moderator
      if (moderator != null && !moderator.getId().equals(mfg.getId())) {
        // There will be an old moderator to get rid of
        Memberships.removeAsModerator(moderator, db);
      }

      // make sure it's ok to set as moderator
      if (mfg.getModerator() == null) {
        // Set the new moderator
        Memberships.setAsModerator(mfg, db);
      }
    }

    // Changing the moderator here happens before the membership is inserted.
    group.addMembersForGroup(mfg);

    // New member, check any additional information
    MemberGroupDetails mgd = null;
    if (config != null) {
      List<String> details = MemberGroupDetailsRule.toFieldValues(req);
      mgd = MemberGroupDetailsRule.updateDetails(db, mem, details, group,
          mfg, true);
      mfg.setMemberGroupDetails(mgd);
    }

    // If no confirmation, remove
    if (acceptInvitationRequired) {
      // Requires confirmation
      // Add the dummy flag
      mfg.setEditorFlags(Flags.add(Flags.add(mfg.getEditorFlags(), 'd'), 'n'));
    } else {
      // Remove any confirmations
      new UserDetailsManager().remove(mem.getId());
    }

    // Save changes
    mfg.insert(db);

    // Send notification or confirmation email to the user
    if (sendNewMemberNotification && memberHasEmail) {
      Member inviter = req.getAuthenticatedMember();
      try {
        // Only a new member gets the email carrying the generated password; existing members get a
        // confirm or complete notice depending on acceptance.
        if (isNewMember) {
          // ... a new member, so the one should be sent containing a username and password etc.
          Emails.sendNewMembershipMember(db, mfg, password, inviter,
              req.getParameter(StandardParameters.notify_async, false));
        } else if (acceptInvitationRequired) {
          Emails.sendMembershipConfirm(db, mfg, inviter,
              req.getParameter(StandardParameters.notify_async, false));
        } else {
          Emails.sendMembershipComplete(db, mfg, inviter,
              req.getParameter(StandardParameters.notify_async, false));
        }
      } catch (EmailException ex) {
        // A failed email does not undo the membership; it is reported in the output instead.
        welcomeEmailFailed = true;
        req.getLogger(this).error("Failed to send new member email", ex);
      }
    }

    // Write output including a status boolean for creation of a new member
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("membership-creation");
    if (isNewMember) {
      out.field("member-created", true);
    }
    if (welcomeEmailFailed) {
      out.field("welcome-email-failed", true);
    }
    // Manager visibility is used because the caller manages the group rather than being the
    // member.
    out.writeMembership(new Membership(mfg), config, MemberDetailsConfig.Visibility.MANAGER, db);
    out.endObject();
    out.flush();
  }

}
