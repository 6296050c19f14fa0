/*
 * Changes how another group is attached as a subgroup of the request's group: its role, its
 * notification level and whether it is listed. Each parameter that is given changes one setting.
 * The value "inherit" sets that setting to null, and a parameter that is absent leaves its setting
 * as it was. An unknown role or notification value ends the request with an error, and settings
 * later in the order are not processed. The updated link is written as a subgroup-modification
 * object.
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
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.SubGroupRole;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;

import java.io.IOException;

/**
 * Handles the editing of a sub-group with the following parameters:
 * <ul>
 *   <li><code>subgroup</code> the name or ID of a subgroup (required);</li>
 *   <li><code>role</code> the sub group role (optional, <code>inherit</code> to reset);</li>
 *   <li><code>notification</code> the notification level (optional, <code>inherit</code> to reset);</li>
 *   <li><code>listed</code> whether the subgroup is listed (optional, <code>inherit</code> to reset);</li>
 * </ul>
 *
 * <p>Output includes <code>subgroup-modification</code>.
 */
@Requires(group = true, database = true, parameters = { "subgroup" })
@Output(types = { OutputType.JSON, OutputType.XML })
public final class EditSubgroup implements Generator, SingleCheck {

  /**
   * Reference to inheritance.
   */
  private static final String INHERIT = "inherit";

  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    String subgroupIDorName = req.getParameter(StandardParameters.subgroup);
    String roleParam = req.getParameter(StandardParameters.role);
    String notificationParam = req.getParameter(StandardParameters.notification);
    String listedParam = req.getParameter(StandardParameters.listed);

    Long subgroupID;
    try {
      // The value is tried as a numeric ID first and only then as a name. For example, "42" is
      // always taken as ID 42, even if a group is named "42", while "acme-docs" fails to parse and
      // is looked up by name.
      subgroupID = Long.parseLong(subgroupIDorName);
    } catch (NumberFormatException ex) {
      Group subgroup = DatabaseQuery.getGroupByName(req.getDatabase(), subgroupIDorName);
      if (subgroup == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER, "No group found with name or ID "+subgroupIDorName);
        return;
      }
      subgroupID = subgroup.getId();
    }

    // The link must exist with the request's group as the main group. A valid group that is not
    // linked as a subgroup of it is rejected here.
    GroupForGroup subgroup = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(req.getDatabase(), req.getGroup().getId(), subgroupID);
    if (subgroup == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_SUBGROUP_PARAMETER, "No subgroup found with group ID "+subgroupID);
      return;
    }

    // Update!
    if (roleParam != null) {
      if (INHERIT.equals(roleParam)) {
        subgroup.setRoleFlags(null);
      } else {
        // A value that names no role returns null and leads to the error below, without changing
        // notification or listed.
        SubGroupRole role = SubGroupRole.forAttribute(roleParam);
        if (role == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_ROLE_PARAMETER);
          return;
        }
        // The role is stored as flags on the link, not as its name.
        subgroup.setRoleFlags(role.groupForGroupFlags());
      }
    }

    if (notificationParam != null) {
      if (INHERIT.equals(notificationParam)) {
        subgroup.setNotification(null);
      } else {
        Notification notification = Notification.forType(notificationParam);
        if (notification == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_NOTIFICATION_PARAMETER);
          return;
        }
        // The notification type is stored in lower case.
        subgroup.setNotification(notification.type().toLowerCase());
      }
    }

    if (listedParam != null) {
      // Any value other than "inherit" goes through Boolean.parseBoolean. "true" in any case gives
      // true, while "yes" or "1" gives false.
      subgroup.setListed(INHERIT.equals(listedParam)? null : Boolean.valueOf(Boolean.parseBoolean(listedParam)));
    }

    // Output group
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("subgroup-modification");
    out.writeSubgroup(subgroup);
    out.endObject();
    out.flush();

  }

}
