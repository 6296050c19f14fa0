package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Problems querying the database occurred.
 */
public class QueryFailedException extends DatabaseException {
  /**
   * Generated Serial version UID for Serializable class.
   */
  private static final long serialVersionUID = -6576338219990585623L;

  public QueryFailedException() {
  }

  public QueryFailedException(@Nullable String m) {
    super(m);
  }

  public QueryFailedException(@Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}
