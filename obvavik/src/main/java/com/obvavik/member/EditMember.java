package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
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
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.Flags;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generator to edit a member.
 *
 * <p>This generator works with two special cases of parameters:
 * <ul>
 * <li>Token, member-password and current-password</li>
 * <li>Token</li>
 * </ul>
 * <p>In both cases, the token is a persistent token so we need to validate
 * that it is for the member and hasn't expired and has a valid purpose.
 *
 *
 */
@Output(types = { OutputType.JSON, OutputType.XML })
@Requires(database=true)
@PublicAPI
public final class EditMember implements Generator, SingleCheck {

  /**
   * Debugging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EditMember.class);

  // Chooses the check from the raw parameters, before any member is loaded. A password with
  // neither current password nor token, a forced e-mail change, or password-email=false each
  // require system administrator rights, whatever the target member is.
  @Override
  @ContentPermission(ViewMemberCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    final String token = req.getParameter(StandardParameters.token);
    final String password = req.getParameter(StandardParameters.member_password);
    final String currentpwd = req.getParameter(StandardParameters.current_password);
    // Only require administrator rights for password change if no current password or
    // token is present
    if (((password != null) && (currentpwd == null)) && (token == null)
        // And always require administrator rights when force-email-change is true
        || req.getParameter(StandardParameters.force_email_change, false)
        // And always require administrator rights when password-email is false
        || !req.getParameter(StandardParameters.password_email, true)) {
      return new AdminSystemCheck();
    }
    // get member
    // Calling getMember may throw a database exception
    // In which case we return NoCheck and let the generator report the error
    Member mem;
    // The member is loaded here and again in process. A load failure is not reported at this
    // point, so process can answer it with a server error.
    try {
      mem = Members.getMember(req);
    } catch (DatabaseException ex) {
      return new NoCheck();

    }
    // The token is not validated here. process rejects any token that does not belong to this
    // member, lacks the activate_member purpose, or has expired, before any change is made.
    if (token != null && mem != null) {
      // If we have a token we'll be checking this later when we set up the generator
      return new NoCheck();
    }

    // otherwise need rights to view the member
    return new ViewMemberCheck(mem);
  }

  // Validation runs in a fixed order: member, token, names, e-mail/username, password, then
  // current password. Nothing is modified until all of them pass, so a rejected request leaves the
  // member untouched.
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    Database db = req.getDatabase();
    // get member
    // Calling getMember may throw a database exception
    // In which case we return a server error
    Member member;
    try {
      member = Members.getMember(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load member from DB");
      return;
    }
    if (member == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    // Is there a token and is it valid?
    String tokenString = req.getParameter(StandardParameters.token);
    PersistentToken token = null;
    if (tokenString != null) {
      // The lookup is scoped to the loaded member, so a token issued to another member is treated
      // as invalid.
      token = OAuthQuery.getPersistentToken(db, tokenString, member);
      if (token == null || !token.hasPurpose(PersistentToken.Purpose.activate_member) || token.hasExpired()) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
        return;
      }
    }

    String firstname = req.getParameter(StandardParameters.firstname);
    String surname = req.getParameter(StandardParameters.surname);
    String email = req.getParameter(StandardParameters.email);
    String username = req.getParameter(StandardParameters.member_username);
    String password = req.getParameter(StandardParameters.member_password);
    String currentpwd = req.getParameter(StandardParameters.current_password);
    String onvacation = req.getParameter(StandardParameters.on_vacation);
    String emailattach = req.getParameter(StandardParameters.email_attachments);
    boolean pwdemail = req.getParameter(StandardParameters.password_email, true);
    boolean forceEmail = req.getParameter(StandardParameters.force_email_change, false);

    // The administrator status comes from the member being edited, not the caller. It relaxes the
    // e-mail/username and password rules for that member.
    boolean admin = MemberRule.isAdministrator(db, member);

    // check names
    if (!Members.checkNames(firstname, surname, res)) {
      return;
    }

    // check email / username
    if (!Members.checkEmailUsername(email, username, member, admin, db, res)) {
      return;
    }

    // check password
    if (!Members.checkPassword(password, admin, res)) {
      return;
    }

    // check current password, if required
    try {
      // The current password is verified only when both it and a new password are given. A new
      // password without one has already been limited to administrators or token holders by the
      // permission check.
      if ((password != null) && (currentpwd != null)
          && !SecurityUtils.checkPassword(currentpwd, member.getPassword())) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INCORRECT_PASSWORD);
        return;
      }
    } catch (FoundationException e) {
      throw new GeneratorException(e);
    }

    // Last last change e-mail address confirmation sent (if any)
    String emailChangeConfirmEmailSentTo = null;

    // Update first / surname
    if (firstname != null) {
      member.setFirstName(firstname);
    }
    if (surname != null) {
      member.setSurname(surname);
    }

    // Update e-mail
    if (email != null) {
      // An empty e-mail is stored as "No Email". That value is accepted only when forceEmail is
      // set and rejected otherwise.
      if (email.length() == 0)
        email = "No Email";

      // Actually changing e-mail?
      if (!email.equalsIgnoreCase(member.getEmail())) {

        // If e-mail change is forced (by an administrator), just
        // change e-mail
        if (forceEmail) {
          member.setEmail(email);
        }

        // else send an e-mail to confirm address change
        else {

          // Don't support change of e-mail to "No Email".
          if ("No Email".equals(email)) {
            res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL);
            return;
          }

          try {
            // The address is not changed here. The member keeps the old e-mail until the
            // confirmation is acted on.
            Emails.sendChangeEmail(db, req.getGroup(), member, email, Members.emailConfirmKey(email),
                req.getParameter(StandardParameters.notify_async, false));
            emailChangeConfirmEmailSentTo = email;

          } catch (EmailException ex) {
            // A send failure records an error but does not return, so the remaining updates and
            // the commit still happen.
            res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_SEND_EMAIL_CONFIRM);
          }
        }
      }
    }

    // Update username
    if (username != null) {
      // An empty username falls back to the member's current e-mail. That is the old address when
      // a change is only pending confirmation, or the new one when the change was forced.
      String new_username = username.length() > 0 ? username : member.getEmail();
      member.setUsername(new_username);
    }

    // Update password
    if (password != null) {

      // If the member has the 'p' flag, don't send the password change e-mail.
      if (member.getSubmitPref() != null && member.getSubmitPref().indexOf('p') != -1)
        pwdemail = false;

      // set password
      try {
        member.setPassword(SecurityUtils.encodeAndSaltPassword(password));
        member.setLastPasswordChange(new Date());

        // Clear the 'p' flag
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'p'));

      } catch (FoundationException e) {
        throw new GeneratorException(e);
      }
      LOGGER.info("Password changed for {}",
          (MemberRule.hasEmail(member) ? member.getEmail() : member.getUsername()));

      // send e-mail
      if (pwdemail) {
        try {
          Emails.sendPasswordChangeEmail(db, member, req.getGroup(),
              req.getParameter(StandardParameters.notify_async, false));

        } catch (EmailException ex) {
          // As with the e-mail confirmation, the failure is recorded but the new password is still
          // committed.
          res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_SEND_PASSWORD_CONFIRM);
        }
      }
    }

    // Update vacation flag
    if (onvacation != null) {
      if ("true".equals(onvacation))
        member.setSubmitPref(Flags.add(member.getSubmitPref(), 'v'));
      else {
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'v'));
        // Turning vacation off also resets the bounce count.
        member.setBounceReceived(0);
      }
    }

    // Update email-attachments flag
    if (emailattach != null) {
      if ("true".equals(emailattach))
        member.setSubmitPref(Flags.add(member.getSubmitPref(), 't'));
      else
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 't'));
    }

    // Token was used to create account, set account to activated
    if (token != null) {
      // Remove flag from member
      member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'u'));
      // Activation also logs the member in and deletes the token, so the token works only once.
      member.setActivated(new Date());
      // login member
      SecurityUtils.login(db, member.getUsername(), req.getHttpServletRequest());
      // Delete token once used
      token.delete(db);
    }

    // The commit happens before notification and output, so listeners see persisted data even if
    // writing the response fails.
    req.getTransaction().commit();

    // notify system of member modification
    ChangesManager.getInstance().modifyMember(db, member);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-modification");
    if (emailChangeConfirmEmailSentTo != null)
      out.field("email-change-confirm-sent-to", email);
    out.writeMember(member, true);
    out.endObject();
    out.flush();
  }
}
