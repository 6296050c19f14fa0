package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An object could not be deleted from the database.
 */
public class DeleteFailedException extends DatabaseException {
  /**
   * Generated Serial version UID for Serializable class.
   */
  private static final long serialVersionUID = 12089727873663L;

  public DeleteFailedException(@Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}
