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
 * Get all discussions that are from the member's groups.
 *
 * <p>The parameters are listed below; default settings indicated in brackets ():
 * <ul>
 *   <li>groups - comma separated list of groups to filter.</li>
 *   <li>labels - comma separated list labels, return discussions containing any of the labels.</li>
 *   <li>page (1) - page number of results to return.</li>
 *   <li>pagesize (1,000) - number of results to return.</li>
 *   <li>discussionsize (100) - number of comments to return for each discussion.</li>
 *   <li>comments[all, first, last, archive, none] (last) - all comments, first comment, last comment, archive comments or no comments.</li>
 *   <li>contents[all, none] (all) - get the content of attached XRefs (in addition to the URI)?</li>
 *   <li>attachments[all, none] (all) - get the attachments for the comments?</li>
 *   <li>emails[all, none] (none) - get the email recipients for the comments (requires admin permission)?</li>
 *   <li>context[uri, group, all] (all) - compare paths with uri, group or all ranges?</li>
 *   <li>paths - comma separated list of paths in groups.</li>
 *   <li>title - return discussions with this in title.</li>
 *   <li>type - return discussions with this type.</li>
 * </ul>
 *
 * <p>Type of results must have:
 * <ul>
 * <li>title - must contain this text.</li>
 * <li>type - must be any of the types.</li>
 * </ul>
 *
 * <p>Discussions results will include comments that were created by these filters:
 * <ul>
 * <li>author - ID of the user that authored the comment.</li>
 * <li>createdafter - ISO formatted date.</li>
 * <li>createdbefore - ISO formatted date.</li>
 * </ul>
 */
@Output(types={ OutputType.XML, OutputType.JSON })
public final class GetDiscussionsByFilter implements Generator, SingleCheck {

  /**
   * All other parameters are optional, although default values are provided if they are missing.
   */
  private static final long DEFAULT_MAX_NB = 1000L;

  private static final long DEFAULT_DISCUSSION_SIZE = 100L;

  /** logger to use */
  private final static Logger LOGGER = LoggerFactory.getLogger(GetDiscussionsByFilter.class);

  // An anonymous request needs no permission unless emails=all, which needs a system
  // administrator. With a member, that check is wrapped in a ViewMemberCheck.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    PermissionCheck check = new NoCheck();

    // if requiring emails then the user must be a system administrator
    if ("all".equals(req.getParameter(StandardParameters.emails))) {
      check = new AdminSystemCheck();
    }

    if (req.getMember() != null) {
      return new ViewMemberCheck(req.getMember(), check);
    } else {
      return check;
    }
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException,
      DatabaseException, IOException {

    String groups = req.getParameter(StandardParameters.groups, null);
    String project = req.getParameter(StandardParameters.project, null);
    // These long parameters are narrowed to int, so values outside the int range wrap.
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    int page = (int) req.getParameter(StandardParameters.page, 1L);
    int discussion_size = (int) req.getParameter(StandardParameters.discussionsize, DEFAULT_DISCUSSION_SIZE);

    // FILTER PARAMETERS

    // discussions values
    String context = req.getParameter(StandardParameters.context, "all");

    // discussion display values
    String comments = req.getParameter(StandardParameters.comments, "last");
    String contents = req.getParameter(StandardParameters.contents, "all");
    String attachments = req.getParameter(StandardParameters.attachments, "all");
    String emails = req.getParameter(StandardParameters.emails, "none");

    // discussion values
    String paths = req.getParameter(StandardParameters.paths, null);
    String title = req.getParameter(StandardParameters.title, null);
    String type = req.getParameter(StandardParameters.type, null);
    String types = req.getParameter(StandardParameters.types);

    // comment values
    Long author = req.getParameter(StandardParameters.author, -1L);
    String createdafter = req.getParameter(StandardParameters.createdafter, null);
    String createdbefore = req.getParameter(StandardParameters.createdbefore, null);
    String labels = req.getParameter(StandardParameters.labels, null);

    // set up groups for user
    Database db = req.getDatabase();

    UserDetails userdetails;
    // Anonymous callers get the default user details, so without a groups parameter they search
    // only the groups those details flag.
    if (req.getMember() != null) {
      userdetails = SecurityUtils.getUserDetails(db, false, req.getMember().getId());
    }
    // no user... get default UserDetails
    else {
      userdetails = SecurityUtils.getDefaultUserDetails();
    }


    // DISCUSSION GROUPS      ================================================ ========
    Collection<String> usergroups = new ArrayList<>(userdetails.flags().keySet());

    // remove admin group
    usergroups.remove("admin");

    // load groups from input
    Collection<String> groupnames = (groups == null) ? usergroups : Arrays.asList(groups.split(","));

    // The project filter applies to both the caller's own groups and an explicit groups list.
    if (project!=null) {
      groupnames = GroupRule.removeNonProjectGroupnames(groupnames, project);
    }

    // grps holds names for the query and grpc holds Group objects for path building and output.
    // Both are filled together, so they skip the same groups.
    Collection<String> grps = new ArrayList<>();
    Collection<Group> grpc = new ArrayList<>();
    // An explicit list is split on commas without trimming, so "a, b" looks up " b". One unknown
    // name fails the whole request before anything is written.
    for (String groupname : groupnames) {
      Group grp = DatabaseQuery.getGroupByName(db, groupname);
      if (grp ==null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Invalid group name: "+groupname);
        return;
      } else {

        // skip groups flagged 'd' if no groups parameter specified (ie: all groups)
        if (groups == null) {
          // A null flags string never causes a skip. The skip applies only to the caller's own
          // groups, never to groups named in the parameter.
          if (grp.getFlags() != null && grp.getFlags().indexOf(100) != -1) {
            continue;
          }

        // check group access if specified using groups param
        } else if (!GroupRule.userHasAccess(grp, userdetails)) {
          // Named groups are not skipped for flags but must pass the access check. A single
          // refused group fails the whole request.
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Not allowed to access group: "+groupname);
          return;
        }

        grps.add(grp.getName());
        grpc.add(grp);
      }
    }


    // DISCUSSION PATHS       ================================================ ========
    Collection<String> pathsList = null;
    Collection<String> typesList = null;
    Collection<String> labelsList = null;

    // split paths parameter
    if (paths != null){
      // Context "uri" is the only value that clears the last flag passed to the discussion query;
      // "group" and "all" both leave it set.
      pathsList = Arrays.asList(paths.split(","));
    }

    // load paths for group
    if ("group".equals(context)) {

      // check paths param not used - ambiguous
      if (paths != null) {
        // A generated path list would clash with the caller's paths, so the combination is refused
        // instead of merged.
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.CONTEXT_AMBIGUOUS, "Context 'group' cannot be used with 'paths' parameter");
        return;

      } else {
        pathsList = new ArrayList<>();
        for (Group g : grpc) {
          // One path per retained group, built from the servlet prefix, "/com.obvavik.general/"
          // and the group id. Groups skipped above get no path.
          pathsList.add(TemplateConstants.get("servletPrefix")+"/com.obvavik.general/"+g.getId());
        }
      }
    }

    // DISCUSSION TYPES       ================================================ ========
    if (types != null){
      // The single type and the comma list of types are both passed to the query.
      typesList = Arrays.asList(types.split(","));
    }

    // COMMENT LABELS         ================================================ ========
    if (labels != null) {
      labelsList = Arrays.asList(labels.split(","));
    }


    // COMMENT MEMBERS        ================================================ ========
    Member authormem = null;
    // Stays null, so the query never receives an assigned-to filter.
    Member assignedtomem = null;

    // authored by user
    if (!author.equals(-1L)) {
      // The default -1 means no author filter. Any other id must name an existing member, or the
      // request fails.
      authormem = loadMember(author, "author", db, res);
      if (authormem==null) return; // error
    }


    // COMMENT DATES           ================================================ ========
    Date createdAfterDate = null;
    Date createdBeforeDate = null;

    // validate created after date
    if (createdafter!=null) {
      // loadDate has already set the error when it returns null, so the method only has to return.
      createdAfterDate = loadDate(createdafter, "createdafter", res);
      if (createdAfterDate==null) return; // error
    }
    if (createdbefore!=null) {
      createdBeforeDate = loadDate(createdbefore, "createdbefore", res);
      if (createdBeforeDate==null) return; // error
    }


    // DISCUSSIONS            ================================================ ========
    List<Discussion> discussions = DatabaseQuery.getDiscussionsByFilterParams(
        db, page, pagesize,
        grps,
        pathsList,
        title, type, typesList,
        authormem, assignedtomem, createdAfterDate, createdBeforeDate, labelsList,
        !"uri".equals(context)
    );

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("discussions");
    out.startCollection("discussions", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Discussion discussion : discussions) {
      if ("all".equals(comments)) {
        discussion.loadAllComments(db, discussion_size);
      } else if ("first".equals(comments)) {
        discussion.loadFirstComment(db);
      } else if ("last".equals(comments)) {
        discussion.loadLastComment(db, false);
      } else if ("archive".equals(comments)) {
        discussion.loadArchiveComments(db, discussion_size);
      }
      discussion.loadUri(db);
      // Email recipients are written only for emails=all. That same value made the permission
      // check require a system administrator.
      out.writeDiscussion(discussion, "discussion",
          db, grpc,
          "all".equals(contents),
          "all".equals(attachments),
          "all".equals(emails), null);
    }
    out.endCollection(); // discussions
    out.endObject();

    out.flush();
  }

  /**
   * Load date from string.
   *
   * @param dateValue relevant date value
   * @param dateName  relevant date name
   * @param res       generator resonse
   * @return the date
   */
  private Date loadDate(String dateValue, String dateName, GeneratorResponse res) {
    try {
      return ISO8601.DATETIME.parse(dateValue);
    } catch (ParseException ex) {
      // A parse failure sets BAD_REQUEST and returns null, and the callers take null as the signal
      // to stop.
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DATE_INVALID, "The "+dateName+" date is invalid: "+dateValue);
      return null;
    }
  }

  /**
   * Load member by ID, setting an error on the response if not found.
   *
   * @param memID    the member id
   * @param memParam the member parameter name
   * @param db       the database
   * @param res      the generator response
   * @return the member
   */
  private Member loadMember(long memID, String memParam, Database db, GeneratorResponse res) {
    Member mem = null;
    try {
      // A failed query is logged and handled like a missing member, so the caller gets BAD_REQUEST
      // instead of an exception.
      mem = DatabaseQuery.getMemberById(db, memID);

    } catch (QueryFailedException e) {
      LOGGER.error("Failed to load member with id {}", memID, e);
    }
    if (mem==null) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.MEMBER_INVALID, "The "+memParam+" id is not valid: "+memID);
    }
    return mem;
  }


}
