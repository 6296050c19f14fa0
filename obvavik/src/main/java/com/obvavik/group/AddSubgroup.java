/*
 * Links an existing group, named or identified by the subgroup parameter, as a subgroup of the
 * request's group. Permission checks come first: if the child group cannot be found, only a
 * NoCheck is returned and process later rejects the request itself; otherwise both groups must
 * pass an edit check. process validates the child, refuses self-links and duplicate links, and
 * turns the role, notification and listed parameters into values, where "inherit" maps to null. It
 * then inserts the GroupForGroup row, attaches it to the main group and writes it out as JSON or
 * XML.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.SubGroupRole;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Requires(group=true, database=true, parameters="subgroup")
@Output(types={OutputType.JSON, OutputType.XML})
public final class AddSubgroup implements Generator, MultipleCheck {

  // Default value for the role, notification and listed parameters; whenever it is given, the
  // matching setting is left as null on the new link.
  private static final String INHERIT = "inherit";

  @Override
  @ContentPermission(EditGroupCheck.class)
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException {
    // A missing child group gets a NoCheck so the request reaches process, which answers with a
    // bad-request error instead of a permission failure; otherwise both the main group and the
    // child need edit rights.
    List<PermissionCheck> checks = new ArrayList<>();
    Group childGroup = GroupRule.getGroup(req.getDatabase(), req.getParameter(StandardParameters.subgroup));
    if (childGroup == null) {
      checks.add(new NoCheck());
    } else {
      checks.add(new EditGroupCheck(req.getGroup()));
      checks.add(new EditGroupCheck(childGroup));
    }
    return checks;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    String childGroupNameOrID = req.getParameter(StandardParameters.subgroup);
    String roleParam = req.getParameter(StandardParameters.role, INHERIT);
    String notificationParam = req.getParameter(StandardParameters.notification, INHERIT);
    String listedParam = req.getParameter(StandardParameters.listed, INHERIT);

    // check parameters are correct
    Database db = req.getDatabase();
    Group childGroup = GroupRule.getGroup(db, childGroupNameOrID);
    if (childGroup == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
      return;
    } else if (childGroup.getId().equals(req.getGroup().getId())) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER,
          "A group cannot be a subgroup of itself.");
      return;
    }
      // check relationship doesn't exist
    GroupForGroup existing = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(db, req.getGroup().getId(), childGroup.getId());
    // The lookup is keyed by main group ID and then subgroup ID, and an existing pair is rejected
    // before anything is written.
    if (existing != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.SUBGROUP_ALREADY_EXISTS);
      return;
    }
    final SubGroupRole role;
    if (INHERIT.equals(roleParam)) {
      // inherit
      role = null;
    } else {
      // use the parameter
      role = SubGroupRole.forAttribute(roleParam);
      // A null from forAttribute means the value is not a known role name, which is a bad request
      // rather than an inherit.
      if (role == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_ROLE_PARAMETER);
        return;
      }
    }
    final Notification notification;
    if (INHERIT.equals(notificationParam)) {
      // inherit
      notification = null;
    } else {
      // use the parameter
      notification = Notification.forType(notificationParam);
      // Unknown notification types are rejected the same way as unknown roles.
      if (notification == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_NOTIFICATION_PARAMETER);
        return;
      }
    }
    // Boolean.parseBoolean never fails: only "true" in any case gives true, so a value such as
    // "yes" silently becomes false.
    final Boolean listed;
    if (INHERIT.equals(listedParam)) {
      // inherit
      listed = null;
    } else {
      // use the parameter
      listed = Boolean.parseBoolean(listedParam);
    }

    GroupForGroup subgroup = GroupForGroup.create(db);
    subgroup.setGroup(req.getGroup());
    subgroup.setMemberGroup(childGroup);
    // Listed is always set, even to null, whereas notification and role are only set when given,
    // so on inherit those fields keep whatever create left in them.
    subgroup.setListed(listed);
    if (notification != null) {
      // The notification is stored as its lower-cased type string.
      subgroup.setNotification(notification.type().toLowerCase());
    }
    if (role != null) {
      subgroup.setRoleFlags(role.groupForGroupFlags());
    }
    // The row is inserted first and is then also added to the request group's own list of subgroup
    // links.
    subgroup.insert(db);
    req.getGroup().addGroupForGroup(subgroup);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("subgroup-addition");
    out.writeSubgroup(subgroup);
    out.endObject();
    out.flush();
  }

}
