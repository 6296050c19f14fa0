package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.io.IOException;
import java.util.List;

/**
 * Delete an administrator account.
 * 
 * <p>Returns:
 * <ul>
 *   <li><code>BAD_REQUEST</code> - when the member is not in the admin group.
 *   <li><code>BAD_REQUEST</code> - when the member is the last admin
 * </ul>
 *
 */
@Output(types={OutputType.JSON, OutputType.XML})
@Requires(database=true, member=true)
public final class DeleteAdministrator implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only a system administrator passes this check.
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = DatabaseQuery.getGroupByName(db, "admin");
    Member mem = req.getMember();
    // The affected member is the requesting member, not a parameter; this finds their membership
    // in the group named "admin".
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), mem.getId());
    if (mfg == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_NOT_IN_GROUP, "Member is not an administrator.");
      return;
    }

    // Make sure there are at least two admins before removing an admin member
    List<MemberForGroup> mfgs = DatabaseQuery.getMembersForGroupByGroupIdAlphaCol(db, 1, -1, group.getId());
    // The request is refused when the admin group lists one or fewer memberships, so the group is
    // never left empty. With two admins, one may leave.
    if (mfgs.size() <= 1) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.AT_LEAST_1_ADMINSITRATOR);
      return;
    }

    // ok... going ahead
    mfg.delete(db);

    UniversalPrinter out = res.getUniversalWriter();
    // <administrator-delete>
    out.startObject("administrator-delete");
    // The member account itself is kept; only its admin membership is removed.
    out.writeMember(mem, true);
    out.endObject();

    out.flush();
  } // end process


} // end class
