package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A collection of objects could not be read from the database.
 */
public class GetCollectionException extends DatabaseException {
  /**
   * Generated Serial version UID for Serializable class.
   */
  private static final long serialVersionUID = 25257844498397L;

  public GetCollectionException(@Nullable String message) {
    super(message);
  }

}
