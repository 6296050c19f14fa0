package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the signed-in member may register for the group: the group must not be archived.
 */
public final class RegisterForGroupCheck implements PermissionCheck {

  private final @Nullable Group group;

  public RegisterForGroupCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean check(Database db, Permissions permissions) {
    return permissions.isLoggedIn() && this.group != null && !this.group.hasFlag('d');
  }

}
