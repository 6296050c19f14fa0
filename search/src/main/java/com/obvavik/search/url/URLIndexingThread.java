package com.obvavik.search.url;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;

import java.util.ArrayList;
import java.util.List;

import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread to reindex URLs.
 */
public final class URLIndexingThread extends ProcessThread {

  /**
   * Logger for this thread.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(URLIndexingThread.class);

  /**
   * Whether we should clear the index first.
   */
  private boolean clearFirst = false;

  /**
   * Total number of items to index.
   */
  private volatile int total = 0;

  /**
   * Number of items indexed so far.
   */
  private volatile int alreadyDone = 0;

  /**
   * The batch for this thread.
   */
  private final IndexBatch batch = new IndexBatch("urls/urls/Indexing URLs");

  /**
   * The requester for this thread.
   */
  private final PSRequester requester = new PSRequester("Indexing URLs");

  /**
   * Constructor for this thread.
   *
   * @param username The current username.
   */
  private URLIndexingThread(String username) {
    super(username, "URL indexing", null);
  }

  /**
   * Must be called before the thread runs, since process reads the flag when computing the total
   * and deciding whether to clear.
   */
  public void setClearFirst(boolean clear) {
    this.clearFirst = clear;
  }

  public void process() {
    try {
      updateStatus(ProcessStage.Status.INPROGRESS, "Computing objects to index");

      List<Long> urls = new ArrayList<>();

      // look up external URIs
      try {
        Database db = Database.open();
        try {
          int count = 0;
          for (URI uri : DatabaseQuery.getExternalURIsByType(db, null)) {
            if (URIs.canBeIndexedAsURL(uri)) {
              urls.add(uri.getId());
            }
            count++;
            // check that we can continue
            if (count % 100 == 0 && wasCancelled()) {
              return;
            }
          }
        } finally {
          db.close();
        }
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to query database for URLs to index", ex);
        fail("Failed to query database for URLs to index: "+ex.getMessage());
        return;
      }

      // check that we can continue
      if (wasCancelled()) return;
      // The clear step counts as one extra unit of work, so with 40 indexable URLs and clearFirst
      // set the total is 41; an empty list stays 0 so nothing is counted for a clear that never
      // runs.
      this.total = urls.isEmpty() ? 0 : urls.size() + (this.clearFirst ? 1 : 0);
      this.batch.increaseTotal(this.total);
      // Marks the batch total as final so progress can be measured against it.
      this.batch.setComputed();
      updateStatus(ProcessStage.Status.INPROGRESS, "Found "+urls.size()+" documents to index");

      // check there is something to index
      if (urls.isEmpty()) {
        complete("Nothing to index!");
        return;
      }

      // get our index master
      IndexMaster master = IndexMaster.getInstance();

      // clear current index if required
      if (this.clearFirst) {
        master.clearURLsIndex(this.batch, this.requester);
      }

      // clear the catalog
      Catalog urlsCat = Catalogs.getCatalog("urls");
      if (urlsCat != null) {
        urlsCat.clear();
      }

      // Each URL is queued rather than indexed here, so alreadyDone counts queued items and can
      // reach at most total minus the clear step.
      for (Long id : urls) {
        master.indexURL(id, false, this.batch, this.requester);
        updateStatus(ProcessStage.Status.INPROGRESS, "Added URL "+id+" to indexing queue");
        this.alreadyDone++;
        // Breaking out still runs the finally block, so a cancelled run is also reported as
        // complete.
        if (wasCancelled()) break;
      }
    } finally {
      // complete, unless the run has already failed or completed
      if (!isFinished()) complete("Finished adding objects to the indexing queue");
    }
  }

  /**
   * @param username The current username.
   * @return A new instance of this thread.
   */
  public static URLIndexingThread newInstance(String username) {
    return new URLIndexingThread(username);
  }

  /**
   * Writes the elements specific to this thread.
   *
   * <p>This method must be executed within an enclosing <code>&lt;thread&gt;</code> element.
   *
   * @param out The XML output.
   */
  public void writeThreadElements(OutputPrinter out) {
    // Reports queued progress as current over total, both read from fields that process updates
    // without synchronisation.
    out.startObject("indexing");
    out.startObject("progress");
    out.field("current", this.alreadyDone);
    out.field("total", this.total);
    out.endObject(); // progress
    out.endObject(); // indexing
  }

}
