package com.obvavik.search.utils;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.IndexUtils;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.obvavik.flint.indexing.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class to index XLinks and URIs
 */
public class IndexingThreadBase extends ProcessThread {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IndexingThreadBase.class);

  // the types of objects that can be indexed
  public enum INDEXTYPE {DOCUMENT, COMMENT, VERSION};

  /**
   * The site prefix.
   */
  protected static final String SITE_PREFIX = GlobalSettings.getSitePrefix();

  /**
   * Total number of resources to index by this thread.
   */
  protected int total = 0;

  /**
   * Number of resources indexed by this thread so far.
   */
  protected int alreadyDone = 0;

  /**
   * The requester for this thread
   */
  protected final PSRequester requester;

  /**
   * The folders to ignore
   */
  protected List<String> indexIgnoreFolders = new ArrayList<>();

  /**
   * For excluding if not enabled
   */
  protected final List<INDEXTYPE> typesToIndex = new ArrayList<>();

  /**
   * Constructor for this thread.
   *
   * @param username The current user.
   * @param name     The name of this thread.
   * @param group    The group.
   */
  protected IndexingThreadBase(String username, String name, Group group) {
    super(username, name, group);
    this.requester = new PSRequester(name);
  }

  public void process() {
  }

  protected boolean indexComments(Collection<XLink> comments, Group group, IndexBatch batch, Database db) {
    if (comments != null && !comments.isEmpty()) {
      IndexMaster master = IndexMaster.getInstance();
      Collection<Group> grps = java.util.Collections.singleton(group);
      for (XLink comment : comments) {
        // A fresh iterator is passed on each call because the master consumes it per comment.
        master.indexBatch(db, batch, comment, grps.iterator(), requester);
        updateStatus(ProcessStage.Status.INPROGRESS, "Added "+("Workflow".equals(comment.getContentRole()) ? "workflow ":"comment ")+comment.getId());
        // Each comment adds two to alreadyDone.
        this.alreadyDone++;
        this.alreadyDone++;
        if (wasCancelled()) return false;
      }
      return true;
    }
    return true;
  }

  /**
   * Index past versions.
   *
   * @param versions The versions to index mapped to their URI
   * @param group    The group
   * @return <code>false</code> if the thread was cancelled
   */
  protected boolean indexVersions(Map<Long, URI> versions, Group group, IndexBatch batch, Database db) {
    if (versions != null && !versions.isEmpty()) {
      Collection<Group> grps = java.util.Collections.singleton(group);
      IndexMaster master = IndexMaster.getInstance();
      // Each version id maps to the URI it belongs to, so one URI may appear under several
      // versions.
      for (Map.Entry<Long, URI> uriVersion : versions.entrySet()) {
        Long version = uriVersion.getKey();
        URI uri = uriVersion.getValue();
        master.indexBatch(db, batch, uri, version, grps.iterator(), requester);
        updateStatus(ProcessStage.Status.INPROGRESS, "Added version "+version+" of URI "+uri.getId());
        this.alreadyDone++;
        if (wasCancelled()) return false;
      }
      return true;
    }
    return true;
  }

  protected Collection<XLink> findComments(Database db, Group group) throws QueryFailedException {
    if (this.typesToIndex.contains(INDEXTYPE.COMMENT)) {
      Collection<XLink> comments = DatabaseQuery.getCommentsByGroupId(db, group.getId());
      Collection<XLink> workflows = DatabaseQuery.getWorkflowsByGroupId(db, group.getId());
      // Workflows are appended to the comments collection, so the count reported includes both.
      comments.addAll(workflows);
      updateStatus(ProcessStage.Status.INPROGRESS, "Found "+comments.size()+" comments to index");
      return comments;
    } else
      return Collections.emptyList();
  }

  /**
   * Finds past versions if enabled and if they really exist.
   *
   * @param group       The group
   * @param filefolders The files and folders to look up
   * @return The versions found mapped to their URI
   * @throws QueryFailedException If a database query failed
   */
  protected Map<Long, URI> findVersions(Database db, Group group, List<URIToIndex> filefolders) throws QueryFailedException {
    Map<Long, URI> versions = new HashMap<>();
    if (this.typesToIndex.contains(INDEXTYPE.VERSION)) {
      try {
        Properties props = GroupProperties.get(db, group);
        // Versions are only looked up when the group property is exactly "true"; a missing
        // property or a properties load failure yields an empty map.
        if ("true".equals(props.getProperty("indexVersions"))) {
          for (URIToIndex doc : filefolders) {
            // Folders have no releases, so only files are checked.
            if (doc.isFolder) continue;
            // Paths are stored URL-encoded in the database, so the decoded path is encoded before
            // the lookup.
            String path = RuleUtils.urlEncodeFilepath(doc.path);
            URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, doc.scheme, doc.host, doc.port, path);
            if (uri != null) {
              Collection<XLink> xlinks = URIRule.getReleasesForURI(db, uri);
              for (XLink xl : xlinks) {
                versions.put(xl.getId(), uri);
              }
            }
          }
          updateStatus(ProcessStage.Status.INPROGRESS, "Found "+versions.size()+" versions to index");
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to load group properties for {}", group, ex);
      }
    }
    return versions;
  }

  /**
   * Adds the folder and files matching the group URI.
   *
   * @param filefolders The list to add to
   * @param guri        The group URI
   * @param db          The database
   * @throws QueryFailedException If a database query failed
   * @throws IOException If an I/O error occurred
   */
  protected void addGroupURI(Collection<URIToIndex> filefolders, com.obvavik.db.model.GroupURI guri, Database db) throws QueryFailedException, IOException {
    String path = guri.getPath();
    // Only wildcard group URIs outside the servlet prefix and not external are expanded; any other
    // group URI adds nothing.
    if (!path.startsWith(GlobalSettings.get("servletPrefix")) && !URIRule.isExternal(guri) && path.endsWith("/*")) {
        path = GroupURIs.truncatePath(path);
        // Member folders are not added themselves, but the files and folders below them still are.
        if (!path.startsWith(GlobalSettings.getSitePrefix() + "/member/")) {
          LOGGER.debug("Indexing folder: "+path);
          filefolders.add(new URIToIndex(guri.getScheme(), guri.getHost().getName(), guri.getPort(), URLCoder.decode(path), true));
        }
        // retrieve corresponding data from database
        Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortDirectoryMediaDocumentType(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path, null, null, false);
        for (URI u : uris) {
          if (URIRule.isFolder(u)) {
            addFolder(filefolders, u, db);
          } else {
            LOGGER.debug("Indexing file: "+u.getPath());
            filefolders.add(new URIToIndex(u.getScheme(), u.getHost().getName(), u.getPort(), u.getDecodedPath(), false));
          }
        }
    }
  }


  /**
   * Adds the folder and all the files and folders below it.
   *
   * @param filefolders The list to add to
   * @param uri         The folder URI
   * @param db          The database
   * @return <code>true</code> if the folder was added
   * @throws QueryFailedException If a database query failed
   * @throws IOException If an I/O error occurred
   */
  protected boolean addFolder(Collection<URIToIndex> filefolders, URI uri, Database db) throws QueryFailedException, IOException {
    if (!IndexUtils.shouldIgnoreURI(uri, db) && URIRule.isFolder(uri)) {
      // A path ending in a slash is not added, and the method then returns false.
      if (!uri.getPath().endsWith("/")) {
        LOGGER.debug("Indexing folder: "+uri.getPath());
        filefolders.add(new URIToIndex(uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getDecodedPath(), true));
        // The trailing slash restricts the subpath query to entries below this folder rather than
        // siblings sharing the prefix.
        Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortSubpathMediaDocumentType(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath()+"/", null, null);
        for (URI u : uris) {
          LOGGER.debug("Indexing file/folder: "+u.getPath());
          filefolders.add(new URIToIndex(u.getScheme(), u.getHost().getName(), u.getPort(), u.getDecodedPath(), URIRule.isFolder(u)));
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Index a file if it's not ignored and find/create the corresponding URI in the database.
   *
   * @param doc   The file or folder to index
   * @param group The group
   * @param batch The index batch
   * @param db    The database
   */
  protected boolean indexFileFolder(URIToIndex doc, Group group, Member member, IndexBatch batch, Database db, Transaction tr) {
    // Ignored paths return true so the caller keeps going; only cancellation returns false.
    if (IndexMaster.shouldIgnoreURI(doc.path)) {
      return true; // just ignore
    }
    if (wasCancelled()) return false;
    try {
      String path = RuleUtils.urlEncodeFilepath(doc.path);
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, doc.scheme, doc.host, doc.port, path);
      // Only missing folders are created; a missing file is reported and skipped below.
      if (uri == null && doc.isFolder) {
        // create the folder in the database if it's missing
        Collection<com.obvavik.db.model.GroupURI> guris = URIRule.matchGroupURIs(db, doc.scheme, doc.host, doc.port, path);
        try {
          // if the group doesn't exist anymore, we will no longer index this folder
          uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeGroupURIs(db, tr, doc.scheme, doc.host, doc.port, path, null, null, null, "folder", true, guris);
          // add URI history
          if (uri != null) {
            URIRule.addURIHistoryXLink(uri, member, uri.getDateCreated(), "creation", null, db);
          }
        } catch (DatabaseException e) {
        // assume the group was missing
          updateStatus(ProcessStage.Status.WARNING, "Failed to create URI for path "+path+": "+e.getMessage());
          // Each skipped item lowers the batch total by one so progress can still reach
          // completion.
          batch.increaseTotal(-1);
          return true;
        }
      }
      if (uri == null) {
        // The transaction is aborted when no URI exists, which also discards a folder creation
        // that returned null.
        tr.abort();
        updateStatus(ProcessStage.Status.WARNING, "No corresponding URI for file with path "+doc.path);
        batch.increaseTotal(-1); // we keep querying and give the user feedback
        return true;
      }
      if (wasCancelled()) return false;
      IndexMaster.getInstance().indexBatch(db, batch, uri, java.util.Collections.singleton(group).iterator(), requester);
      updateStatus(ProcessStage.Status.INPROGRESS, "Added URI "+uri.getId());
      this.alreadyDone++;

    } catch (DatabaseException ex) {
      // Database errors are reported as warnings and the method still returns true, so the run
      // continues; the batch total is lowered like the other skip paths.
      updateStatus(ProcessStage.Status.WARNING, "Database Error: "+ex.getMessage());
      batch.increaseTotal(-1);
    }
    return true;
  }

  protected static final class URIToIndex {
    private final String scheme;
    private final String host;
    private final Integer port;
    private final String path;
    private final boolean isFolder;
    /**
     * Paths are held decoded; they are encoded again before any database lookup.
     */
    URIToIndex(String s, String h, Integer p, String pa, boolean f) {
      this.scheme = s;
      this.host = h;
      this.port = p;
      this.path = pa;
      this.isFolder = f;
    }
  }


}
