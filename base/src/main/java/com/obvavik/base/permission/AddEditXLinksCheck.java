package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may edit the content of the URI in the group (contributors and above);
 * sharing edits with other groups is for managers.
 */
public final class AddEditXLinksCheck implements PermissionCheck {

  private final @Nullable Group group;

  private final @Nullable URI uri;

  private final boolean share;

  public AddEditXLinksCheck(@Nullable Group group, @Nullable URI uri) {
    this(group, uri, false);
  }

  /**
   * @param share <code>true</code> when the edits are shared with the other groups of the URI.
   */
  public AddEditXLinksCheck(@Nullable Group group, @Nullable URI uri, boolean share) {
    this.group = group;
    this.uri = uri;
    this.share = share;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    if (!Checks.inGroup(db, this.uri, this.group)) return false;
    return Checks.right(db, permissions, this.group, p -> p.getAddEditXLinks() && (!this.share || p.getEditAllXLinks()));
  }

}
