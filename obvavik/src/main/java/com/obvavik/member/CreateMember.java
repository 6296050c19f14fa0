package com.obvavik.member;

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

import java.io.IOException;
import java.util.Date;

/**
 * Creates a member.
 *
 * <p><code>/member/create.xml?firstname={firstname}&surname={surname}&email={email}</code>
 *
 * <h3>Optional Parameters:</h3>
 * <ul>
 *   <li>firstname (default 'Member')</li>
 *   <li>surname (default the last 4 digits of the current timestamp)</li>
 *   <li>email</li>
 *   <li>password</li>
 *   <li>username</li>
 *   <li>welcome-email (default 'true')</li>
 *   <li>personal-group (default 'false')</li>
 *   <li>auto-activate (default 'false')</li>
 * </ul>
 *
 *
 * <h3>Example XML Output:</h3>
 *
 * The following XML response shows an example of member creation.
 *
 * <pre>
 *      &lt;member-creation&gt;
 *       &lt;member id="9876" activated="false" deactivated="false" created="2011-12-06T13:39:28+00:00"&gt;
 *        &lt;username&gt;bpascal&lt;/username&gt;
 *        &lt;email&gt;bp@acme.com&lt;/email&gt;
 *        &lt;first-name&gt;Blaise&lt;/first-name&gt;
 *        &lt;surname&gt;Pascal&lt;/surname&gt;
 *        &lt;url&gt;/groups/932.xml?member=9876&lt;/url&gt;
 *      &lt;/member&gt;
 *     &lt;/member-creation&gt;
 * </pre>
 *
 */
@Output(types = {OutputType.JSON, OutputType.XML})
@Requires(database=true)
@PublicAPI
public final class CreateMember implements Generator, SingleCheck {

  /**
   * <p>The permission check is as follows:
   *  <table summary="">
   *   <thead>
   *     <tr><th>Member</th><th>Group Membership</th><th>Result</th><tr>
   *   </thead>
   *   <tbody>
   *     <tr><td>logged in as Admin</td><td></td><td>admin access ({@link AdminSystemCheck})</td></tr>
   *     <tr><td rowspan="2">None</td><td></td><td>access to system ({@link AdminSystemCheck})</td>
   *   </tbody>
   * </table>
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {

    // For admin only, with any group
    // It also means that members that are administrators can create new members
    return new AdminSystemCheck();

  }

  /**
   * Creates a member.
   *
   * <h3>Example XML Output:</h3>
   * <pre>
   *      &lt;member-creation&gt;
   *       &lt;member id="9876" activated="false" deactivated="false" created="2011-12-06T13:39:28+00:00"&gt;
   *        &lt;username&gt;bpascal&lt;/username&gt;
   *        &lt;email&gt;bp@acme.com&lt;/email&gt;
   *        &lt;first-name&gt;Blaise&lt;/first-name&gt;
   *        &lt;surname&gt;Pascal&lt;/surname&gt;
   *        &lt;url&gt;/groups/932.xml?member=9876&lt;/url&gt;
   *      &lt;/member&gt;
   *     &lt;/member-creation&gt;
   * </pre>
   *
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    // Various parameters to create the member
    String first_name = req.getParameter(StandardParameters.firstname, "Member");
    // Same derivation as in CreateAdministrator: the last four digits of the current millisecond
    // timestamp, for example "1234".
    String timestamp = Long.toString(new Date().getTime());
    // The names are validated by Members.checkNames before anything else.
    String surname = req.getParameter(StandardParameters.surname, timestamp.substring(timestamp.length()-4));
    // An empty email is later stored as "No Email". An empty username is replaced by the email
    // only when an email was given.
    String email = req.getParameter(StandardParameters.email, "");
    // A null password means one is generated later and the member is flagged 'p'.
    String password = req.getParameter(StandardParameters.member_password);
    // The username defaults to "" rather than null, so the equals call below is always safe.
    String username = req.getParameter(StandardParameters.member_username, "");
    boolean sendNewMemberNotification = req.getParameter(StandardParameters.welcome_email, true);
    boolean createPersonalGroup = req.getParameter(StandardParameters.personal_group, false);
    boolean autoActivate = req.getParameter(StandardParameters.auto_activate, false);

    // Resolve the database instance once
    Database db = req.getDatabase();

    // Verifies the firstname / surname
    if (!Members.checkNames(first_name, surname, res)) return;

    // Verifies email / username
    if (!Members.checkEmailUsername(email, username, null, false, req.getDatabase(), res)) return;

    // Now the logic for the creation of the user
    if (email.isEmpty())
      email = "No Email";
    else if ("".equals(username))
      username = email;

    // If a password is provided, check it.
    if (password != null) {
      // Validation happens before the username comparison and the duplicate checks, so the caller
      // sees password errors first.
      if (!Members.checkPassword(password, false, res)) return;
    }

    // Enforce different username and password
    if (username.equals(password)) {
      // The credentials check compares against the final username, which may have been taken from
      // the email.
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CREDENTIALS);
      return;
    }

    // Check username / email
    Member mem = DatabaseQuery.getMemberByUsername(db, username);

    // We check if the email is not no email
    if (mem == null && !"No Email".equals(email))
      mem = DatabaseQuery.getMemberByEmail(db, email);

    //A member with that email or username already exists!
    if (mem != null) {
      // Either the username or the email already being in use blocks creation; "No Email" is never
      // looked up as an email.
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS);
      return;
    }

    // Check we can create a new member on the system
    String max_mem = GlobalSettings.get("members", "unlimited");
    // The member cap is read from the "members" setting; a non-numeric value other than
    // "unlimited" makes parseInt throw.
    if (!"unlimited".equals(max_mem)) {
      long nbMembers = DatabaseQuery.getNumberMembers(db);
      if (nbMembers >= Integer.parseInt(max_mem)) {
        // The cap is reached when the current count is greater than or equal to the limit; for
        // example, a limit of 50 refuses the 51st member.
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
        return;
      }
    }

    // Flags
    String flags = "";

    // If no password, generate one and mark as p
    if (password == null) {
      // This uses the default generator length, unlike the fixed 12 characters in
      // CreateAdministrator.
      password = RuleUtils.generatePassword();
      flags += "p";
    }

    // Now inserting the member into the database
    mem = Member.create(db);
    // One timestamp is shared, so created and activated are identical for auto-activated members.
    Date now = new Date();
    mem.setCreated(now);
    mem.setFirstName(first_name);
    mem.setSurname(surname);
    mem.setEmail(email);
    mem.setUsername(username);

    // Now encrypt the password
    try {
      // The plain password is kept in the variable because the welcome email below sends it.
      mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
    } catch (FoundationException e) {
      throw new GeneratorException(e);
    }

    // Determine account activation
    if (!autoActivate)
      flags += "u";
    else
      mem.setActivated(now);

    // The flags combine 'p' (password was generated) and 'u' (not yet activated), for example
    // "pu".
    mem.setSubmitPref(flags);

    // Insert the member in the database
    mem = mem.insert(db);
    // The change is recorded only after insert, so it refers to the saved member.
    ChangesManager.getInstance().createMember(db, mem);

    // Create the personal group
    if (createPersonalGroup) {
      // The personal group is created after the member is inserted because it needs the member's
      // record.
      Group memberProject = GroupRule.getMemberProject(db);
      GroupRule.createMemberPersonalGroup(db, mem, GroupRule.createMemberPersonalProject(db, mem, memberProject));
    }

    // A failed welcome email does not undo the creation; the failure is only flagged in the
    // response and logged.
    boolean welcomeEmailFailed = false;
    if (sendNewMemberNotification) {
      try {
        Member creator = req.getAuthenticatedMember();
        // The plain password, whether given or generated, goes into the welcome email.
        Emails.sendNewMember(db, mem, req.getGroup(), password, creator, req.getParameter(StandardParameters.notify_async, false));
      } catch (EmailException ex) {
        welcomeEmailFailed = true;
        req.getLogger(this).error("Failed to write new member email", ex);
      }
    }

    // Finally serialise the member as XML response
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-creation");
    if (welcomeEmailFailed) out.field("welcome-email-failed", true);
    out.writeMember(mem, true);
    out.endObject();
    out.flush();
  }

}
