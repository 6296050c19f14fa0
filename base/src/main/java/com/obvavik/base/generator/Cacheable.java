package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * A generator whose output can be cached by clients using an entity tag.
 */
public interface Cacheable {

  /**
   * @param req The request
   *
   * @return the entity tag of the content the generator would produce, or <code>null</code> if it cannot be cached
   *
   * @throws GeneratorException If thrown by the generator
   * @throws DatabaseException  If a database error occurs
   * @throws IOException        If an I/O error occurs
   */
  String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException;

}
