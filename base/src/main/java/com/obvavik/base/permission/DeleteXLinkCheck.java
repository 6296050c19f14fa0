package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may delete the XLink: a manager of one of its groups.
 */
public final class DeleteXLinkCheck implements PermissionCheck {

  private final @Nullable URI uri;

  private final @Nullable XLink xlink;

  /**
   * @param uri The URI of the XLink (may be <code>null</code>)
   */
  public DeleteXLinkCheck(@Nullable Object uri, @Nullable XLink xlink) {
    this.uri = uri instanceof URI ? (URI) uri : null;
    this.xlink = xlink;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    if (this.xlink == null) return false;
    return Checks.anyGroup(db, permissions, Checks.groups(db, this.xlink, this.uri), Permissions::getDeleteXLinks);
  }

}
