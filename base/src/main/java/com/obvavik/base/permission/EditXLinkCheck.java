package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may edit the XLink: its author in a group where comments may be added,
 * or a manager of one of its groups. Changing the author or the creation date is for managers.
 */
public final class EditXLinkCheck implements PermissionCheck {

  private final @Nullable URI uri;

  private final @Nullable String url;

  private final @Nullable XLink xlink;

  private boolean changeAuthor = false;

  private boolean changeCreated = false;

  public EditXLinkCheck(@Nullable URI uri, @Nullable XLink xlink) {
    this.uri = uri;
    this.url = null;
    this.xlink = xlink;
  }

  public EditXLinkCheck(@Nullable String url, @Nullable XLink xlink) {
    this.uri = null;
    this.url = url;
    this.xlink = xlink;
  }

  /**
   * @param change whether the author of the XLink is changed
   */
  public void setChangeAuthor(boolean change) {
    this.changeAuthor = change;
  }

  /**
   * @param change whether the creation date of the XLink is changed
   */
  public void setChangeCreated(boolean change) {
    this.changeCreated = change;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    if (this.xlink == null || !permissions.isLoggedIn()) return false;
    URI u = this.uri != null ? this.uri : Checks.uri(db, this.url);
    boolean author = Checks.isAuthor(permissions, this.xlink) && !this.changeAuthor && !this.changeCreated;
    return Checks.anyGroup(db, permissions, Checks.groups(db, this.xlink, u),
        p -> p.getEditAllXLinks() || (author && p.getEditXLinks()));
  }

}
