/*
 * Dispatches change reports from a single shared instance to a static list of ChangesListener
 * objects that all threads share. Each public reporting method wraps its arguments in a Change
 * lambda and hands it to fire. fire resolves an optional batch name against the calling thread's
 * open batches and sends the change to each listener in registration order, synchronously.
 * startBatch and completeBatch keep a per-thread map of open batches with a nesting depth, so
 * listeners see one start and one completion for each outermost pair of calls on a thread. A
 * RuntimeException from one listener is logged and the next listener still runs; reporting methods
 * without a batch parameter always report with no batch.
 */
package com.obvavik.base.changes;

import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the changes made by generators and threads and hands them to the registered listeners
 * (update queue, index, webhooks).
 *
 * <p>Changes reported with the name of a batch started by the same thread are handed on with that
 * batch; the others with no batch.
 */
public final class ChangesManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ChangesManager.class);

  /**
   * The constructor is private, so this is the only instance, and the per-thread batch map it
   * holds is shared by all callers of getInstance.
   */
  private static final ChangesManager SINGLETON = new ChangesManager();

  /**
   * A copy-on-write list, so each loop over it works on a snapshot. A listener registered while a
   * change is being dispatched is not called for that change, and the loop cannot fail with a
   * ConcurrentModificationException.
   */
  private static final List<ChangesListener> LISTENERS = new CopyOnWriteArrayList<>();

  /**
   * The batches started by each thread, by name.
   */
  private final ThreadLocal<Map<String, ChangesBatch>> _batches = ThreadLocal.withInitial(HashMap::new);

  private ChangesManager() {
  }

  public static ChangesManager getInstance() {
    return SINGLETON;
  }

  /**
   * Adds a listener of all changes (once).
   */
  public static void registerListener(ChangesListener listener) {
    // Uses the listener's equals, so registering the same listener again keeps a single entry and
    // it is not notified twice.
    if (!LISTENERS.contains(listener)) LISTENERS.add(listener);
  }

  /**
   * A change handed to a listener.
   */
  private interface Change {
    /**
     * Binds one reported change to its arguments so that fire can replay it for each listener with
     * the resolved batch.
     */
    void send(ChangesListener listener, @Nullable ChangesBatch batch);
  }

  private void fire(@Nullable String batchName, Change change) {
    // Batches are per thread, so a name that this thread never started, or has already completed,
    // yields null and the change is delivered unbatched rather than rejected. For example, if
    // thread A starts "import" and thread B reports under "import", B's listeners get a null
    // batch.
    ChangesBatch batch = batchName == null ? null : this._batches.get().get(batchName);
    for (ChangesListener listener : LISTENERS) {
      try {
        // Each listener gets its own try block, so a failing index or webhook listener does not
        // keep the others from receiving the change; only RuntimeException is caught.
        change.send(listener, batch);
      } catch (RuntimeException ex) {
        LOGGER.error("Listener {} failed to process a change", listener.getClass().getName(), ex);
      }
    }
  }

  // Batches

  /**
   * Starts a batch; starting a batch already started by this thread nests within it.
   */
  public void startBatch(Database db, String name) {
    Map<String, ChangesBatch> batches = this._batches.get();
    ChangesBatch batch = batches.get(name);
    // A second start of an open name only increments depth and notifies no listener, so the
    // outermost start alone opens the batch.
    if (batch != null) {
      batch.depth++;
      return;
    }
    ChangesBatch created = new ChangesBatch(name);
    // The batch is stored before the listeners are told, so a change this thread reports under the
    // name from inside a listener's startBatch already carries the batch.
    batches.put(name, created);
    for (ChangesListener listener : LISTENERS) {
      try {
        listener.startBatch(db, created);
      } catch (RuntimeException ex) {
        LOGGER.error("Listener {} failed to start batch {}", listener.getClass().getName(), name, ex);
      }
    }
  }

  /**
   * Completes a batch started by this thread.
   */
  public void completeBatch(Database db, String name) {
    Map<String, ChangesBatch> batches = this._batches.get();
    ChangesBatch batch = batches.get(name);
    // An unknown name is ignored, and otherwise depth is decremented and the method returns while
    // it is still positive. For example, depth 2 becomes 1 and returns, and depth 1 becomes 0 and
    // proceeds. An extra complete after removal finds nothing and does nothing.
    if (batch == null || --batch.depth > 0) return;
    // Removing the batch before notifying means changes reported during or after completion arrive
    // with a null batch.
    batches.remove(name);
    for (ChangesListener listener : LISTENERS) {
      try {
        listener.completeBatch(db, batch);
      } catch (RuntimeException ex) {
        LOGGER.error("Listener {} failed to complete batch {}", listener.getClass().getName(), name, ex);
      }
    }
  }

  // Groups and projects

  public void createGroup(Database db, Group group) {
    // Delegates with a null batch name, which fire turns into a null batch.
    createGroup(db, null, group);
  }

  public void createGroup(Database db, @Nullable String batch, Group group) {
    fire(batch, (l, b) -> l.createGroup(db, b, group));
  }

  public void modifyGroup(Database db, Group group) {
    fire(null, (l, b) -> l.modifyGroup(db, b, group));
  }

  public void modifyGroupProperties(Database db, Group group) {
    fire(null, (l, b) -> l.modifyGroupProperties(db, b, group));
  }

  public void archiveGroup(Database db, Group group, String name) {
    fire(null, (l, b) -> l.archiveGroup(db, b, group, name));
  }

  public void renameGroup(Database db, Group group, String name) {
    fire(null, (l, b) -> l.renameGroup(db, b, group, name));
  }

  public void deleteGroup(Database db, Long groupid, String name) {
    fire(null, (l, b) -> l.deleteGroup(db, b, groupid, name));
  }

  public void createProject(Database db, @Nullable String batch, Group project) {
    fire(batch, (l, b) -> l.createProject(db, b, project));
  }

  public void modifyProject(Database db, Group project) {
    fire(null, (l, b) -> l.modifyProject(db, b, project));
  }

  public void archiveProject(Database db, Group project, String name) {
    fire(null, (l, b) -> l.archiveProject(db, b, project, name));
  }

  public void renameProject(Database db, Group project, String name) {
    fire(null, (l, b) -> l.renameProject(db, b, project, name));
  }

  public void deleteProject(Database db, Long projectid, String name) {
    fire(null, (l, b) -> l.deleteProject(db, b, projectid, name));
  }

  // Members and memberships

  public void createMember(Database db, Member member) {
    fire(null, (l, b) -> l.createMember(db, b, member));
  }

  public void modifyMember(Database db, Member member) {
    fire(null, (l, b) -> l.modifyMember(db, b, member));
  }

  public void deleteMember(Database db, Long memberid, String username, String email) {
    fire(null, (l, b) -> l.deleteMember(db, b, memberid, username, email));
  }

  public void createMembership(Database db, MemberForGroup membership) {
    createMembership(db, null, membership);
  }

  public void createMembership(Database db, @Nullable String batch, MemberForGroup membership) {
    fire(batch, (l, b) -> l.createMembership(db, b, membership));
  }

  public void modifyMembership(Database db, MemberForGroup membership) {
    fire(null, (l, b) -> l.modifyMembership(db, b, membership));
  }

  public void deleteMembership(Database db, Long membershipid, Group group) {
    fire(null, (l, b) -> l.deleteMembership(db, b, membershipid, group));
  }

  // Group folders

  public void createGroupfolder(Database db, GroupURI groupfolder, Collection<Group> groups) {
    fire(null, (l, b) -> l.createGroupfolder(db, b, groupfolder, groups));
  }

  public void modifyGroupfolder(Database db, GroupURI groupfolder, Collection<Group> groups) {
    modifyGroupfolder(db, null, groupfolder, groups);
  }

  public void modifyGroupfolder(Database db, @Nullable String batch, GroupURI groupfolder, Collection<Group> groups) {
    fire(batch, (l, b) -> l.modifyGroupfolder(db, b, groupfolder, groups));
  }

  public void deleteGroupfolder(Database db, Long guriid, String path, Collection<Group> groups) {
    fire(null, (l, b) -> l.deleteGroupfolder(db, b, guriid, path, groups));
  }

  // Versions, workflows and comments

  public void createVersion(Database db, URI uri, XLink version, Collection<Group> groups) {
    createVersion(db, null, uri, version, groups);
  }

  public void createVersion(Database db, @Nullable String batch, URI uri, XLink version, Collection<Group> groups) {
    fire(batch, (l, b) -> l.createVersion(db, b, uri, version, groups));
  }

  public void archiveVersion(Database db, URI uri, XLink version, Collection<Group> groups) {
    fire(null, (l, b) -> l.archiveVersion(db, b, uri, version, groups));
  }

  /**
   * A workflow was added to the URI: the workflow and the URI changed.
   */
  public void createWorkflow(Database db, URI uri, XLink workflow, Collection<Group> groups) {
    createWorkflow(db, null, uri, workflow, groups);
  }

  public void createWorkflow(Database db, @Nullable String batch, URI uri, XLink workflow, Collection<Group> groups) {
    fire(batch, (l, b) -> l.createWorkflow(db, b, workflow, groups));
  }

  public void deleteWorkflow(Database db, @Nullable String batch, Long workflowid, Collection<Group> groups) {
    fire(batch, (l, b) -> l.deleteWorkflow(db, b, workflowid, groups));
  }

  public void createComment(Database db, XLink comment, Collection<Group> groups) {
    fire(null, (l, b) -> l.createComment(db, b, comment, groups));
  }

  public void modifyComment(Database db, XLink comment, Collection<Group> groups) {
    fire(null, (l, b) -> l.modifyComment(db, b, comment, groups));
  }

  public void archiveComment(Database db, XLink comment, Collection<Group> groups) {
    fire(null, (l, b) -> l.archiveComment(db, b, comment, groups));
  }

  public void unarchiveComment(Database db, XLink comment, Collection<Group> groups) {
    fire(null, (l, b) -> l.unarchiveComment(db, b, comment, groups));
  }

  public void deleteComment(Database db, Long commentid, Collection<Group> groups) {
    fire(null, (l, b) -> l.deleteComment(db, b, commentid, groups));
  }

  // URIs

  public void createURI(Database db, URI uri, Collection<Group> groups) {
    createURI(db, null, uri, groups);
  }

  public void createURI(Database db, @Nullable String batch, URI uri, Collection<Group> groups) {
    fire(batch, (l, b) -> l.createURI(db, b, uri, groups));
  }

  public void modifyURI(Database db, URI uri, @Nullable Collection<Group> groups) {
    modifyURI(db, null, uri, groups);
  }

  /**
   * The URI changed for all its groups.
   */
  public void modifyURI(Database db, @Nullable String batch, URI uri) {
    // The cast selects the Collection overload, because a bare null would match both this overload
    // and the single Group overload; the null then means all the URI's groups.
    modifyURI(db, batch, uri, (Collection<Group>) null);
  }

  public void modifyURI(Database db, @Nullable String batch, URI uri, Group group) {
    modifyURI(db, batch, uri, Collections.singletonList(group));
  }

  /**
   * @param groups The groups the URI changed for, <code>null</code> for all its groups
   */
  public void modifyURI(Database db, @Nullable String batch, URI uri, @Nullable Collection<Group> groups) {
    // The groups are looked up once, before dispatch, so every listener receives the same
    // collection.
    Collection<Group> of = groups == null ? groupsOf(db, uri) : groups;
    fire(batch, (l, b) -> l.modifyURI(db, b, uri, of));
  }

  public void archiveURI(Database db, URI uri, Collection<Group> groups) {
    archiveURI(db, null, uri, groups);
  }

  public void archiveURI(Database db, @Nullable String batch, URI uri, Collection<Group> groups) {
    fire(batch, (l, b) -> l.archiveURI(db, b, uri, groups));
  }

  /**
   * The URI (document or folder) was deleted.
   */
  public void deleteURI(Database db, @Nullable String batch, URI uri, Collection<Group> groups) {
    // Listeners have no deleteURI callback: the URI becomes a folder or a document deletion,
    // depending on URIRule.isFolder, and its id, docid and path are passed on in place of the URI.
    if (URIRule.isFolder(uri)) deleteFolder(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), groups);
    else deleteDocument(db, batch, uri.getId(), uri.getDocID(), uri.getPath(), groups);
  }

  public void deleteDocument(Database db, @Nullable String batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    fire(batch, (l, b) -> l.deleteDocument(db, b, uriid, docid, path, groups));
  }

  public void deleteFolder(Database db, @Nullable String batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    fire(batch, (l, b) -> l.deleteFolder(db, b, uriid, docid, path, groups));
  }

  /**
   * Unlike the document and folder deletions, URL deletion is always reported with no batch.
   */
  public void deleteURL(Database db, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    fire(null, (l, b) -> l.deleteURL(db, b, uriid, docid, path, groups));
  }

  // Publications

  public void createPublication(Database db, Publication pub, Collection<URI> added) {
    fire(null, (l, b) -> l.createPublication(db, b, pub, added));
  }

  /**
   * The documents of the publication changed.
   */
  public void modifyPublication(Database db, Publication pub, Collection<URI> added, Collection<URI> modified,
      Collection<URI> removed, Collection<Long> deletedUriids) {
    fire(null, (l, b) -> l.modifyPublication(db, b, pub, added, modified, removed, deletedUriids));
  }

  public void deletePublication(Database db, Publication pub, Collection<URI> removed) {
    fire(null, (l, b) -> l.deletePublication(db, b, pub, removed));
  }

  private static Collection<Group> groupsOf(Database db, URI uri) {
    try {
      return DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load the groups of URI {}", uri.getId(), ex);
      return Collections.emptyList();
    }
  }

}
