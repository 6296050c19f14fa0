package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.XLink;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may view the XLink: its author, or a member who may view one of its
 * groups.
 */
public final class ViewXLinkCheck implements PermissionCheck {

  private final @Nullable XLink xlink;

  public ViewXLinkCheck(@Nullable XLink xlink) {
    this.xlink = xlink;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    return canView(db, permissions, this.xlink);
  }

  static boolean canView(Database db, Permissions permissions, @Nullable XLink xlink) throws DatabaseException {
    if (xlink == null) return false;
    if (Checks.isAuthor(permissions, xlink)) return true;
    return Checks.anyGroup(db, permissions, Checks.groups(db, xlink, null), Permissions::getViewGroup);
  }

}
