package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may delete the group: administrators, and project managers for a group of their project.
 */
public final class DeleteGroupCheck implements PermissionCheck {

  private final @Nullable Group group;

  public DeleteGroupCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    return Checks.right(db, permissions, this.group, Permissions::getDeleteGroup);
  }

}
