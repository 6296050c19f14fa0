package com.obvavik.base.generator;

/**
 * Base implementation of a generator response: holds the status, the error and the entity tag;
 * subclasses supply the writers.
 */
public abstract class GeneratorResponseBase implements GeneratorResponse {

  private GeneratorStatus status = GeneratorStatus.OK;

  private ErrorID error = null;

  private String message = null;

  private String etag = null;

  /**
   * Sets an error with only a message: the error ID is the framework's generic one for the status.
   */
  @Override
  public void setError(GeneratorStatus status, String message) {
    setError(status, toErrorID(status), message);
  }

  @Override
  public void setError(GeneratorStatus status, ErrorID id) {
    setError(status, id, id.message());
  }

  @Override
  public void setError(GeneratorStatus status, ErrorID id, String message) {
    this.status = status;
    this.error = id;
    this.message = message;
  }

  @Override
  public void setStatus(GeneratorStatus status) {
    this.status = status;
  }

  @Override
  public GeneratorStatus getStatus() {
    return this.status;
  }

  @Override
  public void setETag(String etag) {
    this.etag = etag;
  }

  /**
   * @return the entity tag set for the content, if any
   */
  public String getETag() {
    return this.etag;
  }

  /**
   * @return the error ID set by the generator, if any
   */
  public ErrorID getErrorID() {
    return this.error;
  }

  /**
   * @return the error message set by the generator, if any
   */
  public String getMessage() {
    return this.message;
  }

  private static ErrorID toErrorID(GeneratorStatus status) {
    switch (status) {
      case BAD_REQUEST: return FrameworkErrorID.INVALID_PARAMETER;
      case FORBIDDEN:   return FrameworkErrorID.FAILED_PERMISSION_CHECK;
      case NOT_FOUND:   return FrameworkErrorID.OBJECT_NOT_FOUND;
      default:          return FrameworkErrorID.GENERATOR_EXCEPTION;
    }
  }

}
