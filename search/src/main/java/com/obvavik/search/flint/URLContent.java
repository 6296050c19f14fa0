/*
 * Represents a URL document, optionally within a group and a release, as indexable content loaded
 * from the database on first use. The first call to getExtraXML, getSource, getMediaType or
 * isDeleted runs resolve once in its own transaction. That run decides whether the URL or its
 * release is archived and, if not, loads the content as PSML; when no group is given, it also adds
 * an extra element counting reverse cross-references. Instances made by deleteURLContent start as
 * deleted and only serve to remove index entries, whose scope getDeleteRule picks from the release
 * ID and the deleted flag.
 */
package com.obvavik.search.flint;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.File;
import java.io.InputStream;
import java.util.Set;

import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A URL content.
 *
 */
public final class URLContent implements Content {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSHelpContent.class);

  private final Long _id;
  private final Long _releaseID;
  private final Long _groupID;
  /**
   * When true and no group is given, the extra XML lists the groups found for this URL through
   * reverse cross-reference comments.
   */
  private final boolean _includeGroups;

  private boolean resolved = false;
  private boolean deleted = false;

  private InputStream contentStream = null;
  /**
   * Stays null for group-scoped, deleted or failed content.
   */
  private String extraXML = null;

  /**
   * Creates a database object content.
   */
  public URLContent(Long id, Long groupid, Long releaseID, boolean includeGroups) {
    this._id = id;
    this._groupID = groupid;
    this._releaseID = releaseID;
    this._includeGroups = includeGroups;
  }

  /**
   * Returns a new URLContent intended to delete the content of the compound URL.
   *
   * @param id           The ID of the compound URL
   * @param releaseID    The ID of the release, <code>null</code> for all releases
   *
   * @return the content to delete.
   */
  public static URLContent deleteURLContent(Long id, Long releaseID) {
    // The release ID narrows deletion to that release; null removes every release.
    return new URLContent(id, releaseID);
  }

  /**
   * Delete database object content.
   */
  private URLContent(Long id, Long releaseID) {
    this._id = id;
    this._releaseID = releaseID;
    this.deleted = true;

    this._groupID = null;
    this._includeGroups = false;
  }

  public ContentType getContentType() {
    return PSContentType.URL;
  }

  @Override
  public File getFile() {
    // URL content is served only as a stream from the database.
    return null;
  }

  public String getExtraXML() throws IndexException  {
    if (!this.resolved) resolve();
    return this.extraXML;
  }

  @Override
  public String getContentID() {
    return this._id.toString();
  }

  @Override
  public InputStream getSource() throws IndexException  {
    if (!this.resolved) resolve();
    if (isDeleted()) return null;
    return this.contentStream;
  }

  @Override
  public String getMediaType() throws IndexException {
    // The media type is fixed, but the call still loads the content from the database on first
    // use.
    if (!this.resolved) resolve();
    return "application/vnd.obvavik.url+xml";
  }

  @Override
  public boolean isDeleted() throws IndexException {
    if (!this.resolved) resolve();
    return this.deleted;
  }

  public DeleteRule getDeleteRule() {
    // For example, ID 12 with release 5 deletes just that release's entry; a deleted instance
    // without a release deletes all releases of 12; otherwise the URL's own rule applies.
    if (this._releaseID != null) return DeleteRules.newDeleteSingleURLReleaseQuery(this._id, this._releaseID);
    if (this.deleted) return DeleteRules.newDeleteAllURLReleasesQuery(this._id);
    return DeleteRules.newURLDeleteRule(this._id);
  }

  @Override
  public String toString() {
    return this._id.toString();
  }

  // Initialise the content from the database
  private void resolve() throws IndexException {
    if (this.resolved) return;
    try {
      Database db = Database.open();
      // Open a transaction
      Transaction tr = null;
      try {
        tr = new Transaction(db);
        tr.begin();
        // First check if the uri is archived
        URI uri =  DatabaseQuery.getURIById(db, this._id);
        // If it is not, check whether the release is
        if (!this.deleted) {
          // An archived URI marks the content deleted; delete instances skip these checks because
          // they start deleted.
          this.deleted = uri.isArchived();
          if (!this.deleted && this._releaseID != null) {
            XLink release = DatabaseQuery.getXLinkById(db, this._releaseID);
            // A release that no longer exists counts as deleted, as does an archived one.
            this.deleted = release == null || XLinks.isArchived(release);
          }
        }
        // Load the content
        if (!this.deleted) {
          Group group = this._groupID == null? null : DatabaseQuery.getGroupById(db, this._groupID);
          // A null group name is passed when no group is known.
          DocumentContentResolver resolver = new DocumentContentResolver(this._id, group == null ? null : group.getName());
          resolver.setPSMLFormat(true);
          resolver.setReleaseId(this._releaseID);
          this.contentStream = resolver.getContent(db);
          // The extra element is built only for content with no group.
          if (group == null) {
            XMLStringWriter extra = new XMLStringWriter(XML.NamespaceAware.No);
            extra.openElement("extra");
            // Counts XLinks pointing back to this URL across all groups; for example, three such
            // links give a reversexref-count of 3.
            extra.attribute("reversexref-count", DatabaseQuery.getXLinksCountByReverseXRefsURIAllGroups(db, this._id).intValue());
            // Add details of the group
            if (this._includeGroups) {
              Set<Group> groups = DatabaseQuery.getGroupsByURIReverseXRefsComments(db, this._id);
              for (Group agroup : groups) {
                extra.openElement("group");
                extra.attribute("name", agroup.getName());
                extra.attribute("id", agroup.getId().toString());
                extra.closeElement();
              }
            }
            extra.closeElement();
            // Set the XML
            this.extraXML = extra.toString();
          }
        }
        // Commit the transaction
        tr.commit();
      } finally {
        if (tr != null) tr.abort();
        // Runs on every path, whether the transaction committed or failed.
        db.close();
        db = null;
      }
    } catch (URIException ex) {
      // Checked failures are rethrown as IndexException with the cause's message. Only
      // non-Exception throwables, such as errors, fall through to the warning below and are
      // swallowed.
      throw new IndexException("Failed to resolve content because of a URI error: "+ex.getMessage(), ex);
    } catch (DatabaseException ex) {
      throw new IndexException("Failed to resolve content because of a Database error: "+ex.getMessage(), ex);
    } catch (Exception ex) {
      throw new IndexException("Failed to resolve content: "+ex.getMessage(), ex);
    } catch (Throwable ex) {
      // just make sure we don't break the index
      LOGGER.warn("Failed to resolve content", ex);
    } finally {
      // Marked resolved even after a failure, so later calls never retry and see the state left at
      // that point, such as a null stream.
      this.resolved = true;
    }
  }

}
