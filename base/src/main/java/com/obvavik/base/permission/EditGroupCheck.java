package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may edit the group: administrators and managers of the group or of its project.
 */
public final class EditGroupCheck implements PermissionCheck {

  private final @Nullable Group group;

  public EditGroupCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    return Checks.right(db, permissions, this.group, Permissions::getEditGroup);
  }

}
