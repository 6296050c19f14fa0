/*
 * Bootstraps an installation: it makes sure the public group, a host record for the configured
 * site address and the admin group exist, then creates and logs in a first administrator when the
 * admin group has no members. All work runs in the caller's transaction, which is committed once
 * the administrator is linked and may also be committed and restarted earlier when mail is
 * restarted. Validation failures and database errors reach callers as IOException.
 */
package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.member.Members;
import com.obvavik.publish.PublisherUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public final class CreateAdmin {

  private CreateAdmin() {
  }

  /**
   * The caller must have begun tr on db beforehand. Nothing happens when the dbload setting is
   * "true", and on paths that create no administrator the method never commits, leaving that to
   * the caller.
   */
  public static void createAdmin(String admin_firstname, String admin_surname, String admin_username,
      String admin_email, String admin_password, Database db, Transaction tr, HttpServletRequest req) throws IOException {
    try {
      String dbload = GlobalSettings.get("dbload");
      if (!"true".equals(dbload)) {
        // creates a new Public group which we use for "anybody" for files
        Group pub = DatabaseQuery.getGroupByName(db, "public");
        if (pub == null) {
          pub = Group.create(db);
          pub.setName("public");
          pub.setDescription("Public access to documents");
          pub = pub.insert(db);
        }

        // check host node
        String host_name = HostRule.resolveAlias(db, TemplateConstants.get("webSiteAddress"));
        Host host = DatabaseQuery.getHostByName(db, host_name);
        if (host == null) {
          host = Host.create(db);
          host.setName(host_name);
          host.insert(db);
          // need to restart mail to change domain
          if ("pshosts".equals(TemplateConstants.get("emailDomain"))) {
            // The new host is committed before mail is stopped and reinitialised, and tr.begin()
            // reopens a transaction so the group and member inserts below still have one.
            tr.commit();
            Initialise.stopMail();
            Initialise.initMail(Settings.getServletContext());
            tr.begin();
          }
        }

        // create admin group
        Group grp = DatabaseQuery.getGroupByName(db, "admin");
        if (grp == null) {
          grp = Group.create(db);
          grp.setName("admin");
          grp.setDescription("ObvaVik Administrators");
          grp = grp.insert(db);
        }

        // create the first administrator if the admin group has no members
        Iterator<MemberForGroup> mfgi = grp.getMembersForGroup();
        // Only an empty admin group triggers creation, so once any administrator exists the
        // supplied values are ignored and not even validated.
        if (!mfgi.hasNext()) {
          // check email
          if (!Emails.isAddress(admin_email)) {
            throw new FoundationException("Invalid Email address: "+admin_email);
          }
          // check password
          if (admin_password == null || admin_password.length() == 0) {
            throw new FoundationException("Administrator password cannot be empty");
          }
          if (!SecurityUtils.isPasswordAtLeast(admin_password, "STRONG")) {
            throw new FoundationException("Administrator password is too weak");
          }
          // Compares against the raw argument, so a null username passes here and below and the
          // email address then becomes the login name.
          if (admin_password.equals(admin_username)) {
            throw new FoundationException("Administrator password cannot be the same as the username");
          }
          // check username
          if (admin_username != null && !Members.USERNAME.matcher(admin_username).matches()) {
            throw new FoundationException("Username allows letters, numbers, '.', '_', '-' (can't be all numbers)");
          }
          // create new admin member
          Member mem = Member.create(db);
          Date now = new Date();
          mem.setCreated(now);
          mem.setActivated(now);
          mem.setFirstName(admin_firstname);
          mem.setSurname(admin_surname);
          mem.setEmail(admin_email);
          // A null or empty username falls back to the email address, so the member can log in
          // with their email.
          String username = admin_username == null || admin_username.length() == 0? admin_email : admin_username;
          mem.setUsername(username);
          // Only the salted encoding is stored on the member, never the plain password.
          mem.setPassword(SecurityUtils.encodeAndSaltPassword(admin_password));
          mem = mem.insert(db);
          // link to admin group
          MemberForGroup mfg = MemberForGroup.create(db);
          mfg.setListed(Boolean.TRUE);
          mfg.setNotification("None");
          mfg.setMember(mem);
          mfg.setEditor(Boolean.TRUE);
          grp.addMembersForGroup(mfg);
          mfg.insert(db);
          // Committing before login means the member and its admin link stay persisted even if
          // login or publisher setup then throws.
          tr.commit();

          // log user in
          SecurityUtils.login(db, username, req);

          // Setup publisher account
          if (!PublisherUtils.isSetup(db)) {
            // req.getSession() creates a session if none exists, so a session id is always
            // available for the publisher account.
            PublisherUtils.setup(mem.getId(), req.getSession().getId(), db);
          }
        }
      }
    } catch (FoundationException | DatabaseException ex) {
      // Both checked exception types are wrapped with their message and cause, giving callers a
      // single failure type.
      throw new IOException("Failed to create administrator: "+ex.getMessage(), ex);
    }
  }
}
