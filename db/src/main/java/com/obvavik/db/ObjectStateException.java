/*
 * A narrower QueryFailedException, so any handler catching QueryFailedException also catches it;
 * the message and cause passed through may each be null.
 */
package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

public class ObjectStateException extends QueryFailedException {
  /**
   * Generated Serial version UID for Serializable class.
   */
  private static final long serialVersionUID = 20231020L;

  public ObjectStateException() {
  }

  public ObjectStateException(@Nullable String m) {
    super(m);
  }

  public ObjectStateException(@Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}
