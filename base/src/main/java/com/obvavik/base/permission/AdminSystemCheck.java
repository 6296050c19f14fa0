package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes for administrators, the members of the <code>admin</code> group.
 */
public final class AdminSystemCheck implements PermissionCheck {

  private final boolean licence;

  private final @Nullable String host;

  public AdminSystemCheck() {
    this(true);
  }

  /**
   * @param licence <code>false</code> to pass even when the product licence is not valid, so that
   *                an administrator may still set it up.
   */
  public AdminSystemCheck(boolean licence) {
    this.licence = licence;
    this.host = null;
  }

  /**
   * @param req The request, which must be made on the web site address.
   */
  public AdminSystemCheck(HttpServletRequest req) {
    this.licence = true;
    this.host = req.getServerName();
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    return permissions.isLoggedIn() && Checks.isWebSiteAddress(this.host, permissions) && permissions.isAdmin(db);
  }

  @Override
  public boolean requiresLicence() {
    return this.licence;
  }

}
