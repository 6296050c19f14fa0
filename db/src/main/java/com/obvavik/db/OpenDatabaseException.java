/*
 * Thrown by Database.open when a preset error blocks opening or connecting fails; the cause form
 * wraps a JDOException, the message-only form the rest.
 */
package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

public final class OpenDatabaseException extends DatabaseException {
  /**
   * Generated Serial version UID for Serializable class.
   */
  private static final long serialVersionUID = 7054018803546391183L;

  public OpenDatabaseException(@Nullable String message) {
    super(message);
  }

  public OpenDatabaseException(@Nullable String message, @Nullable Exception cause) {
    super(message, cause);
  }

}
