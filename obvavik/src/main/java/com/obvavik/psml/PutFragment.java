package com.obvavik.psml;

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
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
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
 * Creates or re-writes the contents of a fragment on a document.
 *
 * <p>Access Requirements:<br>
 * - Group Access: View<br>
 * - Member Access: View<br>
 *
 * <p>URL Parameters:<br>
 * <em>Mandatory:</em><br>
 * - uri: The uriid of the document to edit.<br>
 * - groupid: The groupid of the document to edit.<br>
 * - fragment: the fragment ID of the fragment to create.<br>
 *
 * <p><em>Optional:</em><br>
 * - content: the content to write in the fragment if it does not have any content.<br>
 *            (otherwise the request body with the PSML)
 * - html: indicates whether the content has to be transformed to match the PSML specifications.<br>
 * - tidy: indicates whether the HTML has to be transformed. (ignored if html=false)<br>
 * - labels: A list of comma-separated labels to add to the edit.<br>
 * - note-labels: A list of comma-separated labels for the edit notification (note), requires note.<br>
 * - note: A note on the edit to notify people. Ignored if empty or not specified.<br>
 * - note-title: A title for the note. If not specified, a default title is used.<br>
 * - note-notify: Who to notify, defaults to 'silent'; 'minimal' is rejected as invalid.<br>
 * - notify-async: If true, notifications will be sent asyncronously.<br>
 * - lastmodified: last-modified date of the edit to be updated, if specified. ISO 8601 compliant.<br>
 *
 * <p><em>Output</em><br>
 *   &lt;fragment-creation&gt;<br>
 *   <br>
 *   With optional attributes:<br>
 *     - notification-email-delayed="true": if notification was delayed.<br>
 *     - notification-email-failed="true": if notification was not sent.<br>
 *     - unresolved-xrefs="true": if the editor reported messages.<br>
 *   <br>
 *   followed by the fragment content.<br>
 *   &lt;/fragment-creation&gt;<br>
 */
@Requires(uri=true, group=true, member=true, parameters={ "fragment" })
public final class PutFragment implements Generator, SingleCheck {

  // Both checks apply: the member check is built around the xlink check for this group and URI.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewMemberCheck(req.getMember(), new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    Database db = req.getDatabase();
    String fragment = req.getParameter(StandardParameters.fragment);
    String content = req.getParameter(StandardParameters.content);
    // The content parameter wins over the request body. The body is read only when the parameter
    // is absent, so an empty content parameter is kept as empty content.
    if (content == null) {
      content = req.getContent();
    }
    String contentType = "application/vnd.obvavik.psml+xml";
    boolean draft = req.getParameter(StandardParameters.draft, false);

    Member author = req.getMember();
    URI uri = req.getURI();
    // Read before the edit, because the last-modified date is overwritten with the current time
    // once the edit succeeds. Indexing receives this earlier value.
    Date previousModified = uri.getLastModified();
    FragmentEditor editor = new FragmentEditor(uri, fragment, author, req.getGroup());
    editor.setHTMLTransform(req.getParameter(StandardParameters.html, false), req.getParameter(StandardParameters.tidy, true));
    editor.setDraft(draft);

    String notesContent = req.getParameter(StandardParameters.note, "");
    // An empty note counts as no note.
    if (notesContent.isEmpty()) {
      notesContent = null;
    }
    String notesTitle = req.getParameter(StandardParameters.note_title, PSML.DEFAULT_EDIT_NOTE_TITLE);
    String nLabels = req.getParameter(StandardParameters.note_labels, "");
    // "a,b" gives {"a", "b"}. An empty value gives null rather than an empty array.
    String[] notesLabels = nLabels.isEmpty()? null : nLabels.split(",");
    String notify_param = req.getParameter(StandardParameters.note_notify, "silent");
    Notify notify = Notify.fromString(notify_param);
    // Rejected before the clash check and the edit, so a bad notify value changes nothing.
    if (notify == Notify.UNKNOWN || notify == Notify.MINIMAL) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The notify parameter is invlaid.");
      return;
    } else {
      editor.setNotes(notesContent, notesTitle, notesLabels, notify, req.getParameter(StandardParameters.notify_async, false));
    }

    // Check for editing clash before we let the fragment editor do its stuff
    Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);
    // On a clash the method returns without setting an error here. The response is left as
    // editClash leaves it.
    if (PSML.editClash(loc, req.getGroup(), req.getParameter(StandardParameters.lastmodified), db, res))
      return;

    String labs = req.getParameter(StandardParameters.labels);
    // Three cases. Absent gives null, empty gives an empty array, and otherwise the value is
    // split. As with String.split, trailing empty entries are dropped: "a,b," gives {"a", "b"}.
    String[] labels = labs == null? null : labs.isEmpty()? new String[0] : labs.split(",");

    // The last flag is false only for the fragment "default", compared case-insensitively.
    editor.edit(db, content, contentType, null, labels, !"default".equalsIgnoreCase(fragment));
    Status status = editor.getStatus();

    // Handle Status and set error as needed
    StringBuilder msg = new StringBuilder();
    for (String message : editor.getErrors()) {
      // Errors are joined by newlines. substring(1) drops the leading one, so "x" and "y" give
      // "x\ny".
      msg.append("\n").append(message);
    }
    String messages = msg.length() > 0 ? msg.substring(1) : "";

    // These four statuses stop before the date update and the commit. Any other status, including
    // NOTIFICATION_DELAYED and NOTIFICATION_FAILED, goes on to commit and output.
    if (status == Status.XREF_ERROR) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.XREF_PROCESSING_ERROR, messages);
      return;
    } else if (status == Status.VALIDATION_ERROR) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.VALIDATION_ERROR, messages);
      return;
    } else if (status == Status.NOT_MODIFIED) {
      // NOT_MODIFIED is reported as a server error, not as success.
      res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, "Not modified: " + messages);
      return;
    } else if (status == Status.UNKNOWN_ERROR) {
      res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, messages);
      return;
    }

    // Modify last modified date
    uri.setLastModified(new Date());

    // Committed before indexing and before the content is read back, so both see the edit.
    req.getTransaction().commitAndStart();

    // Index it (if needed)
    if (!draft) PSML.indexFragmentAndTargetURIs(db, uri, editor, loc, req.getGroup(), previousModified, "Editing");

    // Return status
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), req.getGroup().getName());
    resolver.setFragment(fragment);
    resolver.setFragmentInfo(true);
    resolver.setPSMLFormat(true);
    // Drafts are not indexed, so the author's draft content must be requested explicitly to be
    // returned.
    if (draft) {
      resolver.includeDraftContent(author.getId());
    }
    if (req.getParameter(StandardParameters.transclude, false)) {
      UserDetails userdetails = SecurityUtils.getUserDetails(req.getDatabase(), false, req.getMember().getId());
      resolver.setTransclude(userdetails);
      String publicationid = req.getParameter(StandardParameters.publicationid);
      if (publicationid != null) {
        // The position defaults to 1 and is narrowed from long to int.
        int position = (int) req.getParameter(StandardParameters.position, 1L);
        Publication publication = Publications.findValidURIPublication(req.getDatabase(), publicationid, false, uri);
        // A publication that is not found is ignored and the content is returned without it.
        if (publication != null)
          resolver.setPublication(publication, position, false);
      }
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

    // Remove XML declaration to be added inside pseder.error
    if (new_content != null && !new_content.isEmpty()) {
      // Removes the XML declaration so the content can be nested inside fragment-creation. The
      // pattern matches any processing instruction starting with "xml" that sits on one line.
      new_content = new_content.replaceAll("<\\?xml(.*?)\\>","");
    } else {
      // Null or empty content still yields a well-formed child element.
      new_content = "<document-fragment/>";
    }
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("fragment-creation");
    // Attributes must be written before the nested content.
    if (status == Status.NOTIFICATION_DELAYED) xml.attribute("notification-email-delayed", "true");
    if (status == Status.NOTIFICATION_FAILED)  xml.attribute("notification-email-failed", "true");
    // Set whenever the editor reported any message, even on a successful status.
    if (!messages.isEmpty()) xml.attribute("unresolved-xrefs", "true");
    xml.writeXML(new_content);
    xml.closeElement();
    return;
  }

}
