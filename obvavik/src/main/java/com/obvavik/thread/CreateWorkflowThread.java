/*
 * Creates a workflow on each document found under a folder and queues the new workflows for
 * indexing as one background process. process reloads the author, optional assignee and group from
 * the ids held in Workflow and checks the folder. It then creates each workflow, sends its
 * notification as a separate step and commits periodically. Finally it records all workflows in
 * one ChangesManager batch. total and current carry progress from process to the two serialisation
 * methods.
 */
package com.obvavik.thread;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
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

/**
 * Creates a workflow on each of the documents in a folder.
 *
 */
public final class CreateWorkflowThread extends ProcessThread {

  /**
   * Default for the maxWorkflowNotifications setting, above which notification is switched off for
   * the run.
   */
  private static final int MAX_WORKFLOW_NOTIFICATION_PSML = 20;

  private final Workflow workflow;
  /**
   * Set to twice the document count, one step for creating each workflow and one for queuing it.
   * Volatile, so progress readers see what process writes.
   */
  private volatile int total = 0;
  private volatile int current = 0;
  private final long uriid;

  public CreateWorkflowThread(String username, Group group, URI uri, Workflow wf) {
    super(username, "Creating workflow for folder " + uri.getDisplayTitle(), group);
    this.uriid = uri.getId();
    this.workflow = wf;
  }

  @Override
  public void process() {
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      fail("Failed to open database: " + ex.getMessage());
      complete("");
      return;
    }
    updateStatus(ProcessStage.Status.INPROGRESS, "Computing documents to process");
    Transaction tr = new Transaction(db);
    boolean withWarnings = false;
    int nbcreated = 0;
    try {
      tr.begin();
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      Member author = this.workflow.authorid == null ? null : DatabaseQuery.getMemberById(db, this.workflow.authorid);
      if (author == null) {
        fail("Workflow has no valid author.");
        return;
      }
      // An assignee id of null or 0 means no assignee and gives a null member; the raw id is still
      // passed to createWorkflowXLink below.
      Member assigned = this.workflow.assign_memid == null || Long.valueOf(0).equals(this.workflow.assign_memid) ? null : DatabaseQuery.getMemberById(db, this.workflow.assign_memid);
      Group wgroup = this.workflow.groupid == null ? null : DatabaseQuery.getGroupById(db, this.workflow.groupid);
      if (wgroup == null) {
        fail("Workflow has no valid group.");
        return;
      }
      URI folder = DatabaseQuery.getURIById(db, this.uriid);
      if (folder == null || !"folder".equals(folder.getType())) {
        fail("URI " + this.uriid + " is not a valid folder URI.");
        return;
      }
      Collection<URI> psmls = DatabaseQuery.getURIsBySchemeHostPortSubpath(db, folder.getScheme(), folder.getHost().getName(), folder.getPort(), folder.getPath()+'/', false);
      updateStatus(ProcessStage.Status.INPROGRESS, "Found " + psmls.size() + " documents.");
      int maxPSML = GlobalSettings.get("maxWorkflowNotifications", MAX_WORKFLOW_NOTIFICATION_PSML);
      // Example: 30 documents with the default limit of 20 force notify to SILENT and record a
      // warning.
      if (psmls.size() > maxPSML && this.workflow.notify != Notify.SILENT) {
        this.workflow.notify = Notify.SILENT;
        updateStatus(ProcessStage.Status.WARNING, "The notify parameter will be ignored as there were more than "+maxPSML+" workflows to create.");
        withWarnings = true;
      }
      this.total = psmls.size()*2;
      this.current = 0;
      // Pairs of document id and workflow XLink id; the list keeps every pair in creation order
      // for the indexing pass.
      List<Long[]> created = new ArrayList<>();
      for (URI psml : psmls) {
        updateStatus(ProcessStage.Status.INPROGRESS, "Creating workflow for URI "+psml.getDecodedPath());
        XLink xl = null;
        try {
          xl = XLinkRule.createWorkflowXLink(db, psml, author, this.workflow.createdate, this.workflow.status, this.workflow.priority,
              this.workflow.assign_memid, assigned, this.workflow.duedate, this.workflow.labels, this.workflow.content, wgroup, true);
          // The notification is sent separately, after the workflow XLink is created, so if it
          // throws EmailException the workflow already exists and xl keeps it, so the document is
          // still counted and indexed.
          XLinkRule.sendWorkflowNotification(db, tr, psml, xl, this.workflow.notify, false);
        } catch (EmailException ex) {
          updateStatus(ProcessStage.Status.WARNING, "The workflow step has been added, however it could not be emailed to other group members.");
          withWarnings = true;
        } catch (FoundationException ex) {
          updateStatus(ProcessStage.Status.ERROR, RuleUtils.defaultValue(ex.getMessage(), "Failed to create workflow"));
          withWarnings = true;
        }
        if (xl != null) {
          created.add(new Long[]{psml.getId(), xl.getId()});
        } else {
          withWarnings = true;
          updateStatus(ProcessStage.Status.ERROR, "Failed to create workflow");
        }
        // Check cancelled
        if (wasCancelled()) {
          // Abort drops the work since the last commit; workflows committed earlier stay stored
          // and counted but are not queued for indexing.
          tr.abort();
          return;
        }
        // The test runs before the increment, so this commits after the 1st, 1001st and 2001st
        // documents, and so on.
        // The count follows each commit, so a cancel reports the workflows already committed.
        if (this.current++ % 1000 == 0) {
          tr.commitAndStart();
          nbcreated = created.size();
        }
      }
      // Check cancelled
      if (wasCancelled()) {
        tr.abort();
        return;
      }
      // Stores the remaining workflows before they are reloaded by id for indexing.
      tr.commitAndStart();
      nbcreated = created.size();

      //now add all the workflows to the indexing queue
      updateStatus(ProcessStage.Status.INPROGRESS, "Adding documents to index queue.");
      ChangesManager changes = ChangesManager.getInstance();

      // The batch name groups every workflow of this run; the createWorkflow calls must fall
      // between startBatch and completeBatch.
      String batch = "Bulk workflow on folder "+folder.getDecodedPath();
      changes.startBatch(db, batch);
      for (Long[] workflow : created) {
        URI psml = DatabaseQuery.getURIById(db, workflow[0]);
        XLink xl = DatabaseQuery.getXLinkById(db, workflow[1]);
        // Edit groups come from the thread's group for each document, not from the workflow's
        // group.
        changes.createWorkflow(db, batch, psml, xl, GroupRule.getEditGroups(db, group, psml));
        this.current++;
      }
      changes.completeBatch(db, batch);
      tr.commit();
      // Forces progress to complete, since current stays below total when some workflows were not
      // created.
      this.current = this.total;
    } catch (StartTransactionException e) {
      fail("Failed to start transaction");
      tr.abort();
    } catch (DatabaseException e) {
      fail("Failed to communicate with database: "+e.getMessage());
      tr.abort();
    } finally {
      // Also runs after the early returns for a bad author, group or folder, so those end with "No
      // workflows were created." after their fail message.
      db.close(); db = null;
      String msg;
      if (nbcreated == 0)
        msg = "No workflows were created";
      else if (nbcreated == 1)
        msg = "1 workflow was successfully created";
      else
        msg = nbcreated + " workflows were successfully created - they will be available after indexing is complete";
      if (withWarnings) {
        fail(msg + " and there were some warnings and/or errors, see logs for more details.");
      }
      complete(msg+'.');
    }
  }

  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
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

  /**
   * Holds the workflow values. Member and group are reduced to ids, and a null member or group
   * gives a null id that process rejects as no valid author or group. notify is mutable so process
   * can force it to SILENT.
   */
  public static class Workflow {
    private final Long authorid;
    private String status;
    private Date createdate;
    private Date duedate;
    private String priority;
    private String[] labels;
    private Long assign_memid;
    private final Long groupid;
    private final String content;
    private Notify notify;
    public Workflow(Member a, Date cd, String s, Date dd, String p, Long amid, Group grp, String c, String[] l, Notify not) {
      this.assign_memid = amid;
      this.authorid = a == null ? null : a.getId();
      this.createdate = cd;
      this.notify = not;
      this.content = c;
      this.duedate = dd;
      this.groupid = grp == null ? null : grp.getId();
      this.priority = p;
      this.labels = l;
      this.status = s;
    }
  }

}
