/*
 * Returns one group's details. Both methods resolve the group the same way: a group parameter,
 * taken as a name or ID, replaces the request's group. A failed lookup skips the permission check
 * so that process can answer NOT_FOUND. Groups whose control group is "public" can be viewed by
 * anyone, and any other group needs view or edit rights.
 */
package com.obvavik.group;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOrEditGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.IOException;

@Requires(database=true)
@Output(types = {OutputType.JSON, OutputType.XML})
public final class GetGroup implements Generator, SingleCheck {

  /**
   * Needs view or manage permissions.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    String nameOrId = req.getParameter(StandardParameters.group);
    Group group = req.getGroup();
    if (nameOrId != null) {
      try {
        group = GroupRule.getGroup(req.getDatabase(), nameOrId);
      } catch (QueryFailedException e) {
        // With no check here, the failed lookup is reported by process as NOT_FOUND instead of as
        // a permission error.
        return new NoCheck();
      }
    }
    // Special case for the public group which everyone can view
    if (group != null && "public".equals(group.getControlGroupName())) return new NoCheck();
    return new ViewOrEditGroupCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    String nameOrId = req.getParameter(StandardParameters.group);
    Group group = req.getGroup();
    if (nameOrId != null) {
      try {
        group = GroupRule.getGroup(req.getDatabase(), nameOrId);
      } catch (QueryFailedException e) {
        // A failed query is treated the same as a missing group.
        group = null;
      }
    }
    if (group == null) {
      // When no parameter was sent, nameOrId is null and the message reads "null".
      res.setError(GeneratorStatus.NOT_FOUND, GroupErrorID.INVALID_GROUP_PARAMETER, "Failed to load group with ID "+nameOrId);
      return;
    }
    UniversalPrinter out = res.getUniversalWriter();
    // Unlike the project listings, this call sets the second flag.
    out.writeGroup(group, true, true, false);
    out.flush();
  }
}
