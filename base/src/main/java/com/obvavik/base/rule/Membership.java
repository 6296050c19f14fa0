package com.obvavik.base.rule;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The membership of a member in a group, directly or through subgroups of the group.
 */
public final class Membership {

  private final MemberForGroup memberForGroup;

  private final Group group;

  private final List<GroupForGroup> subgroups = new ArrayList<>();

  /**
   * A direct membership.
   */
  public Membership(MemberForGroup mfg) {
    this.memberForGroup = mfg;
    this.group = mfg.getGroup();
  }

  /**
   * A membership of a group through the membership of one of its subgroups.
   */
  Membership(MemberForGroup mfg, Group group) {
    this.memberForGroup = mfg;
    this.group = group;
  }

  void addSubgroup(GroupForGroup gfg) {
    this.subgroups.add(gfg);
  }

  public Group getGroup() {
    return this.group;
  }

  public MemberForGroup getMemberForGroup() {
    return this.memberForGroup;
  }

  public long getMemberForGroupID() {
    return this.memberForGroup.getId();
  }

  /**
   * @return the subgroups through which the member belongs to the group
   */
  public Collection<GroupForGroup> getSubgroups() {
    return this.subgroups;
  }

  /**
   * @return true if the member belongs to the group only through subgroups
   */
  public boolean isSubGroupMember() {
    return !this.subgroups.isEmpty() && !this.group.getId().equals(this.memberForGroup.getGroup().getId());
  }

  /**
   * @return the names of the subgroups, comma-separated
   */
  public String getSubgroupsAsString() {
    StringBuilder names = new StringBuilder();
    for (GroupForGroup gfg : this.subgroups) {
      if (names.length() > 0) names.append(',');
      names.append(gfg.getMemberGroup().getName());
    }
    return names.toString();
  }

  /**
   * @return the role given by the subgroup when it sets one, else the role of the membership
   */
  public Role getRole() {
    if (isSubGroupMember()) {
      for (GroupForGroup gfg : this.subgroups) {
        SubGroupRole role = SubGroupRole.forFlags(gfg.getRoleFlags());
        if (role != null) return role.role();
      }
    }
    MemberForGroup mfg = this.memberForGroup;
    Role role = Role.forFlagsEditorModerator(mfg.getEditorFlags(), Boolean.TRUE.equals(mfg.getEditor()), mfg.getModerator() != null);
    return role != null ? role : Role.REVIEWER;
  }

}
