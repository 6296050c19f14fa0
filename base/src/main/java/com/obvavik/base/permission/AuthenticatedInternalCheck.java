package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Passes when a member is signed in.
 */
public final class AuthenticatedInternalCheck implements PermissionCheck {

  @Override
  public boolean check(Database db, Permissions permissions) {
    return permissions.isLoggedIn();
  }

}
