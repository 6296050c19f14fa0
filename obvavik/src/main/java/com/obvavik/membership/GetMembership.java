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
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.group.GroupErrorID;
import com.obvavik.group.Groups;
import com.obvavik.member.MemberErrorID;
import com.obvavik.member.Members;

import java.io.IOException;

/**
 * Returns an existing membership (member and group details).
 *
 * <h2>Parameters</h2>
 * <table>
 *   <tr><th> Parameter </th><th> Description      </th></tr>
 *   <tr><td> subgroups </td><td> <i>optional</i> Whether to include subgroup memberships (true by default). </td></tr>
 *   <tr><td> role      </td><td> <i>optional</i> "manager" to return the details visible to managers. </td></tr>
 * </table>
 *
 */
@Requires(database=true, member=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class GetMembership implements Generator, SingleCheck {

  // If loading the group or member fails, no check is applied here so that process reports the
  // database error itself.
  @Override
  @ContentPermission(ViewMembersCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    try {
      if ("manager".equals(req.getParameter(StandardParameters.role)))
        return new EditGroupCheck(Groups.getGroup(req));
      else
        return new ViewMemberCheck(Members.getMember(req));
    } catch (DatabaseException ex) {
      return new NoCheck(); // Just so that we generate the error further down
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    Database db = req.getDatabase();

    // Load the group
    Group group = null;
    // A database failure while loading the group is reported as a server error instead of being
    // thrown.
    try {
      group = Groups.getGroup(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load group from DB");
      return;
    }
    if (group == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
      return;
    }

    // Load the member
    Member member = null;
    try {
      member = Members.getMember(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load member from DB");
      return;
    }
    if (member == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    // Subgroups?
    boolean subgroups = req.getParameter(StandardParameters.subgroups, true);

    // Get details (if any)
    MemberDetailsConfig config = null;
    // Details are only configured when the group has a details form; otherwise no details are
    // written.
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    // Get the membership from the db; it may not exist
    Membership membership = MemberForGroupRule.getMembership(group, member, subgroups, true, db);
    if (membership == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_NOT_IN_GROUP);
      return;
    }

    // Whether the manager view was requested
    boolean manager = "manager".equals(req.getParameter(StandardParameters.role));

    // Write the output
    UniversalPrinter out = res.getUniversalWriter();
    // The manager view shows the details visible to managers; the permission check already
    // required group edit rights for it.
    out.writeMembership(membership, config, (manager) ?
        MemberDetailsConfig.Visibility.MANAGER : MemberDetailsConfig.Visibility.MEMBER, db);
    out.flush();
  }

}
