package com.obvavik.member;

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
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.util.Flags;
import com.obvavik.group.Groups;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This makes a member an administrator by adding them to the "admin" group. It creates the member
 * first if no member matches the email or username.
 */
@Output(types = {OutputType.JSON, OutputType.XML})
@Requires(database=true)
@PublicAPI
public final class CreateAdministrator implements Generator, SingleCheck {

  /**
   * Generator logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateAdministrator.class);

  /**
   * <p>The permission check is as follows:
   *  <table summary="">
   *   <thead>
   *     <tr><th>Logged in as</th><th>Group Membership</th><th>Result</th><tr>
   *   </thead>
   *   <tbody>
   *     <tr><td rowspan="4">administrator</td><td></td><td>access to system                  ({@link AdminSystemCheck})</td></tr>
   *     <tr><td></td><td>else</td><td>no access   ({@link ForbiddenCheck})</td></tr>
   *   </tbody>
   * </table>
   *
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only existing administrators can create administrators.
    return new AdminSystemCheck();
  }

  /**
   * Generates the XML describing the administrator.
   *
   * @param req The current request.
   * @param res The response.
   *
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    // The email defaults to "" rather than null, so the email branch below is skipped when none is
    // sent.
    String email = req.getParameter(StandardParameters.email, "");
    String username = req.getParameter(StandardParameters.member_username);
    String password = req.getParameter(StandardParameters.member_password);
    String first_name = req.getParameter(StandardParameters.firstname, "Member");
    String timestamp = Long.toString(new Date().getTime());
    // The default surname is the last four digits of the millisecond timestamp; for example,
    // 1700000001234 gives "1234".
    String surname = req.getParameter(StandardParameters.surname, timestamp.substring(timestamp.length()-4));
    boolean sendNotification = req.getParameter(StandardParameters.send_email, true);
    boolean autoActivate = req.getParameter(StandardParameters.auto_activate, false);

    // Resolve the database object once
    Database db = req.getDatabase();

    // The admin group
    Group group = DatabaseQuery.getGroupByName(db, "admin");

    // The target group for the notification
    Group email_group = Groups.getGroup(req);

    // Getting the member
    Member mem = null;

    // Check email address is already used by another member
    if (email != null && !email.isEmpty()) {
      // An email lookup takes priority over the username. A match under a different username is
      // rejected rather than promoting that member.
      mem = DatabaseQuery.getMemberByEmail(db, email);
      if (mem != null && username != null && !username.equals(mem.getUsername())) { // check that username matches
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_EMAIL_DO_NOT_MATCH);
        return;
      }

      // Retrieve by username only
    } else if (username != null) {
      // The username is only used for the lookup when no email is given.
      mem = DatabaseQuery.getMemberByUsername(db, username);
    }

    // Whether the member was created
    boolean memberCreated = false;

    // Member does not exist
    if (mem == null) {

      // Some verification of the parameters
      if (!Members.checkEmailUsername(email, username, null, true, req.getDatabase(), res)) {
        // The shared check reports its own error on the response, so this method only needs to
        // stop.
        return;
      }

      // The "members" setting caps the total number of members. Any value other than "unlimited"
      // must parse as an integer, or parseInt throws.
      String max_mem = GlobalSettings.get("members", "unlimited");
      if (!"unlimited".equals(max_mem)) {
        long nbMembers = DatabaseQuery.getNumberMembers(db);
        if (nbMembers >= Integer.parseInt(max_mem)) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
          return;
        }
      }

      // Now inserting the member into the database
      mem = Member.create(db);
      mem.setCreated(new Date());
      mem.setFirstName(first_name);
      mem.setSurname(surname);
      // A missing email is stored as the literal "No Email", and the username then falls back to
      // the raw email value, which may be empty.
      mem.setEmail(Strings.isEmpty(email)? "No Email" : email);
      mem.setUsername(Strings.isEmpty(username) ? email : username);

      // Any pref
      String memflags = "";

      // If a password is provided, check it.
      if (password != null) {
        if (!Members.checkPassword(password, true, res))
          return;
      } else {
        // When no password is given, a random 12-character one is generated and 'p' flags that it
        // should be changed.
        password = RuleUtils.generatePassword(12);
        memflags += "p";
      }

      // Enforce different username and password
      if (mem.getUsername().equals(password)) {
        // This check runs on the final username, after any fallback to the email.
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CREDENTIALS);
        return;
      }

      try {
        mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
      } catch (FoundationException e) {
        throw new GeneratorException(e);
      }

      // Determine account activation
      if (!autoActivate)
        memflags += "u";
      else
        mem.setActivated(new Date());

      mem.setSubmitPref(memflags);
      // The result of insert is kept, since it replaces the unsaved instance.
      mem = mem.insert(db);

      memberCreated = true;
    }

    // Add member's privileges
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), mem.getId());

    // We have a member for group already unless it's deleted...
    if (mfg != null) {
      // A membership row that is marked deleted is reused and reinserted; any other existing row
      // means the member is already an admin.
      if (!MemberForGroupRule.isDeletedMember(mfg)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_ALREADY_IN_GROUP, "Member is already an administrator.");
        return;
      }
    } else
      mfg = MemberForGroup.create(db);

    // Administrators are listed editors with notifications turned off.
    mfg.setListed(Boolean.TRUE);
    mfg.setNotification("None");
    mfg.setMember(mem);
    mfg.setEditor(Boolean.TRUE);
    group.addMembersForGroup(mfg);
    // The membership is saved before the email check below, so a failure there still leaves the
    // member an administrator.
    mfg.insert(db);

    // Check if we can send the reset password
    if (sendNotification && !MemberRule.hasEmail(mem)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_HAS_NO_EMAIL,
          "If send-email is true, member must have an email address.");
      return;
    }

    // Only sends the activation email or reset password email when sendNotification is true
    try {
      // A fresh password replaces whatever was set above for every member, new or existing, but
      // only when an email is sent.
      String newPwd = RuleUtils.generatePassword(12);

      if (!MemberRule.isMemberActivated(mem)) {
        // 'p' is added only to members who are not yet activated.
        mem.setSubmitPref(Flags.add(mem.getSubmitPref(), 'p'));

        if (sendNotification) {
          // Inactive members get a new-member email that carries the new password.
          Emails.sendNewMember(db, mem, email_group, newPwd, req.getAuthenticatedMember(), req.getParameter(StandardParameters.notify_async, false));
        }

      } else {

        if (sendNotification) {
          String useragent = req.getHeader("User-Agent");
          // Activated members get a forced reset email, not the new password.
          Emails.sendResetPasswordEmail(db, email_group, mem, Emails.ResetReason.FORCED, useragent, req.getParameter(StandardParameters.notify_async, false));
        }
      }
      // The password is only changed after any email has been sent, so a mail failure returns
      // before the stored password changes.
      if (sendNotification)
        mem.setPassword(SecurityUtils.encodeAndSaltPassword(newPwd));
    } catch (EmailException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to send reset password/activate email to the member: "
          + e.getMessage());
      return;
    } catch (FoundationException ex) {
      LOGGER.error("Failed to encode new password", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to encode new password: " + ex.getMessage());
      return;
    }

    // Write the xml
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("administrator-creation");
    // The field is written only when the member did not exist before this call.
    if (memberCreated) out.field("member-created", true);
    out.writeMember(mem, true);
    out.endObject();
    out.flush();
  }

}
