package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may add a version to the URI in the group (contributors and above).
 */
public final class AddVersionCheck implements PermissionCheck {

  private final @Nullable Group group;

  private final @Nullable URI uri;

  public AddVersionCheck(@Nullable Group group, @Nullable URI uri) {
    this.group = group;
    this.uri = uri;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    return Checks.inGroup(db, this.uri, this.group) && Checks.right(db, permissions, this.group, Permissions::getEditURI);
  }

}
