package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the signed-in member may list the groups of the member: the member or an administrator.
 */
public final class ViewMemberGroupsCheck implements PermissionCheck {

  private final @Nullable Member member;

  public ViewMemberGroupsCheck(@Nullable Member member) {
    this.member = member;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    return Checks.isSelfOrAdmin(db, permissions, this.member);
  }

}
