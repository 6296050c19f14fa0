/*
 * Unarchives one archived comment link named by the "xlink" request parameter and reports it as
 * XML or JSON. Both the permission check and process look the link up by id, using -1 when the
 * parameter is absent. process validates the link, unarchives it and stamps the member and one
 * timestamp on it. It records the change through XLinkChanges, marks every group of the link as
 * having modified comments at that timestamp and commits. Only then does it pass the link and
 * groups to ChangesManager and print the result.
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
import com.obvavik.base.permission.EditXLinkCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkChanges;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Requires(member=true, parameters="xlink")
@Output(types={OutputType.XML, OutputType.JSON})
public final class UnarchiveComment implements Generator, SingleCheck {

  private final static Logger LOGGER = LoggerFactory.getLogger(UnarchiveComment.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Database db = req.getDatabase();
    XLink xlink = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));
    // A missing link gets no permission check here, so the request reaches process, which answers
    // with the not-found error rather than a refusal.
    if (xlink == null) return new NoCheck();
    return new ViewMemberCheck(req.getMember(), new EditXLinkCheck(URIRule.getURIByXLink(xlink), xlink));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    XLink xl = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));
    if (xl == null) {
      res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.COMMENT_NOT_FOUND);
      return;
    }
    // Checks run in order: missing link, not archived, not a comment. Each sets an error and stops
    // before anything is changed.
    if (!XLinks.isArchived(xl)) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.COMMENT_NOT_ARCHIVED);
      return;
    }
    if (!XLinks.isComment(xl)) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_A_COMMENT);
      return;
    }
    URI uri = URIRule.getURIByXLink(xl);
    XLinkRule.unarchiveXLink(xl);
    // One Date serves as the link's modified date and as each group's comments-modified state, so
    // both carry the same instant.
    Date modified = new Date();
    xl.setModifiedBy(req.getMember());
    xl.setModifiedDate(modified);
    XLinkChanges xlchange;
    try {
      // The change is recorded with the SILENT notify level. An email failure is only logged, and
      // the method carries on to the group updates and output. A database failure or a non-success
      // status ends the request with UNARCHIVE_FAILED.
      xlchange = new XLinkChanges(uri, false);
      xlchange.addXLinkChange(xl, "unarchived", Notify.SILENT);
      xlchange.process(req.getDatabase());
      if (xlchange.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
        LOGGER.warn("Comment could not be submitted! XLinkChanges Status: {} Message: {}",
            xlchange.getStatus(), xlchange.getStatusMessage());
        res.setError(GeneratorStatus.SERVER_ERROR, CommentErrorID.UNARCHIVE_FAILED, "Failed to unarchive comment: " + xlchange.getStatusMessage());
        return;
      }
    } catch (EmailException ex) {
      LOGGER.error("Email error when unarchiving a comment", ex);
    } catch (DatabaseException ex) {
      LOGGER.error("Database error when archiving a comment", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, CommentErrorID.UNARCHIVE_FAILED, "Failed to unarchive comment: "+ ex.getMessage());
      return;
    }
    Collection<Group> groups = XLinkRule.getGroups(xl);
    for (Group grp : groups) {
      GroupStateManager.singleton().setCommentsModified(grp, modified);
    }
    // The transaction is committed and a new one started after the group states are updated and
    // before ChangesManager is told of the unarchive.
    req.getTransaction().commitAndStart();
    ChangesManager.getInstance().unarchiveComment(db, xl, groups);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("comment-unarchive");
    // The moderated flag is written only for comments that are not accepted; accepted ones omit
    // the field.
    if (!xl.getAccepted()) {
      out.field("moderated", true);
    }
    out.writeComment(xl);
    out.endObject();
    out.flush();
  }

}
