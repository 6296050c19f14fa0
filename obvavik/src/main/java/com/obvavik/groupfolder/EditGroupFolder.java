/*
 * Updates which groups a group folder is shared with, and with what edit rights, when the
 * requesting group owns it. process checks the folder id and the groups and editgroups lists, then
 * compares them with the folder's current groups. From that it flips edit flags on groups that
 * stay, links new groups and unlinks dropped ones, but never unlinks the owner or the public group
 * through these lists. The public parameter separately toggles membership in the public group.
 * After committing, it starts a background sharing thread if links were added or removed, records
 * change events for the folder and each of its URIs, and writes the folder with its sharing
 * details.
 */
package com.obvavik.groupfolder;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.thread.ApplySharingThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

@Requires(database = true, member = true, group = true, parameters = { "id" })
@Output(types = { OutputType.XML, OutputType.JSON})
public final class EditGroupFolder implements Generator, SingleCheck {

  // Name of the group controlled by the public parameter; the groups comparison never unlinks it.
  private static final String PUBLIC_GROUP = "public";

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    Long id = req.getParameter("id", -1L);
    String publicString = req.getParameter(StandardParameters.public_);
    String groups = req.getParameter(StandardParameters.groups);
    String editgroups = req.getParameter(StandardParameters.editgroups);
    // Check parameters
    GroupURI guri = DatabaseQuery.getGroupURIById(db, id);
    if (guri == null) {
      res.setError(GeneratorStatus.NOT_FOUND, GroupFolderErrorID.INVALID_ID);
      return;
    }
    // Projects are rejected before any sharing change, with the group name in the message.
    if (GroupRule.isProject(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_GROUP, group.getName()+" is a project");
      return;
    }
    // The owner is the folder's default group; changes are made only when it equals the requesting
    // group.
    Group owner = GroupURIRule.getDefaultGroup(db, guri);
    Collection<Group> grpc = GroupFolders.checkGroups(res, db, groups, owner, null, false);
    // if grpc is null, there is an error
    if (grpc == null) {
      return;
    }
    // Both lists are validated before anything changes, so a bad editgroups value leaves the
    // folder as it was.
    Collection<Group> editgrpc = GroupFolders.checkGroups(res, db, editgroups, owner, null, false);
    // if editgrpc is null, there is an error
    if (editgrpc == null) {
      return;
    }
    // If owned, then modify the sharing of the group folder
    if (owner != null && owner.equals(group)) {
      ChangesManager changes = ChangesManager.getInstance();
      // Add, remove and update the sharing of the group folder
      Group pgroup = DatabaseQuery.getGroupByName(db, PUBLIC_GROUP);
      // These start empty so that, when neither groups nor editgroups is given, the thread check
      // and the oldgrpc check below see no change.
      Collection<Group> newgrpc = new ArrayList<>();
      Collection<Group> neweditgrpc = new ArrayList<>();
      Collection<Group> oldgrpc = new ArrayList<>();
      // Current groups of the folder, the baseline for every comparison below.
      Collection<Group> cur_groups = guri.getGroupsCol();
      if (groups != null || editgroups != null) {
        // removeAll returns true when any group is in both lists, which is rejected; when it
        // returns false grpc is unchanged, so the later comparisons see the full list. Example:
        // groups {a, b} with editgroups {b} gives GROUP_IN_GROUPS_AND_EDITGROUPS.
        if (grpc.removeAll(editgrpc)) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.GROUP_IN_GROUPS_AND_EDITGROUPS);
          return;
        }
        // Groups in the cur_groups and grpc
        Collection<Group> existgrpc = new ArrayList<>(cur_groups);
        // Groups already linked and listed in groups keep their link but lose edit rights.
        existgrpc.retainAll(grpc);
        for (Group grp : existgrpc) {
          GroupURIForGroup gurifg = DatabaseQuery.getGroupURIForGroupByGroupURI(db, guri, grp);
          if (gurifg != null) {
            gurifg.setEditURIs(false);
          }
        }
        // Groups in the cur_groups and editgrpc
        Collection<Group> existeditgrpc = new ArrayList<>(cur_groups);
        // Groups already linked and listed in editgroups keep their link and gain edit rights.
        existeditgrpc.retainAll(editgrpc);
        for (Group grp : existeditgrpc) {
          GroupURIForGroup gurifg = DatabaseQuery.getGroupURIForGroupByGroupURI(db, guri, grp);
          if (gurifg != null) {
            gurifg.setEditURIs(true);
          }
        }
        // New groups in the grpc
        newgrpc = new ArrayList<>(grpc);
        // Only groups not yet linked are added, with the edit flag false; current {owner, a} with
        // groups {a, c} adds just c.
        newgrpc.removeAll(cur_groups);
        for (Group grp : newgrpc) {
          GroupURIRule.addGroupURIToGroup(grp, guri, false, db);
        }
        // New groups in the editgrpc
        neweditgrpc = new ArrayList<>(editgrpc);
        neweditgrpc.removeAll(cur_groups);
        for (Group grp : neweditgrpc) {
          GroupURIRule.addGroupURIToGroup(grp, guri, true, db);
        }
        // Remove groups which are not in grpc and editgrpc
        oldgrpc = new ArrayList<>(cur_groups);
        oldgrpc.removeAll(grpc);
        oldgrpc.removeAll(editgrpc);
        oldgrpc.remove(owner);
        // Do not remove from the public group
        oldgrpc.remove(pgroup);
        // delete the group URI from the rest of the groups
        for (Group grp : oldgrpc) {
          grp.removeGroupURIs(guri);
        }
      }
      // Update the public group
      if (publicString != null) {
        boolean cur_pub = GroupURIRule.belongsToGroup(guri, PUBLIC_GROUP);
        // Only the exact values "true" and "false" act, and only when they change the current
        // membership; any other value is ignored.
        if ("true".equals(publicString) && !cur_pub) {
          GroupURIRule.addGroupURIToGroup(pgroup, guri, false, db);
        } else if ("false".equals(publicString) && cur_pub) {
          pgroup.removeGroupURIs(guri);
        }
      }
      // Commits the membership edits and opens a new transaction before the thread is started and
      // the change records are made.
      req.getTransaction().commitAndStart();
      // Create a thread to handle the synchronization between groups
      ApplySharingThread thread = null;
      // A thread starts only when links were added or removed; edit-flag changes or a public
      // toggle alone start none, and the response then keeps its default status instead of
      // ACCEPTED.
      if (!newgrpc.isEmpty() || !neweditgrpc.isEmpty() || !oldgrpc.isEmpty()) {
        thread = ApplySharingThread.newInstance(req.getMember().getUsername(), req.getGroup());
        thread.setOwnedGuri(guri.getId());
        ProcessManager manager = ProcessManager.getInstance();
        manager.start(thread);
      }
      // Compute changes
      Collection<Group> added_groups = guri.getGroupsCol();
      added_groups.removeAll(cur_groups);
      Collection<Group> removed_groups = new ArrayList<>(cur_groups);
      removed_groups.removeAll(guri.getGroupsCol());
      // Nothing is recorded when membership is unchanged, as when only edit flags were flipped.
      if (!added_groups.isEmpty() || !removed_groups.isEmpty()) {
        String batch = "Unsharing group folder "+guri.getPath();
        changes.startBatch(db, batch);
        // Groups that kept the folder, plus the owner, get a modify record; the public group is
        // left out.
        Collection<Group> modified_groups = new ArrayList<>(cur_groups);
        modified_groups.retainAll(guri.getGroupsCol());
        modified_groups.remove(pgroup);
        // Change for owner
        if (!modified_groups.contains(owner)) {
          modified_groups.add(owner);
        }
        changes.modifyGroupfolder(db, guri, modified_groups);
        // Remove public group
        added_groups.remove(pgroup);
        removed_groups.remove(pgroup);
        // Create the group folder for new groups
        if (!added_groups.isEmpty()) {
          changes.createGroupfolder(db, guri, added_groups);
        }
        // Remove group folder for removed groups
        if (!removed_groups.isEmpty()) {
          changes.deleteGroupfolder(db, guri.getId(), guri.getPath(), removed_groups);
        }
        // Create/Delete the URIs in the group folder for the added/removed groups
        Collection<URI> uris = DatabaseQuery.getURIsByGroupURI(db, guri);
        // Each URI in the folder is created for every added group and deleted for every removed
        // group, as a folder or a document depending on URIRule.isFolder.
        for (URI uri : uris) {
          if (!added_groups.isEmpty()) {
            changes.createURI(db, batch, uri, added_groups);
          }
          if (URIRule.isFolder(uri)) {
            if (!removed_groups.isEmpty()) {
              changes.deleteFolder(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), removed_groups);
            }
          } else {
            if (!removed_groups.isEmpty()) {
              changes.deleteDocument(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), removed_groups);
            }
          }
        }
        // The batch is completed under the same name it was started with.
        changes.completeBatch(db, batch);
      } 
      if (!oldgrpc.isEmpty()) {
      }
      // The folder and its sharing details go inside a groupfolder-modification object; when a
      // thread was started it is written too and the status becomes ACCEPTED.
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("groupfolder-modification");
      out.writeGroupFolder(guri, false, db);
      UserDetails userdetails = new UserDetailsManager().get(db, req.getMember().getId());
      out.writeGroupFolderSharingDetails(guri, userdetails, db);
      out.endObject();
      if (thread != null) {  
        out.write(thread);
        res.setStatus(GeneratorStatus.ACCEPTED);
      }
      out.endObject();
    } else {
      // A group that does not own the folder gets BAD_REQUEST naming the requesting group, and
      // nothing is changed.
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.GROUP_FOLDER_NOT_OWNED, "Group folder not owned by group "+group.getName());
    }
  }

}
