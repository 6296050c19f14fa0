/*
 * Returns the whole discussion thread containing the comment given by "id". The permission check
 * climbs to the thread root and checks view rights on that root, so access to a reply follows its
 * root. process builds the caller's group names from their flags, adding the request's current
 * group for administrators and dropping "admin" unless returngroups=all. It then loads those
 * groups and builds a Discussion from the root and the group names. It loads comments according to
 * the "comments" parameter, loads the URI, and optionally loads the member's draft. The result is
 * written as a "task" or "discussion" element.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewXLinkCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This action downloads a discussion.
 *
 */
@Requires(parameters={"id"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetDiscussion implements Generator, SingleCheck {

  // Upper limit on comments loaded for comments=all or comments=archive when discussionsize is
  // absent.
  private static final long DEFAULT_DISCUSSION_SIZE = 1000L;

  public GetDiscussion() {
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    PermissionCheck check = new NoCheck();
    XLink xl = DatabaseQuery.getXLinkById(req.getDatabase(), req.getParameter(StandardParameters.id, -1L));
    if (xl != null) {
      // get the top level xlink
      xl = XLinks.getThreadRoot(xl);
      check = new ViewXLinkCheck(xl);
    }
    if (req.getMember() != null) return new ViewMemberCheck(req.getMember(), check);
    return check;
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    // Parameters
    String returngroups = req.getParameter(StandardParameters.returngroups, "none");
    // The cast keeps only the low 32 bits of the long parameter.
    int discussion_size = (int) req.getParameter(StandardParameters.discussionsize, DEFAULT_DISCUSSION_SIZE);

    // Get from DB
    Database db = req.getDatabase();

    // get the user details from DB
    UserDetails userdetails;
    if (req.getMember() != null) userdetails = SecurityUtils.getUserDetails(db, false, req.getMember().getId());
    else userdetails = SecurityUtils.getDefaultUserDetails();
    Collection<String> grps = new ArrayList<>(userdetails.flags().keySet());

    // add current group if user is admin
    Group cur_group = req.getGroup();
    // An administrator viewing a group they are not flagged in still gets that group's name added
    // to the names used for the discussion.
    if (cur_group != null
        && !grps.contains(cur_group.getName())
        && MemberRule.isAdministrator(userdetails.flags()))
      grps.add(cur_group.getName());

    // remove admin unless returngroups is all
    if (!"all".equals(returngroups)) grps.remove("admin");

    // get all groups (to get in groups)
    Collection<Group> grpc = GroupRule.getGroupsByNames(db, grps);

    // get the comment from id
    XLink xl = DatabaseQuery.getXLinkById(req.getDatabase(), req.getParameter(StandardParameters.id, -1L));
    if (xl != null && XLinks.isComment(xl)) {

      // get the discussion
      Discussion disc = new Discussion(XLinks.getThreadRoot(xl), Groups.getGroupNames(grpc));

      // get comments
      String comments = req.getParameter(StandardParameters.comments, "all");
      boolean draft = req.getParameter(StandardParameters.draft, false);

      // Any value other than all, first, last or archive loads no comments, but the URI is still
      // loaded and the discussion is still written.
      if ("all".equals(comments)) disc.loadAllComments(req.getDatabase(), discussion_size);
      else if ("first".equals(comments)) disc.loadFirstComment(req.getDatabase());
      else if ("last".equals(comments))  disc.loadLastComment (req.getDatabase(), true);
      else if ("archive".equals(comments)) disc.loadArchiveComments(req.getDatabase(), discussion_size);

      // get the uri
      disc.loadUri(req.getDatabase());

      // check the draft
      if (draft) disc.loadDraftComment(db, req.getMember());

      // finally the output
      UniversalPrinter out = res.getUniversalWriter();
      // task=true changes both the output element name and the error id used below.
      String element = req.getParameter(StandardParameters.task, false)? "task" : "discussion";
      // grpc is still used by the Discussion itself; only the group list passed to the printer
      // becomes null.
      Collection<Group> groups = "none".equals(returngroups)? null : grpc;
      out.writeDiscussion(disc, element, db, 
          groups, true, true, false, userdetails);
      out.flush();

    } else {
      // send error to client
      if (req.getParameter(StandardParameters.task, false)) res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.TASK_NOT_FOUND, "No task or reply found with ID "+
            req.getParameter(StandardParameters.id, -1L));
      else res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.DISCUSSION_NOT_FOUND, "No discussion or reply found with ID "+
            req.getParameter(StandardParameters.id, -1L));
    }
  }

}
