/*
 * Handles a request to post a comment, or a file attachment when urls or uris are given, as a new
 * XLink bound to a URI fragment, optionally as a reply and optionally carrying task fields.
 * getPermissionCheck picks the access check from the url parameter or the resolved URI before
 * process runs. process resolves the target URI, validates parameters, inherits task state through
 * setTaskDetails, resolves and checks each target group, sets the author through setAuthor, then
 * inserts the XLink with its content. For non-drafts it then commits, notifies through
 * sendNotification and records the change, before writing the comment to the response. Helpers
 * report failure by setting an error on the response and returning false or null, after which
 * process returns at once.
 */
package com.obvavik.comment;

import com.obvavik.base.changes.ChangesManager;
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
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkChanges;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator to create a new comment.
 *
 */
@Requires(parameters = {"content"})
@Output(types= {OutputType.XML, OutputType.JSON})
public final class CreateComment implements Generator, SingleCheck {

  /**
   * Logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateComment.class);

  // An internal url or internal resolved URI requires an AddXLinksCheck on the requested groups;
  // external targets keep NoCheck. When the request names a member, the chosen check is wrapped in
  // a ViewMemberCheck.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    PermissionCheck check = new NoCheck();
    URI uri = getURI(req);
    String groups = req.getParameter(StandardParameters.groups);

    if (req.getParameter(StandardParameters.url) != null) {
      try {
        // the URL is given for the first posting, so require AddXLinksCheck
        if (URIRule.isExternal(RuleUtils.URLEncodeNormalize(req.getParameter(StandardParameters.url)), req.getDatabase()) == false) {
          check = new AddXLinksCheck(req.getParameter(StandardParameters.url), groups);
        }
      } catch(MalformedURLException ex) {
        // do nothing, just leave the NoCheck and rely on the process method to give the error below
      }
    } else if (uri != null && URIs.isExternal(uri) == false ) {
      // there is already an internal URI for this comment, so use AddXLinksCheck
      check = new AddXLinksCheck(uri, groups);
    }

    if (req.getMember() != null) {
      return new ViewMemberCheck(req.getMember(), check);
    }
    return check;
  }

  // A reply id takes precedence over the request's URI: the replied-to XLink's URI is used.
  // Without a reply or URI, a group's general discussion URI is looked up. The default of -1 means
  // no reply was given.
  private URI getURI(GeneratorRequest req) throws DatabaseException {
    URI uri = req.getURI();
    long replyID = req.getParameter(StandardParameters.reply, -1L);

    if (replyID != -1) {
      XLink replyTo = DatabaseQuery.getXLinkById(req.getDatabase(), replyID);
      uri = URIRule.getURIByXLink(replyTo);
    } else if (uri == null && req.getGroup() != null) {
      uri = URIRule.getURIForGeneralDiscussion(req.getDatabase(), null, req.getGroup());
    }

    return uri;
  }

  // Order matters: the URI and fragment are settled first, then task details, then group roles,
  // since both the moderator choice and the backdating permission depend on the groups, and the
  // insert happens only after all validation passes.
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    URI uri = getURI(req);
    String fragment = req.getParameter(StandardParameters.fragment);
    String url = req.getParameter(StandardParameters.url);
    // A reply id also yields a URI through getURI, so giving url together with reply is rejected
    // as ambiguous.
    if (url != null) {
      if (uri != null) {
        // can not specifiy both uri and url
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.CONTEXT_AMBIGUOUS, "Can not specifiy both uri and url.");
        return;
      }
      try {
        URL url_obj = RuleUtils.URLEncodeNormalize(url);
        // A null URI here means the URL could not be tied to a group URI.
        uri = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, req.getTransaction(), url_obj, null, null, null, null, null);
        if (uri == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_WITH_NO_GROUPURI);
          return;
        }
        // The URL's own fragment replaces any fragment parameter; if the URL has none, the default
        // below applies.
        fragment = url_obj.getRef();
      } catch (MalformedURLException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_INVALID);
        return;
      }
    } else if (uri == null) {
      // A group without a resolvable general discussion URI is treated as a server-side problem,
      // while a request with neither URI nor group is a client error.
      if (req.getGroup() != null) {
        res.setError(GeneratorStatus.SERVER_ERROR, CommentErrorID.NO_GENERAL_DISCUSSION);
      } else {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_NOT_SPECIFIED);
      }
      return;
    }
    if (fragment == null) {
      fragment = "default";
    }

    long replyid = req.getParameter(StandardParameters.reply, -1L);
    String title = req.getParameter(StandardParameters.title);
    String content = req.getParameter(StandardParameters.content);
    String groups = req.getParameter(StandardParameters.groups);
    String contenttype = req.getParameter(StandardParameters.contenttype, "text/plain");
    String properties = req.getParameter(StandardParameters.properties);
    String type = req.getParameter(StandardParameters.type);
    String labels = req.getParameter(StandardParameters.labels);
    String urls = req.getParameter(StandardParameters.urls);
    String uris = req.getParameter(StandardParameters.uris);
    boolean draft = req.getParameter(StandardParameters.draft, false);
    // The default notify mode depends on content type: "text/plain" gives "normal", any other type
    // gives "silent".
    String notify_param = req.getParameter(StandardParameters.notify, "text/plain".equals(contenttype) ? "normal" : "silent");
    Notify notify = Notify.fromString(notify_param);
    if (notify == Notify.UNKNOWN) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The notify parameter is invlaid.");
      return;
    }

    XLink replyto = replyid == -1 ? null : DatabaseQuery.getXLinkById(req.getDatabase(), Long.valueOf(replyid));
    // Only real comments can be replied to; workflow XLinks are refused even though they may also
    // count as comments.
    if (replyto != null && (XLinks.isComment(replyto) == false || XLinks.isWorkflow(replyto))) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_A_COMMENT, "The reply specified is not a comment.");
      return;
    }

    // Replies may omit the title and inherit the replied-to comment's title; top-level comments
    // must supply one.
    if (title == null) {
      if (replyto == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "A title is required.");
        return;
      }
      title = replyto.getContentTitle();
    }

    // create the XLink object
    XLink xl = XLink.create(db);
    xl.setContentRole(urls == null && uris == null ? "Comment" : "File Attachment");
    xl.setModeratorOnly(false);
    xl.setContentTitle(title);
    xl.setType(type);

    // setTaskDetails returns the XLink whose task fields were inherited, or xl itself for
    // top-level comments. A null result ends the request; on invalid due dates or assignees the
    // error has already been set.
    XLink thread_last = setTaskDetails(req, res, db, xl, replyto);
    if(thread_last == null) {
      return;
    }

    UserDetails userdetails;
    Long memberid = null;
    if (req.getMember() != null) {
      userdetails = new UserDetailsManager().get(db, req.getMember().getId());
      memberid = req.getMember().getId();
    } else {
      userdetails = SecurityUtils.getDefaultUserDetails();
    }

    // check the member's roles in the groups of the URI
    Member moderator = null;
    boolean contributor = false;
    boolean manager = false;
    boolean external = URIs.isExternal(uri);
    Collection<Group> uri_groups = null;
    // Roles are computed only for internal URIs; for external URIs contributor and manager stay
    // false unless the permission flags below grant them.
    if (external == false) {
      uri_groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      contributor = MemberRule.isContributorForGroups(userdetails, uri_groups);
      manager = MemberRule.isManagerForGroups(userdetails, uri_groups);
    }

    String[] groupnames;
    if (groups != null) {
      // Names are split on commas as given; each one must match a group name exactly in the lookup
      // below.
      groupnames = groups.split(",");
    } else if (req.getGroup() != null) {
      groupnames = new String[] { req.getGroup().getName() };
    } else {
      if (replyto == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Group not specified.");
        return;
      }
      // use groups from reply
      Collection<Group> grpc = XLinkRule.getGroups(replyto);
      grpc = MemberRule.removeNonMemberGroups(grpc, userdetails.flags());
      grpc = GroupRule.removeCommonGroups(grpc);
      grpc = GroupRule.removeAdminGroup(grpc);
      if (external == false) {
        grpc = GroupRule.removeNonURIGroupsSubgroups(grpc, uri_groups, memberid);
      }
      if (grpc.isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Not allowed to add comments to reply groups.");
        return;
      }
      groupnames = Groups.getGroupNames(grpc).toArray(new String[grpc.size()]);
    }

    Permissions perm;
    try {
      perm = CustomFactory.getPermissions();
    } catch (FactoryException ex) {
      // A failure to build the permissions object aborts the request as a generator error rather
      // than a response error.
      throw new GeneratorException(ex);
    }
    Collection<Group> grpc = new ArrayList<Group>();
    // Each named group must exist and allow adding XLinks; the first failing group stops the
    // request, before anything is inserted.
    for (String groupname : groupnames) {
      Group grp = DatabaseQuery.getGroupByName(db, groupname);
      if (grp == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Invalid group name: " + groupname);
        return;
      }
      if (PermissionManager.check(memberid, userdetails, db, perm, new AddXLinksCheck(grp)) == false) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Not allowed to add comments to group: " + groupname);
        return;
      }
      // check that internal uri is accessible to the group (or to the member's personal group)
      if (external == false && uri_groups.contains(grp) == false && GroupRule.isSubGroup(uri_groups, grp) == false
              && (memberid == null || groupnames.length != 1 || groupname.trim().equalsIgnoreCase(GroupRule.getMemberPersonalGroupname(memberid)) == false)) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Internal URI " + uri.getId() + " is not accessible to group: " + groupname);
        return;
      }

      // check if moderator is to be notified
      if (perm.getSetGroups() == false || GroupRule.moderationRequired(grp) == true) {
        MemberForGroup mod = DatabaseQuery.getModeratorByGroupId(db, grp.getId());
        if (mod != null) {
          if (mod.getMember().equals(req.getMember()) == false) {
            moderator = mod.getMember();
          }
        }
      }
      // These permission flags do not depend on the group, so any group iteration grants
      // contributor or manager status from them.
      if (perm.getSetGroups() == true) {
        contributor = true;
      }
      if (perm.getEditAllXLinks() == true) {
        manager = true;
      }
      grpc.add(grp);
    }

    String created = req.getParameter(StandardParameters.created);
    // Only managers may backdate a comment with the created parameter; that edit is then stamped
    // with the current time and the requesting member.
    if (manager == true && created != null) {
      try {
        xl.setDate(ISO8601.DATETIME.parse(created));
      } catch (ParseException e) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DATE_INVALID, "The created date is invalid.");
        return;
      }
      xl.setModifiedDate(new Date());
      xl.setModifiedBy(req.getMember());
    } else {
      xl.setDate(new Date());
    }

    // setAuthor has already set the error when it returns false.
    if (!setAuthor(req, res, xl, manager)) {
      return;
    }

    // approve or moderate the comment
    if (draft) {
      // Each member may hold at most one draft reply to a given comment.
      if (replyid != -1 && req.getMember() != null) {
        List<XLink> drafts = DatabaseQuery.getCommentDraftsByMemberReplyTo(db, req.getMember().getId(),  replyid);
        if (drafts.isEmpty() == false) {
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DRAFT_ALREADY_EXISTS);
          return;
        }
      }
      // Drafts stay unaccepted and visible only to their author, and skip moderation entirely.
      xl.setAccepted(false);
      xl.setAuthorOnly(true);
    } else if (moderator != null) {
      xl.setAccepted(false);
      // Assigning to the moderator replaces any task assignee set by setTaskDetails.
      xl.setAssignedTo(moderator);
      xl.setAssignedDate(new Date());
    } else {
      xl.setAccepted(true);
    }

    // create properties
    Map<String, List<String>> props = ObjectProperties.toMap(properties);
    if (labels != null) {
      // Labels are stored under the "label" key, replacing any label entry parsed from the
      // properties parameter.
      props.put("label", Arrays.asList(labels.split(",")));
    }
    xl.setProperties(ObjectProperties.toString(props));

    // add groups
    boolean isPublic = XLinkRule.addGroups(db, xl, groupnames);

    // create content
    Content cont = Content.create(db);
    cont.setType(contenttype);
    cont.setData(content);
    xl.addContents(cont);

    // Each attach helper returns null after setting an error; the returned collections are merged
    // only after both succeed.
    Collection<URI> attach_urls = Comments.attachURLs(db, xl, urls, res);
    if (attach_urls == null) {
      return;
    }
    Collection<URI> attach_uris = Comments.attachURIs(db, xl, uris, res);
    if (attach_uris == null) {
      return;
    }
    attach_uris.addAll(attach_urls);

    // The inserted XLink returned by insert is used from here on, since the binding below needs
    // it.
    xl = xl.insert(db);

    // add the xlink to the URI, including external uris
    XLinkRule.addXLink(db, xl, uri, fragment, replyid == -1 ? null : replyid);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("comment-creation");

    // Drafts skip the group state update, the commit, notifications and change recording.
    if (!draft) {
      for (Group grp : grpc) {
        GroupStateManager.singleton().setCommentsModified(grp, new Date());
      }
      // The insert is committed and a new transaction started before any notification is sent.
      req.getTransaction().commitAndStart();

      // handle email notifications
      if (sendNotification(req, res, db, out, xl, uri, contributor, replyid == -1 ? null : thread_last, notify) == false) {
        return;
      }

      // record the change, only if not awaiting moderation
      if (xl.getAccepted()) {
        ChangesManager.getInstance().createComment(db, xl, grpc);
      }
    }

    if (isPublic) {
      out.field("public", true);
    }

    out.writeComment(xl, db, null, null, true, true, true, false);
    out.endObject();

    out.flush();
  }

  // Three cases are handled: a logged-in manager importing an external author, a logged-in member
  // posting as themselves, and an anonymous poster who must supply a name. An email matching an
  // existing member turns an import into that member, while for anonymous posts it is refused with
  // AUTHOR_EXISTING. Returns false after setting the error.
  private boolean setAuthor(GeneratorRequest req, GeneratorResponse res, XLink xl, boolean manager) throws QueryFailedException {
    Member author = req.getMember();
    String authorname = req.getParameter(StandardParameters.authorname);
    String authoremail = req.getParameter(StandardParameters.authoremail);

    if (author != null) {
      // A manager who supplies a non-empty author name or email is importing a comment on someone
      // else's behalf.
      if (manager == true && ((authorname != null && authorname.isEmpty() == false) || (authoremail != null && authoremail.isEmpty() == false))) {
        // import external author
        if (authoremail != null && authoremail.isEmpty() == false && "No Email".equals(authoremail) == false) {
          if (Emails.isAddress(authoremail) == false) {
            res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL);
            return false;
          }
          author = DatabaseQuery.getMemberByEmail(req.getDatabase(), authoremail);
        } else {
          // With no usable email, the imported author has no member record and is kept by name
          // only.
          author = null;
          authoremail = "No Email";
        }
        if (author != null) {
          xl.setMember(author);
        } else {
          if (authorname == null || authorname.isEmpty()) {
            res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.AUTHOR_MISSING);
            return false;
          }
          xl.setAuthorName(authorname);
          xl.setAuthorEmail(authoremail);
        }
        // Imported authorship is stamped as a modification by the requesting manager.
        xl.setModifiedDate(new Date());
        xl.setModifiedBy(req.getMember());
      } else {
        xl.setMember(author);
      }
    } else {
      if (authorname == null || authorname.isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.AUTHOR_MISSING);
        return false;
      }
      // check for an email. If specified, it must be valid, otherwise we use "No Email"
      if (authoremail != null && authoremail.isEmpty() == false && "No Email".equals(authoremail) == false) {
        if (Emails.isAddress(authoremail) == false) {
          res.setError(GeneratorStatus.BAD_REQUEST,  MemberErrorID.INVALID_EMAIL);
          return false;
        }
        // the  email might already be associated with a member
        author = DatabaseQuery.getMemberByEmail(req.getDatabase(), authoremail);
      } else {
        authoremail = "No Email";
      }
      // An email that already belongs to a member cannot be used anonymously; the poster must log
      // in instead.
      if (author != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.AUTHOR_EXISTING, "Please login to use an existing email");
        return false;
      }
      xl.setAuthorName(authorname);
      xl.setAuthorEmail(authoremail);
    }

    return true;
  }

  // Task fields left unset in the request are inherited from the thread: the last reply with a
  // non-null status, or the thread root if none has one. Example: a root with status "open" and
  // priority "high", replied to without parameters, produces a reply with status "open" and
  // priority "high". The return value is null only on failure.
  private XLink setTaskDetails(GeneratorRequest req, GeneratorResponse res, Database db, XLink xl, XLink replyTo)
          throws QueryFailedException {
    String last_status = null;
    Member last_assignedto = null;
    Date   last_assignedto_date = null;
    String last_priority = null;
    Date   last_duedate = null;

    // initialise the last task details
    XLink lastone = xl;
    // Without a reply, lastone stays xl itself and all inherited values stay null.
    if (replyTo != null) {
      // use the thread root and its replies that have a status
      XLink threadroot = XLinks.getThreadRoot(replyTo);
      List<XLink> replies = DatabaseQuery.getRepliesByStatusNotNull(db, threadroot);
      lastone = threadroot;
      if (replies.isEmpty() == false) {
        // The last element of the returned list is taken as the latest status-bearing reply.
        lastone = replies.get(replies.size() - 1);
      }
      if (lastone != null) {
        last_status = lastone.getStatus();
        last_assignedto = lastone.getAssignedTo();
        last_assignedto_date = lastone.getAssignedDate();
        last_priority = lastone.getPriority();
        last_duedate = lastone.getDueDate();
      }
    }

    String status = req.getParameter(StandardParameters.status);
    String priority = req.getParameter(StandardParameters.priority);
    String duedate = req.getParameter(StandardParameters.due);
    String assignedto = req.getParameter(StandardParameters.assignedto);

    // status is mandatory for tasks
    if(status == null) {
      status = last_status;
    }
    // With no status given or inherited, the XLink is not a task and no other task field is set.
    if (status == null) {
      // this isn't a task, so return
      return lastone;
    }
    xl.setStatus(status);

    if (priority == null) {
      priority = last_priority;
    }
    xl.setPriority(priority);
    if (duedate == null) {
      xl.setDueDate(last_duedate);
    } else {
      try {
        xl.setDueDate(XLinkRule.parseDueDate(duedate, req.getTimezone()));
      } catch(ParseException e) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DUEDATE_INVALID);
        return null;
      }
    }
    Member assignedto_mem;
    // An absent assignedto inherits the previous assignee; an empty string clears the assignment;
    // anything else must parse as an existing member id.
    if (assignedto != null) {
      if (assignedto.isEmpty() == false) {
        try {
          long id = Long.parseLong(assignedto);
          assignedto_mem = DatabaseQuery.getMemberById(db, id);
          if (assignedto_mem == null) {
            res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.ASSIGNEDTO_INVALID);
            return null;
          }
        } catch (NumberFormatException ex) {
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.ASSIGNEDTO_INVALID);
          return null;
        }
      } else {
        assignedto_mem = null;
      }
    } else {
      assignedto_mem = last_assignedto;
    }

    if (assignedto_mem != null) {
      xl.setAssignedTo(assignedto_mem);
      // The assigned date is reset only when the assignee changes. For example, a reply keeping
      // member 7 as assignee copies the earlier date, while switching to member 9 stamps the
      // current time.
      if (assignedto_mem.equals(last_assignedto) == false) {
        xl.setAssignedDate(new Date());
      } else if (last_assignedto_date != null) {
        xl.setAssignedDate(new Date(last_assignedto_date.getTime()));
      }
    }
    return lastone;
  }

  // Builds one XLinkChanges entry for the new comment and processes it. Failures of the change
  // processing or the database roll back and set CREATE_FAILED, returning false; email failures
  // only add a flag to the response. An authenticated administrator counts as a contributor here.
  private boolean sendNotification(GeneratorRequest req, GeneratorResponse res, Database db, OutputPrinter out, XLink xl, URI uri, boolean contributor, XLink threadLast, Notify notify) throws IOException {
    if (contributor == false && req.getAuthenticatedMember() != null) {
      UserDetails userdetails = (new UserDetailsManager()).get(db, req.getAuthenticatedMember().getId());
      contributor = MemberRule.isAdministrator(userdetails.flags());
    }

    XLinkChanges xlchange = new XLinkChanges(uri, req.getParameter(StandardParameters.notify_async, false));

    // A task change means any of status, priority, assignee or due date differs from the thread's
    // last task XLink, compared null-safely.
    boolean task_change = threadLast != null &&
            (compare(threadLast.getStatus(), xl.getStatus()) == false ||
             compare(threadLast.getPriority(), xl.getPriority()) == false ||
             compare(threadLast.getAssignedTo(), xl.getAssignedTo()) == false ||
             compare(threadLast.getDueDate(), xl.getDueDate()) == false);
    // Examples: a top-level comment with a status gives "status-added", a reply that changes a
    // task field also gives "status-added", a plain reply gives "added", and any unaccepted
    // comment gives "moderated".
    String changeType = threadLast == null && xl.getStatus() != null || task_change ? "status-added" : "added";
    boolean accepted = xl.getAccepted();
    if (accepted == false) {
      changeType = "moderated";
    }

    // Non-contributors cannot choose a non-normal notify mode; it is forced back to normal and the
    // response says so.
    if (contributor == false && notify != Notify.NORMAL) {
      // only a contributor/manager can override
      notify = Notify.NORMAL;
      out.field("notify-param-ignored", true);
    }

    xlchange.addXLinkChange(xl, changeType, notify);
    try {
      xlchange.process(req.getDatabase());
      if (xlchange.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
        xlchange.rollback(req.getDatabase());
        LOGGER.warn("Comment could not be submitted! XLinkChanges Status: {} Message: {}", xlchange.getStatus(), xlchange.getStatusMessage());
        res.setError(GeneratorStatus.SERVER_ERROR, CommentErrorID.CREATE_FAILED, "Failed to create new comment: " + xlchange.getStatusMessage());
        return false;
      }
      // A status message on an accepted comment after success means the notification email was
      // delayed.
      if (xlchange.getStatusMessage() != null && accepted == true) {
        out.field("notification-email-delayed", true);
      }
    }
    catch (EmailException ex) {
      if (accepted == false) {
        out.field("moderator-email-failed", true);
      } else {
        out.field("notification-email-failed", true);
      }
    } catch (DatabaseException ex) {
      xlchange.rollback(req.getDatabase());
      LOGGER.error("Database error when submitting a new comment", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, CommentErrorID.CREATE_FAILED, "Failed to create new comment: " + ex.getMessage());
      return false;
    }

    return true;
  }

  // Null-safe equality: two nulls are equal, and a null never equals a non-null value.
  private boolean compare(Object value1, Object value2) {
    return (value1 != null && value1.equals(value2)) || (value1 == null && value2 == null);
  }

}
