/*
 * Worker that drains UpdateQueue in batches and rebuilds the publications those documents touch.
 * run waits up to a minute for one id, then takes the ids already waiting without blocking, and
 * hands the set to update on a freshly opened database. update gathers the publications rooted at
 * or containing each id and rebuilds each one in its own transaction. A rebuild recomputes the
 * table of contents, compares its documents with those linked, links or unlinks them through each
 * document's "default" locator, and reports changes through ChangesManager.
 */
package com.obvavik.base.publication;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the documents from the {@link UpdateQueue} and updates their publications: the table of
 * contents is built again and the documents it holds are linked to the publication.
 */
public final class UpdateThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateThread.class);

  public UpdateThread() {
  }

  @Override
  public void run() {
    UpdateQueue queue = UpdateQueue.singleton();
    try {
      // The interrupt flag is checked once per pass. An interrupt during poll surfaces as
      // InterruptedException, which is caught outside the loop.
      while (!Thread.currentThread().isInterrupted()) {
        // The one-minute wait lets the loop recheck the interrupt flag even when nothing is
        // queued.
        Long uriid = queue.poll(1, TimeUnit.MINUTES);
        if (uriid == null) continue;
        // Keeps arrival order and drops ids repeated within the batch.
        Set<Long> uriids = new LinkedHashSet<>();
        uriids.add(uriid);
        // A zero timeout takes only what is already waiting. For example, after 5 is taken with 3
        // and 8 queued, the batch is {5, 3, 8}.
        for (Long next = queue.poll(0, TimeUnit.SECONDS); next != null; next = queue.poll(0, TimeUnit.SECONDS)) uriids.add(next);
        try (Database db = Database.open()) {
          update(db, uriids);
        } catch (DatabaseException | RuntimeException ex) {
          LOGGER.error("Unable to update the publications of URIs {}", uriids, ex);
        }
      }
    } catch (InterruptedException ex) {
      // Restores the interrupt status that was cleared when the exception was thrown, then falls
      // through to the stop log.
      Thread.currentThread().interrupt();
    }
    LOGGER.info("Publication update thread stopped");
  }

  /**
   * Updates the publications the URIs are the root or part of.
   */
  static void update(Database db, Set<Long> uriids) throws DatabaseException {
    Set<Publication> publications = new LinkedHashSet<>();
    for (Long id : uriids) {
      // An id can be the root of a publication, part of one or more publications, or both.
      Publication root = DatabaseQuery.getPublicationByRootURIID(db, id);
      if (root != null) publications.add(root);
      publications.addAll(DatabaseQuery.getPublicationsByURI(db, id));
    }
    for (Publication pub : publications) {
      // A separate transaction per publication: a failure aborts only that publication and the
      // remaining ones are still updated.
      Transaction tr = new Transaction(db);
      tr.begin();
      try {
        update(db, pub, uriids);
        tr.commit();
      } catch (DatabaseException | RuntimeException ex) {
        tr.abort();
        LOGGER.error("Unable to update publication {}", pub.getId(), ex);
      }
    }
  }

  /**
   * Builds the table of contents again and links the documents in it to the publication; reports
   * the change if its documents changed.
   *
   * @param uriids the URIs that changed: those still in the publication are reported as modified
   */
  private static void update(Database db, Publication pub, Set<Long> uriids) throws DatabaseException {
    PublicationManager manager = PublicationManager.singleton();
    // The cache is cleared first so that getNumberedTOC builds from current data and not from a
    // cached table of contents.
    manager.clearCachedTOC(pub);
    NumberedTOC toc = manager.getNumberedTOC(db, pub, true);
    XLink xl = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    // Without a table of contents or an XLink, nothing is linked, unlinked or reported.
    if (toc == null || xl == null) return;
    // Holds the ids currently linked. Those met in the table of contents are removed, so whatever
    // is left must be unlinked.
    Set<Long> linked = new HashSet<>();
    for (URI uri : DatabaseQuery.getURIsForPublication(db, xl)) linked.add(uri.getId());
    List<URI> added = new ArrayList<>(), modified = new ArrayList<>(), removed = new ArrayList<>();
    List<Long> deleted = new ArrayList<>();
    for (Long id : toc.documents) {
      boolean kept = linked.remove(id);
      // Skips documents that are already linked and did not change. For example, with linked
      // {1,2,3}, contents [2,4] and changed {2}: 2 is reported as modified, 4 is linked and added,
      // and 1 and 3 are left for removal.
      if (kept && !uriids.contains(id)) continue;
      URI uri = DatabaseQuery.getURIById(db, id);
      if (kept) {
        if (uri != null) modified.add(uri);
        continue;
      }
      // A new document is linked through its "default" locator. An id with no URI is skipped.
      Locator loc = uri == null ? null : locator(db, uri);
      if (loc != null) {
        loc.addPublications(xl);
        added.add(uri);
      }
    }
    for (Long id : linked) {
      URI uri = DatabaseQuery.getURIById(db, id);
      Locator loc = uri == null ? null : locator(db, uri);
      // A linked id with no URI left is reported as deleted and has no locator to unlink.
      if (uri == null) deleted.add(id);
      if (loc != null) {
        loc.removePublications(xl);
        removed.add(uri);
      }
    }
    // Changes that are only modifications are not reported on their own.
    if (!added.isEmpty() || !removed.isEmpty() || !deleted.isEmpty())
      ChangesManager.getInstance().modifyPublication(db, pub, added, modified, removed, deleted);
  }

  /**
   * Returns the URI's first locator with the fragment "default", or creates an accepted one,
   * inserts it and attaches it to the URI.
   */
  private static @Nullable Locator locator(Database db, URI uri) throws DatabaseException {
    for (Locator loc : uri.getLocatorsCol()) {
      if ("default".equals(loc.getFragment())) return loc;
    }
    Locator loc = Locator.create(db);
    loc.setFragment("default");
    loc.setAccepted(Boolean.TRUE);
    loc = loc.insert(db);
    loc.setURI(uri);
    uri.addLocators(loc);
    return loc;
  }

}
