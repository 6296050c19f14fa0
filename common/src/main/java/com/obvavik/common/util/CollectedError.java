package com.obvavik.common.util;

import java.util.Objects;

/**
 * An error collected during a process that carries on after it, together with its level.
 *
 * @param <T> The type of error
 */
public final class CollectedError<T extends Exception> {

  /**
   * The level of an error.
   */
  public enum Level {
    WARNING, ERROR, FATAL
  }

  private final Level level;

  private final T error;

  /**
   * @param level The level of the error
   * @param error The error
   */
  public CollectedError(Level level, T error) {
    this.level = Objects.requireNonNull(level);
    this.error = Objects.requireNonNull(error);
  }

  public Level level() {
    return this.level;
  }

  public T error() {
    return this.error;
  }

  @Override
  public String toString() {
    return this.level + ": " + this.error.getMessage();
  }
}
