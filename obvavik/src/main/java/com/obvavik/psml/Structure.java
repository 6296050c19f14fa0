package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A collection of utility functions useful to deal with XLinks used to store PSML structure information.
 */
public final class Structure {

  /**
   * Static utility methods only, so no instances.
   */
  private Structure() {}

  /**
   * Creates an XLink containing a document's structure XML and makes it current.
   * Any previous structure XLink whose title doesn't start with "Share" is made old and a new XLink created.
   *
   * @param structureXML document structure XML to save to database.
   * @param uri          document URI.
   * @param group        document group.
   * @param author       XLink author.
   * @param creationDate date to use for creation.
   * @param contentTitle the title of the XLink content.
   * @param database     Database to use for saving.
   *
   * @throws DatabaseException thrown if there is a problem communicating with the database.
   */
  public static void createStructureXLink(String structureXML, URI uri, Group group, Member author, Date creationDate, String contentTitle, Database database) throws DatabaseException {
    // Get any existing XLink, set its state to Old
    XLink structure = DatabaseQuery.getXLinkURIStructure(database, uri, group, null);
    // only make a copy XLinks that have no title or a title that doesn't start with "Share" - other ones are permanent
    if (structure != null && (structure.getContentTitle() == null || !structure.getContentTitle().startsWith("Share"))) {
      structure.setStatus("Documentation-Old");
    }
    // Create structure XLink
    XLinkRule.createStructureXLink(uri, group, database, structureXML, author, creationDate, contentTitle);
  }

  /**
   * Creates an XLink containing a document's structure XML and makes it current.
   * The fragment may be added after/before an existing fragment or sectionId
   *
   * @param fragDetails   an array containing the fragmentID to add, the section to addit to, the fragment to insert it after, and the fragement to insert it before.
   * @param uri          document URI.
   * @param group        document group.
   * @param author       XLink author.
   * @param database     Database to use for saving.
   *
   * @return true if the fragment was added, false otherwise
   *
   * @throws FoundationException thrown if there is a problem parsing the new structure.
   * @throws DatabaseException thrown if there is a problem communicating with the database.
   */
  public static boolean addFragmentToStructureXLink(String[] fragDetails, URI uri, Group group, Member author, Database database) throws FoundationException, DatabaseException {
    // Get any existing XLink, set its state to Old
    XLink structure = DatabaseQuery.getXLinkURIStructure(database, uri, group, null);
    // Get structure content - either from XLink or the document PSML
    InputStream content = getStructureContent(structure, uri, group, database);
    // parse the structure creating a new structure with the fragment added
    XMLStringWriter xmlStructure = new XMLStringWriter(XML.NamespaceAware.No);
    StructureHandler screator = new StructureHandler(xmlStructure);
    // The array must have at least four entries. The section at index 1 is ignored when index 2 or
    // 3 is non-null.
    screator.addNewFragment(fragDetails[0], fragDetails[1], fragDetails[2], fragDetails[3]);
    List<String> errors = new ArrayList<>();
    XMLHelpers.parse(content, screator, errors, null);
    // A missing target returns false before parse errors are looked at, and nothing is written to
    // the database.
    if (!screator.wasFragmentAdded())
      return false;
    // Parse errors are collected rather than thrown, so any error stops a partial structure from
    // being saved.
    if (!errors.isEmpty()) {
      StringBuilder err = new StringBuilder();
      for (String e : errors) {err.append(e+"\n");}
      throw new FoundationException("Failed to create URI structure: " + err.toString());
    }
    // only make a copy XLinks that have no title or a title that doesn't start with "Share" - other ones are permanent
    if (structure != null && (structure.getContentTitle() == null || !structure.getContentTitle().startsWith("Share"))) {
      structure.setStatus("Documentation-Old");
    }
    // Create structure XLink
    XLinkRule.createStructureXLink(uri, group, database, xmlStructure.toString(), author, null, "Fragment Add");
    return true;
  }

  /**
   * Enum used as move result types in the {@link #moveFragment} method.
   */
  public enum MoveResult {
    SUCCESS,
    FRAG_NOT_FOUND,
    TARGET_NOT_FOUND,
    FRAG_AND_TARGET_NOT_FOUND;
  }

  /**
   * Moves a fragment
   *
   * @param moveDetails   an array containing the fragmentID to move, the section to move it to, the fragment to insert it after, and the fragement to insert it before.
   * @param uri          document URI.
   * @param group        document group.
   * @param author       XLink author.
   * @param database     Database to use for saving.
   *
   * @return SUCCESS if the fragment was moved
   * @return FRAG_NOT_FOUND if the fragment (to move) was not found in the structure
   * @return TARGET_NOT_FOUND if the target fragments (to place the fragment after/before) were not found in the structure
   * @return FRAG_AND_TARGET_NOT_FOUND if both the  fragments (to move) and targets (place the fragment after/before) were not found in the structure
   *
   * @throws FoundationException thrown if there is a problem parsing the new structure.
   * @throws DatabaseException thrown if there is a problem communicating with the database.
   */
  public static MoveResult moveFragment(String[] moveDetails, URI uri, Group group, Member author, Database database) throws FoundationException, DatabaseException {
    // isolate the array values
    String fragment = moveDetails[0];
    String section = moveDetails[1];
    String afterfragment = moveDetails[2];
    String beforefragment = moveDetails[3];
    // Get any existing XLink, set its state to Old
    XLink structure = DatabaseQuery.getXLinkURIStructure(database, uri, group, null);
    // Get structure content - either from XLink or the document PSML
    InputStream content = getStructureContent(structure, uri, group, database);
    // parse the structure creating a new structure with the fragment moved
    XMLStringWriter xmlStructure = new XMLStringWriter(XML.NamespaceAware.No);
    StructureHandler screator = new StructureHandler(xmlStructure);
    // All three run in one parse. The check records whether the fragment exists, removal drops its
    // old fragment-ref, and the add writes it at the new place, so a moved fragment appears once.
    screator.checkFragment(fragment);
    screator.removeFragment(fragment);
    screator.addNewFragment(fragment, section, afterfragment, beforefragment);
    List<String> errors = new ArrayList<>();
    XMLHelpers.parse(content, screator, errors, null);
    // Both-missing is tested first, so it takes precedence over the single-missing results.
    if (!screator.wasFragmentFound() && !screator.wasFragmentAdded())
      return MoveResult.FRAG_AND_TARGET_NOT_FOUND;
    if (!screator.wasFragmentFound())
      return MoveResult.FRAG_NOT_FOUND;
    if (!screator.wasFragmentAdded())
      return MoveResult.TARGET_NOT_FOUND;
    if (!errors.isEmpty()) {
      StringBuilder err = new StringBuilder();
      for (String e : errors) {err.append(e+"\n");}
      throw new FoundationException("Failed to create URI structure: " + err.toString());
    }
    // only make a copy XLinks that have no title or a title that doesn't start with "Share" - other ones are permanent
    if (structure != null && (structure.getContentTitle() == null || !structure.getContentTitle().startsWith("Share"))) {
      structure.setStatus("Documentation-Old");
    }
    // Create structure XLink
    XLinkRule.createStructureXLink(uri, group, database, xmlStructure.toString(), author, null, "Fragment Move");
    return MoveResult.SUCCESS;
  }

  /**
   * Checks whether the URI's structure contains a fragment with the given ID
   *
   * @param fragment     the fragment ID to look for
   * @param uri          document URI.
   * @param group        document group.
   * @param database     Database to read the structure from.
   *
   * @return true if the fragment exists in the structure
   *
   * @throws FoundationException thrown if there is a problem parsing the structure.
   * @throws DatabaseException thrown if there is a problem communicating with the database.
   */
  public static boolean structureHasFragment(String fragment, URI uri, Group group, Database database) throws FoundationException, DatabaseException {

    // Get any existing structure XLink
    XLink structure = DatabaseQuery.getXLinkURIStructure(database, uri, group, null);
    // Get structure content - either from XLink or the document PSML
    InputStream content = getStructureContent(structure, uri, group, database);
    // parse the structure finding the fragment and checking found
    XMLStringWriter xmlStructure = new XMLStringWriter(XML.NamespaceAware.No);
    // The rewritten output is discarded and collected errors are not inspected. Only fragments
    // that are direct children of a top-level section count as found.
    StructureHandler verifier = new StructureHandler(xmlStructure);
    verifier.checkFragment(fragment);
    List<String> errors = new ArrayList<>();
    XMLHelpers.parse(content, verifier, errors, null);
    return verifier.wasFragmentFound();
  }

  /**
   * Removes a fragment from a document's structure and saves the result as a new structure XLink.
   * Any previous structure XLink whose title doesn't start with "Share" is made old.
   *
   * @param fragment     the fragment ID to remove.
   * @param uri          document URI.
   * @param group        document group.
   * @param author       XLink author.
   * @param db           Database to use for saving.
   *
   * @throws FoundationException thrown if there is a problem parsing the new structure.
   * @throws DatabaseException thrown if there is a problem communicating with the database.
   */
  public static void removeFragmentFromStructureXLink(String fragment, URI uri, Group group, Member author, Database db) throws FoundationException, DatabaseException {
    // Get any existing XLink, set its state to Old
    XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, group, null);
    // Get structure content - either from XLink or the document PSML
    InputStream content = getStructureContent(structure, uri, group, db);
    // parse the structure creating a new structure with the fragment  removed
    XMLStringWriter xmlStructure = new XMLStringWriter(XML.NamespaceAware.No);
    StructureHandler screator = new StructureHandler(xmlStructure);
    // There is no existence check: a new "Fragment Remove" XLink is created even when no fragment
    // matched.
    screator.removeFragment(fragment);
    List<String> errors = new ArrayList<>();
    XMLHelpers.parse(content, screator, errors, null);
    if (!errors.isEmpty()) {
      StringBuilder err = new StringBuilder();
      for (String e : errors) {err.append(e+"\n");}
      throw new FoundationException("Failed to create URI structure: " + err.toString());
    }
    // only make a copy XLinks that have no title or a title that doesn't start with "Share" - other ones are permanent
    if (structure != null && (structure.getContentTitle() == null || !structure.getContentTitle().startsWith("Share"))) {
      structure.setStatus("Documentation-Old");
    }
    // Create structure XLink
    XLinkRule.createStructureXLink(uri, group, db, xmlStructure.toString(), author, null, "Fragment Remove");
  }

  /**
   * Uses the structure XLink's first content when there is one, otherwise the document's own PSML.
   */
  static InputStream getStructureContent(XLink structure, URI uri, Group group, Database db) throws URIException {
    if (structure != null) {
      return new ByteArrayInputStream(structure.getContents().next().getData().getBytes(StandardCharsets.UTF_8));
    } else {
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      return resolver.getContent(db);
    }
  }

  /**
   * Rewrites a structure in one SAX pass. It copies the document element, top-level sections and
   * their titles, and turns each section child fragment into an empty fragment-ref carrying only
   * its id. A toc under the document becomes an empty toc. Everything else produces no output.
   */
  public static class StructureHandler extends DefaultHandler {
    private static final String DOCUMENT_ELEMENT = "document";
    private static final String SECTION_ELEMENT = "section";
    private static final String ID_ATTRIBUTE = "id";
    private final XMLWriter xml;
    private String fragmentToRemove = null;
    private String fragmentToCheck = null;
    private boolean fragmentToCheckFound = false;
    private String newFragment = null;
    private String sectionID = null;
    private String currentSectionID = null;
    private String afterFragment = null;
    private String beforeFragment = null;
    private boolean inCorrectSection = false;
    private boolean inSectionTitle = false;
    private boolean fragmentAdded = false;
    private boolean closeSection = false;
    private boolean addTOC = false;
    /**
     * Local names of open elements, used to find each element's parent.
     */
    private Stack<String> elements = new Stack<>();
    /** standard fragment ids grouped by their section prefix */
    private Map<String, List<String>> standardFragments = null;

    public StructureHandler(XMLWriter output) {
      this.xml = output;
    }

    public void addNewFragment(String frag, String sectionid, String after, String before) {
      this.newFragment = frag;
      // Precedence is after, then before, then section. For example, ("x", "s1", "f2", "f3") keeps
      // only after = "f2".
      this.sectionID = (after != null || before != null)? null : sectionid;
      this.afterFragment = after;
      this.beforeFragment = (after != null) ? null : before;
    }

    public void addStandardFragment(String frag) {
      // The map is created before the null check, so even a null call switches the handler to
      // collecting standard fragments.
      if (this.standardFragments == null) {
        this.standardFragments = new HashMap<>();
      }
      // ignore null fragments
      if (frag == null)
        return;
      // allow no standard. before/after naming convention
      int i = frag.indexOf('.');
      // Prefix examples: "2.0a" gives "2.0", "3." gives "3.1", "intro" gives "intro.1", and
      // "document.title" gives "document.title.1". Only the first character after the first dot is
      // kept.
      String prefix = frag + ".1";
      if (i != -1 && !"document.title".equals(frag)) {
        if (frag.length() < i + 2)
          prefix = frag.substring(0, i) + ".1";
        else
          prefix = frag.substring(0, i + 2);
      }
      List<String> section = this.standardFragments.get(prefix);
      if (section == null) {
        section = new ArrayList<>();
        this.standardFragments.put(prefix, section);
      }
      // Each id is listed once per prefix.
      if (!section.contains(frag))
        section.add(frag);
    }

    public void removeFragment(String frag) {
      this.fragmentToRemove = frag;
    }

    public void checkFragment(String frag) {
      this.fragmentToCheck = frag;
    }

    @Override
    public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
      String dad = this.elements.isEmpty() ? null : this.elements.peek();
      // work out which element starts a new section / section-title / fragment
      boolean isSection = SECTION_ELEMENT.equals(lName) && DOCUMENT_ELEMENT.equals(dad);
      // This is reset on every start tag, so only title text before the title's first child
      // element is copied.
      this.inSectionTitle = "title".equals(lName) && SECTION_ELEMENT.equals(dad);
      boolean isFragment = SECTION_ELEMENT.equals(dad) && (PSMLContentUtils.isFragmentElement(lName) || "fragment-ref".equals(lName));
      boolean isTOC = "toc".equals(lName) && DOCUMENT_ELEMENT.equals(dad);
      // close section if start of another section
      if (this.closeSection && !isTOC) {
        try {
          this.xml.closeElement();
        } catch (IOException ex) {
          throw new SAXException("Failed to close section", ex);
        }
        this.closeSection = false;
      }
      // start of next top level element
      if (this.addTOC) {
        try {
          this.xml.emptyElement("toc");
        } catch (IOException ex) {
          throw new SAXException("Failed to add TOC", ex);
        }
        this.addTOC = false;
      }
      // get id
      String id = atts.getValue("id");
      // start of a section?
      if (isSection) {
        // True only for the section whose id equals sectionID. sectionID is null whenever an after
        // or before target is set.
        this.inCorrectSection = this.sectionID != null && this.sectionID.equals(id);
        this.currentSectionID = id;
      }
      // is it the new fragment's beforeFragment?
      if (isFragment && id != null && id.equals(this.beforeFragment)) {
        // Written before the target's own fragment-ref, which is output further down.
        newFragment();
      }
      try {
        // fragment we need to check
        if (isFragment && this.fragmentToCheck != null && this.fragmentToCheck.equals(id)) {
          this.fragmentToCheckFound = true;
        }
        // if TOC mark for adding on next section
        if (isTOC) {
          this.addTOC = true;
        // if fragment and standard fragments, record for adding in
        } else if (isFragment && this.standardFragments != null) {
          // In this mode fragments are held back and written at the section's end. The removal
          // target is not applied here.
          addStandardFragment(id);
        // if fragment but not in removal list output fragment-ref
        } else if (isFragment && (this.fragmentToRemove == null || !this.fragmentToRemove.equals(id))) {
          this.xml.openElement("fragment-ref");
          if (id != null) {
            this.xml.attribute("id", id);
          }
          this.xml.closeElement();
        // otherwise if it's document,section or section title output it
        } else if (DOCUMENT_ELEMENT.equals(lName) || isSection || this.inSectionTitle) {
          this.xml.openElement(lName);
          // output attributes
          for (int i = 0; i < atts.getLength(); i++) {
            this.xml.attribute(atts.getLocalName(i), atts.getValue(i));
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open element " + lName, ex);
      }
      // if fragment and is the new fragment's after one
      if (isFragment && this.afterFragment != null && id != null && id.equals(this.afterFragment)) {
        // Written right after the target's fragment-ref. Each element matching the target id
        // inserts another copy.
        newFragment();
      }
      // push this element onto the stack
      this.elements.push(lName);
    }

    @Override
    public void endElement(String uri, String lName, String qName) throws SAXException {
      // pop the element from the stack
      this.elements.pop();
      String dad = this.elements.isEmpty() ? null : this.elements.peek();
      // work out section start and end tags
      boolean isSection = SECTION_ELEMENT.equals(lName) && DOCUMENT_ELEMENT.equals(dad);
      boolean isSectionTitle = "title".equals(lName) && SECTION_ELEMENT.equals(dad);
      // if standard-fragments are set, write them out
      if (isSection && this.standardFragments != null && this.currentSectionID != null) {
        // Standard fragments come before any new fragment added to the same section.
        writeStandardFragments();
      }
      // if new fragment and in correct section add it now.
      if (isSection && this.inCorrectSection) {
        // With a section target, the new fragment becomes that section's last child. If no section
        // has that id, nothing is added.
        newFragment();
      }
      // end of document?
      if (DOCUMENT_ELEMENT.equals(lName) || isSectionTitle) {
        try {
          // new fragment that has no section to go into at end of document
          if (DOCUMENT_ELEMENT.equals(lName) && this.sectionID == null && this.afterFragment == null && this.beforeFragment == null  && this.newFragment != null && this.closeSection) {
            // With no target at all, the fragment is appended to the last section, which is still
            // open because its close was deferred. A document with no sections gets nothing added.
            newFragment();
          }
          if (this.closeSection) {
            this.xml.closeElement();
            this.closeSection = false;
          }
          // make sure the TOC is added, shouldn't come up unless it's last but covers it to ensure it's added
          if (this.addTOC) {
            this.xml.emptyElement("toc");
            this.addTOC = false;
          }
          // close document/title
          this.xml.closeElement();
        } catch (IOException ex) {
          throw new SAXException("Failed to close element " + lName, ex);
        }
      // otherwise end of section so we can close it but this depends on what is next
      } else if (isSection){
        // Closed later, at the next start tag or at the document's end.
        this.closeSection = true;
      }
      // track in section title
      this.inSectionTitle = false;
    }

    /**
     * Writes the ".0" list and then the ".1" list for the current section, each sorted in place by
     * string order. For example, section "2" with "2.0b", "2.1x" and "2.0a" gives "2.0a", "2.0b",
     * "2.1x". Ids whose prefix matches no section's ".0" or ".1" are never written.
     */
    private void writeStandardFragments() throws SAXException {
      try {
        // section + .0 for before
        List<String> before = this.standardFragments.get(this.currentSectionID + ".0");
        if (before != null) {
          Collections.sort(before);
          for (String frag : before) {
            this.xml.openElement("fragment-ref");
            this.xml.attribute("id", frag);
            this.xml.closeElement();
          }
        }
        // section + .1 for after
        List<String> after = this.standardFragments.get(this.currentSectionID + ".1");
        if (after != null) {
          Collections.sort(after);
          for (String frag : after) {
            this.xml.openElement("fragment-ref");
            this.xml.attribute("id", frag);
            this.xml.closeElement();
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to write fragments for section ID:" + this.sectionID, ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Only title text is copied. All other character data is dropped.
      if (this.inSectionTitle) {
        try {
          this.xml.writeText(ch, start, length);
        } catch (IOException ex) {
          throw new SAXException("Failed to write text", ex);
        }
      }
    }

    private void newFragment() throws SAXException {
      // Write out the new fragment reference
      try {
        this.xml.openElement("fragment-ref");
        // Sets the added flag on every call, so the flag stays true once any copy is written.
        this.xml.attribute("id", this.newFragment);
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to output new fragment", ex);
      }
      this.fragmentAdded = true;
    }

    public boolean wasFragmentAdded() {
      return this.fragmentAdded;
    }

    public boolean wasFragmentFound() {
      return this.fragmentToCheckFound;
    }
  }
}
