/*
 * Adds one workflow step to each document of a batch and records each addition as a change in a
 * named batch. init reads and checks every parameter into fields, loads the group, author and
 * assignee, and only then opens the change batch. process writes one "action" element per URI
 * holding the outcome: success, or an error with a title. Folders are refused one by one. complete
 * closes the batch under the same name.
 */
package com.obvavik.action;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.AddWorkflowCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.xml.URIXMLPrinter;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The action to add a workflow step to documents, with the parameters of
 * {@link com.obvavik.uri.CreateWorkflow}: status (required), priority, description, labels,
 * assignedto, due and notify.
 */
public final class URIAddWorkflow implements Action<URI> {

  /**
   * The one batch name passed to startBatch, createWorkflow and completeBatch, so the three calls
   * refer to the same batch.
   */
  private final String _batch = "Adding workflow";

  private Group group = null;

  private Member author = null;

  private String status = null;

  private String priority = null;

  private String content = null;

  private String[] labels = null;

  /**
   * Stays null when no assignedto parameter is given; 0 when it is given empty.
   */
  private Long assignToId = null;

  /**
   * Loaded only for a positive ID, so it stays null when unassigning.
   */
  private Member assignTo = null;

  /**
   * Null when due is absent; the epoch (new Date(0)) when due is given empty.
   */
  private Date due = null;

  /**
   * Replaced in init, where an absent notify parameter is read as "silent".
   */
  private Notify notify = Notify.SILENT;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // Reads the group set by init.
    return new AddWorkflowCheck(this.group, uri);
  }

  @Override
  public void init(ActionProcessor<URI> parent, Database db) throws ActionException {
    String groupNameOrID = parent.getParameter("group");
    try {
      this.group = GroupRule.getGroup(db, groupNameOrID);
      this.author = DatabaseQuery.getMemberById(db, parent.getMemberID());
      // The member lookup runs first, inside the same try, so a failed query is a server error
      // while an unknown group is a client error.
      if (this.group == null) throw new ActionException("Invalid group "+groupNameOrID);
      this.status = parent.getParameter("status");
      if (this.status == null || this.status.isEmpty()) throw new ActionException("status parameter is missing.");
      this.priority = parent.getParameter("priority");
      this.content = parent.getParameter("description");
      String labelsList = parent.getParameter("labels");
      if (labelsList != null) this.labels = Strings.split(labelsList, ',');
      String notifyParam = parent.getParameter("notify");
      // An absent parameter is mapped to "silent" before parsing, so only a given but unrecognised
      // value gives UNKNOWN.
      this.notify = Notify.fromString(notifyParam == null ? "silent" : notifyParam);
      if (this.notify == Notify.UNKNOWN) throw new ActionException("The notify parameter is invalid.");
      // As for a single workflow, an empty assignedto unassigns (0).
      String assign = parent.getParameter("assignedto");
      if (assign != null) {
        // toLong returns -1 for text that is not a number. For example, "abc" gives -1 and is
        // rejected, "" gives 0 and unassigns without a lookup, and "42" loads member 42 and is
        // rejected if none is found.
        this.assignToId = assign.isEmpty() ? 0L : URIMove.toLong(assign);
        if (this.assignToId > 0) this.assignTo = DatabaseQuery.getMemberById(db, this.assignToId);
        if (this.assignToId == -1L || (this.assignToId > 0 && this.assignTo == null))
          throw new ActionException("Invalid Assign To member ID "+assign);
      }
      String due = parent.getParameter("due");
      if (due != null) this.due = due.isEmpty() ? new Date(0) : XLinkRule.parseDueDate(due, 0);
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load group or member", ex);
    } catch (ParseException ex) {
      // Built without a cause, so a bad date is reported as a client error.
      throw new ActionException("Invalid format for due date, format MUST use ISO8601");
    }
    // Reached only after all checks pass, so a rejected request never opens a batch.
    ChangesManager.getInstance().startBatch(db, this._batch);
  }

  @Override
  public void process(Database db, Transaction tr, URI uri, XMLWriter xml) throws ActionException {
    try {
      // Closed in the finally below, so the early returns and the caught errors still leave the
      // element balanced.
      xml.openElement("action", true);
      try {
        if ("folder".equals(uri.getType())) {
          ActionUtils.xmlError(xml, "Workflow not created", "A workflow cannot be added to a folder in a batch.");
          return;
        }
        XLink xl = XLinkRule.createWorkflowXLink(db, uri, this.author, new Date(), this.status, this.priority,
            this.assignToId, this.assignTo, this.due, this.labels, this.content, this.group, true);
        if (xl == null) {
          ActionUtils.xmlError(xml, "Workflow not created", "Failed to create workflow XLink");
          return;
        }
        // The workflow is committed before the change is recorded and the notification is sent, so
        // a failed email does not undo it.
        tr.commitAndStart();
        ChangesManager.getInstance().createWorkflow(db, this._batch, uri, xl, GroupRule.getEditGroups(db, this.group, uri));
        try {
          XLinkRule.sendWorkflowNotification(db, tr, uri, xl, this.notify, false);
          xml.element("status", "success");
        } catch (EmailException ex) {
          // The error status is written, but the XLink ID and the URI are still written after it.
          ActionUtils.xmlError(xml, "Notification failed", "The workflow step has been added, however it could not be emailed to other group members.");
        }
        xml.element("xlinkid", xl.getId().toString());
        URIXMLPrinter.toXML(uri, xml);
      } catch (FoundationException ex) {
        // Failures are written into this URI's element instead of being thrown; only an
        // IOException leaves process.
        ActionUtils.xmlError(xml, "Failed to notify workflow", ex);
      } catch (DatabaseException ex) {
        ActionUtils.xmlError(xml, "Error while accessing the database", ex);
      } finally {
        xml.closeElement();
      }
    } catch (IOException ex) {
      throw new ActionException("Failed to write XML response", ex);
    }
  }

  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    // Closes the batch opened by init.
    ChangesManager.getInstance().completeBatch(db, this._batch);
  }

}
