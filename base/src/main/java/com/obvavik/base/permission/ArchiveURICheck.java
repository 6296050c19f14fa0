package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may archive URIs in the group (contributors and above); given a URI, it
 * must belong to the group.
 */
public final class ArchiveURICheck implements PermissionCheck {

  private final @Nullable URI uri;

  private final @Nullable Group group;

  public ArchiveURICheck(@Nullable URI uri, @Nullable Group group) {
    this.uri = uri;
    this.group = group;
  }

  public ArchiveURICheck(@Nullable Group group) {
    this(null, group);
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    if (this.uri != null && !Checks.inGroup(db, this.uri, this.group)) return false;
    return Checks.right(db, permissions, this.group, Permissions::getArchiveURI);
  }

}
