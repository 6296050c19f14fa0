/*
 * Runs as a background process that archives, in one transaction, each version XLink attached to a
 * publication's XLink with the same content title and date as a given version. process opens its
 * own database, loads the reference version, then archives each unarchived match, recording
 * changes inside a batch and committing only after the loop. The volatile total and current
 * counters are updated by process and read by addThreadElements and writeThreadElements to report
 * progress. Once the database is open, every exit path closes it and calls complete with the
 * number archived.
 */
package com.obvavik.version;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkChanges;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Archives a version of a publication: the version of each document of the publication created
 * with it (attached to the publication, with the same title and creation date as the given one).
 */
public final class ArchivePublicationVersionThread extends ProcessThread {

  private final Long pubXLinkId;

  private final Long versionId;

  private volatile int total = 0;

  private volatile int current = 0;

  /**
   * @param username The member archiving the version
   * @param group The group
   * @param publication The publication
   * @param versionid The ID of the version XLink of one of its documents
   */
  public ArchivePublicationVersionThread(String username, Group group, Publication publication, Long versionid) {
    super(username, "Archiving version for publication " + publication.getId(), group);
    this.pubXLinkId = publication.getXLinkId();
    this.versionId = versionid;
  }

  @Override
  public void process() {
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      fail("Failed to open database: " + ex.getMessage());
      // With no database there is nothing to close, so complete is called directly with an empty
      // message.
      complete("");
      return;
    }
    updateStatus(ProcessStage.Status.INPROGRESS, "Computing versions to archive");
    Transaction tr = new Transaction(db);
    // Reset to 0 whenever the transaction is aborted after archiving began, so the final message
    // never counts discarded work.
    int archived = 0;
    try {
      tr.begin();
      Member member = DatabaseQuery.getMemberByUsername(db, getUsername());
      XLink version = DatabaseQuery.getXLinkById(db, this.versionId);
      // Returning here still runs the finally block, which closes the database and reports "0
      // versions were archived."
      if (version == null) {
        fail("Version " + this.versionId + " not found.");
        tr.abort();
        return;
      }
      Collection<XLinkForAttachedXLink> versions =
          DatabaseQuery.getXLinksForAttachedByAttachedToTitleCreated(db, this.pubXLinkId, version.getContentTitle(), version.getDate());
      this.total = versions.size();
      ChangesManager changes = ChangesManager.getInstance();
      String batch = "Archive version on publication XLink " + this.pubXLinkId;
      // completeBatch is reached only on the success path; on cancel or a database error the batch
      // is left uncompleted.
      changes.startBatch(db, batch);
      for (XLinkForAttachedXLink attached : versions) {
        // Incremented before the skip check, so skipped entries count as progress. For example, 3
        // matches with one already archived end with current 3 and archived 2.
        this.current++;
        XLink xl = attached.getXLink();
        if (xl == null || XLinks.isArchived(xl)) continue;
        URI uri = URIRule.getURIByXLink(xl);
        Date now = new Date();
        XLinkRule.archiveXLink(xl);
        xl.setModifiedBy(member);
        xl.setModifiedDate(now);
        // Archiving is announced to nobody, as for a single version.
        XLinkChanges xlchange = new XLinkChanges(uri, false);
        xlchange.addXLinkChange(xl, "archived", Notify.SILENT);
        try {
          xlchange.process(db);
        } catch (EmailException ex) {
          // A notification failure only adds a warning; the XLink stays archived and the loop
          // continues.
          updateStatus(ProcessStage.Status.WARNING, "Failed to notify archive of version " + xl.getId() + ": " + ex.getMessage());
        }
        // Without a URI the XLink is still archived and counted, but no last-modified date or
        // change is recorded.
        if (uri != null) {
          uri.setLastModified(now);
          changes.archiveVersion(db, uri, xl, XLinkRule.getGroups(xl));
        }
        archived++;
        // Cancellation is checked after each item, and aborting discards every archive made so far
        // in this run.
        if (wasCancelled()) {
          tr.abort();
          archived = 0;
          return;
        }
      }
      changes.completeBatch(db, batch);
      tr.commit();
    } catch (StartTransactionException ex) {
      fail("Failed to start transaction");
      tr.abort();
    } catch (DatabaseException ex) {
      fail("Failed to communicate with database: " + ex.getMessage());
      tr.abort();
      archived = 0;
    } finally {
      db.close();
      // For example, 1 gives "1 version was archived." and 2 gives "2 versions were archived."
      complete(archived == 1 ? "1 version was archived." : archived + " versions were archived.");
    }
  }

  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
    // Before process sets total, both attributes read 0.
    xml.openElement("progress", false);
    xml.attribute("total", this.total);
    xml.attribute("current", this.current);
    xml.closeElement();
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

}
