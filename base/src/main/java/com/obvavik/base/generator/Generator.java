package com.obvavik.base.generator;

import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * A service endpoint: produces a response for a request.
 *
 * <p>Permissions come from {@link SingleCheck} or {@link MultipleCheck}; the requirements from
 * {@link Requires}, the output types from {@link Output}. A generator may also be
 * {@link Initializable} or {@link Cacheable}.
 */
public interface Generator {

  /**
   * @param req The request
   * @param res The response
   *
   * @throws GeneratorException If the generator fails
   * @throws DatabaseException  If a database error occurs
   * @throws IOException        If an I/O error occurs
   */
  void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException;

  /**
   * The permission check of a generator which is neither a {@link SingleCheck} nor a
   * {@link MultipleCheck}: no check.
   *
   * @param req The request
   *
   * @return the permission check for the generator
   *
   * @throws DatabaseException If a database error occurs while building the check
   */
  default PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new NoCheck();
  }

}
