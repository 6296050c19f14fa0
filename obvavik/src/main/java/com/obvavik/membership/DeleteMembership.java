package com.obvavik.membership;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;

/**
 * Delete the membership of a specific user in the current group.
 *
 * <p>Only users authorised to edit the group can use this.
 *
 * <p>It writes the deleted membership for reference.
 *
 */
@Requires(database = true, member = true, group = true)
@Output(types = {OutputType.JSON, OutputType.XML})
@PublicAPI
public final class DeleteMembership implements Generator, SingleCheck {

  @ContentPermission(EditGroupCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The caller needs edit rights on the current group; the affected member is the one named by
    // the request.
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Member member = req.getMember();
    Database db = req.getDatabase();
    Group group = req.getGroup();

    MemberForGroup mfg = Memberships.getMemberForGroup(member, group);

    if (mfg == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_A_MEMBER, "User '"+
          member.getUsername()+ "' is not a member of " + group.getName());
      return;
    }

    // display the deleted membership for reference
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("membership-delete");
    out.writeMembership(new Membership(mfg), UniversalPrinter.MembershipFormatOption.GROUP_AND_MEMBER,
        null, MemberDetailsConfig.Visibility.MANAGER, db);
    out.endObject();

    // The ID is kept before deletion so the change record can still refer to it.
    Long mfgid = mfg.getId();
    // Remove in database
    mfg.delete(req.getDatabase());
    // Commit before recording the change, so the change log only reflects deletions that were
    // saved.
    req.getTransaction().commit();

    // Save in Changes
    ChangesManager.getInstance().deleteMembership(req.getDatabase(), mfgid, group);

    out.flush();

    // clear the stored user details of the member
    new UserDetailsManager().remove(member.getId());
  }
}
