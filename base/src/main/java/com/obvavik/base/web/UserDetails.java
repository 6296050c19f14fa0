package com.obvavik.base.web;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The details of a member needed to check access: the groups the member belongs to, with the
 * role and status flags of each membership.
 */
public final class UserDetails {

  /**
   * Group name to membership flags.
   */
  private final Map<String, String> flags;

  private UserDetails(Map<String, String> flags) {
    this.flags = Collections.unmodifiableMap(flags);
  }

  /**
   * @return the membership flags by group name
   */
  public Map<String, String> flags() {
    return this.flags;
  }

  /**
   * @param group The name of a group
   *
   * @return the flags of the membership in that group, <code>null</code> if not a member
   */
  public String getFlags(String group) {
    return this.flags.get(group);
  }

  /**
   * Builds user details.
   */
  public static final class Builder {

    private final Map<String, String> flags = new LinkedHashMap<>();

    public Builder() {
    }

    /**
     * @param group The group name
     * @param flags The flags of the membership in that group
     */
    public void setFlags(String group, String flags) {
      this.flags.put(group, flags != null ? flags : "");
    }

    /**
     * @param group The group name
     *
     * @return whether flags were set for that group
     */
    public boolean hasFlags(String group) {
      return this.flags.containsKey(group);
    }

    public UserDetails build() {
      return new UserDetails(new LinkedHashMap<>(this.flags));
    }
  }

}
