/*
 * Collects URI ids, each flagged as created or modified, plus optional workflow links, then
 * records an index change for each URI through the changes manager. All of this runs inside one
 * change batch and one database transaction. Progress, warnings and failures go to the parent
 * process thread, and print reports them as current and total counts. Cancellation is a volatile
 * flag checked before the batch starts and between URIs; a cancelled run still completes the batch
 * but aborts the transaction.
 */
package com.obvavik.load;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage.Status;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Defines the indexing of a set of loaded files.
 */
public final class Index implements LoadingThreadAction {

  /**
   * The list of URI that needs to be indexed.
   */
  private final Map<Long, Boolean> uriids = new HashMap<>();

  /**
   * Maps URI ids to workflow ids.
   */
  private final Map<Long, Long> workflowids = new HashMap<>();

  /**
   * The number of IDs already processed.
   */
  private int alreadyProcessed = 0;

  /**
   * Indicate whether this thread should be cancelled.
   */
  private volatile boolean cancelled = false;

  /**
   * The process thread that started this one.
   */
  private final ProcessThread parent;

  /**
   * Creates a new Index belonging to the given process thread.
   *
   * @param dad The thread which launched the Index.
   */
  public Index(ProcessThread dad) {
    this.parent = dad;
  }

  /**
   * Null ids are ignored, and only one workflow is kept per URI: a later call for the same URI
   * replaces the earlier workflow id.
   */
  public void addWorkflow(Long uriid, Long workflowid) {
    if (uriid != null && workflowid != null) {
      this.workflowids.put(uriid, workflowid);
    }
  }

  /**
   * The flag is true for a created URI and false for a modified one; adding the same id again
   * overwrites its flag.
   */
  public void addURI(Long uriid, boolean created) {
    if (uriid != null) {
      this.uriids.put(uriid, created);
    }
  }

  /**
   * putAll overwrites the flags of ids that are already present.
   */
  public void addURIs(Map<Long, Boolean> uids) {
    if (uids != null) {
      this.uriids.putAll(uids);
    }
  }

  @Override
  public void toXML(XMLWriter out) throws IOException {
    print(new XMLOutputPrinter(out));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    // Only URIs indexed without cancellation are counted, so current can stay below total when
    // URIs are skipped, fail or the run is cancelled.
    out.field("current", this.alreadyProcessed);
    out.field("total", this.uriids.size());
    out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  @Override
  public String name() {
    return "Index";
  }

  @Override
  public void cancel() {
    this.cancelled = true;
  }

  public void run() {
    ChangesManager changes = ChangesManager.getInstance();
    String batch = "Indexing " + this.uriids.size() + " uploaded URIs";
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException e) {
      this.parent.fail("Failed to open the database:" + e.getMessage());
      return;
    }
    // A cancel that arrives while the database opens stops here, before any batch is started.
    if (this.cancelled) {
      db.close();
      return;
    }
    changes.startBatch(db, batch);
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      for (Long uriid : this.uriids.keySet()) {
        if (this.cancelled) break;
        try {
          URI uri = DatabaseQuery.getURIById(db, uriid);
          if (uri == null) {
            this.parent.updateStatus(Status.WARNING, "Failed to index: Invalid URI ID " + uriid);
            continue;
          }
          Collection<Group> grps = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
          // external URIs: use the groups of the URI if it belongs to the parent's group, otherwise the parent's group only
          if (URIs.isExternal(uri)) {
            if (Groups.getGroupNames(grps).contains(this.parent.getGroup())) {
              List<GroupForURI> gfus = DatabaseQuery.getGroupForURIs(db, uri.getId());
              grps = new ArrayList<>();
              for (GroupForURI gfu : gfus) {
                grps.add(gfu.getGroup());
              }
            } else {
              grps = Collections.singleton(DatabaseQuery.getGroupById(db, this.parent.getGroupID()));
            }
          }
          // The created flag chooses createURI or modifyURI; unboxing cannot fail because the id
          // comes from the keys of uriids.
          if (uriids.get(uriid)) {
            changes.createURI(db, batch, uri, grps);
          } else {
            changes.modifyURI(db, batch, uri, grps);
          }
          // A workflow change is recorded only when a workflow id was added for this URI and its
          // XLink is still found.
          Long workflowid = this.workflowids.get(uri.getId());
          if (workflowid != null) {
            XLink xl = DatabaseQuery.getXLinkById(db, workflowid);
            if (xl != null) {
              changes.createWorkflow(db, batch, uri, xl, grps);
            }
          }
          // A cancel that arrives during the change calls leaves this URI uncounted and ends the
          // loop.
          if (!this.cancelled) {
            this.alreadyProcessed++;
            this.parent.updateStatus(Status.INPROGRESS, "Indexed URI " + uriid);
          } else
            break;
        } catch (DatabaseException ex) {
          // A database error for one URI only adds a warning; the loop goes on with the next URI.
          this.parent.updateStatus(Status.WARNING, "Failed to index for URI " + uriid + ": " + ex.getMessage());
        }
      }
      // The batch is completed even when cancelled, before the transaction is aborted or
      // committed.
      changes.completeBatch(db, batch);
      if (this.cancelled) {
        tr.abort();
        return;
      }
      tr.commit();
    } catch (DatabaseException ex) {
      // An error outside the per-URI handling, for example from begin or commit, fails the whole
      // run; if it happens before completeBatch, the batch is left uncompleted.
      this.parent.fail("Failed to index : " + ex.getMessage());
      tr.abort();
    } finally {
      // Runs on every path once the database is open, including cancellation and failure.
      db.close();
      db = null;
    }
  }

}
