/*
 * Deletes the request's group or project and reports it as a group-delete object. A project is
 * refused while any group whose name starts with the project name and a hyphen still exists. The
 * group's content, then its group-for-xlink rows, then the group row itself are removed. The
 * authenticated member's cached user details are then dropped, the transaction is committed, and a
 * delete event is passed to the changes manager. The output object is built from the group as
 * loaded, before deletion, but is flushed only at the end.
 */
package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.DeleteGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Handles the deletion of a group.
 */
@Requires(database = true, group = true)
@Output(types = { OutputType.JSON, OutputType.XML })
@PublicAPI
public final class DeleteGroup implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The returned check is built on the request's group, while the annotation names the admin
    // system check as the content permission.
    return new DeleteGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws IOException, QueryFailedException, CommitTransactionException {
    Database db = req.getDatabase();
    Group grp = req.getGroup();
    if (GroupRule.isProject(grp)) {
      // For example, for a project named "acme", a group named "acme-docs" matches this query and
      // blocks the delete.
      Collection<Group> groups = DatabaseQuery.getGroupsByNameStartsWith(db, grp.getName()+"-");
      if (!groups.isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Project's groups must be deleted or archived before deleting the project.");
        return;
      }
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("group-delete");
    out.writeGroup(grp);
    out.endObject();
    // The ID and name are read before any delete, so the change events after the commit can still
    // name the group once its row is gone.
    Long grpid = grp.getId();
    String grpname = grp.getName();

    try {
      // Delete everything
      GroupRule.deleteGroup(db, grp);
      // Delete group-for-xlinks
      Iterator<GroupForXLink> gfxi = DatabaseQuery.getGroupForXLinksByGroup(db, grp).iterator();
      while(gfxi.hasNext()) {
        GroupForXLink gfx = gfxi.next();
        gfx.delete(db);
      }
      // Delete group itself
      grp.delete(db);
    } catch (DatabaseException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to delete the group from the database: "+e.getMessage());
      return;
    } catch (FoundationException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, GroupErrorID.FAILED_DELETE_GROUPURI, "Failed to delete group folder: "+e.getMessage());
      return;
    }

    // Update user cache
    Member mem = req.getAuthenticatedMember();
    UserDetailsManager user_manager = new UserDetailsManager();
    user_manager.remove(mem.getId());

    // The commit comes before the change events, so events are sent only for a delete that was
    // committed.
    req.getTransaction().commit();

    if (GroupRule.isProject(grp)) {
      ChangesManager.getInstance().deleteProject(db, grpid, grpname);
    } else {
      ChangesManager.getInstance().deleteGroup(db, grpid, grpname);
    }

    out.flush();

  }
}
