package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A transaction could not be started.
 */
public class StartTransactionException extends DatabaseException {
  /**
   * Generated Serial version UID for Serializable class.
   */
  private static final long serialVersionUID = 17728507269889L;

  public StartTransactionException(@Nullable String message) {
    super(message);
  }

}
