package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * No rule: anybody passes, provided the product licence is valid.
 */
public final class NoCheck implements PermissionCheck {

  @Override
  public boolean check(Database db, Permissions permissions) {
    return true;
  }

}
