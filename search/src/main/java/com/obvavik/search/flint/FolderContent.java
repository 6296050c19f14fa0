package com.obvavik.search.flint;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.InputStream;

import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Flint document for page seeder folders
 */
public final class FolderContent implements Content {
  
  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FolderContent.class);

  /**
   * The group is only used to name the resolver; whether the folder is deleted depends on the URI
   * alone.
   */
  private final Long _id;
  private final Long _groupID;

  // resolved data
  private boolean resolved  = false;
  private boolean deleted   = false;
  private InputStream contentStream = null;

  /**
   * @param id       the uri id
   * @param groupID  the group id
   */
  public FolderContent(Long id, Long groupID) {
    this._id = id;
    this._groupID = groupID;
  }

  @Override
  public String getContentID() {
    return this._id.toString();
  }

  @Override
  public ContentType getContentType() {
    return PSContentType.FOLDER;
  }

  /**
   * Returns always null.
   * 
   * <p>
   * Uses the stream instead.
   */
  @Override
  public File getFile() {
    // Folders are always served as a PSML stream, never as a file.
    return null;
  }

  /**
   * Returns always the same mimetype as this is a pull content instead of embedded content.
   * 
   * <p>Uses the stream instead.
   */
  @Override
  public String getMediaType() {
    return "application/vnd.obvavik.folder";
  }

  /**
   * Returns a handle to the snippet source.
   * 
   * <p>This stream may be flagged as is thread safe. If it is not,
   * the stream is required to be used before the next content is resolved.
   * This method may return null if the resource does not exist anymore.
   * 
   */
  @Override
  public InputStream getSource() {
    if (!this.resolved) this.resolve();
    // if flagged as deleted - always return null
    if (this.deleted) return null;
    return this.contentStream;
  }

  @Override
  public boolean isDeleted() {
    if (!this.resolved) {
      this.resolve();
    }
    return this.deleted;
  }

  /**
   * The delete rule does not depend on resolve state; it always targets the folder ID.
   */
  public DeleteRule getDeleteRule() {
    return DeleteRules.newFolderDeleteRule(this._id);
  }

  /**
   * Resolves the PSML content of this folder from the database.
   */
  private void resolve() {
    // already resolved
    if (this.resolved) return;

    // resolve content
    Transaction tr = null;
    try {
      @SuppressWarnings("resource")
      Database db = Database.open();
      try {
        tr = new Transaction(db);
        tr.begin();

        URI uri = DatabaseQuery.getURIById(db, this._id);
        // A missing URI marks the folder as deleted before any group lookup.
        this.deleted = uri == null;

        if (!this.deleted) {
          // follow alias
          this.deleted = IndexUtils.shouldIgnoreURI(uri, db);
        }

        if (!this.deleted) {
          // The group lookup happens only after the URI is known to exist and is not ignored.
          Group group = DatabaseQuery.getGroupById(db, this._groupID);

          // folders are never resolved against the file system
          // resolve psml representation
          DocumentContentResolver psmlResolver = new DocumentContentResolver(this._id, group.getName());
          psmlResolver.setPSMLFormat(true);
          this.contentStream = psmlResolver.getContent(db);
        }

        tr.commit();
      } catch (URIException ex) {
        // may happen if URI is being created or deleted
        Thread.sleep(200);
        // After a 200 ms pause the URI is read again. If it still exists, the error is real and is
        // rethrown; if it is gone, the folder is treated as deleted.
        URI uri = DatabaseQuery.getURIById(db, this._id);
        if (uri != null) {
          // exists, abort!
          if (tr != null) tr.abort();
          throw ex;
        }
        // doesn't exist, set as deleted
        tr.commit();
        this.deleted = true;
      } finally {
        db.close();
        db = null;
      }
    } catch (Throwable t) {
      // Every failure, including a rethrown URIException, is logged and rethrown. The folder then
      // stays unresolved so that it is not indexed with missing content.
      if (t instanceof InterruptedException) Thread.currentThread().interrupt();
      LOGGER.warn("Failed to resolve content", t);
      this.contentStream = null;
      this.deleted = false;
      throw new IllegalStateException("Failed to resolve content", t);
    }
    this.resolved = true;

  }


}
