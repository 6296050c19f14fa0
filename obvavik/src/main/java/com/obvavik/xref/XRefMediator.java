package com.obvavik.xref;

import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkChanges;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicate;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.ObjectProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Matches XRefs parsed from document content with XRef XLinks already stored, creating new XLinks,
 * archiving removed ones and optionally creating edits for fragments whose XRefs changed. Errors
 * are collected unless failOnFirstError is set.
 */
public final class XRefMediator {

  private static final Logger LOGGER = LoggerFactory.getLogger(XRefMediator.class);

  private final Group group;
  private final URI uri;
  private final Member author;
  private final XLinkChanges xlchange;
  private final Database database;
  private final Date creationDate;
  private List<XRef> xrefsList = new ArrayList<>();
  private boolean createEdit = true;
  private boolean failOnFirstError = false;
  private final List<String> errors = new ArrayList<>();
  private final List<String> warnings = new ArrayList<>();
  private int nbOfXrefsCreated = 0;
  private boolean includeUnresolvedXRefs = true;

  private String fragmentNewContent = null;

  private boolean buildStructure = false;
  private String structureXML = null;

  /**
   * A null creation date is replaced with the current time, so creationDate is never null
   * afterwards.
   */
  public XRefMediator(Group grp, URI u, Member authorXl, XLinkChanges xlChange, Date creationdate,
      Database db) {
    this.group = grp;
    this.author = authorXl;
    this.database = db;
    this.uri = u;
    this.xlchange = xlChange;
    this.creationDate = creationdate == null ? new Date() : creationdate;
  }

  public void setFailOnFirstError(boolean failOnFirstErr) {
    this.failOnFirstError = failOnFirstErr;
  }

  public void setBuildStructure(boolean build) {
    this.buildStructure = build;
  }

  /**
   * Set whether the XRef code should create edit if XRefs are found and need an update.
   * 
   * <p>By default the mediator will create edits if necessary.</p>
   * 
   * @param createedit <code>true</code> so that the mediator creates edits when necessary;
   *                   <code>false</code> otherwise.
   */
  public void setCreateEdit(boolean createedit) {
    this.createEdit = createedit;
  }

  /**
   * Set whether unresolved XRefs (ie. XRefs for which target doesn't exist yet) should be
   * included.
   * 
   * <p>By default, they are included.</p>
   * 
   * @param includeUnresolved <code>true</code> so that unresolved XRefs are included (default
   *                          behaviour); <code>false</code> otherwise.
   */
  public void setIncludeUnresolvedXRefs(boolean includeUnresolved) {
    this.includeUnresolvedXRefs = includeUnresolved;
  }

  public List<XRef> getXrefsList() {
    return xrefsList;
  }

  public String getNewFragmentContent() {
    return this.fragmentNewContent;
  }

  public String getStructureXML() {
    return this.structureXML;
  }

  /**
   * Find in the {@link InputStream content} all the declared XRefs and merge them with the
   * existing xlinks in database. New XLinks are created if some new XRefs are found.
   * 
   * @param content   the fragment contents to parse to find XRefs in.
   * @param loc       the URI locator from which the xrefs should be taken into account.
   * @throws XRefException if an error occurs and the mediator fails on first error.
   */
  public void mediateFragment(InputStream content, Locator loc) throws XRefException {
    loadXRefsFromContent(content, loc.getFragment());
    markXRefs(this.group, loc);
    parseAndCreateXRefs(this.group, false);
    // The list is emptied so a later call on the same mediator does not process these XRefs again;
    // errors and warnings are kept.
    this.xrefsList.clear();

    // If errors occurred, log it
    if (!errors.isEmpty() && LOGGER.isDebugEnabled()) {
      LOGGER.debug("Errors found while parsing XRefs:");
      for (String err : errors) {
        LOGGER.debug(err);
      }
    }

  }

  /**
   * For shared content, as the xrefsList are dependant on the group on which they are created,
   * the parsing needs to be done for each possible group the fragment can be in. We create a
   * shared edit for each XLink parsed.
   * 
   * @param content   the fragment contents to parse to find XRefs in.
   * @param loc       the URI locator from which the xrefs should be taken into account.
   * @param groups    the groups where the document can be shared to.
   * 
   * @throws XRefException if an error occurs and the mediator fails on first error.
   */
  public void mediateSharedFragment(InputStream content, Locator loc, Collection<Group> groups)
      throws XRefException {

    // No edits are created for shared content
    this.createEdit = false;
    loadXRefsFromContent(content, loc.getFragment());
  
    for (Group xgroup : groups) {
      List<XRef> shared_xrefs = new ArrayList<>();
      for (XRef xref : this.xrefsList) {
        // The copy is taken before markXRefs appends deletion markers and clears add flags, so the
        // next group starts from the parsed XRefs alone with every add flag as the parser left it.
        shared_xrefs.add(new XRef(xref));
      }
      markXRefs(xgroup, loc);
      parseAndCreateXRefs(xgroup, true);
      // The list that was just marked and processed for this group is dropped and replaced by the
      // untouched copy; processing the same list again would skip XRefs already marked as existing
      // in an earlier group.
      this.xrefsList = shared_xrefs;
    }
    this.xrefsList.clear();

    // If errors occurred, log it
    if (!errors.isEmpty() && LOGGER.isDebugEnabled()) {
      LOGGER.debug("Errors found while parsing XRefs:");
      for (String err : errors) {
        LOGGER.debug(err);
      }
    }
  }

  /**
   * For a new document, as we browse the content to parse the XRef, we directly create the
   * XLinks.
   * 
   * @param content   the document contents to parse to find XRefs in.
   * @throws XRefException if an error occurs and the mediator fails on first error.
   */
  public void mediateNewDocument(InputStream content) throws XRefException {

    loadXRefsFromContent(content, null);
    // For a new document, all locator are new
    for (Locator loc : this.uri.getLocatorsCol()) {
      markXRefs(this.group, loc);
    }
    parseAndCreateXRefs(this.group, false);
    this.xrefsList.clear();

    // If errors occurred, log it
    if (!errors.isEmpty() && LOGGER.isDebugEnabled()) {
      LOGGER.debug("Errors found while parsing XRefs:");
      for (String err : errors) {
        LOGGER.debug(err);
      }
    }
  }

  public List<String> getErrorsAndWarnings() {
    List<String> errorsAndWarnings = new ArrayList<>(this.errors);
    errorsAndWarnings.addAll(this.warnings);
    return errorsAndWarnings;
  }

  public List<String> getErrors() {
    return this.errors;
  }

  public List<String> getWarnings() {
    return this.warnings;
  }

  public int getNbOfXrefsCreated() {
    return this.nbOfXrefsCreated;
  }


  /**
   * Re-parses the contents from the {@link InputStream content} in order to retrieve the XRefs info
   * and resolve their targets. Edits are created for fragments when needed.
   * 
   * @param content   the fragment contents to parse to find XRefs in.
   * @param frag      optional: fragment ID to parse only one fragment, or set <code>null</code> to
   *                  parse all fragments. 
   * @throws XRefException if an error occurs and the mediator fails on first error.
   */
  public void loadXRefsFromContent(InputStream content, String frag) throws XRefException {
    // Parse the contents
    XRefHandler xrefHandler = new XRefHandler(uri, this.buildStructure);
    xrefHandler.setIncludeUnresolvedXRefs(this.includeUnresolvedXRefs);
    if (frag != null) {
      xrefHandler.setOnlyFragment(frag);
    }
    try {
      xrefHandler.parse(content);
    } catch (IOException e) {
      LOGGER.error("Failed to parse the XML contents", e);
      if (this.failOnFirstError) {
        throw new XRefException("Failed to load XRef: " + e.getMessage(), null);
      } else {
        this.errors.add("Failed to load XRef: " + e.getMessage());
      }
    } catch (SAXException e) {
      LOGGER.error("Failed to parse the XML contents", e);
      if (this.failOnFirstError) {
        throw new XRefException("Failed to parse the XML: " + e.getMessage(), null);
      } else {
        this.errors.add("Failed to load XRef: " + e.getMessage());
      }
    } catch (ParserConfigurationException e) {
      LOGGER.error("Failed to parse the XML contents", e);
      if (this.failOnFirstError) {
        throw new XRefException("Failed to parse the XML: " + e.getMessage(), null);
      } else {
        this.errors.add("Failed to load XRef: " + e.getMessage());
      }
    } finally {
      try {
        content.close();
      } catch (IOException e) {
        LOGGER.error("Failed to close the XML contents stream", e);
      }
    }

    if (xrefHandler != null) {
      this.errors.addAll(xrefHandler.getErrors());
    }

    // Handler errors are checked only after the stream is closed and any parse exception handled,
    // so in fail-first mode errors from both sources are reported together.
    if (!this.errors.isEmpty() && this.failOnFirstError) {
      throw new XRefException("Could not load Cross references", this.errors);
    }

    // Get the structure XML
    if (this.buildStructure) {
      // TODO Add warnings and errors to the response / summary
      this.structureXML = xrefHandler.getStructureXML();
    }

    // Get uri path to get the parent folder
    String basePath = this.uri.getPath();
    // Everything after the last '/' is cut off, so "/a/b/doc.psml" gives the folder "/a/b" used to
    // resolve relative targets; a path without any '/' makes lastIndexOf return -1 and substring
    // throw.
    basePath = basePath.substring(0, basePath.lastIndexOf('/'));

    // lets find all the fragments in the document that might have an xref
    Iterator<String> fragments = xrefHandler.getFragments();
    while (fragments.hasNext()) {
      String fragment = fragments.next();

      boolean xrefWasUpdated = false;

      Iterator<XRef> xrefs = xrefHandler.getXRefs(fragment);
      boolean hasXRefs = xrefs.hasNext();
      while (xrefs.hasNext()) {

        XRef xr = xrefs.next();
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Found following xref in fragment {}:\n{}", fragment, xr.toString());
        }
        this.xrefsList.add(xr);

        // Try to retrieve the XRef target
        xr.retrieveTarget(database, uri.getScheme(), uri.getHost().getName(), uri.getPort(), basePath);
        String message = xr.getWarning();
        if (message != null) {
          if (xr.getTargetURI() == null) {
            LOGGER.error("Failed to retrieve XRef target: {}", message);
            this.errors.add(message);
            // An XRef whose target cannot be resolved is dropped from the list and recorded as an
            // error; a warning with a resolved target only adds a warning and keeps the XRef.
            this.xrefsList.remove(xr);
          } else {
            this.warnings.add(message);
          }
        }

        // Save status
        if (xr.wasModified()) {
          xrefWasUpdated = true;
        }
      }

      // Update cached contents, only set new content if there are XRefs found
      this.fragmentNewContent = hasXRefs ? xrefHandler.getContents(fragment).toString() : null;

      // Create edits if an XRef was updated, or for the default fragment when parsing the whole document
      if (this.createEdit && (xrefWasUpdated || ("default".equals(fragment) && frag == null))) {
        // Edits are created even for fragments without XRefs, in which case the contents are read
        // from the handler here.
        String newContents = this.fragmentNewContent == null ? xrefHandler.getContents(fragment)
            .toString() : this.fragmentNewContent;
        LOGGER.debug("Edit needs to be created for fragment {} with content: {}", fragment,
            newContents);
        try {
          // Only PSML documents keep their own media type for the edit; everything else is stored
          // as "text/xml".
          String ctype = URIRule.isPSML(uri) ? uri.getType() : "text/xml";
          XLink xl = XLinkRule.createEditXLink(this.uri, fragment, "Document XRef Change",
              "Documentation", null, false, this.group, null, null, newContents, ctype, this.author,
              null, null, null, this.creationDate, this.database);
          if (this.xlchange != null) {
            this.xlchange.addXLinkChange(xl, "added", Notify.SILENT);
          }
        } catch (DatabaseException e) {
          LOGGER.error("Failed to create Edit: {}", e.getMessage());
          if (this.failOnFirstError) {
            throw new XRefException("Failed to create Edit: " + e.getMessage(), null);
          } else {
            this.errors.add(e.getMessage());
          }
        }
      }
    }
  }

  /**
   * Compares the list of XRefs from the locator with the parsed xrefs in order to decide to delete
   * or add an XRef.
   * 
   * @param xgroup the group of the XRefs.
   * @param loc    the locator to check xrefs deletion/addition in the database.
   */
  private void markXRefs(Group xgroup, Locator loc) {
    if (loc == null) {
      return;
    }

    // Only XLinks with an "xref-source" locator role, in this group, not already archived as
    // "Documentation-Old" and with a content role starting with "XRef" are compared against the
    // parsed content.
    Predicate pred = Predicates.predicateXLinkForLocatorRoleContains(database, new String[]{"xref-source"});
    pred.addPredicate(Predicates.predicateXLinkForLocatorByGroupStatusContentRoleLike(database,
        xgroup.getId(), "Documentation-Old", false, new String[]{"XRef%"}));
    Iterator<LocatorForXLink> xlfs = loc.getXLinksForLocator(pred);

    // For each xref already existing...
    while (xlfs.hasNext()) {
      LocatorForXLink lfx = xlfs.next();
      XRef xRef = new XRef(lfx.getXLink());
      xRef.setAdd(true);
      // The lookup relies on XRef.equals to match a database XLink against a parsed XRef;
      // setAdd(true) is applied first so both sides carry the same add flag when compared.
      int xlinkfoundindex = this.xrefsList.indexOf(xRef);

      // If the xlink doesn't exist in the xreflist, then we should delete it.
      if (xlinkfoundindex != -1) {
        // We keep the XRef for the next test (don't add it if it already exists)
        // but "Mark" the xref to not save it again
        XRef xl_embed = this.xrefsList.get(xlinkfoundindex);
        // Clearing the add flag on the parsed XRef keeps parseAndCreateXRefs from creating a
        // second XLink for a link that already exists.
        xl_embed.setAdd(false);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("XRef exists in content and database: {}", xRef.toString());
        }
      } else {
        // !!! Careful : A change to the link may appear as if the XLink have been deleted and
        // another added
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("XRef exists in database but not content: {}", xRef.toString());
        }
        // An XRef present in the database but not in the parsed content is appended with only the
        // delete flag, so parseAndCreateXRefs archives its XLink instead of creating one.
        xRef.setDel(true);
        xRef.setAdd(false);
        this.xrefsList.add(xRef);
      }
    }

  }

  private void parseAndCreateXRefs(Group xgroup, boolean sharedEdit) throws XRefException {

    // A separate copy is used for the status and last-modified stamps so changing it cannot alter
    // the creation date given to new XLinks.
    Date changedDate =
        (this.creationDate == null) ? new Date() : new Date(this.creationDate.getTime());

    // New links: failures are recorded and the remaining XRefs are still processed
    for (XRef tempXRef : this.xrefsList) {
      if (tempXRef.getAdd()) {
        try {
          Long uid = tempXRef.getUriid();
          URI target_uri = (uid == null) ? null : DatabaseQuery.getURIById(database, uid);
          // An XRef without a target URI id, or whose id matches no URI, is skipped silently and
          // not counted.
          if (target_uri != null) {
            String contentrole = "XRef";
            // A non-empty display value becomes a content role suffix, for example display
            // "inline" gives "XRef-inline", which the "XRef%" filter in markXRefs still matches.
            if (tempXRef.getDisplay() != null && !"".equals(tempXRef.getDisplay()))
              contentrole += "-" + tempXRef.getDisplay();
            XLink xl = XLinkRule.createXRefXLink(xgroup, contentrole, tempXRef.getTitle(), this.author,
                  tempXRef.getLabels(), tempXRef.getType(), tempXRef.getReverseLink(),
                  tempXRef.getReverseTitle(), tempXRef.getReverseType(), uri,
                  tempXRef.getSourceFragment(), target_uri, tempXRef.getTargetFragment(), this.creationDate,
                  sharedEdit, database);
            // The count covers only successfully created XLinks and accumulates across every
            // mediate call on this instance.
            this.nbOfXrefsCreated++;
            if (tempXRef.getLevel() != null) {
              ObjectProperties.setXLinkProperty(xl, "level", Collections.singletonList(tempXRef.getLevel()));
            }
            if (tempXRef.getConfig() != null) {
              ObjectProperties.setXLinkProperty(xl, "config", Collections.singletonList(tempXRef.getConfig()));
            }
            if (this.xlchange != null) {
              this.xlchange.addXLinkChange(xl, "added", Notify.SILENT);
            }
            if (tempXRef.getTargetURI() != null) {
              tempXRef.getTargetURI().setLastModified(changedDate);
            }
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("New XRef has been added: XLinkId={}\n{}", xl.getId(),
                  tempXRef.toString());
            }
          }
        } catch (DatabaseException e) {
          LOGGER.error("Failed to create XRef: {}", e.getMessage());
          if (this.failOnFirstError) {
            throw new XRefException("Failed to create Cross-Reference: " + e.getMessage(), null);
          } else {
            this.errors.add(e.getMessage());
          }
        }
      } else if (tempXRef.getDel()) {
        // Removed Links
        XLink temp_xl = tempXRef.getXLink();
        // Removal archives the XLink by status instead of deleting it, which also keeps it out of
        // later markXRefs queries.
        temp_xl.setStatus("Documentation-Old");
        temp_xl.setStatusChangedDate(changedDate);
        if (this.xlchange != null) {
          this.xlchange.addXLinkChange(temp_xl, "archived", Notify.SILENT);
        }
        if (tempXRef.getTargetURI() != null) {
          tempXRef.getTargetURI().setLastModified(changedDate);
        }

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Removed XRef: XLinkId={}\n{}", temp_xl.getId(), tempXRef.toString());
        }

      }
    }
  }

}
