/*
 * Final upload step that can email a notification about the uploaded files. Setters configure
 * subject, message, labels, status and notify mode, and warnings accumulate through addWarning.
 * send then opens the database, loads the uploading member, the group and the file URIs inside a
 * transaction, sends mail for NORMAL or ANNOUNCE mode, reports status to the parent LoadingThread
 * and commits. Failures go to the parent's fail method instead of being thrown.
 */
package com.obvavik.load;

import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Labels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

public final class SendNotification implements LoadingThreadAction {

  /**
   * Default handed to GlobalSettings for the maxUploadNotificationAttachments setting.
   */
  private static final int MAX_UPLOAD_NOTIFICATION_ATTACHMENTS = 20;

  private final LoadingThread _parent;

  /**
   * volatile because cancel can be called from another thread while send runs; send checks it
   * after opening the database and again after loading data.
   */
  private volatile boolean _cancelled = false;
  /**
   * A builder because send appends the attachment note and the warnings to the message.
   */
  private StringBuilder _message = new StringBuilder("The file has been uploaded.");
  private final List<String> _warnings = new ArrayList<>();
  private String _subject = "File Upload";
  private String _status = null;
  private String[] _labels = null;
  private Notify _notify = Notify.SILENT;
  /**
   * Set once the mail step finishes; print reports it as progress.
   */
  private boolean _done = false;
  private Long _destinationFolderURIID = Long.valueOf(-1);

  public SendNotification(LoadingThread thread) {
    this._parent = thread;
  }

  /**
   * @param destinationFolderURIID The destination folder URIID for this upload
   */
  public void setDestinationFolderURIID(Long destinationFolderURIID) {
    this._destinationFolderURIID = destinationFolderURIID;
  }

  @Override
  public void cancel() {
    this._cancelled = true;
  }

  public void setMessage(String message) {
    this._message = new StringBuilder(message);
  }

  public void setLabels(String[] labels) {
    this._labels = labels;
  }

  public void setStatus(String status) {
    this._status = status;
  }

  public void setSubject(String subject) {
    // An empty subject falls back to the default "File Upload".
    this._subject = Strings.isEmpty(subject) ? "File Upload" : subject;
  }

  public void setNotify(String notify) {
    this._notify = Notify.fromString(notify);
  }

  public String[] getLabels() {
    return this._labels;
  }

  @Override
  public String name() {
    return "Notification";
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    // Progress is all or nothing: 0 of 1 until the notification step completes, then 1 of 1.
    out.field("current", this._done? 1L : 0L);
    out.field("total", 1L);
    out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  public void addWarning(String warning) {
    this._warnings.add(warning);
  }

  @SuppressWarnings("resource")
  public void send(Collection<IncomingFile> files) {
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException e) {
      this._parent.fail("Failed to open the database:"+e.getMessage());
      return;
    }
    // Cancellation here comes before any transaction exists, so only the database is closed.
    if (this._cancelled) {
      db.close();
      return;
    }
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Member member;
      Group grp;
      List<URI> attachments = new ArrayList<>();
      int maxAttachments = GlobalSettings.get("maxUploadNotificationAttachments", MAX_UPLOAD_NOTIFICATION_ATTACHMENTS);
      // With the default of 20, an upload of 20 files attaches all 20 URIs, while 21 files
      // attaches none and the message says there were 21 files and gives only the number of
      // warnings.
      boolean linkURIs = files.size() <= maxAttachments;

      if (!linkURIs) { // too many files
        this._message.append("\n\nThere were ").append(files.size());
        this._message.append(" files which is too many to attach.");
        if (!this._warnings.isEmpty()) {
          this._message.append("\n\nThe upload succeeded with ").append(this._warnings.size()).append(" warnings.\n");
        }
      }

      try {
        member = DatabaseQuery.getMemberByUsername(db, this._parent.getUsername());
        grp = DatabaseQuery.getGroupById(db, this._parent.getGroupID());

        if (linkURIs) { // attach URIs
          for (IncomingFile file : files) {
            // One query per file, so the cap also limits database lookups.
            attachments.add(DatabaseQuery.getURIById(db, file.getUriID()));
          }
        }

      } catch (QueryFailedException e) {
        tr.abort();
        this._parent.fail("Failed to load database object: "+e.getMessage());
        return;
      }
      if (this._cancelled) {
        tr.abort();
        return;
      }
      // Warnings are listed line by line only when URIs were attached; otherwise just their count
      // was added above.
      if (!this._warnings.isEmpty() && linkURIs) {
        this._message.append("\n\nThe upload succeeded with the following warnings:\n");
        for (String warning : this._warnings) {
          this._message.append(warning).append('\n');
        }
      }
      try {
        // SILENT sends no mail but still marks the step done and updates the status.
        if (this._notify == Notify.NORMAL || this._notify == Notify.ANNOUNCE) {
         Emails.sendNewURI(db, member, this._subject, this._message.toString(),
              "File Upload", this._labels, attachments, grp, this._notify == Notify.ANNOUNCE, false);
        }
        this._done = true;
        // Any mode other than NORMAL, including SILENT and ANNOUNCE, reports "attached"; labels,
        // when present, follow the subject after " - ".
        String status = this._notify == Notify.NORMAL ? "Notification message sent: " : "Notification message attached: ";
        String labels = Labels.labelsToCommaSeparated(this._labels);
        status += this._subject + (labels != null ? " - " + labels : "");
        this._parent.updateStatus(ProcessStage.Status.INPROGRESS, status);

      } catch (FoundationException ex) {
        tr.abort();
        this._parent.fail(ex.getMessage());
        return;
      }
      tr.commit();
    } catch (Exception ex) {
      tr.abort();
      this._parent.fail("Failed to send notification: "+ex.getMessage());
      return;
    } finally {
      db.close();
      db = null;
    }
  }

}
