package com.obvavik.base.generator;

/**
 * The status of the response of a generator, mapped to an HTTP status code.
 */
public enum GeneratorStatus {

  OK(200),
  CREATED(201),
  ACCEPTED(202),
  NOT_MODIFIED(304),
  BAD_REQUEST(400),
  FORBIDDEN(403),
  NOT_FOUND(404),
  SERVER_ERROR(500);

  /**
   * The HTTP status code.
   */
  private final int _code;

  GeneratorStatus(int code) {
    this._code = code;
  }

  /**
   * @return the HTTP status code for this status
   */
  public int toHttpCode() {
    return this._code;
  }

}
