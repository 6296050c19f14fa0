/*
 * Returns the moderator membership of the request's group, which @Requires makes mandatory. When
 * the group has no moderator, an empty "no-moderator" object is printed instead. Access requires
 * permission to view the group's members.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.MemberForGroup;

import java.io.IOException;

/**
 * Returns the moderator of a group.
 *
 */
@Requires(database=true, group=true)
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class GetGroupModerator implements Generator, SingleCheck {

  // Declares the permission class that guards this generator's content, and it matches the check
  // returned below.
  @ContentPermission(ViewMembersCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMembersCheck(req.getGroup());
  }

  /**
   * Returns the moderator of a group.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    // Get moderator
    MemberForGroup moderator = DatabaseQuery.getModeratorByGroupId(req.getDatabase(), req.getGroup().getId());

    // May be null
    UniversalPrinter out = res.getUniversalWriter();
    if (moderator != null) {
      // The membership is printed with GROUP visibility, and null is passed for both the details
      // config and the details record.
      out.writeMembership(new Membership(moderator), null, MemberDetailsConfig.Visibility.GROUP, null);
    } else {
      // An empty object keeps the response well formed when no moderator row exists.
      out.startObject("no-moderator");
      out.endObject();
    }
    out.flush();
  }

}
