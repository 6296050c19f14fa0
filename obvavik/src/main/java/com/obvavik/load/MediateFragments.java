/*
 * Runs the edit-creation step of a loading process for a list of URI ids, each optionally paired
 * with a backup file and a metadata file. Callers register documents with addURI before run; run
 * opens the database, walks the ids in insertion order inside one transaction, and hands each
 * supported URI to a FragmentMediator. Per-URI errors, warnings and progress go to the parent
 * process thread. The cancel flag is volatile so another thread can stop the loop between steps,
 * and print reports processed URIs against the total.
 */
package com.obvavik.load;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.load.edits.FragmentMediator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MediateFragments implements LoadingThreadAction {

  private static final Logger GENERAL_LOGGER = LoggerFactory.getLogger(MediateFragments.class);

  /**
   * Keeps insertion order and repeats, so an id added twice is mediated twice, while the two maps
   * keep only the last file given for it.
   */
  private final List<Long> uriids = new ArrayList<>();

  private final Map<Long, File> uris = new HashMap<>();

  private final Map<Long, File> metadatas = new HashMap<>();

  private final boolean _createXRefs;

  private final ProcessThread _parent;

  /**
   * Shown as "current" in print; it only grows after mediateDocument returns, so skipped or failed
   * URIs leave it below the total.
   */
  private int urisProcessed = 0;

  private volatile boolean cancelled = false;

  public MediateFragments(ProcessThread parent, boolean createXRefs) {
    this._parent = parent;
    this._createXRefs = createXRefs;
  }

  public void addURI(Long uriid, File backup, File metadata) {
    // A null backup or metadata file just leaves no map entry, so the mediator later receives null
    // for it.
    if (uriid == null) return;
    this.uriids.add(uriid);
    if (backup != null)
      this.uris.put(uriid, backup);
    if (metadata != null)
      this.metadatas.put(uriid, metadata);
  }

  @Override
  public String name() {
    return "CreateEdits";
  }

  @Override
  public void cancel() {
    this.cancelled = true;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    out.field("current", this.urisProcessed);
    out.field("total", this.uriids.size());
    out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  public void run() {
    // An empty list reports a status and returns without opening the database.
    if (this.uriids.isEmpty()) {
      this._parent.updateStatus(ProcessStage.Status.INPROGRESS, "No documents to create edits for");
      return;
    }
    if (this.cancelled) return;

    Database db = null;
    Transaction tr = null;
    Group group = null;
    Member author = null;
    URI uri = null;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      this._parent.fail("Failed to open the database:"+ex.getMessage());
      return;
    }
    // Initialise
    tr = new Transaction(db);
    int counter = 0;
    try {
      tr.begin();
      for (Long uriid : this.uriids) {
        // First check if the action was cancelled
        if (this.cancelled)
          break;
        uri = null;
        try {
          uri = DatabaseQuery.getURIById(db, uriid);
          if (uri == null) {
            this._parent.updateStatus(ProcessStage.Status.WARNING, "Failed to create Edits: Invalid URI ID " + uriid);
            continue;
          }
          File metadata = this.metadatas.get(uri.getId());
          // Check if mediatype is supported
          if (!URIRule.isPSML(uri) && metadata == null)
            continue;
          // Group and author are looked up again for every URI, within the same transaction.
          group = DatabaseQuery.getGroupById(db, this._parent.getGroupID());
          author = DatabaseQuery.getMemberByUsername(db, this._parent.getUsername());
          FragmentMediator mediator = new FragmentMediator(group, uri, this.uris.get(uriid), metadata, author, db);
          mediator.setCreateXRefs(this._createXRefs);
          // Cancellation is checked before and after mediation, so a cancel during a long
          // mediation takes effect once it finishes, with its count kept but its messages not
          // reported.
          if (this.cancelled)
            break;
          boolean modified = mediator.mediateDocument();
          if (modified)
            uri.setLastModified(new Date());
          this.urisProcessed++;
          if (this.cancelled)
            break;
          List<String> errors = mediator.getErrors();
          if (errors != null && !errors.isEmpty()) {
            this._parent.updateStatus(ProcessStage.Status.WARNING, "Failed to create Edits for URI " + uri.getDecodedPath() + " (" + uriid +")");
            for (String err : errors) {
              this._parent.updateStatus(ProcessStage.Status.WARNING, err);
            }
          }
          List<String> warnings = mediator.getWarnings();
          if (!warnings.isEmpty()) {
            this._parent.updateStatus(ProcessStage.Status.WARNING, "Found "+warnings.size()+" warning"+(warnings.size() == 1 ? "" : "s")+" when creating Edits for URI " + uri.getDecodedPath() + " (" + uriid +")");
            for (String w : warnings) {
              this._parent.updateStatus(ProcessStage.Status.WARNING, w);
            }
          }
          this._parent.updateStatus(ProcessStage.Status.INPROGRESS, "Created Edits for URI " + uri.getDecodedPath() + " (" + uriid + ')');
          // The post-increment compares the old value, so the first commit happens on the 1001st
          // URI reaching this line, then counter resets to 0 and each later commit comes after
          // another 1001.
          if (counter++ == 1000) {
            // commit
            tr.commitAndStart();
            counter = 0;
          }
        } catch (Throwable ex) {
          // Transaction start and commit failures are rethrown to the outer handlers, which
          // abandon the remaining URIs; any other failure, errors included, is logged and the loop
          // goes on.
          if (ex instanceof CommitTransactionException) throw (CommitTransactionException) ex;
          if (ex instanceof StartTransactionException) throw (StartTransactionException) ex;
          String msg = uri == null ? String.valueOf(uriid) : uri.getDecodedPath() + " (" + uriid +")";
          this._parent.updateStatus(ProcessStage.Status.WARNING, "Failed to create Edits for URI " + msg + ": " + ex.getMessage());
          GENERAL_LOGGER.error("Failed to create edits for URI {}", uriid, ex);
        }
      }
      // A break on cancel still reaches this commit, so edits made before cancelling are kept.
      tr.commit();
    } catch (StartTransactionException ex) {
      this._parent.updateStatus(ProcessStage.Status.WARNING, "Failed to start transaction: "+ex.getMessage());
      GENERAL_LOGGER.error("Failed to start transaction", ex);
    } catch (CommitTransactionException ex) {
      this._parent.updateStatus(ProcessStage.Status.WARNING, "Failed to commit transaction: "+ex.getMessage());
      GENERAL_LOGGER.error("Failed to commit transaction", ex);
    } finally {
      // Runs on every path once the database opened, including after a transaction failure.
      db.close();
      db = null;
    }
  }
}
