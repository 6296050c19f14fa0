package com.obvavik.db.model;

import org.eclipse.jdt.annotation.Nullable;

class Helper {

  private Helper() {}

  /**
   * Returns null if the input string is empty, otherwise returns the input string.
   * @param s The input string.
   * @return Null if the input string is empty, or the string.
   */
  public static @Nullable String ensureNotEmpty(@Nullable String s) {
    // Null passes through unchanged; only the empty string becomes null.
    return "".equals(s) ? null : s;
  }
  
}
