/*
 * Lets a system administrator create or extend a folder under a non-project group's default folder
 * and share it with read groups, edit groups and optionally the "public" group. The requested path
 * is normalised to a wildcard form, joined to the default folder's scheme, host and port, and must
 * fall inside the default folder's path. An existing record for that URL is reused; otherwise a
 * new one is inserted. After the transaction is committed, an ApplySharingThread is started when
 * any read or edit groups were given, the change is recorded through ChangesManager, and the
 * folder with its sharing details is written. Every validation failure returns before the database
 * is changed.
 */
package com.obvavik.groupfolder;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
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
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;
import com.obvavik.thread.ApplySharingThread;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

@Requires(member=true, group=true, database=true, parameters = { "path" })
@Output(types = { OutputType.XML, OutputType.JSON })
public final class CreateGroupFolder implements Generator, SingleCheck {

  // Name used both to load the public group and to test whether the folder already belongs to it.
  private static final String PUBLIC_GROUP = "public";

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    // The path is lowercased before it is matched, so mixed-case requests resolve to the same
    // record.
    String path = req.getParameter(StandardParameters.path).toLowerCase();
    String pub = req.getParameter(StandardParameters.public_);
    String groups = req.getParameter(StandardParameters.groups);
    String editgroups = req.getParameter(StandardParameters.editgroups);
    // Folders can only be created for plain groups. A project is rejected here, before its default
    // folder is looked up.
    if (GroupRule.isProject(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_GROUP, group.getName() + " is a project");
      return;
    }
    GroupURI dguri = GroupURIRule.getDefaultGroupURI(group);
    if (dguri == null) {
      res.setError(GeneratorStatus.SERVER_ERROR, GroupFolderErrorID.DEFAULT_GROUP_FOLDER_MISSING,
          "There is no default group folder for the group " + group.getName());
      return;
    }
    Host host = dguri.getHost();
    if (path.endsWith("/")) {
      path = path + '*';
    } else if (!path.endsWith("/*")) {
      path = path + "/*";
    }
    URL url;
    try {
      // The path is appended right after the port, so it is always resolved on the default
      // folder's host and port, whatever host the caller intended.
      url = RuleUtils.URLEncodeNormalize(dguri.getScheme() + "://" + host.getName() + ":" + dguri.getPort() + path);
    } catch (MalformedURLException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_PATH,
          "Invalid path " + path + ": " + ex.getMessage());
      return;
    }
    if (!url.getFile().startsWith(dguri.getPath().substring(0, dguri.getPath().length() - 1))) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.PATH_NOT_IN_GROUP,
          "Group folder path " + url.getFile() + " not in group " + group.getName());
      return;
    }

    // The current groups of an existing record are passed to checkGroups so the requested lists
    // are checked against what is already shared. A null result stops processing without setting
    // any further error here.
    GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, url.getProtocol(), url.getHost(), url.getPort(),
        url.getFile());
    Collection<Group> cur_groups = guri != null ? guri.getGroupsCol() : null;
    Collection<Group> grpc = GroupFolders.checkGroups(res, db, groups, group, cur_groups, false);
    if (grpc == null)
      return;
    Collection<Group> editgrpc = GroupFolders.checkGroups(res, db, editgroups, group, cur_groups, false);
    if (editgrpc == null)
      return;

    // At least one of the three is needed. The mere presence of "public" counts, even when its
    // value is "false".
    if (grpc.isEmpty() && editgrpc.isEmpty() && pub == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.PUBLIC_OR_GROUPS_REQUIRED);
      return;
    }

    // removeAll changes grpc only when the two lists overlap, and then the request is rejected
    // anyway. When they don't overlap, grpc is left intact for the steps below.
    if (grpc.removeAll(editgrpc)) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.GROUP_IN_GROUPS_AND_EDITGROUPS);
      return;
    }
    // A record is created only when none exists for this scheme, host, port and path. updateURIs
    // runs on it before it is inserted.
    if (guri == null) {
      guri = GroupURI.create(db);
      guri.setScheme(url.getProtocol());
      guri.setHost(host);
      guri.setPath(url.getFile());
      guri.setPort(url.getPort());
      GroupURIRule.updateURIs(db, guri);
      guri = guri.insert(db);
    }
    for (Group grp : grpc) {
      GroupURIRule.addGroupURIToGroup(grp, guri, false, db);
    }
    for (Group grp : editgrpc) {
      GroupURIRule.addGroupURIToGroup(grp, guri, true, db);
    }
    // Folder URIs are gathered before the commit and used later for the change batch.
    Collection<URI> furis = GroupURIRule.checkForFolderURIs(guri, db);
    if (pub != null) {
      Group pgroup = DatabaseQuery.getGroupByName(db, PUBLIC_GROUP);
      boolean cur_pub = GroupURIRule.belongsToGroup(guri, PUBLIC_GROUP);
      // "true" adds the public group only when it is missing, and "false" removes it only when it
      // is present. Any other value changes nothing.
      if ("true".equals(pub) && !cur_pub) {
        GroupURIRule.addGroupURIToGroup(pgroup, guri, false, db);
      } else if ("false".equals(pub) && cur_pub) {
        pgroup.removeGroupURIs(guri);
      }
    }

    // Commits the sharing changes and opens a new transaction before the thread is started and the
    // changes are recorded.
    req.getTransaction().commitAndStart();

    ApplySharingThread thread = null;
    // A request that only sets "public" starts no thread, so its response keeps the default
    // status.
    if (!grpc.isEmpty() || !editgrpc.isEmpty()) {
      thread = ApplySharingThread.newInstance(req.getMember().getUsername(), req.getGroup());
      thread.setOwnedGuri(guri.getId());
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);
    }

    ChangesManager changes = ChangesManager.getInstance();
    // The list holds edit groups, then read groups, then the owning group. Duplicates are not
    // removed.
    Collection<Group> allgroups = new ArrayList<Group>();
    allgroups.addAll(editgrpc);
    allgroups.addAll(grpc);
    allgroups.add(group);
    changes.createGroupfolder(db, guri, allgroups);

    // One batch records each folder URI found, with all the groups it currently belongs to.
    if (!furis.isEmpty()) {
      String batch = "Sharing group folder " + guri.getPath();
      changes.startBatch(db, batch);
      for (URI uri : furis) {
        changes.createURI(db, batch, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
      }
      changes.completeBatch(db, batch);
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("groupfolder-creation");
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
