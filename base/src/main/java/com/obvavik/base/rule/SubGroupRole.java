package com.obvavik.base.rule;

import com.obvavik.db.model.Role;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The role given to the members of a subgroup in the parent group (DGROUP_FOR_DGROUP.RoleFlags).
 *
 * <p>The flags reuse the editor flags of memberships ('a' approver, 'e' manager, 'g' guest) with
 * 'c' for the roles that edit and 'r' for a plain reviewer, so that a role set is never null
 * (null means the members keep their own role).
 */
public enum SubGroupRole {

  GUEST(Role.GUEST, "g"),
  REVIEWER(Role.REVIEWER, "r"),
  CONTRIBUTOR(Role.CONTRIBUTOR, "c"),
  MANAGER(Role.MANAGER, "ce"),
  APPROVER(Role.APPROVER, "cae");

  private final Role role;

  private final String flags;

  SubGroupRole(Role role, String flags) {
    this.role = role;
    this.flags = flags;
  }

  /**
   * @return the flags to store on the group for group
   */
  public String groupForGroupFlags() {
    return this.flags;
  }

  /**
   * @return the membership role it corresponds to
   */
  public Role role() {
    return this.role;
  }

  /**
   * @param attribute a role attribute, e.g. "contributor"
   * @return the matching role or null
   */
  public static @Nullable SubGroupRole forAttribute(@Nullable String attribute) {
    if (attribute == null) return null;
    for (SubGroupRole r : values()) {
      if (r.role.attribute().equals(attribute)) return r;
    }
    return null;
  }

  /**
   * @param flags the role flags of a group for group
   * @return the matching role or null if the flags are null or unknown
   */
  public static @Nullable SubGroupRole forFlags(@Nullable String flags) {
    if (flags == null) return null;
    for (SubGroupRole r : values()) {
      if (r.flags.length() == flags.length() && r.flags.chars().allMatch(c -> flags.indexOf(c) != -1)) return r;
    }
    return null;
  }

}
