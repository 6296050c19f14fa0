package com.obvavik.base.rule;

import org.eclipse.jdt.annotation.Nullable;

/**
 * How members are notified of a change ("notify" parameter).
 */
public enum Notify {

  /** Everyone in the groups is emailed, whatever their notification setting. */
  ANNOUNCE,

  /** Members are notified according to their notification setting. */
  NORMAL,

  /** Nobody is notified. */
  SILENT,

  /** Only the members directly concerned (assigned, author) are notified. */
  MINIMAL,

  /** The value given could not be understood. */
  UNKNOWN;

  /**
   * @param value the parameter value, ignoring case
   * @return the matching value, NORMAL when null, UNKNOWN when not recognised
   */
  public static Notify fromString(@Nullable String value) {
    if (value == null) return NORMAL;
    for (Notify n : values()) {
      if (n != UNKNOWN && n.name().equalsIgnoreCase(value.trim())) return n;
    }
    return UNKNOWN;
  }

}
