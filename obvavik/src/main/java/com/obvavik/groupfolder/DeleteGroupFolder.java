/*
 * Lets a system administrator unshare a folder, chosen by numeric id, from the groups named in
 * "groups". It finds the folder's default owning group and validates the list through
 * GroupFolders.checkGroups. Processing continues only if the request's group is the owner or is
 * exactly the one group named. After the links are removed and committed, an ApplySharingThread is
 * started for the owner, and a change batch records the folder and every URI under it as deleted
 * for those groups. The folder and its remaining sharing details are then written.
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
import com.obvavik.db.model.URI;
import com.obvavik.thread.ApplySharingThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

@Requires(database=true, member=true, group=true, parameters = { "id", "groups" })
@Output(types = { OutputType.XML, OutputType.JSON })
public final class DeleteGroupFolder implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException,
      IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    // The id defaults to -1 when the parameter is absent.
    Long id = req.getParameter("id", -1L);
    String tgroups = req.getParameter(StandardParameters.groups);
    GroupURI guri = DatabaseQuery.getGroupURIById(db, id);
    if (guri == null) {
      res.setError(GeneratorStatus.NOT_FOUND, GroupFolderErrorID.INVALID_ID);
      return;
    }
    Collection<Group> cur_groups = guri.getGroupsCol();
    Group owner = GroupURIRule.getDefaultGroup(db, guri);
    // Validation is against the owner and the current groups. Unlike CreateGroupFolder, the last
    // argument here is true.
    Collection<Group> grpc = GroupFolders.checkGroups(res, db, tgroups, owner, cur_groups, true);
    if (grpc == null)
      return;
    // The names are compared as exact strings. A non-owner group "beta" passes only with
    // groups="beta", so it can unshare only itself.
    if (!group.equals(owner) && !tgroups.equals(group.getName())) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.GROUP_FOLDER_NOT_OWNED,
          "Group folder not owned by or shared to group " + group.getName());
      return;
    }
    // Each validated group loses its link to the folder. The folder record itself is not deleted.
    for (Group grp : grpc) {
      grp.removeGroupURIs(guri);
    }
    req.getTransaction().commitAndStart();

    ApplySharingThread thread = null;
    // The thread needs a known owner. When checkGroups returns an empty list, nothing is started.
    if (owner != null && !grpc.isEmpty()) {
      thread = ApplySharingThread.newInstance(req.getMember().getUsername(), owner);
      thread.setOwnedGuri(guri.getId());
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);
    }

    if (!grpc.isEmpty()) {
      ChangesManager changes = ChangesManager.getInstance();
      String batch = "Unsharing group folder " + guri.getPath();
      changes.startBatch(db, batch);
      Collection<Group> modified = new ArrayList<Group>();
      // The modified set is the groups now linked to the folder, plus the owner if it is not among
      // them.
      modified.addAll(guri.getGroupsCol());
      if (!modified.contains(owner))
        modified.add(owner);
      changes.modifyGroupfolder(db, batch, guri, modified);
      changes.deleteGroupfolder(db, guri.getId(), guri.getPath(), grpc);

      Collection<URI> uris = DatabaseQuery.getURIsByGroupURI(db, guri);
      // Each URI under the folder is recorded as deleted for the removed groups, as a folder or as
      // a document depending on URIRule.isFolder.
      for (URI uri : uris) {
        if (URIRule.isFolder(uri)) {
          changes.deleteFolder(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), grpc);
        } else {
          changes.deleteDocument(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), grpc);
        }
      }

      changes.completeBatch(db, batch);
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("groupfolder-delete");
    out.writeGroupFolder(guri, false, db);
    UserDetails userdetails = new UserDetailsManager().get(db, req.getMember().getId());
    out.writeGroupFolderSharingDetails(guri, userdetails, db);
    out.endObject();
    // ACCEPTED is set only when a sharing thread was started, and the thread is written into the
    // response.
    if (thread != null) {
      out.write(thread);
      res.setStatus(GeneratorStatus.ACCEPTED);
    }
    out.endObject();
  }

}
