package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An object could not be made persistent in the database.
 */
public class InsertFailedException extends DatabaseException {
  /**
   * Generated Serial version UID for Serializable class.
   */
  private static final long serialVersionUID = 23829768765303L;

  public InsertFailedException(@Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}
