/*
 * Prints a group's properties through GroupProperties.print. The group comes from the group
 * parameter, as a name or ID, when that is present, and from the request otherwise. A failed
 * lookup skips the permission check so that process can report NOT_FOUND. When no group is
 * resolved, a system administrator is required, and process passes the null group on to the
 * printer.
 */
package com.obvavik.group;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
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

/**
 * Returns the properties of a group.
 *
 */
@Requires(database=true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetGroupProperties implements Generator, SingleCheck {

  /**
   * Needs view or manage permissions for the group specified, or system administrator if there is no group.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    String nameOrId = req.getParameter(StandardParameters.group);
    Group group = req.getGroup();
    if (nameOrId != null) {
      try {
        group = GroupRule.getGroup(req.getDatabase(), nameOrId);
      } catch (QueryFailedException e) {
        // No check is returned here because process reports the same failure as NOT_FOUND.
        return new NoCheck();
      }
    }
    // With no group in the parameter or the request, only a system administrator may proceed.
    if (group == null) return new AdminSystemCheck();
    return new ViewOrEditGroupCheck(group);
  }

  /**
   * Returns the properties of a group.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    String nameOrId = req.getParameter(StandardParameters.group);
    Group group = req.getGroup();
    if (nameOrId != null) {
      try {
        group = GroupRule.getGroup(req.getDatabase(), nameOrId);
      } catch (QueryFailedException e) {
        group = null;
      }
      // This check covers only the parameter branch. Without a parameter, a null request group is
      // passed to print as it is.
      if (group == null) {
        res.setError(GeneratorStatus.NOT_FOUND, GroupErrorID.INVALID_GROUP_PARAMETER, "Failed to load group with ID "+nameOrId);
        return;
      }
    }
    UniversalPrinter out = res.getUniversalWriter();
    GroupProperties.print(group, req.getDatabase(), out);
    out.flush();
  }

}
