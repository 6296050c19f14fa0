/*
 * Searches comments in one or more groups using many optional filters and writes one page of
 * results. Group names come from the comma-separated "groups" parameter, or else from the
 * request's context group. Each name must exist and be accessible to the caller, or the whole
 * request fails with BAD_REQUEST. The paths, types and statuses parameters are comma lists.
 * context=group replaces paths with one path per group. The author id and the ISO 8601 dates are
 * checked before DatabaseQuery.getCommentsByFilterParams runs. Printing time is logged when it
 * exceeds DatabaseQuery.profiling. Asking for all emails needs an admin system check.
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
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets a collection of comments based on multiple filter criteria.
 * 
 */
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetCommentsByFilter implements Generator, SingleCheck {

  // Used only by profiling to warn about slow printing.
  private static final Logger LOGGER = LoggerFactory.getLogger(GetCommentsByFilter.class);

  // Page size used when no pagesize parameter is given.
  private static final long DEFAULT_MAX_NB = 1000L;

  public GetCommentsByFilter() {
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    PermissionCheck check = new NoCheck();
    // Only emails=all raises the check; any other value needs no extra permission beyond the
    // member wrapper.
    if ("all".equals(req.getParameter(StandardParameters.emails))) {
      check = new AdminSystemCheck();
    }
    if (req.getMember() != null) return new ViewMemberCheck(req.getMember(), check);
    return check;
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    String groups = req.getParameter(StandardParameters.groups);
    // When "groups" is absent, the request's context group is used; if neither is present, the
    // request is refused.
    if (groups == null && req.getGroup() != null) groups = req.getGroup().getName();
    if (groups == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Missing context group");
      return;
    }

    // Parameters
    int pagesize        = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    int page            = (int) req.getParameter(StandardParameters.page, 1L);
    // This has no default; a null value is resolved after the query from the number of groups.
    String returngroups = req.getParameter(StandardParameters.returngroups);
    String contents     = req.getParameter(StandardParameters.contents, "all");
    String attachments  = req.getParameter(StandardParameters.attachments, "all");
    String emails       = req.getParameter(StandardParameters.emails, "none");
    String context      = req.getParameter(StandardParameters.context, "all");

    // Search parameters
    String paths_param = req.getParameter(StandardParameters.paths, null);
    String title       = req.getParameter(StandardParameters.title, null);
    String type        = req.getParameter(StandardParameters.type, null);
    String types       = req.getParameter(StandardParameters.types);
    // -1 means no author filter; any other value must match an existing member.
    Long   author      = req.getParameter(StandardParameters.author, -1L);
    String createdafter = req.getParameter(StandardParameters.createdafter, null);
    String createdbefore = req.getParameter(StandardParameters.createdbefore, null);
    boolean archived = req.getParameter(StandardParameters.archived, false);
    boolean moderated = req.getParameter(StandardParameters.moderated, false);
    String labels      = req.getParameter(StandardParameters.labels, null);
    String position = req.getParameter(StandardParameters.position, "any");
    String statuses = req.getParameter(StandardParameters.statuses, null);

    // get db
    Database db = req.getDatabase();

    // get the user details
    UserDetails userdetails;
    if (req.getMember() != null) userdetails = SecurityUtils.getUserDetails(db, false, req.getMember().getId());
    else userdetails = SecurityUtils.getDefaultUserDetails();

    // convert group parameter into collection
    String[] groupnames = groups.split(",");
    Collection<String> grps = new ArrayList<>();
    Collection<Group> grpc = new ArrayList<>();
    for (String groupname : groupnames) {
      Group grp = DatabaseQuery.getGroupByName(db, groupname);
      if (grp == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Invalid group name: "+groupname);
        return;
      }
      // Access is checked against the caller's user details, so anonymous callers use the default
      // details.
      if (!GroupRule.userHasAccess(grp, userdetails)) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Not allowed to access group: "+groupname);
        return;
      }
      // The names feed the query, while the Group objects feed the output and the group paths.
      grps.add(grp.getName());
      grpc.add(grp);
    }

    // prepare search parameters
    Collection<String> paths = null;
    Collection<String> statusesList = null;
    Collection<String> typesList = null;
    if (paths_param != null) {
      // Arrays.asList gives a fixed-size list; paths is replaced entirely when context=group.
      paths = Arrays.asList(paths_param.split(","));
    }
    // context=group builds its own paths, so giving paths too is refused as ambiguous.
    if ("group".equals(context)) {
      if (paths_param != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.CONTEXT_AMBIGUOUS, "Context 'group' cannot be used with 'paths' parameter");
        return;
      }
      paths = new ArrayList<>();
      for (Group g : grpc) {
        // Example: a group with id 42 gives servletPrefix + "/com.obvavik.general/42".
        paths.add(TemplateConstants.get("servletPrefix") + "/com.obvavik.general/" + g.getId());
      }
    }

    if (types != null) {
      typesList = Arrays.asList(types.split(","));
    }

    if (statuses != null) {
      statusesList = Arrays.asList(statuses.split(","));
    }

    // get author
    Member authormem = null;
    // equals compares the boxed Long by value, so an author parameter of -1 skips the lookup.
    if (!author.equals(-1L)) {
      authormem = DatabaseQuery.getMemberById(db, author);
      if (authormem == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.MEMBER_INVALID, "The author id is not valid: "+author);
        return;
      }
    }

    
    // get date after
    Date after = null;
    try {
      // A date that cannot be parsed as ISO 8601 date-time ends the request with DATE_INVALID; an
      // absent date stays null.
      if (createdafter != null) after = ISO8601.DATETIME.parse(createdafter);
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DATE_INVALID, "The createdafter date is invalid: "+createdafter);
      return;
    }

    // get date before
    Date before = null;
    try {
      if (createdbefore != null) before = ISO8601.DATETIME.parse(createdbefore);
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.DATE_INVALID, "The createdbefore date is invalid: "+createdbefore);
      return;
    }
      
    // position=first passes true, and only context=uri passes false as the last flag; the default
    // context "all" passes true.
    Collection<XLink> comments = DatabaseQuery.getCommentsByFilterParams(db, page, pagesize, grps, paths, title, type, typesList, authormem, after, before, archived, moderated, labels, "first".equals(position), statusesList, !"uri".equals(context));
    
    // if returngroups missing, set to specified if more than 1 group or none
    if (returngroups == null) returngroups = grpc.size()>1? "specified" : "none";
    
    // finally the output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("comments");
    out.startCollection("comments", OutputPrinter.CollectionOption.JSON_ONLY);
    // The timer starts after the query, so profiling measures only the printing loop.
    long pbefore = System.currentTimeMillis();
    
    // Writes the comments
    for (XLink comment : comments) {
      // The database is given to the printer only when attachments is "all" or "context". For
      // example, with returngroups absent and two groups, returngroups becomes "specified", so
      // each comment gets grpc. With a single group it becomes "none", so each comment gets null.
      out.writeComment(comment, !"all".equals(attachments) && !"context".equals(attachments)? null : db, null, 
          "specified".equals(returngroups)? grpc : null, 
          true, "all".equals(contents), "all".equals(attachments), "all".equals(emails));
    }
    profiling("printing commments", comments.size(), pbefore);
    out.endCollection();
    out.endObject();
    out.flush();
  }

  // Logs a warning only when the elapsed milliseconds exceed DatabaseQuery.profiling. For example,
  // with a threshold of 500 and 620 ms elapsed, it logs "printing commments: 40 ---> 620ms." for
  // 40 comments.
  private static void profiling(String name, int count, long before) {
    long after = System.currentTimeMillis();
    long diff = after - before;
    if (diff > DatabaseQuery.profiling) LOGGER.warn(name+": "+count+" ---> "+diff+"ms.");
  }

}
