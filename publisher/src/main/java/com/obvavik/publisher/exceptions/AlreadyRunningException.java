package com.obvavik.publisher.exceptions;

/**
 * This exception is thrown when a publish action cannot be run.
 * 
 * 
 */
public final class AlreadyRunningException extends Exception {

  /**
   * Serialisation ID.
   */
  private static final long serialVersionUID = -7178183450111496883L;

  /**
   * Process id.
   */
  private final String id;

  /**
   * Job status.
   */
  private final String status;

  /**
   * Status message.
   */
  private final String message;

  /**
   * Creates a new exception with the specified parameters.
   * 
   * @param jobid  Job identifier
   * @param stat   Job status
   * @param msg    Status message
   */
  public AlreadyRunningException(String jobid, String stat, String msg) {
    this.id = jobid; this.status = stat; this.message = msg;
  }

  public String getStatus() {
    return this.status;
  }

  public String getMessage() {
    return this.message;
  }

  public String getJobID() {
    return this.id;
  }

}
