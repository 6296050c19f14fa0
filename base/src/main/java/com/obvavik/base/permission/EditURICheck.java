package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.datanucleus.enhancement.Persistable;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may edit URIs (contributors and above, in a group not archived): in the
 * group given, which the URI must belong to, or else in any group of the URI.
 */
public final class EditURICheck implements PermissionCheck {

  private final @Nullable Group group;

  private final @Nullable URI uri;

  private final @Nullable String url;

  public EditURICheck(@Nullable Group group, @Nullable URI uri) {
    this.group = group;
    this.uri = uri;
    this.url = null;
  }

  /**
   * @param object A URI or a group
   */
  public EditURICheck(@Nullable Persistable object) {
    this.group = object instanceof Group ? (Group) object : null;
    this.uri = object instanceof URI ? (URI) object : null;
    this.url = null;
  }

  /**
   * @param group The group
   * @param url   The URL of a URI to create or change in the group; when it exists it must belong
   *              to the group
   */
  public EditURICheck(@Nullable Group group, @Nullable String url) {
    this.group = group;
    this.uri = null;
    this.url = url;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    URI existing = this.uri != null ? this.uri : Checks.uri(db, this.url);
    if (existing == null) return Checks.right(db, permissions, this.group, Permissions::getEditURI);
    if (this.group != null)
      return Checks.inGroup(db, existing, this.group) && Checks.right(db, permissions, this.group, Permissions::getEditURI);
    return Checks.anyGroup(db, permissions, Checks.groups(db, existing), Permissions::getEditURI);
  }

}
