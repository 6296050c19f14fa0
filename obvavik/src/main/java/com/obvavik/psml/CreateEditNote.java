/*
 * Adds a reply note to an existing documentation edit on the requested URI. process validates the
 * edit and its URI and reads the content, title, labels and notify parameters. It then inserts a
 * Documentation-Note XLink holding one plain-text Content, attaches it as a reply and clears
 * cached documents for releases not older than the edit. Finally XLinkChanges handles the
 * notification, and the response is a note-creation element with notification flags and the note's
 * XML. Permission depends only on group and URI, not on the edit.
 */
package com.obvavik.psml;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLContentBuilder;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.AddEditXLinksCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkChanges;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a note as a reply to an edit.
 */
@Requires(uri=true, group=true, member=true,
          parameters={"editid"})
public final class CreateEditNote implements Generator, SingleCheck {

  /**
   * Logger to use for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateEditNote.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewMemberCheck(req.getMember(), new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    // Data
    Long editid = req.getParameter(StandardParameters.editid, -1L);
    XLink edit = DatabaseQuery.getXLinkById(db, editid);
    // No status check here, so any Documentation or Documentation-Hidden edit, draft or not, can
    // receive a note.
    if (edit == null || !("Documentation".equals(edit.getContentRole()) || "Documentation-Hidden".equals(edit.getContentRole()))) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.EDIT_NOT_FOUND, "Edit was not found with ID: " + editid);
      return;
    }

    URI uri = req.getURI();
    Group group = req.getGroup();
    Locator loc = LocatorRule.getLocatorByXLink(db, edit);
    if (!uri.equals(URIRule.getURIByLocator(db, loc))) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.EDIT_NOT_FOUND, "Edit with this ID not found on URI: " + editid);
      return;
    }

    // parameters
    String notesContent = req.getParameter(StandardParameters.content, "");
    // Empty content becomes null so that setData is skipped on the Content below.
    if (notesContent.isEmpty()) notesContent = null;
    String notesTitle = req.getParameter(StandardParameters.title, PSML.DEFAULT_EDIT_NOTE_TITLE);
    String nLabels = req.getParameter(StandardParameters.labels, "");
    // Labels are split on commas without trimming: "a, b" gives "a" and " b", and an empty value
    // gives null.
    String[] notesLabels = nLabels.isEmpty() ? null : nLabels.split(",");
    String notify_param = req.getParameter(StandardParameters.notify, "silent");
    Notify notify = Notify.fromString(notify_param);
    // The parameter defaults to silent; UNKNOWN and MINIMAL are rejected before anything is
    // written.
    if (notify == Notify.UNKNOWN || notify == Notify.MINIMAL) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The notify parameter is invlaid.");
      return;
    }

    // Create an XLink
    XLink note = XLink.create(db);
    note.setContentRole("Documentation-Note");
    note.setContentTitle(notesTitle);
    note.setAccepted(true);
    note.setModeratorOnly(false);
    note.setMember(req.getMember());
    note.setDate(new Date());
    Labels.setLabels(note, notesLabels);
    // The same group collection is reused later to choose which caches to clear.
    Collection<Group> grps = GroupRule.getEditGroups(db, group, uri);
    XLinkRule.addGroups(db, note, grps);
    // Create contents
    Content cont = Content.create(db);
    cont.setType("text/plain");
    if (notesContent != null) cont.setData(notesContent);
    note.addContents(cont);
    // Insert note
    note = note.insert(db);

    // add reply
    edit.addReplies(note);

    uri.setLastModified(new Date());
    @SuppressWarnings("unchecked")
    List<XLink> versions = URIRule.getReleasesForURI(db, uri, "admin");
    // Clear cached documents for versions not older than the edit
    for(XLink version : versions) {
      // !before keeps releases dated at the same instant as the edit or later; a release earlier
      // than the edit keeps its cache.
      if (!version.getDate().before(edit.getDate())) {
        for (Group g : grps) {
          // One resolver per group, because the resolver is built from the URI id together with
          // the group name and id.
          new DocumentContentResolver(uri.getId(), g.getName(), g.getId()).clearCacheDocument(version.getId());
        }
      }
    }

    // Send mail notification
    XLinkChanges xlinkChange = new XLinkChanges(uri, req.getParameter(StandardParameters.notify_async, false));
    xlinkChange.addXLinkChange(note, "added", notify);

    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    // Return XML
    xml.openElement("note-creation");
    try {
      // A non-SUCCESS status throws GeneratorException after the note is already inserted; a
      // SUCCESS with a status message marks the email as delayed.
      xlinkChange.process(db);
      // was it a success?
      if (xlinkChange.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
        throw new GeneratorException(xlinkChange.getStatusMessage());//Besides notification, the rest of the action had succeeded here
      } else if (xlinkChange.getStatusMessage() != null) {
        xml.attribute("notification-email-delayed", "true");
      }
    } catch(EmailException ex) {
      // Email and database failures do not fail the request; they only set
      // notification-email-failed, and database errors are also logged.
      xml.attribute("notification-email-failed", "true");
    } catch(DatabaseException ex) {
      LOGGER.error("Database error when creating edit note", ex);
      xml.attribute("notification-email-failed", "true");
    }
    // The note's XML is written whatever the notification outcome, unless GeneratorException was
    // thrown.
    PSMLContentBuilder.note(note, xml);
    xml.closeElement();
  }
}
