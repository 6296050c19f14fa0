/*
 * Unresolves the incoming XRefs of the URIs queued through addURI, after newInstance has created
 * the thread. process opens the database, runs run inside one transaction, and commits only when
 * run reports success, aborting otherwise. run turns each folder into itself plus the URIs under
 * its path, deletes every XRef link to those targets, then records each affected source document
 * in one change batch. The total and current fields are written during run and read by the two
 * progress writers.
 */
package com.obvavik.thread;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.URIRule;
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
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Unresolves the XRefs pointing to URIs (for a folder, to every URI in it): the link of each XRef
 * to its target is removed, so it keeps its href but no longer points to the URI, and the source
 * documents are reindexed.
 */
public final class UnresolveXRefsThread extends ProcessThread {

  /**
   * Ids in the order they were added; addURI keeps out duplicates.
   */
  private final List<Long> uris = new ArrayList<>();

  /**
   * Volatile so progress writers on other threads see the counts as run updates them.
   */
  private volatile int total = 0;

  private volatile int current = 0;

  private UnresolveXRefsThread(String username, Group group) {
    super(username, "Unresolving XRefs for group " + group.getName(), group);
  }

  /**
   * @param uriid A URI whose incoming XRefs are unresolved.
   */
  public void addURI(Long uriid) {
    if (!this.uris.contains(uriid)) this.uris.add(uriid);
  }

  @Override
  public void process() {
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      // A failed open is reported and completed without any transaction being started.
      fail("Failed to open database: " + ex.getMessage());
      complete("");
      return;
    }
    try {
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        // run returns false on cancellation or a database error, and the abort then discards every
        // link deleted so far.
        if (run(db, tr)) tr.commit();
        else tr.abort();
      } catch (StartTransactionException ex) {
        fail("Failed to start transaction");
      } catch (DatabaseException ex) {
        fail("Failed to commit: " + ex.getMessage());
        tr.abort();
      }
    } finally {
      db.close();
    }
  }

  /**
   * Unresolves the XRefs within the given transaction, without committing it.
   *
   * @return <code>true</code> if it succeeded.
   */
  @Override
  public boolean run(Database db, Transaction tr) {
    int unresolved = 0;
    try {
      updateStatus(ProcessStage.Status.INPROGRESS, "Computing documents to process");
      Collection<URI> targets = new ArrayList<>();
      for (Long id : this.uris) {
        URI uri = DatabaseQuery.getURIById(db, id);
        if (uri == null) continue;
        targets.add(uri);
        if (URIRule.isFolder(uri)) {
          // Adds a trailing slash to the folder path, so "/docs" becomes "/docs/" before the
          // subpath query.
          String path = uri.getPath().endsWith("/") ? uri.getPath() : uri.getPath() + '/';
          targets.addAll(DatabaseQuery.getURIsBySchemeHostPortSubpathMediaDocumentType(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), path, null, null));
        }
      }
      // A folder counts as one target plus each URI returned under its path.
      this.total = targets.size();
      // A source may point to several targets; the set lists it once, in first-seen order, so it
      // is modified only once below.
      Set<URI> sources = new LinkedHashSet<>();
      Date now = new Date();
      for (URI target : targets) {
        this.current++;
        for (LocatorForXLink lfx : DatabaseQuery.getLocatorForXLinksByURIReverseXRef(db, target)) {
          XLink xref = lfx.getXLink();
          URI source = URIRule.getURIByXLink(xref);
          // The link is removed from both the XLink and its locator before the row is deleted, so
          // in-memory objects match the database.
          xref.removeLocatorsForXLink(lfx);
          lfx.getLocator().removeXLinksForLocator(lfx);
          lfx.delete(db);
          xref.setModifiedDate(now);
          if (source != null) sources.add(source);
          unresolved++;
        }
        // Cancellation is checked only after a whole target's links are removed.
        if (wasCancelled()) return false;
      }
      // The source documents changed: their XRefs must be reindexed.
      ChangesManager changes = ChangesManager.getInstance();
      String batch = "XRefs unresolve for group " + getGroup();
      // All source changes share one batch, which is completed after the last modifyURI.
      changes.startBatch(db, batch);
      for (URI source : sources) {
        source.setLastModified(now);
        changes.modifyURI(db, batch, source);
      }
      changes.completeBatch(db, batch);
    } catch (DatabaseException ex) {
      fail("Failed to unresolve XRefs: " + ex.getMessage());
      return false;
    }
    // For example, 1 gives "1 cross-reference was unresolved" and 3 gives "3 cross-references were
    // unresolved".
    complete(unresolved == 1 ? "1 cross-reference was unresolved" : unresolved + " cross-references were unresolved");
    return true;
  }

  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
    xml.openElement("progress", false);
    // Current may trail total while run is still working; both stay 0 before run starts.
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

  /**
   * @param username The member unresolving the XRefs
   * @param group The group
   */
  public static UnresolveXRefsThread newInstance(String username, Group group) {
    return new UnresolveXRefsThread(username, group);
  }

}
