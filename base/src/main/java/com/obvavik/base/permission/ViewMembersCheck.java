package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may list the members of the group: administrators and members other than guests.
 */
public final class ViewMembersCheck implements PermissionCheck {

  private final @Nullable Group group;

  public ViewMembersCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    return Checks.right(db, permissions, this.group, Permissions::getViewMembers);
  }

}
