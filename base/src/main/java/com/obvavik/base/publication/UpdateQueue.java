/*
 * Collects the ids of documents whose publications must be rebuilt: the change callbacks put ids
 * in and a worker takes them out with poll. Document create, modify, archive and delete events
 * queue the document's id, and publication create and modify events queue the publication's root
 * document id. Deleting a publication queues nothing and only drops the publication manager's
 * cached table of contents and update state for it. The other events are ignored. The one shared
 * instance comes from singleton(), so every listener registration and the worker see the same
 * queue.
 */
package com.obvavik.base.publication;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesListener;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The documents whose publications must be updated: it listens to the changes of documents and
 * publications; the {@link UpdateThread} takes them in turn.
 */
public final class UpdateQueue implements ChangesListener {

  /**
   * Created eagerly when the class loads, so singleton() never returns null and needs no locking.
   */
  private static final UpdateQueue SINGLETON = new UpdateQueue();

  /**
   * Unbounded FIFO queue, so add never blocks the thread that delivers a change.
   */
  private final BlockingQueue<Long> uris = new LinkedBlockingQueue<>();

  private UpdateQueue() {
  }

  public static UpdateQueue singleton() {
    return SINGLETON;
  }

  /**
   * Queues a document (once until it is taken).
   */
  synchronized void add(Long uriid) {
    // contains scans the whole queue, and synchronized makes the check and the insertion atomic
    // against other adds, so an id waits at most once. For example, adding 5, 5 and 7 leaves [5,
    // 7]. Once poll has taken an id, it can be queued again, so a change made during an update
    // causes another pass later.
    if (!this.uris.contains(uriid)) this.uris.add(uriid);
  }

  /**
   * @return the next document, <code>null</code> if there is none within the time
   */
  @Nullable Long poll(long timeout, TimeUnit unit) throws InterruptedException {
    // Waits up to the timeout and returns null if nothing arrives. With a timeout of zero it
    // returns at once, which UpdateThread uses to drain what is already waiting.
    return this.uris.poll(timeout, unit);
  }

  // Documents ------------------------------------------------------------------------------------

  @Override
  public void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    // The document itself is queued. The worker looks up both a publication rooted at it and the
    // publications that contain it.
    add(uri.getId());
  }

  @Override
  public void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    add(uri.getId());
  }

  @Override
  public void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    add(uri.getId());
  }

  @Override
  public void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid, String docid, String path, Collection<Group> groups) {
    // There is no URI object for a deleted document, so the id passed in is queued directly.
    add(uriid);
  }

  // Publications ---------------------------------------------------------------------------------

  @Override
  public void createPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added) {
    // The root document's id is queued, and the worker finds the publication again through that
    // root.
    add(pub.getRootURIId());
  }

  @Override
  public void modifyPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added,
      Collection<URI> modified, Collection<URI> removed, Collection<Long> deletedUriids) {
    // The added, modified and removed lists are not used here, because the worker computes the
    // differences again from the rebuilt table of contents.
    add(pub.getRootURIId());
  }

  @Override
  public void deletePublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> removed) {
    // Clears the caches directly instead of queueing, since nothing remains to rebuild.
    PublicationManager.singleton().clearCachedTOC(pub);
    PublicationManager.singleton().clearCachedUpdate(pub);
  }

  // Changes that do not touch publications --------------------------------------------------------

  @Override
  public void deleteGroup(Database db, @Nullable ChangesBatch batch, Long groupid, String name) {
  }

  /**
   * Group, project, version, workflow, comment and task events leave the queue unchanged.
   */
  @Override
  public void createGroup(Database db, @Nullable ChangesBatch batch, Group group) {
  }

  @Override
  public void modifyGroup(Database db, @Nullable ChangesBatch batch, Group group) {
  }

  @Override
  public void modifyGroupProperties(Database db, @Nullable ChangesBatch batch, Group group) {
  }

  @Override
  public void archiveGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {
  }

  @Override
  public void renameGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {
  }

  @Override
  public void createProject(Database db, @Nullable ChangesBatch batch, Group project) {
  }

  @Override
  public void deleteProject(Database db, @Nullable ChangesBatch batch, Long projectid, String name) {
  }

  @Override
  public void modifyProject(Database db, @Nullable ChangesBatch batch, Group project) {
  }

  @Override
  public void archiveProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {
  }

  @Override
  public void renameProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {
  }

  @Override
  public void createVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
  }

  @Override
  public void archiveVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
  }

  @Override
  public void createWorkflow(Database db, @Nullable ChangesBatch batch, XLink workflow, Collection<Group> groups) {
  }

  @Override
  public void deleteWorkflow(Database db, @Nullable ChangesBatch batch, Long workflow, Collection<Group> groups) {
  }

  @Override
  public void createComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
  }

  @Override
  public void modifyComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
  }

  @Override
  public void archiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
  }

  @Override
  public void unarchiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
  }

  @Override
  public void deleteComment(Database db, @Nullable ChangesBatch batch, Long commentid, Collection<Group> groups) {
  }

  @Override
  public void taskUpdated(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups) {
  }

  /**
   * Unlike deleteDocument, folder and URL deletions queue nothing.
   */
  @Override
  public void deleteFolder(Database db, @Nullable ChangesBatch batch, Long uriid, String docid, String path, Collection<Group> groups) {
  }

  @Override
  public void deleteURL(Database db, @Nullable ChangesBatch batch, Long uriid, String docid, String path, Collection<Group> groups) {
  }

}
