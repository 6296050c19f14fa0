/*
 * Serves one discussion, found by the id parameter and limited to the request's group, as XML or
 * JSON. The permission check pairs a group view check with a view check on the XLink that the same
 * id resolves to. process loads the discussion, fills its comments according to the comments
 * parameter, loads its URI and writes it. A comments value outside all, first, last and archive,
 * such as none, leaves the comments unloaded.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewXLinkCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Get a discussion for a group.
 *
 * Parameters:
 * <pre>
 * groupid      	required
 * id                   required
 * discussionsize	default=1000
 * comments[all,first,last,archive,none]		default=all
 * </pre>
 *
 */
@Requires(group=true, parameters="id")
@Output(types={ OutputType.XML, OutputType.JSON })
public final class GetDiscussionForGroup implements Generator, MultipleCheck {

  /**
   * All other parameters are optional, although default values are provided if they are missing.
   */
  private static final long DEFAULT_DISCUSSION_SIZE = 1000L;

  // The list holds two checks. The group check comes first, and the second check depends on
  // whether the id, or -1 when it is missing, matches an XLink.
  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException {
    List<PermissionCheck> checks = new ArrayList<PermissionCheck>();
    checks.add(new ViewGroupCheck(req.getGroup()));
    XLink xl = DatabaseQuery.getXLinkById(req.getDatabase(), req.getParameter(StandardParameters.id, -1L));
    // With no matching XLink, NoCheck keeps the list at two entries. An unknown id is then
    // reported by process as NOT_FOUND.
    if (xl == null) {
      checks.add(new NoCheck());
    } else {
      checks.add(new ViewXLinkCheck(xl));
    }
    return checks;
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException,
      DatabaseException, IOException {

    // The search is limited to a one-element set holding the request's group. A discussion that
    // exists only in another group therefore comes back null.
    Discussion disc = DatabaseQuery.getDiscussionByGroups(req.getDatabase(),
        req.getParameter(StandardParameters.id, -1L), Collections.singleton(req.getGroup()));
    if (disc == null) {
      res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.DISCUSSION_NOT_FOUND, "No discussion found with ID "
          + req.getParameter(StandardParameters.id, -1L));
      return;
    }

    String comments = req.getParameter(StandardParameters.comments, "all");
    // The value is narrowed from long to int, and defaults to 1000 when the parameter is absent.
    // Only the all and archive branches use it.
    int discussion_size = (int) req.getParameter(StandardParameters.discussionsize, DEFAULT_DISCUSSION_SIZE);

    // The branches are compared in order, so only one loader runs. The last branch passes true
    // where GetDiscussionsByFilter passes false.
    if ("all".equals(comments)) {
      disc.loadAllComments(req.getDatabase(), discussion_size);
    } else if ("first".equals(comments)) {
      disc.loadFirstComment(req.getDatabase());
    } else if ("last".equals(comments)) {
      disc.loadLastComment(req.getDatabase(), true);
    } else if ("archive".equals(comments)) {
      disc.loadArchiveComments(req.getDatabase(), discussion_size);
    }
    // The URI is loaded after the comments and before writing, so the printer sees both.
    disc.loadUri(req.getDatabase());

    UniversalPrinter out = res.getUniversalWriter();
    // No database or group collection is passed, unlike the writeDiscussion call in
    // GetDiscussions.
    out.writeDiscussion(disc, null, null);
    out.flush();
  }

}
