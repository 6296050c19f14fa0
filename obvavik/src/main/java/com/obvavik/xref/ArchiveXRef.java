/*
 * Archives a cross-reference link by setting its status to "Documentation-Old", after checking
 * that it is not already archived, that its content role marks it as an xref, and that its source
 * is the URI the request runs on. Permission needs the link to exist and the member to pass an
 * archive check for the group and URI. The change is applied through XLinkChanges. The transaction
 * is then committed and restarted, the URI's changes are updated, and the archived xref is written
 * as XML inside an "xref-archive" element.
 */
package com.obvavik.xref;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.ArchiveXLinkCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkChanges;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.xref.XRef;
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

/**
 * Back-end service that allows archiving a xref.
 *
 * <p>Supports one parameter:<ul>
 * <li><code>xrefid</code>: the id of the xref to archive</li>
 * </ul>
 *
 * <p>This service must be executed on an URI.
 *
 * <p>This service is <i>not</i> transactional: it will commit the current transaction
 * and start a new one.
 */
@Deprecated
@Requires(member = true, group = true, uri = true, parameters = { "xrefid" })
public final class ArchiveXRef implements Generator, SingleCheck {

  /**
   * Private logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveXRef.class);

  /**
   * Default constructor.
   */
  public ArchiveXRef() {
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Database db = req.getDatabase();
    XLink xlink = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xrefid, -1L));
    // A link that cannot be found is refused outright, before any member or group check runs.
    if (xlink == null)
      return new ForbiddenCheck();
    return new ViewMemberCheck(req.getMember(), new ArchiveXLinkCheck(req.getGroup(), req.getURI(), xlink));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    // 1. Check xref
    XLink xl = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xrefid, -1L));
    // Either the archived flag or the literal "Documentation-Old" status counts as already
    // archived, so a second archive request gets BAD_REQUEST.
    if (XLinks.isArchived(xl)
        || "Documentation-Old".equals(xl.getStatus())) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.COMMENT_ARCHIVED);
      return;
    }
    // A null role is rejected as well; a role such as "XRef-document" passes the prefix test.
    if (xl.getContentRole() == null || !xl.getContentRole().startsWith("XRef-")) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_AN_XREF);
      return;
    }
    XRef xref = new XRef(xl);
    URI uri = xref.getSourceURI();
    // Ids are compared rather than objects, so the xref must start from the same URI the service
    // is executed on.
    if (!uri.getId().equals(req.getURI().getId())) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.XREF_ON_DIFFERENT_URI);
      return;
    }
    // 2. Archive xref
    xl.setStatus("Documentation-Old");
    xl.setStatusChangedDate(new Date());
    xl.setModifiedBy(req.getMember());
    xl.setModifiedDate(new Date());
    XLinkChanges xlchange = new XLinkChanges(uri, false);
    try {
      xlchange.addXLinkChange(xl, "archived", Notify.SILENT);
      xlchange.process(req.getDatabase());
      // process can return without throwing and still fail, so any status other than SUCCESS
      // becomes a server error that carries the status message.
      if (xlchange.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
        LOGGER.warn("Archive xref could not be submitted! XLinkChanges Status: {} Message: {}",
            xlchange.getStatus(), xlchange.getStatusMessage()
            );
        res.setError(GeneratorStatus.SERVER_ERROR, CommentErrorID.ARCHIVE_FAILED,
            "Failed to archive xref: "+xlchange.getStatusMessage());
        return;
      }
    } catch (EmailException ex) {
      // An email failure is only logged and sets no error, so execution goes on to commit and
      // write the output.
      LOGGER.error("Email error when archiving a version", ex);
    } catch (DatabaseException ex) {
      LOGGER.error("Database error when archiving a version", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, CommentErrorID.ARCHIVE_FAILED, "Failed to archive xref: "+ex.getMessage());
      return;
    }

    // Commits the new status and opens a fresh transaction, so the changes update and the XML
    // output run after the archive has been stored.
    req.getTransaction().commitAndStart();
    // 3. Update changes
    ChangesManager.getInstance().modifyURI(db, uri, XLinkRule.getGroups(xl));

    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("xref-archive");
    xref.xRefToPSML(xml, db, req.getGroup().getId(), true);
    xml.closeElement();
    // Flushes so that the whole element reaches the response printer.
    xml.flush();
  }

}
