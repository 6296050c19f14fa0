package com.obvavik.host;

import com.obvavik.base.generator.ErrorID;

/**
 * Hosts related errors
 */
public enum HostErrorID implements ErrorID {

  /**
   * Name contains invalid characters
   */
  NAME_INVALID(5633, "Host name contains invalid characters."),

  /**
   * Name is too long
   */
  NAME_TOO_LONG(5634, "Host name is too long."),

  /**
   * Name already exists.
   */
  NAME_ALREADY_EXISTS(5635, "Host name already exists.");

  /**
   * ID
   */
  private final int _id;

  /**
   * English message
   */
  private final String _message;

  /**
   * Construct a new ID.
   * @param id ID value.
   * @param message default English message.
   */
  HostErrorID(int id, String message) {
    // Negative IDs are rejected when the constants load, so every constant must keep a value of 0
    // or more.
    if (id < 0) throw new IndexOutOfBoundsException("Error ID must be >= 0");
    this._id = id;
    this._message = message;
  }

  @Override
  public int id() {
    return this._id;
  }

  @Override
  public String message() {
    return this._message;
  }

}
