package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An object could not be created.
 */
public class CreateFailedException extends DatabaseException {
  /**
   * Generated Serial version UID for Serializable class.
   */
  private static final long serialVersionUID = 1695633508563L;

  public CreateFailedException(@Nullable String message) {
    super(message);
  }

}
