package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may archive the XLink: its author, or a manager, in the group given or
 * else in one of the XLink's groups.
 */
public final class ArchiveXLinkCheck implements PermissionCheck {

  private final @Nullable Group group;

  private final @Nullable URI uri;

  private final @Nullable XLink xlink;

  /**
   * @param uri The URI of the XLink (may be <code>null</code>)
   */
  public ArchiveXLinkCheck(@Nullable Object uri, @Nullable XLink xlink) {
    this(null, uri instanceof URI ? (URI) uri : null, xlink);
  }

  public ArchiveXLinkCheck(@Nullable Group group, @Nullable URI uri, @Nullable XLink xlink) {
    this.group = group;
    this.uri = uri;
    this.xlink = xlink;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    if (this.xlink == null || !permissions.isLoggedIn()) return false;
    boolean author = Checks.isAuthor(permissions, this.xlink);
    Collection<Group> groups = this.group != null ? Collections.singleton(this.group) : Checks.groups(db, this.xlink, this.uri);
    return Checks.anyGroup(db, permissions, groups, p -> p.getArchiveAllXLinks() || (author && p.getArchiveXLinks()));
  }

}
