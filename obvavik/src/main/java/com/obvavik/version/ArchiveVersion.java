/*
 * Archives one version XLink of the requested URI. getPermissionCheck looks up the XLink named by
 * versionid and returns ForbiddenCheck when none exists; otherwise the member must be able to add
 * versions on the request's group and URI. process loads the same XLink again and refuses it when
 * it is already archived, is not a version or release, or points at another URI. It then archives
 * the XLink and records the change through an XLinkChanges set. After that it commits, tells
 * ChangesManager and writes the archived version back as XML.
 */
package com.obvavik.version;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.PSMLContentBuilder;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.AddVersionCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkChanges;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.comment.CommentErrorID;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.Date;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Requires(member = true, group = true, uri = true, parameters = {"versionid"})
public final class ArchiveVersion implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveVersion.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Database db = req.getDatabase();
    // A missing versionid defaults to -1 and that value is still used as the lookup id; when no
    // XLink comes back the request is forbidden before process runs.
    XLink xlink = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.versionid, -1L));
    if (xlink == null)
      return new ForbiddenCheck();
    // The check uses the request's group and URI, not the XLink's own target; process separately
    // checks that the two URIs match.
    return new ViewMemberCheck(req.getMember(), new AddVersionCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    Database db = req.getDatabase();
    // There is no null check here: process depends on getPermissionCheck having returned
    // ForbiddenCheck for an unknown id.
    XLink xl = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.versionid, -1L));

    // check for already archived
    if (XLinks.isArchived(xl)) {
      // An already archived XLink gets a 400 with COMMENT_ARCHIVED, and nothing is modified.
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.COMMENT_ARCHIVED);
      return;
    }

    // check the xlink is a version
    if (!"Documentation-Release".equals(xl.getContentRole()) && !"Documentation-Version".equals(xl.getContentRole())) {
      // Only the exact content roles Documentation-Release and Documentation-Version count as
      // versions; any other role, including null, ends here.
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_A_VERSION);
      return;
    }

    // get target uri
    URI uri = URIRule.getURIByXLink(xl);

    // check the URI is the correct URI
    if (!uri.getId().equals(req.getURI().getId())) {
      // Ids are compared, so a version whose target URI differs from the request URI is rejected
      // before any change is made.
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.VERSION_ON_DIFFERENT_URI);
      return;
    }

    // archive the version
    XLinkRule.archiveXLink(xl);
    // Modifier and date are stamped after archiving so that the change set built below carries
    // them.
    xl.setModifiedBy(req.getMember());
    xl.setModifiedDate(new Date());

    // create change set
    XLinkChanges xlchange = new XLinkChanges(uri, false);
    // addXLinkChange records the change as archived with SILENT notification, and process applies
    // it to the database.
    try {
      xlchange.addXLinkChange(xl, "archived", Notify.SILENT);
      xlchange.process(req.getDatabase());
      if (xlchange.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
        LOGGER.warn("Archive version could not be submitted! XLinkChanges Status: {} Message: {}", xlchange.getStatus(), xlchange.getStatusMessage());
        // A non-success status returns a 500 with the change set's message. It also skips the
        // timestamp update, the commit and the ChangesManager call.
        res.setError(GeneratorStatus.SERVER_ERROR, CommentErrorID.ARCHIVE_FAILED, "Failed to archive version: "+xlchange.getStatusMessage());
        return;
      }
    } catch (EmailException ex) {
      // An email failure is only logged. Execution falls through to touch the URI, commit and
      // notify as if the archive had succeeded.
      LOGGER.error("Email error when archiving a version", ex);
    } catch (DatabaseException ex) {
      LOGGER.error("Database error when archiving a version", ex);
      // A database failure returns a 500 before anything is committed.
      res.setError(GeneratorStatus.SERVER_ERROR, CommentErrorID.ARCHIVE_FAILED, "Failed to archive version: "+ex.getMessage());
      return;
    }

    // touch modified date
    uri.setLastModified(new Date());

    // commit changes to database
    req.getTransaction().commitAndStart();

    // inform external applications of the change
    ChangesManager.getInstance().archiveVersion(db, uri, xl, XLinkRule.getGroups(xl));

    // return the version
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    // The response wraps the PSMLContentBuilder output for the archived XLink in a version-archive
    // element.
    xml.openElement("version-archive");
    PSMLContentBuilder.version(xl, xml);
    xml.closeElement();
    xml.flush();

  }

}
