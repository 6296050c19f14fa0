package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddEditXLinksCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.psml.FragmentEditor.Status;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Reverts the contents of a fragment (existing) to a previous edit.<br>
 *
 * <p><b>URL Parameters:</b><br>
 * <u>Mandatory</u><br>
 * - uri: The uriid of the document to edit.<br>
 * - groupid: The groupid of the document to edit.<br>
 * - fragment: the fragment ID of the fragment to revert.<br>
 * - editid: the xlink ID of the edit.<br>
 * <br>
 * <u>Optional</u><br>
 * - labels: A list of comma-separated labels to add to the edit.<br>
 * - note-labels: A list of comma-separated labels for the edit notification (note), requires note.<br>
 * - note: A note on the edit to notify people. Ignored if empty or not specified.<br>
 * - note-title: A title for the note. If not specified, a default title is used.<br>
 * - note-notify: Who to notify, defaults to 'silent'; 'minimal' is rejected as invalid.<br>
 * <br>
 * - lastmodified: last-modified date of the edit to be updated, if specified. ISO 8601 compliant.<br>
 *
 * <p><b>Return:</b><br>
 * An xml fragment containing:<br>
 * - The fragment content (without any parents)<br>
 * or an xml error if problems<br>
 *
 * <p><b>Access Requirements</b><br>
 * Group - View<br>
 * Member - View<br>
 */
@Requires(uri=true, group=true, member=true, parameters={ "fragment", "editid" })
public final class RevertFragment implements Generator, SingleCheck {

  // Both checks apply: the member check is built around the xlink check for this group and URI.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewMemberCheck(req.getMember(), new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    URI uri = req.getURI();
    Date previousModified = uri.getLastModified();
    Member author = req.getMember();

    Database db = req.getDatabase();
    String fragment = req.getParameter(StandardParameters.fragment);
    // A missing editid becomes -1. Any lookup that finds no xlink is reported as EDIT_NOT_FOUND
    // below.
    Long editid = req.getParameter(StandardParameters.editid, (long) -1);

    // Get XLink
    XLink edit = DatabaseQuery.getXLinkById(db, editid);
    // Only the first content of the edit is used. An edit with no content is rejected below.
    Content c = edit != null && edit.getContents().hasNext() ? edit.getContents().next() : null;
    // Any content role starting with "Documentation" is accepted, including
    // "Documentation-Hidden".
    if (edit == null || edit.getContentRole() == null || !edit.getContentRole().startsWith("Documentation") || c == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EDIT_NOT_FOUND);
      return;
    }

    // Check the edit is for the same resource
    Locator editLoc = LocatorRule.getLocatorByXLink(db, edit);
    // An edit belonging to another URI, or with no locator, gives the same error as a missing
    // edit.
    if (editLoc == null || !uri.equals(URIRule.getURIByLocator(db, editLoc))) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EDIT_NOT_FOUND);
      return;
    }

    // Before we start - test for clash
    Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);
    // Tested after the edit is validated but before the structure is changed.
    if (PSML.editClash(loc, req.getGroup(), req.getParameter(StandardParameters.lastmodified), db, res))
      return;

    // Could be that the fragment we're reverting to has been deleted from the structure XLink
    // so we add it back
    try {
      // "default" is never added to the structure. The comparison here is case-sensitive.
      if (!"default".equals(fragment) && !Structure.structureHasFragment(fragment, uri, req.getGroup(), db)) {
        // Only the fragment ID is supplied. The other three details are left null.
        String[] fragDetails = new String[] {fragment, null, null, null} ;
        try {
          if (!Structure.addFragmentToStructureXLink(fragDetails, uri, req.getGroup(), author, db)) {
            // A false result means the fragment could not be placed back in the structure.
            res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.FRAGMENT_NOT_IN_STRUCTURE);
            return;
          }
        } catch (FoundationException ex) {
          // This catch covers only the structure update. The outer one covers loading the
          // structure.
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to update URI's structure: " + ex.getMessage());
          return;
        }
      }
    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document structure: " + ex.getMessage());
      return;
    }

    // Now edit fragment
    FragmentEditor editor = new FragmentEditor(uri, fragment, author, req.getGroup());
    // Stored edit content is reused as it is, with no HTML transform.
    editor.setHTMLTransform(false, false);

    String notesContent = req.getParameter(StandardParameters.note, "");
    if (notesContent.isEmpty()) {
      notesContent = null;
    }
    String notesTitle = req.getParameter(StandardParameters.note_title, PSML.DEFAULT_EDIT_NOTE_TITLE);
    String nLabels = req.getParameter(StandardParameters.note_labels, "");
    String[] notesLabels = nLabels.isEmpty()? null : nLabels.split(",");
    String notify_param = req.getParameter(StandardParameters.note_notify, "silent");
    Notify notify = Notify.fromString(notify_param);
    if (notify == Notify.UNKNOWN || notify == Notify.MINIMAL) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The notify parameter is invlaid.");
      return;
    } else {
      editor.setNotes(notesContent, notesTitle, notesLabels, notify, req.getParameter(StandardParameters.notify_async, false));
    }

    String labs = req.getParameter(StandardParameters.labels);
    // When labels are absent, the reverted edit's own labels are reused. An empty value clears
    // them. Otherwise the value is split on commas.
    String[] labels = labs == null ? Labels.getLabels(edit) : labs.isEmpty()? new String[0] : labs.split(",");

    // Data, content type and fragment type all come from the old edit, and the last flag is always
    // true here.
    editor.edit(db, c.getData(), c.getType(), PSMLContentUtils.getFragmentType(edit), labels, true);
    Status status = editor.getStatus();

    // Process errors
    StringBuilder msg = new StringBuilder();
    for (String message : editor.getErrors()) {
      msg.append("\n").append(message);
    }
    String messages = msg.length() > 0 ? msg.substring(1) : "";
    // These four statuses stop before the date update and the commit. Notification statuses go on.
    if (status == Status.XREF_ERROR) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.XREF_PROCESSING_ERROR, messages);
      return;
    } else if (status == Status.VALIDATION_ERROR) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.VALIDATION_ERROR, messages);
      return;
    } else if (status == Status.NOT_MODIFIED) {
      res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, "Not modified: " + messages);
      return;
    } else if (status == Status.UNKNOWN_ERROR) {
      res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, messages);
      return;
    }

    // Modify last modified date
    uri.setLastModified(new Date());
    // Committed before indexing and before the content is read back.
    req.getTransaction().commitAndStart();

    // Index it
    PSML.indexFragmentAndTargetURIs(db, uri, editor, loc, req.getGroup(), previousModified, "Reverting");

    // Return status
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), req.getGroup().getName());
    resolver.setFragment(fragment);
    resolver.setFragmentInfo(true);
    resolver.setPSMLFormat(true);
    if (req.getParameter(StandardParameters.transclude, false)) {
      UserDetails userdetails = SecurityUtils.getUserDetails(req.getDatabase(), false, req.getMember().getId());
      resolver.setTransclude(userdetails);
    }

    InputStream in = null;
    String new_content;
    try {
      in = resolver.getContent(req.getDatabase());
    } catch (URIException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document's content: " + ex.getMessage());
      return;
    }
    try {
      new_content = IOUtils.toString(in, StandardCharsets.UTF_8);
    } finally {
      // Closed in finally so the stream is released even if reading fails.
      in.close();
    }

    // Remove XML declaration to be added inside pseder.erro
    if (new_content != null && !new_content.isEmpty()) {
      // Removes the XML declaration so the content can be nested inside the wrapper element.
      new_content = new_content.replaceAll("<\\?xml(.*?)\\>","");
    } else {
      new_content = "<document-fragment/>";
    }
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    // Same wrapper element and attributes as PutFragment.
    xml.openElement("fragment-creation");
    if (status == Status.NOTIFICATION_DELAYED) xml.attribute("notification-email-delayed", "true");
    if (status == Status.NOTIFICATION_FAILED)  xml.attribute("notification-email-failed", "true");
    if (!messages.isEmpty()) xml.attribute("unresolved-xrefs", "true");
    xml.writeXML(new_content);
    xml.closeElement();
  }

}
