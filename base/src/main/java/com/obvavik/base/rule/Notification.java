package com.obvavik.base.rule;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The notification a member receives for a group, as stored in MEMBER_FOR_DGROUP.Notification
 * (and in lower case in DGROUP_FOR_DGROUP.Notification).
 */
public enum Notification {

  IMMEDIATE("Immediate"),
  DAILY("Daily"),
  WEEKLY("Weekly"),
  NONE("None");

  /** Group flag setting the default notification to daily. */
  static final char FLAG_DAILY = 'y';

  /** Group flag setting the default notification to weekly. */
  static final char FLAG_WEEKLY = 'k';

  /** Group flag setting the default notification to none. */
  static final char FLAG_NONE = 'n';

  private final String type;

  Notification(String type) {
    this.type = type;
  }

  /**
   * @return the value stored in the database, for example "Immediate"
   */
  public String type() {
    return this.type;
  }

  /**
   * @param type the notification type, ignoring case ("immediate", "Daily", ...)
   * @return the matching notification or null
   */
  public static @Nullable Notification forType(@Nullable String type) {
    if (type == null) return null;
    for (Notification n : values()) {
      if (n.type.equalsIgnoreCase(type.trim())) return n;
    }
    return null;
  }

  /**
   * @param flags the group flags
   * @return the default notification for members of a group with these flags (immediate unless set)
   */
  public static Notification forFlags(@Nullable String flags) {
    if (flags != null) {
      if (flags.indexOf(FLAG_DAILY) != -1) return DAILY;
      if (flags.indexOf(FLAG_WEEKLY) != -1) return WEEKLY;
      if (flags.indexOf(FLAG_NONE) != -1) return NONE;
    }
    return IMMEDIATE;
  }


}
