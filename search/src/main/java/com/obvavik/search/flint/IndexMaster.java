package com.obvavik.search.flint;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;
import com.obvavik.search.flint.log.PSIndexListener;
import com.obvavik.search.help.HelpIndex;
import com.obvavik.search.queries.AutoSuggestQuery;
import com.obvavik.search.url.URLsIndex;
import com.obvavik.search.utils.SearchUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.queryparser.flexible.standard.StandardQueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.IndexManager;
import org.obvavik.flint.IndexOpenException;
import org.obvavik.flint.OpenIndexManager;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentTranslator;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.indexing.FlintDocument;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.indexing.IndexBatch;
import org.obvavik.flint.indexing.IndexJob;
import org.obvavik.flint.indexing.IndexListener;
import org.obvavik.flint.log.NoOpListener;
import org.obvavik.flint.lucene.LuceneIndex;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.MultipleIndexReader;
import org.obvavik.flint.lucene.query.PredicateSearchQuery;
import org.obvavik.flint.lucene.query.Question;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.flint.lucene.search.DocumentCounter;
import org.obvavik.flint.lucene.search.FieldFacet;
import org.obvavik.flint.lucene.search.Terms;
import org.obvavik.flint.lucene.util.Bucket;
import org.obvavik.flint.lucene.util.Documents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Provides a centralised class to handle indexes access between all Groups, including provide access to
 * indexing functions and index data
 *
 */
public final class IndexMaster {

  /**
   * Codec error message.
   */
  private static final String CODEC_ERROR_MESSAGE = "Could not load codec";

  /** Default location for indexes within the 'state' folder. */
  public static final String INDEXES_LOCATION = "/WEB-INF/state/index";

  /** Default number of open indexes allowed at any time. */
  private static final int DEFAULT_MAX_OPEN_INDEX = 50;

  /** Default number of indexing threads. */
  private static final int DEFAULT_NB_INDEXING_THREADS = 2;

  /** Default size of files to be indexed in the slow lane (1MB). */
  private static final int SLOW_INDEX_SIZE = 1000000;

  /**
   * Index logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IndexMaster.class);

  /**
   * The singleton instance for this class.
   */
  private static IndexMaster singleton = null;

  /**
   * Priority of the indexing threads.
   */
  private static final float THREAD_PRIORITY = 3;

  /**
   * The root directory for the webapp.
   */
  private final File webapp;

  /**
   * The index manager used to handle all indexing requests.
   */
  private final IndexManager indexManager;

  /**
   * The listener for this index master.
   */
  private final IndexListener listener;

  /**
   * The factory to create translators fro obvavik content.
   */
  private final PSTranslatorFactory psTranslatorFactory;

  /**
   * The indexes. The only reference to the indexes that exist in this instance of master.
   */
  private final ConcurrentHashMap<Long, GroupIndex> indexes = new ConcurrentHashMap<>();

  /**
   * The size at which a document is considered to be big and need to be sent to the slow lane.
   */
  private final int slowSize;

  /**
   * The help index
   */
  private final HelpIndex _helpIndex;

  /**
   * The external URLs index
   */
  private final URLsIndex _urlsIndex;

  /**
   * Provides access to the instance of IndexMaster
   *
   * @return the instance of IndexMaster (never <code>null</code>)
   */
  public static IndexMaster getInstance() {
    // The singleton is null until initialise is called. This message is thrown whether indexing
    // was disabled or never initialised.
    if (singleton == null)
      throw new IllegalStateException("Indexing has been disabled");
    return singleton;
  }

  /**
   * Initialises indexing
   *
   * @param rootdir
   *          the root directory (the webapp)
   */
  public static void initialise(File rootdir) {
    // Only one initialisation is allowed. The check and the assignment are not synchronized.
    if (singleton != null)
      throw new IllegalStateException("Indexing has already been initialised");
    singleton = new IndexMaster(rootdir);
  }

  /**
   * Creates the index master instance.
   *
   * @param webapp
   *          the root directory (the webapp)
   */
  private IndexMaster(File webapp) {
    this.webapp = webapp;

    // If the logging listener cannot be built, a no-op listener is used so that indexing still
    // works.
    IndexListener indexListener;
    try {
      indexListener = new PSIndexListener();
    } catch (Exception ex) {
      indexListener = NoOpListener.getInstance();
      LOGGER.error("Failed to create the Index Logger so all Indexing log messages will be ignored", ex);
    }

    // The open-index limit is a static setting of OpenIndexManager, so it affects every index in
    // the JVM and is set before any index is opened.
    int maxOpenIndex = GlobalSettings.getInt("maxOpenedIndexes", DEFAULT_MAX_OPEN_INDEX);
    OpenIndexManager.setMaxOpenedIndexes(maxOpenIndex);

    this.listener = indexListener;
    int nbThreads = GlobalSettings.getInt("maxIndexingThreads", DEFAULT_NB_INDEXING_THREADS);
    // The last argument is passed as true to the IndexManager constructor.
    this.indexManager = new IndexManager(new PSContentFetcher(), this.listener, nbThreads, true);
    this.slowSize = GlobalSettings.getInt("slowIndexingSize", SLOW_INDEX_SIZE);
    this.psTranslatorFactory = new PSTranslatorFactory();
    this.indexManager.registerTranslatorFactory(this.psTranslatorFactory);
    // The wrapper given a null media type is the fallback translator for contents the factory does
    // not handle.
    this.indexManager.setDefaultTranslator(new PSTranslatorWrapper(null));
    this.indexManager.setThreadPriority(Math.round(THREAD_PRIORITY));

    // The catalog root must be set before the help and URL indexes are created below, because they
    // live under the same index folder.
    Catalogs.setRoot(new File(this.webapp, INDEXES_LOCATION));

    // create the help index and load the urls index for all group caches
    this._helpIndex = createHelpIndex();
    // Either index may be null if its directory or files cannot be created. Every use checks for
    // null.
    this._urlsIndex = createURLsIndex();

    // register the IndexChangesListener
    ChangesManager.registerListener(new IndexChangesListener(this));
  }

  public boolean isIndexable(Database db, Group grp) {
    // Admin, public and project groups are never indexable. If the group properties cannot be
    // loaded, the group counts as indexable and only the failure is logged.
    if (grp == null || "admin".equals(grp.getName()) || "public".equals(grp.getName()) || GroupRule.isProject(grp))
      return false;
    try {
      return isIndexable(grp, GroupProperties.get(db, grp));
    } catch (QueryFailedException ex) {
      LOGGER.error("Query failed when loading properties for group {}", grp.getName(), ex);
    } catch (IOException ex) {
      LOGGER.error("Failed to load properties for group {}", grp.getName(), ex);
    }
    return true;
  }

  public boolean isIndexable(Group grp, Properties props) {
    if (grp == null || "admin".equals(grp.getName()) || "public".equals(grp.getName()))
      return false;
    // An archived group is never indexable. A null props counts as indexing enabled. Any
    // "disableIndexing" value other than exactly "false" disables indexing.
    return !GroupRule.isArchived(grp) && (props == null || "false".equals(props.getProperty("disableIndexing", "false")));
  }

  public boolean isIndexableServer() {
    // Indexing is enabled server-wide only when the group settings file leaves "disableIndexing"
    // at "false".
    return "false".equals(Settings.getString(SettingsFile.GROUP, "disableIndexing", "false"));
  }

  /**
   * Indexes a single XLink with some additional parameters.
   *
   * @param db
   *          database for loading data
   * @param batch
   *          optional indexing batch
   * @param xl
   *          the xlink to index
   * @param grps
   *          the groups to add the xlink to
   * @param requester
   *          optional requesting user
   */
  public void indexBatch(Database db, IndexBatch batch, XLink xl, Iterator<Group> grps,
      PSRequester requester) {
    launchIndexJob(db, batch, xl, grps, requester, false);
  }

  /**
   * Indexes a single XLink with some additional parameters.
   *
   * @param db
   *          database for loading data
   * @param xl
   *          the xlink to index
   * @param grps
   *          the groups to add the xlink to
   * @param requester
   *          optional requesting user
   */
  public void index(Database db, XLink xl, Iterator<Group> grps, PSRequester requester) {
    launchIndexJob(db, null, xl, grps, requester, false);
  }

  /**
   * Indexes a single URI with some additional parameters.
   *
   * @param db
   *          database for loading data
   * @param batch
   *          optional indexing batch
   * @param uri
   *          the uri to index
   * @param grps
   *          the groups to add the uri to
   * @param requester
   *          optional requesting user
   */
  public void indexBatch(Database db, IndexBatch batch, URI uri, Iterator<Group> grps,
      PSRequester requester) {
    launchIndexJob(db, batch, uri, null, grps, requester, false);
  }

  /**
   * Indexes a single URI with some additional parameters.
   *
   * @param db
   *          database for loading data
   * @param uri
   *          the uri to index
   * @param grps
   *          the groups to add the uri to
   * @param requester
   *          optional requesting user
   */
  public void index(Database db, URI uri, Iterator<Group> grps, PSRequester requester) {
    launchIndexJob(db, null, uri, null, grps, requester, false);
  }

  /**
   * Indexes a version of a single URI with some additional parameters.
   *
   * @param db
   *          database for loading data
   * @param batch
   *          optional batch config
   * @param uri
   *          the uri to index
   * @param releaseID
   *          individual releaseID, if any
   * @param grps
   *          the groups to add the uri to
   * @param requester
   *          optional requesting user
   */
  public void indexBatch(Database db, IndexBatch batch, URI uri, Long releaseID, Iterator<Group> grps, PSRequester requester) {
    launchIndexJob(db, batch, uri, releaseID, grps, requester, false);
  }

  /**
   * Indexes a version of a single URI with some additional parameters.
   *
   * @param db
   *          database for loading data
   * @param uri
   *          the uri to index
   * @param releaseID
   *          individual releaseID, if any
   * @param grps
   *          the groups to add the uri to
   * @param requester
   *          optional requesting user
   */
  public void index(Database db, URI uri, Long releaseID, Iterator<Group> grps, PSRequester requester) {
    launchIndexJob(db, null, uri, releaseID, grps, requester, false);
  }

  /**
   * Indexes a single URI at a higher priority and without adding the job to the batch if any
   *
   * @param db
   *          database for loading data
   * @param uri
   *          the uri to index
   * @param grps
   *          the groups to add the uri to
   * @param requester
   *          optional requesting user
   */
  public void indexUrgent(Database db, URI uri, Iterator<Group> grps, PSRequester requester) {
    launchIndexJob(db, null, uri, null, grps, requester, true);
  }

  /**
   * Indexes a single URI at a higher priority and without adding the job to the batch if any
   *
   * @param db
   *          database for loading data
   * @param uri
   *          the uri to index
   * @param releaseID
   *          individual releaseID, if any
   * @param grps
   *          the groups to add the uri to
   * @param requester
   *          optional requesting user
   */
  public void indexUrgent(Database db, URI uri, Long releaseID, Iterator<Group> grps, PSRequester requester) {
    launchIndexJob(db, null, uri, releaseID, grps, requester, true);
  }

  /**
   * Indexes an xlink at a higher priority and without adding the job to the batch if any
   *
   * @param db
   *          database for loading data
   * @param xl
   *          the xlink to index
   * @param grps
   *          the groups to add the uri to
   * @param requester
   *          optional requesting user
   */
  public void indexUrgent(Database db, XLink xl, Iterator<Group> grps, PSRequester requester) {
    launchIndexJob(db, null, xl, grps, requester, true);
  }

  /**
   * Delete an xlink from the index at a higher priority and without adding the job to the batch if any
   *
   * @param db
   *          database for loading data
   * @param xlid
   *          the ID of the xlink to delete
   * @param grps
   *          the groups to remove the xlink from
   * @param requester
   *          optional requesting user
   */
  void deleteUrgent(Database db, Long xlid, Iterator<Group> grps, PSRequester requester) {
    if (!grps.hasNext() || xlid == null || db == null)
      return;
    String cid = IndexUtils.buildCommentContentID(xlid, true);
    while (grps.hasNext()) {
      Group grp = grps.next();
      // should only get indexed once per group, so do it like this
      if (!isIndexable(db, grp)) {
        continue;
      }
      // A delete queues both the comment and the task forms, mirroring how an XLink was indexed.
      // The content ID is built with the delete flag set to true.
      this.launchIndexJob(cid, PSContentType.COMMENT, null, grp, db, null, requester, true, false);
      this.launchIndexJob(cid, PSContentType.TASK, null, grp, db, null, requester, true, false);
    }
  }

  /**
   * Delete a folder from the index at a higher priority and without adding the job to the batch if any
   *
   * @param db
   *          database for loading data
   * @param uriID
   *          the updated folder ID
   * @param grps
   *          the groups to add the uri to
   * @param requester
   *          optional requesting user
   */
  void deleteFolder(Database db, Long uriID, Iterator<Group> grps, PSRequester requester) {
    this.deleteURI(db, uriID, PSContentType.FOLDER, grps, requester);
  }

  /**
   * Delete a document from the index at a higher priority and without adding the job to the batch if any
   *
   * @param db
   *          database for loading data
   * @param uriID
   *          the updated document ID
   * @param grps
   *          the groups to add the uri to
   * @param requester
   *          optional requesting user
   */
  void deleteDocument(Database db, Long uriID, Iterator<Group> grps, PSRequester requester) {
    this.deleteURI(db, uriID, PSContentType.DOCUMENT, grps, requester);
  }

  private void deleteURI(Database db, Long uriID, PSContentType type, Iterator<Group> grps, PSRequester requester) {
    if (!grps.hasNext() || uriID == null || db == null)
      return;
    String cid = IndexUtils.buildURIContentID(uriID, true);

    while (grps.hasNext()) {
      Group grp = grps.next();
      // should only get indexed once per group, so do it like this
      if (!isIndexable(db, grp)) {
        continue;
      }
      this.launchIndexJob(cid, type, null, grp, db, null, requester, true, false);
    }
  }

  /**
   * Clears the index
   *
   * @param groupid
   *          the ID of the group which index to clear
   * @param name
   *          the name of the group
   * @param requester
   *          the requester
   */
  synchronized void clearIndex(Long groupid, String name, PSRequester requester) {
    // only if the index already exists
    GroupIndex index = this.indexes.get(groupid);
    // Only an index already open in this master is cleared. This overload never creates one.
    if (index != null) {
      this.indexManager.clear(index, requester.cloneForGroup(name), IndexJob.Priority.HIGH);
    }
  }

  /**
   * Clears the help index
   *
   * @param batch the batch that cleared the index
   * @param requester
   *          the requester
   */
  public void clearHelpIndex(IndexBatch batch, PSRequester requester) {
    if (this._helpIndex != null)
      this.indexManager.clear(batch, this._helpIndex, requester, IndexJob.Priority.HIGH);
  }

  /**
   * Clears the URLs index
   *
   * @param batch the batch that cleared the index
   * @param requester
   *          the requester
   */
  public void clearURLsIndex(IndexBatch batch, PSRequester requester) {
    if (this._urlsIndex != null)
      this.indexManager.clear(batch, this._urlsIndex, requester, IndexJob.Priority.HIGH);
  }

  /**
   * Closes a specific group index.
   * @param groupid
   */
  public void closeIndex(Long groupid) {
    GroupIndex idx = this.indexes.get(groupid);
    if (idx != null) {
      idx.close();
    }
  }

  /**
   * Clears the index
   *
   * @param batch
   *          the batch
   * @param db
   *          the database
   * @param group
   *          the group which index to clear
   * @param requester
   *          the requester
   * @param urgent
   *          whether to clear at a higher priority
   */
  public void clearIndex(IndexBatch batch, Database db, Group group, PSRequester requester, boolean urgent) {
    GroupIndex index = getIndex(db, group);
    this.indexManager.clear(batch, index, requester.cloneForGroup(group.getName()), urgent ? IndexJob.Priority.HIGH : IndexJob.Priority.LOW);
  }

  /**
   * Clears the index of a group at a high priority.
   *
   * @param db        the database
   * @param group     the group which index to clear
   * @param requester the requester
   */
  public void clearIndex(Database db, Group group, PSRequester requester) {
    clearIndex(null, db, group, requester, true);
  }

  /**
   * Removes the index files only.
   *
   * @param groupid
   *          the group id
   */
  public static void removeIndexFiles(Long groupid) {
    // This uses the context path rather than the webapp root given to initialise. Only the files
    // are deleted, and the directory is left in place.
    File root = new File(Settings.getContextPath(), INDEXES_LOCATION + "/" + groupid);
    try {
      removeIndexFiles(root);
    } catch (IOException ex) {
      LOGGER.error("Failed to delete files from index {}", root.toPath());
    }
  }

  public HelpIndex getHelpIndex() {
    return this._helpIndex;
  }

  /**
   * @return the url index
   */
  public URLsIndex getURLsIndex() {
    return this._urlsIndex;
  }

  /**
   * Get an index reader.
   * <p>
   * Note: Always call {@link #release(Database, Group , IndexReader)} in a finally clause so that the index reader
   * is recycled.
   *
   * @param db
   * @param group
   * @return The index reader to use.
   * @throws IOException if the reader cannot be opened
   */
  public IndexReader getReader(Database db, Group group) throws IOException {
    GroupIndex index = getIndex(db, group);
    return LuceneIndexQueries.grabReader(index);
  }

  /**
   * Release the <code>IndexReader</code> held by a single writer index.
   *
   * @param db
   * @param group
   * @param reader
   *          the reader to release
   * @throws IndexException
   */
  public void release(Database db, Group group, IndexReader reader) throws IndexException {
    if (reader == null)
      return;
    // getIndex may create the index if it is not open yet.
    GroupIndex index = getIndex(db, group);
    LuceneIndexQueries.release(index, reader);
  }

  /**
   * Get an index searcher.
   * <p>
   * Note: Always call {@link #release(Database, Group , IndexSearcher)} in a finally clause so that the index searcher
   * is recycled.
   *
   * @param db
   * @param group
   * @return The index searcher to use.
   * @throws IndexException
   */
  public IndexSearcher getSearcher(Database db, Group group) throws IndexException {
    GroupIndex index = getIndex(db, group);
    return LuceneIndexQueries.grabSearcher(index);
  }

  /**
   * Release the <code>IndexSearcher</code> held by a single writer index.
   *
   * @param db
   * @param group
   * @param searcher
   *          the searcher to release
   * @throws IndexException
   */
  public void release(Database db, Group group, IndexSearcher searcher) throws IndexException {
    if (searcher == null)
      return;
    GroupIndex index = getIndex(db, group);
    LuceneIndexQueries.release(index, searcher);
  }

  /**
   * Releases the <code>IndexSearcher</code> held by a single writer index quietly (no exception thrown)
   *
   * @param db
   * @param group
   * @param searcher
   *          the searcher to release
   */
  public void releaseSilently(Database db, Group group, IndexSearcher searcher) {
    if (searcher == null)
      return;
    GroupIndex index = getIndex(db, group);
    LuceneIndexQueries.releaseQuietly(index, searcher);
  }

  /**
   * Translates an XLink into the index XML.
   *
   * @param xl
   *          the xlink to index
   * @param asTask
   *          whether to translate as task or comment
   * @param db
   *          the database
   * @param grp
   *          the group
   * @param out
   *          the writer where the IDXL will be written to
   * @throws IndexException
   */
  @SuppressWarnings("unchecked")
  public void translateXLink(Database db, XLink xl, boolean asTask, Group grp, Map<String, String> parameters,
      Writer out) throws IndexException {
    if (xl == null)
      throw new IllegalArgumentException("Cannot index a null XLink");
    if (!XLinkRule.isIndexable(xl))
      throw new IllegalArgumentException("Cannot index XLink with role " + xl.getContentRole());

    // Create the content object
    Content content = new XLinkContent(xl.getId(), grp.getId(), asTask);

    // Get the index
    GroupIndex index = getIndex(db, grp);

    // Do the indexing
    this.indexManager.contentToIXML(index, content, parameters, out);
  }

  /**
   * Translates a URI into the index XML.
   *
   * @param uri
   *          the uri to index
   * @param db
   *          the database
   * @param grp
   *          the group
   * @param out
   *          the writer where the IDXL will be written to
   * @throws IndexException
   */
  @SuppressWarnings("unchecked")
  public void translate(Database db, Group grp, URI uri, Long releaseID, boolean withGroups, Map<String, String> parameters, Writer out)
      throws IndexException {
    if (uri == null)
      throw new IllegalArgumentException("Cannot index a null URI");

    // Create the content object
    Map<String, String> params = IndexUtils.buildParameters(uri, grp, releaseID);
    if (parameters != null) {
      params.putAll(parameters);
    }
    Content content = IndexUtils.toContent(uri, grp == null ? null : grp.getId(), releaseID, withGroups);

    // Get the index
    @SuppressWarnings("rawtypes")
    LuceneIndex index = URIs.isExternal(uri) && grp == null ? this._urlsIndex : this.getIndex(db, grp);

    // Do the indexing
    this.indexManager.contentToIXML(index, content, params, out);
  }

  @SuppressWarnings("unchecked")
  public List<FlintDocument> buildDocuments(Database db, Group grp, URI uri, Long releaseID, boolean withGroups, Map<String, String> parameters)
      throws IndexException {
    if (uri == null)
      throw new IllegalArgumentException("Cannot index a null URI");

    // Create the content object
    Map<String, String> params = IndexUtils.buildParameters(uri, grp, releaseID);
    if (parameters != null) {
      params.putAll(parameters);
    }
    Content content = IndexUtils.toContent(uri, grp == null ? null : grp.getId(), releaseID, withGroups);

    // Get the index
    @SuppressWarnings("rawtypes")
    LuceneIndex index = URIs.isExternal(uri) && grp == null ? this._urlsIndex : this.getIndex(db, grp);

    // Do the indexing
    List<FlintDocument> documents = this.indexManager.contentToDocuments(index, content, params);

    // Add XFields if any
    Collection<FlintField> fields = index.getFields(content);
    // Index-level fields replace any fields of the same name produced by the translation. All
    // names are removed before any are added, so a field with several values keeps all of them.
    if (!fields.isEmpty()) {
      for (FlintDocument doc : documents) {
        for (FlintField field : fields) {
          doc.removeFields(field.name());
        }
        for (FlintField field : fields) {
          doc.add(field);
        }
      }
    }

    return documents;
  }

  /**
   * Translates a URI and writes the translated content.
   *
   * @param grp
   *          the group
   * @param uri
   *          the uri to index
   * @param releaseID
   *          a release ID, if any,
   * @param withGroups
   *          whether to index with sub groups
   * @param out
   *          the writer where the IDXL will be written to
   * @throws IndexException
   *           if the index failed
   * @throws IOException
   *           if I/O issues when creating the index (rare)
   */
  public void process(Group grp, URI uri, Long releaseID, boolean withGroups, Writer out) throws IndexException,
      IOException {
    if (uri == null)
      throw new IllegalArgumentException("Cannot index a null URI");

    // Create the content object
    Content content = IndexUtils.toContent(uri, grp == null ? null : grp.getId(), releaseID, withGroups);

    // Do the indexing
    processContent(content, out);
  }

  /**
   * Translates an XLink and writes the translated content.
   *
   * @param xl
   *          the xlink to index
   * @param asTask
   *          whether to translate as task or comment
   * @param grp
   *          the group
   * @param out
   *          the writer where the IDXL will be written to
   * @throws IndexException
   *           if the index failed
   * @throws IOException
   *           if I/O issues when creating the index (rare)
   */
  public void process(XLink xl, boolean asTask, Group grp, Writer out) throws IndexException,
      IOException {
    if (xl == null)
      throw new IllegalArgumentException("Cannot index a null XLink");

    processContent(new XLinkContent(xl.getId(), grp.getId(), asTask), out);
  }

  private void processContent(Content content, Writer out) throws IndexException, IOException {

    // If the factory has no translator for the media type, a wrapper for that type is created,
    // matching the default translator set in the constructor.
    ContentTranslator translator = this.psTranslatorFactory.createTranslator(content.getMediaType());
    if (translator == null)
      translator = new PSTranslatorWrapper(content.getMediaType());

    Reader source = translator.translate(content);
    if (source == null) {
      // A null translation is reported as an XML error body rather than an exception.
      out.write("<root><status>error</status><message>Translator returned null content</message></root>");
    } else {
      // copy just to make sure there we have the same XML
      char[] buffer = new char[1024];
      int read;
      try {
        while ((read = source.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
      } finally {
        source.close();
      }
    }

  }

  // -----------------------------------------------------------------------------

  /**
   * Queries an index using a predicate.
   *
   * @param predicate
   *          The predicate
   * @param orderBy
   *          Order by clause for this predicate
   * @param hitsPerPage
   *          The number of hits per page
   * @param currentPage
   *          The current page
   * @return the search results
   * @throws IndexException
   *          if there was an error querying
   */
  public SearchResults search(Database db, Group grp, String predicate, String orderBy, int hitsPerPage, int currentPage) throws IndexException {
    // A non-indexable group returns null rather than empty results, so callers must check for
    // null.
    if (!isIndexable(db, grp))
      return null;

    GroupIndex index = getIndex(db, grp);
    if (index == null)
      return null;
    PredicateSearchQuery query = new PredicateSearchQuery(predicate, index.getAnalyzer(), orderBy);
    SearchPaging pages = new SearchPaging();
    // A value of zero or less keeps the SearchPaging default for hits per page. The same applies
    // to the page number.
    if (hitsPerPage > 0)
      pages.setHitsPerPage(hitsPerPage);
    if (currentPage > 0)
      pages.setPage(currentPage);
    return LuceneIndexQueries.query(index, query, pages);
  }

  /**
   * Queries an index using a search query.
   *
   * @param query
   *          The search query
   * @param hitsPerPage
   *          The number of hits per page
   * @param currentPage
   *          The current page
   * @return the search results
   * @throws IndexException
   *          if there was an error querying
   */
  public SearchResults search(Database db, Group grp, SearchQuery query, int hitsPerPage, int currentPage) throws IndexException {
    if (!isIndexable(db, grp))
      return null;

    GroupIndex index = getIndex(db, grp);
    SearchPaging pages = new SearchPaging();
    if (hitsPerPage > 0)
      pages.setHitsPerPage(hitsPerPage);
    if (currentPage > 0)
      pages.setPage(currentPage);
    return LuceneIndexQueries.query(index, query, pages);
  }

  /**
   * Queries the indexes of several groups using a search query.
   *
   * @param query
   *          The search query
   * @param hitsPerPage
   *          The number of hits per page
   * @param currentPage
   *          The current page
   * @return the search results
   * @throws IndexException
   *          if there was an error querying
   */
  public SearchResults search(Database db, List<Group> grps, SearchQuery query, int hitsPerPage, int currentPage) throws IndexException {
    // Non-indexable groups are skipped. A null index, from a failed codec rebuild, is logged and
    // skipped. The search still runs on the remaining indexes, even if there are none.
    List<Index> indexes = new ArrayList<>(grps.size());
    for (Group grp : grps) {
      if (isIndexable(db, grp)) {
        GroupIndex index = getIndex(db, grp);
        if (index != null) {
          indexes.add(index);
        } else {
          LOGGER.warn("Failed to load index for {}", grp.getName());
        }
      }
    }

    SearchPaging pages = new SearchPaging();
    if (hitsPerPage > 0)
      pages.setHitsPerPage(hitsPerPage);
    if (currentPage > 0)
      pages.setPage(currentPage);
    return LuceneIndexQueries.query(indexes, query, pages);
  }

  /**
   * Queries a list of indexes with a predicate.
   *
   * @param indexes
   *          The indexes
   * @param fields
   *          The fields to look for suggestions
   * @param question
   *          The question
   * @param max
   *          The maximum number of results
   * @param andBetweenTerms
   *          Whether to add a and between the terms,
   * @param prefixLastTermOnly
   *          whether to only perform the suggest on the last term
   * @param filter
   *          the query used as a filter
   * @param predicate
   *          the index predicate string
   *
   * @return the search results
   * @throws IOException
   *           if there was an error querying XML
   * @throws IndexException
   *           if failed to read the index or the query has too many clauses
   */
  public SearchResults getSuggestions(List<Index> indexes, List<String> fields, String question, int max,
      boolean andBetweenTerms, boolean prefixLastTermOnly, Query filter, String predicate) throws IOException, IndexException {
    URLsIndex urlsIndex = null;

    // get df analyzer
    Analyzer analyzer = null;
    // The analyzer comes from the first group index in the list. The URLs index analyzer is used
    // only when no group index is present.
    for (Index index : indexes) {
      if (index instanceof GroupIndex) {
        analyzer = ((GroupIndex) index).getAnalyzer();
      } else if (index instanceof URLsIndex) {
        urlsIndex = (URLsIndex) index;
      }
      if (analyzer != null)
        break;
    }
    if (analyzer == null && urlsIndex != null)
      analyzer = urlsIndex.getAnalyzer(); // default analyzer
    if (analyzer == null) {
      LOGGER.error("Failed to load analyzer to search suggestions in {} groups!", indexes.size());
      // With no analyzer there is nothing to parse the question with, so the call fails rather
      // than guessing.
      throw new IndexException("No analyzer found", new NullPointerException());
    }
    // clone analyzer to avoid side effect in other queries
    analyzer = IndexAnalyzers.cloneAnalyzerForQuery(analyzer);

    Query predicateQuery = null;
    if (predicate != null && !"".equals(predicate)) {
      // perhaps we should use the XML parser?
      StandardQueryParser parser = new StandardQueryParser(analyzer);
      parser.setAllowLeadingWildcard(false);
      try {
        // The default field for predicate terms is "pstype". A predicate that fails to parse is
        // logged and ignored, so the suggestions are then unfiltered by it.
        predicateQuery = parser.parse(predicate, "pstype");
      } catch (QueryNodeException ex) {
        LOGGER.error("Unable to parse index predicate", ex);
      }
    }
    // The filter and the predicate are combined with MUST when both exist. If only one exists, it
    // is used alone. If neither exists, condition stays null.
    Query condition = null;
    if (predicateQuery == null && filter != null)
      condition = filter;
    else if (filter == null && predicateQuery != null)
      condition = predicateQuery;
    else if (predicateQuery != null) {
      BooleanQuery.Builder combined = new BooleanQuery.Builder();
      SearchUtils.addMustClause(combined, filter);
      SearchUtils.addMustClause(combined, predicateQuery);
      condition = combined.build();
    }

    // Do query
    SearchPaging pages = new SearchPaging();
    if (max > 0)
      pages.setHitsPerPage(max);

    // Do the query (multiple indexes)
    MultipleIndexReader multiIndexes = LuceneIndexQueries.getMultipleIndexReader(indexes);
    AutoSuggestQuery query;
    try {
      // The suggest query is computed against the combined reader. The reader is released before
      // the query runs on the indexes, and it is released even if computing fails.
      IndexReader reader = multiIndexes.grab();
      query = new AutoSuggestQuery(question, fields, analyzer, condition);
      query.setPrefixLastTermOnly(prefixLastTermOnly);
      query.setUnionTermResults(!andBetweenTerms);
      query.compute(reader);
    } finally {
      multiIndexes.releaseSilently();
    }

    try {
      // query on all indexes
      return LuceneIndexQueries.query(indexes, query, pages);
    } catch (IndexSearcher.TooManyClauses ex) {
      // this happens when the question generates too many prefix queries
      throw new IndexException("Failed to run suggest query because of too many prefixes", ex);
    }
  }

  /**
   * Queries an index for the follow-up (auto-completion) of a string.
   *
   * @param index
   *          The index to query
   * @param fields
   *          The field to scan for the prefix
   * @param text
   *          The text prefix
   * @param max
   *          The maximum number of results
   * @return The terms that start with a prefix
   * @throws IOException
   *           if there was an error querying
   * @throws IndexException
   *           if there was an error reading the index
   */
  @SuppressWarnings("unchecked")
  public List<Term> getPrefixTerms(Index index, List<String> fields, String text, long max) throws IOException,
      IndexException {
    IndexReader reader = null;
    List<Term> terms = new ArrayList<Term>();
    try {
      reader = LuceneIndexQueries.grabReader(index);
      for (String field : fields) {
        for (String term : Terms.prefix(reader, new Term(field, text))) {
          terms.add(new Term(field, term));
          // The limit is checked with ==, so a max of 0 or less never stops the loop and every
          // matching term is returned.
          if (terms.size() == max)
            return terms;
        }
      }
    } finally {
      LuceneIndexQueries.releaseQuietly(index, reader);
    }
    return terms;
  }

  /**
   * Queries a list of indexes for the follow-up (auto-completion) of a string.
   *
   * @param indexes
   *          The indexes to query
   * @param fields
   *          The field to scan for the prefix
   * @param text
   *          The text prefix
   * @param max
   *          The maximum number of results
   * @return The terms that start with a prefix
   * @throws IOException
   *           if there was an error querying
   * @throws IndexException
   *           if there was an error reading the index
   */
  public List<Term> getPrefixTerms(List<Index> indexes, List<String> fields, String text, long max) throws IOException,
      IndexException {
    // A single index uses the plain reader path and skips building a multi-index reader.
    if (indexes.size() == 1)
      return this.getPrefixTerms(indexes.get(0), fields, text, max);

    MultipleIndexReader reader = null;
    List<Term> terms = new ArrayList<Term>();
    try {
      reader = LuceneIndexQueries.getMultipleIndexReader(indexes);
      for (String field : fields) {
        for (String term : Terms.prefix(reader.grab(), new Term(field, text))) {
          terms.add(new Term(field, term));
          if (terms.size() == max)
            return terms;
        }
      }
    } finally {
      if (reader != null)
        reader.releaseSilently();
    }
    return terms;
  }

  /**
   * Queries an index for terms similar to a string.
   *
   * @param index
   *          The index to query
   * @param fields
   *          The field to scan for the prefix
   * @param text
   *          The similar text
   * @param similarity
   *          The similarity distance
   * @param max
   *          The maximum number of results
   * @return The similar terms
   * @throws IOException
   *           if there was an error querying
   * @throws IndexException
   *           if there was an error reading the index
   */
  @SuppressWarnings("unchecked")
  public List<Term> getSimilarTerms(Index index, List<String> fields, String text, int similarity, long max)
      throws IOException, IndexException {
    IndexReader reader = null;
    List<Term> terms = new ArrayList<Term>();
    // A similarity of zero or less returns an empty list without opening a reader.
    if (similarity <= 0)
      return terms;
    try {
      reader = LuceneIndexQueries.grabReader(index);
      for (String field : fields) {
        List<String> values = new ArrayList<String>();
        // Lucene fuzzy matching accepts an edit distance of only 1 or 2. A similarity of 1 or 2
        // maps to 1, and 3 or more maps to 2.
        Terms.fuzzy(reader, values, new Term(field, text), similarity > 2 ? 2 : 1);
        for (String term : values) {
          terms.add(new Term(field, term));
          if (terms.size() == max)
            return terms;
        }
      }
    } finally {
      LuceneIndexQueries.releaseQuietly(index, reader);
    }
    return terms;
  }

  /**
   * Queries a list of indexes for terms similar to a string.
   *
   * @param indexes
   *          The indexes to query
   * @param fields
   *          The field to scan for the prefix
   * @param text
   *          The similar text
   * @param similarity
   *          The similarity distance
   * @param max
   *          The maximum number of results
   * @return The similar terms
   * @throws IOException
   *           if there was an error querying
   * @throws IndexException
   *           if there was an error reading the index
   */
  public List<Term> getSimilarTerms(List<Index> indexes, List<String> fields, String text, int similarity, long max)
      throws IOException, IndexException {
    if (indexes.size() == 1)
      return this.getSimilarTerms(indexes.get(0), fields, text, similarity, max);

    List<Term> terms = new ArrayList<Term>();
    if (similarity <= 0)
      return terms;
    MultipleIndexReader reader = null;
    try {
      reader = LuceneIndexQueries.getMultipleIndexReader(indexes);
      for (String field : fields) {
        List<String> values = new ArrayList<String>();
        Terms.fuzzy(reader.grab(), values, new Term(field, text), similarity > 2 ? 2 : 1);
        for (String term : values) {
          terms.add(new Term(field, term));
          if (terms.size() == max)
            return terms;
        }
      }
    } finally {
      if (reader != null)
        reader.releaseSilently();
    }
    return terms;
  }

  // -----------------------------------------------------------------------------

  /**
   * Computes a FieldFacet.
   *
   * @param group
   *          The group for the group index
   * @param field
   *          The field for the facet
   * @param searchQuery
   *          A pre-query to filter the search
   * @return The facet
   * @throws IndexException
   *           If there was an error reading the index
   * @throws IOException
   *           If there was an error navigating the results
   */
  public FieldFacet computeFieldFacet(Database db, Group group, String field, Query searchQuery) throws IndexException,
      IOException {
    GroupIndex index = getIndex(db, group);
    IndexReader reader = LuceneIndexQueries.grabReader(index);
    // The facet is built from a reader and computed with a searcher, each grabbed and released in
    // turn, even if an exception is thrown.
    FieldFacet facet;
    try {
      facet = FieldFacet.newFacet(field, reader);
    } finally {
      LuceneIndexQueries.release(index, reader);
    }

    IndexSearcher searcher = LuceneIndexQueries.grabSearcher(index);
    try {
      facet.compute(searcher, searchQuery);
    } finally {
      LuceneIndexQueries.release(index, searcher);
    }
    return facet;
  }

  // -----------------------------------------------------------------------------

  /**
   * Writes the status of the indexing to the caller.
   *
   * @param grp
   *          the group
   * @param out
   *          the writer
   */
  public void writeIndexStatus(Database db, Group grp, UniversalPrinter out) {
    if (grp != null && db != null)
      loadStatus(getIndex(db, grp), out);
    else
      loadStatus(null, out);
  }

  /**
   * Gets the indexing jobs for an index
   * @param grp
   * @return list of the current jobs
   */
  public List<IndexJob> getIndexJobs(Database db, Group grp) {
    if (grp == null)
      return indexManager.getStatus();
    GroupIndex index = getIndex(db, grp);
    return indexManager.getStatus(index);
  }

  public static boolean shouldIgnoreURI(String path) {
    String siteprefix = GlobalSettings.getSitePrefix();
    return path.startsWith(siteprefix + "/servlet/com.obvavik.general");
  }

  /**
   * Update an existing index and reloads it.
   */
  public synchronized void updateIndex(Group group, Database db) {

    // not sure whether we should remove an index if it's deleted??
    if (group == null)
      return;

    // Close the index first
    GroupIndex index = getIndex(db, group);
    // The index is closed and dropped from the map, then recreated, so changed definitions or
    // analyzers take effect.
    index.close();
    this.indexes.remove(group.getId());

    // Reloads index
    getIndex(db, group);
  }

  /**
   * Update the indexes of all non-archived groups with the specified template.
   */
  public void updateTemplateIndexes(String template, Database db) {
    IndexMaster master = IndexMaster.getInstance();
    try {
      Collection<Group> groups = DatabaseQuery.getGroupsByOwnerDirectoryNonArchivedCol(db, template);
      for (Group g : groups) {
        master.updateIndex(g, db);
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to load groups with template " + template + ": " + ex.getMessage());
    }
  }

  // -----------------------------------------------------------------------------

  /**
   * Creates and returns a question from the specified parameters.
   *
   * This allows to use the {@link Question#similar(IndexReader) similarity}
   * function easily.
   *
   * @param db the database
   * @param group the group for the query
   * @param fields the fields to search
   * @param question the text to search
   */
  public Question newQuestion(Database db, Group group, List<String> fields, String question) {
    GroupIndex index = getIndex(db, group);
    // No catalog is passed, so only the group analyzer shapes the question.
    return new Question.Builder().question(question).fields(fields).analyzerAndCatalog(index.getAnalyzer(), null).build();
  }

  /**
   * Returns the list of suggested questions using the specified question.
   *
   * @param db the database
   * @param group the group for the query
   * @param question the question to start from
   */
  public List<Question> similar(Database db, Group group, Question question) throws IOException, IndexException {
    if (question == null) return null;
    GroupIndex index = getIndex(db, group);
    IndexReader reader = LuceneIndexQueries.grabReader(index);
    List<Question> similar = question.similar(reader);
    LuceneIndexQueries.release(index, reader);
    return similar;
  }

  /**
   * Returns the number of results for the given query.
   * @param db
   * @param group
   * @param query
   * @return
   * @throws IOException
   * @throws IndexException
   */
  public int count(Database db, Group group, Query query) throws IOException, IndexException {
    GroupIndex index = getIndex(db, group);
    IndexSearcher searcher = LuceneIndexQueries.grabSearcher(index);
    try {
      return Documents.count(searcher, query);
    } finally {
      LuceneIndexQueries.release(index, searcher);
    }
  }

  /**
   * Returns a list of at most size suggestions. A list of similar
   * questions is retrieved using {@link Question#similar(IndexReader)}.
   * Results counts are retrieved for each of them and sorted by number of
   * results. The suggestions passed as input are more likely to appear in
   * this list if they have an equal number of results.
   *
   * @param db the database
   * @param group the group for the query
   * @param question the question to start from
   * @param size the maximum number of questions to return
   */
  public Bucket<Question> similar(Database db, Group group, Question question, int size) throws IOException, IndexException {
    if (question == null) return null;
    GroupIndex index = getIndex(db, group);
    IndexReader reader = LuceneIndexQueries.grabReader(index);
    List<Question> similar = question.similar(reader);
    LuceneIndexQueries.release(index, reader);
    IndexSearcher searcher = LuceneIndexQueries.grabSearcher(index);
    Bucket<Question> bucket = new Bucket<Question>(size);
    try {
      for (Question s : similar) {
        DocumentCounter counter = new DocumentCounter ( );
        searcher.search ( s.toQuery ( ), counter );
        bucket.add(s, counter.getCount());
      }
    } finally {
      LuceneIndexQueries.release(index, searcher);
    }
    return bucket;
  }

  /**
   * Returns a list of at most size suggestions. A list of similar
   * questions is retrieved using {@link Question#similar(IndexReader)}.
   * Results counts are retrieved for each of them and sorted by number of
   * results. The suggestions passed as input are more likely to appear in
   * this list if they have an equal number of results. This version uses
   * multiple indexes and is useful in particular if you think that some
   * of your suggestions may be contained only in some indexes (e.g. for
   * synonyms suggested from a folder-level dictionary file).
   *
   * @param indexes the list of indexes to query
   * @param question the question to start from
   * @param size the maximum number of questions to return
   */
  public Bucket<Question> similar(List<Index> indexes, Question question, int size) throws IOException, IndexException {
    if (question == null) return null;
    MultipleIndexReader multiIndexes = LuceneIndexQueries.getMultipleIndexReader(indexes);
    try {
      IndexReader reader = multiIndexes.grab();
      List<Question> similar = question.similar(reader);
      // The searcher is built on the grabbed multi-index reader, so it must be used before
      // releaseSilently.
      IndexSearcher searcher = new IndexSearcher(reader);
      Bucket<Question> bucket = new Bucket<Question>(size);
      for (Question s : similar) {
        // Similar questions that yield no query are skipped rather than counted.
        if (s.toQuery() != null) {
          DocumentCounter counter = new DocumentCounter ( );
          searcher.search ( s.toQuery ( ), counter );
          bucket.add(s, counter.getCount());
        }
      }
      return bucket;
    } finally {
      multiIndexes.releaseSilently();
    }
  }

  /**
   * Returns the listener for this index master.
   *
   * @return the listener for this index master (never <code>null</code>)
   */
  public IndexListener getListener() {
    return this.listener;
  }

  /**
   * Returns the catalog associated with a particular group.
   *
   * @param groupID
   *          The ID of the group. If <code>null</code> is provided returns directly <code>null</code>
   *
   * @return The catalog, or <code>null</code> if none matching the parameters.
   */
  public String getCatalog(Long groupID) {
    GroupIndex index = groupID == null ? null : this.indexes.get(groupID);
    return index == null ? null : index.getCatalog();
  }

  public boolean indexHelpDocument(String path, IndexBatch batch, PSRequester requester) {
    if (_helpIndex == null) return false;
    PSContentType ctype = PSContentType.DOCUMENT;
    IndexJob.Priority priority = IndexJob.Priority.LOW;
    Map<String, String> params = new HashMap<>();
    // The "~help" group name triggers the special group-name field value in the help index
    // configuration.
    params.put("psid-field-value", path);
    // we add this parameter that triggers the special index field value for groupname in help config files
    params.put("groupname", "~help");
    // Help documents are identified by their path, not by a built content ID.
    indexManager.indexBatch(batch, path, ctype, _helpIndex, requester, priority, false, params);
    return true;
  }

  public boolean indexURL(Long uriid, boolean delete, IndexBatch batch, PSRequester requester) {
    // URL indexing also respects the server-wide disableIndexing setting. Help indexing does not.
    if (this._urlsIndex == null || !isIndexableServer()) return false;
    String id = IndexUtils.buildURIContentID(uriid, delete);
    PSContentType ctype = PSContentType.URL;
    IndexJob.Priority priority = IndexJob.Priority.LOW;
    Map<String, String> params = new HashMap<>();
    params.put("psid-field-value", String.valueOf(uriid));
    indexManager.indexBatch(batch, id, ctype, this._urlsIndex, requester, priority, false, params);
    return true;
  }

  /**
   * Launch an indexing job for a XLink in a specific group.
   *
   * @param db
   *          database for loading data
   * @param batch
   *          optional indexing batch
   * @param xl
   *          the XLink to index
   * @param grps
   *          the groups to add the XLink in.
   * @param requester
   *          the requester
   * @param urgent
   *          whether to index at a higher priority
   */
  private void launchIndexJob(Database db, IndexBatch batch, XLink xl, Iterator<Group> grps, PSRequester requester, boolean urgent) {
    if (!grps.hasNext() || xl == null || db == null)
      return;
    // Only XLinks that pass XLinkRule and are accepted are indexed.
    if (!XLinkRule.isIndexable(xl) || ! xl.getAccepted()) // only index accepted comments and tasks
      return;
    String cid = IndexUtils.buildCommentContentID(xl.getId(), false);
    while (grps.hasNext()) {
      Group grp = grps.next();
      // should only get indexed once per group, so do it like this
      if (!isIndexable(db, grp)) {
        continue;
      }
      // should we only do this for then as task, if destination is public, else, as comment?
      this.launchIndexJob(cid, PSContentType.COMMENT, batch, grp, db, null, requester, urgent, false);
      this.launchIndexJob(cid, PSContentType.TASK, batch, grp, db, null, requester, urgent, false);
    }
  }

  /**
   * Launch an indexing job for a URI in a specific group.
   *
   * @param db
   *          database for loading data
   * @param batch
   *          optional indexing batch
   * @param uri
   *          the URI to index
   * @param releaseID
   *          individual releaseID, if any
   * @param grps
   *          the groups to add the URI in.
   * @param requester
   *          the requester
   * @param urgent
   *          whether to index at a higher priority
   */
  private void launchIndexJob(Database db, IndexBatch batch, URI uri, Long releaseID, Iterator<Group> grps, PSRequester requester, boolean urgent) {
    // Folders have no versions, so a folder with a releaseID is ignored. Paths under the site
    // prefix's general servlet are never indexed.
    if (!grps.hasNext() || uri == null || db == null || shouldIgnoreURI(uri.getPath()) || (releaseID != null && URIRule.isFolder(uri)))
      return;
    // Groups are filtered into a list first so that isSlowLane, the content ID and the content
    // type are computed once for all groups.
    List<Group> allgroups = new ArrayList<>();
    while (grps.hasNext()) {
      Group grp = grps.next();
      // should only get indexed once per group, so do it like this
      if (!isIndexable(db, grp)) {
        continue;
      }
      try {
        // Versions are indexed only in groups whose "indexVersions" property is not the default
        // "false". If the properties cannot be loaded, the group is skipped for this URI rather
        // than guessed.
        if (releaseID != null && "false".equals(GroupProperties.get(db, grp).getProperty("indexVersions", "false"))) {
          continue;
        }
      } catch (QueryFailedException | IOException ex) {
        LOGGER.error("Failed to load group properties for {}, versions will not be indexed", grp.getName(), ex);
        continue;
      }
      allgroups.add(grp);
    }

    // The slow lane is chosen per URI, not per group, so every group gets the same lane.
    boolean slowLane = isSlowLane(uri);

    String cid = IndexUtils.buildURIContentID(uri.getId(), releaseID, false);
    PSContentType ctype = IndexUtils.toContentType(uri);
    for (Group grp : allgroups) {
      Map<String, String> params = IndexUtils.buildParameters(uri, grp, releaseID);
      this.launchIndexJob(cid, ctype, batch, grp, db, params, requester, urgent, slowLane);
    }
  }

  /**
   * Launch an indexing job for a content.
   *
   * @param contentid
   *          The content id
   * @param ctype
   *          The content type
   * @param batch
   *          optional indexing batch
   * @param group
   *          The group where the content belongs
   * @param db
   *          database for loading data
   * @param params
   *          Specific indexing params
   * @param requester
   *          The requester
   * @param urgent
   *          whether to index at a higher priority
   * @param slowLane
   *          whether to index in the slow lane
   */
  void launchIndexJob(String contentid, PSContentType ctype, IndexBatch batch, Group group, Database db, Map<String, String> params, PSRequester requester, boolean urgent, boolean slowLane) {
    if (contentid == null || ctype == null || group == null)
      return;
    IndexJob.Priority priority = urgent ? IndexJob.Priority.HIGH : IndexJob.Priority.LOW;
    GroupIndex index = getIndex(db, group);
    // The requester is cloned per group so that each job carries the group name.
    PSRequester cloned = requester == null ? null : requester.cloneForGroup(group.getName());
    // index it asynchronously
    if (batch != null) {
       this.indexManager.indexBatch(batch, contentid, ctype, index, cloned, priority, false, slowLane, params);
    } else {
      this.indexManager.index(contentid, ctype, index, cloned, priority, slowLane, params);
      // make sure that we re-add the element even if a clear job is currently running
      if (urgent) {
        // An urgent job alone can be wiped by a clear job already running on this index. So the
        // content is also queued at LOW priority into each running clear batch. Each batch's total
        // is raised first so the batch counts the extra job before it is added.
        this.indexManager.getStatus(index).stream()
          .filter(job -> job.isBatch() && job.isClearJob())
          .forEach(job -> {
            job.getBatch().increaseTotal();
            this.indexManager.indexBatch(job.getBatch(), contentid, ctype, index, job.getRequester(), IndexJob.Priority.LOW, false, slowLane, params);
          });
      }
    }
  }

  /**
   * Sends the status of the indexing queue to the sender that supports keep-alive
   *
   * @param index
   *          the index to check (specifies whether it should just write information for the index or the overall
   *          jobs waiting)
   * @param out
   *          the writer
   */
  private void loadStatus(GroupIndex index, UniversalPrinter out) {
    List<IndexJob> jobs = indexManager.getStatus(index);

    // start xml
    out.startObject("status");

    // write current index, if any
    if (index != null) {
      out.startObject("index");
      out.field("groupid", index.getIndexID());
      out.endObject();
    }

    // write overall number of elements waiting for indexing
    out.startObject("jobs");
    out.field("total", jobs.size());
    Map<ContentType, Integer> counts = new HashMap<>();
    for (IndexJob job : jobs) {
      // Jobs are counted per content type. Each type is written as a field named by its lowercase
      // name.
      counts.put(job.getContentType(), !counts.containsKey(job.getContentType()) ? 1 : counts.get(job.getContentType()) + 1);
    }
    for (Map.Entry<ContentType, Integer> ct : counts.entrySet()) {
      out.field(ct.getKey().toString().toLowerCase(), ct.getValue());
    }
    out.endObject();

    out.endObject();
    out.flush();
  }

  /**
   * Lists all indexes available.
   *
   * @return collection of indexes
   */
  public synchronized Collection<GroupIndex> ListIndex() {
    // This is a read-only view over the live map, so it reflects later additions and removals.
    return Collections.unmodifiableCollection(this.indexes.values());
  }

  /**
   * Returns the index for the specified group.
   *
   * @param db the database connection to use
   * @param grp the groups
   * @return The index for the specified group.
   * @throws IllegalArgumentException if the index could not be created
   */
  public synchronized GroupIndex getIndex(Database db, Group grp) {
    return this.getIndex(db, grp, true);
  }

  /**
   * Removes the index.
   *
   * @param grpid the group id
   */
  public void removeIndex(long grpid) {
    // The index is closed but left in the map. Its files are deleted afterwards, and the directory
    // is removed only if that deletion succeeds.
    GroupIndex index = this.indexes.get(grpid);
    if (index != null)
      index.close();

    // Now remove the directory
    File directory = getIndexDirectory(grpid);
    if (directory.exists()) {
      try {
        removeIndexFiles(directory);
        Files.delete(directory.toPath());
      } catch (IOException ex) {
        LOGGER.error("Failed to delete index files for index {}", grpid, ex);
      }
    }
  }

  /**
   * Returns the index for the specified group.
   *
   * @param db the database connection to use
   * @param grp the groups
   * @param firsttime whether it's the first time create is called (attempt to recover)
   * @return The index for the specified group.
   * @throws IllegalArgumentException if the index could not be created
   */
  public GroupIndex getIndex(Database db, Group grp, boolean firsttime) {
    if (grp == null) {
      throw new IllegalArgumentException("Failed to create index as group is null");
    }
    // This method is not synchronized itself. The public two-argument overload is, so concurrent
    // creation of one group's index is serialised only when callers go through that overload.
    GroupIndex index = this.indexes.get(grp.getId());
    if (index == null) {
      File dir = getIndexDirectory(grp.getId());
      // First check that the index directory exists
      if (!dir.exists() && !dir.mkdirs()) {
        // Directory creation can fail, and the path can exist as a file. Both cases are rejected
        // before the index is opened.
        throw new IllegalArgumentException("Failed to create index directory " + dir.getAbsolutePath());
      } else if (!dir.exists() || !dir.isDirectory()) {
        throw new IllegalArgumentException("Invalid index directory " + dir.getAbsolutePath());
      }
      try {
        Analyzer analyzer = IndexAnalyzers.getAnalyzer(grp.getOwnerDirectory());
        index = new GroupIndex(dir, grp, analyzer, this.webapp);
      } catch (IndexOpenException ex) {
        if (firsttime) {
          try {
            Thread.sleep(1000L);
          } catch (InterruptedException e) {
            LOGGER.warn("Failed to wait 2s for other index to be created");
          }
          // A second opening of the same index directory fails with IndexOpenException. The call
          // waits one second and retries once with firsttime false. A second failure becomes an
          // IllegalArgumentException. The log message says 2s but the wait is 1000 ms.
          return getIndex(db, grp, false);
        }
        throw new IllegalArgumentException("Failed to create index already in use", ex);
      } catch (IllegalArgumentException ex) {
        // An index whose codec cannot be loaded is emptied once and reopened. Only the files
        // directly inside the directory are deleted, and the directory is kept. If the delete
        // fails, null is returned instead of throwing, so callers of getIndex can receive null on
        // this path.
        if (firsttime && ex.getMessage() != null && ex.getMessage().contains(CODEC_ERROR_MESSAGE)) {
          // we need to rebuild the index
          try {
            removeIndexFiles(dir);
            LOGGER.error("Cleared group index as it was incompatible. Group {} must be reindexed.", grp.getName());
            return getIndex(db, grp, false);
          } catch (IOException ioEx) {
            LOGGER.error("Failed to delete old group index. Group {} search is disabled.", grp.getName());
            return null;
          }
        }
        // Other IllegalArgumentExceptions, and codec failures on the retry, reach the caller
        // unchanged.
        throw ex;
      } catch (IndexException ex) {
        throw new IllegalArgumentException(ex.getMessage(), ex);
      } catch (IOException ex) {
        throw new IllegalArgumentException("Failed to read index definition " + ex.getMessage());
      } catch (SAXException ex) {
        throw new IllegalArgumentException("Failed to parse index definition " + ex.getMessage());
      }

      // associate new index with the group id
      this.indexes.put(grp.getId(), index);
      reloadGroupProperties(grp, db);
    }
    return index;
  }

  /**
   * Reloads the group properties in the group index.
   * Used when group properties have changed
   *
   * @param grp the group to reload the properties for
   * @param db the database
   */
  void reloadGroupProperties(Group grp, Database db) {
    // load parameters
    GroupIndex index = this.indexes.get(grp.getId());
    if (index != null) {
      String propValue;
      try {
        // Each group's "indexXFields" property is exposed to the index as the parameter
        // "ps-indexXFields", defaulting to "false".
        propValue = GroupProperties.get(db, grp).getProperty("indexXFields", "false");
        index.addParameters(Collections.singletonMap("ps-indexXFields", propValue));
      } catch (QueryFailedException | IOException ex) {
        LOGGER.warn("Failed to load group properties for {}", grp.getName(), ex);
      }
    }
  }

  /**
   * Saves all catalogs, then stops the indexing manager.
   */
  public void destroy() {
    // Catalogs are saved before the manager stops.
    Catalogs.saveAll();
    this.indexManager.stop();
  }

  // -----------------------------------------------------------------------------

  /**
   * Checks if a URI should be sent to the slow lane.
   *
   * @param uri
   *          The URI
   * @return <i>true</i> if the URI should be indexed in the slow lane.
   */
  boolean isSlowLane(URI uri) {
    // External URIs, folders and PSML never use the slow lane. Any other file whose size is
    // unknown (null) or above slowSize does. With the 1000000 default, a 1000001-byte file goes
    // slow and a 1000000-byte file does not.
    return !URIRule.isPSML(uri) && !URIRule.isFolder(uri) && !URIs.isExternal(uri) && (uri.getSize() == null || uri.getSize() > this.slowSize);
  }

  /**
   * Return the index directory to use for a group.
   * @param grpid the group id
   * @return the index directory
   */
  private File getIndexDirectory(long grpid) {
    return new File(this.webapp, INDEXES_LOCATION + "/" + grpid);
  }

  /**
   * Creates the help index to use.
   *
   * @return the index instance
   */
  private HelpIndex createHelpIndex() {
    return this.createHelpIndex(true);
  }

  /**
   * Creates the help index to use.
   *
   * @return the index instance
   */
  private HelpIndex createHelpIndex(boolean firstTime) {
    // The help and URL indexes use the same single codec-recovery retry as group indexes, but log
    // and return null instead of throwing.
    File dir = new File(this.webapp, INDEXES_LOCATION + "/help");
    if (!dir.exists() && !dir.mkdirs()) {
      LOGGER.error("Failed to create index directory {} for help content help search will be disabled", dir.getAbsolutePath());
      return null;
    }
    try {
      Analyzer analyzer = IndexAnalyzers.getAnalyzer("default");
      return new HelpIndex(dir, analyzer);
    } catch (IllegalArgumentException ex) {
      if (firstTime && ex.getMessage() != null && ex.getMessage().contains(CODEC_ERROR_MESSAGE)) {
        // we need to rebuild the index
        try {
          removeIndexFiles(dir);
          LOGGER.error("Cleared help index as it was incompatible. Help must be reindexed.");
          return this.createHelpIndex(false);
        } catch (IOException ioEx) {
          LOGGER.error("Failed to delete old help index. Help search is disabled.");
          return null;
        }
      }
      LOGGER.error("Failed to create help index. Help search is disabled.", ex);
    } catch (IOException | SAXException | IndexException ex) {
      LOGGER.error("Failed to create help index. Help search is disabled.", ex);
    }
    return null;
  }

  /**
   * Creates the URLs index to use.
   *
   * @return the index instance
   */
  private URLsIndex createURLsIndex() {
    return this.createURLsIndex(true);
  }

  /**
   * Creates the URLs index to use.
   *
   * @return the index instance
   */
  private URLsIndex createURLsIndex(boolean firstTime) {
    File dir = new File(this.webapp, INDEXES_LOCATION + "/urls");
    if (!dir.exists() && !dir.mkdirs()) {
      LOGGER.error("Failed to create index directory {} for urls", dir.getAbsolutePath());
      return null;
    }
    try {
      Analyzer analyzer = IndexAnalyzers.getAnalyzer("default");
      return new URLsIndex(dir, analyzer);
    } catch (IllegalArgumentException ex) {
      if (firstTime && ex.getMessage() != null && ex.getMessage().contains(CODEC_ERROR_MESSAGE)) {
        // we need to rebuild the index
        try {
          removeIndexFiles(dir);
          LOGGER.error("Cleared URLs index as it was incompatible. URLs must be reindexed.");
          return this.createURLsIndex(false);
        } catch (IOException ioEx) {
          LOGGER.error("Failed to delete old URLs index. URLs search is disabled.");
          return null;
        }
      }
      LOGGER.error("Failed to create URLs index. URLs search is disabled.", ex);
    } catch (IOException | SAXException | IndexException ex) {
      LOGGER.error("Failed to create URLs index. URLs search is disabled.", ex);
    }
    return null;
  }

  /**
   * Deletes the files directly inside a directory (but leave the folder).
   *
   * @param dir
   *          The directory to empty
   * @throws IOException
   *           If any exception occurred during the deletion
   */
  private static void removeIndexFiles(File dir) throws IOException {
    if (dir == null || !dir.exists() || !dir.isDirectory()) {
      return;
    }
    // listFiles returns null on an I/O error, so this case is skipped. Subdirectories are not
    // recursed into, and Files.delete fails on a non-empty one.
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        Files.delete(file.toPath());
      }
    }
  }

}
