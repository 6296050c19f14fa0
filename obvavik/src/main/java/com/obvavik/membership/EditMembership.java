package com.obvavik.membership;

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
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;
import com.obvavik.db.util.Flags;
import com.obvavik.member.MemberErrorID;
import com.obvavik.member.Members;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edit a membership.
 *
 * <h2>Parameters</h2>
 * <table>
 *   <tr><th> Parameter            </th><th> Description                                 </th></tr>
 *   <tr><td> <code>firstname</code>      </td><td> The member's first name                     </td></tr>
 *   <tr><td> <code>surname</code>        </td><td> The member's surname                        </td></tr>
 *   <tr><td> <code>email</code>          </td><td> The member's email address                  </td></tr>
 *   <tr><td> <code>username</code>       </td><td> The member's username                       </td></tr>
 *   <tr><td> <code>password</code>       </td><td> Their new password                          </td></tr>
 *   <tr><td> <code>notification</code>   </td><td> Notification setting
 *     {@link Notification} <i>optional</i>                                                     </td></tr>
 *   <tr><td> <code>accept</code>         </td><td> Whether an invitation is being accepted
 *                                                  <i>optional</i>                            </td></tr>
 *   <tr><td> <code>deregister</code>     </td><td> Whether this membership is being deregistered
 *                                                  <i>optional</i>                            </td></tr>
 *   <tr><td> <code>listable</code>       </td><td> Whether the member is listed or not
 *                                                  <i>optional</i>                            </td></tr>
 *   <tr><td> <code>role</code>           </td><td> The role for the membership
 *                                                  {@link Role} <i>optional</i>               </td></tr>
 *   <tr><td> <code>password_email</code> </td><td> Whether the member should be sent an email
 *      if their password is changed (true by default).
 *                                                  <i>optional</i>                            </td></tr>
 *   <tr><td> <code>welcome_email</code>  </td><td> If <code>accept</code> is <code>true</code>,
 *      then a welcome email will be sent to the member by default. This can be disabled by setting
 *      this parameter to <code>false</code>
 *                                                  <i>optional</i>                            </td></tr>
 * </table>
 */
@Requires (database=true, member=true, group=true)
@Output (types={OutputType.XML,OutputType.JSON})
@PublicAPI
public final class EditMembership implements Generator, SingleCheck {

  /** Static logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(EditMembership.class);

  // Requests that could raise privileges or skip a safeguard need a system administrator; anything
  // else only needs permission to view the member being edited.
  @Override
  @ContentPermission(ViewMemberCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Member member = Members.getMember(req);
    String password  = req.getParameter(StandardParameters.member_password);
    String currentpwd  = req.getParameter(StandardParameters.current_password);
    // Supplying a new password without the current one is the admin reset path; when a member
    // changes their own password the current one is checked later in process.
    if (password != null && currentpwd == null ||                   // Admins can reset passwords witout the current one
        req.getParameter(StandardParameters.force_email_change, false) ||  // Admins can force an email change
        req.getParameter(StandardParameters.role) != null ||        // Admins can change roles (member could make themself admin)
        !req.getParameter(StandardParameters.password_email, true)) // Only admins can turn off the email when password changed
      return new AdminSystemCheck();
    else
      return new ViewMemberCheck(member);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    // Check member exists
    Member member = Members.getMember(req);
    if (member == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }
    Database db = req.getDatabase();

    // Optional parameters
    String firstname  = req.getParameter(StandardParameters.firstname);
    String surname    = req.getParameter(StandardParameters.surname);
    String email      = req.getParameter(StandardParameters.email);
    String username   = req.getParameter(StandardParameters.member_username);
    String password   = req.getParameter(StandardParameters.member_password);
    String currentpwd = req.getParameter(StandardParameters.current_password);
    String listed     = req.getParameter(StandardParameters.listed);
    String notifyType = req.getParameter(StandardParameters.notification);
    String role       = req.getParameter(StandardParameters.role);
    boolean accept    = req.getParameter(StandardParameters.accept,       false);
    boolean deregister= req.getParameter(StandardParameters.deregister,   false);
    boolean welcomeEmail  = req.getParameter(StandardParameters.welcome_email,  true);
    boolean passwordEmail = req.getParameter(StandardParameters.password_email, true);

    // Whether the edited member is an administrator is passed to the username, email and password
    // checks below.
    boolean memberAdmin = MemberRule.isAdministrator(db, member);

    // Check parameters
    if (!Members.checkNames(firstname, surname, res)) return;
    if (!Members.checkEmailUsername(email, username, member, memberAdmin, db, res)) return;
    if (!Members.checkPassword(password, memberAdmin, res)) return;

    // The current password is only verified when one was supplied; the permission check already
    // sent the no-current-password case to the administrator check.
    if (password != null && currentpwd != null) {
      try {
        if (!SecurityUtils.checkPassword(currentpwd, member.getPassword())) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INCORRECT_PASSWORD);
          return;
        }
      } catch (FoundationException e) {
        throw new GeneratorException(e);
      }
    }

    // Get group/membership
    Group group = req.getGroup();
    // The member must already belong to this group; this service edits an existing membership and
    // never creates one.
    MemberForGroup memberForGroup = Memberships.getMemberForGroup(member, group);
    if (memberForGroup == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_A_MEMBER,
          "User '"+member.getUsername()+"' is not a member of "+group);
      return;
    }

    // Check other parameters
    if (deregister && accept) {
      String message = "User '"+member.getUsername()+
          "' cannot simultaneously accept and deregister";
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CONTRADICTORY_DEREGISTRATION, message);
      return;
    }

    // Get details (if any)
    MemberDetailsConfig config = null;
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    // Now set values to change
    boolean changedMember = false;
    boolean changedMembership = false;

    // member
    if (firstname != null) {
      if (!firstname.equals(member.getFirstName()))
        changedMember = true;
      member.setFirstName(firstname);
    }
    if (surname != null) {
      if (!surname.equals(member.getSurname()))
        changedMember = true;
      member.setSurname(surname);
    }
    if (email != null) {
      // An empty email is stored as the literal "No Email" rather than an empty string.
      if (email.length() == 0)
        email = "No Email";
      // The comparison ignores case, so a change of case alone never triggers a confirmation
      // email, while the forced path still records a case change.
      if (!email.equalsIgnoreCase(member.getEmail())) {
        // Without a forced change the stored email stays as it is and the member only gets a
        // confirmation message for the new address.
        if ("true".equals(req.getParameter(StandardParameters.force_email_change))) {
          if (!email.equals(member.getEmail()))
            changedMember = true;
          member.setEmail(email);
        } else {
          try {
            Emails.sendChangeEmail(db, group, member, email, Members.emailConfirmKey(email),
                req.getParameter(StandardParameters.notify_async, false));
          } catch (EmailException e) {
            res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_SEND_EMAIL_CONFIRM);
            return;
          }
        }
      }
    }
    // Used to delete any user details entries if the member accepted an invitation or deregistered
    UserDetailsManager userManager = new UserDetailsManager();
    if (username != null) {
      // An empty username falls back to the member's current email address.
      String newUsername = (username.length() > 0) ? username : member.getEmail();
      if (!newUsername.equals(member.getUsername()))
        changedMember = true;
      member.setUsername(newUsername);
    }
    try {
      if (password != null) {
        member.setPassword(SecurityUtils.encodeAndSaltPassword(password));
        member.setLastPasswordChange(new Date());
        // The 'p' flag is removed from the member's submit preferences whenever a password is set.
        member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'p'));
        changedMember = true;
        LOGGER.info("Password changed for {}",
            (MemberRule.hasEmail(member) ? member.getEmail() : member.getUsername()));
        // Send them an email to confirm
        if (passwordEmail) {
          try {
        	Emails.sendPasswordChangeEmail(db, member, req.getGroup(),
        	  req.getParameter(StandardParameters.notify_async, false));
          } catch (EmailException ex) {
            // NOTE: The error is reported but processing carries on.
            res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_SEND_PASSWORD_CONFIRM);
          }
        }
      }
    } catch (FoundationException e) {
      throw new GeneratorException(e);
    }

    // membership
    Role roleValue = Role.forAttribute(role);
    if (roleValue == null)
      roleValue = Role.forTitle(role);
    if (role != null && roleValue == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_ROLE);
      return;
    } else if (roleValue != null) {
      // We may need to set the new moderator!
      if (roleValue == Role.MODERATOR || roleValue == Role.MODERATOR_AND_APPROVER) {
        MemberForGroup moderator = Memberships.findModerator(group);
        if (moderator != null && !moderator.getId().equals(memberForGroup.getId()))
          Memberships.removeAsModerator(moderator, db);
        if (memberForGroup.getModerator() == null) {
          Memberships.setAsModerator(memberForGroup, db);
        }
      // No longer a moderator
      } else if (memberForGroup.getModerator() != null) {
        Memberships.removeAsModerator(memberForGroup, db);
      }
      String editorFlags = roleValue.updateFlags(memberForGroup.getEditorFlags());
      // The flags are compared with null on either side so that only a real difference in flags or
      // editor status counts as a change.
      if ((editorFlags == null && memberForGroup.getEditorFlags() != null) ||
          (editorFlags != null && memberForGroup.getEditorFlags() == null) ||
          (editorFlags != null && memberForGroup.getEditorFlags() != null &&
          !editorFlags.equals(memberForGroup.getEditorFlags())) ||
          memberForGroup.getEditor().booleanValue() != roleValue.isEditor())
        changedMembership = true;
      memberForGroup.setEditorFlags(editorFlags);
      memberForGroup.setEditor(roleValue.isEditor());
    }
    boolean welcomeEmailFailed = false;
    String flags  = memberForGroup.getEditorFlags();
    if (accept) {
      // Accepting requires a pending invitation, shown by an 'n' or 's' flag; accepting an
      // existing full membership is rejected.
      if (flags == null || (flags.indexOf('n') == -1 && flags.indexOf('s') == -1)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_INVITATION);
        return;
      } else {
        // Accepting removes the 'd', 'n' and 's' flags, so a deregistered membership becomes
        // active again.
        String newflags = Flags.remove(Flags.remove(Flags.remove(flags, 'd'), 'n'), 's');
        if (!flags.equals(newflags))
          changedMembership = true;
        memberForGroup.setEditorFlags(newflags);
      }
      userManager.remove(member.getId());
      if (welcomeEmail) {
        try {
          // The inviter is the signed-in user
          Member inviter = req.getAuthenticatedMember();
          // The inviter is left out of the email when members accept for themselves.
          Emails.sendMembershipComplete(db, memberForGroup,
              (inviter.getId().equals(member.getId())) ? null : inviter,
              req.getParameter(StandardParameters.notify_async, false));
        } catch (EmailException ex) {
          // NOTE: The failure is logged but not reported as an error; a flag is added to the
          // output instead.
          welcomeEmailFailed = true;
          req.getLogger(this).error("Failed to send new member email", ex);
        }
      }
    }
    if (deregister) {
      // If the person de-registering is the moderator, need to remove moderator
      if (memberForGroup.getModerator() != null)
        Memberships.removeAsModerator(memberForGroup, db);
      // The membership counts as changed unless it is already a non-editor with flags set to
      // exactly "d".
      if (memberForGroup.getEditor() || !"d".equals(memberForGroup.getEditorFlags())) {
        changedMembership = true;
      }
      memberForGroup.setEditor(Boolean.FALSE);
      memberForGroup.setEditorFlags("d");
      // Delete any user details entries
      userManager.remove(member.getId());
    }
    Notification notification = Notification.forType(notifyType);
    if (notification != null) {
      if (notification != Notification.forType(memberForGroup.getNotification()))
        changedMembership = true;
      memberForGroup.setNotification(notification.type());
    }
    if (listed != null) {
      if ("true".equals(listed) != memberForGroup.getListed().booleanValue())
        changedMembership = true;
      memberForGroup.setListed("true".equals(listed));
    }

    // Now we need to check whether the authenticated member is an administrator
    boolean admin = false;
    Member authMember = req.getAuthenticatedMember();
    if (authMember != null) {
      // The details update is told whether the signed-in user is an administrator, which is read
      // from their user details rather than from the edited member.
      UserDetails userDetails = userManager.get(db, authMember.getId());
      admin = MemberRule.isAdministrator(userDetails.flags());
    }

    // Now handle memberGroupDetails
    if (config != null) {
      // Get field values
      List<String> fields = MemberGroupDetailsRule.toFieldValues(req);

      // Update or insert details
      MemberGroupDetails memberGroupDetails = MemberGroupDetailsRule.updateDetails(db, member,
          fields, group, memberForGroup, admin);

      // Update the link
      memberForGroup.setMemberGroupDetails(memberGroupDetails);

      // Any details submission is treated as a change, even if the values are the same.
      changedMembership = true;
    }

    // Save
    req.getTransaction().commit();
    if (changedMember)
      ChangesManager.getInstance().modifyMember(db, member);
    // A change to the member alone is still recorded against this membership.
    if (changedMember || changedMembership)
      ChangesManager.getInstance().modifyMembership(db, memberForGroup);

    // Write result XML
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("membership-modification");
    // This flag is the only way the caller learns that the welcome email failed, since no error is
    // set for it.
    if (welcomeEmailFailed)
      out.field("welcome-email-failed", true);
    out.writeMembership(new Membership(memberForGroup), config, MemberDetailsConfig.Visibility.MEMBER, db);
    out.endObject();
    out.flush();
  }

}
