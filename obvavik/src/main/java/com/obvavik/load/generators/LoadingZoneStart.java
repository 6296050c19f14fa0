/*
 * Handles a request to load a member's uploaded files from a group's loading zone into a
 * destination URL, reporting the started loading thread. `destinationURL` resolves the target
 * either from an explicit `url` parameter or from the group's default Group URI plus a `folder`
 * parameter. It is called twice: by `getPermissionCheck` with no response, so failures stay
 * silent, and again by `process` with the response, so the same failures become error responses.
 * `process` builds a preview thread or a loading thread from an optional XML spec, and
 * `overrideWithParameters` then applies request parameters to the loading thread. Validation
 * errors set an error on the response and return before any thread is handed to `ProcessManager`.
 */
package com.obvavik.load.generators;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.load.AddWorkflow;
import com.obvavik.load.LoadingThread;
import com.obvavik.load.LoadingThreadFactory;
import com.obvavik.load.SendNotification;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.ParseException;

import org.xml.sax.SAXException;

/**
 * Starts loading files from the loading zone.
 *
 */
@Requires(group=true, member=true)
public final class LoadingZoneStart implements Generator, SingleCheck {

  /**
   * Value which indicates a boolean value is "true".
   */
  private static final String TRUE = "true";

  /**
   * When no destination can be computed, no permission is demanded here, because no response
   * exists to carry the error; `process` recomputes the URL and reports the failure itself.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    URL u = destinationURL(req, null);
    if (u == null) return new NoCheck();
    // The member must pass the view check, wrapping an edit check on the resolved destination URL
    // string.
    return new ViewMemberCheck(req.getMember(),
            new EditURICheck(req.getGroup(), u.toString()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws IOException, DatabaseException {

    Member member = req.getMember();
    Group group = req.getGroup();
    // The upload ID may be null; it later decides whether the loading zone is removed once loading
    // ends.
    String uploadid = req.getParameter(StandardParameters.uploadid);
    // Recomputed with the response so that an unresolvable destination now produces an error
    // status and stops processing.
    URL u = destinationURL(req, res);
    if (u == null) return;

    com.obvavik.load.LoadingZone zone = new com.obvavik.load.LoadingZone(group.getName(),
        req.getGroup().getOwnerDirectory(), member.getId(), uploadid);

    String xmlspec = req.getParameter(StandardParameters.xmlspec);

    ProcessThread thread;
    try {
      // handle preview mode
      if ("preview".equals(req.getParameter(StandardParameters.mode))) {
        // Preview mode cannot fall back to the default thread, so the spec is mandatory; the
        // preview thread gets no destination or parameter overrides.
        if (xmlspec == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, "An xmlspec is required for mode=preview");
          return;
        }
        InputStream in = new ByteArrayInputStream(xmlspec.getBytes(StandardCharsets.UTF_8));
        thread = LoadingThreadFactory.createPreviewFromXMLRequest(in, member.getUsername(), group,
            req.getHttpServletRequest().getSession().getId(), zone);
      }
      else {

        LoadingThread lthread;
        if (xmlspec == null) {
          lthread = LoadingThreadFactory.createDefault(member.getUsername(), true, group, zone);
        } else {
          InputStream in = new ByteArrayInputStream(xmlspec.getBytes(StandardCharsets.UTF_8));
          lthread = LoadingThreadFactory.createFromXMLRequest(in, member.getUsername(), true, group,
              req.getHttpServletRequest().getSession().getId(), zone);
        }
        // The loading zone is marked for removal only when the request named an explicit upload
        // ID.
        lthread.setRemoveLoadingZone(uploadid != null);
        lthread.setGroupowner(group.getOwnerDirectory());
        lthread.setDestination(u);

        // override with parameters values
        if (!overrideWithParameters(req, res, lthread))
          return;

        // finish!
        thread = lthread;
      }

    } catch (SAXException ex) {
      // A spec that fails XML parsing in either mode is reported as a bad request, and nothing is
      // started.
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid xmlspec: " + ex.getLocalizedMessage());
      return;
    }

    // Reached only after every check above has passed, so a rejected request never starts a
    // thread.
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    // The response describes the thread just handed to the manager, and the status is ACCEPTED
    // rather than a completed result.
    UniversalPrinter printer = res.getUniversalWriter();
    printer.startObject("load-start");
    printer.write(thread);
    printer.endObject();
    res.setStatus(GeneratorStatus.ACCEPTED);

  }

  /**
   * Override the loading thread settings with the request parameter values.
   * @param req the request
   * @param res the response
   * @param lthread the loading thread to update
   * @return <code>true</code> if successful; <code>false</code> if an error was set on the response
   */
  private boolean overrideWithParameters(GeneratorRequest req, GeneratorResponse res, LoadingThread lthread) {
    // Each flag changes the thread only when its parameter is present; any value other than
    // exactly "true" (for example "TRUE" or "yes") sets it to false.
    String validate = req.getParameter(StandardParameters.validate);
    if (validate != null) {
      lthread.setValidateSchematron(TRUE.equals(validate));
    }
    String createxrefs = req.getParameter(StandardParameters.createxrefs);
    if (createxrefs != null) {
      lthread.setCreateXRefs(TRUE.equals(createxrefs));
    }
    String index = req.getParameter(StandardParameters.index);
    if (index != null) {
      lthread.setIndex(TRUE.equals(index));
    }
    String summary = req.getParameter(StandardParameters.summary);
    String overwrite = req.getParameter(StandardParameters.overwrite);
    // Mapping: overwrite=true with summary=true gives SUMMARY_ALWAYS; overwrite=true alone gives
    // OVERWRITE; summary=true alone gives SUMMARY_IF_NEEDED; anything else present, such as
    // overwrite=false, gives FAIL. If both are absent, the thread keeps its existing behaviour.
    if (overwrite != null || summary != null)
      lthread.setOverwrite(TRUE.equals(overwrite) && TRUE.equals(summary) ? LoadingThread.OverwriteBehavior.SUMMARY_ALWAYS :
              TRUE.equals(overwrite) ? LoadingThread.OverwriteBehavior.OVERWRITE : 
              TRUE.equals(summary) ? LoadingThread.OverwriteBehavior.SUMMARY_IF_NEEDED :
              LoadingThread.OverwriteBehavior.FAIL);
    String overwrite_properties = req.getParameter(StandardParameters.overwrite_properties);
    if (overwrite_properties != null) {
      lthread.setOverwriteExistingProperties(TRUE.equals(overwrite_properties));
    }

    // An empty status removes any workflow from the thread; a non-empty status builds a new
    // workflow that replaces it.
    String status = req.getParameter(StandardParameters.status);
    if (status != null) {
      if (status.isEmpty()) {
        lthread.setWorkflow(null);
      } else {
        AddWorkflow workflow = new AddWorkflow(lthread);
        workflow.setStatus(status);
        // Priority is passed through even when absent, so it may be null.
        workflow.setPriority(req.getParameter(StandardParameters.priority));
        String assign = req.getParameter(StandardParameters.assignedto);
        // An empty assignee is stored as 0, while a value that is not all digits (for example
        // "12a") fails the whole request with a bad request.
        if ("".equals(assign)) {
          workflow.setAssignTo(0L);
        } else if (assign != null) {
          if (!Strings.isDigits(assign)) {
            res.setError(GeneratorStatus.BAD_REQUEST, "Invalid assignedto");
            return false;
          }
          workflow.setAssignTo(Long.parseLong(assign));
        }
        String due = req.getParameter(StandardParameters.due);
        // An empty due date becomes `new Date(0)`; any other value must be parseable by
        // `ISO8601.parseAuto`, or the request fails.
        if ("".equals(due)) {
          workflow.setDueDate(new Date(0));
        } else if (due != null) {
          try {
            workflow.setDueDate(ISO8601.parseAuto(due));
          } catch (ParseException ex) {
            res.setError(GeneratorStatus.BAD_REQUEST, "Invalid due date: " + ex.getMessage());
            return false;
          }
        }
        workflow.setMessage(req.getParameter(StandardParameters.description));
        String labels = req.getParameter(StandardParameters.workflow_labels);
        if (labels != null) {
          // Labels are split on commas, so "a,b" becomes two labels.
          workflow.setLabels(Strings.split(labels, ','));
        }
        workflow.setNotification(Notify.fromString(req.getParameter(StandardParameters.workflow_notify)));
        lthread.setWorkflow(workflow);
      }
    }

    // notification
    SendNotification notification = lthread.getNotificationSender();
    // Notification settings are applied whether or not a workflow was set, each one only when its
    // parameter is present.
    String notify_subject = req.getParameter(StandardParameters.notification_subject);
    if (notify_subject != null) {
      notification.setSubject(notify_subject);
    }
    String notify_content = req.getParameter(StandardParameters.notification_content);
    if (notify_content != null) {
      notification.setMessage(notify_content);
    }
    String notify_labels = req.getParameter(StandardParameters.notification_labels);
    if (notify_labels != null) {
      notification.setLabels(Strings.split(notify_labels, ','));
    }
    String notify = req.getParameter(StandardParameters.notify);
    if (notify != null) {
      notification.setNotify(notify);
    }

    // Reached only when no parameter was rejected; both false returns above have already set an
    // error on the response.
    return true;
  }

  /**
   * @param req the request
   * @param res the response (may be null)
   * @return the destination URL or <code>null</code> if it could not be computed
   * @throws DatabaseException should an error occur while accessing the database
   */
  private URL destinationURL(GeneratorRequest req, GeneratorResponse res) throws DatabaseException {
    // `folder` defaults to the empty string and is used only when no explicit `url` is given.
    String url = req.getParameter(StandardParameters.url);
    String folder = req.getParameter(StandardParameters.folder, "");
    try {
      if (url != null) {
        url = URLDecoder.decode(url, StandardCharsets.UTF_8.name());
        // only replace the chars in the path if url contains a scheme (e.g. http://)
        int schemeEnd = url.indexOf("://");
        // A URL with no scheme, or with a scheme but no path after the host, is left unchanged.
        if (schemeEnd > 0) {
          int pathStart = url.indexOf('/', schemeEnd + 3);
          if (pathStart > 0)
            url = url.substring(0, pathStart) + RuleUtils.replaceNonFolderCharsKeepSlashes(url.substring(pathStart));
        }
      } else {
        // With no group default URI, the error is reported as a server error rather than a bad
        // request.
        GroupURI guri = GroupURIRule.getDefaultGroupURI(req.getGroup());
        if (guri == null) {
          if (res != null) {
            res.setError(GeneratorStatus.SERVER_ERROR, "There is no default Group URI in the group.");
          }
          return null;
        }
        folder = RuleUtils.replaceNonFolderCharsKeepSlashes(URLDecoder.decode(folder, StandardCharsets.UTF_8.name()));
        // With an empty folder this ends in '/', which is stripped further down.
        url = GroupURIs.truncatePath(GroupURIRule.getURIString(guri)) + '/' + folder;
      }
    } catch (UnsupportedEncodingException ex) {
      return null; // UTF-8 is always supported
    } catch (IllegalArgumentException ex) {
      // `URLDecoder` throws this for malformed escapes such as "%zz" in either `url` or `folder`.
      if (res != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid destination url: " + ex.getMessage());
      }
      return null;
    }
    if (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    try {
      // The final string is resolved against the database; a `MalformedURLException` is reported
      // as a bad request when a response is available.
      return URIRule.computeURL(url, req.getDatabase());
    } catch (MalformedURLException ex) {
      if (res != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid destination url: " + ex.getMessage());
      }
      return null;
    }
  }
}
