package com.obvavik.db.model;

/**
 * Describes the status of the member in a group
 *
 */
public enum MemberForGroupStatus {

  /** Member fully added to group */
  NORMAL("normal"),
  /** Member invited using an invitation */
  INVITED("invited"),
  /** Member self-invited */
  SELF_INVITED("self-invited"),
  /** Member moderated */
  MODERATED("moderated"),
  /** Member disabled */
  DISABLED("disabled"),
  /** Unknown entry */
  UNKNOWN("unknown");

  private final String status;

  private MemberForGroupStatus(String status) {
    this.status = status;
  }

  @Override
  public String toString() {
    return this.status;
  }

  public static MemberForGroupStatus forName(String name) {
    for (MemberForGroupStatus status : values()) {
      // The match is exact and case-sensitive against the lowercase labels, for example
      // "self-invited" and not "SELF_INVITED".
      if (status.status.equals(name)) return status;
    }
    // Null or unmatched names map to UNKNOWN instead of throwing.
    return UNKNOWN;
  }

}
