/*
 * Treats a string as a set of one-character flags: add appends a flag only when it is absent, and
 * remove strips every copy of it.
 */
package com.obvavik.db.util;

import org.eclipse.jdt.annotation.Nullable;

public final class Flags {

  private Flags() {}

  public static String add(@Nullable String flags, char flag) {
    if (flags == null) return String.valueOf(flag);
    int index = flags.indexOf(flag);
    return index == -1 ? flags + flag : flags;
  }

  public static @Nullable String remove(@Nullable String flags, char flag) {
    if (flags == null || flags.isEmpty()) return null;
    int index = flags.indexOf(flag);
    if (index < 0) return flags;
    StringBuilder newFlags = new StringBuilder();
    for (int i = 0; i < flags.length(); i++) {
      char ch = flags.charAt(i);
      if (ch != flag) newFlags = newFlags.append(ch);
    }
    // Removing the last flag, as in "a" minus 'a', gives null rather than an empty string.
    return newFlags.length() > 0 ? newFlags.toString() : null;
  }
}
