package com.obvavik.base.thread;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A stage reached by a process thread: a status, a message and when it was reached.
 */
public final class ProcessStage {

  /**
   * The status of a process at a stage.
   */
  public enum Status {
    INITIALISED, INPROGRESS, ERROR, WARNING, COMPLETED, FAILED
  }

  private final Status _status;

  private final @Nullable String _message;

  private final long _time = System.currentTimeMillis();

  ProcessStage(Status status, @Nullable String message) {
    this._status = status;
    this._message = message;
  }

  public Status getStatus() {
    return this._status;
  }

  public @Nullable String getMessage() {
    return this._message;
  }

  /**
   * @return when this stage was reached (ms since the epoch)
   */
  public long getTime() {
    return this._time;
  }

}
