/*
 * Enumerates the error IDs raised by the service framework itself. Each constant pairs a number in
 * the 0x00xx range with a default message, and id() and message() return them.
 * GeneratorResponseBase, RequireErrorID and GeneratorAdaptor choose these constants when they
 * report framework failures.
 */
package com.obvavik.base.generator;

/**
 * Error IDs raised by the service framework itself (range 0x00xx).
 */
public enum FrameworkErrorID implements ErrorID {

  /**
   * GeneratorResponseBase falls back to INVALID_PARAMETER, FAILED_PERMISSION_CHECK,
   * OBJECT_NOT_FOUND or GENERATOR_EXCEPTION when an error is set with only a status and a message.
   */
  INVALID_PARAMETER(        0x0001, "Invalid parameter."),
  FAILED_PERMISSION_CHECK(  0x0002, "Failed permission check."),
  INDEX_ERROR(              0x0003, "Index error."),
  INVALID_DATE_PARAMETER(   0x0004, "Invalid date parameter."),
  GENERATOR_EXCEPTION(      0x0005, "An error occurred in the generator."),
  EXCEPTION_CAUGHT(         0x0006, "An unexpected error occurred."),
  DATABASE_ERROR(           0x0007, "Database error."),
  IO_ERROR(                 0x0008, "Input/output error."),
  SERVICE_NOT_FOUND(        0x0009, "Service not found."),
  BAD_HTTP_METHOD_OVERRIDE( 0x000a, "Bad HTTP method override."),
  NO_DATABASE_CONNECTION(   0x000b, "Unable to connect to the database."),
  DOMAIN_RESTRICTED_ACCESS( 0x000c, "Access is restricted to another domain."),
  MEMBER_NOT_FOUND(         0x000d, "Member not found."),
  /**
   * RequireErrorID.isNotFoundError compares ids against GROUP_NOT_FOUND, MEMBER_NOT_FOUND and
   * URI_NOT_FOUND only, so any new not-found ID answers 400 unless it is added there.
   */
  GROUP_NOT_FOUND(          0x000e, "Group not found."),
  URI_NOT_FOUND(            0x000f, "URI not found."),
  OBJECT_NOT_FOUND(         0x0010, "Object not found."),
  INVALID_PAGING_PARAMETER( 0x0011, "Invalid paging parameter."),
  GENERATOR_NOT_FOUND(      0x0012, "Generator not found.");

  /**
   * The ID as an integer.
   */
  private final int _id;

  /**
   * The message.
   */
  private final String _message;

  FrameworkErrorID(int id, String message) {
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
