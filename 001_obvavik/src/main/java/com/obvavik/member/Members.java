package com.obvavik.member;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Common functions for members.
 */
public final class Members {

  /**
   * The number of member detail fields.
   */
  protected static final int NUMBER_OF_DETAIL_FIELDS = 15;

  /**
   * A regular expression to match valid usernames.
   */
  public static final Pattern USERNAME = Pattern.compile("^\\d*[a-zA-Z._-][a-zA-Z.\\d_-]*$");

  private Members() {
  }

  /**
   * Null names pass, because only a length over 50 characters is rejected. The first name is
   * checked first, so only one error reaches res. Returns false once an error is set.
   */
  public static boolean checkNames(String firstname, String surname, GeneratorResponse res) {
    final int maxLength = 50;
    if (firstname != null && firstname.length() > maxLength) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NAME_TOO_LONG, "First name '" + firstname + "' is too long (more than " + maxLength + " characters).");
      return false;
    }
    if (surname != null && surname.length() > maxLength) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NAME_TOO_LONG, "Surname '" + surname + "' is too long (more than " + maxLength + " characters).");
      return false;
    }
    return true;
  }

  /**
   * A null argument means the field was not supplied, and an empty string means it is being
   * cleared. member is the account being edited, or null for a new one; its own record is not
   * treated as a duplicate. admin skips the organization's email-domain restriction.
   */
  public static boolean checkEmailUsername(String email, String username, Member member, boolean admin, Database db, GeneratorResponse res) throws QueryFailedException {
    final int maxLength = 100;
    // Rejects clearing both fields at once; a null in either one skips this check.
    if ("".equals(email) && "".equals(username)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_OR_EMAIL_REQUIRED);
      return false;
    }
    if (username != null) {
      if (username.length() > 0) {
        if (username.length()> maxLength) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_TOO_LONG);
          return false;
        }
        // Leading digits are allowed, but a letter, '.', '_' or '-' must follow, so "123" fails
        // and "2abc" passes. '@' is not allowed, so an email address never passes as a username.
        if (!Members.USERNAME.matcher(username).matches()) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_USERNAME);
          return false;
        }
        Member m = DatabaseQuery.getMemberByUsername(db, username);
        if (m != null && (member == null || !m.getId().equals(member.getId()))) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS);
          return false;
        }
      } else if (email == null && (member == null || "No Email".equals(member.getEmail()))) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_OR_EMAIL_REQUIRED);
        return false;
      }
    }
    if (email != null) {
      if (email.length() > 0) {
        if (email.length()> maxLength) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.EMAIL_TOO_LONG);
          return false;
        }
        if (!Emails.isAddress(email)) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL);
          return false;
        }
        Member m = DatabaseQuery.getMemberByEmail(db, email);
        if (m != null && (member == null || !m.getId().equals(member.getId()))) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS);
          return false;
        }
        // Domain restriction applies only to non-admin callers.
        if (!admin) {
          SecurityConfig sec_config = OrganizationManager.instance().getSecurityConfig();
          List<String> domains = sec_config.getEmailDomains();
          if (!Members.emailMatches(email, domains)) {
            res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL, "This email domain is not allowed by the organization config.");
            return false;
          }
        }
      } else if (username == null && (member == null || member.getUsername().indexOf('@') >= 0)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_OR_EMAIL_REQUIRED);
        return false;
      }
    }
    return true;
  }

  public static boolean emailMatches(String email, List<String> domains) {
    if (domains.isEmpty()) return true;
    // Without an '@', indexOf gives -1 and the whole string is taken as the domain.
    String domain = email.substring(email.indexOf('@') + 1).toLowerCase();
    if (domains.contains(domain)) return true;
    while (domain.contains(".")) {
      domain = domain.substring(domain.indexOf(".") + 1);
      if (domains.contains("*." + domain)) return true;
    }
    return false;
  }

  /**
   * A null password passes, meaning unchanged. Admins need a STRONG password and others MEDIUM;
   * length is checked first.
   */
  public static boolean checkPassword(String password, boolean admin, GeneratorResponse res) {
    final int maxLength = 100;
    if (password != null) {
      if (password.length() > maxLength) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.PASSWORD_TOO_LONG);
        return false;
      }
      String strength = admin
              ? "STRONG"
              : "MEDIUM";
      if (!SecurityUtils.isPasswordAtLeast(password, strength)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.PASSWORD_TOO_WEAK);
        return false;
      }
    }
    return true;
  }

  /**
   * Deterministic for a given email. The key is characters 15 to 41 of the encoded hash (27
   * characters), so encodeKey must return at least 42 characters or substring throws.
   */
  public static String emailConfirmKey(String email) {
    int start = 15;
    int end = 42;
    String hash = RuleUtils.encodeKey("SALT_PLACEHOLDER" + email).substring(start, end);
    // Make the string safe for a path element
    hash = hash.replace('+', '-');
    // '+' and '/' are swapped for '-' and '_' so the key fits in a URL path segment.
    hash = hash.replace('/', '_');
    return hash;
  }

  /**
   * Uses the member named by the request parameter when it is non-empty, otherwise the request's
   * own member.
   */
  public static Member getMember(GeneratorRequest req) throws QueryFailedException {
    String member = req.getParameter(StandardParameters.member);
    if (!Strings.isEmpty(member)) {
      return MemberRule.getMember(req.getDatabase(), member);
    } else {
      return req.getMember();
    }
  }
}
