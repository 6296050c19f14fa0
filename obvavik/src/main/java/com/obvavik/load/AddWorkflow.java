/*
 * Adds a workflow link to each uploaded document of a loading thread and indexes it, inside one
 * database transaction. The setters configure status, priority, due date, assignee, labels,
 * message and notification mode before addWorkflow runs. addWorkflow opens the database, turns
 * each file's URI id into a URI, loads the parent thread's member and group and the optional
 * assignee, then creates one workflow link per URI, sends its notification and reports progress to
 * the parent thread before committing. cancel only sets a flag that addWorkflow checks at two
 * points before any link is created.
 */
package com.obvavik.load;

import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputPrinter.FieldOption;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage.Status;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

public final class AddWorkflow implements LoadingThreadAction {

  /**
   * Default maximum number of PSML documents for which workflow notifications are sent
   */
  private static final int MAX_WORKFLOW_NOTIFICATION_PSML = 20;

  private final LoadingThread _parent;
  /**
   * Volatile so a cancel from another thread is seen; it is checked only after the database opens
   * and after the objects load, never inside the link-creation loop.
   */
  private volatile boolean _cancelled = false;
  private String _message;
  private String _status = null;
  private String _priority = null;
  private Date _duedate = null;
  private Long _assignToID = null;
  private String[] _labels = null;
  /**
   * addWorkflow may overwrite this with SILENT when there are too many documents, so the downgrade
   * stays for any later call on this instance.
   */
  private Notify _notification = Notify.SILENT;
  /**
   * Set only after every link in the batch has been created, just before commit.
   */
  private boolean _done = false;

  public AddWorkflow(LoadingThread thread) {
    this._parent = thread;
  }

  @Override
  public void cancel() {
    this._cancelled = true;
  }

  public void setMessage(String message) {
    this._message = message;
  }

  public void setNotification(Notify notification) {
    this._notification = notification;
  }

  public void setStatus(String status) {
    this._status = status;
  }

  public void setPriority(String priority) {
    this._priority = priority;
  }

  public void setDueDate(Date duedate) {
    this._duedate = duedate;
  }

  public void setAssignTo(Long assignto) {
    this._assignToID = assignto;
  }

  public void setLabels(String[] labels) {
    this._labels = labels;
  }

  @Override
  public String name() {
    return "Workflow";
  }

  @Override
  @Deprecated
  public void toXML(XMLWriter xml) throws IOException {
    this.print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    // The whole batch counts as one unit, so progress is reported as 0 or 1 out of 1.
    out.field("current", this._done ? 1L : 0L);
    out.field("total", 1L);
    out.field("name", name(), FieldOption.XML_TEXT);
    out.endObject();
  }

  public void addWorkflow(Collection<IncomingFile> files, Index indexer) {
    // Checked before the database is opened, so this failure needs no connection and nothing to
    // close.
    if (this._status == null || this._status.isEmpty()) {
      this._parent.fail("Status is required to create workflow.");
      return;
    }
    // get database object
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException e) {
      this._parent.fail("Failed to open the database:" + e.getMessage());
      return;
    }
    if (this._cancelled) {
      // The transaction has not started and the finally block is not reached yet, so the database
      // is closed here directly.
      db.close();
      return;
    }
    // run queries within a transaction
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Member assignto = null;
      // The global setting overrides the default; with the default of 20, a batch of 21 files is
      // forced to silent.
      final int maxPSML = GlobalSettings.get("maxWorkflowNotifications", MAX_WORKFLOW_NOTIFICATION_PSML);
      List<URI> psmlURIs = new ArrayList<>();
      Member member;
      Group grp;
      try {
        for (IncomingFile f : files) {
          URI u = DatabaseQuery.getURIById(db, f.getUriID());
          psmlURIs.add(u);
        }
        // check number of PSML document to add workflow notifications to
        if (psmlURIs.size() > maxPSML) {
          // force 'silent' if workflow notification is enable and number of PSML document > maxPSML
          if (this._notification != Notify.SILENT) {
            this._notification = Notify.SILENT;
            this._parent.updateStatus(Status.WARNING, "Workflow is added silently as there are more than "
                + maxPSML + " documents.");
          }
        }
        // load objects
        member = DatabaseQuery.getMemberByUsername(db, this._parent.getUsername());
        grp = DatabaseQuery.getGroupById(db, this._parent.getGroupID());
        // A null or 0 id both mean no assignee; assignto then stays null while the raw id is still
        // passed on.
        if (this._assignToID != null && !Long.valueOf(0L).equals(this._assignToID)) {
          assignto = DatabaseQuery.getMemberById(db, this._assignToID);
        }
      } catch (QueryFailedException e) {
        tr.abort();
        this._parent.fail("Failed to load database object: " + e.getMessage());
        return;
      }
      if (this._cancelled) {
        tr.abort();
        return;
      }
      // create workflow xlinks for the PSML documents
      Date created = new Date();
      for (URI uri : psmlURIs) {
        try {
          XLink xl = XLinkRule.createWorkflowXLink(db, uri, member, created, this._status,
              this._priority, this._assignToID, assignto, this._duedate, this._labels,
              this._message, grp, false);
          // Only a created link is indexed, but the notification call below runs either way.
          if (xl != null) {
            // index the add workflow
            indexer.addWorkflow(uri.getId(), xl.getId());
          }
          XLinkRule.sendWorkflowNotification(db, tr, uri, xl, this._notification, false);
        } catch (EmailException ex) {
          this._parent.updateStatus(Status.WARNING, ex.getMessage());
        } catch (FoundationException ex) {
          this._parent.fail("Failed to add workflow: " + ex.getMessage());
          tr.abort();
          return;
        }
        this._parent.updateStatus(Status.INPROGRESS,
            "Workflow added (" + this._notification + ") to PSML document " + uri.getId());
      }
      this._done = true;
      tr.commit();
    } catch (DatabaseException ex) {
      tr.abort();
      this._parent.fail("Failed to send notification: " + ex.getMessage());
    } finally {
      // Runs on every path after the transaction object exists, including the early returns, so
      // the database is always closed.
      db.close();
      db = null;
    }
  }

}
