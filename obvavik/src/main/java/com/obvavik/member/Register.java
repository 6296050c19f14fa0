/*
 * Registers a new member from request parameters when self-registration is enabled, and rejects
 * the request when it is not. The checks run in order: names, email, the shared email/username
 * rules in Members, password, duplicates, and the configured member limit. The first failure sets
 * an error on the response and stops processing. On success the member is inserted and a welcome
 * email is sent. The created member is then written as JSON or XML.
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
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Date;

/**
 * Registers a member to the database.
 */
@Requires(database=true)
@Output(types = {OutputType.JSON, OutputType.XML})
public final class Register implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Self-registration is open only when the "publicEnable" template constant contains
    // "self-register"; if the constant is absent, the "" default forbids every request.
    if (TemplateConstants.get("publicEnable", "").contains("self-register")) return new NoCheck();
    else return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException,
      DatabaseException, IOException {
    // Get the request parameters
    String first_name = req.getParameter(StandardParameters.firstname, "");
    // Every parameter defaults to "", so the checks below can call isEmpty without null tests.
    String surname = req.getParameter(StandardParameters.surname, "");
    String email = req.getParameter(StandardParameters.email, "");
    String password = req.getParameter(StandardParameters.member_password, "");
    String username = req.getParameter(StandardParameters.member_username, "");
    Database db = req.getDatabase();
    if (first_name.isEmpty() || surname.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.FIRSTNAME_SURNAME_REQUIRED);
      return;
    }
    if (!Members.checkNames(first_name, surname, res)) return;
    if (email.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.EMAIL_REQUIRED);
      return;
    }
    // The call passes a null member and admin false, so any existing account with this username or
    // email is a conflict, and the organization's email-domain list applies.
    if (!Members.checkEmailUsername(email, username, null, false, req.getDatabase(), res)) return;
    // An empty username falls back to the email, and it happens after the shared check, which only
    // validates a non-empty username.
    if (username.isEmpty()) username = email;
    if (password.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.PASSWORD_REQUIRED);
      return;
    }
    if (!Members.checkPassword(password, false, res)) return;
    // A password equal to the username is refused; after the fallback this also covers a password
    // equal to the email.
    if (username.equals(password)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CREDENTIALS);
      return;
    }
    // The lookup uses the final username, so an email used as username is also tested against
    // existing usernames.
    Member mem = DatabaseQuery.getMemberByUsername(db, username);
    if (mem == null && !"No Email".equals(email)) {
      mem = DatabaseQuery.getMemberByEmail(db, email);
    }
    if (mem != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS);
      return;
    }
    // Check there is a spare member
    String max_mem = GlobalSettings.get("members", "unlimited");
    // Any value other than "unlimited" is parsed as an int limit; for example, "50" with 50
    // members already stored rejects the registration.
    if (!"unlimited".equals(max_mem)) {
      long nbMembers = DatabaseQuery.getNumberMembers(db);
      if (nbMembers >= Integer.parseInt(max_mem)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
        return;
      }
    }
    // Add to database
    mem = Member.create(db);
    mem.setCreated(new Date());
    mem.setFirstName(first_name);
    mem.setSurname(surname);
    mem.setEmail(email);
    mem.setUsername(username);
    try {
      mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
    } catch (FoundationException e) {
      throw new GeneratorException(e);
    }
    mem.setSubmitPref("u");
    // The member returned by insert replaces the local one, and that returned member is the one
    // emailed and written out.
    mem = mem.insert(db);
    boolean welcomeEmailFailed = false;
    try {
      // The plain password goes into the welcome email; this must happen before the password
      // variable leaves scope, since only its salted hash is stored.
      Emails.sendNewMember(db, mem, req.getGroup(), password, null, req.getParameter(StandardParameters.notify_async, false));
    } catch (EmailException ex) {
      // An email failure does not undo the insert; it is logged and reported through the
      // "welcome-email-failed" field instead.
      welcomeEmailFailed = true;
      req.getLogger(this).error("Failed to write new member email", ex);
    }
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-creation");
    if (welcomeEmailFailed) out.field("welcome-email-failed", true);
    out.writeMember(mem, true);
    out.endObject();
    out.flush();
  }

}
