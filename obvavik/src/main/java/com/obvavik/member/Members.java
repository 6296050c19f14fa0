package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;
import com.obvavik.utils.CSVParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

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

  /**
   * Imports members from comma separated data, one member per line
   * ("firstName","surname","email","username","password"[,field1..field15]), creating the
   * accounts that do not exist and adding them to the group if one is given. Each member whose
   * data changed is committed on its own.
   *
   * @param created  Receives the details of the members created
   * @param existing Receives the details of the members that already existed
   * @param failed   Receives the details of the lines that could not be imported, with the reason
   *
   * @return the number of lines read
   *
   * @throws IllegalArgumentException if a line has fewer than three columns
   */
  public static int importMembers(Database db, Transaction tr, String data, boolean createPersonalGroup,
      @Nullable Group group, @Nullable Role psrole, @Nullable Notification notification, boolean listed,
      List<MemberDetails> created, List<MemberDetails> existing, List<MemberDetails> failed)
      throws IOException, FoundationException, DatabaseException {
    Group memberProject = GroupRule.getMemberProject(db);
    SecurityConfig sec_config = OrganizationManager.instance().getSecurityConfig();
    List<String> domains = sec_config.getEmailDomains();
    int totalread = 0;
    // For each member details, try to create account details
    BufferedReader in = new BufferedReader(new StringReader(data));
    String line;
    while ((line = in.readLine()) != null) {
      totalread++;
      // A malformed line throws an IllegalArgumentException, which ends the import.
      MemberDetails imported = new MemberDetails(line);
      Member member = imported.username == null? null : DatabaseQuery.getMemberByUsername(db, imported.username);
      // The "No Email" marker is never looked up as an address, so members without an email are
      // found only by username.
      if (member == null && !imported.email.isEmpty() && !"No Email".equals(imported.email)) {
        member = DatabaseQuery.getMemberByEmail(db, imported.email);
      }
      if (imported.email.isEmpty()) {
        imported.errorMessage = "Email cannot be empty, use \"No Email\" or \"null\" instead";
        failed.add(imported);
        // Continue with next member on the list
        continue;
      } else if ("No Email".equals(imported.email) && imported.username.isEmpty()) {
        imported.errorMessage = "Email Address or Username required";
        failed.add(imported);
        // Continue with next member on the list
        continue;
      } else if (!"No Email".equals(imported.email) && !Emails.isAddress(imported.email)) {
        imported.errorMessage = "Email Address invalid";
        failed.add(imported);
        // Continue with next member on the list
        continue;
      } else if (member == null && !"No Email".equals(imported.email) && !domains.isEmpty()
          && !Members.emailMatches(imported.email, domains)) {
        // Check org config to see if the email domain can be used for registration
        imported.errorMessage = "Email domain not allowed by organization config";
        // The domain is the text after '@', lowercased, and must match the organization's list,
        // directly or through a wildcard entry.
        // An empty list allows any domain, and the check only applies when a new account would
        // be created.
        failed.add(imported);
        // Continue with next member on the list
        continue;
      } else if (imported.username != null && (imported.username.indexOf('@') != -1
          || imported.username.indexOf(',') != -1)) {
        imported.errorMessage = "Username cannot contain character '@' or ','";
        failed.add(imported);
        // Continue with next member on the list
        continue;
      } else if (!MemberRule.isNameValid(imported.firstname)) {
        imported.errorMessage = "The firstname is too long";
        failed.add(imported);
        // Continue with next member on the list
        continue;
      } else if (!MemberRule.isNameValid(imported.surname)) {
        imported.errorMessage = "The surname is too long";
        failed.add(imported);
        // Continue with next member on the list
        continue;
      } else if (member == null && "".equals(imported.password)) {
        // We are trying to create an account without a password
        imported.errorMessage = "Password must be supplied for new members";
        failed.add(imported);
        // Continue with next member on the list
        continue;
      } else if (member == null && !imported.isEncodedPassword() && !SecurityUtils.isPasswordAtLeast(imported.password, "MEDIUM")) {
        // The password is not secure enough for a new account
        imported.errorMessage = "Password is too weak";
        failed.add(imported);
        // Continue with next member on the list
        continue;
      } else {
        // Create the account if necessary, and add the required details...
        boolean modifiedSomething = false;
        boolean alreadyInGroup = false;
        // Each member whose data changed is committed on its own through commitAndStart, so a
        // later failure does not undo earlier members.
        if (member == null) {
          // Create the account and insert into database
          member = imported.toMember(Member.create(db));
          imported.update(member.insert(db));
          created.add(imported);
          modifiedSomething = true;

        } else {
          // Account already exists
          imported.errorMessage = "Member already exists";
          // The assignment inside the condition records existing membership, so the group insert
          // below is skipped for members already in the group.
          if (alreadyInGroup = group != null && DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId()) != null) {
            imported.errorMessage += " and belongs to group "+group.getName();
          } else if (group != null) {
            imported.errorMessage += " and has been added to group "+group.getName();
          }
          // The report shows the stored account values and its id rather than the imported line.
          imported.update(member);
          existing.add(imported);
        }

        // Create a personal project / group for the member
        if (createPersonalGroup) {
          Group personalProject = GroupRule.createMemberPersonalProject(db, member, memberProject);
          GroupRule.createMemberPersonalGroup(db, member, personalProject);
          modifiedSomething = true;
        }

        // Reference it as a member the group
        if (group != null && !alreadyInGroup) {
          MemberForGroup mfg = MemberForGroup.create(db);
          mfg.setListed(listed);
          mfg.setNotification(notification == null ? null : notification.type());
          mfg.setMember(member);

          // Without a role, the member joins as a non-editor and no editor flags are set.
          if (psrole != null) {
            String editorFlags = psrole.getFlags();
            if (editorFlags != null) {
              mfg.setEditorFlags(editorFlags);
            }
            mfg.setEditor(psrole.isEditor());

          } else {
            mfg.setEditor(Boolean.FALSE);
          }
          // Add to group
          group.addMembersForGroup(mfg);

          // Add to Member Group Details
          if (imported.hasFields()) {
            // The details row is inserted first so the membership can reference it when it is
            // inserted.
            MemberGroupDetails mgd = MemberGroupDetails.create(db);
            imported.populateFields(mgd);
            mgd = mgd.insert(db);
            mfg.setMemberGroupDetails(mgd);
          }
          mfg.insert(db);
          modifiedSomething = true;
          // If added to group, remove local cache to avoid having incorrect permissions
          (new UserDetailsManager()).remove(member.getId());
        }

        // Need to commit and restart now we are done with this member
        if (modifiedSomething) tr.commitAndStart();
      }
    } // Next member
    return totalread;
  }

  /**
   * Length of an already encoded and salted password.
   */
  private static final int PASSWORD_LENGTH_CHAR = 58;

  /**
   * Details specific to each member to import.
   */
  public static final class MemberDetails {
    private String firstname, surname, email, username;
    private String password;
    private String[] fields;

    private String errorMessage = null;
    private Long memberid = null;
    private Member member = null;

    public MemberDetails(String line) {
      // Reset variables
      this.username = null;

      // Get the account fields
      String[] tokens = CSVParser.parse(line);
      // Fewer than three columns cannot give a first name, surname and email. doPost answers 400
      // on this and stops the whole import, but lines already committed by commitAndStart are not
      // undone.
      if (tokens.length < 3) throw new IllegalArgumentException("Invalid data: "+line);
      this.firstname = tokens[0].trim();
      this.surname = tokens[1].trim();
      this.email = tokens[2].trim();
      // "null" in any letter case becomes the "No Email" marker, which doPost checks for instead
      // of a real address.
      if ("null".equalsIgnoreCase(this.email)) {
        this.email = "No Email";
      }
      this.username = tokens.length > 3? tokens[3].trim() : "";
      // A username equal to the email is cleared, so toMember falls back to the email as the
      // username.
      if (this.username.equals(this.email)) {
        this.username = "";
      }
      this.password = tokens.length > 4? tokens[4].trim() : "";
      this.fields = tokens;
    }

    public void update(Member member) {
      this.member = member;
      this.memberid = member.getId();
      this.username = member.getUsername();
      this.firstname = member.getFirstName();
      this.surname = member.getSurname();
      this.email = member.getEmail();
    }

    /**
     * Use the details to create a member object.
     * @param mem a member object, assumed to be new
     * @return the member object this is given in parameter
     * @throws FoundationException
     */
    public Member toMember(Member mem) throws FoundationException {
      Date now = new Date();
      mem.setCreated(now);
      mem.setActivated(now);
      mem.setFirstName(this.firstname);
      mem.setSurname(this.surname);
      mem.setEmail(this.email);
      // This also updates this.username, so the XML report shows the username actually stored.
      if (this.username.isEmpty()) {
        this.username = this.email;
      }
      mem.setUsername(username);
      if (this.isEncodedPassword()) {
        mem.setPassword(this.password);
      } else {
        mem.setPassword(SecurityUtils.encodeAndSaltPassword(this.password));
      }
      return mem;
    }

    public boolean isEncodedPassword() {
      // A password counts as already encoded when it starts with "=?ISO-8859-1?", or when it is
      // exactly 58 characters long and starts with 's'. toMember stores such a value as is instead
      // of encoding and salting it again, and doPost skips the strength check for it.
      return this.password.startsWith("=?ISO-8859-1?") || this.password.length() == PASSWORD_LENGTH_CHAR && this.password.charAt(0) == 's';
    }

    /**
     *
     * @return <code>true</code> if member has Members Group Details fields; <code>false</code> otherwise.
     */
    public boolean hasFields() {
      // The first five tokens are the account columns, so there must be more than five tokens for
      // at least one extra field to exist.
      return fields.length > 5;
    }

    /**
     * Populate the fields in the given member group details with the appropriate strings
     * @param mgd the member group details to populate
     */
    public void populateFields(MemberGroupDetails mgd) {
      // Need to add appropriate strings in the right place...
      int base = 5;
      int maxNbOfFields = NUMBER_OF_DETAIL_FIELDS;
      // Tokens from index 5 onward map to member group details fields 1 to 15. For example, 22
      // tokens give count = min(22, 5 + 15) = 20, so indexes 5 to 19 fill fields 1 to 15 and
      // indexes 20 and 21 are dropped.
      int count = Math.min(this.fields.length, base + maxNbOfFields);
      for (int i = base; i < count; i ++) {
        String field = this.fields[i];
        mgd.setField(i - base + 1, field.trim());
      }
    }

    /**
     * @return the member created or found, <code>null</code> if the line failed.
     */
    public Member getMember() {
      return this.member;
    }

    /**
     * Writes the details with the outcome of the import ("created", "existing" or "error"); the
     * password is not written.
     */
    public void toUniversal(UniversalPrinter out, String status) {
      out.startObject("memberdetails");
      out.field("status", status);
      out.field("firstname", this.firstname);
      out.field("surname", this.surname);
      if (this.email != null) out.field("email", this.email);
      if (this.username != null) out.field("username", this.username);
      if (this.errorMessage != null) out.field("errormessage", this.errorMessage);
      if (this.memberid != null) out.field("id", this.memberid.longValue());
      out.endObject();
    }

    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("memberdetails");
      xml.element("firstname",  this.firstname);
      xml.element("surname", this.surname);
      if (this.email != null) {
        xml.element("email", this.email);
      }
      if (this.username != null) {
        xml.element("username", this.username);
      }
      // The password element is written only when a password was supplied on the line.
      if (this.password.length() > 0) {
        xml.element("password",  this.password);
      }
      if (this.errorMessage != null) {
        xml.element("errormessage",  this.errorMessage);
      }
      if (this.memberid != null) {
        xml.element("id",  String.valueOf(this.memberid));
      }
      xml.closeElement();
    }

  }

}
