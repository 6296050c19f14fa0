/*
 * Returns a single comment looked up by the "id" parameter, in XML or JSON. When emails=all, the
 * permission check needs edit rights on the xlink's URI; otherwise it needs view rights. Requests
 * with a member wrap the check in a member check, and an unknown id gets NoCheck so that process
 * can report NOT_FOUND. process builds the caller's group names from their user detail flags, with
 * default details for anonymous callers, and drops "admin" unless returngroups=all. It loads Group
 * objects only when returngroups is not "none", and includes emails only when emails=all.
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
import com.obvavik.base.permission.EditXLinkCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewXLinkCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This action downloads one comment.
 * 
 */
@Requires(parameters={"id"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetComment implements Generator, SingleCheck {

  public GetComment() {
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    PermissionCheck check = new NoCheck();
    XLink xl = DatabaseQuery.getXLinkById(req.getDatabase(), req.getParameter(StandardParameters.id, -1L));
    if (xl != null) {
      // Showing emails needs the stronger edit check; any other value of emails, including none,
      // only needs view rights.
      if ("all".equals(req.getParameter(StandardParameters.emails))) {
        check = new EditXLinkCheck(URIRule.getURIByXLink(xl), xl);
      } else {
        check = new ViewXLinkCheck(xl);
      }
    }
    // Anonymous requests get the bare check without the member wrapper.
    if (req.getMember() != null) return new ViewMemberCheck(req.getMember(), check);
    return check;
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    // Parameters
    String returngroups = req.getParameter(StandardParameters.returngroups, "none");
    String emails       = req.getParameter(StandardParameters.emails, "none");

    // Get from DB
    Database db = req.getDatabase();
    XLink xl = DatabaseQuery.getXLinkById(req.getDatabase(), req.getParameter(StandardParameters.id, -1L));

    // An id that exists but is not a comment gets the same NOT_FOUND answer as a missing id.
    if (xl != null && XLinks.isComment(xl)) {

      // get the user groups
      UserDetails userdetails;
      if (req.getMember() != null) userdetails = SecurityUtils.getUserDetails(db, false, req.getMember().getId());
      else userdetails = SecurityUtils.getDefaultUserDetails();
      // Copies the key set into a new list so that removing "admin" below does not remove the
      // entry from the flags map.
      Collection<String> grps = new ArrayList<>(userdetails.flags().keySet());

      // remove admin unless returngroups is all
      if (!"all".equals(returngroups)) grps.remove("admin");

      // get the groups
      boolean includeGroups = !"none".equals(returngroups);
      // For example, returngroups=specified loads the groups named in grps, while the default
      // "none" passes null to the printer.
      Collection<Group> groups = includeGroups? GroupRule.getGroupsByNames(db, grps) : null;

      // finally the output
      UniversalPrinter out = res.getUniversalWriter();
      // User details go to the printer only together with the groups; with returngroups=none both
      // are null.
      out.writeComment(xl, db, null, groups, true, true, true, "all".equals(emails), null, includeGroups? userdetails : null);
      out.flush();
    
    } else {
      // send error to client
      res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.COMMENT_NOT_FOUND, "No comment found with ID "+
            req.getParameter(StandardParameters.id, -1L));
    }
  }

}
