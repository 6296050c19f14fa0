/*
 * Runs an ANT target on one incoming file through the Publisher service and follows the job until
 * it ends. run opens the database and loads the parent thread's group and member, then process
 * sends a PUBLISH request carrying the project, document type, user details, path parameters
 * derived from the file and every addParam value. The job id from the returned messages is then
 * polled with CHECK requests every statusCheckDelay milliseconds. handleMessages records progress,
 * the current target and any preview or publisher path for print, and stops polling on a complete,
 * error or cancel message. cancel sends a CANCEL request for a running job and sets a volatile
 * flag.
 */
package com.obvavik.load;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputPrinter.FieldOption;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage.Status;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.publish.PublishLogMessage;
import com.obvavik.publish.Publisher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.obvavik.xmlwriter.XMLWriter;

public final class AntScript implements LoadingThreadAction {

  /**
   * With no call to setStatusCheckDelay, polling pauses 4 seconds between checks.
   */
  private static final long DEFAULT_STATUS_CHECK_DELAY = 4000; // ms

  private final ProcessThread parent;
  private final String sourceProject;
  private final String sourceDoctype;
  private final String target;
  private final IncomingFile toProcess;
  private final String jsessionid;
  /**
   * Each key is sent with a "ps-param-" prefix, so ("lang", "en") becomes "ps-param-lang" = "en".
   */
  private final Map<String, String> params = new HashMap<>();

  private long statusCheckDelay = DEFAULT_STATUS_CHECK_DELAY;

  /**
   * Non-null while a job is running, which is what makes cancel send a CANCEL request; cleared
   * when a terminal message arrives or a status check fails.
   */
  private String currentProcessID = null;
  private String finalPublisherPath = null;
  private String finalPreviewPath = null;

  /**
   * Last percentage from an in-progress message; a value that does not parse leaves it unchanged.
   */
  private int progress = 0;
  private String currentTarget = null;
  /**
   * Sent to the publisher as the ps-uploadConfirmed parameter.
   */
  private boolean confirmed = false;
  private volatile boolean cancelled = false;

  public AntScript(ProcessThread dad, String projectname, String documenttype, String targt, String js, IncomingFile f) {
    this.parent = dad;
    this.target = targt;
    this.jsessionid = js;
    this.toProcess = f;
    this.sourceProject = projectname;
    this.sourceDoctype = documenttype;
  }

  public void setConfirmed(boolean conf) {
    this.confirmed = conf;
  }

  public void setStatusCheckDelay(long statusCheckdelay) {
    this.statusCheckDelay = statusCheckdelay;
  }

  public IncomingFile getProcessedFile() {
    return this.toProcess;
  }

  public void addParam(String name, String value) {
    this.params.put(name, value);
  }

  @Override
  public String name() {
    return "Script";
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    this.print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    out.field("progress", this.progress);
    if (this.currentTarget != null) {
      out.field("target", this.currentTarget);
    }
    out.field("name", name(), FieldOption.XML_TEXT);
    out.endObject();
    // These fields are written after the action object closes; the preview path wins, so at most
    // one of them appears.
    if (this.finalPreviewPath != null) {
      out.field("previewpath", this.finalPreviewPath, FieldOption.XML_ELEMENT);
    } else if (this.finalPublisherPath != null) {
      out.field("publisherpath", this.finalPublisherPath, FieldOption.XML_ELEMENT);
    }

  }

  @Override
  public void cancel() {
    // cancel publisher
    if (this.currentProcessID != null) {
      Publisher publisher = new Publisher(Publisher.PublisherAction.CANCEL);
      publisher.setProcessID(this.currentProcessID);
      try {
        publisher.run();
      } catch (IOException e) {
        this.parent.updateStatus(Status.WARNING, "Failed to cancel script: " + e.getLocalizedMessage());
      }
    }
    this.cancelled = true;
  }

  public void run() {
    // open database
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException e) {
      this.parent.fail("Failed to open the database:" + e.getMessage());
      return;
    }
    if (this.cancelled) {
      db.close();
      return;
    }
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Group group;
      try {
        group = DatabaseQuery.getGroupById(db, this.parent.getGroupID());
      } catch (QueryFailedException e) {
        tr.abort();
        this.parent.fail("Failed to load group with name " + this.parent.getGroupID() + ": " + e.getMessage());
        return;
      }
      if (group == null) {
        this.parent.fail("Could not find group with name " + this.parent.getGroupID() + ": ");
        return;
      }
      Member mem;
      try {
        mem = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());
      } catch (QueryFailedException e) {
        tr.abort();
        this.parent.fail("Failed to load member with username " + this.parent.getUsername() + ": " + e.getMessage());
        return;
      }
      if (mem == null) {
        this.parent.fail("Could not find member with username " + this.parent.getUsername());
        return;
      }
      // process reports its own failures through the parent, so run only decides whether to
      // commit; a cancelled run skips the commit.
      this.process(group, mem);
      if (this.cancelled) {
        return;
      }
      tr.commit();
    } catch (DatabaseException ex) {
      tr.abort();
      this.parent.fail("Failed to run ANT target " + this.target + ": " + ex.getMessage());
    } finally {
      db.close();
      db = null;
    }
  }

  private void process(Group group, Member mem) {
    Publisher publisher = new Publisher(Publisher.PublisherAction.PUBLISH);
    // Preview threads use "upload-preview"; the same choice is repeated for every status check.
    publisher.setActionType(this.parent instanceof PreviewThread ? "upload-preview" : "upload");
    publisher.setConfigProjectName(this.sourceProject);
    publisher.setSourceDocumentType(this.sourceDoctype);
    publisher.setSourceType("document");
    // The file's format attribute, when present, is passed as "style-format".
    String format =  this.toProcess.getAttribute("format");
    if (format != null) {
      publisher.setParameter("style-format", format);
    }
    publisher.setJsessionid(this.jsessionid);
    publisher.setUsername(this.parent.getUsername());
    publisher.setUserID(mem.getId().toString());
    publisher.setUserFirstname(mem.getFirstName());
    publisher.setUserSurname(mem.getSurname());
    publisher.setGroup(group);

    this.setFileToProcess(publisher, this.toProcess);

    publisher.setTarget(this.target);
    for (String paramname : this.params.keySet()) {
      publisher.setParameter("ps-param-" + paramname, this.params.get(paramname));
    }
    if (this.cancelled) {
      return;
    }
    this.parent.updateStatus(Status.INPROGRESS, "Running script on document " + this.toProcess.getPath() + "...");
    try {
      publisher.run();
    } catch (IOException e) {
      this.parent.fail("Failed to start ANT Script: " + e.getLocalizedMessage());
      return;
    }
    Stack<PublishLogMessage> msgs = publisher.getPublishMessages();
    // The start call may already return a terminal message or no messages at all, in which case
    // there is nothing to poll.
    if (this.handleMessages(msgs)) {
      return;
    }
    // The job id is read from the top of the message stack; with no id there is no job to follow.
    this.currentProcessID = msgs == null || msgs.isEmpty() ? null : msgs.peek().getJobid();
    if (this.currentProcessID == null) {
      return;
    }
    // Stops only when handleMessages reports an end, a check fails, or the sleep is interrupted.
    while (true) {
      // Each poll uses a new CHECK request that carries only the project, document type and job
      // id.
      publisher = new Publisher(Publisher.PublisherAction.CHECK);
      publisher.setActionType(this.parent instanceof PreviewThread ? "upload-preview" : "upload");
      publisher.setConfigProjectName(this.sourceProject);
      publisher.setSourceDocumentType(this.sourceDoctype);
      publisher.setProcessID(this.currentProcessID);
      try {
        publisher.run();
      } catch (IOException e) {
        this.parent.fail("Failed to check status: " + e.getLocalizedMessage());
        this.currentProcessID = null;
        return;
      }
      if (this.handleMessages(publisher.getPublishMessages())) {
        return;
      }
      try {
        Thread.sleep(this.statusCheckDelay);
      } catch (InterruptedException e) {
        // An interrupt ends polling without clearing the job id, so a later cancel still sends
        // CANCEL.
        return;
      }
    }
  }

  /**
   * Returns true when polling must stop: the list is null or a complete, error or cancel message
   * is found. Messages are walked in the Stack's iteration order, and any other event type is
   * skipped.
   */
  private boolean handleMessages(Stack<PublishLogMessage> msgs) {
    if (msgs == null) {
      return true;
    }
    for (PublishLogMessage msg : msgs) {
      // Updated for every message, so the last message handled sets the reported target.
      this.currentTarget = msg.getTarget();
      String type = msg.getEventType();
      if ("in-progress".equals(type) || "info".equals(type)) {
        if ("in-progress".equals(type) && msg.getProgress() != null) {
          try {
            this.progress = Integer.parseInt(msg.getProgress());
          } catch (NumberFormatException ex) {
            // ignored
          }
        }
        String content = msg.getContent();
        // Blank content is reported as a generic "In progress" status, passing the extra false
        // flag.
        if (content == null || content.trim().length() <= 0) {
          this.parent.updateStatus(Status.INPROGRESS, "In progress", false);
        } else {
          content = content.trim();
          // For example "<previewPath>/a/b.html</previewPath>" stores "/a/b.html"; path messages
          // are kept for print and not shown as status.
          if (content.startsWith("<previewPath>") && content.endsWith("</previewPath>")) {
            this.finalPreviewPath = content.substring("<previewPath>".length(),
                content.length() - "</previewPath>".length());
          } else if (content.startsWith("<publisherPath>") && content.endsWith("</publisherPath>")) {
            this.finalPublisherPath = content.substring("<publisherPath>".length(),
                content.length() - "</publisherPath>".length());
          } else {
            this.parent.updateStatus(Status.INPROGRESS, content);
          }
        }

      } else if ("complete".equals(type)) {
        // Clearing the job id on every terminal type stops cancel from sending a request for a job
        // that has ended.
        this.currentProcessID = null;
        return true;
      } else if ("error".equals(type)) {
        this.parent.fail(msg.getContent());
        this.currentProcessID = null;
        return true;
      } else if ("cancel".equals(type)) {
        this.parent.updateStatus(Status.INPROGRESS, msg.getContent());
        this.currentProcessID = null;
        return true;
      }
    }
    return false;
  }

  private void setFileToProcess(Publisher publisher, IncomingFile toprocess) {
    // Path relative to group directory, including the filename
    publisher.setParameter("ps-uploadConfirmed", String.valueOf(this.confirmed));
    String path = toprocess.getPath();
    publisher.setParameter("ps-uploadPath", path);
    // For "docs/sub/report.final.docx" the folder is "docs/sub", the filename "report.final.docx",
    // the name without extension "report.final" and the extension "docx"; a path with no '/' gives
    // an empty folder, and a name with no '.' gives an empty extension.
    int lastSeparator = path.lastIndexOf('/');
    publisher.setParameter("ps-uploadFolder", lastSeparator == -1 ? "" : path.substring(0, lastSeparator));
    String filename = path.substring(lastSeparator + 1);
    publisher.setParameter("ps-uploadFilename", filename);
    int dot = filename.lastIndexOf('.');
    publisher.setParameter("ps-uploadFilenameNoExt", dot == -1 ? filename : filename.substring(0, dot));
    publisher.setParameter("ps-uploadExtension", dot == -1 ? "" : filename.substring(dot + 1));
  }

}
