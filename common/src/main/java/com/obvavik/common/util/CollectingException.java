package com.obvavik.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An exception reporting all the errors collected during a process.
 */
public class CollectingException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The errors collected.
   */
  private final List<CollectedError<Exception>> collected;

  /**
   * @param message   The message
   * @param collected The errors collected
   */
  public CollectingException(String message, List<CollectedError<Exception>> collected) {
    super(message);
    this.collected = Collections.unmodifiableList(new ArrayList<>(collected));
  }

  /**
   * @return the errors collected.
   */
  public List<CollectedError<Exception>> collected() {
    return this.collected;
  }
}
