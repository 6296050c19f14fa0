/*
 * Creates a new fragment in a PSML document and answers with the stored fragment as XML. process
 * checks the parameters, then gets content either from the request or from a template filled in by
 * buildFragmentContent. computeFragment picks an unused id by scanning the URI's locators and,
 * through the FragmentIDsLoader SAX handler, the fragment ids in the file on disk. The new locator
 * is committed and placed into the structure XLink, then a FragmentEditor stores the content. On
 * any failure after the locator exists, the locator is deleted; on success the URI date is
 * updated, the work is committed and, unless it is a draft, indexed.
 */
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
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.uri.URIErrorID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.obvavik.psml.template.Template;
import org.obvavik.psml.template.TemplateException;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The CreateFragment generator, which creates a new fragment.
 *
 *  Requires uri, group and member.
 *
 */
@Requires(uri = true, group = true, member = true)
public final class CreateFragment implements Generator, SingleCheck {

  /**
   * Slf4j Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateFragment.class);

  /**
   * Request parameters with this prefix are passed to the template with the prefix stripped, so
   * "template.title=Intro" reaches the template as "title=Intro".
   */
  private static final String TEMPLATE_PARAMETER_PREFIX = "template.";

  /**
   * Get the PermissionCheck instance for this generator.
   *
   * @return The permission check instance.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The AddEditXLinksCheck on the group and URI is nested inside a ViewMemberCheck on the
    // requesting member, so both checks apply to one request.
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
    // Read in the parameters.
    String section = req.getParameter(StandardParameters.section);
    String beforefragment = req.getParameter(StandardParameters.beforefragment);
    String afterfragment = req.getParameter(StandardParameters.afterfragment);
    // At least one placement is required; when several are given, the error text further down
    // looks at them in the order section, afterfragment, beforefragment.
    if (section == null && beforefragment == null && afterfragment == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing parameter: one of 'section', 'beforefragment' or 'afterfragment' is required");
      return;
    }
    String fragmentprefix = req.getParameter(StandardParameters.fragmentprefix);
    String content = req.getParameter(StandardParameters.content);
    // The content type is fixed and is not read from the request; it is passed to the editor with
    // the content.
    String contentType = "application/vnd.obvavik.psml+xml";
    boolean draft = req.getParameter(StandardParameters.draft, false);
    String type = req.getParameter(StandardParameters.type);
    // When note_notify is absent, "silent" is parsed.
    String notify_param = req.getParameter(StandardParameters.note_notify, "silent");
    Notify notify = Notify.fromString(notify_param);

    // Precondition Fragment Creation - check parameters, check type and prepare content.
    if (notify == Notify.UNKNOWN || notify == Notify.MINIMAL) {
      // UNKNOWN (an unparsable value) and MINIMAL are both refused here, before anything is
      // written.
      res.setError(GeneratorStatus.BAD_REQUEST, "The notify parameter is invlaid.");
      return;
    }
    // Content may be omitted only when a type is given, because the type selects the template used
    // to build the content.
    if (content == null && type == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing parameter: one of 'content' or 'type' is required");
      return;
    }
    Member author = req.getMember();
    URI uri = req.getURI();
    Database db = req.getDatabase();
    // get the right content
    if (content == null || content.isEmpty()) {
      // An empty content string is treated like a missing one, so the template path also runs for
      // content="".
      Map<String, String> params = new HashMap<>();
      for (String pname : req.getParameters().keySet()) {
        if (pname.startsWith(TEMPLATE_PARAMETER_PREFIX)) {
          params.put(pname.substring(TEMPLATE_PARAMETER_PREFIX.length()), req.getParameter(pname));
        }
      }
      // A null result means buildFragmentContent has already set the error on the response.
      content = buildFragmentContent(uri, req.getGroup(), author, type, params, res);
      if (content == null) return;
    }

    // compute the new fragment's id based on whether there's a
    // prefix, and how many fragments there already are
    String fragment = computeFragment(fragmentprefix, uri, db, res);
    // A null id means computeFragment has already set the error, and no locator has been created
    // yet.
    if (fragment == null) return;

    // create and save a new locator
    Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);

    // commit the changes made thus far and get a new Transaction
    req.getTransaction().commitAndStart();

    // Add the fragment to the URI's structure XLink
    String[] fragDetails = {fragment, section, afterfragment, beforefragment};
    // The array order (id, section, after, before) is the order
    // Structure.addFragmentToStructureXLink receives them in.
    try {
      // A false result means no matching insertion point; the locator created and committed above
      // is deleted so it does not remain without a structure entry.
      if (!Structure.addFragmentToStructureXLink(fragDetails, uri, req.getGroup(), author, db)) {
        String msg;
        // The message names the first placement parameter that was given, checked in the same
        // order as the array above.
        if (section != null)
          msg = "there are no sections named " + section;
        else if (afterfragment != null)
          msg = "there are no fragments named " + afterfragment;
        else if (beforefragment != null)
          msg = "there are no fragments named " + beforefragment;
        else
          msg = "no valid point specified";
        res.setError(GeneratorStatus.BAD_REQUEST, "No valid location to add the new fragment: " + msg);

        // remove new locator from URI
        loc.delete(db);
        return;
      }
    } catch (FoundationException ex) {
      // Any FoundationException while changing the structure becomes a server error, and the
      // locator is removed just as for a bad location.
      LOGGER.error("Failed to update URI structure XLink", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to update URI's structure: " + ex.getMessage());
      // remove new locator from URI
      loc.delete(db);
      return;
    }

    // create the editor and set preferences
    FragmentEditor editor = new FragmentEditor(uri, fragment, author, req.getGroup());
    // Markdown and HTML input are off unless requested; tidy defaults to true and applies only
    // together with the html flag.
    editor.setMarkdown(req.getParameter(StandardParameters.markdown, false));
    editor.setHTMLTransform(req.getParameter(StandardParameters.html, false),
        req.getParameter(StandardParameters.tidy, true));
    editor.setDraft(draft);

    // Set note.
    String notesContent = req.getParameter(StandardParameters.note, "");
    // An empty note counts as no note, and the editor receives null.
    if (notesContent.isEmpty()) {
      notesContent = null;
    }
    String notesTitle = req.getParameter(StandardParameters.note_title, PSML.DEFAULT_EDIT_NOTE_TITLE);
    String nLabels = req.getParameter(StandardParameters.note_labels, "");
    // Note labels are split on commas without trimming, so "a,b" gives ["a","b"], while "a, b"
    // keeps the space in " b".
    String[] notesLabels = nLabels.isEmpty() ? null : nLabels.split(",");
    editor.setNotes(notesContent, notesTitle, notesLabels, notify,
      req.getParameter(StandardParameters.notify_async, false));

    // set the edit content
    String labs = req.getParameter(StandardParameters.labels);
    // Three cases are kept apart: no labels parameter gives null, an empty value gives an empty
    // array, and "x,y" gives ["x","y"].
    String[] labels = labs == null ? null : (labs.isEmpty() ? new String[0] : labs.split(","));
    editor.edit(db, content, contentType, type, labels, false);

    // collate error messages
    FragmentEditor.Status status = editor.getStatus();
    // Each error gets a leading newline and the first one is removed afterwards, so ["x","y"]
    // becomes "\nx\ny" and then "x\ny".
    StringBuilder msg = new StringBuilder();
    for (String message : editor.getErrors()) {
      msg.append("\n").append(message);
    }
    String messages = msg.length() > 0 ? msg.substring(1) : "";

    // return with appropriate error if fragment creation failed
    if (status == FragmentEditor.Status.XREF_ERROR) {
      // Reference and validation failures are client errors; every failure status deletes the new
      // locator before returning.
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.XREF_PROCESSING_ERROR, messages);
      // remove new locator from URI
      loc.delete(db);
      return;
    } else if (status == FragmentEditor.Status.VALIDATION_ERROR) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.VALIDATION_ERROR, messages);
      // remove new locator from URI
      loc.delete(db);
      return;
    } else if (status == FragmentEditor.Status.NOT_MODIFIED) {
      // NOT_MODIFIED counts as a failure here, since a freshly created fragment is expected to
      // change the document.
      res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, "Not modified: " + messages);
      // remove new locator from URI
      loc.delete(db);
      return;
    } else if (status == FragmentEditor.Status.UNKNOWN_ERROR) {
      res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, messages);
      // remove new locator from URI
      loc.delete(db);
      return;
    }

    // Update the last modified date
    uri.setLastModified(new Date());

    // The edit and the new date are committed before indexing, and a fresh transaction is started
    // for the rest of the request.
    req.getTransaction().commitAndStart();
    // Drafts are not indexed; null is passed as the previous modified date, unlike the delete
    // generator, which passes the old value.
    if (!draft) {
      PSML.indexFragmentAndTargetURIs(db, uri, editor, loc, req.getGroup(), null, "Creating");
    }

    // return success response
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("fragment-creation");
    // The two notification statuses fall through the failure checks above and only add a flag
    // attribute to the success element.
    if (status == FragmentEditor.Status.NOTIFICATION_DELAYED) {
      xml.attribute("notification-email-delayed", "true");
    }
    if (status == FragmentEditor.Status.NOTIFICATION_FAILED) {
      xml.attribute("notification-email-failed", "true");
    }
    // The resolver loads only the new fragment, with fragment info; for a draft it includes the
    // author's draft content, which otherwise would not be shown.
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), req.getGroup().getName());
    resolver.setFragment(fragment);
    resolver.setFragmentInfo(true);
    if (draft) {
      resolver.includeDraftContent(author.getId());
    }
    // Transclusion is optional and needs the member's user details for the resolver.
    if (req.getParameter(StandardParameters.transclude, false)) {
      UserDetails userdetails = SecurityUtils.getUserDetails(req.getDatabase(), false, req.getMember().getId());
      resolver.setTransclude(userdetails);
    }
    String new_content;
    // Only URIException is turned into an error response; an IOException while reading the stream
    // propagates out of process.
    try (InputStream in = resolver.getContent(req.getDatabase())) {
      new_content = IOUtils.toString(in, StandardCharsets.UTF_8);
    } catch (URIException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document's content: " + ex.getMessage());
      return;
    }
    // An empty result is replaced by an empty root element so that the response always has a child
    // element.
    if (new_content == null || new_content.isEmpty()) {
      // If document content is empty, create an empty root node
      new_content = "<document-fragment/>";
    } else {
      // The XML declaration is removed so the content can be nested inside fragment-creation; for
      // example '<?xml version="1.0"?><fragment/>' becomes '<fragment/>'.
      new_content = new_content.replaceAll("<\\?xml(.*?)\\>", "");
    }
    xml.writeXML(new_content);
    xml.closeElement();
  }

  /**
   * Finds the template from the group's owner directory, the URI's style config and the type, and
   * fills it in; returns null after setting the error when the template is missing (400) or cannot
   * be read or loaded (500).
   */
  private String buildFragmentContent(URI uri, Group group, Member author, String type, Map<String, String> params, GeneratorResponse res) {
    // precondition: find template
    Template template;
    try {
      template = PSML.findFragmentTemplate(group.getOwnerDirectory(), URIRule.getStyleConfig(uri), type);
      if (template == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Fail to load fragment template for " + type);
        return null;
      }
    } catch (IOException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Fail to read fragment template for " + type + ": " + ex.getMessage());
      return null;
    } catch (TemplateException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Fail to load fragment template for " + type + ": " + ex.getMessage());
      return null;
    }

    // precondition: calculate template parameters
    Map<String, String> processParams = new HashMap<>();
    // Request parameters go in first, so the ps.* values below overwrite any that have the same
    // key; "template.ps.title" is replaced by the URI's display title.
    processParams.putAll(params);
    processParams.put("ps.title", uri.getDisplayTitle());
    String[] fn = URIRule.getFilename(uri);
    // The filename is rebuilt from its two parts, so ["report","psml"] gives "report.psml".
    processParams.put("ps.filename", fn[0]+'.'+fn[1]);
    processParams.put("ps.description", uri.getDescription());
    processParams.put("ps.author", author.getFirstName()+" "+author.getSurname());
    // ps.docid is set only when the URI has a document ID, so templates see no value otherwise.
    if (uri.getDocID() != null)
      processParams.put("ps.docid", uri.getDocID());
    processParams.put("ps.group", group.getName());
    processParams.put("ps.path", uri.getDecodedPath());
    // One Date supplies all three values, so the date, date-time and time always describe the same
    // instant.
    Date today = new Date();
    processParams.put("ps.currentdate", ISO8601.format(today.getTime(), ISO8601.CALENDAR_DATE));
    processParams.put("ps.currentdatetime", ISO8601.format(today.getTime(), ISO8601.DATETIME));
    processParams.put("ps.currenttime", ISO8601.format(today.getTime(), ISO8601.TIME));

    // process the template to build the fragment
    StringWriter contentsWriter = new StringWriter();
    // The template writes through a PrintWriter into the StringWriter, whose text becomes the
    // fragment content.
    template.process(new PrintWriter(contentsWriter), processParams);
    return contentsWriter.toString();
  }

  /**
   * Returns the prefix followed by the smallest positive integer not already taken, or null after
   * setting an error. With prefix "p" and existing ids "p1", "p2" and "p4", it returns "p3"; with
   * no prefix and "1" and "2" taken, it returns "3". Ids are compared as text, so "01" does not
   * block "1".
   */
  private String computeFragment(String fragmentprefix, URI uri, Database db, GeneratorResponse res) {
    // collect the existing fragment IDs
    final List<String> existingFragments = new ArrayList<>();
    for (Locator loc : uri.getLocatorsCol()) {
      existingFragments.add(loc.getFragment());
    }
    // also collect the fragment IDs found in the original file
    File file = new File(URIRule.getRealPath(uri.getPath()));
    // The stream is closed by hand in finally; a close failure also sets an error and returns
    // null, even after a successful parse.
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      FragmentIDsLoader loader = new FragmentIDsLoader();
      // Ids from the file are added because they may have no locator yet; parse failures arrive
      // here as FoundationException.
      XMLHelpers.parse(in, loader);
      existingFragments.addAll(loader.fragmentIDs);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse original file to compute fragment ID", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to parse original file to compute fragment ID: " + ex.getMessage());
      return null;
    } catch (FileNotFoundException ex) {
      // A missing source file is a server error, since the URI has a locator but no readable file.
      LOGGER.error("Cannot find file {}", file.getAbsolutePath(), ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to locate original file to compute fragment ID: " + ex.getMessage());
      return null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ex) {
          LOGGER.error("Failed to close original file input stream", ex);
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to close original file input stream: " + ex.getMessage());
          return null;
        }
      }
    }

    // determine id of new fragment
    String prefix = fragmentprefix == null ? "" : fragmentprefix;
    // Numbering starts at 1 and rises until the candidate is unused, so gaps are filled before new
    // numbers are used.
    int index = 1;
    while (existingFragments.contains(prefix + index)) {
      index++;
    }

    // return name of new fragment
    return prefix + index;
  }

  /**
   * SAX handler that records the id attribute of each element PSMLContentUtils counts as a
   * fragment; computeFragment reads the list after parsing.
   */
  private static class FragmentIDsLoader extends DefaultHandler {

    /**
     * The id attribute.
     */
    private static final String ID_ATTRIBUTE = "id";

    /**
     * The list of fragment IDs, populated by {@link #startElement(String, String, String, Attributes)}.
     */
    private final List<String> fragmentIDs = new ArrayList<>();

    /**
     * Fragment elements are recognised by their local name only; other elements are ignored.
     */
    @Override
    public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
      // Fragment?
      if (PSMLContentUtils.isFragmentElement(lName)) {
        // A fragment element without an id is skipped, so it does not block any number.
        String id = atts.getValue(ID_ATTRIBUTE);
        if (id != null)
          fragmentIDs.add(id);
      }
    }
  }
}
