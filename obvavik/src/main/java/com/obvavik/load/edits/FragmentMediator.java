package com.obvavik.load.edits;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.Immutable;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicate;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.psml.PSML;
import com.obvavik.psml.Structure;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * A utility for creating "edits" for fragments when uploading a document.
 */
public final class FragmentMediator {

  /**
   * The title of the edits for the Document Original
   */
  private static final String DOCUMENT_ORIGINAL_TITLE = "Document Original";

  /**
   * The role of a documentation XLink.
   */
  private static final String DOCUMENTATION_ROLE = "Documentation";

  /**
   * The role of a hidden documentation XLink.
   */
  private static final String DOCUMENTATION_HIDDEN_ROLE = "Documentation-Hidden";

  /**
   * The role of an original documentation XLink.
   */
  private static final String DOCUMENTATION_ORIGINAL_ROLE = "Documentation-Original";

  /**
   * The status for an "Old" fragment
   */
  private static final String DOCUMENT_OLD_STATUS = "Documentation-Old";

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FragmentMediator.class);

  /**
   * Group
   */
  private final Group _group;

  /**
   * The URI.
   */
  private final URI _uri;

  /**
   * The backup file if using as a backup URI
   */
  private final File _backup;

  /**
   * The metadata file if only a metadata document (could be a properties document)
   */
  private final File _metadata;

  /**
   * The author of the edits.
   */
  private final Member _author;

  /**
   * The database to use
   */
  private final Database _database;

  /**
   * The PSML fragment handler with the new fragments.
   */
  private PSMLFragmentMediatorHandler newFragments;

  /**
   * The PSML fragment handler with the previous fragments.
   */
  private PSMLFragmentMediatorHandler oldFragments;

  /**
   * If a structure should be created (PSML documents only)
   */
  private final boolean _createStructure;

  /**
   * If XRefs should be created
   */
  private boolean createXRefs = true;

  /**
   * If something has been modified
   */
  private boolean modified = false;

  /**
   * The creation date of the URI.
   */
  private final Date _uriCreationDate;

  /**
   * The date of the edits.
   * If no previous document this will be the same date as the URI creation date.
   * Set to now otherwise
   */
  private final Date _editsCreationDate;

  /**
   * Errors while creating the edits.
   */
  private final List<String> errors = new ArrayList<>();

  /**
   * Warnings while creating the edits.
   */
  private final List<String> warnings = new ArrayList<>();

  /**
   * Builds upload edits for one URI in one group. A PSML document or a metadata file is required;
   * the constructor throws IllegalArgumentException otherwise. A non-null backup file means a
   * previous version exists and old and new fragments are compared. A null backup means a first
   * upload and only "Document Original" edits are made.
   */
  public FragmentMediator(Group grp, URI theuri, File backupFile, File metadataFile,
      Member theauthor, Database db) {

    // Assertions
    if (!URIRule.isPSML(theuri) && metadataFile == null)
      throw new IllegalArgumentException("Can only mediate PSML and metadata documents!");

    this._group = grp;
    this._author = theauthor;
    this._database = db;
    this._uri = theuri;
    // The creation date is copied so later changes to the URI's date cannot alter the edit dates.
    // If the URI has no creation date, now is used.
    this._uriCreationDate = this._uri.getDateCreated() == null ? new Date()
        : new Date(this._uri.getDateCreated().getTime());
    // With no backup, the new edits share the URI creation date, so the original and upload edits
    // line up. With a backup they are dated now, after the original.
    this._editsCreationDate = backupFile == null ? new Date(this._uriCreationDate.getTime())
        : new Date();
    this._backup = backupFile;
    this._metadata = metadataFile;
    // Only PSML documents get a structure XLink; metadata documents never do.
    this._createStructure = URIRule.isPSML(this._uri);
  }

  /**
   * Set if to create XRefs
   *
   * @param create if to create XRefs
   */
  public void setCreateXRefs(boolean create) {
    this.createXRefs = create;
  }

  /**
   * @return the errors
   */
  public List<String> getErrors() {
    return this.errors;
  }

  /**
   * @return the warnings
   */
  public List<String> getWarnings() {
    return this.warnings;
  }

  /**
   * Create the edits
   *
   * @return if a file has been modified
   */
  public boolean mediateDocument() {

    // Load the new content
    loadNewContent();

    // Load the old content
    if (this._backup != null) {
      // Must run before handleXRefs and createEdits, which both read oldFragments to find
      // fragments that are deleted or unchanged.
      loadExistingContents();
    }

    // Create the XRefs
    if (this.createXRefs) {
      // XRefs are handled before createEdits because removeExistingXRefs drops matching XRefs from
      // each new fragment. This leaves only the new ones for createRemainingXRefs.
      handleXRefs();
    }

    // Create the edits
    createEdits();

    // Create a structure
    if (this._backup != null && this._createStructure && this.newFragments != null
        && this.oldFragments != null) {

      // Get the structures
      String oldStructureXML = this.oldFragments.getStructureXML();
      // A null old structure never equals a non-null new one, so a first structure is always
      // created.
      String structureXML = this.newFragments.getStructureXML();

      // If different (or never one)
      if (structureXML != null && !structureXML.equals(oldStructureXML)) {
        try {
          Structure
              .createStructureXLink(structureXML, this._uri, this._group, this._author, null,
                  "Document Upload",
                  this._database);
          this.modified = true;
        } catch (DatabaseException ex) {
          LOGGER.error("Failed to create structure in DB: {}", ex.getMessage());
          this.errors.add("Failed to create structure in DB: " + ex.getMessage());
        }
      }

      // Move the backup file back to the original location

      File newOne = new File(URIRule.getRealPath(this._uri.getPath()));
      // The document file is deleted and the backup moved back in its place. Only the database
      // edits record the upload; the file on disk returns to the previous version.
      FileUtils.deleteQuietly(newOne);

      try {
        // moveFile fails if the target exists, hence the delete just above. A failure is recorded
        // as an error, not thrown.
        FileUtils.moveFile(_backup, newOne);
      } catch (IOException ex) {
        this.errors.add("Failed to move backup to original location: " +
            ex.getMessage());
      }
    }

    // Clean up
    this.newFragments = null;
    // The handlers are dropped so a second call reloads from scratch and the parsed content is not
    // held in memory.
    this.oldFragments = null;

    // If we have errors, log them
    if (!this.errors.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Errors found while creating edits:");
        for (String err : this.errors) {
          LOGGER.debug(err);
        }
      }
    }
    // True when at least one edit, delete, structure or XRef was written. Errors alone do not make
    // it true.
    return this.modified;

  }

  /**
   * Load the new document content as a list of fragments.
   */
  private void loadNewContent() {
    try {
      // Load the new content
      this.newFragments = new PSMLFragmentMediatorHandler(this._uri, this._database,
          this.createXRefs);

      // PSML content is read from the real path of the URI. Other documents are read from the
      // metadata file, which the constructor requires in that case.
      if (URIRule.isPSML(this._uri)) {
        File originalFile = new File(URIRule.getRealPath(this._uri.getPath()));
        this.newFragments.setBuildStructure();
        this.newFragments.parse(new FileInputStream(originalFile));
      } else {
        // metadata
        this.newFragments.parse(new FileInputStream(this._metadata));
      }

      // Parser errors and warnings are merged even when parsing succeeds, so callers see them
      // through getErrors and getWarnings.
      this.errors.addAll(this.newFragments.getErrors());
      this.warnings.addAll(this.newFragments.getWarnings());
    } catch (SAXException | IOException ex) {
      LOGGER.error("Failed to read the new PSML contents", ex);
      this.errors.add("Failed to read the new PSML contents: " + ex.getMessage());
    }
  }

  /**
   * Load the old fragments
   */
  private void loadExistingContents() {
    // Load the old content
    this.oldFragments = new PSMLFragmentMediatorHandler(this._uri, this._database, false);
    // Structure is built only for PSML, to match newFragments, so mediateDocument compares like
    // with like.
    if (URIRule.isPSML(this._uri)) {
      this.oldFragments.setBuildStructure();
    }
    try {
      DocumentContentResolver resolver = new DocumentContentResolver(this._uri.getId(), this._group
          .getName());
      // The old content comes from the backup file, not the current path, which already holds the
      // new upload.
      resolver.setFetcher(new BackupFileURIFetcher(this._backup));
      resolver.setPSMLFormat(true);
      this.oldFragments.parse(resolver.getContent(this._database));
    } catch (SAXException | URIException | IOException ex) {
      LOGGER.error("Failed to read the previous XML contents", ex);
      this.errors.add("Failed to read the previous XML contents: " + ex.getMessage());
    }

    // Runs even after a failed parse, so partial handler errors are still reported.
    this.errors.addAll(this.oldFragments.getErrors());
  }

  /**
   * Creates edits for the new and old fragments.
   */
  private void createEdits() {

    String[] labels;
    String role;
    String content;
    String contentType;

    // Go through the fragments of the new document
    for (String newFrag : this.newFragments.getFragments()) {
      Fragment newOne = this.newFragments.getFragment(newFrag);
      // With no backup, oldOne is always null, and every new fragment counts as new.
      Fragment oldOne = this.oldFragments == null ? null : this.oldFragments.getFragment(newFrag);

      try {

        // Does not exist or changed, then we create an new edit
        if (this._backup != null && !matchContents(newOne, oldOne)) {

          // We handle overwrite edits and other edits for metadata separately
          if (newOne.allowsOverwrite()) {

            // Get the last edit
            XLink lastEdit =
                DatabaseQuery.getXLinksByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(
                    this._database, this._uri, this._group, newFrag, true, true, null, null, null);

            // No edit yet, create one, otherwise use existing
            if (lastEdit == null) {

              // Get the edits attributes
              labels = oldOne != null && !Strings.isEmpty(oldOne.getLabels()) ? oldOne
                  .getLabels().split(",") : null;
              // A fragment missing or deleted in the old version is archived as hidden with
              // placeholder text, so a history entry still exists.
              role = oldOne == null || oldOne.isDeleted() ? DOCUMENTATION_HIDDEN_ROLE
                  : DOCUMENTATION_ORIGINAL_ROLE;
              content = oldOne != null && !oldOne.isDeleted() ? oldOne.getContents()
                  .toString() : "Content Deleted";
              contentType = oldOne != null && !oldOne.isDeleted() ? oldOne.getContentType()
                  : "text/plain";

              // Create the edit for the original content
              XLink xl = XLinkRule.createEditXLink(this._uri, newFrag, DOCUMENT_ORIGINAL_TITLE,
                  role, /* role */
                  DOCUMENT_OLD_STATUS, /* status */
                  true, this._group, null, labels, content, contentType, this._uriCreationDate,
                  this._author,
                  this._database);

              // Add the edit notes
              addEditNotes(oldOne, xl, this._uriCreationDate);

            } else {
              // Update XLink to be an old status and match date with document
              lastEdit.setStatus(DOCUMENT_OLD_STATUS);
              // Only an edit titled "Document Original" takes the URI creation date. Later edits
              // keep their own dates and only become old.
              if (DOCUMENT_ORIGINAL_TITLE.equals(lastEdit.getContentTitle())) {
                lastEdit.setDate(this._uriCreationDate);
              }
            }

            // Get the attributes for the new content
            labels =
                Strings.isEmpty(newOne.getLabels()) ? null : newOne.getLabels().split(",");
            role = newOne.isDeleted() ? DOCUMENTATION_HIDDEN_ROLE : DOCUMENTATION_ROLE;
            content = newOne.isDeleted() ? "Content Deleted" : newOne.getContents().toString();
            contentType = newOne.isDeleted() ? "text/plain" : newOne.getContentType();

            // Create the edits for the new content
            XLink xl = XLinkRule.createEditXLink(this._uri, newFrag, "Document Upload Change", role,
                null, /* no status */
                false, this._group, null, labels, content, contentType, this._editsCreationDate,
                this._author,
                this._database);

            // Add the edit notes
            addEditNotes(newOne, xl, this._editsCreationDate);

            // Metadata fragments that do not allow overwrite get at most one original edit, below.
            // They never get a change edit and never set modified.
            this.modified = true;
          }
          // Doesn't allow overwrite AND not previous edit
          else if (!URIRule.isPSML(this._uri) && oldOne != null && !oldOne.hasEditXLink()) {

            // Create an edit for the old metadata document
            labels =
                Strings.isEmpty(oldOne.getLabels()) ? null : oldOne.getLabels().split(",");

            // Create the edit for the original metadata content
            XLink xl = XLinkRule.createEditXLink(this._uri, newFrag, DOCUMENT_ORIGINAL_TITLE,
                DOCUMENTATION_ROLE/* role */,
                null, /* no status */
                true, this._group, null, labels, oldOne.getContents().toString(),
                oldOne.getContentType(), this._uriCreationDate, this._author,
                this._database);

            // Add the edit notes
            addEditNotes(oldOne, xl, this._uriCreationDate);

          }
        }

        // Document with at least on fragment: original contents fragment when using as a content
        // Note: if creating the original content from a backup handled in above code.
        else if (this._backup == null && this.createXRefs && newOne.hasModifiedXRefs()) {

          // Create an edit for this fragment
          labels = Strings.isEmpty(newOne.getLabels()) ? null : newOne.getLabels().split(",");

          // Create the edit for the original content
          XLink xl = XLinkRule.createEditXLink(this._uri, newFrag,
              DOCUMENT_ORIGINAL_TITLE /* title */, DOCUMENTATION_ORIGINAL_ROLE/* role */,
              null, /* no status */
              true, this._group, null, labels, newOne.getContents().toString(),
              newOne.getContentType(), this._uriCreationDate, this._author,
              this._database);

          // Add the edit notes
          addEditNotes(newOne, xl, this._uriCreationDate);

        }

        // Document without a fragment: text/plain creates a default fragment
        else if (this._backup == null && "default".equals(newFrag)) {

          // Create an edit for this fragment
          labels = Strings.isEmpty(newOne.getLabels()) ? null : newOne.getLabels().split(",");

          // Create the edit for the original content
          XLink xl = XLinkRule.createEditXLink(this._uri, newFrag,
              DOCUMENT_ORIGINAL_TITLE /* title */, DOCUMENTATION_ORIGINAL_ROLE/* role */,
              null, /* no status */
              true, this._group, null, labels, newOne.getContents().toString(),
              newOne.getContentType(), this._uriCreationDate, this._author,
              this._database);

          // Add the edit notes
          addEditNotes(newOne, xl, this._uriCreationDate);
        }

      } catch (DatabaseException e) {
        // One failing fragment is recorded and the loop goes on, so the other fragments still get
        // edits.
        this.errors.add("Failed to create edit for fragment " + newFrag);
      }
    }

    // Remaining old fragments have been deleted (if allowed)
    if (this.oldFragments != null) {
      // A fragment is treated as deleted when it is missing from the new document or marked
      // deleted there. Already-deleted old fragments are skipped, so a deletion is not recorded
      // twice.
      for (String oldFrag : this.oldFragments.getFragments()) {
        Fragment oldFragObj = this.oldFragments.getFragment(oldFrag);
        Fragment newFragObj = this.newFragments.getFragment(oldFrag);
        if (newFragObj == null || newFragObj.isDeleted()) {
          if (!oldFragObj.isDeleted()) {

            try {

              // Get the last edit
              XLink lastEdit = DatabaseQuery
                  .getXLinksByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(
                      this._database, this._uri, this._group, oldFrag, true, true, null, null, null);

              // Archive the original
              if (lastEdit == null) {
                // No labels are carried over for the archived original here, unlike the change
                // path above.
                XLinkRule.createEditXLink(this._uri, oldFrag,
                    DOCUMENT_ORIGINAL_TITLE, DOCUMENTATION_ORIGINAL_ROLE, /* role */
                    DOCUMENT_OLD_STATUS, /* status */
                    true, this._group, null, null, oldFragObj.getContents().toString(),
                    oldFragObj.getContentType(), this._uriCreationDate, this._author,
                    this._database);
              } else {
                // Update XLink to be an old status and match date with document
                lastEdit.setStatus(DOCUMENT_OLD_STATUS);
                if (DOCUMENT_ORIGINAL_TITLE.equals(lastEdit.getContentTitle())) {
                  lastEdit.setDate(this._uriCreationDate);
                }
              }

              // Create the edit for deleting
              // The "default" fragment gets empty properties, any other fragment is hidden
              if ("default".equals(oldFrag)) {
                // "default" is kept with an empty properties body rather than hidden, since
                // text/plain and metadata documents always have that fragment.
                XLinkRule.createEditXLink(this._uri, "default", "Document Upload Change",
                    DOCUMENTATION_ROLE, /* role */
                    null,/* no status */
                    false, this._group, null, null, "<properties />", oldFragObj.getContentType(),
                    this._editsCreationDate, this._author, this._database);
              } else {
                XLinkRule.createEditXLink(this._uri, oldFrag, "Document Upload Change",
                    DOCUMENTATION_HIDDEN_ROLE, /* role */
                    null, /* no status */
                    false, this._group, null, null, "Content Deleted", "text/plain",
                    this._editsCreationDate, this._author, this._database);
              }

              this.modified = true;
            } catch (DatabaseException e) {
              this.errors.add("Failed to create delete for fragment " + oldFrag);
            }
          }
        }
      }
    }
  }

  /**
   * Add edit notes to document edits.
   *
   * @param fragment The fragment to get the notes
   * @param xl       The edit for the fragment
   * @param date     The date for the edit
   */
  private void addEditNotes(Fragment fragment, XLink xl, Date date) throws DatabaseException {
    // A null fragment has no notes; this happens when the original content did not exist.
    if (fragment == null) {
      return;
    }

    int i = 0;
    while (true) {

      // Get the next note for the edit
      Fragment.Note note = fragment.getNote(i++);
      if (note == null) {
        break;
      }

      // Send note to DB
      XLink notes = XLink.create(this._database);
      notes.setContentRole("Documentation-Note");
      notes.setContentTitle(
          note.title() == null ? PSML.DEFAULT_EDIT_NOTE_TITLE : note.title());
      notes.setAccepted(true); // Always approved when published
      notes.setModeratorOnly(false); // Always approved when published
      notes.setMember(this._author); // Author is the person modifying the document
      notes.setDate(date);
      XLinkRule.addGroups(this._database, notes, Collections.singleton(this._group));

      // Add the labels if any
      if (!Strings.isEmpty(note.labels())) {
        // Labels are stored as comma-separated text, so "a,b" becomes two labels.
        Labels.setLabels(notes, note.labels().split(","));
      }

      // Create new content for the note
      Content cont = Content.create(this._database);
      cont.setType("text/plain");

      // With null note content, the content record is still created, only without data.
      if (note.content() != null) {
        cont.setData(note.content());
      }

      // Add the new content to the note XLink
      notes.addContents(cont);

      // Update the new XLink now that we have added the new content
      notes = notes.insert(this._database);

      // Add the reply
      xl.addReplies(notes);
    }
  }

  /**
   * Compares whether the previous content matches the new content.
   *
   * @param newOne the new fragment
   * @param oldOne the old fragment
   * @return if they both match
   */
  private boolean matchContents(Fragment newOne, Fragment oldOne) {

    // Handle deleted
    String o = oldOne == null || oldOne.isDeleted() || oldOne.getComparisonContents() == null ?
        null : oldOne.getComparisonContents().toString().trim();
    // A deleted fragment, or one with no comparison content, counts as absent. Two absent sides
    // still go on to the label and note checks.
    String n = newOne == null || newOne.isDeleted() || newOne.getComparisonContents() == null ?
        null : newOne.getComparisonContents().toString().trim();

    // Do not match unless it's on both sides
    if ((n == null && o != null) || (n != null && o == null)) {
      // Present on one side only is always a change.
      return false;
    }

    // Check if content is the same
    if ((n == null && o == null) || (n.length() == o.length() && o.equals(n))) {

      // Check if labels differ
      String ol = oldOne == null ? null : oldOne.getLabels();
      String nl = newOne == null ? null : newOne.getLabels();
      // Labels are compared as exact strings: "a,b" and "b,a" differ, and null differs from "".
      if (ol == null) {
        if (nl != null) {
          return false;
        }
      } else if (!ol.equals(nl)) {
        return false;
      }

      // Check notes
      if (oldOne != null && newOne != null) {
        // Every note on each side must be found in the other. Order does not matter, but a
        // duplicate on one side only is not detected.
        int i = 0;
        while (true) {

          // Compare content
          Fragment.Note oldNote = oldOne.getNote(i);
          Fragment.Note newNote = newOne.getNote(i);

          if (oldNote == null && newNote == null) {
            break;
          } else if (newNote != null && !oldOne.hasNote(newNote)) {
            return false;
          } else if (oldNote != null && !newOne.hasNote(oldNote)) {
            return false;
          }

          i++;
        }
      }

      return true;
    }
    // Modified, has changed
    else {
      return false;
    }
  }

  /**
   * Removes old XRef in DB if not already in psml and creates XRefs in DB for new
   */
  private void handleXRefs() {

    // Figure out which XRefs have been removed or added to the document

    // Get the locators for this URI.
    Collection<Locator> locs = this._uri.getLocatorsCol();
    // If two locators share a fragment, the later one wins.
    Map<String, Locator> locatorsMap = new HashMap<>();
    for (Locator loc : locs) {
      locatorsMap.put(loc.getFragment(), loc);
    }

    // For each fragment in the new document.
    for (String fragment : this.newFragments.getFragments()) {

      // Get the fragment Object
      Fragment fragObject = this.newFragments.getFragment(fragment);

      // If a document then only do this for allowOverwrite
      if (this._backup == null || fragObject.allowsOverwrite()) {

        // Remove old XRefs
        removeExistingXRefs(fragObject, locatorsMap.get(fragment));

        // Create the remaining XRefs
        createRemainingXRefs(fragObject, locatorsMap.get(fragment));
      }
    }

    // If a document remove ALL old fragments that do NOT exist in the new one
    if (this.oldFragments != null) {
      for (String fragment : this.oldFragments.getFragments()) {

        // If this fragment doesn't exist remove XRefs
        if (this.newFragments.getFragment(fragment) == null) {
          removeExistingXRefs(this.oldFragments.getFragment(fragment),
              locatorsMap.get(fragment));
        }
      }
    }
  }

  /**
   * Removes old XRefs that do not exist in the newly edited fragment
   *
   * @param fragment the newly created fragment object by parsing the file.
   * @param loc      the original locator of the above fragment.
   */
  private void removeExistingXRefs(Fragment fragment, Locator loc) {
    // Removal needs the fragment's existing locator. A fragment never stored before has no XRefs
    // to remove.
    if (fragment == null || loc == null ||
        !this.createXRefs) {
      return;
    }

    // Get locators for xref_source - standard AND manual
    Predicate pred = Predicates.predicateXLinkForLocatorRoleContains(this._database,
        new String[]{"xref-source"});

    // For XRef editing
    pred.addPredicate(
        Predicates.predicateXLinkForLocatorByGroupStatusContentRoleLike(this._database,
            this._group.getId(),
            DOCUMENT_OLD_STATUS, false, new String[]{"XRef%"}));

    // Get the old XRefs in the DB.
    Iterator<LocatorForXLink> xlfs = loc.getXLinksForLocator(pred);
    List<XLink> todelete = new ArrayList<>();
    Date changedDate = new Date();

    while (xlfs.hasNext()) {

      LocatorForXLink lfx = xlfs.next();
      FoundXRef found = findXRefForXLink(fragment, lfx);

      //XRef still exists in document so remove it from new list so we don't add it again later
      if (found.xref() != null) {
        // A matched XRef is removed from the fragment's list so createRemainingXRefs does not
        // insert it again.
        fragment.removeXRef(found.xref());
      }
      // XRef has been removed in the document editing session.  Remove from the DB.
      // There is a chance that the XLink might have been modified in the DB but not the content
      // need to revert the changes.
      else {

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("XRef exists in database but not content: xlink is {}",
              lfx.getXLink().getId());
        }
        todelete.add(lfx.getXLink());

        // The target is marked changed because its incoming XRefs changed. targetURI is null if no
        // other locator was found.
        if (found.targetURI() != null) {
          found.targetURI().setLastModified(changedDate);
        }
      }
    }

    // Set the status to old
    for (XLink oldOne : todelete) {
      // XRefs are retired by setting the old status rather than deleted, with one shared change
      // date for the whole batch.
      oldOne.setStatus(DOCUMENT_OLD_STATUS);
      oldOne.setStatusChangedDate(changedDate);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Removed XRef: XLinkId={}", oldOne.getId());
      }
    }
  }

  /**
   * Create any new xrefs that are in the parsed document.  This happens after removal so we
   * don't get duplicates.
   *
   * @param fragment the newly created fragment object by parsing the file.
   * @param loc      the original locator of the above fragment.
   */
  private void createRemainingXRefs(Fragment fragment, Locator loc) {
    // Loop through left over new XRefs and create them all
    for (XRef tempXRef : fragment.getXRefs()) {

      try {

        // XRefs with no target URI id are skipped without an error.
        if (tempXRef.getUriid() == null) {
          continue;
        }

        URI target_uri = DatabaseQuery.getURIById(this._database, tempXRef.getUriid());
        if (target_uri == null) {
          this.errors.add(
              "Failed to create a Cross-Reference as there is no URI with ID " + tempXRef.getUriid());
          continue;
        }

        // Get the fragment locator
        if (loc == null) {
          // With no source locator, this call is made for the target fragment; its result is not
          // used.
          LocatorRule.getLocatorByURIFragment(this._database, target_uri,
              tempXRef.getTargetFragment());
        }

        // Create XLink in the DB
        String contentrole =
            tempXRef.getDisplay() == null || tempXRef.getDisplay().isEmpty() ? "XRef"
                : "XRef-" + tempXRef.getDisplay();

        XLink xl = XLinkRule.createXRefXLink(this._group, contentrole, tempXRef.getTitle(),
            this._author, tempXRef.getLabels(), tempXRef.getType(), tempXRef.getReverseLink(),
            tempXRef.getReverseTitle(), tempXRef.getReverseType(), this._uri,
            tempXRef.getSourceFragment(), target_uri, tempXRef.getTargetFragment(),
            this._editsCreationDate, false, this._database);

        // Set XLink to be persisted (approved by default)
        tempXRef.setXLink(xl);

        // Document edited
        this.modified = true;

        // Set Level and Config properties
        if (tempXRef.getLevel() != null) {
          ObjectProperties.setXLinkProperty(xl, "level",
              Collections.singletonList(tempXRef.getLevel()));
        }
        if (tempXRef.getConfig() != null) {
          ObjectProperties.setXLinkProperty(xl, "config",
              Collections.singletonList(tempXRef.getConfig()));
        }

        // The target shows as modified at the edit date because it gained an incoming XRef.
        target_uri.setLastModified(this._editsCreationDate);

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("New XRef has been added: XLinkId={}\n{}", xl.getId(), tempXRef.toString());
        }

      } catch (DatabaseException e) {
        LOGGER.error("Failed to create XRef: {}", e.getMessage());
        // Only the exception message is kept, with no fragment context.
        this.errors.add(e.getMessage());
      }
    }
  }

  /**
   * Looks for an XRef in the fragment matching the given XLink.
   *
   * @param fragment The fragment to get the xref from
   * @param lfxFrom  The xref as an database object to compare
   * @return the found result
   */
  private FoundXRef findXRefForXLink(Fragment fragment, LocatorForXLink lfxFrom) {

    XLink from = lfxFrom.getXLink();

    boolean from_reverse = false;
    String from_label_to = null;
    String from_reverse_label = null;
    URI from_uri = null;
    String from_title = null;
    String from_fragment = null;

    Iterator<LocatorForXLink> temp_lfxs = from.getLocatorsForXLink();

    while (temp_lfxs.hasNext()) {
      LocatorForXLink temp_lfx = temp_lfxs.next();

      //skip the original
      if (temp_lfx.equals(lfxFrom)) {
        continue;
      }

      //only handle fragment XLinks at the moment.
      if (temp_lfx.getRole() != null && temp_lfx.getRole().startsWith("xref-source")) {
        continue;
      }

      //if there is a second link then it is a reverse link - there can only be one reverse link
      from_reverse =
          "xref-source-link".equals(lfxFrom.getRole()) || "xref-source-manual-link"
              .equals(lfxFrom.getRole());

      from_label_to = lfxFrom.getTitle();

      from_reverse_label = temp_lfx.getLabel();
      from_title = temp_lfx.getTitle();

      Locator temp_lfx_locator = temp_lfx.getLocator();

      if (temp_lfx_locator != null) {
        from_uri = temp_lfx_locator.getURI();
        from_fragment = temp_lfx_locator.getFragment();
        // The first target locator found is used and the loop stops. Without one, from_uri stays
        // null.
        break;
      } else {
        LOGGER.warn("Couldn't find locator.");
      }
    }

    for (XRef newXRef : fragment.getXRefs()) {

      // First check that the fragments match
      if (!(newXRef.getTargetFragment() != null && from_fragment != null ?
          newXRef.getTargetFragment().equals(from_fragment) :
          newXRef.getTargetFragment() == null && from_fragment == null)) {
        continue;
      }

      // Now check that the roles match
      // Role for fragment is in the form XRef-ROLE hence the substring
      String from_role = from.getContentRole();
      String from_display = null;

      if (from_role.indexOf("XRef-") != -1) {
        // 5 is the length of "XRef-", so "XRef-inline" gives display "inline".
        from_display = from_role.substring(5);
      }

      if (!(newXRef.getDisplay() != null && from_display != null ?
          newXRef.getDisplay().equals(from_display) :
          newXRef.getDisplay() == null && from_display == null)) {
        continue;
      }

      // Now check URIs match
      if (!(newXRef.getUriid() != null && from_uri != null && from_uri.getId() != null ?
          newXRef.getUriid().equals(from_uri.getId()) :
          newXRef.getUriid() == null && (from_uri == null || from_uri.getId() == null))) {
        continue;
      }

      // Double-check with heading and target heading (headings could have changed
      if (!(newXRef.getTitle() != null && from_title != null ?
          newXRef.getTitle().equals(from_title) :
          newXRef.getTitle() == null && from_title == null)) {
        continue;
      }

      // And check type, just in case!
      if (!(newXRef.getType() != null && lfxFrom.getLabel() != null ?
          newXRef.getType().equals(lfxFrom.getLabel()) :
          newXRef.getType() == null && lfxFrom.getLabel() == null)) {
        continue;
      }

      // Reverse XLink
      if (!(!from_reverse || from_reverse == newXRef.getReverseLink())) {
        continue;
      }
      if (!(from_reverse || from_reverse == newXRef.getReverseLink())) {
        continue;
      }

      // Check reverse link
      if (!(!from_reverse ||
          (newXRef.getReverseTitle() != null && from_label_to != null ?
              newXRef.getReverseTitle().equals(from_label_to) :
              newXRef.getReverseTitle() == null && from_label_to == null))) {
        continue;
      }
      if (!(!from_reverse ||
          (newXRef.getReverseType() != null && from_reverse_label != null ?
              newXRef.getReverseType().equals(from_reverse_label) :
              newXRef.getReverseType() == null && from_reverse_label == null))) {
        continue;
      }

      // Check the labels (different functions as null versus empty)
      if (Labels.labelsAreDifferent(Labels.getLabels(from), newXRef.getLabels())) {
        continue;
      }

      // Check level
      String from_level = XRef.getLevelFromXlink(from);
      if (!(newXRef.getLevel() != null && from_level != null ?
          from_level.equals(newXRef.getLevel()) :
          newXRef.getLevel() == null && from_level == null)) {
        continue;
      }

      // Check config
      String from_config = XRef.getConfigFromXlink(from);
      if (!(newXRef.getConfig() != null && from_config != null ?
          from_config.equals(newXRef.getConfig()) :
          newXRef.getConfig() == null && from_config == null)) {
        continue;
      }

      // The first XRef matching on every field wins. Any identical duplicates are matched one per
      // database link.
      return new FoundXRef(newXRef, from_uri);
    }
    // The target URI is returned even with no match, so the caller can mark it modified.
    return new FoundXRef(null, from_uri);
  }

  /**
   * Store the result of a search for an XRef
   * (Could have targetURI but no XRef)
   */
  @Immutable
  private static final class FoundXRef {

    /**
     * The xref to this document
     */
    private final XRef _xref;

    /**
     * The targeted uri
     */
    private final URI _targeturi;

    public FoundXRef(XRef xref, URI targeturi) {
      this._xref = xref;
      this._targeturi = targeturi;
    }

    public URI targetURI() {
      return this._targeturi;
    }

    public XRef xref() {
      return this._xref;
    }
  }

}
