/*
 * Receives database change notifications and turns each one into index work on the IndexMaster. A
 * change that arrives inside a batch opened by startBatch is queued on that batch's BatchIndexJob
 * in _batches. That job runs only when completeBatch removes it. A change with no open batch goes
 * straight to the master, or is wrapped in a one-off job that is completed at once. Group and
 * project events act on whole indexes and ignore the batch, while publication events reindex each
 * affected URI together with its comments and workflows.
 */
package com.obvavik.search.flint;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesListener;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to changes in the database and applies changes to the index.
 *
 */
public class IndexChangesListener implements ChangesListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(IndexChangesListener.class);

  /**
   * Open batch jobs keyed by the change batch; an entry lives from startBatch until completeBatch
   * removes it, so every change reported in between builds up on one job.
   */
  private final Map<ChangesBatch, BatchIndexJob> _batches = new HashMap<ChangesBatch, BatchIndexJob>();

  private final IndexMaster _master;

  public IndexChangesListener(IndexMaster master) {
    this._master = master;
  }

  /**
   * Returns null for a null batch or one never started, which makes each caller take its unbatched
   * path.
   */
  private BatchIndexJob batch(ChangesBatch batch) {
    return batch == null? null : this._batches.get(batch);
  }

  @Override
  public void startBatch(Database db, ChangesBatch batch) {
    // Starting the same batch twice replaces the earlier job, dropping any changes it had queued.
    this._batches.put(batch, new BatchIndexJob(batch.getBatchName()));
  }

  @Override
  public void completeBatch(Database db, ChangesBatch changesBatch) {
    // Removing before completing means a batch completes at most once; a completeBatch with no
    // matching startBatch does nothing.
    BatchIndexJob batch = this._batches.remove(changesBatch);
    if (batch != null) {
      batch.complete(db);
    }
  }

  @Override
  public void deleteGroup(Database db, ChangesBatch batch, Long groupid, String name) {
    // Group and project events act on whole indexes by ID and apply at once, even when a batch is
    // open.
    this._master.removeIndex(groupid);
  }

  @Override
  public void createGroup(Database db, ChangesBatch batch, Group group) {
    // The returned index is not used here.
    this._master.getIndex(db, group);
  }

  @Override
  public void modifyGroup(Database db, ChangesBatch batch, Group group) {
    // nop
  }

  @Override
  public void modifyGroupProperties(Database db, ChangesBatch batch, Group group) {
    this._master.reloadGroupProperties(group, db);
  }

  @Override
  public void archiveGroup(Database db, ChangesBatch batch, Group group, String name) {
    this._master.clearIndex(group.getId(), name, new PSRequester("Archiving group "+name));
  }

  @Override
  public void renameGroup(Database db, ChangesBatch batch, Group group, String name) {
    this._master.updateIndex(group, db);
  }

  @Override
  public void createProject(Database db, ChangesBatch batch, Group project) {
    // nop
  }

  @Override
  public void deleteProject(Database db, ChangesBatch batch, Long projectid, String name) {
    this._master.removeIndex(projectid);
  }

  @Override
  public void modifyProject(Database db, ChangesBatch batch, Group project) {
    // nop
  }

  @Override
  public void archiveProject(Database db, ChangesBatch batch, Group project, String name) {
    // Archiving a project removes its index, whereas archiveGroup only clears the group's index.
    this._master.removeIndex(project.getId());
  }

  @Override
  public void renameProject(Database db, ChangesBatch batch, Group project, String name) {
    // nop
  }

  @Override
  public void createVersion(Database db, ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      // The URI is indexed twice, once as the current document and once for this version's ID;
      // each call takes a fresh iterator because an iterator can be walked only once.
      b.index(db, uri, groups.iterator());
      b.index(db, uri, version.getId(), groups.iterator());
    } else {
      // With no open batch, a one-off job holds both entries and is completed straight away, so
      // they are processed together.
      b = new BatchIndexJob("Adding version on document "+uri.getDecodedPath());
      b.index(db, uri, groups.iterator());
      b.index(db, uri, version.getId(), groups.iterator());
      b.complete(db);
    }
  }

  @Override
  public void archiveVersion(Database db, ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      // Archiving a version reindexes the same two entries as createVersion rather than deleting
      // them.
      b.index(db, uri, groups.iterator());
      b.index(db, uri, version.getId(), groups.iterator());
    } else {
      b = new BatchIndexJob("Archiving version on document "+uri.getDecodedPath());
      b.index(db, uri, groups.iterator());
      b.index(db, uri, version.getId(), groups.iterator());
      b.complete(db);
    }
  }

  @Override
  public void createWorkflow(Database db, ChangesBatch batch, XLink workflow, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      b.index(db, workflow, groups.iterator());
    } else {
      // Outside a batch the workflow is indexed through indexUrgent, with a requester describing
      // the change.
      this._master.indexUrgent(db, workflow, groups.iterator(), new PSRequester("Creating workflow "+workflow.getId()));
    }
  }

  @Override
  public void deleteWorkflow(Database db, ChangesBatch batch, Long workflow, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      // The delete flag builds an ID with a "true-" prefix, e.g. workflow 42 gives "true-42",
      // which PSContentFetcher reads as a deletion and turns into task content.
      b.delete(db, IndexUtils.buildCommentContentID(workflow, true), PSContentType.TASK, groups.iterator());
    } else {
      this._master.deleteUrgent(db, workflow, groups.iterator(), new PSRequester("Deleting workflow "+workflow));
    }
  }

  @Override
  public void createComment(Database db, ChangesBatch batch, XLink comment, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      b.index(db, comment, groups.iterator());
    } else {
      this._master.indexUrgent(db, comment, groups.iterator(), new PSRequester("Creating comment "+comment.getId()));
    }
  }

  @Override
  public void modifyComment(Database db, ChangesBatch batch, XLink comment, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      b.index(db, comment, groups.iterator());
    } else {
      this._master.indexUrgent(db, comment, groups.iterator(), new PSRequester("Editing comment "+comment.getId()));
    }
  }

  @Override
  public void archiveComment(Database db, ChangesBatch batch, XLink comment, Collection<Group> groups) {
    // TODO Check if batched
    this._master.indexUrgent(db, comment, groups.iterator(), new PSRequester("Archiving comment "+comment.getId()));
  }

  @Override
  public void unarchiveComment(Database db, ChangesBatch batch, XLink comment, Collection<Group> groups) {
    // TODO Check if batched
    this._master.indexUrgent(db, comment, groups.iterator(), new PSRequester("Unarchiving comment "+comment.getId()));
  }

  @Override
  public void deleteComment(Database db, ChangesBatch batch, Long commentid, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      // Same ID scheme as workflows but typed COMMENT, e.g. comment 9 gives "true-9".
      b.delete(db, IndexUtils.buildCommentContentID(commentid, true), PSContentType.COMMENT, groups.iterator());
    } else {
      this._master.deleteUrgent(db, commentid, groups.iterator(), new PSRequester("Deleting comment "+commentid));
    }
  }

  @Override
  public void taskUpdated(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      // A task update is queued as a deletion of the root XLink's entry, typed COMMENT, or sent to
      // deleteUrgent when there is no batch.
      b.delete(db, IndexUtils.buildCommentContentID(rootxlinkid, true), PSContentType.COMMENT, groups.iterator());
    } else {
      this._master.deleteUrgent(db, rootxlinkid, groups.iterator(), new PSRequester("Deleting task "+rootxlinkid));
    }
  }

  @Override
  public void createURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      b.index(db, uri, groups.iterator());
    } else if (URIs.isExternal(uri)) {
      if (URIs.canBeIndexedAsURL(uri)) {
        // The archived flag is false on creation; modifyURI passes the URI's own state and
        // archiveURI passes true.
        this._master.indexURL(uri.getId(), false, null, new PSRequester("Creating uri "+uri.getId()));
      }
    } else {
      this._master.indexUrgent(db, uri, groups.iterator(), new PSRequester("Creating uri "+uri.getId()));
    }
  }

  @Override
  public void modifyURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      b.index(db, uri, groups.iterator());
    } else if (URIs.isExternal(uri)) {
      if (URIs.canBeIndexedAsURL(uri)) {
        this._master.indexURL(uri.getId(), uri.isArchived(), null, new PSRequester("Editing uri "+uri.getId()));
      }
    } else {
      this._master.indexUrgent(db, uri, groups.iterator(), new PSRequester("Editing uri "+uri.getId()));
    }
  }

  @Override
  public void archiveURI(Database db, ChangesBatch batch, URI uri, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      b.index(db, uri, groups.iterator());
    } else if (URIs.isExternal(uri)) {
      if (URIs.canBeIndexedAsURL(uri)) {
        this._master.indexURL(uri.getId(), true, null, new PSRequester("Archiving uri "+uri.getId()));
      }
    } else {
      this._master.indexUrgent(db, uri, groups.iterator(), new PSRequester("Archiving uri "+uri.getId()));
    }
  }

  @Override
  public void deleteDocument(Database db, ChangesBatch batch, Long uriid, String docid, String path,
      Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      // Document, folder and URL deletions share the URI ID form, e.g. URI 7 gives "true-7", and
      // differ only in content type.
      b.delete(db, IndexUtils.buildURIContentID(uriid, true), PSContentType.DOCUMENT, groups.iterator());
    } else {
      this._master.deleteDocument(db, uriid, groups.iterator(), new PSRequester("Deleting document "+uriid));
    }
  }

  @Override
  public void deleteFolder(Database db, ChangesBatch batch, Long uriid, String docid, String path, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      b.delete(db, IndexUtils.buildURIContentID(uriid, true), PSContentType.FOLDER, groups.iterator());
    } else {
      this._master.deleteFolder(db, uriid, groups.iterator(), new PSRequester("Deleting folder "+uriid));
    }
  }

  @Override
  public void deleteURL(Database db, ChangesBatch batch, Long uriid, String docid, String path, Collection<Group> groups) {
    BatchIndexJob b = batch(batch);
    if (b != null) {
      // URL deletions are queued with no groups.
      b.delete(db, IndexUtils.buildURIContentID(uriid, true), PSContentType.URL, Collections.emptyIterator());
    } else {
      // Outside a batch a deleted URL is reindexed as archived through indexURL rather than
      // deleted.
      this._master.indexURL(uriid, true, null, new PSRequester("Deleting URL "+uriid));
    }
  }

  @Override
  public void createPublication(Database db, ChangesBatch batch, Publication pub, Collection<URI> added) {
    BatchIndexJob b = batch(batch);
    // A failed query is logged and not rethrown; on the unbatched path the one-off job is then
    // never completed.
    try {
      if (b != null) {
        indexObjectsForURIs(db, b, added);
      } else {
        b = new BatchIndexJob("Creation of publication "+pub.getId());
        indexObjectsForURIs(db, b, added);
        b.complete(db);
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to index changes for publication "+pub.getId(), ex);
    }
  }

  @Override
  public void modifyPublication(Database db, ChangesBatch batch, Publication pub, Collection<URI> added,
      Collection<URI> modified, Collection<URI> removed, Collection<Long> deletedUriids) {

    // Added and removed URIs are merged, and the set keeps one copy of a URI listed in both, so it
    // is indexed once.
    Set<URI> uris = new HashSet<URI>();
    uris.addAll(added);
    uris.addAll(removed);

    BatchIndexJob b = batch(batch);
    try {
      if (b != null) {
        indexObjectsForURIs(db, b, uris);
      } else {
        b = new BatchIndexJob("Updates to publication "+pub.getId());
        indexObjectsForURIs(db, b, uris);
        b.complete(db);
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to index changes for publication "+pub.getId(), ex);
    }
  }

  @Override
  public void deletePublication(Database db, ChangesBatch batch, Publication pub, Collection<URI> removed) {
    BatchIndexJob b = batch(batch);
    try {
      if (b != null) {
        indexObjectsForURIs(db, b, removed);
      } else {
        b = new BatchIndexJob("Deletion of publication "+pub.getId());
        indexObjectsForURIs(db, b, removed);
        b.complete(db);
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to index changes for publication "+pub.getId(), ex);
    }
  }

  /**
   * For each URI, looks up its groups, indexes the URI, then indexes each comment found for those
   * groups and each root workflow on the URI, each under the groups read from the XLink itself. A
   * query failure stops the loop, leaving the URIs already handled queued on the job.
   */
  private void indexObjectsForURIs(Database db, BatchIndexJob b, Collection<URI> uris) throws QueryFailedException {
    for (URI uri : uris) {
      Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      b.index(db, uri, groups.iterator());

      List<XLink> xlinks = DatabaseQuery.getCommentsByURIGroups(db, 1, -1,
          GroupRule.getGroupNames(groups), uri.getId());

      List<XLink> workflows = DatabaseQuery.getXLinksByURIRootWorkflowAllGroups(db, uri);

      // Workflows are appended to the list returned for comments, so one loop indexes both.
      xlinks.addAll(workflows);

      for (XLink xlink : xlinks) {
        Collection<Group> cgroups = XLinkRule.getGroups(xlink);
        b.index(db, xlink, cgroups.iterator());
      }
    }
  }

  private static class BatchId {
    private final String id;

    BatchId(String i) {
      this.id = i;
    }
  }

}
