package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may create a group in the project: administrators and the project managers.
 */
public final class CreateGroupCheck implements PermissionCheck {

  private final @Nullable Group group;

  public CreateGroupCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    return Checks.right(db, permissions, this.group, Permissions::getConfigProject);
  }

}
