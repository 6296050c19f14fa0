package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

import org.datanucleus.enhancement.Persistable;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may view the URI: in the group given, which the URI must belong to, or
 * else in any group of the URI. Given a group only, the group must be viewable.
 */
public final class ViewURICheck implements PermissionCheck {

  private final @Nullable Group group;

  private final @Nullable URI uri;

  private final @Nullable String url;

  private final @Nullable GroupURI folder;

  public ViewURICheck(@Nullable Group group, @Nullable URI uri) {
    this.group = group;
    this.uri = uri;
    this.url = null;
    this.folder = null;
  }

  /**
   * @param object A URI, a group or a group folder (viewable in any of its groups)
   */
  public ViewURICheck(@Nullable Persistable object) {
    this.group = object instanceof Group ? (Group) object : null;
    this.uri = object instanceof URI ? (URI) object : null;
    this.url = null;
    this.folder = object instanceof GroupURI ? (GroupURI) object : null;
  }

  public ViewURICheck(@Nullable Group group, @Nullable String url) {
    this.group = group;
    this.uri = null;
    this.url = url;
    this.folder = null;
  }

  public ViewURICheck(@Nullable String url) {
    this(null, url);
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    if (this.folder != null) return Checks.anyGroup(db, permissions, this.folder.getGroupsCol(), Permissions::getViewURI);
    URI u = this.uri != null ? this.uri : Checks.uri(db, this.url);
    if (u == null) {
      // An unknown URL: nothing to view yet
      if (this.url != null) return this.group == null || Checks.right(db, permissions, this.group, Permissions::getViewURI);
      return Checks.right(db, permissions, this.group, Permissions::getViewGroup);
    }
    if (this.group != null)
      return Checks.inGroup(db, u, this.group) && Checks.right(db, permissions, this.group, Permissions::getViewURI);
    return Checks.anyGroup(db, permissions, Checks.groups(db, u), Permissions::getViewURI);
  }

}
