package com.obvavik.search.flint;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.obvavik.flint.indexing.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for batch indexing documents and URLs.
 *
 * <p>Basically, indexing a document calls {@link #index}, {@link #index(Database, URI, Long, Iterator)} or
 * {@link #delete(Database, URI, Iterator)} methods to add the last document and index the previously added document,
 * then the previously added document will be indexed as well as one task in a batch.
 *
 */
public final class BatchIndexJob {

  /**
   * To log messages on crawling results per URI.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(BatchIndexJob.class);

  /**
   * The requester shared by all batches of this job.
   */
  private final PSRequester _requester;

  /**
   * The indexing job stuff
   */
  private final Map<Group, GroupBatch> _batches = new HashMap<>();

  /**
   * URL indexer.
   */
  private final GroupBatch _urlBatch;

  /**
   * Constructor.
   */
  public BatchIndexJob(String name) {
    // One requester is shared by the URL batch and every group batch, so all batches of this job
    // carry the same process name.
    this._requester = new PSRequester(name);
    this._urlBatch = new GroupBatch(this._requester);
  }

  /**
   *
   * @param db    The database instance
   * @param uri   The URI
   * @param grps  Groups
   */
  public void index(Database db, URI uri, Iterator<Group> grps) {
    index(db, uri, null, grps);
  }

  /**
   *
   * @param db       The database instance
   * @param uri      The URI
   * @param version  The version timestamp; null for the non-versioned.
   *                 Indexing the directory should be skipped if it is just a version record.
   * @param grps     Groups
   */
  public void index(Database db, URI uri, Long version, Iterator<Group> grps) {
    // Folder versions are dropped before any batch is touched, so the pending entry of each batch
    // stays as it was.
    if (version != null && URIRule.isFolder(uri))
      return; // Do not keep track on any directory versions

    if (URIs.isExternal(uri)) {
      if (URIs.canBeIndexedAsURL(uri)){
        // The previous URL is flushed before it is replaced; skipping this call would overwrite it
        // and it would never be indexed.
        this._urlBatch.indexLastOne(db, null, false);
        this._urlBatch.setLastContent(uri, version, null, uri.isArchived());
      }
    }
    else {
      IndexMaster m = IndexMaster.getInstance();

      while (grps.hasNext()) {
        Group group = grps.next();
        // Groups that are not indexable get no batch, and their pending content is not flushed
        // here.
        if (!m.isIndexable(db, group)) continue;

        try {
          // Check whether this group/docs requires that versions should be indexed
          if (version != null && "false".equals(GroupProperties.get(db, group).getProperty("indexVersions", "false")))
            continue; // Do not index versions for this group
        } catch (QueryFailedException | IOException ex) {
          // A group whose properties cannot be loaded is skipped for this version only; later
          // calls try again.
          LOGGER.error("Failed to load group properties for {}, versions will not be indexed", group.getName(), ex);
          continue; // Do not keep indexing the version in case of an error
        }

        GroupBatch gbi = this._batches.get(group);
        if (gbi == null) {
          gbi = new GroupBatch(group, this._requester);
          this._batches.put(group, gbi);
        }
        // The flush happens even when the new URI is ignored below, so the batch can end up with
        // nothing pending.
        gbi.indexLastOne(db, group, false);
        // Skip URIs that should be ignored
        if (!IndexMaster.shouldIgnoreURI(uri.getPath()))
          gbi.setLastContent(uri, version, group, false);
      }
    }
  }

  /**
   *
   * @param db    The database instance
   * @param xl    The xlink
   * @param grps  Groups
   */
  public void index(Database db, XLink xl, Iterator<Group> grps) {
    IndexMaster m = IndexMaster.getInstance();

    while (grps.hasNext()) {
      Group group = grps.next();
      if (!m.isIndexable(db, group))
        continue;

      GroupBatch gbi = this._batches.get(group);
      if (gbi == null) {
        gbi = new GroupBatch(group, this._requester);
        this._batches.put(group, gbi);
      }
      // Each comment becomes the pending entry of every indexable group batch, once per group.
      gbi.indexLastOne(db, group, false);
      gbi.setLastContent(xl, false);
    }
  }

  /**
   *
   * @param db    The database instance
   * @param uri   The URI
   * @param grps  Groups
   */
  public void delete(Database db, URI uri, Iterator<Group> grps) {
    if (URIs.isExternal(uri)) {
      if (URIs.canBeIndexedAsURL(uri)){
        // A deleted URL is marked as archived so the URL indexer treats it as removed.
        this._urlBatch.indexLastOne(db, null, false);
        this._urlBatch.setLastContent(uri, null, null, true);
      }
    }
    else {
      IndexMaster m = IndexMaster.getInstance();

      while (grps.hasNext()) {
        Group group = grps.next();
        if (!m.isIndexable(db, group))
          continue;

        GroupBatch gbi = this._batches.get(group);
        if (gbi == null) {
          gbi = new GroupBatch(group, this._requester);
          this._batches.put(group, gbi);
        }
        gbi.indexLastOne(db, group, false);
        // Deletions carry the group, so parameters are built for them just as for updates.
        gbi.setLastContent(uri, null, group, true);
      }
    }
  }


  /**
   *
   * @param db         The database instance
   * @param contentID  The content ID
   * @param type       The content type
   * @param grps       Groups
   */
  public void delete(Database db, String contentID, PSContentType type, Iterator<Group> grps) {
    // URL deletions ignore the groups entirely and go only to the shared URL batch.
    if (type == PSContentType.URL) {
      this._urlBatch.indexLastOne(db, null, false);
      this._urlBatch.setLastContent(contentID, type);
    }
    else {
      IndexMaster m = IndexMaster.getInstance();

      while (grps.hasNext()) {
        Group group = grps.next();
        if (!m.isIndexable(db, group))
          continue;

        GroupBatch gbi = this._batches.get(group);
        if (gbi == null) {
          gbi = new GroupBatch(group, this._requester);
          this._batches.put(group, gbi);
        }
        gbi.indexLastOne(db, group, false);
        gbi.setLastContent(contentID, type);
      }
    }
  }

  /**
   * Indexes the last pending content of every batch and marks the batches as computed.
   */
  public void complete(Database db) {
    // Passing true marks each batch as computed after its last content is counted; content added
    // after this call is counted in a batch that has already been marked computed.
    for (Group group : this._batches.keySet()) {
      this._batches.get(group).indexLastOne(db, group, true);
    }
    // The URL batch gets no group, so its last job is launched with a null group.
    this._urlBatch.indexLastOne(db, null, true);
  }

  /**
   * Batch of contents for one group (or for URLs).
   */
  private static class GroupBatch {

    /**
     * The requester.
     */
    private final PSRequester _requester;

    /**
     * The indexing job stuff
     */
    private final IndexBatch _batch;

    // last one!
    private String lastContentID = null;
    /**
     * Only one pending content is held at a time; it is launched when the next one arrives or when
     * the job completes.
     */
    private PSContentType lastContentType = null;
    private Map<String, String> lastParameters = null;
    private boolean lastSlowLane = false;
    private boolean lastIsComment = false;

    public GroupBatch(Group group, PSRequester req) {
      // The batch name is built as id/name/process, for example 12/docs/job1 for group 12 named
      // docs and process job1.
      this._batch = new IndexBatch(group.getId() + "/" + group.getName() + "/" + req.process());
      this._requester = req;
    }

    public GroupBatch(PSRequester req) {
      // The URL batch uses the fixed prefix "urls/urls/" in the place of the group id and name.
      this._batch = new IndexBatch("urls/urls/" + req.process());
      this._requester = req;
    }

    public void indexLastOne(Database db, Group group, boolean last) {
      // last one?
      if (this.lastContentID == null) {
        if (last) {
          this._batch.setComputed();
        }
        return;
      }

      // A comment launches two jobs (comment and task), so the total is raised twice to match
      // them.
      if (this.lastIsComment) {
        this._batch.increaseTotal(); // required for tasks
      }

      this._batch.increaseTotal();

      // The batch is marked computed only after its total includes this last content.
      if (last) {
        this._batch.setComputed();
      }

      IndexMaster m = IndexMaster.getInstance();

      // launch it
      if (this.lastIsComment) {
        m.launchIndexJob(this.lastContentID, PSContentType.COMMENT, this._batch, group, db, null, this._requester, false, false);
        m.launchIndexJob(this.lastContentID, PSContentType.TASK, this._batch, group, db, null,     this._requester, false, false);
      }
      else if (this.lastContentType == PSContentType.URL) {
        // The content ID carries both the URI ID and the deletion flag, so no separate flag is
        // stored.
        m.indexURL(IndexUtils.getURIContentIDs(this.lastContentID)[0],
                   IndexUtils.isContentDeleted(this.lastContentID),
                   this._batch,
                   this._requester);
      }
      else {
        m.launchIndexJob(this.lastContentID, this.lastContentType, this._batch, group, db, this.lastParameters, this._requester, false, this.lastSlowLane);
      }

      // empty
      this.lastContentID = null;
      this.lastContentType = null;
      this.lastParameters = null;
      this.lastSlowLane = false;
      this.lastIsComment = false;
    }

    protected void setLastContent(String cid, PSContentType type) {
      this.lastContentID = cid;
      this.lastContentType = type;
      this.lastParameters = null;
      this.lastSlowLane = false;
      // Deleting by ID with type COMMENT or TASK goes through the comment branch, which launches
      // both types.
      this.lastIsComment = PSContentType.COMMENT.equals(type) || PSContentType.TASK.equals(type);
    }

    protected void setLastContent(URI uri, Long version, Group g, boolean delete) {
      this.lastContentID = IndexUtils.buildURIContentID(uri.getId(), version, delete);
      this.lastContentType = IndexUtils.toContentType(uri);
      this.lastParameters = g == null? null : IndexUtils.buildParameters(uri, g, version);
      // Only URI content can use the slow lane; the other setters always reset it to false.
      this.lastSlowLane = IndexMaster.getInstance().isSlowLane(uri);
      this.lastIsComment = false;
    }

    protected void setLastContent(XLink xl, boolean delete) {
      this.lastContentID = IndexUtils.buildCommentContentID(xl.getId(), delete);
      // The type is left null because the comment branch in indexLastOne never reads it.
      this.lastContentType = null;
      this.lastParameters = null;
      this.lastSlowLane = false;
      this.lastIsComment = true;
    }


  }
}
