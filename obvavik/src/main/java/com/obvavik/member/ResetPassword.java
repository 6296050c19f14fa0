/*
 * Handles both halves of a password reset. A request with no key, token or password emails the
 * member. Inactive members get a new generated password through the new-member email, and active
 * members get a reset email. A later request with a valid key or token changes the password, or
 * reports "pending" when no password is given. With the admin parameter the caller must pass an
 * administrator check, and key, token and lockout checks are skipped. Without it, unknown and API
 * accounts get the same "request-successful" reply as real ones.
 */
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
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.Flags;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resets the password of a member, sending a reset password email when requested
 * and changing the password once a valid key or token is supplied.
 */
@Requires(database=true)
@Output(types = {OutputType.JSON, OutputType.XML})
@PublicAPI
public final class ResetPassword implements Generator, SingleCheck {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ResetPassword.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The admin parameter only selects which permission check runs; an admin request that fails
    // AdminSystemCheck is refused before process.
    boolean admin = req.getParameter(StandardParameters.admin, false);
    if (admin) return new AdminSystemCheck();
    else return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    String email = req.getParameter(StandardParameters.email, "");
    String username = req.getParameter(StandardParameters.member_username, "");
    String key = req.getParameter(StandardParameters.key, "");
    // Token and password have no default and stay null when absent, unlike email, username and
    // key.
    String tokenString = req.getParameter(StandardParameters.token);
    String password = req.getParameter(StandardParameters.member_password);
    boolean adminChangingAnotherMember = req.getParameter(StandardParameters.admin, false);
    if (username.isEmpty() && email.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_OR_EMAIL_REQUIRED);
      return;
    } else if (!email.isEmpty() && !Emails.isAddress(email)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL);
      return;
    }

    // Find the member
    Collection<Member> members = DatabaseQuery.getMembersByUsernameEmailNameList(db, 1, 1, username, email, "", "");
    // Only the first member of the returned collection is used; an empty collection means no
    // match.
    Member member = members.isEmpty() ? null : members.iterator().next();
    if (member == null) {
      logResetPassword(username, email);
      if (adminChangingAnotherMember) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MATCHING_MEMBER);
      } else {
        badAccount(email, username, key, req.getOutputType(), res);
      }
      return;
    } else if (SecurityUtils.checkApiAccount(member.getUsername())) {
      logResetPassword(member);
      if (adminChangingAnotherMember) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.API_ACCOUNT);
      } else {
        badAccount(email, username, key, req.getOutputType(), res);
      }
      return;
    }
    // Check reset password is not locked
    if (!adminChangingAnotherMember && (AccountLockout.isResetPasswordLocked(member.getEmail()) || AccountLockout.isResetPasswordLocked(member.getUsername()))) {
      logResetPassword(member);
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.RESET_PASSWORD_LOCKED);
      return;
    }
    // Check whether this member has an email or not
    if ("No Email".equals(member.getEmail())) {
      logResetPassword(member);
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_HAS_NO_EMAIL);
      return;
    }
    // This branch only runs when none of the three values was sent; a password sent as "" is not
    // null, so it skips this branch and falls through to key checking.
    if (key.isEmpty() && tokenString == null && password == null) {
      logResetPassword(member);
      try {
        // An inactive member gets a 12-character generated password and the 'p' submit flag, then
        // receives it in the new-member email.
        if  (!MemberRule.isMemberActivated(member)) {
          // New user activation
          String newPwd = RuleUtils.generatePassword(12);
          member.setSubmitPref(Flags.add(member.getSubmitPref(), 'p'));
          member.setPassword(SecurityUtils.encodeAndSaltPassword(newPwd));
          // The authenticated member is named as sender only when an administrator triggered the
          // reset.
          Member from = adminChangingAnotherMember ? req.getAuthenticatedMember() : null;
          Emails.sendNewMember(db, member, req.getGroup(), newPwd, from, req.getParameter(StandardParameters.notify_async, false));
        } else {
          HttpServletRequest hreq = req.getHttpServletRequest();
          Emails.ResetReason reason = adminChangingAnotherMember ? Emails.ResetReason.ADMIN : Emails.ResetReason.MEMBER;
          // The client's User-Agent header is passed to the email, or null when no servlet request
          // is available.
          Emails.sendResetPasswordEmail(db, req.getGroup(), member, reason, hreq == null ? null : hreq.getHeader("User-Agent"), req.getParameter(StandardParameters.notify_async, false));
        }
      } catch (EmailException ex) {
        LOGGER.error("Failed to send reset password confirmation email", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to send reset password confirmation email: "+ex.getMessage());
        return;
      } catch (FoundationException ex) {
        LOGGER.error("Failed to generate reset password key", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to generate reset password key: "+ex.getMessage());
        return;
      }
      printResponse(res, req.getOutputType(), "request-successful");
      return;
    }
    PersistentToken token = null;
    // Administrators change the password directly, so token and key are checked only for members
    // acting on their own account.
    if (!adminChangingAnotherMember) {
      if (tokenString != null) {
        token = OAuthQuery.getPersistentToken(db, tokenString, member);
        // A token must belong to this member, carry the reset_password purpose and not be expired.
        if (token == null || !token.hasPurpose(PersistentToken.Purpose.reset_password) || token.hasExpired()) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
          return;
        }
      } else {
        boolean keyIsValid;
        try {
          keyIsValid = MemberRule.checkResetPasswordKey(member, key);
        } catch (FoundationException ex) {
          LOGGER.error("Failed to check reset password key", ex);
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to check reset password key: "+ex.getMessage());
          return;
        }
        if (!keyIsValid) {
          // A wrong key counts as a failed reset attempt against both the username and the email.
          AccountLockout.badResetPassword(member.getUsername());
          AccountLockout.badResetPassword(member.getEmail());
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.RESET_PASSWORD_KEY_INVALID);
          return;
        }
      }
    }
    if (password != null && !password.isEmpty()) {
      // Administrators need a STRONG password and other members a MEDIUM one, as decided inside
      // checkPassword.
      if (!Members.checkPassword(password, MemberRule.isAdministrator(db, member), res)) return;
      try {
        member.setPassword(SecurityUtils.encodeAndSaltPassword(password));
        member.setLastPasswordChange(new Date());
        // Clearing 'p' reverses the flag set when a generated password was sent at activation.
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'p'));
      } catch (FoundationException ex) {
        LOGGER.error("Failed to encode new password", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to encode new password: "+ex.getMessage());
        return;
      }
      // A successful change lifts any login lockout on both identifiers.
      AccountLockout.unlockLogin(member.getUsername());
      AccountLockout.unlockLogin(member.getEmail());
      if (token != null) {
        // Deleting the token makes a second request with it fail the lookup at the token check.
        token.delete(db);
      }
      LOGGER.info("Password changed for {}", MemberRule.hasEmail(member) ? member.getEmail() : member.getUsername());
      try {
        Emails.sendPasswordChangeEmail(db, member, req.getGroup(), req.getParameter(StandardParameters.notify_async, false));
      } catch (EmailException ex) {
        LOGGER.error("Failed to send generate password changed email", ex);
        // The password is already set when this error is returned, so an error here does not mean
        // the change failed.
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to send generate password changed email: "+ex.getMessage());
        return;
      }
      printResponse(res, req.getOutputType(), "password-changed");
    } else {
      // A valid key or token without a new password only confirms the link and marks administrator
      // accounts, so the caller can apply the stronger password rule.
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("reset-password");
      out.field("status", "pending");
      if (MemberRule.isAdministrator(req.getDatabase(), member)) out.field("admin", true);
      out.endObject();
    }
  }

  // Encodes a throwaway string and discards the result; only a failure of that call changes the
  // response.
  private void badAccount(String email, String username, String key, OutputType type, GeneratorResponse res) throws IOException {
    try {
      SecurityUtils.encodeAndSaltPassword("Some random string as long as it generates the key/password");
    } catch (FoundationException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to generate password");
      return;
    }
    // Has the user clicked on an email link
    if (!key.isEmpty()) {
      // A key for an unknown or API account locks resets for the supplied email and username.
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.RESET_PASSWORD_LOCKED);
      AccountLockout.lockResetPassword(email);
      AccountLockout.lockResetPassword(username);

    // Look like they aren't a member
    } else {
      // Without a key the reply matches the real request path, so it does not reveal whether the
      // account exists.
      printResponse(res, type, "request-successful");
    }
  }

  private void printResponse(GeneratorResponse res, OutputType type, String status) throws IOException {
    // Builds its own printer on the raw response and flushes it, so callers need no writer of
    // their own.
    UniversalPrinter out = UniversalPrinter.newWriter(res.getPrinter(), type);
    out.startObject("reset-password");
    out.field("status", status);
    out.endObject();
    out.flush();
  }

  private static void logResetPassword(String username, String email) {
    // The email is preferred when given; otherwise the username is logged.
    LOGGER.info("Reset password requested for {}", email == null || email.isEmpty() ? username : email);
  }

  private static void logResetPassword(Member mem) {
    // Members marked "No Email" are logged by username instead.
    String user = "No Email".equals(mem.getEmail()) ? mem.getUsername() : mem.getEmail();
    LOGGER.info("Reset password requested for {}", user);
  }
}
