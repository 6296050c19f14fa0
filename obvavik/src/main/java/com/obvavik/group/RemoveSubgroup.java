/*
 * Removes the link that makes another group a subgroup of the request's group, for callers allowed
 * to edit that group, and answers with an empty subgroup-removal object. The subgroup parameter is
 * first read as a numeric ID and otherwise resolved by group name; failing to find either the
 * group or the link ends with a BAD_REQUEST error and no change.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;

import java.io.IOException;

/**
 * Removes a group as a subgroup of the current group.
 *
 * <p>The subgroup parameter may be either the group ID or the group name.
 */
@Requires(group=true, database=true, parameters="subgroup")
@Output(types={OutputType.JSON, OutputType.XML})
public final class RemoveSubgroup implements Generator, SingleCheck {

  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    String subgroupIDorName = req.getParameter(StandardParameters.subgroup);
    Long subgroupID;
    
    try {
      // Any value that parses as a long is used as an ID, so a group whose name is all digits
      // cannot be chosen by name; e.g. "124" means ID 124 while "Editors" is looked up by name.
      subgroupID = Long.parseLong(subgroupIDorName); 
    }
    catch (NumberFormatException ex) {
      Group subgroup = DatabaseQuery.getGroupByName(req.getDatabase(), subgroupIDorName);
      if (subgroup == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER, 
        	      "No group found with name or ID " + subgroupIDorName);
      	return;
      }
      subgroupID = subgroup.getId();
    }

    // Only a link with the current group as main group and this ID as subgroup counts; an ID that
    // exists but is not linked here gives the error below.
    GroupForGroup subgroup = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(req.getDatabase(), req.getGroup().getId(), subgroupID);
    if (subgroup == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER, "No subgroup found with group ID " + subgroupID);
      return;
    }

    // The link is dropped from its group's collection before its record is deleted from the
    // database.
    subgroup.getGroup().removeGroupForGroup(subgroup);
    subgroup.delete(req.getDatabase());

    UniversalPrinter out = res.getUniversalWriter();
    // The empty object serves as the success response.
    out.startObject("subgroup-removal");
    out.endObject();
    out.flush();
  }
}
