package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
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
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * The DeleteFragment generator, which deletes a fragment.
 *
 */
@Requires(uri = true, group = true, member = true, parameters ="fragment")
public final class DeleteFragment implements Generator , SingleCheck {

  /**
   * Get the PermissionCheck instance for this generator.
   *
   * @return The permission check instance.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Deleting a fragment edits the structure XLink, so XLink add/edit permission is required in
    // addition to the view check.
    return new ViewMemberCheck(req.getMember(), new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  /**
   * The main method to perform the generator.
   *
   * @param req The generator request
   * @param res The generator response
   *
   * @throws GeneratorException If there is a problem with the generator.
   * @throws DatabaseException  If there is a problem with database.
   * @throws IOException        If there is a problem with IO.
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    // Read in the URI and parameters.
    Database db = req.getDatabase();
    URI uri = req.getURI();
    // Captured before any change, so indexing can be given the document's previous modification
    // date.
    Date previousModified = uri.getLastModified();
    String fragment = req.getParameter(StandardParameters.fragment);

    // Get the locator and check for clashes.
    Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);
    // Stops when the supplied lastmodified value conflicts with the current fragment; editClash
    // sets the error itself.
    if (PSML.editClash(loc, req.getGroup(), req.getParameter(StandardParameters.lastmodified), db, res)) return;

    // Remove the fragment from the URI's structure XLink
    try {
      // The fragment is removed from the structure before the content is deleted; if a later step
      // fails, the structure change is not put back here.
      Structure.removeFragmentFromStructureXLink(fragment, uri, req.getGroup(), req.getMember(), db);
    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Unable to remove fragment from structure: " + ex.getMessage());
      return;
    }

    // create the editor and set preferences
    FragmentEditor editor = new FragmentEditor(uri, fragment, req.getMember(), req.getGroup());
    // Set note.
    String notesContent = req.getParameter(StandardParameters.note, "");
    if (notesContent.isEmpty()) {
      notesContent = null;
    }
    String notesTitle = req.getParameter(StandardParameters.note_title, PSML.DEFAULT_EDIT_NOTE_TITLE);
    String nLabels = req.getParameter(StandardParameters.note_labels, "");
    String[] notesLabels = nLabels.isEmpty() ? null : nLabels.split(",");
    String notify_param = req.getParameter(StandardParameters.note_notify, "silent");
    Notify notify = Notify.fromString(notify_param);
    // This check runs after the structure change above, so an invalid notify value still leaves
    // the fragment removed from the structure.
    if (notify == Notify.UNKNOWN || notify == Notify.MINIMAL) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The notify parameter is invlaid.");
      return;
    }
    editor.setNotes(notesContent, notesTitle, notesLabels, notify,
      req.getParameter(StandardParameters.notify_async, false));

    // delete the fragment
    editor.delete(db);

    // collate error messages
    FragmentEditor.Status status = editor.getStatus();
    StringBuilder msg = new StringBuilder();
    for (String message : editor.getErrors()) {
      msg.append("\n").append(message);
    }
    // Joins the errors with newlines and drops the leading one, so for example "a" and "b" become
    // "a\nb".
    String messages = msg.length() > 0 ? msg.substring(1) : "";

    // return with appropriate error if fragment deletion failed
    if (status == FragmentEditor.Status.XREF_ERROR) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.XREF_PROCESSING_ERROR, messages);
      return;
    } else if (status == FragmentEditor.Status.NOT_MODIFIED) {
      res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, "Not modified: " + messages);
      return;
    } else if (status == FragmentEditor.Status.UNKNOWN_ERROR) {
      res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, messages);
      return;
    }

    // Update the last modified date
    uri.setLastModified(new Date());

    // The deletion is committed before indexing, so the index reflects the removal.
    req.getTransaction().commitAndStart();
    PSML.indexFragmentAndTargetURIs(db, uri, editor, loc, req.getGroup(), previousModified, "Deleting");

    // return success response
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("fragment-delete");
    if (status == FragmentEditor.Status.NOTIFICATION_DELAYED) {
      xml.attribute("notification-email-delayed", "true");
    }
    if (status == FragmentEditor.Status.NOTIFICATION_FAILED) {
      xml.attribute("notification-email-failed", "true");
    }
    // The deleted fragment's content is read back afterwards; when it is empty, an empty
    // document-fragment element is returned.
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), req.getGroup().getName());
    resolver.setFragment(fragment);
    resolver.setFragmentInfo(true);
    String new_content;
    try (InputStream in = resolver.getContent(req.getDatabase())) {
      new_content = IOUtils.toString(in, StandardCharsets.UTF_8);
    } catch (URIException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document's content: " + ex.getMessage());
      return;
    }
    if (new_content == null || new_content.isEmpty()) {
      // If document content is empty, create an empty root node
      new_content = "<document-fragment/>";
    } else {
      // Removes the XML declaration so the content can be nested inside the fragment-delete
      // element.
      new_content = new_content.replaceAll("<\\?xml(.*?)\\>", "");
    }
    xml.writeXML(new_content);
    xml.closeElement();
  }


}
