/*
 * Lists one page of discussions drawn from every group of the requesting member. It tries the last
 * year first and drops that date limit when the page comes back short. Group names come from the
 * keys of the member's user details flags, minus "admin" unless returngroups is all. They are
 * narrowed to one project's groups when project is given. Each discussion has its comments loaded
 * according to the comments parameter and its URI loaded, then is written inside a "discussions"
 * object. The permission check requires only that the member can be viewed.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

/**
 * Get all discussions that are from the member's groups.
 *
 * Parameters:
 * <pre>
 * page             default=1
 * pagesize         default=10
 * discussionsize   	default=100
 * comments             [all,first,last,archive,none]		default=all
 * returngroups         default=none; returngroups=all keeps the admin group
 * project              project name
 * </pre>
 *
 */
@Output(types={ OutputType.XML, OutputType.JSON })
public final class GetDiscussions implements Generator, SingleCheck {

  /**
   * All other parameters are optional, although default values are provided if they are missing.
   */
  private static final long DEFAULT_MAX_NB = 10L;
  // Limits the comments loaded per discussion in the all and archive modes.
  private static final long DEFAULT_DISCUSSION_SIZE = 100L;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // When the member is null this check is still built, and process then rejects the request.
    return new ViewMemberCheck(req.getMember());
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException,
      DatabaseException, IOException {

    int page = (int) req.getParameter(StandardParameters.page, 1L);
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    int discussion_size = (int) req.getParameter(StandardParameters.discussionsize, DEFAULT_DISCUSSION_SIZE);
    String comments = req.getParameter(StandardParameters.comments, "all");
    String returngroups = req.getParameter(StandardParameters.returngroups, "none");
    String project = req.getParameter(StandardParameters.project, null);

    Database db = req.getDatabase();
    Member mem = req.getMember();

    // Returns BAD_REQUEST before the user details lookup, which needs the member id.
    if (mem==null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_REQUIRED);
      return;
    }

    UserDetails userdetails = SecurityUtils.getUserDetails(db, false, mem.getId());
    // The key set is copied into a new list, so removing "admin" or narrowing to a project does
    // not remove entries from the user details map.
    Collection<String> grps = new ArrayList<>(userdetails.flags().keySet());

    // remove admin group
    if (!"all".equals(returngroups)) {
      grps.remove("admin");
    }

    // only return project groups
    if (project != null) {
      grps = GroupRule.removeNonProjectGroupnames(grps, project);
    }

    // set default date filter to a year ago
    Calendar cal = Calendar.getInstance();
    // The date cutoff is the current time minus one year.
    cal.add(Calendar.YEAR, -1);

    Collection<Discussion> discussions = DatabaseQuery.getDiscussionsByGroups(db, grps, page, pagesize, cal.getTime());

    // load without date filter if less than a full page
    if (discussions.size() < pagesize) {
      // With pagesize 10, a dated query that returns 4 discussions is replaced by an undated query
      // for the same page number. On later pages the undated list is paged instead of the dated
      // one.
      discussions = DatabaseQuery.getDiscussionsByGroups(db, grps, page, pagesize, null);
    }

    // The Group objects for the same names are passed to every writeDiscussion call below.
    Collection<Group> groups = GroupRule.getGroupsByNames(db, grps);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("discussions");
    out.startCollection("discussions", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Discussion disc : discussions) {
      // Comments are loaded inside the write loop, so each discussion is loaded and then written
      // in turn.
      if ("all".equals(comments)) {
        disc.loadAllComments(db, discussion_size);
      } else if ("first".equals(comments)) {
        disc.loadFirstComment(db);
      } else if ("last".equals(comments)) {
        disc.loadLastComment(db, true);
      } else if ("archive".equals(comments)) {
        disc.loadArchiveComments(db, discussion_size);
      }
      disc.loadUri(db);
      out.writeDiscussion(disc, db, groups);
    }
    // The collection and the object are closed in the reverse order of opening, then output is
    // flushed.
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
