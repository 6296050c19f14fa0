/*
 * Lets a request through when the member holds either the view right or the edit right in the
 * group.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may view or edit the group.
 */
public final class ViewOrEditGroupCheck implements PermissionCheck {

  private final @Nullable Group group;

  public ViewOrEditGroupCheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    // Either right is enough: a manager of the group's project who is not a member of a private
    // group lacks the view right but has the edit right.
    return Checks.right(db, permissions, this.group, p -> p.getViewGroup() || p.getEditGroup());
  }

}
