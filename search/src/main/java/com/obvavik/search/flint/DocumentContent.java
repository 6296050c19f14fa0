package com.obvavik.search.flint;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.flint.indexing.IndexJob;
import org.obvavik.flint.indexing.IndexListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Flint document for page seeder uri
 */
public final class DocumentContent implements Content {
  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentContent.class);

  /**
   * Identity of the content: the URI ID, the group it is indexed under (null for a deleted
   * document) and an optional release ID.
   */
  private final Long _id;
  private final Long _groupID;
  private final Long _releaseID;

    /** Job associated with this content */
    private final IndexJob _job;

  // resolved data
  private String mediatype = null;
  private String workflowAsXML = null;
  private String publicationsAsXML = null;
  private String uriAsPSML = null;
  /**
   * Set to true once resolve has run, even when it failed, so the lookup is tried at most once per
   * instance.
   */
  private boolean resolved  = false;
  private boolean deleted   = false;
  /**
   * Only one of contentStream and contentFile is used: the stream is built only when no file was
   * found.
   */
  private InputStream contentStream = null;
  private File contentFile = null;

  /**
   * Creates a new content
   */
  public DocumentContent(Long id, Long groupid, Long releaseID, @Nullable IndexJob job) {
    _id = id;
    _groupID = groupid;
    _releaseID = releaseID;
    _job = job;
  }

  /**
   * Create a new document content, for a deleted document.
   * 
   * <p>
   * This means that the content will belong to no group and
   * will be marked as deleted
   * 
   * @param id the id of the uri that has been deleted
   * @param releaseID The ID of the release if any
   * 
   * @return The document content
   */
  public static DocumentContent deleteDocumentContent(Long id, Long releaseID) {
    // The private constructor leaves the group null and marks the content as deleted before any
    // resolve.
    return new DocumentContent(id, releaseID);
  }

  private DocumentContent(Long id, Long releaseID) {
    this._id = id;
    this._releaseID = releaseID;
    // Because deleted is already true, resolveDeleted returns at once and no group lookup decides
    // the outcome.
    this.deleted = true;
    // no group left
    this._groupID = null;
    this._job = null;
  }

  @Override
  public String getContentID() {
    return this._id.toString();
  }


  @Override
  public ContentType getContentType() {
    return PSContentType.DOCUMENT;
  }

  /**
   * Returns a handle to the snippet source.
   * 
   * <p>
   * This stream may be flagged as is thread safe. If it is not,
   * the stream is required to be used before the next content is resolved.
   * This method may return null if the resource does not exist anymore.
   * 
   */
  @Override
  public InputStream getSource() throws IndexException {
    // Each accessor resolves lazily, so the first call opens a database connection and may throw
    // IndexException.
    if (!this.resolved) this.resolve();
    // if flagged as deleted - always return null
    if (isDeleted()) return null;
    return this.contentStream;
  }

  @Override
  public String getMediaType() throws IndexException {
    if (!this.resolved) this.resolve();
    return this.mediatype;
  }

  @Override
  public File getFile() throws IndexException {
    if (!this.resolved) this.resolve();
    // if flagged as deleted - always return null
    if (isDeleted()) return null;
    return this.contentFile;
  }

  @Override
  public boolean isDeleted() throws IndexException {
    if (!this.resolved) this.resolve();
    return this.deleted;
  }

  @Override
  public DeleteRule getDeleteRule() {
    // This does not resolve, so the deleted flag here is only set if resolve already ran or the
    // instance came from deleteDocumentContent. A release ID always wins, so only that release's
    // entry is removed.
    if (this._releaseID != null) return DeleteRules.newDeleteSingleDocumentReleaseQuery(this._id, this._releaseID);
    // A deleted document without a release removes every release entry for the URI.
    if (this.deleted     ) return DeleteRules.newDeleteAllDocumentReleasesQuery(this._id);
    return DeleteRules.newDocumentDeleteRule(this._id);
  }

  /**
   * @return The workflow information for this content
   * 
   * @throws IndexException If thrown by resolve method
   */
  public String getWorkflowXML() throws IndexException {
    if (!this.resolved) this.resolve();
    return this.workflowAsXML;
  }

  /**
   * @return The publication information for this content
   * 
   * @throws IndexException If thrown by resolve method
   */
  public String getPublicationsXML() throws IndexException {
    if (!this.resolved) this.resolve();
    return this.publicationsAsXML;
  }

  /**
   * @return A PSML representation of this uri.
   */
  public String getURIAsPSML() {
    // Unlike the other getters this does not resolve, so it stays null until another getter has
    // run resolve. It is also null for PSML documents and deleted content.
    return this.uriAsPSML;
  }

  @Override
  public String toString() {
    return this._id.toString();
  }

  /**
   * Resolves the content and metadata of this document from the database.
   */
  private void resolve() throws IndexException {
    // already resolved
    if (this.resolved) return;
    // resolve content
    try {
      // The database is closed in the inner finally rather than by try-with-resources, so the
      // transaction can be aborted before the close.
      @SuppressWarnings("resource")
      Database db = Database.open();
      Transaction tr = null;
      try {
        tr = new Transaction(db);
        tr.begin();

        // get URI
        URI uri    = DatabaseQuery.getURIById(db, this._id);
        // With a null group ID, as for deleted documents, resolveDeleted is skipped because the
        // deleted flag is already set.
        Group group = DatabaseQuery.getGroupById(db, this._groupID);
        this.resolveDeleted(uri, group, db);

        if (!this.deleted) {
          // set mediatype early
          this.mediatype = uri.getType();

          // -1 means no size was found; only a fetched file sets it, and only a value of 0 or more
          // updates the URI.
          long size = -1;

          // on non PSML documents we always get the content from the fs - regardless of release
          boolean isPSML = URIRule.isPSML(uri);
          if (!isPSML) {
            // resolve psml representation
            DocumentContentResolver psmlResolver = new DocumentContentResolver(this._id, group.getName());
            psmlResolver.setPSMLFormat(true);
            psmlResolver.setReleaseId(this._releaseID); // Make quotes release specific

            // read to string
            StringWriter  psml = new StringWriter();
            IOUtils.copy(psmlResolver.getContent(db), psml, StandardCharsets.UTF_8);
            // The XML declaration is removed so the PSML string can be embedded inside other XML.
            this.uriAsPSML = XMLUtils.removeXMLDeclaration(new StringBuffer(psml.toString())).toString();

            // resolve file
            if (uri != null && !URIs.isExternal(uri) && !"folder".equals(uri.getType())) {
              try (URIFetcher fetcher = new InternalURIFetcher(uri, null)) {
                this.contentFile = fetcher.getFile();
                size = fetcher.getContentLength();
              }
            }

          }

          // resolve stream
          if (this.contentFile == null) {
            // resolve content
            DocumentContentResolver resolver = new DocumentContentResolver(this._id, group.getName());
            resolver.setReleaseId(this._releaseID); // Make quotes release specific
            resolver.setPSMLFormat(isPSML); // with the documentinfo of the URI (its labels)
            // We allow transclusion
            UserDetails.Builder userdetails = new UserDetails.Builder();
            // The content is resolved with admin flags so that transclusions are expanded whatever
            // the rights of the requesting user.
            userdetails.setFlags("admin", "");
            resolver.setTransclude(userdetails.build());
            this.contentStream = resolver.getContent(db);
          }

          // resolve flint fields
          this.workflowAsXML = IndexUtils.getWorkflowXML(db, uri, this._releaseID);
          this.publicationsAsXML = IndexUtils.getPublicationsXML(db, uri, this._releaseID);

          if (!isPSML) {
            // set the size of the content if we found it
            if (size >= 0 && (uri.getSize() == null || uri.getSize().longValue() != size)) {
              uri.setSize(size);
            }

                // log a warning if the content exceeds the maximum indexing size
                int maxSize = GlobalSettings.getInt("maxIndexingSize", PSTranslatorFactory.MAX_INDEXING_SIZE);
                // This only warns through the job's listener. Without a job, for example on
                // deleted content, nothing is reported.
                if (this._job != null && size > maxSize) {
                  IndexListener listener = IndexMaster.getInstance().getListener();
                    listener.warn(this._job, "Content for document with ID " + uri.getId() + " was not indexed as it exceeds the maxIndexingSize of " + maxSize + " bytes");
                }

          }

        }

        tr.commit();
      } catch (Exception ex) {
        if (tr != null) {
          tr.abort();
        }
        // Rethrown after the abort so the outer handlers can wrap it in IndexException.
        throw ex;
      } finally {
        db.close();
        db = null;
      }
    } catch (IOException ex) {
      throw new IndexException("Failed to resolve content because of a IO error: " + ex.getMessage(), ex);
    } catch (DatabaseException ex) {
      throw new IndexException("Failed to resolve content because of a Database error: " + ex.getMessage(), ex);
    } catch (Exception ex) {
      throw new IndexException("Failed to resolve content: " + ex.getMessage(), ex);
    } catch (Throwable ex) {
      // A non-Exception Throwable, such as an Error, is only logged. The content is still marked
      // resolved, with whatever fields were set before the failure.
      LOGGER.warn("Failed to resolve content", ex);
    } finally {
      this.resolved = true;
    }

  }
  
  /**
   * Resolves using the URIRule lib.
   * 
   * @param uri   the uri
   * @param group the group
   * @param db    the db
   * 
   * @throws DatabaseException If thrown by the database queries
   * @throws IOException       If thrown while checking the uri
   */
  private void resolveDeleted(URI uri, Group group, Database db) throws DatabaseException, IOException {
    // Checks run in order and stop at the first one that marks the content deleted: missing URI or
    // group, URI outside the group, ignored alias, then a missing or archived release.
    if (this.deleted) return;

    // A null URI or group counts as deleted rather than as an error.
    this.deleted = uri == null || group == null || !URIRule.belongsToGroup(db, this._id, group.getName());
    if (this.deleted) return;

    // follow alias. Check if the alias should have been deleted
    this.deleted = IndexUtils.shouldIgnoreURI(uri, db);
    if (this.deleted) return;

    // if resolving a concrete release, check it's not archived
    if (this._releaseID != null) {
      // Only a concrete release is checked. A release ID that no longer exists also counts as
      // deleted.
      XLink release = DatabaseQuery.getXLinkById(db, this._releaseID);
      this.deleted = release == null || XLinks.isArchived(release);
    }

  }


}
