package com.obvavik.search.flint;

import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A comment or task content based on an XLink.
 *
 */
public final class XLinkContent implements Content {

  private static final Logger LOGGER = LoggerFactory.getLogger(XLinkContent.class);

  private final Long _id;
  private final boolean _asTask;

  private Long deleteID = null;

  private boolean resolved = false;
  private boolean deleted = false;
  private String _mediatype = null;
  private Long _groupID = null;

  private byte[] content = null;
  private String publicationsAsXML = null;

  /**
   * Creates a database object content.
   */
  public XLinkContent(Long id, Long groupID, boolean asTask) {
    this._id = id;
    this._asTask = asTask;
    this._groupID = groupID;
  }

  /**
   * Returns a new XLinkContent intended to delete the content.
   *
   * @param id           The ID of the comment or task
   * @param asTask       Whether it is a task
   *
   * @return the content to delete.
   */
  public static XLinkContent deleteXLinkContent(Long id, boolean asTask) {
    return new XLinkContent(id, asTask);
  }

  /**
   * Delete database object content.
   */
  private XLinkContent(Long id, boolean asTask) {
    this._id = id;
    this._asTask = asTask;
    // This is a delete instance
    this.deleted = true;
    this._groupID = null;
  }

  public ContentType getContentType() {
    return PSContentType.COMMENT;
  }

  public String getPublicationsXML() {
    if (!this.resolved) resolve();
    return this.publicationsAsXML;
  }

  @Override
  public String getContentID() {
    return this._id.toString();
  }

  @Override
  public InputStream getSource() {
    if (!this.resolved) resolve();
    if (isDeleted()) return null;
    // If resolution failed before content was set, content is null and this throws.
    return new ByteArrayInputStream(this.content);
  }

  @Override
  public File getFile(){
    return null;
  }

  @Override
  public String getMediaType() {
    if (!this.resolved) resolve();
    return this._mediatype;
  }

  @Override
  public boolean isDeleted() {
    if (!this.resolved) resolve();
    return this.deleted;
  }

  public DeleteRule getDeleteRule() {
    // deleteID is set only during resolve, so it is null until isDeleted or another getter has
    // run.
    return this._asTask? DeleteRules.newTaskDeleteRule(this.deleteID) :DeleteRules.newCommentDeleteRule(this.deleteID);
  }

  // Initialise the content from the database
  private void resolve() {
    if (this.resolved) return;
    try {
      Database db = Database.open();
      // Open a transaction
      Transaction tr = null;
      try {
        tr = new Transaction(db);
        tr.begin();
        XLink xl = DatabaseQuery.getXLinkById(db, this._id);
        // Tasks are identified by their thread root; comments use the XLink itself.
        XLink taskRoot = xl != null && this._asTask ? XLinks.getThreadRoot(xl) : null;
        Group group = DatabaseQuery.getGroupById(db, this._groupID);
        // Remember whether the caller asked for deletion, since deleted is overwritten below.
        boolean deleteRequested = this.deleted;
        if (!this.deleted) this.deleted = xl == null;
        // Content outside the requested group is treated as deleted.
        if (!this.deleted) this.deleted = !XLinkRule.belongsToGroup(taskRoot != null? taskRoot : xl, group);
        // Create the XML for the task or comment
        try (UniversalPrinter xml = UniversalPrinter.newWriter(OutputType.XML)) {
          if (this._asTask) {
            this._mediatype = "application/vnd.obvavik.task+xml";
            if (!this.deleted && !XLinkRule.isTask(xl)) this.deleted = true;
            // Explicit delete requests and rootless links use the given ID; otherwise the task
            // root ID is used.
            this.deleteID = taskRoot == null || deleteRequested ? this._id : taskRoot.getId();
            // Only get the content if needed
            if (!this.deleted) {
              Discussion task = new Discussion(taskRoot, Collections.singleton(group.getName()));
              // Loads at most 1000 comments of the thread.
              task.loadAllComments(db, 1000);
              // A reply count of -1 marks the task as removed
              if (task.getReplyCount().intValue() == -1) this.deleted = true;
              else {
                task.loadUri(db, group);
                xml.writeDiscussion(task, "task", db, null, true, true, true, null);
              }
            }
          } else {
            this._mediatype = "application/vnd.obvavik.comment+xml";
            if (!this.deleted) this.deleted = XLinks.isArchived(xl);
            // Workflow comments are never indexed.
            if (!this.deleted && xl.getContentRole().equals("Workflow")) this.deleted = true;
            // xl is dereferenced above without a null check when not deleted.
            this.deleteID = xl == null ? this._id : xl.getId();
            // Only get the content if needed
            if (!this.deleted) {
              xml.writeComment(xl, db, null, null, true, true, true, true, null);
            }
          }
          // Even deleted content gets a byte array, possibly empty.
          this.content = xml.toString().getBytes(StandardCharsets.UTF_8);
        } // end of writing XML

        // Retrieve the publications as XML
        if (xl != null) {
          Locator loc = LocatorRule.getLocatorByXLink(xl);
          if (loc != null) this.publicationsAsXML = IndexUtils.getPublicationsXML(db, loc);
        }

        // Commit the transaction
        tr.commit();
      } catch (Exception ex) {
        // Abort only on failure; the exception is rethrown and then logged by the outer catch.
        if (tr  != null) tr.abort();
        // Pass on the exception
        throw ex;
      } finally {
        db.close();
        db = null;
      }
    } catch (Throwable ex) {
      // Just make sure we don't break the index
      LOGGER.warn("Failed to resolve content", ex);
      if (this._mediatype == null) this._mediatype = this._asTask ? "application/vnd.obvavik.task+xml" : "application/vnd.obvavik.comment+xml";
      if (this.deleteID == null) this.deleteID = this._id;
    } finally {
      // Always resolved afterwards; after a failure, an unset media type and delete ID get fallback
      // values, while unset content stays null.
      this.resolved = true;
    }
  }

}
