package com.obvavik.comment;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.AddXLinksCheck;
import com.obvavik.base.permission.EditXLinkCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkChanges;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;
import com.obvavik.load.IncomingFile;
import com.obvavik.load.LoadingThread;
import com.obvavik.load.LoadingThreadFactory;
import com.obvavik.load.LoadingZone;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handler allows you to edit existing comments.
 *
 * <dl class="notes">
 *   <dt>Parameters:</dt>
 *   <dt class="subParam">xlink:</dt>
 *       <dd>The ID of the comment being edited (mandatory).</dd>
 *   <dt class="subParam">url:</dt>
 *       <dd>A URL for moving the comment to a specific location.</dd>
 *   <dt class="subParam">replyto:</dt>
 *       <dd>The ID of the parent comment for reply comments.</dd>
 *   <dt class="subParam">uri:</dt>
 *       <dd>The ID of the context URI for the comment being edited.</dd>
 *   <dt class="subParam">fragment:</dt>
 *       <dd>The fragment id if the comment context URI is an XML document.</dd>
 *   <dt class="subParam">group:</dt>
 *       <dd>The group to move the comment to (not allowed with <code>url</code>
 *           or <code>uri</code> specified).</dd>
 *   <dt class="subParam">groups:</dt>
 *       <dd>A comma-separated list of groups to specify new
 *           group associations for the XLink (optional).</dd>
 *   <dt class="subParam">moderated:</dt>
 *       <dd>Specify whether this comment is moderated (<code>true</code>) or unmoderated (<code>false</code>)
 *           (optional).</dd>
 *   <dt class="subParam">movereplies:</dt>
 *       <dd>Whether to move replies (default true).</dd>
 *   <dt class="subParam">title:</dt>
 *       <dd>A new title for the comment (optional).</dd>
 *   <dt class="subParam">content:</dt>
 *       <dd>New content for the comment (optional).</dd>
 *   <dt class="subParam">contenttype:</dt>
 *       <dd>The MIME type for the content (optional).</dd>
 *   <dt class="subParam">properties:</dt>
 *       <dd>New properties for the comment (optional).</dd>
 *   <dt class="subParam">type:</dt>
 *       <dd>A new type for this comment (optional).</dd>
 *   <dt class="subParam">labels:</dt>
 *       <dd>A comma-separated list of new labels for this comment that will
 *           replace the existing 'label' properties (optional).</dd>
 *   <dt class="subParam">authorname:</dt>
 *       <dd>The name of the author of the comment (optional).</dd>
 *   <dt class="subParam">authoremail:</dt>
 *       <dd>The email of the author of the comment (optional).</dd>
 *   <dt class="subParam">status:</dt>
 *       <dd>A new status for this comment (optional).</dd>
 *   <dt class="subParam">priority:</dt>
 *       <dd>A new priority for the comment (optional).</dd>
 *   <dt class="subParam">due:</dt>
 *       <dd>A new due date for the comment (optional).</dd>
 *   <dt class="subParam">assignedto:</dt>
 *       <dd>The ID of the member to assign the comment to (optional).</dd>
 *   <dt class="subParam">urls:</dt>
 *       <dd>A separated list of URLs to be attached to this comment (optional).</dd>
 *   <dt class="subParam">uris:</dt>
 *       <dd>A separated list of URI IDs to be attached to this comment (optional).</dd>
 *   <dt class="subParam">draft:</dt>
 *       <dd>Whether to save a comment as a draft (optional).</dd>
 *   <dt class="subParam">attachmentgroup:</dt>
 *       <dd>A temporary group for loading attachments.</dd>
 *   <dt class="subParam">notify:</dt>
 *       <dd>Whether and how to send the modification notification/communication, see {@link Notify}
 *           (default is silent) (optional).</dd>
 * </dl>
 *
 * <p>If the context is changed (the <code>replyto</code>, <code>url</code>, <code>group</code>
 * or <code>uri</code> parameters), the comment will change context.
 *
 * <p>If the <code>replyto</code> parameter is specified and points to a comment that has status
 * modification details, the status details will be copied to the comment when the status values
 * are not set.
 *
 * <h3>Output</h3>
 *
 * <p>The modified comment is written inside a <code>comment-modification</code> element.
 */
@Requires(member=true, parameters="xlink")
@Output(types={OutputType.XML,OutputType.JSON})
public final class EditComment implements Generator, SingleCheck  {

  /**
   * Logger for this class.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(EditComment.class);

  // SingleCheck implementation
  // ----------------------------------------------------------------------------------------------

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // check role
    Database db = req.getDatabase();
    XLink xlink = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));
    if (xlink == null) return new ForbiddenCheck();
    String url = req.getParameter(StandardParameters.url);
    EditXLinkCheck check;
    if (url != null) {
      check = new EditXLinkCheck(url, xlink);
    } else {
      TargetContext target = getTargetContext(req, null);
      // Without an explicit target, the permission check is made against the comment's current
      // context URI.
      URI uri = target != null && target.uri != null? target.uri : URIRule.getURIByXLink(xlink);
      check = new EditXLinkCheck(uri, xlink);
    }
    if (req.getParameter(StandardParameters.authorname) != null
     || req.getParameter(StandardParameters.authoremail) != null)
      check.setChangeAuthor(true);
    if (req.getParameter(StandardParameters.created) != null)
      check.setChangeCreated(true);
    return new ViewMemberCheck(req.getMember(), check);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    Database db = req.getDatabase();
    String title = req.getParameter(StandardParameters.title);
    String content = req.getParameter(StandardParameters.content);
    String groups = req.getParameter(StandardParameters.groups);
    String moderated = req.getParameter(StandardParameters.moderated);
    String contenttype = req.getParameter(StandardParameters.contenttype);
    String properties = req.getParameter(StandardParameters.properties);
    String type = req.getParameter(StandardParameters.type);
    String labels = req.getParameter(StandardParameters.labels);
    String created = req.getParameter(StandardParameters.created);
    String authorname = req.getParameter(StandardParameters.authorname);
    String authoremail = req.getParameter(StandardParameters.authoremail);
    String status = req.getParameter(StandardParameters.status);
    String priority = req.getParameter(StandardParameters.priority);
    String due = req.getParameter(StandardParameters.due);
    String assignedto = req.getParameter(StandardParameters.assignedto);
    String urls = req.getParameter(StandardParameters.urls);
    String uris = req.getParameter(StandardParameters.uris);
    String draft = req.getParameter(StandardParameters.draft);
    String attgroup = req.getParameter(StandardParameters.attachmentgroup);

    String notify_param = req.getParameter(StandardParameters.notify, "silent");
    Notify notify = Notify.fromString(notify_param);
    if (notify == Notify.UNKNOWN) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The notify parameter is invlaid.");
      return;
    }

    // the annotation being edited
    XLink xl = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));

    // You can't edit archive comments.
    if (XLinks.isArchived(xl)) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.COMMENT_ARCHIVED);
      return;
    }

    // You can't update non-comments or workflow comments.
    if (!XLinks.isComment(xl) || XLinks.isWorkflow(xl)) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_A_COMMENT);
      return;
    }

    // Check authoremail parameter
    if (authoremail != null && !"".equals(authoremail) && !Emails.isAddress(authoremail)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL);
      return;
    }

    // Find the Groups which the XLink belongs to
    Collection<Group> old_groups = XLinkRule.getGroups(xl);

    // Parent of the comment if it is a task reply
    XLink oldParentTask = !XLinkRule.isTask(xl) || !xl.getReplyTos().hasNext() ? null : xl.getReplyTos().next();

    // Get the new target context
    TargetContext target = getTargetContext(req, res);
    if (target == null) return;
    URI uri = target.uri != null ? target.uri : URIRule.getURIByXLink(xl);

    // Check whether the replyto comment is one of the descendants
    // for the current comment.
    if (target.replyto != null) {
      XLink replyto_root = XLinks.getThreadRoot(target.replyto);
      if (replyto_root != null && xl.getId().equals(replyto_root.getId())) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.REPLY_TO_ITSELF);
        return;
      }
    }

    // List of groups for the current member.
    Member member = req.getMember();
    UserDetails userdetails = new UserDetailsManager().get(db, member.getId());
    // Id of the current user
    Long memberid = req.getMember().getId();

    boolean contributor = false;
    // Find out if the context URI is the address of external resources
    boolean external = URIs.isExternal(uri);

    // Set of groups the document URI really belongs to
    // (if the URI is not external.)
    Collection<Group> uri_groups = null;
    if (!external) {
      uri_groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      // Is the current member a contributor for the groups.
      contributor = MemberRule.isContributorForGroups(userdetails, uri_groups);
    }

    Collection<Group> grpc = new ArrayList<>();
    Member moderator = null;
    // Find the new group if the groups parameter is defined
    if (groups != null) {
      try {
        grpc = GroupRule.getGroupsByNames(db, Arrays.asList(groups.split(",")));
      } catch(DatabaseException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, ex.getMessage());
        return;
      }

      // At least one group is required
      if (grpc.isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "groups can't be empty.");
        return;
      }

      try {
        moderator = checkGroups(db, grpc, uri, memberid, userdetails, uri_groups);
      } catch (GeneratorException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, ex.getMessage());
        return;
      }
    }

    // If the URI is actually an external address good to go if
    // the current user is a contributor for the new or old groups
    if (external) {
      if (groups != null) {
        contributor = MemberRule.isContributorForGroups(userdetails, grpc);
      } else {
        contributor = MemberRule.isContributorForGroups(userdetails, old_groups);
      }
    }

    XLink thread_root = XLinks.getThreadRoot(xl);

    Member ed = req.getMember();

    boolean movereplies = req.getParameter(StandardParameters.movereplies, true);

    // Unless the comment is a draft, an archived copy of the version before the edit is created
    // and added to the thread, keeping the edit history.
    if (!xl.getAuthorOnly()) {
      // Make a copy of the original annotation.
      // Archive the original.
      XLink archive_xl = movereplies && !grpc.isEmpty() ?
         XLinkRule.copyXLinkWithGroups(db, xl, grpc) : XLinkRule.copyXLink(db, xl);
      XLinkRule.archiveXLink(archive_xl);
      archive_xl.setModifiedBy(ed);
      archive_xl.setModifiedDate(new Date());
      archive_xl = archive_xl.insert(db);
      // Add the copied XLink to the thread_root's replies
      thread_root.addReplies(archive_xl);
    }

    // Non-null if URI is not the same as target comment context URI.
    URI targetUri = target.uri;

    // Get locator for thread root. We'll use this to set new comment context
    // (if the context fragment is different.)
    Locator loc = LocatorRule.getLocatorByXLink(db, thread_root);
    // A new fragment on the same URI counts as a move only if it differs from the fragment of the
    // thread root's locator.
    if (targetUri == null && target.fragment != null && uri != null && loc != null) {
      if (!target.fragment.equals(loc.getFragment()))
        targetUri = uri;
    }

    String change_type = "modified";
    if (moderated != null) {
      // If the comment is not accepted and the XLink will be accepted
      if (!xl.getAccepted() && !"true".equals(moderated))
        change_type = "added";
      // The parameter means "moderated", so accepted is set to its opposite; a comment that is
      // accepted for the first time is reported as "added".
      xl.setAccepted(!"true".equals(moderated));
    }

    // Update properties (labels)
    Map<String, List<String>> currentProperties = ObjectProperties.toMap(xl.getProperties());
    // Without a labels parameter, newly supplied properties keep the existing label values; an
    // empty labels parameter removes them all.
    Map<String, List<String>> newProperties = properties != null ? ObjectProperties.toMap(properties) : currentProperties;

    if (labels != null) {
      // Use the labels field by default
      if (labels.isEmpty())
        newProperties.remove("label");
      else
        newProperties.put("label", Arrays.asList(labels.split(",")));

    } else if (properties != null) {
      // Replace the label properties, but keep existing ones if labels field was not specified
      newProperties.put("label", currentProperties.get("label"));
    }
    xl.setProperties(ObjectProperties.toString(newProperties));

    // Find the member that will be assigned to the XLink
    Member assign_mem = null;
    if (assignedto != null && !"".equals(assignedto)) {
      assign_mem = DatabaseQuery.getMemberById(db, req.getParameter(StandardParameters.assignedto, -1L));
      if (assign_mem == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.ASSIGNEDTO_INVALID);
        return;
      }
    }

    // Parse the due date
    Date due_date = null;
    if (due != null && !"".equals(due)) {
      try {
        due_date = XLinkRule.parseDueDate(due, req.getTimezone());
      } catch(ParseException e) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DUEDATE_INVALID);
        return;
      }
    }

    // Determine whether its the last comment to have status value
    boolean lastOneWithStatus = true;
    // The XLink that replies to the thread root.
    XLink lastone = null;
    // Reply task (or General Discussion or Auto Moderation) whose status took over
    // when XLink got moved to other thread.
    XLink task_root = target.replyto != null? XLinks.getThreadRoot(target.replyto) : thread_root;
    // Replies to the reply task (or General Discussion or Auto Moderation) with non-null status field.
    Collection<XLink> replies = DatabaseQuery.getRepliesByStatusNotNull(db, task_root);
    // Consider reply task if it's not the current XLink.
    // (Current XLink will not be the last one if it moved to other task.)
    lastone = !task_root.getId().equals(xl.getId())? task_root : lastone;
    // Find the XLink that replies to the reply task or General Discussion.
    for(XLink reply : replies) {
      // Surely the current XLink should not be consider
      if (!reply.getId().equals(xl.getId()))
        lastone = reply;
    }
    // When a status-bearing reply newer than this comment exists (a higher ID), this comment is
    // not the latest, so its status changes do not mark the change as a status change.
    if (lastone != null && lastone.getId() > xl.getId())
      lastOneWithStatus = false;

    // When replying into a task, any status field not given is inherited from the latest
    // status-bearing comment, and an empty string stands for none; each field that is given marks
    // a status change instead.
    if (target.replyto != null && lastone != null) {
      if (status == null) {
        status = lastone.getStatus() == null ? "" : lastone.getStatus();
      } else { change_type += "-status"; }

      if (priority == null) {
        priority = lastone.getPriority() == null ? "" : lastone.getPriority();
      } else { change_type += "-status"; }

      if (assignedto == null) {
        assignedto = "";
        assign_mem = lastone.getAssignedTo();
      } else { change_type += "-status"; }

      if (due == null) {
        due = "";
        // A copy of the date is taken so that the two comments do not share one Date object.
        due_date = lastone.getDueDate() == null ? null : new Date(lastone.getDueDate().getTime());
      } else { change_type += "-status"; }
    }

    // Move the comment if the conditions are met
    Collection<XLink> move_replies = moveXLink(db, xl, targetUri, target.fragment,
                                               target.replyto, movereplies ? grpc : null,
                                               userdetails, member, status, priority, assign_mem, due_date);

    if (status != null && !compareParam(status, xl.getStatus())) {
      // Set the new status.
      xl.setStatus(status);
      xl.setStatusChangedDate(new Date());
      xl.setStatusChangedBy(ed);
      if (lastOneWithStatus)
        change_type += "-status";
    }

    // A comment without a status that is accepted loses its assignee; priority, assignee and due
    // date are applied only while a status exists.
    if (xl.getStatus() == null) {
      if (xl.getAccepted()) {
        // Reset assignee etc if we didn't set a new status.
        xl.setAssignedTo(null);
      }
    } else {
      if (priority != null && !compareParam(priority, xl.getPriority())) {
        xl.setPriority(priority);
        if (lastOneWithStatus)
          change_type += "-status";
      }
      // Assign the XLink.
      if (assignedto != null && !compare(assign_mem, xl.getAssignedTo())) {
        xl.setAssignedTo(assign_mem);
        xl.setAssignedDate(new Date());
        if (lastOneWithStatus)
          change_type += "-status";
      }
      // Set the date the comment is due for completion.
      if (due != null && !compare(due_date, xl.getDueDate())) {
        xl.setDueDate(due_date);
        if (lastOneWithStatus)
          change_type += "-status";
      }
    }

    // Set title/type.
    if (title != null)
      xl.setContentTitle(title);
    if (type != null)
      xl.setType(type);
    if (created != null) {
      try {
        xl.setDate(ISO8601.DATETIME.parse(created));
      } catch (ParseException e) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DATE_INVALID,
          "The created date is invalid.");
        return;
      }
    }

    // Check the author info passed in
    Member mem = xl.getMember();
    // A non-empty email that differs from the current author's is looked up among members; an
    // empty email detaches the member unless the stored email is the "No Email" placeholder.
    if (authoremail != null && !authoremail.isEmpty() && (mem == null || !authoremail.equals(mem.getEmail()))) {
      mem = DatabaseQuery.getMemberByEmail(db, authoremail);
    } else if ("".equals(authoremail) && mem != null && !"No Email".equals(mem.getEmail())) {
      mem = null;
    }

    // A known member replaces the free-text author fields; otherwise the comment is kept as
    // anonymous, with name and email stored on the comment.
    if (mem != null) {
      xl.setMember(mem);
      xl.setAuthorName(null);
      xl.setAuthorEmail(null);
    } else {
      if (authorname != null) {
        xl.setAuthorName(authorname);
      } else {
        xl.setAuthorName(XLinkRule.getAuthorName(xl));
      }
      if (authoremail != null) {
        // An empty email is stored as the "No Email" placeholder, which the check above uses to
        // recognise anonymous authors.
        xl.setAuthorEmail(authoremail.isEmpty() ? "No Email" : authoremail);
      }
      xl.setMember(null);
    }

    // Who and when
    xl.setModifiedDate(new Date());
    xl.setModifiedBy(ed);

    // Keep track of public vs private.
    boolean is_public = XLinkRule.isPublic(xl);

    // Set groups.
    if (groups != null) {
      is_public = XLinkRule.modifyGroups(db , xl, grpc);
    }

    // Update content.
    Iterator<Content> conti = xl.getContents();
    if (conti.hasNext()) {
      Content cont = conti.next();
      if (content != null)
        cont.setData(content);
      if (contenttype != null)
        cont.setType(contenttype);
    }

    Collection<URI> attach_uris = new ArrayList<>();
    // Attach URLs to the comment
    if (urls != null || uris != null) {
      // Use the file attachment content role when URLs are attached,
      // the comment content role otherwise
      xl.setContentRole(urls != null && !urls.isEmpty() ? "File Attachment" : "Comment");
      XLinkRule.removeAttachments(db, xl);

      Collection<URI> attach_urls = Comments.attachURLs(db, xl, urls, res);
      // Error checking
      if (attach_urls == null) return;

      attach_uris = Comments.attachURIs(db, xl, uris, res);
      if (attach_uris == null) return;
      attach_uris.addAll(attach_urls);
    }

    // Save as draft passed in
    if (draft != null) {
      // If a draft has been changed to a non-draft
      if (xl.getAuthorOnly() && !"true".equals(draft)) {
        // Save ID from temporary save record.
        Long xlinkid = xl.getId();

        // If the comment is a reply rather than the thread root
        if (thread_root != xl) {
          // Create a clone comment of the current comment
          XLink clone_xl = XLinkRule.copyXLink(db, xl);
          // Add the clone to the thread root's reply
          thread_root.addReplies(clone_xl);
          // Delete the current comment from the database
          XLinkRule.deleteXLink(db, xl);

          // Set the clone to be the current comment
          xl = clone_xl;
        }

        // Check the existing groups when no new groups were specified
        if (groups == null) {
          moderator = checkGroups(db, old_groups, uri, memberid, userdetails, uri_groups);
        }

        // Simulate adding a new comments. (New date, destination group, etc.)
        change_type = simulateNewComment(xl, moderator, lastone);

        // Get the new attachments.
        if (attgroup != null) {
          // Commit transaction
          req.getTransaction().commitAndStart();
          handleAttachments(xl, attgroup, xlinkid, db);
        }
      } else if (!xl.getAuthorOnly() && "true".equals(draft)) {
        // A comment has been changed to save as draft
        xl.setAccepted(false);
        xl.setAuthorOnly(true);
      }
    }

    // If the comment is a documentation note then the cache for the later versions must be cleared
    if ("Documentation-Note".equals(xl.getContentRole())) {
      uri.setLastModified(new Date());
      List<XLink> versions = URIRule.getReleasesForURI(db, uri, "admin");
      // Only releases dated at or after the start of the thread can include the note, so only
      // their cached documents are cleared.
      for (XLink version : versions) {
        // the version was created after the thread was created
        if (!version.getDate().before(thread_root.getDate())) {
          for (Group g : groups != null ? grpc : old_groups) {
            new DocumentContentResolver(uri.getId(), g.getName(), g.getId()).clearCacheDocument(version.getId());
          }
        }
      }
    }

    // Write the results to the output.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("comment-modification");

    // The temporary save XLink will have authorOnly attribute equals to true.
    // It will be saved to XML format but don't need to follow the instruction beneath anymore.
    // That prevents the emails to be sent multiple times.
    if (!xl.getAuthorOnly()) {
      Date modified = new Date();
      for (Group grp : old_groups)
        GroupStateManager.singleton().setCommentsModified(grp, modified);
      for (Group grp : grpc)
        GroupStateManager.singleton().setCommentsModified(grp, modified);

      // Commit Transaction
      req.getTransaction().commitAndStart();

      // Get the notification results.
      sendNotification(req, res, db, out, xl, uri, contributor, change_type, notify);

      ChangesManager changes = ChangesManager.getInstance();
      changes.modifyComment(db, xl, old_groups);
      if (groups != null) {
        changes.modifyComment(db, xl, grpc);
        for (XLink reply : move_replies) {
          changes.modifyComment(db, reply, grpc);
        }
      }
      // Comment has moved from another task
      if (oldParentTask != null) {
        changes.modifyComment(db, oldParentTask, XLinkRule.getGroups(oldParentTask));
      }
    }

    if (is_public)
      out.field("public", true);

    out.writeComment(xl, db, null, null, true, true, true, false);
    out.endObject();
    out.flush();
  }

  /**
   * Move attachments to their permanent place on the server.
   *
   * @param xl The comment to which attachments are linked.
   * @param attgroup  The destination group for the attachments.
   * @param xlinkid The XLink ID which temporarily stored the XLink
   *                attached the loading zone that required to be deleted manually.
   * @param db The database
   *
   * @throws DatabaseException If there was a problem accessing the database
   */
  private void handleAttachments(XLink xl, String attgroup, Long xlinkid, Database db) throws DatabaseException {

    // Nothing is loaded for an anonymous comment, since the loading zone is keyed by the member's
    // ID.
    if (xl == null || xl.getMember() == null || attgroup == null || xlinkid == null) return;

    Group gp = GroupRule.getGroup(db,attgroup);
    LoadingZone zone = new LoadingZone(attgroup, gp.getOwnerDirectory(), xl.getMember().getId(), LoadingZone.buildUploadID(xlinkid));
    zone.loadExistingFiles();

    if (!zone.isEmpty()) {
      LoadingThread thread = LoadingThreadFactory.createDefault(xl.getMember().getUsername(), true, gp, zone);
      thread.setRemoveLoadingZone(true);
      thread.setValidate(false);
      thread.setCreateXRefs(false);
      // Clashing file names are renamed instead of overwritten, and the zone is removed once
      // loading completes.
      thread.setOverwrite(LoadingThread.OverwriteBehavior.RENAME);
      thread.setCreateManifest(false);
      thread.setNotificationSender(null);

      GroupURI def = GroupURIRule.getDefaultGroupURI(gp);
      if (def == null) {
        LOGGER.debug("Failed to find attachment folder when there is no default Group URI");
        return;
      }

      String path = GroupURIs.truncatePath(def.getPath());
      String subdir = GlobalSettings.get("attachmentSubDir");

      // Let's help the administrator and put the attachment in where they expect it
      if (subdir != null) {
        path = path + '/'+subdir;
      }

      // Destination directory on disk
      Calendar now = Calendar.getInstance();
          now.setTimeInMillis(System.currentTimeMillis());
          int month = now.get(Calendar.MONTH)+1;
      // Attachments are filed by year and zero-padded month, for example ".../2024/03" for March,
      // since Calendar.MONTH counts from 0.
      path += "/"+now.get(Calendar.YEAR) +"/"+ (month <10? "0":"")+month;

      URL destination;
      try {
        destination = new URL(def.getScheme(), def.getHost().getName(), def.getPort().intValue(), path);
      } catch (MalformedURLException ex) {
        LOGGER.error("Failed to build attachment folder URL: {}", ex.getMessage());
        return;
      }

      thread.setDestination(destination);
      thread.run();

      // Now set the attachments
      for (IncomingFile ifile : zone.getIncomingFiles()) {
        Long uriid = ifile.getUriID();
        if (uriid != null) {
          URI attachmentURI = DatabaseQuery.getURIById(db, uriid);
          if (attachmentURI != null) {
            LocatorRule.addXLinkToLocator(db, xl, attachmentURI, "default", "page-link", "file-attachment", null);
            xl.setContentRole("File Attachment");
          }
        }
      }

    } else {
     // An empty zone is not loaded; its directory is deleted directly.
     LoadingThread.deleteFile(zone.baseDirectory());
    }
  }

  /**
   * Simulate a new comment.
   *
   * @param xl        the XLink
   * @param moderator the moderator if moderation is required, otherwise null
   * @param lastone   the last comment with a status in the thread, may be null
   * @return the type of change
   */
  private String simulateNewComment(XLink xl, Member moderator, XLink lastone) {

    String change_type = "added";

    Date current_date = new Date();

    // Update the status changed date time if the status update on the last annotation or
    // status is added to the first annotation.
    if (lastone != null && xl.getId() > lastone.getId()) {
      // A newer comment than the last status holder only counts as a status change when one of its
      // status fields differs.
      if (!compare(xl.getStatus(), lastone.getStatus()) ||
          !compare(xl.getPriority(), lastone.getPriority()) ||
          !compare(xl.getAssignedTo(), lastone.getAssignedTo()) ||
          !compare(xl.getDueDate(), lastone.getDueDate())) {
        change_type = "status-added";
      }

      // Assigned date
      if (xl.getAssignedTo() != null) {
        // The assignment date is kept from the previous holder when the assignee is unchanged, so
        // that reassigning is the only thing that resets it.
        if (!xl.getAssignedTo().equals(lastone.getAssignedTo())) {
          xl.setAssignedDate(current_date);
        } else if (lastone.getAssignedDate() != null){
          xl.setAssignedDate(new Date(lastone.getAssignedDate().getTime()));
        }
      }
    }
    // Status is added to an Annotation
    else if (lastone == null && xl.getStatus() != null) {
      change_type = "status-added";
      if (xl.getAssignedTo() != null)
        xl.setAssignedDate(current_date);
    }

    // If moderation is required
    if (moderator != null) {
      xl.setAccepted(false);
      xl.setAssignedTo(moderator);
      xl.setAssignedDate(current_date);
      change_type = "moderated";
    } else {
      xl.setAccepted(true);
    }

    // Set save as draft to be false
    xl.setAuthorOnly(false);

    // Set created and modified datetime
    xl.setDate(current_date);
    // Modification and status-change records are cleared so that the published draft looks freshly
    // created.
    xl.setModifiedDate(null);
    xl.setModifiedBy(null);
    xl.setStatusChangedDate(null);
    xl.setStatusChangedBy(null);

    return change_type;
  }

  /**
   * Check the rules on the groups and return the moderator if moderation required.
   *
   * @param db Used for checking and getting info from database
   * @param grpc Groups that had been assigned to
   * @param uri The URI that the annotation belongs to
   * @param memberid The id of the current member
   * @param userdetails The details of the current user
   * @param uriGroups The groups the URI belongs to (null for external URIs)
   * @return Moderator null if moderation is not required, else return the moderator
   *
   * @throws GeneratorException thrown when there's errors with the permissions
   * @throws DatabaseException If there was a problem accessing the database
   */
  private Member checkGroups(Database db, Collection<Group> grpc, URI uri,
                             Long memberid, UserDetails userdetails, Collection<Group> uriGroups)
      throws GeneratorException, DatabaseException {

    boolean external = URIs.isExternal(uri);

    Permissions perm = null;
    Member moderator = null;

    try { perm = CustomFactory.getPermissions(); } catch (FactoryException ex) {
      throw new GeneratorException(ex);
    }
    // Check each of the groups
    for (Group grp: grpc) {
      // Skip the admin group
      if (GroupRule.isAdminGroup(grp.getName())) continue;

      // Check that you can (can place into the group)
      if (!PermissionManager.check(memberid, userdetails, db, perm, new AddXLinksCheck(grp))) {
        throw new GeneratorException("Not allowed to add comments to group: " + grp.getName());
      }

      // Check the group rules if specified
      if (!perm.getSetGroups() || GroupRule.moderationRequired(grp)) {
        MemberForGroup mod = DatabaseQuery.getModeratorByGroupId(db, grp.getId());
        if (mod != null && !mod.getMember().getId().equals(memberid)) {
          // Moderation is required when all these conditions is true
          moderator = mod.getMember();
        }
      }

      // Throw error if the URI is internal (i.e. a document)
      // and it doesn't belong to the specified groups
      if (!external && !uriGroups.contains(grp) && !GroupRule.isSubGroup(uriGroups, grp)) {
        // External URI shall be handled early as uriGroups is a null-set

        // Unless the only new group is the member's personal group and the member can view the URI
        if (!(memberid != null && grpc.size() == 1 &&
            grp.getName().trim().equalsIgnoreCase(GroupRule.getMemberPersonalGroupname(memberid)) &&
            PermissionManager.check(memberid, userdetails, db, perm, new ViewURICheck(uri)))) {
          throw new GeneratorException("Internal URI " + uri.getId() + " is not accessible to group: " + grp.getName());
        }
      }
    }

    return moderator;
  }


  /**
   * Obtain the target context for the comment.
   * 
   * @param req  The generator request
   * @param res  The generator result (used for error checking)
   *
   * @return the target context for the comment.
   *         Returns null if parameters result in errors being returned.
   * @throws DatabaseException   If there was a problem accessing the database
   */
  private TargetContext getTargetContext(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException {

    Database db = req.getDatabase();
    URI turi = null;
    String movegroup = req.getParameter(StandardParameters.group);
    Long replytoid = req.getParameter(StandardParameters.reply, -1L);
    Long uriid = req.getParameter(StandardParameters.uri, -1L);
    String fragment = req.getParameter(StandardParameters.fragment);
    String url = req.getParameter(StandardParameters.url);
    Group group = null;
    XLink replyto = null;
    // Each of group, replyto, uri and url counts as one context; supplying more than one is
    // rejected as ambiguous.
    int contexts = 0;

    if (movegroup != null) {
      group = DatabaseQuery.getGroupByName(db, movegroup);
      if (group == null) {
        // The response is null when this is called from the permission check, and errors are then
        // reported only through the null return.
        if (res != null)
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID,
            "Move to group not found: " + movegroup);
        return null;
      }
      turi = URIRule.getURIForGeneralDiscussion(db, null, group);
      if (turi == null) {
        if (res != null)
          res.setError(GeneratorStatus.SERVER_ERROR, CommentErrorID.NO_GENERAL_DISCUSSION,
            "No general discussion for move group: " + movegroup);
        return null;
      }
      // A group move points to the group's general discussion at its default fragment.
      fragment = "default";
      contexts++;
    }

    if(replytoid != -1) {
      replyto = DatabaseQuery.getXLinkById(req.getDatabase(), replytoid);
      if (replyto == null) {
        if (res != null)
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.COMMENT_NOT_FOUND,
            "Comment not found for reply ID: " + replytoid);
        return null;
      }
      turi = URIRule.getURIByXLink(replyto);
      if (turi == null) {
        if (res != null)
          res.setError(GeneratorStatus.SERVER_ERROR, CommentErrorID.NO_CONTEXT_URI,
            "No context URI for comment with reply ID: " + replytoid);
        return null;
      }
      // A reply carries no fragment of its own, as the parent comment decides where it is placed.
      fragment = null;
      contexts++;
    }

    if(uriid != -1) {
      turi = DatabaseQuery.getURIById(db, uriid);
      if (turi == null) {
        if (res != null)
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URI_NOT_FOUND);
        return null;
      }
      contexts++;
      if (fragment == null)
        fragment = "default";
    }

    if (url != null) {
      try {
        URL url_obj = RuleUtils.URLEncodeNormalize(url);
        turi = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, req.getTransaction(), url_obj, null, null, null, null, null);
        if (turi == null) {
          if (res != null)
            res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_WITH_NO_GROUPURI,
              "URL has no Group URI: " + url);
            return null;
        }

        // The URL's reference part becomes the fragment, with "default" when there is none.
        fragment = url_obj.getRef();
        if (fragment == null)
          fragment = "default";
      } catch (MalformedURLException ex) {
        if (res != null)
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_INVALID,
            "URL is invalid: " + url);
        return null;
      }
      contexts++;
    }

    if (contexts > 1) {
      if (res != null)
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.CONTEXT_AMBIGUOUS,
          "Only one of uri, url, group or replyto can be specified.");
      return null;
    }

    // Return result
    return new TargetContext(turi, fragment, replyto);
  }

  /**
   * Compare value with string parameter defined in the request.
   *
   * @param param The string parameter to test
   * @param value The object to compare with
   * @return true if values match; false otherwise
   */
  private boolean compareParam(String param, Object value) {
    // A non-null parameter matches an equal value, and an empty parameter matches a null value, so
    // "" clears a field while an unchanged value is skipped; a null parameter never matches, for
    // example compareParam(null, null) is false.
    return param != null && param.equals(value) || ("".equals(param) && value == null);
  }

  /**
   * Compare two objects.
   *
   * @param value1 The first object, may be null
   * @param value2 The second object, may be null
   * @return true if values match; false otherwise
   */
  private boolean compare(Object value1, Object value2) {
    // Null-safe equality: two nulls match, and a null never matches a non-null value.
    return value1 != null && value1.equals(value2) || (value1 == null && value2 == null);
  }

  /**
   * Move the XLink to a new place
   *
   * @param db Used to get info about the comment
   * @param xl The XLink
   * @param uri The URI
   * @param fragment The fragment of the new location
   * @param replyto The XLink that the XLink is going to reply to
   * @param grpc The groups to assign to the moved replies (null to move replies without changing groups)
   * @param userdetails The details of the current user
   * @param member The member that moved the comment
   * @param status status of the XLink
   * @param priority priority
   * @param assign_mem The member the XLink is assigned to
   * @param due_date due date
   * @return the replies that were moved
   *
   * @throws DatabaseException If there was a problem accessing the database
   */
  private Collection<XLink> moveXLink(Database db, XLink xl, URI uri, String fragment, XLink replyto,
                                      Collection<Group> grpc, UserDetails userdetails, Member member,
                                      String status, String priority, Member assign_mem, Date due_date)
      throws DatabaseException {

    // Transfer replies to new thread or to top of reply's thread.
    Collection<XLink> moved_replies = new ArrayList<>();
    Collection<XLink> other_replies = new ArrayList<>();
    // A move happens only with a full target (URI and fragment) or a reply target; otherwise the
    // comment stays where it is and the returned collection is empty.
    if ((uri != null && fragment != null) || replyto != null) {

      // Get locator.
      Locator loc = LocatorRule.getLocatorByXLink(db, xl);

      // Remove XLink from old location.
      XLinkRule.removeXLink(db, xl, false);

      // Add XLink to new location.
      XLinkRule.addXLink(db, xl, uri, fragment, replyto != null ? replyto.getId() : null);

      // If grpc is null then groups must not be changed even if new XLinks move
      if (grpc == null) {
        // Move the replies along.
        XLinkRule.moveReplies(db, xl, loc);

      } else {
        // New thread root.
        XLink new_thread_root = replyto != null ? XLinks.getThreadRoot(replyto) : null;
        // Get the thread root for the task
        XLink thread_root = XLinks.getThreadRoot(xl);

        Collection<XLink> all_comments = new ArrayList<>();
        // Adding a root to the list
        all_comments.add(thread_root);
        // The thread root is listed together with its replies so that it too is tested for moving,
        // or left behind as one of the remaining replies.
        all_comments.addAll(thread_root.getRepliesCol());

        // Need to transfer some of the replies
        for (XLink reply : all_comments) {
          // The XLink itself can be disregard
          if (reply.equals(xl)) continue;

          // Only replies dated at or after the moved comment, and which the member manages or
          // authored as a contributor, travel with it; every other reply is collected to be kept
          // together at the old place.
          if (!reply.getDate().before(xl.getDate()) && isManagerOrAuthorContributor(reply, userdetails, member)) {
            // Replace all the groups with the new one
            if (!grpc.isEmpty() && !XLinks.isArchived(reply)) {
              XLinkRule.modifyGroups(db, reply, grpc);
            }

            // Move to new location
            if (new_thread_root != null) {
              // remove the old one & add to the replyto task
              XLinkRule.removeXLink(db, reply, false);
              new_thread_root.addReplies(reply);
            } else if (!xl.equals(thread_root)) {
              // remove the old one & add in as a reply to the comment
              XLinkRule.removeXLink(db, reply, false);
              // When no reply target is given and the moved comment was not the root, the
              // following replies are attached under the moved comment itself.
              xl.addReplies(reply);
            }

            // Update status if XLink is task
            if (replyto != null) {
              // Moved replies take on the status fields of the new task so that they agree with
              // the thread they join.
              reply.setStatus(status);
              reply.setPriority(priority);
              reply.setAssignedTo(assign_mem);
              reply.setDueDate(due_date);
            }
            moved_replies.add(reply);
          } else {
            // Record all the other replies so that they can be kept together
            other_replies.add(reply);
          }
        }

        // If orphans are found and the thread root is not one of them
        if (!other_replies.isEmpty() && !other_replies.contains(thread_root)) {
          // Replies left behind whose thread root moved away become a new thread: the first
          // becomes the root on the original locator and the rest become its replies.
          Iterator<XLink> otheri = other_replies.iterator();
          // Get the first of the orphans as the root
          XLink other_thread_root = otheri.next();
          // Remove the first orphan from its place, and then move it to the original locator
          XLinkRule.removeXLink(db, other_thread_root, false);
          LocatorRule.addXLinkToLocator(db, other_thread_root, loc);
          // Add the rest of the orphans as replies to it
          while (otheri.hasNext()) {
            XLink other = otheri.next();
            XLinkRule.removeXLink(db, other, false);
            other_thread_root.addReplies(other);
          }
        }
      }
    }

    return moved_replies;
  }

  /**
   * Check if the user is either manager or contributor and the author of the XLink.
   *
   * @param xl The XLink
   * @param userdetails The details of the current user
   * @param member The member that needs to be checked
   * @return True if the member is either manager or contributor and the author of the XLink; false otherwise
   */
  private boolean isManagerOrAuthorContributor(XLink xl, UserDetails userdetails, Member member) {
    Collection<Group> xl_groups = XLinkRule.getGroups(xl);
    for (Group group : xl_groups) {
      // True when the member manages any group of the comment, or contributes to such a group and
      // is the comment's author; a comment with no groups always yields false.
      if ((MemberRule.isManagerForGroup(userdetails, group.getName())) || (MemberRule.isContributorForGroup(userdetails, group.getName()) && member.equals(xl.getMember()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Notify on the newly commented
   *
   * @param req Request from the web
   * @param res Response to the web
   * @param db Used to access database
   * @param out The printer for the output fields
   * @param xl The comment to be notified
   * @param uri URI of the document the commented on
   * @param contributor if comment is from a contributor/manager
   * @param changeType Type of change
   * @param notify How to send the notification
   *
   * @throws IOException If the response cannot be written to
   */
  private void sendNotification(GeneratorRequest req, GeneratorResponse res, Database db, OutputPrinter out,
                                XLink xl, URI uri, boolean contributor, String changeType, Notify notify)
      throws IOException {

    // Find if the user is a administrator who can act as a contributor
    if (!contributor && req.getAuthenticatedMember() != null) {
      UserDetails userdetails = new UserDetailsManager().get(db, req.getAuthenticatedMember().getId());
      contributor = MemberRule.isAdministrator(userdetails.flags());
    }

    // Send on-post notification.
    boolean error = false;
    boolean accepted = xl.getAccepted();

    // Object to handle notification.
    XLinkChanges xlchange = new XLinkChanges(uri, req.getParameter(StandardParameters.notify_async, false));

    // Only contributors can send non-mod. on-create emails
    if (!contributor && notify != Notify.NORMAL) {
      // TODO: Log an access denied.
      notify = Notify.NORMAL;
      out.field("notify-param-ignored", true);
    }

    // If comment should really be moderated but got mistakenly added
    if (!accepted && !"moderated".equals(changeType) && notify != Notify.SILENT) {
      notify = Notify.SILENT;
      out.field("notify-param-ignored", true);
    }

    // Run the change.
    xlchange.addXLinkChange(xl, changeType, notify);

    // Send any change emails.
    try {
      xlchange.process(req.getDatabase());
      if (xlchange.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
        LOGGER.warn("Comment could not be submitted! XLinkChanges Status: {} Message: {}", xlchange.getStatus(),
          xlchange.getStatusMessage());
        error = true;
      } else {
        if (xlchange.getStatusMessage() != null && accepted) {
          out.field("notification-email-delayed", true);
        }
      }
    } catch(EmailException ex) {
      error = true;
    } catch(DatabaseException ex) {
      LOGGER.error("Database error when processing comment edit", ex);
      error = true;
    }

    // Were there any problems.
    if (error) {
      // A failure is reported as a moderator email failure when the comment is unaccepted and as a
      // notification failure otherwise.
      if (!accepted) {
        out.field("moderator-email-failed", true);
      } else {
        out.field("notification-email-failed", true);
      }
    }
  }

  /**
   * Provides a useful internal representation for a resolved target context.
   */
  private static final class TargetContext {
    private final URI uri;
    private final String fragment;
    private final XLink replyto;

    /**
     * Holds the resolved destination of a move: a new context URI (or null to keep the current
     * one), the fragment within it, and the comment to reply to (null when not a reply).
     */
    public TargetContext(URI u, String f, XLink r) {
      this.uri = u;
      this.fragment = f;
      this.replyto = r;
    }
  }
}
