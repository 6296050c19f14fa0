package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the signed-in member may add comments: in the group given; or in each of the groups
 * named, which must hold the URI when there is one; or else in a group of the URI.
 */
public final class AddXLinksCheck implements PermissionCheck {

  private final @Nullable Group group;

  private final @Nullable URI uri;

  private final @Nullable String url;

  private final @Nullable String groups;

  public AddXLinksCheck(@Nullable Group group) {
    this.group = group;
    this.uri = null;
    this.url = null;
    this.groups = null;
  }

  /**
   * @param uri    The URI to comment
   * @param groups The names of the groups to post to, separated by commas (optional)
   */
  public AddXLinksCheck(@Nullable URI uri, @Nullable String groups) {
    this.group = null;
    this.uri = uri;
    this.url = null;
    this.groups = groups;
  }

  /**
   * @param url    The URL of the URI to comment
   * @param groups The names of the groups to post to, separated by commas (optional)
   */
  public AddXLinksCheck(@Nullable String url, @Nullable String groups) {
    this.group = null;
    this.uri = null;
    this.url = url;
    this.groups = groups;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    if (!permissions.isLoggedIn()) return false;
    if (this.group != null) return Checks.right(db, permissions, this.group, Permissions::getAddXLinks);
    URI u = this.uri != null ? this.uri : Checks.uri(db, this.url);
    if (this.groups != null) {
      Collection<Group> named = Checks.groups(db, this.groups);
      if (named.isEmpty()) return false;
      for (Group g : named) {
        if (u != null && !Checks.inGroup(db, u, g)) return false;
        if (!Checks.right(db, permissions, g, Permissions::getAddXLinks)) return false;
      }
      return true;
    }
    // A new URL: any signed-in member may start the discussion
    if (u == null) return true;
    return Checks.anyGroup(db, permissions, Checks.groups(db, u), Permissions::getAddXLinks);
  }

}
