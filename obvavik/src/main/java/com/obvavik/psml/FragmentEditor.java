/*
 * Applies an author's edit to, or deletion of, one fragment of a stored document, and records each
 * version as an edit XLink attached to the fragment's locator. A caller constructs the editor,
 * sets options (HTML or Markdown conversion, draft, shared, notes), then calls edit or delete.
 * Both calls first resolve which groups own and edit the document. They then convert and validate
 * the content, snapshot the existing fragment as an original edit when needed, run cross-reference
 * mediation for final PSML, and write the new edit through createEdit. Most outcomes are reported
 * through getStatus, getErrors and getCreatedEdit instead of exceptions. The compiled HTML-to-PSML
 * stylesheet is held in a static field shared by every instance.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.document.PSMLContentResolver;
import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkChanges;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.WrappingReader;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.validation.Validators;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.obvavik.psml.md.BlockParser;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.schematron.SchematronException;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.tidy.Tidy;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This sets up the data for the fragment editor
 */
public final class FragmentEditor {

  /**
   * logger
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(FragmentEditor.class);

  /**
   * Stylesheet used to convert HTML to PSML.
   */
  private static Templates theHTMLToPSMLTemplates = null;

  /**
   * The URI of the document this fragment belongs to
   */
  private final URI uri;

  /**
   * The fragment ID
   */
  private final String fragment;

  /**
   * The group from which the edit was requested
   */
  private final Group group;

  /**
   * Possible status of the request
   */
  public enum Status {
    /** Content haven't yet been updated  */
    NOT_MODIFIED,
    /** Error due to validation  */
    VALIDATION_ERROR,
    /** Error due to XREF  */
    XREF_ERROR,
    /** Error due to unknown reason (exception)  */
    UNKNOWN_ERROR,
    /** Notification failed (email error)  */
    NOTIFICATION_FAILED,
    /** Notification delayed  */
    NOTIFICATION_DELAYED,
    /** Successfuly updated  */
    OK;
  }

  /**
   * The list of groups the document belongs to (uriid link to)
   */
  private Collection<Group> uriGroups = null;

  /**
   * The list of groups of this document under edit
   */
  private Collection<Group> editGroups = null;

  /**
   * The author who triggered this edit
   */
  private final Member author;

  /**
   * Whether to treat input as HTML
   */
  private boolean html = false;

  /**
   * Whether to treat input as Markdown
   */
  private boolean markdown = false;

  /**
   * Whether to tidy HTML
   */
  private boolean tidy = true;

  /**
   * Notes about the edit
   */
  private String notesContent = null;

  /**
   * Notes about the edit(title)
   */
  private String notesTitle = null;

  /**
   * Notes about the edit(labels)
   */
  private String[] notesLabels = null;

  /**
   * Draft
   */
  private boolean draft = false;

  /**
   * Shared
   */
  private boolean shared = false;

  /**
   * Notify level
   */
  private Notify notesNotify = null;

  /**
   * Whether notifications are asynchronous
   */
  private boolean notesAsync = false;

  /**
   * The edits to groups and labels to notify
   */
  private XLinkChanges xlinkChange = null;

  /**
   * The edit XLink created or updated by the last edit, null if none
   */
  private XLink createdEdit = null;

  /**
   * Status code
   */
  private Status status = Status.NOT_MODIFIED;

  /**
   * Errors
   */
  private Collection<String> errors = new ArrayList<>();

  /**
   * Initialises a fragment editor
   */
  public FragmentEditor(URI uri, String fragment, Member author, Group group) {
    this.uri = uri;
    this.fragment = fragment;
    this.author = author;
    this.group = group;
  }

  /**
   * @return stylesheet for doing the HTML to PSML mapping.
   */
  private static Templates createTemplates() throws IOException {
    // Loads html-to-psml.xsl from this class's package folder on the classpath, which gives
    // /com/obvavik/psml/html-to-psml.xsl for this package. It compiles the stylesheet only while
    // the static field is null and returns the cached Templates on every later call.
    if (theHTMLToPSMLTemplates == null) {
      try {
        theHTMLToPSMLTemplates = TransformerFactory.newInstance().newTemplates(
                new StreamSource(FragmentEditor.class.getResourceAsStream(
                        "/"+FragmentEditor.class.getPackage().getName().replace('.', '/')+"/html-to-psml.xsl")));
      } catch (TransformerConfigurationException e) {
        // Configuration problems are rethrown as IOException, so handleHTML can report every
        // stylesheet loading failure through its single IOException branch.
        throw new IOException("Failed to load HTML to PSML stylesheet: "+e.getMessageAndLocation(), e);
      } catch (TransformerFactoryConfigurationError e) {
        throw new IOException("Failed to load HTML to PSML stylesheet", e);
      }
    }
    return theHTMLToPSMLTemplates;
  }

  /**
   * Set HTML transformation parameters
   */
  public void setHTMLTransform(boolean isHtml, boolean useTidy) {
    // The HTML flag is only consulted when Markdown is off, because edit tests markdown first;
    // useTidy only matters when isHtml is true.
    html = isHtml;
    tidy = useTidy;
  }

  /**
   * Set Markdown transformation
   */
  public void setMarkdown(boolean isMarkdown) {
    // When both this and the HTML flag are set, edit converts the input as Markdown and ignores
    // the HTML setting.
    markdown = isMarkdown;
  }

  /**
   * Set shared (uri property)
   */
  public void setShared(boolean isShared) {
    // Shared affects several steps: loadGroups makes every URI group an edit group, mediation uses
    // the shared-fragment path, createEdit supersedes old edits across all groups, and titles get
    // a "Share " prefix.
    shared = isShared;
  }

  /**
   * Set draft
   */
  public void setDraft(boolean isDraft) {
    // A draft edit is stored with status Documentation-Draft. It skips cross-reference mediation,
    // does not mark older edits as old, and does not process notifications.
    draft = isDraft;
  }

  /**
   * Notes and labels
   */
  public void setNotes(String content, String title, String[] labels, Notify notify,
          boolean async) {
    // A note is only created or kept when content or labels is non-null. notify is the level used
    // for the note's change record, and async is passed to the XLinkChanges built by edit and
    // delete.
    notesContent = content;
    notesTitle = title;
    notesLabels = labels;
    notesNotify = notify;
    notesAsync = async;
  }

  /**
   * The edit XLink created or updated by the last edit, null if none
   */
  public XLink getCreatedEdit() {
    return createdEdit;
  }

  /**
   * Status
   */
  public Status getStatus() {
    return status;
  }

  /**
   * Get editgroups
   */
  public Collection<Group> getEditGroups() {
    // Stays null until loadGroups has run inside edit or delete.
    return editGroups;
  }

  /**
   * Get uriGroups
   */
  public Collection<Group> getURIGroups() {
    return uriGroups;
  }

  /**
   * Errors
   */
  public Collection<String> getErrors() {
    return errors;
  }

  /**
   * Performs edit
   */
  public void edit(Database db, String origContent, String contentType, String fragmentType,
          String[] labels, boolean createOriginal) throws DatabaseException, IOException {

    // loadGroups may already set UNKNOWN_ERROR for mismatched group settings. Any status other
    // than NOT_MODIFIED stops here, including OK from an earlier call, so a second edit on the
    // same instance returns without doing anything.
    loadGroups(db);
    if (status != Status.NOT_MODIFIED)
      return;

    String content = origContent;

    // A null result means the conversion failed and its message was already added to errors.
    if (markdown) {
      content = markdownToPSML(content);
      if (content == null) {
        status = Status.UNKNOWN_ERROR;
        return;
      }

    } else if (html) {
      // convert HTML to PSML
      content = handleHTML(content);
      if (content == null) {
        status = Status.UNKNOWN_ERROR;
        return;
      }

    }

    final StringWriter newcontent = new StringWriter();
    // IncomingContentHandler re-serialises the incoming markup into newcontent. The checks that
    // follow read its results through isMetadata, getLoadedMediaType, getLoadedFragType and
    // getRootElement.
    IncomingContentHandler handler = new IncomingContentHandler(newcontent, fragment, fragmentType);
    try {
      // The content is parsed from its UTF-8 bytes. A parse failure is thrown to the caller as an
      // IOException rather than recorded as a status.
      XMLHelpers.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), handler);

    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse incoming content", ex);
      throw new IOException("Failed to parse incoming content: "+ex.getMessage(), ex);

    }

    content = newcontent.toString().trim();

    // The default fragment must carry metadata and every other fragment must not. For example,
    // metadata sent for fragment "intro", or ordinary content sent for "default", both end with
    // VALIDATION_ERROR.
    if ((handler.isMetadata() && !"default".equals(fragment))
            || (!handler.isMetadata() && "default".equals(fragment))) {
      status = Status.VALIDATION_ERROR;
      errors.add("Only metadata properties can be on default fragment.");
      return;
    }

    // A media type or fragment type declared inside the content takes precedence over the value
    // passed by the caller.
    String mediatype = handler.getLoadedMediaType() == null ? contentType : handler.getLoadedMediaType();
    String fragtype = handler.getLoadedFragType() == null ? fragmentType : handler.getLoadedFragType();
    if (!"application/vnd.obvavik.psml+xml".equals(mediatype)) {
      // only validate if this an xml mediatype
      if (RuleUtils.isXMLMediaType(mediatype)) {
        // XML media content is wrapped in a media-fragment element so it can be validated as PSML.
        // For fragment "f1" with mediatype "application/xml" and no type, this builds
        // <media-fragment id='f1' mediatype='application/xml'>content</media-fragment>. Non-XML
        // media types skip validation entirely.
        String tovalidate = "<media-fragment id='"+fragment+'\'';
        if (fragtype != null)
          tovalidate += (" type='"+fragtype+'\'');
        if (mediatype != null)
          tovalidate += (" mediatype='"+mediatype+'\'');

        tovalidate += ('>'+content+"</media-fragment>");
        if (!validate(tovalidate))
          return;
      }

    } else {
      String root = handler.getRootElement();
      // PSML content must use one of the fragment root elements. A bare properties root is
      // accepted only on the default fragment.
      if (!"fragment".equals(root)
              && !"xref-fragment".equals(root)
              && !"properties-fragment".equals(root)
              && !("properties".equals(root) && "default".equals(fragment))) {
        status = Status.VALIDATION_ERROR;
        errors.add(
                "Root element must be one of <fragment>, <xref-fragment>, <properties-fragment>, "
                        + "<media-fragment mediatype=\"x\"> or <properties> (for default fragment)");
        return;
      }

      if (!validate(content))
        return;

    }

    // This one timestamp dates both the mediation and the new edit; the original snapshot uses the
    // URI's creation date instead.
    final Date creationDate = new Date();

    // When requested, the fragment's current content is stored as an original edit before the
    // first edit is made. ensureOriginalEdit does nothing once a documentation edit exists.
    if (createOriginal) {
      try {
        ensureOriginalEdit(uri.getDateCreated(), db);

      } catch (FoundationException ex) {
        status = Status.UNKNOWN_ERROR;
        errors.add("Failed to load fragment's original content: "+ex.getMessage());
        return;

      }
    }

    // initialise in case required
    xlinkChange = new XLinkChanges(uri, notesAsync);

    // The same locator is passed to mediation and to createEdit, which supersedes old edits and
    // looks up drafts through it.
    Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);

    // Only final PSML edits go through XRefMediator. Edit creation is turned off there because
    // createEdit writes the edit itself. Mediator errors are copied into errors but the edit still
    // proceeds; only an XRefException stops it with XREF_ERROR. The mediator may also return
    // rewritten content, which replaces what is stored.
    if (!draft && "application/vnd.obvavik.psml+xml".equals(mediatype)) {
      XRefMediator mediator = new XRefMediator(group, uri, author, xlinkChange, creationDate, db);
      mediator.setCreateEdit(false);
      mediator.setFailOnFirstError(true);
      try {
        if (shared)
          mediator.mediateSharedFragment(new ByteArrayInputStream(
                  content.getBytes(StandardCharsets.UTF_8)), loc, uriGroups);
        else
          mediator.mediateFragment(
                  new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), loc);

        if (!mediator.getErrors().isEmpty()) {
          errors.addAll(mediator.getErrors());

        }
        String updatedcontent = mediator.getNewFragmentContent();

        if (updatedcontent != null) {
          // replace content
          content = updatedcontent;

        }
      } catch (XRefException e) {
        errors.add(e.getMessage());
        status = Status.XREF_ERROR;
        return;

      }
    }

    // Accepted content is stored with content role Documentation, using the resolved media type
    // and fragment type.
    createEdit("Documentation", content, mediatype, fragtype, labels, loc, creationDate, db);
  }

  /**
   * Performs delete
   */
  public void delete(Database db) throws DatabaseException, IOException {

    // This has the same guard as edit, so a failed group check or an earlier completed call stops
    // the delete.
    loadGroups(db);
    if (status != Status.NOT_MODIFIED)
      return;

    final Date creationDate = new Date();

    try {
      // Unlike edit, delete always snapshots the current content as an original edit when no
      // documentation edit exists yet, so the removed content is kept as a version.
      ensureOriginalEdit(uri.getDateCreated(), db);

    } catch (FoundationException ex) {
      status = Status.UNKNOWN_ERROR;
      errors.add("Failed to load fragment's original content: "+ex.getMessage());
      return;

    }

    // initialise in case required
    xlinkChange = new XLinkChanges(uri, notesAsync);

    Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);

    XRefMediator mediator = new XRefMediator(group, uri, author, xlinkChange, creationDate, db);
    mediator.setCreateEdit(false);
    mediator.setFailOnFirstError(true);
    try {
      // An empty fragment element is mediated in place of the current content, using the same
      // shared or unshared path as edit.
      final String content = "<fragment />";
      if (shared)
        mediator.mediateSharedFragment(new ByteArrayInputStream(
                content.getBytes(StandardCharsets.UTF_8)), loc, uriGroups);

      else
        mediator.mediateFragment(
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), loc);

      // Unlike edit, any error collected by the mediator aborts the delete with XREF_ERROR before
      // an edit is written.
      if (!mediator.getErrors().isEmpty()) {
        errors.addAll(mediator.getErrors());
        status = Status.XREF_ERROR;
        return;
      }

    } catch (XRefException e) {
      errors.add(e.getMessage());
      status = Status.XREF_ERROR;
      return;

    }

    // The deletion is recorded as a plain-text edit with role Documentation-Hidden, no fragment
    // type and no labels.
    createEdit("Documentation-Hidden", "Content Deleted", "text/plain", null, null, loc,
            creationDate, db);
  }

  /**
   * Creates a new edits for the fragment.
   */
  private void createEdit(final String role, final String content, final String contentType,
          final String fragmentType, final String[] labels, final Locator loc,
          final Date creationDate, final Database db) throws DatabaseException {

    // For a final edit, every edit on this locator with a documentation role that is neither draft
    // nor old is marked Documentation-Old, which leaves the new edit as the only current one. When
    // shared, this spans every group; otherwise it is limited to the requesting group's id.
    if (!draft) {
      // remove old edits from status if we are updating or creating final editing
      Iterator<LocatorForXLink> nonOldLinks = null;
      if (shared)
        // take content roles into account
        nonOldLinks = loc.getXLinksForLocator(Predicates.predicateLocatorForXLinkByContentrolesAndNotStatuses(
                db, new String[] {"Documentation", "Documentation-Original", "Documentation-Hidden",
                        "Documentation-Deleted"},
                new String[] {"Documentation-Draft", "Documentation-Old"}));
      else
        nonOldLinks = loc.getXLinksForLocator(Predicates.predicateLocatorForXLinkByGroupContentrolesAndNotStatuses(
                db, group.getId(), new String[] {"Documentation", "Documentation-Original",
                        "Documentation-Hidden", "Documentation-Deleted"},
                new String[] {"Documentation-Draft", "Documentation-Old"}));

      while (nonOldLinks.hasNext()) {
        LocatorForXLink lfxl = nonOldLinks.next();
        XLink xl = lfxl.getXLink();
        xl.setStatus("Documentation-Old");
      }
    }

    // Final edits get a null status, which distinguishes them from drafts and from edits marked
    // Documentation-Old.
    final String theStatus = (draft ? "Documentation-Draft" : null);

    // look for existing draft
    Iterator<XLink> xltemps = DatabaseQuery.getXLinksByDraftGroupLocatorMember(db, group.getId(),
            loc.getId(), author.getId(), true);
    // Only the first draft returned for this group, locator and author is considered.
    XLink xltemp = xltemps.hasNext() ? xltemps.next() : null;

    // adding of modifying the edit
    if (xltemp != null && "Documentation-Draft".equals(xltemp.getStatus()) && draft) {
      // When an in-progress draft is saved again as a draft, that same XLink and its note are
      // updated in place and no notifications are processed.
      updateEditXLink(xltemp, "Document Change", role, theStatus, editGroups, labels, content,
              contentType, creationDate, db);
      createdEdit = xltemp;
      status = Status.OK;
      return;
    } else {

      // In every other case, for example a draft being finalised, the found XLink is deleted
      // rather than promoted, and a new XLink is created for the edit below.
      if (xltemp != null)
        // remove archived draft - only 1 can be in progress
        XLinkRule.deleteXLink(db, xltemp);
    }

    // adding new edit
    XLink xl = createEditXLink("Document Change", role, theStatus, editGroups, labels, content,
            contentType, creationDate, db);
    createdEdit = xl;
    // The fragment type is recorded on the new edit; it may be null, as in delete.
    PSMLContentUtils.setFragmentType(xl, fragmentType);
    // potentially notify
    xlinkChange.addXLinkChange(xl, "added", Notify.SILENT);

    // link note if one was created
    final XLink notesXl = createNotes(editGroups, db);
    // The note is linked as a reply to the edit and notified at the caller's chosen level, while
    // the edit itself is registered as SILENT.
    if (notesXl != null) {
      xl.addReplies(notesXl);
      // potentially notify
      xlinkChange.addXLinkChange(notesXl, "added", notesNotify);
    }

    // Drafts never reach notification processing and go straight to OK.
    if (!draft) {
      try {
        // send emails
        xlinkChange.process(db);
        // A result other than SUCCESS becomes UNKNOWN_ERROR, with a fallback message when none is
        // given. A success that still carries a message is reported as NOTIFICATION_DELAYED. The
        // edit has already been stored in both cases.
        if (xlinkChange.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
          status = Status.UNKNOWN_ERROR;
          errors.add(RuleUtils.defaultValue(xlinkChange.getStatusMessage(), "An error occured"));
          return;

        } else if (xlinkChange.getStatusMessage() != null) {
          status = Status.NOTIFICATION_DELAYED;
          errors.add(xlinkChange.getStatusMessage());
          return;

        }

      } catch (EmailException ex) {
        // Email and database failures during notification leave the stored edit in place but
        // report NOTIFICATION_FAILED.
        status = Status.NOTIFICATION_FAILED;
        errors.add("An email error occured: "+ex.getMessage());
        return;

      } catch (DatabaseException ex) {
        status = Status.NOTIFICATION_FAILED;
        errors.add("A database error occured: "+ex.getMessage());
        return;
      }
    }

    status = Status.OK;
  }

  /**
   * Create a new edit xlink
   */
  private XLink createEditXLink(final String title, final String role, final String astatus,
          final Collection<Group> grpc, final String[] labels, final String content,
          final String contentType, final Date date, final Database db) throws DatabaseException {
    // Builds an accepted, non-moderator-only XLink owned by the author, with a single Content. For
    // a shared edit with title "Document Change", the stored title is "Share Document Change". A
    // null date falls back to the current time.
    XLink xl = XLink.create(db);
    xl.setContentRole(role);
    xl.setAccepted(true);
    xl.setModeratorOnly(false);
    xl.setContentTitle((shared ? "Share " : "")+title);
    xl.setMember(author);
    xl.setDate(date == null ? new Date() : date);
    Labels.setLabels(xl, labels);
    xl.setStatus(astatus);
    XLinkRule.addGroups(db, xl, grpc);

    Content cont = Content.create(db);
    cont.setType(contentType);
    cont.setData(content);
    xl.addContents(cont);

    // replaces existing xl
    xl = xl.insert(db);

    // The XLink is attached to the URI and fragment only after insert, using the instance that
    // insert returned.
    XLinkRule.addXLink(db, xl, uri, fragment, null);

    return xl;
  }

  /**
   * Update an existing edit xlink
   */
  public void updateEditXLink(final XLink xl, final String title, final String role,
          final String theStatus, final Collection<Group> grpc, final String[] labels,
          final String content, final String contentType, final Date date, Database db)
                  throws DatabaseException {

    // A draft is reused by overwriting its role, title, date, labels, status and groups. Its
    // member and accepted flag are left as they were.
    xl.setContentRole(role);
    xl.setContentTitle((shared ? "Share " : "")+title);
    xl.setDate(date == null ? new Date() : date);
    Labels.setLabels(xl, labels);
    xl.setStatus(theStatus);

    // modifyGroups is used here, where createEditXLink uses addGroups, because this XLink already
    // has groups assigned.
    XLinkRule.modifyGroups(db, xl, grpc);

    // should only have 1
    Content cont;
    Content currentContent = null;

    final Iterator<Content> conts = xl.getContents();
    // Only the first Content is updated; one is created when the XLink has none. Any further
    // contents are left untouched.
    if (conts.hasNext())
      currentContent = conts.next();
    else {
      currentContent = Content.create(db);
      xl.addContents(currentContent);
    }
    cont = currentContent;

    cont.setData(content);
    cont.setType(contentType);

    // if a reference to new note found and one existing, replace
    // if no new notes but exist, delete
    // if new notes and none exist, make new reference
    // if no notes and none exist, nothing happens

    final Iterator<XLink> noteIter = xl.getReplies();
    // Whether a note is wanted depends on the editor's note settings, not on the method's
    // arguments. Only the first reply is treated as the note.
    final boolean noteRequired = notesContent != null || notesLabels != null;
    if (noteIter.hasNext() && !noteRequired)
      // remove note if found
      XLinkRule.deleteXLink(db, noteIter.next());

    else if (noteIter.hasNext()) {
      // update existing note
      XLink note = noteIter.next();
      // An existing note is rewritten from the editor's note settings and moved to the groups
      // passed in. Its first content is replaced, or created when missing.
      note.setContentRole("Documentation-Note");
      note.setContentTitle(notesTitle == null ? PSML.DEFAULT_EDIT_NOTE_TITLE : notesTitle);
      note.setDate(date == null ? new Date() : date);
      Labels.setLabels(note, notesLabels);
      XLinkRule.modifyGroups(db, note, grpc);

      // update notes
      Content noteContent = null;
      Content nc;
      final Iterator<Content> nconts = note.getContents();
      if (nconts.hasNext())
        noteContent = nconts.next();
      else {
        noteContent = Content.create(db);
        note.addContents(noteContent);
      }
      nc = noteContent;
      nc.setType("text/plain");
      nc.setData(notesContent);

    } else {
      // create notes
      XLink note = createNotes(editGroups, db);
      // A new note is built with the editGroups field rather than the grpc argument; the branch
      // above uses grpc.
      if (note != null)
        xl.addReplies(note);
    }
  }

  /**
   * Load uri groups and edit groups
   */
  private void loadGroups(Database db) throws DatabaseException {
    // Groups are resolved only once per instance; later calls keep the first result because
    // uriGroups is then non-null.
    if (uriGroups == null) {
      // don't allow ext to create. they can only update if created by local sites
      if (URIs.isExternal(uri)) {
        // For an external URI, the requesting group is the only owner and the only edit group, and
        // shared-edit settings are not consulted.
        uriGroups = Collections.singletonList(group);
        editGroups = uriGroups;
        return;
      }

      // Normally would only have one group, but allow several for safety
      Collection<Group> grpc = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      // The public group is removed, so it never receives edits or notes.
      uriGroups = GroupRule.removePublicGroup(grpc);

      Group def = URIRule.getDefaultGroupForURI(uri);

      // Check that if in multigroup, all groups are the same edit share property
      if (def == null && uriGroups.size() > 1) {
        // With no default group and several owners, every group's shareDocumentEdits value must
        // match, and an unreadable value counts as "false". For example, groups set to "true" and
        // "false" give UNKNOWN_ERROR. The loop still finishes, and edit or delete then stop on
        // that status.
        String prop = null;
        for (Group gp : uriGroups) {
          String thisProp;
          try {
            thisProp = GroupProperties.get(db, gp).getProperty("shareDocumentEdits");
          } catch (IOException ex) {
            LOGGER.warn("Unable to get group property for group {}", gp.getName(), ex);
            thisProp = "false";
          }

          if (prop != null && !prop.equals(thisProp)) {
            status = Status.UNKNOWN_ERROR;
            errors
                    .add("Cannot edit a document with no owner that is "
                            + "shared between groups with different \"share edits\" settings.");
          }

          prop = thisProp;
        }
      }

      // A shared edit goes to all owning groups, whatever the share setting says.
      if (shared) {
        editGroups = uriGroups;
        return;
      }

      // The setting is read from the default group when one exists, otherwise from the requesting
      // group. A read failure counts as "false".
      String prop;
      try {
        if (def != null)
          prop = GroupProperties.get(db, def).getProperty("shareDocumentEdits");
        else
          prop = GroupProperties.get(db, group).getProperty("shareDocumentEdits");
      } catch (final IOException e) {
        LOGGER.warn("Unable to get group property for group {}", def != null ? def.getName() : group.getName(), e);
        prop = "false";
      }

      // Only the exact string "false" limits edits to the requesting group. Any other value, null
      // included, shares the edit with all owning groups.
      if ("false".equals(prop))
        editGroups = Collections.singleton(group);
      else
        editGroups = uriGroups;

      if (LOGGER.isDebugEnabled()) {
        Collection<String> groups = Groups.getGroupNames(editGroups);
        LOGGER.debug("URIID: {}, shareEdits: {}, def: {}, group: {}, editGroups: {}",
                uri.getId(), prop, def, group, groups);
      }
    }
  }

  /**
   * Creates an original edit from the current fragment content if no edit exists yet
   * for this uri and fragment.
   *
   * @param creationDate
   */
  private void ensureOriginalEdit(final Date creationDate, Database db)
          throws FoundationException, DatabaseException {

    Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);

    // get latest document content in its raw form
    Iterator<LocatorForXLink> links = loc
            .getXLinksForLocator(Predicates.predicateLocatorForXLinkByContentrolesDescending(db,
                    new String[] {"Documentation", "Documentation-Original",}));

    // A snapshot is only made when the locator has no Documentation or Documentation-Original edit
    // in any group, since the query applies no group filter.
    if (!links.hasNext()) {
      // need to create an original by copying current fragment

      // read current content as original document
      PSMLContentResolver resolver = new PSMLContentResolver(db, uri, group.getName());
      resolver.setFragment(fragment, null, true);
      OriginalFragmentParser parser = new OriginalFragmentParser();
      // The resolved fragment is parsed with OriginalFragmentParser, which collects the copied
      // fragment markup, its labels, its notes and any media-fragment types.
      XMLHelpers.parse(resolver.getContent(), parser);

      String oldContent = parser.content.toString();
      // Content without a media-fragment wrapper is treated as PSML.
      String oldMediaType =
              parser.mediaType != null ? parser.mediaType : "application/vnd.obvavik.psml+xml";

      // An empty fragment becomes a placeholder. For fragment "2", this gives <fragment id="2" />.
      if (oldContent == null || oldContent.length() == 0) {
        oldContent = "<fragment id=\""+fragment+"\" />";

      } else {
        // ensure the parser hasn't added xml tag
        oldContent = oldContent.replaceAll("<\\?xml(.*?)\\>", "");
      }

      // create version
      XLink xl = createEditXLink("Document Original", "Documentation-Original", "Documentation-Old",
              uriGroups, parser.fragmentLabels, oldContent, oldMediaType, creationDate, db);
      // The snapshot is stored with role Documentation-Original and status Documentation-Old,
      // under all owning groups, carrying the fragment's labels and type.
      PSMLContentUtils.setFragmentType(xl, parser.fragType);

      // create notes
      for (String[] note : parser.notes) {

        // Each parsed note, held as title, content and labels, becomes a Documentation-Note reply
        // by the current author, in the requesting group only. Labels are split on commas, and a
        // null note content leaves the data unset.
        XLink notes = XLink.create(db);
        notes.setContentRole("Documentation-Note");
        notes.setContentTitle(note[0] == null ? PSML.DEFAULT_EDIT_NOTE_TITLE : note[0]);
        notes.setAccepted(true);
        notes.setModeratorOnly(false);
        notes.setMember(author);
        notes.setDate(creationDate);
        XLinkRule.addGroups(db, notes, Collections.singleton(group));
        if (!Strings.isEmpty(note[2]))
          Labels.setLabels(notes, note[2].split(","));

        Content cont = Content.create(db);
        cont.setType("text/plain");
        if (note[1] != null)
          cont.setData(note[1]);

        notes.addContents(cont);
        notes = notes.insert(db);

        xl.addReplies(notes);
      }

    }
  }

  private XLink createNotes(final Collection<Group> groups, final Database db)
          throws DatabaseException {
    // A note is created and inserted only when content or labels were set through setNotes;
    // otherwise this returns null. The note is dated with the current time, not with the edit's
    // creation date.
    XLink notes = null;

    if (notesContent != null || notesLabels != null) {

      notes = XLink.create(db);
      notes.setContentRole("Documentation-Note");
      notes.setContentTitle(notesTitle == null ? PSML.DEFAULT_EDIT_NOTE_TITLE : notesTitle);
      notes.setAccepted(true);
      notes.setModeratorOnly(false);
      notes.setMember(author);
      notes.setDate(new Date());
      XLinkRule.addGroups(db, notes, groups);
      Labels.setLabels(notes, notesLabels);

      Content cont = Content.create(db);
      cont.setType("text/plain");
      if (notesContent != null)
        cont.setData(notesContent);
      notes.addContents(cont);

      notes = notes.insert(db);
    }

    return notes;

  }

  /**
   * Validates a PSML fragment using the Schematron and Schema available at
   * /com/obvavik/load/psml-portable
   *
   * @param content The PSML fragment to be validated.
   *
   * @return true iff the fragment is valid according to the Schematron and Schema.
   */
  private boolean validate(final String content) {
    // Null or empty content is reported as valid without running either check.
    if (content != null && !content.isEmpty()) {

      boolean hasError = false;

      // The Schematron rules come from the classpath and are read through WrappingReader together
      // with the generated PSML schematron variables before compilation.
      InputStream schematronStream =
              FragmentEditor.class.getResourceAsStream("/com/obvavik/load/psml-portable.sch");
      Reader orig = new InputStreamReader(schematronStream, StandardCharsets.UTF_8);
      try {
        Reader dynamic =
                new WrappingReader(orig, Validators.generatePSMLSchematronVariables(), null);
        // A non-empty returned string holds the failure messages and is added to errors as is.
        String err = XMLHelpers.validateXmlFileWithSchematron(content, new StreamSource(dynamic));
        if (err != null && !err.isEmpty()) {
          hasError = true;
          errors.add(err);
        }
      } catch (IOException ex) {
        hasError = true;
        errors.add("Failed to read XML: "+ex.getMessage());
      } catch (final SchematronException ex) {
        hasError = true;
        errors.add("Failed to validate XML with schematron: "+ex.getMessage());
      } finally {
        // The underlying reader is closed whether or not the Schematron step succeeded.
        try {
          orig.close();
        } catch (IOException ex) {
          LOGGER.warn("Unable to close schematron reader", ex);
        }
      }

      // Schema validation runs even when the Schematron step failed, so messages from both checks
      // are collected.
      try {
        String err = XMLHelpers.validateXmlFileWithSchema(content,
                "ps://com/obvavik/load/psml-portable.xsd", null);
        if (err != null && !err.isEmpty()) {
          hasError = true;
          errors.add(err);
        }
      } catch (final SAXException e) {
        hasError = true;
        errors.add("Failed to validate XML with schema: "+e.getMessage());
      } catch (IOException e) {
        hasError = true;
        errors.add("Failed to read XML: "+e.getMessage());
      }

      // The status is changed only on failure; valid content leaves it as NOT_MODIFIED.
      if (hasError)
        status = Status.VALIDATION_ERROR;

      return !hasError;

    } else
      return true;
  }

  /**
   * Convert HTML to PSML.
   *
   * @return the PSML or null if there was an error.
   */
  private String handleHTML(String content) {

    LOGGER.debug("HTML (Received):{}", content);

    Source source = null;

    // With tidy on, the HTML is first turned into XHTML. Without it, the input must already be
    // well-formed XML, and it is read by a SAX reader with external general and parameter entities
    // turned off.
    if (tidy) {
      final String xhtml = doTidy(content);
      source = new StreamSource(new StringReader(xhtml));

      if (LOGGER.isDebugEnabled())
        LOGGER.debug("HTML (Tidied):{}", xhtml);

    } else {
      try {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        source = new SAXSource(reader, new InputSource(new StringReader(content)));
      } catch (SAXException ex) {
        errors.add("Failed to create HTML reader for XSLT transformation: "+ex.getMessage());
        return null;
      }
    }

    // e.g. uri path is 'report/2002/22/03/0p3i97a26.xml'
    String uriFolder = URIRule.getURIString(uri);

    // need folder
    int slashIndex = uriFolder.lastIndexOf('/');
    // Everything after the last slash is cut, keeping the slash. 'report/2002/22/03/0p3i97a26.xml'
    // becomes 'report/2002/22/03/'. A path without a slash is passed unchanged.
    if (slashIndex != -1)
      uriFolder = uriFolder.substring(0, slashIndex+1);

    final StringWriter result = new StringWriter();

    try {

      // Each call gets a fresh Transformer from the shared compiled Templates and passes it the
      // URI folder, the fragment id and the site prefix as stylesheet parameters.
      Transformer t = createTemplates().newTransformer();

      try {
        t.setParameter("urifolder", uriFolder);
        t.setParameter("fragment", fragment);
        t.setParameter("siteprefix", TemplateConstants.get("sitePrefix"));

        // Transform to a string
        t.transform(source, new StreamResult(result));

      } finally {
        result.close();
        t = null;
      }

    } catch (TransformerConfigurationException ex) {
      // This branch comes first because TransformerConfigurationException is a subclass of
      // TransformerException.
      errors.add("Failed to create XSLT transformer: "+ex.getMessage());
      return null;

    } catch (TransformerException ex) {
      errors.add("Failed to transform HTML to PSML: "+ex.getMessage());
      return null;

    } catch (IOException ex) {
      // IOException also covers a failure to load the stylesheet in createTemplates.
      errors.add("Failed to read HTML: "+ex.getMessage());
      return null;
    }

    LOGGER.debug("PSML:{}", result);

    return result.toString();
  }

  /**
   * The text is split into lines on "\n" only, so a carriage return stays at the end of each line.
   * Java's split drops trailing empty strings, so "a\n\n" yields just ["a"]. The parsed blocks are
   * written inside one fragment root element.
   */
  private String markdownToPSML(final String markdown) {

    LOGGER.debug("Text (Received):{}", markdown);

    final BlockParser parser = new BlockParser();
    final XMLWriter result = new XMLStringWriter(XML.NamespaceAware.No);

    try {
      result.openElement("fragment");
      final List<PSMLElement> psml = parser.parse(Arrays.asList(markdown.split("\n")));

      for (PSMLElement elem : psml)
        elem.toXML(result);

      result.closeElement();

    } catch (IOException ex) {
      errors.add("Failed to convert markdown to PSML: "+ex.getMessage());
      return null;
    }

    LOGGER.debug("PSML:{}", result);

    return result.toString();
  }

  /**
   * Convert an HTML page to xhtml.
   *
   * @param html the original html to be converted.
   *
   * @return the XHTML string.
   */
  protected static String doTidy(final String html) {
    // ensure the html doesn't already contain xml tag
    String source = html.replaceAll("<\\?xml(.*?)\\>", "");

    // Tidy is set to produce XHTML as XML, without warnings, without line wrapping, with numeric
    // entities, in UTF-8, and without a DOCTYPE.
    final Tidy tidyObj = new Tidy();
    tidyObj.setXHTML(true);
    tidyObj.setQuiet(true);
    tidyObj.setShowWarnings(false);
    tidyObj.setWraplen(0);
    tidyObj.setNumEntities(true);
    tidyObj.setXmlOut(true);
    tidyObj.setOutputEncoding(StandardCharsets.UTF_8.name());
    tidyObj.setDocType(null);

    final StringWriter buffer = new StringWriter();
    // Any xml declaration was stripped from the input before parsing, and Tidy writes its output
    // into the buffer.
    tidyObj.parse(new StringReader(source), buffer);

    String xhtml = buffer.toString();
    // Tidy may add a DOCTYPE declaration. Just remove it.
    xhtml = xhtml.replaceAll("<\\!DOCTYPE(.*?)\\>\n?", "");
    return xhtml;
  }

  /**
   * Parses the current fragment content, its labels and notes.
   */
  private static class OriginalFragmentParser extends DefaultHandler {

    private static final String TYPE_ATTRIBUTE = "type";

    private static final String MEDIATYPE_ATTRIBUTE = "mediatype";

    /**
     * we need a document with no XML header as we'll be saving this to db
     */
    private final XMLStringWriter content = new XMLStringWriter(XML.NamespaceAware.Yes);

    /**
     * Each entry holds a note's title, content and comma-separated labels, in that order.
     */
    private final List<String[]> notes = new ArrayList<>();

    private String[] fragmentLabels = null;

    private String noteTitle = null;

    private String noteContent = null;

    private String noteLabels = null;

    /**
     * Set by a labels element or by note content; character data outside copied content is
     * buffered only while this is true.
     */
    private boolean storeText = false;

    /**
     * True while inside the fragment or media-fragment whose markup is copied into content.
     */
    private boolean inContent = false;

    private final StringBuilder text = new StringBuilder();

    /**
     * Both types are only taken from a media-fragment element; they stay null for plain PSML
     * fragments.
     */
    private String fragType = null;

    private String mediaType = null;

    @Override
    public void startPrefixMapping(final String prefix, final String uri) throws SAXException {
      // Namespace prefix declarations are passed to the writer so that copied elements keep their
      // prefixes.
      this.content.setPrefixMapping(uri, prefix);
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            final Attributes atts) throws SAXException {

      // The media-fragment element itself is not copied. Only its children are written, since this
      // branch skips the copying step below.
      if (PSMLContentUtils.isMediaFragmentElement(localName)) {
        this.fragType = atts.getValue(TYPE_ATTRIBUTE);
        this.mediaType = atts.getValue(MEDIATYPE_ATTRIBUTE);
        this.inContent = true;

      } else {
        boolean isFragment = PSMLContentUtils.isFragmentElement(localName);

        // don't store notes. we don't want to create loops
        if ("labels".equals(localName)
                || this.noteTitle != null && "content".equals(localName))
          this.storeText = true;
        else if ("note".equals(localName))
          this.noteTitle = atts.getValue("title");
        else if (isFragment)
          this.inContent = true;

        if (this.inContent) {
          // The fragment element opens copying and is written itself, together with all its
          // attributes.
          this.content.openElement(uri, localName, true);

          // Add attributes
          for (int i = 0; i < atts.getLength(); i++) {
            // clear empty string
            String auri = atts.getURI(i);
            // An empty attribute namespace URI becomes null, so the attribute is written without a
            // namespace.
            if (auri != null && auri.length() == 0)
              auri = null;

            this.content.attribute(auri, atts.getLocalName(i), atts.getValue(i));
          }
        }
      }
    }

    @Override
    public void endElement(final String uri, final String localName, final String name)
            throws SAXException {

      // just exit the media fragment
      if (PSMLContentUtils.isMediaFragmentElement(localName))
        this.inContent = false;

      // Once a titled note has been seen, labels and content text fill the note fields. Each end
      // of a note adds a title, content and labels entry to the list.
      if (this.noteTitle != null) {
        if ("labels".equals(localName))
          // is there a title? are we in a note?
          this.noteLabels = this.text.toString();
        else if ("content".equals(localName))
          this.noteContent = this.text.toString();
        else if ("note".equals(localName))
          // and add note to list
          this.notes.add(new String[] {this.noteTitle, this.noteContent, this.noteLabels});

      } else if ("labels".equals(localName)) {
        // otherwise labels must be those for the fragment
        String s = text.toString();
        // Labels are split on commas without trimming, so "a, b" gives "a" and " b".
        if (!Strings.isEmpty(s))
          // if there are labels
          this.fragmentLabels = s.split(",");
      }

      // Every element opened while copying is closed here, which keeps the writer's element
      // nesting balanced.
      if (this.inContent)
        this.content.closeElement();

      // This runs after the close above, so the fragment's own end tag is still written before
      // copying stops.
      if (PSMLContentUtils.isFragmentElement(localName))
        // leave the fragment
        this.inContent = false;

      // The buffer is cleared at every end tag, so it holds only the text read since the previous
      // end tag.
      this.text.setLength(0);
    }

    @Override
    public void characters(final char[] ch, final int start, final int length)
            throws SAXException {
      // Text inside copied content goes to the writer. Otherwise it is buffered only while
      // storeText is set.
      if (this.inContent)
        this.content.writeText(ch, start, length);

      else if (this.storeText)
        this.text.append(ch, start, length);
    }
  }

}
