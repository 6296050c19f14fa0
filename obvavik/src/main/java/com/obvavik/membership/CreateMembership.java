package com.obvavik.membership;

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
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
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
 * Register a new user in the CMS and link it to the current group.
 *
 * <p>The new user can be created without a password, in this case one will be generated
 * and can be sent with the welcome email to the user.
 * <p><b>Parameters</b> contains the following parameters:
 * <ul>
 * <li>firstname: The first name of the user to create. Defaults to <code>Member</code>.</li>
 * <li>surname: The surname of the user to create. Defaults to the last four digits of the current time.</li>
 * <li>email: The user email. Optional so can be empty.</li>
 * <li>member-username: The unique username. If no username is provided, the email is used so either the
 *     username or the email must be provided.</li>
 * <li>member-password: The password, optional. If not provided, one is generated.</li>
 * <li>role: the role of the user. Defaults to contributor or reviewer depending on the group flags.</li>
 * </ul>
 * <p>The following parameters are available for the create membership operation:
 * <ul>
 * <li> listed: (true|false) Whether the newly created user is visible or not within this group.
 * </li>
 * </ul>
 * <p>Required permissions:
 * <ul>
 *   <li>Being logged-in as a system administrator.</li>
 * </ul>
 *
 */
@Requires(database = true, group = true)
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class CreateMembership implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    String first_name = req.getParameter(StandardParameters.firstname, "Member");
    // The default surname is the last four digits of the epoch milliseconds, for example
    // 1700000001234 gives "1234".
    String timestamp = Long.toString(new Date().getTime());
    String surname = req.getParameter(StandardParameters.surname, timestamp.substring(timestamp.length() - 4));
    String email = req.getParameter(StandardParameters.email, "");
    String password = req.getParameter(StandardParameters.member_password);
    String username = req.getParameter(StandardParameters.member_username, "");
    String notification = req.getParameter(StandardParameters.notification);
    String role = req.getParameter(StandardParameters.role);
    boolean listed = req.getParameter(StandardParameters.listed, false);
    boolean sendNewMemberNotification = req.getParameter(StandardParameters.welcome_email, true);
    boolean createPersonalGroup = req.getParameter(StandardParameters.personal_group, false);
    boolean autoActivate = req.getParameter(StandardParameters.auto_activate, false);

    Database db = req.getDatabase();

    // Creating in the group named "admin" applies stricter rules to email, username and password
    // checks and to password generation.
    boolean admin = "admin".equals(req.getGroup().getName());

    if (!Members.checkNames(first_name, surname, res)) return;

    if (!Members.checkEmailUsername(email, username, null, admin, req.getDatabase(), res)) {
      return;
    }

    // Default the username to the email
    if ("".equals(username)) {
      username = email;
    }

    // Check for complex password
    if (password != null && !Members.checkPassword(password, admin, res)) return;

    // Check username is not same as password
    if (username.equals(password)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CREDENTIALS);
      return;
    }

    Group group = req.getGroup();

    // Groups whose names start with "member-" are not allowed as the target group.
    if (group.getName().startsWith("member-")) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_IN_PERSONAL_GROUP);
      return;
    }

    // Both the username and the email must be free; an existing match on either is rejected.
    Member mem = DatabaseQuery.getMemberByUsername(db, username);
    if (mem == null && email != null && !email.isEmpty()) {
     mem = DatabaseQuery.getMemberByEmail(db, email);
    }

    if (mem != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS);
      return;
    }

    MemberDetailsConfig config = null;

    // set up the configuration if the group requires member details
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    // check the maximum number of members allowed on this server
    String max_mem = GlobalSettings.get("members", "unlimited");
    if (!"unlimited".equals(max_mem)) {
      long nbMembers = DatabaseQuery.getNumberMembers(db);
      if (nbMembers >= Integer.parseInt(max_mem)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
        return;
      }
    }

    // Generate a password if needed
    String memflags = "";
    // The "p" flag marks the password as generated, and admin-group members get a 12-character
    // one.
    if (password == null) {

      if ("admin".equals(req.getGroup().getName())) {
        password = RuleUtils.generatePassword(12);
      } else {
        password = RuleUtils.generatePassword();
      }
      memflags += "p";
    }

    // The role may be given as an attribute value or as a title; the attribute form is tried
    // first.
    Role psrole = Role.forAttribute(role);
    if (psrole == null) {
      psrole = Role.forTitle(role);
    }
    // With no role given, the default is contributor if the group flags contain 't', otherwise
    // reviewer. A role that is given but not recognised is an error.
    if (role == null) {
      // Default to contributor/reviewer depending on the group flags
      psrole = Boolean.valueOf(group.getFlags() != null && group.getFlags().indexOf('t') != -1)
          ? Role.CONTRIBUTOR : Role.REVIEWER;
    } else if (psrole == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_ROLE);
      return;
    }

    // Fill it with the information
    mem = Member.create(db);
    Date now = new Date();
    mem.setCreated(now);
    mem.setFirstName(first_name);
    mem.setSurname(surname);
    mem.setEmail(email);
    mem.setUsername(username);
    try {
      mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
    } catch (FoundationException e) {
      throw new GeneratorException(e);
    }

    // Unless auto-activated, the "u" flag is added and no activation date is set.
    if (!autoActivate) {
      memflags += "u";
    } else {
      mem.setActivated(now);
    }

    mem.setSubmitPref(memflags);

    // Insert in database
    mem = mem.insert(db);

    if (createPersonalGroup) {
      Group memberProject = GroupRule.getMemberProject(db);
      GroupRule.createMemberPersonalGroup(db, mem, GroupRule.createMemberPersonalProject(db, mem, memberProject));
    }

    Notification notify = Notification.forType(notification);
    if (notify == null) {
      // Default group setting if not passed in
      notify = Notification.forFlags(group.getFlags());
    }

    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setNotification(notify.type());
    mfg.setListed(listed);
    mfg.setMember(mem);

    // Save group role
    String editorFlags = psrole.getFlags();
    if (editorFlags != null) {
      mfg.setEditorFlags(editorFlags);
    }
    mfg.setEditor(psrole.isEditor());

    // Handle moderator

    if (psrole == Role.MODERATOR || psrole == Role.MODERATOR_AND_APPROVER) {
      MemberForGroup moderator = Memberships.findModerator(group);
      if (moderator != null && !moderator.getId().equals(mfg.getId())) {
        Memberships.removeAsModerator(moderator, db);
      }
      if (mfg.getModerator() == null) {
        Memberships.setAsModerator(mfg, db);
      }
    }

    group.addMembersForGroup(mfg);

    // create and link the member details if the group has a details configuration
    if (config != null) {
      List<String> fields = MemberGroupDetailsRule.toFieldValues(req);
      MemberGroupDetails mgd = MemberGroupDetailsRule.updateDetails(db, mem, fields, group, mfg, true);
      mfg.setMemberGroupDetails(mgd);
    }

    // Invitation? Mark the membership as pending if the invitation must be accepted
    boolean acceptInvitationRequired = GroupRule.acceptInvitationRequired(db, group);
    if (req.getParameter(StandardParameters.invitation) != null) {
      acceptInvitationRequired = req.getParameter(StandardParameters.invitation, acceptInvitationRequired);
    }
    if (acceptInvitationRequired) {
      mfg.setEditorFlags(Flags.add(Flags.add(mfg.getEditorFlags(), 'd'), 'n'));
    }

    mfg.insert(db);

    // A failed welcome email does not undo the creation; it is logged and reported in the output
    // instead.
    boolean welcomeEmailFailed = false;
    if (sendNewMemberNotification) {
      try {
        Member creator = req.getAuthenticatedMember();
        Emails.sendNewMembershipMember(db, mfg, password, creator, req.getParameter(StandardParameters.notify_async, false));
      } catch (EmailException ex) {
        // log and continue
        welcomeEmailFailed = true;
        req.getLogger(this).error("Failed to send new member email", ex);
      }
    }
    // Changes are recorded only after the commit, so they never refer to rows that were rolled
    // back.
    req.getTransaction().commit();

    // Save in Changes
    ChangesManager.getInstance().createMember(db, mem);
    ChangesManager.getInstance().createMembership(db, mfg);

    // Output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("membership-creation");
    if (welcomeEmailFailed) {
      out.field("welcome-email-failed", true);
    }
    out.writeMembership(new Membership(mfg), config, MemberDetailsConfig.Visibility.MANAGER, db);
    out.endObject();
    out.flush();
  }

}
