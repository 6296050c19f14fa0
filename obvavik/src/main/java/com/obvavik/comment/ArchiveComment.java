/*
 * Handles a request to archive the comment named by the "xlink" parameter, answering in XML or
 * JSON. getPermissionCheck and process each load that XLink on their own; when none is found the
 * permission step imposes no check and process reports it as not found. process rejects links that
 * are already archived or are not non-workflow comments. It then archives the link, removes draft
 * upload folders, records the change, clears cached document versions for one content role, marks
 * each group's comments modified, commits, and writes the comment back. deleteFile is the
 * recursive helper for the draft cleanup.
 */
package com.obvavik.comment;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.ArchiveXLinkCheck;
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
import com.obvavik.load.LoadingZone;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archives a comment.
 */
@Requires(member=true, parameters="xlink")
@Output(types={OutputType.XML, OutputType.JSON})
public final class ArchiveComment implements Generator, SingleCheck {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveComment.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Database db = req.getDatabase();
    // When the parameter is absent, -1 is passed to the lookup as the id.
    XLink xlink = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));
    // With no link there is nothing to guard, and process then answers NOT_FOUND for the same id.
    if (xlink == null) return new NoCheck();
    return new ViewMemberCheck(req.getMember(), new ArchiveXLinkCheck(URIRule.getURIByXLink(xlink), xlink));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();

    XLink xl = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xlink, -1L));
    if (xl == null) {
      res.setError(GeneratorStatus.NOT_FOUND, CommentErrorID.COMMENT_NOT_FOUND);
      return;
    }

    // An already archived link is refused before anything changes, so a repeated request reports
    // COMMENT_ARCHIVED instead of archiving again.
    if (XLinks.isArchived(xl)) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.COMMENT_ARCHIVED);
      return;
    }

    // Workflow comments and non-comment links both fall through to NOT_A_COMMENT.
    if (XLinks.isComment(xl) && !XLinks.isWorkflow(xl)) {

      // Need to notify group state changed
      URI   uri   = URIRule.getURIByXLink(xl);
      // Draft state is read before archiveXLink runs, so the cleanup below uses the state the link
      // had when the request arrived.
      boolean isDraft = XLinks.isDraft(xl);

      // Archive the comment
      XLinkRule.archiveXLink(xl);
      xl.setModifiedBy(req.getMember());
      // One timestamp serves both as the link's modified date and as every group's
      // comments-modified mark, so the two always agree.
      java.util.Date modified = new java.util.Date();
      xl.setModifiedDate(modified);

      //If we archiving a draft, we need to remove the loading zones as well
      if (isDraft && xl.getMember() != null) {
        Collection<Group> draftGroups = XLinkRule.getGroups(xl);
        for (Group gp : draftGroups) {
          //Delete loading zone
          LoadingZone zone = new LoadingZone(gp.getName(), gp.getOwnerDirectory(), xl.getMember().getId(), LoadingZone.buildUploadID(xl.getId()));
          // deleteFile returns quietly when the folder is null or absent.
          deleteFile(zone.baseDirectory());
        }
      }

      // Any status other than SUCCESS, or a DatabaseException, ends the request with
      // ARCHIVE_FAILED before the commit below. An EmailException is only logged, and archiving
      // continues.
      try {
        XLinkChanges xlchange = new XLinkChanges(uri, false);
        xlchange.addXLinkChange(xl, "archived", Notify.SILENT);
        xlchange.process(req.getDatabase());
        if (xlchange.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
          LOGGER.warn("Comment could not be submitted! XLinkChanges Status: {} Message: {}",xlchange.getStatus(), xlchange.getStatusMessage());
          res.setError(GeneratorStatus.SERVER_ERROR,CommentErrorID.ARCHIVE_FAILED, "Failed to archive comment: "+xlchange.getStatusMessage());
          return;
        }
      } catch (EmailException ex) {
        // Can't send the email
        LOGGER.error("Email error when archiving a comment", ex);
      } catch (DatabaseException ex) {
        LOGGER.error("Database error when archiving a comment", ex);
        res.setError(GeneratorStatus.SERVER_ERROR,CommentErrorID.ARCHIVE_FAILED, "Failed to archive comment: "+ex.getMessage());
        return;
      }

      Collection<Group> groups = XLinkRule.getGroups(xl);
      // Only links with exactly this content role trigger the cache clearing.
      if ("archive-Documentation-Note".equals(xl.getContentRole())) {
        uri.setLastModified(new Date());
        XLink edit = XLinks.getThreadRoot(xl);
        List<XLink> versions = URIRule.getReleasesForURI(db, uri, "admin");
        for (XLink version : versions) {
          // Date.before is false for equal dates, so a release made at the same instant as the
          // thread root also has its cached document cleared in every group.
          if (!version.getDate().before(edit.getDate())) {
            for (Group g : groups) {
              DocumentContentResolver dcr = new DocumentContentResolver(uri.getId(), g.getName(), g.getId());
              dcr.clearCacheDocument(version.getId());
            }
          }
        }
      }

      for (Group grp : groups) GroupStateManager.singleton().setCommentsModified(grp, modified);

      // Commits the archive work and starts a new transaction before ChangesManager records the
      // archive.
      req.getTransaction().commitAndStart();
      ChangesManager.getInstance().archiveComment(db, xl, groups);

      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("comment-archive");
      // "moderated" is written only for comments that are not accepted.
      if (!xl.getAccepted()) out.field("moderated", true);
      out.writeComment(xl);
      out.endObject();
      out.flush();

    } else {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_A_COMMENT);
    }
  }

  // Removes a file or a whole directory tree depth-first, so each directory is already empty when
  // its own delete runs. The result of delete is not checked, so an entry that cannot be removed
  // is left with no error raised.
  private void deleteFile(File file) {
    if(file == null || !file.exists()) return;
    if(file.isDirectory()) {
      File[] all = file.listFiles();
      // listFiles returns null when the directory cannot be read; its contents are then skipped,
      // and the delete of the non-empty directory has no effect.
      if (all != null && all.length > 0) {
        for (File f : all)
          deleteFile(f);
      }
    }
    file.delete();
  }
}
