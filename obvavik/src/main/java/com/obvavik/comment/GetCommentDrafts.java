/*
 * Lists one page of the current member's comment drafts, behind an authenticated internal check.
 * page defaults to 1 and pagesize to 10. The caller's group names come from their user detail
 * flags, without "admin" unless returngroups=all. The drafts are written inside a "comments"
 * object and collection, with the Group objects attached unless returngroups=none.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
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
import com.obvavik.db.model.Group;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List all comment drafts for member
 * 
 */
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetCommentDrafts implements Generator, SingleCheck {

  // Page size used when no pagesize parameter is given.
  private static final long DEFAULT_MAX_NB = 10L;

  public GetCommentDrafts() {
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AuthenticatedInternalCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    // Parameters
    int page = (int) req.getParameter(StandardParameters.page, 1L);
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    String returngroups = req.getParameter(StandardParameters.returngroups, "none");

    // Get from DB
    Database db = req.getDatabase();

    // get the user groups
    UserDetails userdetails;
    if (req.getMember() != null) userdetails = SecurityUtils.getUserDetails(db, false, req.getMember().getId());
    else userdetails = SecurityUtils.getDefaultUserDetails();
    Collection<String> grps = new ArrayList<>(userdetails.flags().keySet());

    // remove admin unless returngroups is all
    if (!"all".equals(returngroups)) grps.remove("admin");
    // Drafts are selected by the member's id, with the page and size applied in the query.
    List<XLink> comments = DatabaseQuery.getCommentDraftsByMember(db, page, pagesize, req.getMember().getId());

    // finally the output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("comments");
    out.startCollection("comments", OutputPrinter.CollectionOption.JSON_ONLY);

    // Get the groups from DB
    Collection<Group> groups = "none".equals(returngroups)? null : GroupRule.getGroupsByNames(db, grps);

    // Writes the comments
    for (XLink comment : comments) {
      // Each draft is written with the same group collection, which is null when
      // returngroups=none.
      out.writeComment(comment, db, null, groups, true, true, false, false);
    }

    out.endCollection();
    out.endObject();
    out.flush();
  }

}
