package com.obvavik.member;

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
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Collection;

/**
 * Send activation email.
 *
 * <p>This allows users to resend the activation email from screen.
 *
 */
@Requires(database = true)
@Output(types = { OutputType.JSON, OutputType.XML })
@PublicAPI
public final class SendActivationNotification implements Generator, SingleCheck {

  // No permission check: an account that is not yet activated cannot log in, so this must be
  // reachable anonymously.
  @ContentPermission(NoCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException,
      GeneratorException, IOException {

    Database db = req.getDatabase();
    String email = req.getParameter(StandardParameters.email, "");
    String username = req.getParameter(StandardParameters.member_username, "");

    // At least one of username or email is needed; both may be given and are then matched
    // together.
    if (username.isEmpty() && email.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_OR_EMAIL_REQUIRED);
      return;
    }

    // Make sure the email is valid before looking up the member
    if (!email.isEmpty() && !Emails.isAddress(email)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL);
      return;
    }

    // Get member by username and/or email
    Collection<Member> members = DatabaseQuery
        .getMembersByUsernameEmailNameList(db, 1, 1, username, email, "", "");
    Member mem = members.isEmpty() ? null : members.iterator().next();

    if (mem == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MATCHING_MEMBER);
      return;
    }

    // A null, empty or "No Email" address all count as having no email.
    if (mem.getEmail() == null || mem.getEmail().length() == 0
        || "No Email".equals(mem.getEmail())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_HAS_NO_EMAIL);
      return;
    }

    // Resending is refused once the account is active.
    if (MemberRule.isMemberActivated(mem)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_ALREADY_ACTIVE);
      return;
    }

    // The key is optional; when present it is decoded into the password to include in the email,
    // otherwise the email is sent without one.
    String key = req.getParameter(StandardParameters.key);
    String password = null;

    if (key != null) {
      password = SecurityUtils.decodePasswordForCookie(key);
    }

    try {
      Emails.sendNewMember(db, mem, req.getGroup(), password, null,
          req.getParameter(StandardParameters.notify_async, false));

      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("member-activation");
      out.field("email", email);
      out.endObject();
      out.flush();

    } catch (EmailException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_SEND_ACTIVATION);
      req.getLogger(this).error("Unable to send activation email", ex);
    }
  }
}
