package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Base class of the checked exceptions raised by the database layer.
 */
public class DatabaseException extends Exception {
  /**
   * Generated Serial version UID for Serializable class.
   */
  private static final long serialVersionUID = 3318562054279347721L;

  public DatabaseException() {
  }

  public DatabaseException(@Nullable String message) {
    super(message);
  }

  public DatabaseException(@Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}
