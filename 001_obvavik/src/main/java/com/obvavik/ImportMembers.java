package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateNode;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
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
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * This servlet imports members from comma separated data.
 *
 * <p>It expects the following parameters to be set:
 *
 * <ul>
 * <li>data  - REQUIRED: list of members, one per line, in the format <em>e.g.</em>
 *      "firstName","surname","email","username","password"
 * <li>group - group to add members to (empty string if members are not to be added to a group)
 * <li>notification - any of of the notification settings (defaults to "Immediate")
 * <li>role  - any of the roles defined (if not valid, derived from the group flags)
 * </ul>
 */
@PublicAPI(ant=PublicAPI.Support.SUPPORTED,
           layout=PublicAPI.Support.SUPPORTED)
public final class ImportMembers extends HttpServlet {

  /**
   * As requested by Java.
   */
  private static final long serialVersionUID = -1398130869312462848L;

  /**
   * Length of an already encoded and salted password.
   */
  private static final int PASSWORD_LENGTH_CHAR = 58;

// Servlet methods
// ------------------------------------------------------------------------------------------

  /**
   * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
                                                 throws ServletException, IOException {
    // If the servlet engines implements the 2.2 spec, the encoding will have been set
    // automatically...
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // The encoding must be set before any parameter is read, or the values are decoded with the
      // container default.
      req.setCharacterEncoding("UTF-8");
    }
    // Start request
    WebRequest wr = new WebRequest(req, res);

    // Database connection
    Database db = wr.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      // Start a new transaction
      tr.begin();
      // Check that we are allowed to administer
      Permissions perm = CustomFactory.getPermissions();
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }
      // An empty group name means no group is shown.
      String groupname = wr.getParameter("group", "");
      Group grp = "".equals(groupname)? null : DatabaseQuery.getGroupByName(db, groupname);
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("group", grp );
      tmpl.resolve();
      tr.commit();

    } catch (StartTransactionException ex) {
        wr.sendError(500, "Failed to start transaction: "+ex.getMessage());
        return;
    } catch (FoundationException ex) {
        tr.abort();
        wr.sendError(500, "Unknown error: "+ex.getMessage());
        return;
    } catch (DatabaseException ex) {
        tr.abort();
        wr.sendError(500, "Unknown error: "+ex.getMessage());
        return;
    } finally {
        // Clean up database connection
        db.close();
        db = null;
    }
  }

  /**
   * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
                                                 throws ServletException, IOException {
    // If the servlet engines implements the 2.2 spec, the encoding will have been set
    // automatically...
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // The encoding must be set before any parameter is read, or the data lines are decoded with
      // the container default.
      req.setCharacterEncoding("UTF-8");
    }
    // Start request
    WebRequest wreq = new WebRequest(req, res);

    // Get incoming member details...
    String data = req.getParameter("data");
    // An empty group name means members are created without being added to a group.
    String group_name = wreq.getParameter("group", "");
    String notification = wreq.getParameter("notification", "Immediate");
    String role = wreq.getParameter("role");
    boolean listed  = wreq.getBooleanParameter("listed", false);
    boolean createPersonalGroup = wreq.getBooleanParameter("createpersonal", false);

    // Database connection
    Database db = wreq.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      // Start a new transaction
      tr.begin();
      // Check that we are allowed to administer
      Permissions perm = CustomFactory.getPermissions();
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }
      // Add to a group if necessary
      Group group = null;
      if (!"".equals(group_name)) {
        group = DatabaseQuery.getGroupByName(db, group_name);
        // The "admin" group is rejected even when it exists, so this import cannot add members to
        // it.
        if (group == null || "admin".equals(group_name)) {
          wreq.sendError(400, "Invalid group name "+group_name);
          tr.abort();
          return;
        }
      }

      // Use the given role, or default it from the group flags
      Role psrole = Role.forTitle(role);
      if (psrole == null && group != null) {
        // A group whose flags contain 't' gives contributors; otherwise members join as reviewers.
        // This default is only used when the role parameter does not match a known role.
        Boolean contributor = group.getFlags() != null && group.getFlags().indexOf('t') != -1;
        psrole = contributor ? Role.CONTRIBUTOR : Role.REVIEWER;
      }

      // Prepare list of created / errors
      Group memberProject = GroupRule.getMemberProject(db);
      SecurityConfig sec_config = OrganizationManager.instance().getSecurityConfig();
      List<String> domains = sec_config.getEmailDomains();
      List<Member> created = new ArrayList<>();
      List<MemberDetails> existing = new ArrayList<>();
      List<MemberDetails> failed = new ArrayList<>();
      int totalread = 0;
      // For each member details, try to create account details
      BufferedReader in = new BufferedReader(new StringReader(data));
      String line;
      while ((line = in.readLine()) != null) {
        totalread++;
        MemberDetails imported;
        try {
          // A single malformed line ends the request with 400 and no result page, rather than
          // being listed as failed.
          imported = new MemberDetails(line);
        } catch (IllegalArgumentException ex) {
          // Send an error
          wreq.sendError(400, "Invalid Data: "+ex.getMessage());
          return;
        }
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
        } else if ("No Email".equals(imported.email) && imported.username == null) {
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
            && !domains.contains(imported.email.substring(imported.email.indexOf('@')+1).toLowerCase())) {
          // Check org config to see if the email domain can be used for registration
          imported.errorMessage = "Email domain not allowed by organization config";
          // The domain is the text after '@', lowercased, and must be in the organization's list.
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
            created.add( member.insert(db) );
            modifiedSomething = true;

          } else {
            // Account already exists
            imported.errorMessage = "Member already exists";
            // The assignment inside the condition records existing membership, so the group insert
            // below is skipped for members already in the group.
            if (alreadyInGroup = group != null && DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId()) != null) {
              imported.errorMessage += " and belongs to group "+group_name;
            } else if (group != null) {
              imported.errorMessage += " and has been added to group "+group_name;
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
            mfg.setNotification(notification);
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

      // Build the result list
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("group", group );
      tmpl.addObject("totalread", totalread);
      tmpl.addObject("created", created.iterator());
      XTemplateNode failedNode, existingNode;
      if (!failed.isEmpty()) {
        failedNode = new XTemplateNode();
        failedNode.setName("failed");
        // The object is XML already written by XMLWriter; making it safe would escape the markup.
        failedNode.setMakeSafe(false);
        StringWriter xmlFailed = new StringWriter();
        XMLWriter xml = new XMLWriterImpl(xmlFailed);
        for (MemberDetails md : failed) {
          md.toXML(xml);
        }
        failedNode.setObject(xmlFailed.toString());
        tmpl.addObject("failed", failedNode);
      }
      if (!existing.isEmpty()) {
        existingNode = new XTemplateNode();
        existingNode.setName("existing");
        // The object is XML already written by XMLWriter; making it safe would escape the markup.
        existingNode.setMakeSafe(false);
        StringWriter xmlExisting = new StringWriter();
        XMLWriter xml = new XMLWriterImpl(xmlExisting);
        for (MemberDetails md : existing) {
          md.toXML(xml);
        }
        existingNode.setObject(xmlExisting.toString());
        tmpl.addObject("existing", existingNode);
      }
      tmpl.resolve();

      // End transaction
      tr.commit();

    } catch (StartTransactionException ex) {
        wreq.sendError(500, "Failed to start transaction: "+ex.getMessage());
        return;
    } catch (FoundationException ex) {
        tr.abort();
        wreq.sendError(500, "Unknown error: "+ex.getMessage());
        return;
    } catch (DatabaseException ex) {
        tr.abort();
        wreq.sendError(500, "Unknown error: "+ex.getMessage());
        return;
    } finally {
        // Clean up database connection
        db.close();
        db = null;
    }
  } // end of doPost

  /**
   * @see javax.servlet.http.HttpServlet#getServletInfo()
   */
  @Override
  public String getServletInfo() {
    return "Imports members from comma separated data.";
  }

// Inner class
// ------------------------------------------------------------------------------------------

  /**
   * Details specific to each member to import.
   */
  private final static class MemberDetails {
    private String firstname, surname, email, username;
    private String password;
    private String[] fields;

    private String errorMessage = null;
    private Long memberid = null;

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
      int maxNbOfFields = 15;
      // Tokens from index 5 onward map to member group details fields 1 to 15. For example, 22
      // tokens give count = min(22, 5 + 15) = 20, so indexes 5 to 19 fill fields 1 to 15 and
      // indexes 20 and 21 are dropped.
      int count = Math.min(this.fields.length, base + maxNbOfFields);
      for (int i = base; i < count; i ++) {
        String field = this.fields[i];
        mgd.setField(i - base + 1, field.trim());
      }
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
