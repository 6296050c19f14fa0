package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

import java.util.List;

/**
 * A generator protected by several permission checks which must all pass.
 */
public interface MultipleCheck {

  /**
   * @param req The request
   *
   * @return the permission checks that must all pass for the generator to run
   *
   * @throws DatabaseException If a database error occurs while building the checks
   */
  List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException;

}
