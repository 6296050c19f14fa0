/*
 * Deletes a queued set of documents and folders from the database and from the file system in one
 * background job. run first resolves each queued id, locks its canonical file path and expands
 * each folder into the documents and subfolders stored under it. It then deletes the documents,
 * then the folders from the longest path up, committing every 1000 steps and sending the queued
 * change notifications to ChangesManager after each commit. Once a document has been deleted,
 * later errors commit the work done instead of aborting it. The volatile counters publish progress
 * through addThreadElements and writeThreadElements.
 */
package com.obvavik.uri;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process thread deleting documents and folders from the database and the file system.
 */
public final class DeleteURIThread extends ProcessThread {

  /**
   * Sorts longer paths first so that a folder is deleted before any folder above it, e.g. "/a/b/c"
   * (6 chars) before "/a/b" (4). Equal lengths compare as 0, so the stable Collections.sort keeps
   * their map order.
   */
  private static final Comparator<String> FOLDER_PATH_COMPARATOR = new Comparator<String>() {
    @Override
    public int compare(String fpath1, String fpath2) {
      return fpath1.length() == fpath2.length() ? 0 : (fpath1.length() >= fpath2.length() ? -1 : 1);
    }
  };

  private static final Logger LOGGER = LoggerFactory.getLogger(DeleteURIThread.class);

  /**
   * Queued ids in insertion order; addURIToDelete skips an id that is already present.
   */
  private List<Long> urisToDelete = new ArrayList<Long>();
  /**
   * Set by error(); a non-null value after the indexing pass fails the whole job before anything
   * is deleted.
   */
  private String lastError = null;
  /**
   * Switches the final status messages to the "with warnings" form.
   */
  private boolean hasWarning = false;
  /**
   * -1 means deletion has not started, and the progress element is omitted until run sets it to 0.
   */
  private volatile int globalCounter = -1;
  /**
   * Total number of folders and documents to delete, reported as the progress total.
   */
  private volatile int globalSize = 0;

  public DeleteURIThread(String username, Group group) {
    super(username, "Delete URI", group);
  }

  @Override
  public void process() {
    // Passing null for both makes run open and own its database and transaction.
    run(null, null);
  }

  public void addURIToDelete(Long uriid) {
    if (!urisToDelete.contains(uriid)) {
      urisToDelete.add(uriid);
    }
  }

  /**
   * Returns true when the job completes and false when it fails before anything is deleted. After
   * an exception it returns !canAbort, which is true once at least one document was deleted.
   */
  public boolean run(Database db, Transaction tr) {

    setName("Deleting " + urisToDelete.size() + " document" + (urisToDelete.size() == 1 ? "" : "s") + "/folder" + (urisToDelete.size() == 1 ? "" : "s"));

    boolean newTransaction = false;
    // Only when both are null does this method own the connection: it begins, aborts and commits
    // the transaction itself and closes the database in the outer finally.
    if (db == null && tr == null) {
      try {
        db = Database.open();
        tr = new Transaction(db);
        newTransaction = true;
      } catch (OpenDatabaseException ex) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to open database: " + ex.getMessage());
        return false;
      }
    }

    // Stays true until the first document is deleted; a successful folder delete does not clear
    // it.
    boolean canAbort = true;
    int fileCounter = 0, folderCounter = 0;
    // -1 keeps the URI id out of the error log when no deletion has started.
    long currenturiid = -1;
    // Canonical paths this job locked. The inner finally releases and clears them, so the outer
    // finally unlocks again only when the job leaves early.
    List<String> locked = new ArrayList<String>();

    try {
      if (newTransaction) tr.begin();

      // index all files and folders that have to be deleted
      Map<String, Long> folders = new HashMap<String, Long>(); // to keep track of folders being deleted
      List<Long> files = new ArrayList<Long>();

      // Starts at 1, so the first commit comes after 999 ids and the later ones every 1000.
      int counter = 1;
      for (Long uriid : this.urisToDelete) {
        URI uri = DatabaseQuery.getURIById(db, uriid);
        if (uri == null) {
          // Indexing continues, so every missing id is reported; lastError then fails the job
          // below.
          error("URI not found with ID " + uriid);
          continue;
        }

        updateStatus(ProcessStage.Status.INPROGRESS, "Finding objects to delete for uriid " + uri.getId() + " with path " + uri.getPath());

        boolean isfolder = "folder".equals(uri.getType());

        // make sure the file is not already locked by another job
        String filepath;
        try {
          // Canonical form makes different spellings of the same location share one lock key.
          filepath = new File(URIRule.getRealPath(uri.getPath())).getCanonicalPath();
        } catch (IOException ex) {
          LOGGER.error("Failed to load file for {}", uri.getPath(), ex);
          fail("Failed to load path for " + (isfolder ? "folder" : "document") + ": " + ex.getMessage());
          return false;
        }

        // Another thread holding the same canonical path makes the job fail at once. Paths this
        // job has already locked are released by the outer finally on this return.
        String threadid = URILocker.getLocker(filepath);
        if (threadid != null) {
          fail((("folder".equals(uri.getType())) ? "Folder" : "Document") + " is already locked");
          return false;
        }
        URILocker.lock(filepath, this.getThreadID());
        locked.add(filepath);

        // find children
        String scheme = uri.getScheme();
        String host = uri.getHost().getName();
        Integer port = uri.getPort();
        String path = uri.getPath();
        if (isfolder) {
            // Folders are keyed by path, so a folder reached both directly and as a descendant is
            // stored once.
            folders.put(path, uriid);

            if (!path.endsWith("/")) {
              // The trailing slash limits the subpath lookup to entries inside the folder, not
              // siblings such as "/a/bc" for "/a/b".
              path += "/";
            }

            Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortSubpathCol(db, scheme, host, port, path);

            for (URI u : uris) {
              if ("folder".equals(u.getType())) {
                folders.put(u.getPath(), u.getId());
              } else {
                files.add(u.getId());
              }
            }
        } else {
          files.add(uriid);
        }
        counter++;
        if (counter % 1000 == 0) {
          tr.commitAndStart();
        }
      }

      if (this.lastError != null) {
        // A caller's transaction is left for the caller to handle.
        if (newTransaction) tr.abort();
        fail(this.lastError);
        return false;
      }

      // Commits the indexing reads and locks in place before any row is deleted.
      tr.commitAndStart();

      ChangesManager changes = ChangesManager.getInstance();
      String batch = "Deleting " + urisToDelete.size() + " document" + (urisToDelete.size() == 1 ? "" : "s");
      changes.startBatch(db, batch);

      List<URIToIndex> toIndex = new ArrayList<URIToIndex>();

      // Both loops advance globalCounter, so progress runs from 0 to this total.
      globalSize = folders.size() + files.size();

      updateStatus(ProcessStage.Status.INPROGRESS, "Found " + files.size() + " document" + (files.size() == 1 ? "" : "s") + " and " + folders.size() + " folder" + (folders.size() == 1 ? "" : "s") + " to delete");

      globalCounter = 0;
      int restartCounter = 1000;

      try {

        // now delete all files
        updateStatus(ProcessStage.Status.INPROGRESS, "Deleting documents");
        List<String> failedPaths = new ArrayList<String>();
        for (Long uriid : files) {
          currenturiid = uriid;
          if (this.wasCancelled()) break;
          // A row deleted here means the job can no longer be aborted as a whole.
          if(deleteURI(uriid, db, toIndex, failedPaths)) {
            canAbort = false;
            fileCounter++;
          }

          // After each commit the queued notifications go out, so they only describe deletions
          // that are already committed.
          if (++globalCounter % restartCounter == 0) {
            tr.commitAndStart();
            while (!toIndex.isEmpty()) {
              URIToIndex uti = toIndex.remove(0);
              changes.deleteDocument(db, batch, uti.uid, uti.docid, uti.path, uti.groups);
              if (uti.workflowid != null) {
                changes.deleteWorkflow(db, batch, uti.workflowid, uti.groups);
              }
            }
          }

        }

        // A cancel during the document loop skips all folders, leaving them in place.
        if (!this.wasCancelled()) {

          // now delete all folders, starting from the longest path and going up
          updateStatus(ProcessStage.Status.INPROGRESS, "Deleting folders");

          List<String> folderpaths = new ArrayList<String>(folders.keySet());
          // Children come before parents, so a folder is empty of subfolders when it is deleted.
          Collections.sort(folderpaths, FOLDER_PATH_COMPARATOR);
          for (String fpath : folderpaths) {
            if (this.wasCancelled()) break;
            // If a document or subfolder under this folder failed to delete, deleteURI returns
            // false without deleting the folder, so the counter does not go up.
            if (deleteURI(folders.get(fpath), db, toIndex, failedPaths)) {
              folderCounter++;
            }

            if (++globalCounter % restartCounter == 0) {
              tr.commitAndStart();
              // Inside the folder loop, documents left from the document loop may still be
              // queued, so each entry decides between document and folder by its own flag.
              while (!toIndex.isEmpty()) {
                URIToIndex uti = toIndex.remove(0);
                if (uti.folder) {
                  changes.deleteFolder(db, batch, uti.uid, uti.docid, uti.path, uti.groups);
                } else {
                  changes.deleteDocument(db, batch, uti.uid, uti.docid, uti.path, uti.groups);
                }
                if (uti.workflowid != null) {
                  changes.deleteWorkflow(db, batch, uti.workflowid, uti.groups);
                }
              }
            }

          }
        }
      } finally {
        // Locks are released before the final commit, and the list is cleared so the outer finally
        // does not unlock twice.
        for (String path : locked) {
          URILocker.unlock(path);
        }
        locked.clear();
      }

      tr.commit();

      // Sends the notifications for everything deleted since the last periodic flush.
      while (!toIndex.isEmpty()) {
        URIToIndex uti = toIndex.remove(0);
        if(uti.folder) {
          changes.deleteFolder(db, batch, uti.uid, uti.docid, uti.path, uti.groups);
        } else {
          changes.deleteDocument(db, batch, uti.uid, uti.docid, uti.path, uti.groups);
        }
        if (uti.workflowid != null) changes.deleteWorkflow(db, batch, uti.workflowid, uti.groups);
      }
      // Closes the batch opened by startBatch above.
      changes.completeBatch(db, batch);

      String completeMessage;
      // A cancelled job still reports COMPLETED, with the partial counts.
      if (this.wasCancelled()) {
        completeMessage = "Delete was stopped but " + fileCounter + " document" + (fileCounter == 1 ? "" : "s") + " and " + folderCounter + " folder" + (folderCounter == 1 ? "" : "s") + (hasWarning ? " were deleted with warnings" : " were successfully deleted");
      } else {
        completeMessage = "Deleted " + fileCounter + " document" + (fileCounter == 1 ? "" : "s") + " and " + folderCounter + " folder" + (folderCounter == 1 ? "" : "s") + (hasWarning ? " with warnings" : " successfully");
      }
      updateStatus(ProcessStage.Status.COMPLETED, completeMessage);

      return true;

    } catch (StartTransactionException ex) {
      unexpectedError("Failed to start transaction", ex, currenturiid, fileCounter, folderCounter, tr, canAbort, newTransaction);
      return !canAbort;

    } catch (CommitTransactionException ex) {
      unexpectedError("Failed to commit transaction", ex, currenturiid, fileCounter, folderCounter, tr, canAbort, newTransaction);
      return !canAbort;

    } catch (QueryFailedException ex) {
      unexpectedError("Failed to run DB query", ex, currenturiid, fileCounter, folderCounter, tr, canAbort, newTransaction);
      return !canAbort;

    } catch (Throwable ex) {
      unexpectedError("Unexpected error", ex, currenturiid, fileCounter, folderCounter, tr, canAbort, newTransaction);
      return !canAbort;

    } finally {
      // Reached on every return, including the early failures during indexing.
      for (String path : locked) {
        URILocker.unlock(path);
      }
      if (newTransaction) {
        db.close();
        db = null;
      }
    }
  }

  /**
   * With canAbort still true the job is marked FAILED and an owned transaction is aborted.
   * Otherwise the partial counts and a warning are reported, the job is marked COMPLETED and an
   * owned transaction is committed so the deletions done so far persist.
   */
  private void unexpectedError(String msg, Throwable ex, long uriid, int files, int folders, Transaction tr, boolean canAbort, boolean newTransaction) {
    LOGGER.error(msg + (uriid != -1 ? " (URIID " + uriid + ")" : "") + ": {}", ex);
    if (canAbort) {
      updateStatus(ProcessStage.Status.FAILED, msg + ": " + ex.getMessage());
      if (newTransaction) tr.abort();
    } else {
      if (files > 0 || folders > 0) {
        updateStatus(ProcessStage.Status.INPROGRESS, files + " document" + (files == 1 ? "" : "s") + " and " + folders + " folder" + (folders == 1 ? "" : "s") + (hasWarning ? " were deleted with warnings" : " were successfully deleted"));
      }
      warning(msg + ": " + ex.getMessage());
      updateStatus(ProcessStage.Status.COMPLETED, "Delete was stopped because of an error: " + ex.getMessage());
      if (newTransaction) {
        try {
          tr.commit();
        } catch (CommitTransactionException ex2) {
          LOGGER.error("Failed to commit transaction 2", ex2);
        }
      }
    }
  }

  /**
   * Returns true once the database row is deleted, even when removing the file or folder on disk
   * fails; those cases only raise warnings. A failed row delete records the path in failedPaths.
   */
  private boolean deleteURI(Long uriid, Database db, List<URIToIndex> toIndex, List<String> failedPaths) throws QueryFailedException {
    // need to get the URI to retrieve the relative path
    URI uri = DatabaseQuery.getURIById(db, uriid);
    if (uri == null) {
      warning("URI not found with ID " + uriid);
      return false;
    }
    String path = uri.getPath();
    boolean isFolder =  "folder".equals(uri.getType());
    // A folder is kept when any failed path lies below it, e.g. a failed "/a/b/x.xml" keeps folder
    // "/a/b".
    if (isFolder) {
      for (String failed : failedPaths) {
        if (failed.startsWith(path + '/'))
          return false;
      }
    }

    // Captures the id, groups and workflow before the row is deleted, since they can't be queried
    // afterwards. The entry is removed again when the delete below fails.
    toIndex.add(new URIToIndex(uri, db));

    try {
      URIRule.updateLastModifedForXRefs(uri, new Date(), db);
      URIRule.deleteURI(db, uri);
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to delete URI with ID {}: {}", uriid, ex);
      warning("Failed to delete URI with ID " + uriid + ": " + ex.getMessage());
      // Removes the entry added just above, so no notification is sent for a row that still
      // exists.
      toIndex.remove(toIndex.size() - 1);
      failedPaths.add(path);
      return false;
    }

    uri = null;

    // remove the file or folder on the file system
    File f = new File(URIRule.getRealPath(path));
    // deleteQuietly throws nothing, so the second exists check is what reveals a failed removal.
    if (f.exists()) {
      FileUtils.deleteQuietly(f);
      if (f.exists()) {
        warning("Could not delete " + (isFolder ? "folder" : "document") + " " + path + " on file system");
      }
    } else {
      // A row whose file is already gone still counts as deleted.
      warning("Could not delete non-existent " + (isFolder ? "folder" : "document") + " " + path);
    }
    return true;
  }

  /**
   * Sets lastError, which run checks once indexing is done.
   */
  public void error(String message) {
    this.lastError = message;
    super.updateStatus(ProcessStage.Status.ERROR, message);
  }

  /**
   * Marks the job as having warnings without stopping it.
   */
  public void warning(String message) {
    this.hasWarning = true;
    super.updateStatus(ProcessStage.Status.WARNING, message);
  }

  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
    // Before deletion starts no progress is written.
    if (this.globalCounter < 0) return;
    xml.openElement("progress", false);
    xml.attribute("total", this.globalSize);
    xml.attribute("current", this.globalCounter);
    xml.closeElement();
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    // Same rule as addThreadElements, for the other output format.
    if (this.globalCounter < 0) return;
    out.startObject("progress");
    out.field("total", this.globalSize);
    out.field("current", this.globalCounter);
    out.endObject();
  }

  /**
   * Data for one change notification, read while the row still exists.
   */
  private static class URIToIndex {
    private final Long uid;
    private final String docid;
    private final String path;
    private final Long workflowid;
    private final boolean folder;
    private final Collection<Group> groups;

    public URIToIndex(URI uri, Database db) throws QueryFailedException {
      this.uid = uri.getId();
      this.docid = uri.getDocID();
      this.path = uri.getPath();
      // Selects deleteFolder or deleteDocument when the notification is sent.
      this.folder = URIRule.isFolder(uri);
      this.groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      XLink workflow = URIRule.getRootWorkflowForURI(db, uri);
      // A null id means no root workflow, so no workflow deletion is announced.
      this.workflowid = workflow != null ? workflow.getId() : null;
    }
  }

}
