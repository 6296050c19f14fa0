/*
 * Lets a signed-in administrator administer the database only when the request's server name
 * matches the webSiteAddress setting.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import javax.servlet.http.HttpServletRequest;

/**
 * Passes for administrators using the database administration, on the web site address.
 */
public final class AdminDatabaseCheck implements PermissionCheck {

  private final String host;

  public AdminDatabaseCheck(HttpServletRequest req) {
    this.host = req.getServerName();
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    // A host mismatch records the status message that PermissionManager turns into its
    // restricted-address 403 text; isAdmin runs only after both earlier tests pass.
    return permissions.isLoggedIn() && Checks.isWebSiteAddress(this.host, permissions) && permissions.isAdmin(db);
  }

}
