package com.obvavik.common.util;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Argument checks that throw standard unchecked exceptions.
 */
public final class Preconditions {

  private Preconditions() {};

  /**
   * Throws a NullPointerException if the string is null or an IllegalArgumentException
   * if the string is empty.
   *
   * @param string The string to check
   * @param message The message for the exception, a default message is used if <code>null</code>
   *
   * @throws NullPointerException if {@code string} is null
   * @throws IllegalArgumentException if {@code string} is empty
   */
  public static void checkNotEmpty(@Nullable String string, @Nullable String message) {
    // Null is checked first, so a null string gives NullPointerException rather than
    // IllegalArgumentException.
    if (string == null) throw new NullPointerException(message != null ? message : "String is null");
    if (string.isEmpty()) throw new IllegalArgumentException(message != null ? message : "String is empty");

  }

}
