/*
 * Lists every membership of the requested member whose editor flags contain 'n', the flag set when
 * an invitation must be accepted. The output has the member, followed by one group-only entry per
 * invitation.
 */
package com.obvavik.membership;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.member.MemberErrorID;
import com.obvavik.member.Members;

import java.io.IOException;
import java.util.Collection;

/**
 * Lists all the group memberships which have not been confirmed by the invited member. 
 */
@Requires(database = true)
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class ListInvitationsForMember implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The member is loaded here for the permission check and loaded again in process.
    return new ViewMemberCheck(Members.getMember(req));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    // Member
    Member m;
    // A database failure here becomes a server-error response instead of being thrown from
    // process.
    try {
      m = Members.getMember(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load member from DB");
      return;
    }
    if (m == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    // Unconfirmed memberships
    Collection<MemberForGroup> mfgs = m.getGroupsForMemberCol(
        Predicates.predicateMemberForGroupEditorFlagsContain(req.getDatabase(), "n", true));

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("invitations");
    out.writeMember(m);
    out.startCollection("invitations", OutputPrinter.CollectionOption.JSON_ONLY);
    for (MemberForGroup mfg : mfgs) {
      // GROUP_ONLY is used because the member was already written once above, and no details
      // config is passed.
      out.writeMembership(new Membership(mfg), UniversalPrinter.MembershipFormatOption.GROUP_ONLY, null,
          MemberDetailsConfig.Visibility.MEMBER, null);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
