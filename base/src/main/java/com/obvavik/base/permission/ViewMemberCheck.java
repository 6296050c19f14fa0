package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member named in the request is the signed-in member, or the signed-in member is
 * an administrator; and then, when given, the other check must pass too.
 */
public final class ViewMemberCheck implements PermissionCheck {

  private final @Nullable Member member;

  private final @Nullable PermissionCheck check;

  public ViewMemberCheck(@Nullable Member member) {
    this(member, null);
  }

  public ViewMemberCheck(@Nullable Member member, @Nullable PermissionCheck check) {
    this.member = member;
    this.check = check;
  }

  @Nullable PermissionCheck inner() {
    return this.check;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    if (!Checks.isSelfOrAdmin(db, permissions, this.member)) return false;
    return this.check == null || this.check.check(db, permissions);
  }

}
