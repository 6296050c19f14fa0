/*
 * Adds a workflow step to a URI, after a permission check that wraps the add-workflow check in a
 * view-member check. The request parameters are read and validated first, and each failure sets an
 * error on the response and returns. For a URI that is not a folder, the workflow XLink is created
 * and the notification sent in the current request. The XLink is then written out, the transaction
 * committed and the change passed to the ChangesManager. For a folder, the same settings go to a
 * CreateWorkflowThread started by the ProcessManager, and the reply is ACCEPTED with the thread's
 * status.
 */
package com.obvavik.uri;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.AddWorkflowCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.member.MemberErrorID;
import com.obvavik.thread.CreateWorkflowThread;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a new workflow using the specified properties.
 */
@Requires(uri = true, group = true, database = true, member = true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class CreateWorkflow implements Generator, SingleCheck {

  /** Local logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateWorkflow.class);

  /**
   * Returns the permission check required complete this request.
   *
   * @param req The request
   *
   * @throws DatabaseException If thrown by the database during the query.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The AddWorkflowCheck is built from the request's group and URI and nested inside a
    // ViewMemberCheck on the request's member.
    return new ViewMemberCheck(req.getMember(), new AddWorkflowCheck(req.getGroup(), req.getURI()));
  }

  /**
   * Creates a new workflow with the specified settings.
   *
   * <pre>
   * POST /uri/XGk8JVWkTQ1/workflow?status=open&priority=normal&description=The file looks really good
   * </pre>
   *
   * @param req The request
   * @param res The response to update
   *
   * @throws IOException              If thrown by the transformation.
   * @throws DatabaseException        If thrown by the database during the query.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Member member = req.getMember();
    Group group = req.getGroup();
    URI uri = req.getURI();
    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();

    // Get the parameters
    String status = req.getParameter(StandardParameters.status, null);
    String priority = req.getParameter(StandardParameters.priority);
    String content = req.getParameter(StandardParameters.description);
    String labels = req.getParameter(StandardParameters.labels, null);
    String assign_to = req.getParameter(StandardParameters.assignedto);
    String notify_param = req.getParameter(StandardParameters.notify, "silent");
    String duedateStr = req.getParameter(StandardParameters.due);

    // An empty assignedto becomes 0, so no assignee lookup happens. Any other value is read as a
    // long with -1 as fallback, and the next check turns -1 into null. For example, assignedto=""
    // gives 0, and an absent parameter gives -1 and then null.
    Long assign_to_id = "".equals(assign_to) ? Long.valueOf(0L) : req.getParameter(StandardParameters.assignedto, -1L);
    // No valid member ID was given
    if (assign_to_id == -1L) {
      assign_to_id = null;
    }

    if (duedateStr == null) {
      // Fall back to the old parameter name
      duedateStr = req.getParameter("duedate");
    }

    // try to parse the notify parameter
    Notify notify = Notify.fromString(notify_param);
    // The notify value defaults to "silent", so only a value given but not recognised by
    // Notify.fromString is rejected here.
    if (notify == Notify.UNKNOWN) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The notify parameter is invalid.");
      return;
    }

    Date duedate = null;
    if (duedateStr != null) {
      // An empty due parameter gives the epoch date rather than null, so it reaches the rule code
      // as a value distinct from an absent due date, which stays null.
      if (duedateStr.isEmpty()) {
        duedate = new Date(0);
      } else {
        try {
          duedate = XLinkRule.parseDueDate(duedateStr, req.getTimezone());
        } catch (ParseException ex) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DATE, "Invalid format for due date, format MUST use ISO8601");
          return;
        }
      }
    }

    // Ensure only contributors can ANNOUNCE
    UserDetails userdetails = SecurityUtils.getUserDetails(db, false, member.getId());
    // Any member who is not a contributor of the group counts as a reviewer. For them ANNOUNCE is
    // downgraded to SILENT, and notifyIgnored makes the response carry "notify-param-ignored".
    boolean isReviewer = !MemberRule.isContributorForGroup(userdetails, group.getName());
    boolean notifyIgnored = false;
    if (notify == Notify.ANNOUNCE && isReviewer) {
      notify = Notify.SILENT;
      notifyIgnored = true;
    }

    // Try to get the member to assign
    Member assign_mem = null;
    // Both null and 0 skip the lookup and leave assign_mem null. A non-zero id with no matching
    // member is a bad request.
    if (assign_to_id != null && !Long.valueOf(0L).equals(assign_to_id)) {
      assign_mem = DatabaseQuery.getMemberById(db, assign_to_id);
      if (assign_mem == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_MEMBER_ID, "Invalid Assign To member ID " + assign_to_id);
        return;
      }
    }

    // Start writing the response
    UniversalPrinter out = res.getUniversalWriter();

    // If it is a folder use a processing thread
    if (!"folder".equals(uri.getType())) {
      // Create the xlink
      String warning = null;
      XLink xl = null;
      try {
        try {
          // Labels are split on commas. An IllegalArgumentException from the creation is reported
          // as a STATUS_REQUIRED bad request carrying the exception's message.
          xl = XLinkRule.createWorkflowXLink(db, uri, member, new Date(), status, priority, assign_to_id, assign_mem, duedate, labels == null ? null : Strings.split(labels, ','), content, group, true);
        } catch (IllegalArgumentException ex) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.STATUS_REQUIRED, ex.getMessage());
          return;
        }

        // Send the notification
        XLinkRule.sendWorkflowNotification(db, tr, uri, xl, notify, req.getParameter(StandardParameters.notify_async, false));
      } catch (EmailException ex) {
        // A failed email does not abort the request. The XLink was already created, so it is still
        // written and committed, with this warning added to the response.
        warning = "Your workflow step has been added, however it could not be emailed to other group members.";
      } catch (FoundationException ex) {
        // Any other FoundationException ends the request with a server error, using the exception
        // message or a fallback text when the message is empty.
        LOGGER.error("Failed to create version", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, RuleUtils.defaultValue(ex.getMessage(), "An error occurred"));
        return;
      }

      // Guards against the creation call returning null without throwing.
      if (xl == null) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create workflow XLink");
        return;
      }

      // Write the response
      out.startObject("workflow-creation");
      if (warning != null) {
        out.field("warning", warning);
      }
      if (notifyIgnored) {
        out.field("notify-param-ignored", true);
      }
      out.writeComment(xl);
      // The response body is complete before the transaction is committed. The ChangesManager only
      // hears of the new workflow after that commit, together with the group's edit groups.
      out.endObject();

      // Commit the changes
      req.getTransaction().commitAndStart();

      // Add it to the change manager
      ChangesManager.getInstance().createWorkflow(db, uri, xl, GroupRule.getEditGroups(db, group, uri));

    } else {
      // Folders need an explicit status here because it defaults to null. For single URIs, status
      // checking is left to the XLink creation.
      if (status == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.STATUS_REQUIRED, "Status required for folders");
        return;
      }
      // The thread receives the validated values, including the possibly downgraded notify. It
      // gets only the assignee id, not the looked-up member.
      CreateWorkflowThread.Workflow workflow = new CreateWorkflowThread.Workflow(member, new Date(), status, duedate, priority, assign_to_id, group, content, labels == null ? null : Strings.split(labels, ','), notify);
      CreateWorkflowThread thread = new CreateWorkflowThread(member.getUsername(), group, uri, workflow);
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);

      // Write the response
      out.startObject("workflow-creation");
      thread.print(out);
      out.endObject();
      // ACCEPTED signals that the work continues in the background. thread.print writes the
      // thread's current state into the body.
      res.setStatus(GeneratorStatus.ACCEPTED);
    }

    // Both successful branches reach this flush, while every error path returns before it.
    out.flush();
  }
}
