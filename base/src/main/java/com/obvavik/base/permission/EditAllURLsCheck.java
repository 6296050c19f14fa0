package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * Passes for administrators, who may edit every external URL.
 */
public final class EditAllURLsCheck implements PermissionCheck {

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    return permissions.isLoggedIn() && permissions.isAdmin(db);
  }

}
