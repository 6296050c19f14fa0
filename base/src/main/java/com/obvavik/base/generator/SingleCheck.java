package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

/**
 * A generator protected by one permission check.
 */
public interface SingleCheck {

  /**
   * @param req The request
   *
   * @return the permission check that must pass for the generator to run
   *
   * @throws DatabaseException If a database error occurs while building the check
   */
  PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException;

}
