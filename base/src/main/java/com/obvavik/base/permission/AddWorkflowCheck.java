package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes when the member may add a workflow to the URI in the group (managers, approvers and administrators).
 */
public final class AddWorkflowCheck implements PermissionCheck {

  private final @Nullable Group group;

  private final @Nullable URI uri;

  public AddWorkflowCheck(@Nullable Group group, @Nullable URI uri) {
    this.group = group;
    this.uri = uri;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    return Checks.inGroup(db, this.uri, this.group) && Checks.right(db, permissions, this.group, Permissions::getAddWorkflowXLinks);
  }

}
