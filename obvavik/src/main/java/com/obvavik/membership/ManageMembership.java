/*
 * Changes one member's membership in a group: registration state, notification level, listing,
 * role with its moderator record, and group-specific details. The changed membership is then
 * written back. Every error return happens before any change is made. Those checks cover a missing
 * member or membership, deregister combined with register or role, an unrecognised role, and a
 * details config that fails to load. The changes then run in a fixed order: deregister, register,
 * notification and listing, role, details. Each step edits the same MemberForGroup, so later steps
 * see earlier changes to its editor flags. After each change to flags or role, the member's entry
 * is removed through UserDetailsManager.
 */
package com.obvavik.membership;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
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
import java.util.List;

/**
 * Modify the membership of a member in a group.
 * Optionally pass a role (which sets the moderator/editor flags), given as a role attribute or title.
 *
 * <h3>Input</h3>
 * <ul>
 *   <li>Member identified by ID or username.</li>
 * </ul>
 */
@Requires(database=true, member=true, group=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class ManageMembership implements Generator, SingleCheck {

  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Forcing registration requires system admin rights; all other changes need edit rights on the
    // group.
    if (req.getParameter(StandardParameters.force_register, false)) {
      return new AdminSystemCheck();
    } else {
      return new EditGroupCheck(req.getGroup());
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Member member = Members.getMember(req);
    if (member == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }
    Database db = req.getDatabase();

    String role    = req.getParameter(StandardParameters.role);
    String listed  = req.getParameter(StandardParameters.listed);
    String notify  = req.getParameter(StandardParameters.notification);
    boolean register      = req.getParameter(StandardParameters.register, false);
    boolean force_register= req.getParameter(StandardParameters.force_register, false);
    boolean deregister    = req.getParameter(StandardParameters.deregister, false);
    boolean welcome_email = req.getParameter(StandardParameters.welcome_email, true);
    Group group   = req.getGroup();

    // Null when the member has no membership row in this group, which is reported as NOT_A_MEMBER.
    MemberForGroup mfg = Memberships.getMemberForGroup(member, group);

    // Check member details and they are valid
    // ---------------------------------------------------------------------------------------------

    if (mfg == null) {
      res.setError(GeneratorStatus.BAD_REQUEST,
          MemberErrorID.NOT_A_MEMBER,
          "User '"+member.getUsername()+"' is not a member of "+group.getName());
      return;
    }

    if (deregister) {
      // Deregistration cannot be combined with either kind of registration or with a role, so the
      // register and role steps below never run after a deregister.
      if (register || force_register) {
        String message = "User '"+member.getUsername()+"' cannot simultaneously register and deregister";
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CONTRADICTORY_DEREGISTRATION, message);
        return;
      }
      if (role != null) {
        String message = "User '"+member.getUsername()+"' cannot simultaneously be given a role and deregister";
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CONTRADICTORY_DEREGISTRATION, message);
        return;
      }
    }

    // checkRole sets the BAD_REQUEST error itself, so only a return is needed here; a null role
    // passes.
    if (!Memberships.checkRole(role, res)) return;

    MemberDetailsConfig config = null;
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR,
            MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    // DEREGISTER
    // ---------------------------------------------------------------------------------------------

    if (deregister) {
      // Deregistering deletes any moderator record, clears the editor flag and replaces all editor
      // flags with "d", discarding whatever flags were there.
      if (mfg.getModerator() != null) {
        // a deleted member can't be a moderator
        Memberships.removeAsModerator(mfg, db);
      }
      mfg.setEditor(Boolean.FALSE);
      mfg.setEditorFlags("d");
      new UserDetailsManager().remove(member.getId());
    }

    // REGISTER
    // ---------------------------------------------------------------------------------------------

    String flags = mfg.getEditorFlags();
    boolean welcomeEmailFailed = false;
    // Plain registration is skipped when the flags contain 'n', while force_register always
    // applies. For example, flags "dn" with register=true change nothing here, but with
    // force_register they pass through Flags.remove for 'd', 'n', 's' and 'm'.
    if (force_register || (register && (flags == null || flags.indexOf('n') == -1))) {
      // even if we don't send a welcome, can still force registration
      mfg.setEditorFlags(Flags.remove(Flags.remove(Flags.remove(Flags.remove(flags, 'd'), 'n'), 's'), 'm'));
      new UserDetailsManager().remove(member.getId());
      // The welcome email defaults to on and is sent only from this registration path. A failure
      // does not stop the request; it is logged and reported as welcome-email-failed in the
      // output.
      if (welcome_email) {
        try {
          Emails.sendMembershipComplete(db, mfg, req.getAuthenticatedMember(), req.getParameter(
              StandardParameters.notify_async, false));
        } catch (EmailException ex) {
          welcomeEmailFailed = true;
          req.getLogger(this).error("Failed to send new membership email", ex);
        }
      }
    }

    // CHANGE NOTIFICATION and LISTING
    // ---------------------------------------------------------------------------------------------

    Notification notification = Notification.forType(notify);
    // An absent notification parameter leaves the current level unchanged.
    if (notification != null) {
      // only set the notification level if it is recognised
      mfg.setNotification(notification.type());
    }
    if (listed != null) {
      // Any value other than "true", such as "yes", sets listed to false; an absent parameter
      // leaves it unchanged.
      mfg.setListed("true".equals(listed));
    }

    // EDITOR and MODERATOR
    // ---------------------------------------------------------------------------------------------

    Role memberRole = Role.forAttribute(role);
    // The role is looked up as an attribute first, then as a title, the same order checkRole used
    // to accept it.
    if (memberRole == null) {
      memberRole = Role.forTitle(role);
    }
    // A default role is only chosen for plain registration without a role: CONTRIBUTOR when the
    // group flags contain 't', otherwise REVIEWER; force_register alone assigns no role.
    if (memberRole == null && register) {
      // default role on registration depends on the group flags
      if (Boolean.valueOf(group.getFlags() != null && group.getFlags().indexOf('t') != -1)) {
        memberRole = Role.CONTRIBUTOR;
      } else {
        memberRole = Role.REVIEWER;
      }
    }

    if (memberRole != null) {
      // Moderator roles move the group's moderator record to this membership. Only the first other
      // membership found with a moderator is cleared before one is created here.
      if (memberRole == Role.MODERATOR ||
          memberRole == Role.MODERATOR_AND_APPROVER) {
        MemberForGroup moderator = Memberships.findModerator(group);
        if (moderator != null && !moderator.getId().equals(mfg.getId())) {
          // this group already has a moderator
          Memberships.removeAsModerator(moderator, db);
        }
        if (mfg.getModerator() == null) {
          Memberships.setAsModerator(mfg, db);
        }
      } else {
        // Any non-moderator role removes this membership's moderator record.
        if (mfg.getModerator() != null) {
          // the member is no longer a moderator
          Memberships.removeAsModerator(mfg, db);
        }
      }

      // set EDITOR and MODERATOR levels
      mfg.setEditorFlags(memberRole.updateFlags(mfg.getEditorFlags()));
      // Editor status follows the role, after the flags have been updated from the same role.
      mfg.setEditor(memberRole.isEditor());
      new UserDetailsManager().remove(member.getId());
    }

    // MEMBER GROUP DETAILS
    // ---------------------------------------------------------------------------------------------

    if (config != null) {
      // Details are updated from the request fields whenever the group has a details config, even
      // if no other change was requested.
      List<String> fields = MemberGroupDetailsRule.toFieldValues(req);
      MemberGroupDetails mgd = MemberGroupDetailsRule.updateDetails(db, member, fields, group, mfg, true);
      mfg.setMemberGroupDetails(mgd);
    }

    // START building output
    // ---------------------------------------------------------------------------------------------

    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("membership-modification");
    if (welcomeEmailFailed) {
      out.field("welcome-email-failed", true);
    }

    // The result is always written with MANAGER visibility, since the caller has edit or admin
    // rights.
    out.writeMembership(new Membership(mfg), config, MemberDetailsConfig.Visibility.MANAGER, db);

    out.endObject();
    out.flush();
  }

}
