/*
 * Allows comparing XLinks when the member may view the first and, if one is given, the second.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.XLink;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may view the XLinks compared (the second only when given).
 */
public final class CompareXLinksCheck implements PermissionCheck {

  private final @Nullable XLink first;

  private final @Nullable XLink second;

  public CompareXLinksCheck(@Nullable XLink first, @Nullable XLink second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    // A null second passes outright, so a one-sided comparison needs view rights on the first
    // only; the second is not read once the first fails.
    return ViewXLinkCheck.canView(db, permissions, this.first)
        && (this.second == null || ViewXLinkCheck.canView(db, permissions, this.second));
  }

}
