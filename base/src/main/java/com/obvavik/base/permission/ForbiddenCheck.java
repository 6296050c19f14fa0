/*
 * Denies everyone; PermissionManager then answers 401 or 403 by sign-in state.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Nobody passes.
 */
public final class ForbiddenCheck implements PermissionCheck {

  @Override
  public boolean check(Database db, Permissions permissions) {
    return false;
  }

}
