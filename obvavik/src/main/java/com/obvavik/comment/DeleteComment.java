/*
 * Deletes one comment xlink named by the "xlink" parameter and answers with an empty
 * "comment-delete" object. The permission check loads the same xlink and wraps a delete check on
 * its URI inside a member check. process loads the xlink again and rejects it when it is missing
 * or is not a plain comment. It then deletes it, stamps each of its groups as having modified
 * comments, commits, and only then records the deletion with ChangesManager. The locator, groups
 * and id are read before the delete, so the later steps do not need the deleted xlink.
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
import com.obvavik.base.permission.DeleteXLinkCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

/**
 * Delete comment action
 * 
 */
@Requires(member=true, parameters={"xlink"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class DeleteComment implements Generator, SingleCheck {

  public DeleteComment() {
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Database db = req.getDatabase();
    // fetch XLink from DB
    XLink xlink = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));
    // A missing or unknown id (the default is -1) gets NoCheck, so process can answer NOT_FOUND
    // instead of the request failing on permission.
    if (xlink == null) return new NoCheck();
    // allow if the member is allowed to delete the xlink
    return new ViewMemberCheck(req.getMember(), new DeleteXLinkCheck(URIRule.getURIByXLink(xlink), xlink));
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();

    XLink xl = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));
    if (xl == null) {
      // no such xlink
      res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.COMMENT_NOT_FOUND);
      return;
    }
    // The xlink must be a comment and must not be a workflow, otherwise the request gets
    // BAD_REQUEST with NOT_A_COMMENT.
    if (!XLinks.isComment(xl) || XLinks.isWorkflow(xl)) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_A_COMMENT);
      return;
    }

    // deleteXLink needs the locator, and the groups are needed after the delete, so both are
    // fetched first.
    Locator loc = LocatorRule.getLocatorByXLink(db, xl);
    Collection<Group> groups = XLinkRule.getGroups(xl);
    Long xlid = xl.getId();

    // finally, delete the xlink
    XLinkRule.deleteXLink(db, xl, loc);

    // say that all groups have their comments modified
    Date modified = new Date();
    // Every group gets the same timestamp, taken once before the loop.
    for (Group grp : groups) {
      GroupStateManager.singleton().setCommentsModified(grp, modified);
    }

    // Commits the delete and the group state changes before the change record is written; the
    // record then runs in the freshly started transaction.
    req.getTransaction().commitAndStart();

    // record the comment deletion
    ChangesManager.getInstance().deleteComment(db, xlid, groups);

    // send response to client
    UniversalPrinter out = res.getUniversalWriter();
    // The empty object only acknowledges the deletion; no comment data is returned.
    out.startObject("comment-delete");
    out.endObject();
    out.flush();
  }

}
