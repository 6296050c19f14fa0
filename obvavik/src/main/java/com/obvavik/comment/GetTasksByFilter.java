/*
 * Lists the tasks that match a set of filter parameters, one page at a time, as XML or JSON.
 * process reads every parameter and resolves the group names to Group objects. It then splits the
 * comma-separated lists and checks the author and assignee ids and the ISO 8601 dates. Each
 * failure sets a bad-request error and returns before any output is started. One query then
 * fetches the page of tasks. For each task, process loads comments according to the comments mode,
 * loads its URI and writes it with the groups. loadDate and loadMember set the error themselves
 * and return null, so callers only need to return.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the tasks matching the filter parameters
 */
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetTasksByFilter implements Generator, SingleCheck {

  // Default page size when pagesize is absent.
  private static final long DEFAULT_MAX_NB = 1000;

  // Comment limit per task for the "all" and "archive" comment modes.
  private static final long DEFAULT_TASK_SIZE = 100;
  
  // Logs only a failed member lookup query in loadMember.
  private static final Logger LOGGER = LoggerFactory.getLogger(GetTasksByFilter.class);


  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    PermissionCheck check = new NoCheck();
    // listing all emails requires system admin
    if ("all".equals(req.getParameter(StandardParameters.emails)))
      check = new AdminSystemCheck();
    // check access for member
    if (req.getMember() != null)
      return new ViewMemberCheck(req.getMember(), check);
    return check;
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    // get general parms
    String groups = req.getParameter(StandardParameters.groups, null);
    String project = req.getParameter(StandardParameters.project, null);
    int pagesize = (int)req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    // Pages start at 1 by default.
    int page = (int)req.getParameter(StandardParameters.page, 1L);
    int task_size = (int)req.getParameter(StandardParameters.tasksize, DEFAULT_TASK_SIZE);
    String comments = req.getParameter(StandardParameters.comments, "last");
    String contents = req.getParameter(StandardParameters.contents, "all");
    String attachments = req.getParameter(StandardParameters.attachments, "all");
    String emails = req.getParameter(StandardParameters.emails, "none");
    String context = req.getParameter(StandardParameters.context, "all");
    String paths = req.getParameter(StandardParameters.paths, null);
    String title = req.getParameter(StandardParameters.title, null);
    String type = req.getParameter(StandardParameters.type, null);
    String types = req.getParameter(StandardParameters.types);
    // -1 means no author filter; the same sentinel is used for assignedto and is tested with
    // equals below.
    Long author = req.getParameter(StandardParameters.author, -1l);
    Long assignedto = req.getParameter(StandardParameters.assignedto, -1l);
    String createdafter = req.getParameter(StandardParameters.createdafter, null);
    String createdbefore = req.getParameter(StandardParameters.createdbefore, null);
    String assignedafter = req.getParameter(StandardParameters.assignedafter, null);
    String assignedbefore = req.getParameter(StandardParameters.assignedbefore, null);
    String dueafter = req.getParameter(StandardParameters.dueafter, null);
    String duebefore = req.getParameter(StandardParameters.duebefore, null);
    String labels = req.getParameter(StandardParameters.labels, null);
    String statuses = req.getParameter(StandardParameters.statuses, null);
    String priorities = req.getParameter(StandardParameters.priorities, null);
    String contentrole = req.getParameter(StandardParameters.contentrole, "all");
    // get group names
    Database db = req.getDatabase();
    UserDetails userdetails;
    if (req.getMember() != null)
      userdetails = SecurityUtils.getUserDetails(db, false, req.getMember().getId());
    else
      userdetails = SecurityUtils.getDefaultUserDetails();
    Collection<String> usergroups = new ArrayList<>(userdetails.flags().keySet());
    // "admin" is never part of the default group list; usergroups is used only when no groups
    // parameter is given.
    usergroups.remove("admin");
    // An explicit list is split on commas without trimming, so "a, b" yields " b", which then
    // fails as an unknown group.
    Collection<String> groupnames = groups==null?usergroups:Arrays.asList(groups.split(","));
    if (project != null)
      groupnames = GroupRule.removeNonProjectGroupnames(groupnames, project);
    // get groups
    Collection<String> grps = new ArrayList<>();
    Collection<Group> grpc = new ArrayList<>();
    // Any name that matches no group fails the whole request, including names from the caller's
    // own flags.
    for (String groupname: groupnames) {
      Group grp = DatabaseQuery.getGroupByName(db, groupname);
      if (grp == null) {
        // wrong group name
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Invalid group name: "+ groupname);
        return;
      }
      // With the default list, groups carrying the 'd' flag (char 100) are skipped silently. With
      // an explicit list, no flag filter applies, but each group must pass the access check.
      if (groups == null) {
        // skip groups with flag 'd' (char 100)
        if (grp.getFlags() == null || grp.getFlags().indexOf(100) == -1) {
          grps.add(grp.getName());
          grpc.add(grp);
        }
      } else {
        if (!GroupRule.userHasAccess(grp, userdetails)) {
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Not allowed to access group: "+groupname);
          return;
        }
        grps.add(grp.getName());
        grpc.add(grp);
      }
    }
    // create lists from parameters
    Collection<String> pathsList = null;
    Collection<String> statusesList = null;
    Collection<String> labelsList = null;
    Collection<String> prioritiesList = null;
    Collection<String> typesList = null;
    if (paths != null)
      pathsList = Arrays.asList(paths.split(","));
    // context "group" replaces paths with one path per selected group. For example, group id 42
    // becomes the servletPrefix value followed by "/com.obvavik.general/42". It therefore
    // conflicts with an explicit paths parameter.
    if ("group".equals(context)) {
      if (paths != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.CONTEXT_AMBIGUOUS, "Context 'group' cannot be used with 'paths' parameter");
        return;
      }
      pathsList = new ArrayList<>();
      for (Group g : grpc) {
        pathsList.add(TemplateConstants.get("servletPrefix") + "/com.obvavik.general/" + g.getId());
      }
    }
    if (types != null)
      typesList = Arrays.asList(types.split(","));
    if (statuses != null)
      statusesList = Arrays.asList(statuses.split(","));
    if (priorities != null)
      prioritiesList = Arrays.asList(priorities.split(","));
    if (labels != null) {
      labelsList = Arrays.asList(labels.split(","));
    }
    Member authormem = null;
    Member assignedtomem = null;
    // loadMember has already set the error when it returns null.
    if (!author.equals(-1l)) {
      authormem = loadMember(author, "author", db, res);
      if (authormem == null) return;
    }
    if (!assignedto.equals(-1l)) {
      assignedtomem = loadMember(assignedto, "assignedto", db, res);
      if (assignedtomem == null) return;
    }
    Date createdAfterDate = null;
    Date createdBeforeDate = null;
    Date assignedBeforeDate = null;
    Date assignedAfterDate = null;
    Date dueFromDate = null;
    Date dueToDate = null;
    if (createdafter != null) {
      createdAfterDate = loadDate(createdafter, "createdafter", res);
      if (createdAfterDate == null) return;
    }
    if (createdbefore != null) {
      createdBeforeDate = loadDate(createdbefore, "createdbefore", res);
      if (createdBeforeDate == null) return;
    }
    if (assignedafter != null) {
      assignedAfterDate = loadDate(assignedafter, "assignedafter", res);
      if (assignedAfterDate == null) return;
    }
    if (assignedbefore != null) {
      assignedBeforeDate = loadDate(assignedbefore, "assignedbefore", res);
      if (assignedBeforeDate == null) return;
    }
    if (dueafter != null) {
      dueFromDate = loadDate(dueafter, "duefrom", res);
      if (dueFromDate == null) return;
    }
    if (duebefore != null) {
      dueToDate = loadDate(duebefore, "dueto", res);
      if (dueToDate == null) return;
    }
    // get tasks
    List<Discussion> tasks = DatabaseQuery.getTasksByFilterParams(db, page, pagesize, grps, pathsList, title, type, typesList, authormem, assignedtomem, createdAfterDate, createdBeforeDate, dueFromDate, dueToDate, assignedAfterDate, assignedBeforeDate, prioritiesList, statusesList, labelsList, !"uri".equals(context), contentrole);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("tasks");

    // write discussion objects
    out.startCollection("tasks", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Discussion task : tasks) {
      // Unlike the discussion listing, there is no "none" branch, so "none" or any unknown value
      // loads no comments.
      if ("all".equals(comments)) {
        task.loadAllComments(db, task_size);
      } else if ("first".equals(comments)) {
        task.loadFirstComment(db);
      } else if ("last".equals(comments)) {
        task.loadLastComment(db, false);
      } else if ("archive".equals(comments)) {
        task.loadArchiveComments(db, task_size);
      }
      // The URI is loaded so that writeDiscussion can include it.
      task.loadUri(db);
      // Contents, attachments and emails are each included only when their parameter is "all";
      // emails="all" is the case that required the system admin check.
      out.writeDiscussion(task, "task", db, grpc, "all".equals(contents), "all".equals(attachments), "all".equals(emails), null);
    }
    out.endCollection();

    out.endObject();
    out.flush();
  }

  // Parses with ISO8601.DATETIME. On a parse failure it sets a bad-request error naming dateName
  // and returns null, and the caller must then return.
  private Date loadDate(String dateValue, String dateName, GeneratorResponse res) {
    try {
      return ISO8601.DATETIME.parse(dateValue);
    } catch (ParseException ex) {
      // invalid date
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DATE_INVALID, "The "+dateName+" date is invalid: "+dateValue);
      return null;
    }
  }

  // A failed query is logged and treated like an unknown id: a bad-request error is set and null
  // is returned.
  private Member loadMember(long memID, String memParam, Database db, GeneratorResponse res) {
    Member mem = null;
    try {
      mem = DatabaseQuery.getMemberById(db, memID);
    } catch (QueryFailedException e) {
      LOGGER.error("Failed to load member with id {}", memID, e);
    }
    if (mem == null) {
      // invalid member id
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.MEMBER_INVALID, "The "+memParam+" id is not valid: "+memID);
    }
    return mem;
  }

}
