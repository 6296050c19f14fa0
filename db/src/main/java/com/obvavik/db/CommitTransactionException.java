/*
 * Signals a failed commit of a JDO transaction; Transaction uses the two-argument form so the
 * underlying JDOException stays attached as the cause.
 */
package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

public class CommitTransactionException extends DatabaseException {
  /**
   * Generated Serial version UID for Serializable class.
   */
  private static final long serialVersionUID = 4267101267757907056L;

  public CommitTransactionException() {
  }

  public CommitTransactionException(String m) {
    super(m);
  }

  public CommitTransactionException(@Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}
