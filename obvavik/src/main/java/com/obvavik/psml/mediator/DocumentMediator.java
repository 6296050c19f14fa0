package com.obvavik.psml.mediator;

import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.Immutable;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicate;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.load.edits.Fragment;
import com.obvavik.psml.Structure;
import com.obvavik.url.URLCreator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Compares the new and old contents of a document and creates the corresponding
 * edits and XRefs in the database.
 */
public final class DocumentMediator {

  /**
   * Hard coded fragment used to hold document properties
   */
  private static final String METADATA_FRAGMENT = "default";

  /**
   * The title of the edits holding the original content
   */
  private static final String DOCUMENT_ORIGINAL_TITLE = "Document Original";

  /**
   * The current content
   */
  private static final String DOCUMENTATION_ROLE = "Documentation";

  /**
   * A removed fragment
   */
  private static final String DOCUMENTATION_HIDDEN_ROLE = "Documentation-Hidden";

  /**
   * The original content
   */
  private static final String DOCUMENTATION_ORIGINAL_ROLE = "Documentation-Original";

  /**
   * Old document status
   */
  private static final String DOCUMENT_OLD_STATUS = "Documentation-Old";

  /** Logger for this class */
  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentMediator.class);

  /**
   * The upload group
   */
  private final Group _group;

  /**
   * The targeted URI
   */
  private final URI _uri;

  /**
   * The current application user
   */
  private final Member _author;

  /**
   * The XLinks author
   */
  private final @Nullable Member _originalAuthor;

  /**
   * Database connection used for storing the data
   */
  private final Database _database;

  /**
   * The new fragments being processed
   */
  private DocumentContentLoader newFragments;

  /**
   * The old fragments being processed
   */
  private DocumentContentLoader oldFragments;

  /**
   * When <code>true</code> the mediator must create or update the xrefs for the processed document.
   */
  private boolean createXRefs = true;

  /**
   * If <code>true</code> it will compare document metadata and make the necessary edits.
   */
  private boolean editMetadata = true;

  /**
   * <code>true</code> if changes were made to any of the fragments
   */
  private boolean modified = false;

  /**
   * Date of creation for the URI
   */
  private final Date _uriCreationDate;

  /**
   * Date of creation for all xlinks
   */
  private final Date _editsCreationDate;

  private final List<String> errors = new ArrayList<>();

  private final List<String> warnings = new ArrayList<>();

  private final Set<Long> targetTranscludingUris = new HashSet<>();

  private final Set<Long> embedTargetUris = new HashSet<>();

  /**
   * Constructor for the DocumentMediator class.
   * 
   * @param grp The upload or edit group
   * @param theuri the URI concerned
   * @param theauthor The user performing the action
   * @param db the database connection to use
   * @throws QueryFailedException for errors getting information from the database
   */
  public DocumentMediator(Group grp, URI theuri, Member theauthor, Database db) throws QueryFailedException {
    // The group is replaced by the edit group resolved for this URI, so edits and xrefs may land
    // in a group other than the one passed in.
    this._group = GroupRule.getEditGroup(db, grp, theuri);
    this._author = theauthor;
    this._originalAuthor = URIRule.getOriginalAuthor(theuri, db);
    this._database = db;
    this._uri = theuri;
    // The creation date is copied. When the URI has none, the current time is used, which then
    // dates the "original" edits.
    this._uriCreationDate = _uri.getDateCreated() == null ? new Date() : new Date(_uri.getDateCreated().getTime());
    this._editsCreationDate = new Date();
  }

  /**
   * Flag to set whether to create xrefs (defaults to true)
   * 
   * @param create the flag
   */
  public void setCreateXRefs(boolean create) {
    this.createXRefs = create;
  }

  /**
   * Flag to set whether to update the metadata (defaults to true)
   * 
   * @param edit the flag
   */
  public void setEditMetadata(boolean edit) {
    this.editMetadata = edit;
  }

  /**
   * @return Any error found when processing the fragments
   */
  public List<String> getErrors() {
    return this.errors;
  }

  /**
   * @return Any warnings found when processing the fragments and xrefs
   */
  public List<String> getWarnings() {
    return this.warnings;
  }

  /**
   * @return The set of all target uris for which transclusions were updated (if any).
   */
  public Set<Long> getTargetTranscludingUris() {
    return targetTranscludingUris;
  }

  /**
   * Returns the PSML target URIs of embed xrefs that were added or removed.
   * 
   * @return The set of all target uris for embedded transclusions.
   */
  public Set<Long> getEmbedTargetUris() {
    return embedTargetUris;
  }

  /**
   * Given new and old contents of the URI, this method calculates the differences and updates the database as necessary - either by creating or updating existing
   * XRefs and creating edits.
   * 
   * <p>
   * <b>Note</b> Use setCreateXRefs if you do not want to create the xrefs. Use setEditMetadata if you do not want to update the metadata.
   * 
   * @param newContent URI (entity) with the new content.
   * @param oldContent URI (entity) with the old content. May be null.
   * 
   * @return true if there were any edits created (or deleted)
   */
  public boolean mediateDocument(InputStream newContent, InputStream oldContent) {
    // Create and load the old fragments
    if (oldContent != null) {
      // Old content is loaded first, because loadNewContent reads its structure XML.
      loadOldContents(oldContent);
    }
    // Then transform the new URI's content into a new list of fragments
    loadNewContent(newContent);
    if (this.newFragments == null) {
      this.oldFragments = null;
      return this.modified;
    }

    // Process the XRefs
    if (this.createXRefs) {
      // XRefs are handled before edits. removeExistingXRefs strips matched XRefs from the
      // fragments, and both steps use the same loaded fragments.
      handleXRefs();
    }

    // Process edits
    createEdits();

    // Save structure information if required
    if (URIRule.isPSML(this._uri)) {
      final String newStructure = newFragments.getStructureXML();
      // oldFragments is null when no old content was given. Any non-empty new structure then
      // counts as changed.
      final String oldStructure = oldFragments == null? null : oldFragments.getStructureXML();
      if (!newStructure.isEmpty() && !newStructure.equals(oldStructure)) {
        try {
          Structure.createStructureXLink(newStructure, this._uri, this._group, this._author, new Date(), "Document revert", this._database);
        } catch (DatabaseException ex) {
          LOGGER.error("Failed to create document structure", ex);
          this.errors.add("Failed to create document structure");
        }
      }
    }

    // Clean up
    this.newFragments = null;
    this.oldFragments = null;

    if (!this.errors.isEmpty() && LOGGER.isDebugEnabled()) {
      LOGGER.debug("Errors found while creating edits:");
      for (String err : this.errors) {
        LOGGER.debug(err);
      }
    }
    return this.modified;
  }

  /**
   * Loads and parse the new content.
   * 
   * @param newContent new content
   */
  private void loadNewContent(InputStream newContent) {
    try {
      // Set up the URL creator if xrefs are created
      URLCreator creator = null;
      if (this.createXRefs) {
        UserDetails userdetails = new UserDetailsManager().get(this._database, this._author.getId(), false);
        boolean uriOwner = PermissionManager.check(this._author.getId(), userdetails, this._database, new Permissions(), new EditAllURLsCheck());
        creator = new URLCreator(this._author, uriOwner);
        // This is a 15000 timeout for URL resolution while parsing links.
        creator.setTimeout(15000);
      }
      this.newFragments = new DocumentContentLoader(this._uri, this._database, creator);

      // Only check sections for PSML documents
      if (URIRule.isPSML(this._uri)) {
        this.newFragments.setBuildStructure();
        if (this.oldFragments != null) {
          this.newFragments.setOldStructure(this.oldFragments.getStructureXML());
        }
        // Get existing IDs
        List<String> frags = URIRule.loadFragments(this._uri, this._group, false, this._database);
        if (frags != null) {
          for (String frag : frags) {
            this.newFragments.addExistingFragmentID(frag);
          }
        }
      }

      // Parse it
      this.newFragments.parse(newContent);
      this.errors.addAll(this.newFragments.getErrors());
      this.warnings.addAll(this.newFragments.getWarnings());
      for (Pair<String, String> renamed : this.newFragments.getRenamedFragmentIDs()) {
        this.warnings.add("Fragment ID " + renamed.first() + " was renamed to " + renamed.second());
      }
    } catch (SAXException | IOException ex) {
      LOGGER.error("Failed to read the new PSML contents", ex);
      this.newFragments = null;
      this.errors.add("Failed to read the new PSML contents: " + ex.getMessage());
    }
  }

  /**
   * Loads the old database contents into a list of fragments
   */
  private void loadOldContents(InputStream oldContent) {
    // No URL creator is given, since old content only needs parsing, not resolving links.
    this.oldFragments = new DocumentContentLoader(this._uri, this._database, null);
    // Only check sections for PSML documents
    if (URIRule.isPSML(this._uri)) {
      this.oldFragments.setBuildStructure();
    }

    // Parse the old content
    try {
      this.oldFragments.parse(oldContent);
    } catch (SAXException | IOException ex) {
      LOGGER.error("Failed to read the previous XML contents", ex);
      this.errors.add("Failed to read the previous XML contents: " + ex.getMessage());
    }

    // copy errors
    this.errors.addAll(this.oldFragments.getErrors());
  }

  /**
   * Creates the edits based on the registered fragments. Will create first an edit for the old version if one doesn't exist, an then a second edit of the current
   * contents. If the previous contents is missing will just need the current contents.
   */
  private void createEdits() {
    // Go through the new fragments
    for (String newFrag : this.newFragments.getFragments()) {
      if (!this.editMetadata && newFrag.equals(METADATA_FRAGMENT)) {
        continue;
      }
      // Get the fragment info and the old contents if any
      Fragment newOne = this.newFragments.getFragment(newFrag);
      Fragment oldOne = this.oldFragments != null ? this.oldFragments.getFragment(newFrag) : null;
      // The old fragment's ID is preferred so edits attach to the ID already stored, in case the
      // two differ, for example after a fragment is renamed.
      String fragmentID = oldOne == null ? newOne.getFragment() : oldOne.getFragment();
      try {
        // A fragment that is newly deleted but was live before is handled by the old-fragment loop
        // below. That loop archives reverse xrefs and writes the deletion edit.
        if (newOne.isDeleted() && oldOne != null && !oldOne.isDeleted()) {
          // Deleted fragments are handled with the old fragments below
          continue;
        }
        // Whether the existing fragment may be overwritten
        boolean canOverwrite = this.newFragments.allowsOverwrite(newOne);

        // See if we are allowed to create new fragments, it newfragment does not exists already
        boolean canCreateNewFragments = this.newFragments.canCreateNewFragments();

        if ((canOverwrite || canCreateNewFragments)) {
          // An existing fragment that can't be overwritten is left alone, otherwise
          // we only create a new edit if the contents have changed
          if (canOverwrite || oldOne == null) {
            if (matchContents(newOne, oldOne))
              continue;
          } else {
            continue;
          }
          // See if we have an edit for the previous version for this fragment
          XLink lastEdit = DatabaseQuery.getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(this._database, this._uri, this._group, fragmentID, true, true, true, null, null, null);
          if (lastEdit == null && oldOne != null) {
            String[] labels = Strings.isEmpty(oldOne.getLabels()) ? null : oldOne.getLabels().split(",");
            String role = oldOne.isDeleted() ? DOCUMENTATION_HIDDEN_ROLE : DOCUMENTATION_ORIGINAL_ROLE;
            String content = oldOne.isDeleted() ? "Content Deleted" : oldOne.getContents().toString();
            String contentType = oldOne.isDeleted() ? "text/plain" : oldOne.getContentType();
            XLinkRule.createEditXLink(this._uri, fragmentID, DOCUMENT_ORIGINAL_TITLE, role, DOCUMENT_OLD_STATUS, true, this._group, null, labels, content, contentType, this._originalAuthor, null, null, null, this._uriCreationDate, this._database);
          } else if (lastEdit != null) {
            lastEdit.setStatus(DOCUMENT_OLD_STATUS);
            // The original edit is kept dated at the URI's creation date, so history order stays
            // correct.
            if (DOCUMENT_ORIGINAL_TITLE.equals(lastEdit.getContentTitle())) {
              lastEdit.setDate(this._uriCreationDate);
            }
          }
          // Now create the draft edit for the new contents
          String[] labels = Strings.isEmpty(newOne.getLabels()) ? null : newOne.getLabels().split(",");
          String role = newOne.isDeleted() ? DOCUMENTATION_HIDDEN_ROLE : DOCUMENTATION_ROLE;
          String content = newOne.isDeleted() ? "Content Deleted" : newOne.getContents().toString();
          String contentType = newOne.isDeleted() ? "text/plain" : newOne.getContentType();
          XLinkRule.createEditXLink(this._uri, fragmentID, "Document Mediator Change", role, null, false, this._group, null, labels, content, contentType, this._editsCreationDate, this._author, this._database);
          this.modified = true;

          // Get all URIs
          final Locator loc = LocatorRule.getLocatorByURIFragment(this._database, this._uri, fragmentID);
          List<URI> turis = DatabaseQuery.getURIsByLocatorTranscludedAllGroups(this._database, loc);
          for (URI turi : turis) {
            this.targetTranscludingUris.add(turi.getId());
          }
        }
      } catch (DatabaseException ex) {
        LOGGER.error("Failed to create edit for fragment {}", fragmentID, ex);
        this.errors.add("Failed to create edit for fragment " + fragmentID);
      }
    }

    // Finally, we cycle through all the old fragments and see if any fragments were
    // removed in the list of new fragments. If we can't overwrite them, then don't
    // add the delete edit
    if (this.oldFragments != null) {
      for (String oldFrag : this.oldFragments.getFragments()) {
        if (!this.editMetadata && oldFrag.equals(METADATA_FRAGMENT)) {
          continue;
        }
        Fragment oldFragObj = this.oldFragments.getFragment(oldFrag);
        Fragment newFragObj = this.newFragments.getFragment(oldFrag);
        // If it's not in the current list of fragments
        boolean canOverwrite = this.newFragments.allowsOverwrite(newFragObj == null? oldFragObj : newFragObj);
        // A deletion is recorded only when the fragment was live before and is now missing or
        // deleted, and overwriting is allowed.
        if (canOverwrite && (newFragObj == null || newFragObj.isDeleted()) && !oldFragObj.isDeleted()) {
          try {
            // See if we have an edit for the previous version for this fragment
            XLink lastEdit = DatabaseQuery.getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(
                this._database, this._uri, this._group, oldFragObj.getFragment(), true, true, true, null, null, null);
            if ( lastEdit == null ) {
              XLinkRule.createEditXLink(this._uri, oldFragObj.getFragment(), DOCUMENT_ORIGINAL_TITLE, DOCUMENTATION_ORIGINAL_ROLE, DOCUMENT_OLD_STATUS, true, this._group, null, null, oldFragObj.getContents().toString(), oldFragObj.getContentType(), this._originalAuthor, null, null, null, this._uriCreationDate, this._database);
            } else {
              lastEdit.setStatus(DOCUMENT_OLD_STATUS);
              if (DOCUMENT_ORIGINAL_TITLE.equals(lastEdit.getContentTitle())) {
                lastEdit.setDate(this._uriCreationDate);
              }
            }
            // For the default fragment (document) we update it to empty
            if (METADATA_FRAGMENT.equals(oldFrag)) {
              XLinkRule.createEditXLink(this._uri, METADATA_FRAGMENT, "Document Mediator Change", DOCUMENTATION_ROLE, null, false, this._group, null, null, "<properties />", oldFragObj.getContentType(), this._editsCreationDate, this._author, this._database);
            } else {
              XLinkRule.createEditXLink(this._uri, oldFragObj.getFragment(), "Document Mediator Change", DOCUMENTATION_HIDDEN_ROLE, null, false, this._group, null, null, "Content Deleted", "text/plain", this._editsCreationDate, this._author, this._database);

              // Archive the reverse xrefs of the removed fragment
              XLinkRule.archiveReverseXRefsForFragment(this._database, this._uri, oldFrag, this._group, this._editsCreationDate);

              // Get all URIs
              final Locator loc = LocatorRule.getLocatorByURIFragment(this._database, this._uri, oldFrag);
              List<URI> turis = DatabaseQuery.getURIsByLocatorTranscludedAllGroups(this._database, loc);
              for (URI turi : turis) {
                this.targetTranscludingUris.add(turi.getId());
              }
            }
            this.modified = true;
          } catch (DatabaseException ex) {
            LOGGER.error("Failed to delete fragment {}", oldFragObj.getFragment(), ex);
            this.errors.add("Failed to delete fragment " + oldFragObj.getFragment());
          }
        }
      }
    }
  }

  /**
   * Compare the two fragments contents and labels (possibly null)
   * 
   * @param newOne the fragment that's being added
   * @param oldOne the one that's already in the database
   * 
   * @return <code>true</code> if they contain the same elements
   */
  private boolean matchContents(Fragment newOne, Fragment oldOne) {
    String o = oldOne == null || oldOne.isDeleted() || oldOne.getComparisonContents() == null ? null : oldOne.getComparisonContents().toString().trim();
    String n = newOne == null || newOne.isDeleted() || newOne.getComparisonContents() == null ? null : newOne.getComparisonContents().toString().trim();
    // If they are both null, match
    if ((n == null && o == null) || (n != null && o != null
        && (n.length() == o.length() && o.equals(n)))) {
      String ol = oldOne == null ? null : oldOne.getLabels();
      String nl = newOne == null ? null : newOne.getLabels();
      return Objects.equals(ol, nl);
    }
    // ok, they don't match
    return false;
  }

  /**
   * Handles all the XRefs for this document.
   */
  private void handleXRefs() {
    // Map the existing locators of the URI by fragment
    Collection<Locator> locs = this._uri.getLocatorsCol();
    Map<String, Locator> locatorsMap = new HashMap<String, Locator>();
    for (Locator loc : locs) {
      locatorsMap.put(loc.getFragment(), loc);
    }
    // First the new list of fragments
    for (String fragment : this.newFragments.getFragments()) {
      // Skip the metadata fragment unless metadata is edited
      if (!this.editMetadata && fragment.equals(METADATA_FRAGMENT))
        continue;
      Fragment fragObject = this.newFragments.getFragment(fragment);
      // We only create xrefs for PSML documents
      if ("application/vnd.obvavik.psml+xml".equals(fragObject.getContentType())) {
        // Try to find the old fragment
        boolean newFragment = this.oldFragments == null || this.oldFragments.getFragment(fragment) == null;
        // Existing xrefs of a fragment may be archived only if the fragment is new or may be
        // overwritten. Otherwise the fragment is processed only when new fragments can be created,
        // and its unmatched xlinks are then kept.
        boolean canDelete = newFragment || this.newFragments.allowsOverwrite(fragObject);
        if (!canDelete && !this.newFragments.canCreateNewFragments()) {
          continue;
        }
        // Remove any existing XRefs
        removeExistingXRefs(fragObject, locatorsMap.get(fragment), canDelete);
        // Create the XRefs of the fragment not already stored
        createRemainingXRefs(fragObject, newFragment);
      }
    }
    // Now do the same for the old fragments that are no longer there
    if (this.oldFragments != null) {
      for (String fragment : this.oldFragments.getFragments()) {
        if (this.editMetadata || !fragment.equals(METADATA_FRAGMENT)) {
          // Fragments removed from the new content have all their xrefs archived when overwriting
          // is allowed.
          if (this.newFragments.getFragment(fragment) == null) {
            Fragment oldFrag = this.oldFragments.getFragment(fragment);
            if (this.newFragments.allowsOverwrite(oldFrag)) {
              removeExistingXRefs(oldFrag, locatorsMap.get(fragment), true);
            }
          }
        }
      }
    }
  }

  /**
   * Removes old xrefs for the old version of the fragment provided
   * 
   * @param fragment the fragment for which to remove all xrefs
   * @param loc the locator matching the fragment
   * @param deleteOldOnes if yes, then delete old ones, otherwise don't delete (likely the fragment is not deleted
   */
  private void removeExistingXRefs(Fragment fragment, Locator loc, boolean deleteOldOnes) {
    if (fragment == null || loc == null || !this.createXRefs || (!this.editMetadata && fragment.getFragment().equals(METADATA_FRAGMENT))) {
      return;
    }

    // Get list of XRef XLinks attached to this fragment locator.
    // The role of these XLinks can vary, the only thing that is always the same is that they hold XRefs.
    Predicate pred = Predicates.predicateXLinkForLocatorRoleContains(this._database, "xref-source");
    // Only xlinks in this group whose content role starts with "XRef" and whose status is not the
    // old status are matched. The "%" is a SQL LIKE wildcard, so "XRef" and "XRef-<display>" roles
    // are both covered.
    pred.addPredicate(Predicates.predicateXLinkForLocatorByGroupStatusContentRoleLike(this._database, this._group.getId(), DOCUMENT_OLD_STATUS, false, "XRef%"));// wildcard
    Iterator<LocatorForXLink> xlfs = loc.getXLinksForLocator(pred);

    // We defer removing the xlinks to avoid concurrent modification of the xlinks iterator.
    List<XLink> todelete = new ArrayList<XLink>();
    final Date changedDate = new Date();

    // For each one, figure out whether it should be archived.
    while (xlfs.hasNext()) {
      LocatorForXLink lfx = xlfs.next();
      // The XLink is matched by every attribute at once: target fragment, display, target URI,
      // title, type, reverse link, reverse title and type, labels, level and config. Changing any
      // one of them in the content archives the old xlink and creates a new one.
      FoundXRef found = findXRefForXLink(fragment, lfx);

      // If this one should be retained, then remove from the XRefs set
      if (found.xref() != null) {
        // Removing the matched XRef from the fragment is what stops createRemainingXRefs from
        // creating a duplicate xlink for it. This method must therefore run before
        // createRemainingXRefs for the same fragment.
        fragment.removeXRef(found.xref());

      } else if (deleteOldOnes) {
        // Otherwise, archive the old xlink.
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("XRef exists in database but not content: xlink is {}", lfx.getXLink().getId());
        }
        todelete.add(lfx.getXLink());
        // Only manual reverse links touch the target URI. found.targetURI() may be null if no
        // target locator was found, and the target is then skipped.
        URI turi = found.targetURI();
        if ("xref-source-manual-link".equals(lfx.getRole()) && turi != null) {
          // Update the modified date on the target
          turi.setLastModified(changedDate);
          this.targetTranscludingUris.add(found.targetURI().getId());
          if ("embed".equals(lfx.getLabel()) && URIRule.isPSML(turi)) {
            this.embedTargetUris.add(turi.getId());
          }
        }
      }
    }

    // Now delete the old xlinks
    for (XLink oldOne : todelete) {
      oldOne.setStatus(DOCUMENT_OLD_STATUS);
      oldOne.setStatusChangedDate(changedDate);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Removed XRef: XLinkId={}", oldOne.getId());
      }
    }
  }

  /**
   * Creates the xrefs remaining in the fragment, i.e. those not matched
   * to an existing xlink.
   * 
   * @param fragment the fragment the xref must be created for
   * @param isNewFragment <code>true</code> if the fragment is new, its XRefs are then
   *        flagged as modified
   */
  private void createRemainingXRefs(Fragment fragment, boolean isNewFragment) {
    if (this.editMetadata || !fragment.getFragment().equals(METADATA_FRAGMENT)) {
      // Now we pick up each one of the new xrefs
      for (XRef tempXRef : fragment.getXRefs()) {
        try {
          // There is no URI yet
          if (tempXRef.getUriid() == null)
            continue;
          URI target_uri = DatabaseQuery.getURIById(this._database, tempXRef.getUriid());
          if (target_uri == null) {
            this.errors.add("Failed to create a Cross-Reference as there is no URI with ID " + tempXRef.getUriid());
            continue;
          }
          // Create the new xrefs
          String contentrole = tempXRef.getDisplay() != null && !tempXRef.getDisplay().isEmpty() ? "XRef-" + tempXRef.getDisplay() : "XRef";
          XLink xl = XLinkRule.createXRefXLink(this._group, contentrole, tempXRef.getTitle(), this._author, tempXRef.getLabels(), tempXRef.getType(), tempXRef.getReverseLink(), tempXRef.getReverseTitle(), tempXRef.getReverseType(), this._uri, tempXRef.getSourceFragment(), target_uri, tempXRef.getTargetFragment(), this._editsCreationDate, this._database);
          tempXRef.setXLink(xl);
          // Update status if necessary
          if (isNewFragment) {
            fragment.setHasModifiedXRefs(true);
          }
          this.modified = true;
          // Set properties
          if (tempXRef.getLevel() != null)
            ObjectProperties.setXLinkProperty(xl, "level", Collections.singletonList(tempXRef.getLevel()));
          if (tempXRef.getConfig() != null)
            ObjectProperties.setXLinkProperty(xl, "config", Collections.singletonList(tempXRef.getConfig()));
          // For reverse links, the target URI is touched and recorded so callers can refresh
          // transclusions. Embeds into PSML targets are also tracked separately.
          if (tempXRef.getReverseLink()) {
            target_uri.setLastModified(this._editsCreationDate);
            this.targetTranscludingUris.add(target_uri.getId());
            if ("embed".equals(tempXRef.getType()) && URIRule.isPSML(target_uri)) {
              this.embedTargetUris.add(target_uri.getId());
            }
          }
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("New XRef has been added: XLinkId={}\n{}", xl.getId(), tempXRef.toString());
          }

        } catch (DatabaseException e) {
          LOGGER.error("Failed to create XRef: {}", e.getMessage());
          this.errors.add(e.getMessage());
        }
      }
    }
  }

  /**
   * Given a LocatorForXLink, find a newly created XRef in the fragment XRef
   * list.
   * 
   * @param fragment the fragment holding the XRefs
   * @param lfxFrom Any LocatorForXLink contained in the XLink (as the XLink itself
   *        is one!).
   * @return The found XRef (null if not found) with the target URI.
   */
  private FoundXRef findXRefForXLink(Fragment fragment, LocatorForXLink lfxFrom) {
    XLink from = lfxFrom.getXLink();
    boolean from_reverselink = false;
    String from_dbl_title = null;
    String from_reverse_type = null;
    URI from_uri = null;
    String from_title = null;
    String from_loc_frag = null;

    // Extract relevant data from the XLink.
    for (Iterator<LocatorForXLink> temp_lfxs = from.getLocatorsForXLink(); temp_lfxs.hasNext();) {
      LocatorForXLink temp_lfx = temp_lfxs.next();

      // Don't consider itself or the source.
      if (temp_lfx.equals(lfxFrom) || (temp_lfx.getRole() != null && temp_lfx.getRole().startsWith("xref-source"))) {
        continue;
      }

      // These values come from the source locator (lfxFrom) and are overwritten on each non-source
      // locator visited. Only the values from the first locator that has a Locator remain, because
      // the loop breaks there.
      from_reverselink = "xref-source-link".equals(lfxFrom.getRole()) || "xref-source-manual-link".equals(lfxFrom.getRole());
      from_dbl_title = lfxFrom.getTitle();
      from_reverse_type = temp_lfx.getLabel();
      from_title = temp_lfx.getTitle();
      Locator temp_lfx_locator = temp_lfx.getLocator();
      if (temp_lfx_locator != null) {
        from_uri = temp_lfx_locator.getURI();
        from_loc_frag = temp_lfx_locator.getFragment();
        break; // Stop at the first target with a locator
      } else {
        LOGGER.warn("Couldn't find locator.");
      }
    }

    // Compare. We need to compare all items from XRef because it probably has
    // been updated since it was created.
    for (XRef newXRef : fragment.getXRefs()) {
      if ((newXRef.getTargetFragment() != null && from_loc_frag != null) ? newXRef.getTargetFragment().equals(from_loc_frag) : (newXRef.getTargetFragment() == null && from_loc_frag == null)) {
        String from_role = from.getContentRole();
        String from_display = null;
        // A role of "XRef-foo" gives a display of "foo", since "XRef-" is 5 characters. A plain
        // "XRef" role gives a null display, which matches only an XRef with no display.
        if (from_role.contains("XRef-"))
          from_display = from_role.substring(5);
        if ((newXRef.getDisplay() != null && from_display != null) ? newXRef.getDisplay().equals(from_display) : (newXRef.getDisplay() == null && from_display == null)) {
          if ((newXRef.getUriid() != null && from_uri != null && from_uri.getId() != null) ? newXRef.getUriid().equals(from_uri.getId()) : (newXRef.getUriid() == null && (from_uri == null || from_uri.getId() == null))) {
            if ((newXRef.getTitle() != null && from_title != null) ? newXRef.getTitle().equals(from_title) : (newXRef.getTitle() == null && from_title == null)) {
              if ((newXRef.getType() != null && lfxFrom.getLabel() != null) ? newXRef.getType().equals(lfxFrom.getLabel()) : (newXRef.getType() == null && lfxFrom.getLabel() == null)) {
                // Both sides must agree on whether this is a reverse link. The reverse title and
                // type are compared only when it is one.
                if ((!from_reverselink || newXRef.getReverseLink()) && (from_reverselink || !newXRef.getReverseLink())) {
                  if (!from_reverselink || ((newXRef.getReverseTitle() != null && from_dbl_title != null) ? newXRef.getReverseTitle().equals(from_dbl_title) : (newXRef.getReverseTitle() == null && from_dbl_title == null)) && ((newXRef.getReverseType() != null && from_reverse_type != null) ? newXRef.getReverseType().equals(from_reverse_type) : (newXRef.getReverseType() == null && from_reverse_type == null))) {
                    if (!Labels.labelsAreDifferent(Labels.getLabels(from), newXRef.getLabels())) {
                      // All right: so far so good. Check level.
                      String from_level = XRef.getLevelFromXlink(from);
                      if ((newXRef.getLevel() != null && from_level != null) ? from_level.equals(newXRef.getLevel()) : (newXRef.getLevel() == null && from_level == null)) {
                        // Now check config.
                        String from_config = XRef.getConfigFromXlink(from);
                        if ((newXRef.getConfig() != null && from_config != null) ? from_config.equals(newXRef.getConfig()) : (newXRef.getConfig() == null && from_config == null)) {
                          // Found the matching XRef. Add to list of ones to be
                          // retained.
                          return new FoundXRef(newXRef, from_uri);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    // We didn't find it!
    return new FoundXRef(null, from_uri);
  }

  /**
   * Keeps track of a found XRef as well as the target URI.
   */
  @Immutable
  private static final class FoundXRef {

    private final XRef _xref;
    private final URI _targeturi;

    FoundXRef(XRef xref, URI targeturi) {
      this._xref = xref;
      this._targeturi = targeturi;
    }

    URI targetURI() {
      return this._targeturi;
    }

    public XRef xref() {
      return this._xref;
    }
  }

}
