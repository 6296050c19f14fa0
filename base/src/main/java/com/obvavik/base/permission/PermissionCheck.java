package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * A rule that decides whether the member making a request may do something.
 *
 * <p>Checks are made through the {@link PermissionManager}, which sets who the member is on the
 * permissions before calling {@link #check(Database, Permissions)}.
 */
public interface PermissionCheck {

  /**
   * @param db          The database
   * @param permissions The permissions of the member (no member ID when not signed in)
   *
   * @return <code>true</code> if the member passes this check.
   *
   * @throws DatabaseException If the membership or the object could not be read
   */
  boolean check(Database db, Permissions permissions) throws DatabaseException;

  /**
   * @return <code>true</code> if the product licence must be valid for this check to pass.
   */
  default boolean requiresLicence() {
    return true;
  }

}
