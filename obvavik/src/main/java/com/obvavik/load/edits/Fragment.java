package com.obvavik.load.edits;

import com.obvavik.base.xref.XRef;
import com.obvavik.common.Immutable;
import com.obvavik.common.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a fragment in the master file
 */
public final class Fragment {

  /**
   * The id of the fragment.
   */
  private final String fragment;

  /**
   * The content type, should always be text/xml if using psml.
   * <p>This changes behaviour in getContents() as content could come in
   * as escaped XML so needs to know whether to go through an escape
   * routine.
   */
  private String contentType = "text/xml";

  /**
   * The parts making up this fragment's content in PSML
   */
  private final List<ContentPart> parts = new ArrayList<>();

  /**
   * The cached contents of this fragment, computed from its parts and
   * unescaped for plain text content.
   */
  private StringBuffer contents = null;

  /**
   * The comparison version of this fragment's contents as a string buffer.
   */
  private StringBuffer comparisonContents = null;

  /**
   * The list of fragments to merge into this one
   */
  private final List<XRef> xrefs = new ArrayList<>();

  /**
   * Fragment has an edit:xlink on a parent
   */
  private Long editXLinkID = null;

  /**
   * Flag to say whether this fragment is marked as deleted either directly in
   * the master document or indirectly through an edit:xlink on it or one of its
   * parents.
   * <p>Note that the parent edit itself will have a marker on it to do the
   * deletion, the children (or this fragment) do not required a separate edit
   * command to delete.
   */
  private boolean isDeleted = false;

  /**
   * If this fragment or one of its parents has a moved-in or edit parent whose
   * xrefs have been modified to point to this one (i.e. for updates
   * its parent neither case can't just be deleted it has to have its xrefs
   * modified for publications not just comparisons).
   */
  private boolean hasModifiedXRefs = false;

  /**
   * If there is an edit:lock parameter on the parent marker
   */
  private boolean allowsOverwrite = true;

  /**
   * The string of labels present on this edit fragment element, if any;
   * null otherwise
   */
  private String labels = null;

  /**
   * Any notes attached to this fragment.
   */
  private List<Note> notes = new ArrayList<>();

  /**
   * Creates a new fragment.
   *
   * @param frag the id of the fragment
   * @param ctype The content type, either text/xml or text/plain.
   */
  public Fragment(String frag, String ctype) {
    // The given type replaces the text/xml default. It decides whether contents are unescaped as
    // text/plain.
    this.fragment = frag;
    this.contentType = ctype;
  }

  /**
   * Sets the edit:xlink id if found from an attribute in the edit PSML.
   *
   * @param xlinkid The edit:xlink id literally as provided
   */
  public void setEditXLinkID(String xlinkid) {
    // Long.parseLong throws NumberFormatException for null as well as for non-numeric text. Either
    // case leaves no id, and hasEditXLink() returns false.
    try {
      this.editXLinkID = Long.parseLong(xlinkid);
    } catch (NumberFormatException ex) {
      this.editXLinkID = null;
    }
  }

  /**
   * Label attached to the fragment via edit
   */
  public String getLabels() {
    return this.labels;
  }

  /**
   * Labels to attach to the fragment after being edited
   */
  public void setLabels(String labs) {
    // A null or empty value leaves any previously set labels in place rather than clearing them.
    if (!Strings.isEmpty(labs))
      this.labels = labs;
  }

  /**
   * Adds a note to this fragment
   * @param title      The note's title
   * @param content    The note's content
   * @param labs       The note's labels
   */
  public void addNote(String title, String content, String labs) {
    Note note = new Note(title, content, labs);
    this.notes.add(note);
  }

  public Note getNote(int index) {
    // An index past the end gives null. A negative index still throws IndexOutOfBoundsException
    // from the list.
    if (index >= this.notes.size())
      return null;
    return this.notes.get(index);
  }

  public boolean hasNote(Note note) {
    if (note == null)
      return false;
    // Matches by value through Note.equals, so a separately built note with the same title,
    // content and labels counts as present.
    return this.notes.contains(note);
  }

  /**
   * Whether an explicit edit:xlink on the master parent exists (to notice an auto-xlink)
   */
  public boolean hasEditXLink() {
    return this.editXLinkID != null;
  }

  public Long getEditXlinkID() {
    return this.editXLinkID;
  }

  /**
   * When no matching fragment is found on either host or guest, or
   * when the guest fragment has been deleted then instruct whether
   * the fragment should be deleted.
   *
   * @param deleted true if the fragment is marked as deleted
   */
  public void setDeleted(boolean deleted) {
    this.isDeleted = deleted;
  }

  /**
   * Sets the content type
   *
   * @param contenttype The type of content (text/xml or text/plain) to know how to process it
   */
  public void setContentType(String contenttype) {
    boolean wasPlain = "text/plain".equals(this.contentType);
    this.contentType = contenttype;
    // Applies unescaping to buffers that were already computed, unless they were already
    // unescaped as text/plain. Buffers not yet computed are unescaped when first built, using
    // the type set here.
    if (!wasPlain) {
      unescapeXML(this.contents);
      unescapeXML(this.comparisonContents);
    }
  }

  public String getContentType() {
    return this.contentType;
  }

  public boolean isDeleted() {
    return this.isDeleted;
  }

  /**
   * Adds a direct contents for this fragment. Any content type will be
   * set afterwards. Any xref already in the contents already be in here.
   *
   * @param allparts The full set of content, as parts
   */
  public void addContents(List<ContentPart> allparts) {
    this.parts.addAll(allparts);
  }

  /**
   * Adds an xref instruction for this fragment.
   *
   * @param xref The xref to add
   */
  public void addXref(XRef xref) {
    this.xrefs.add(xref);
  }

  /**
   * Returns the content of this fragment in PSML.
   *
   * @return The string representation in PSML
   */
  public StringBuffer getContents() {
    // Contents are built once from the parts present at that moment. Parts added later are not
    // reflected, so addContents() must come first. The returned buffer is the cached one itself,
    // so changes to it alter what later calls return.
    if (this.contents == null)
      computeContents();
    return this.contents;
  }

  /**
   * Returns the comparison content of this fragment.
   *
   * @return The string comparison representation in PSML
   */
  public StringBuffer getComparisonContents() {
    // Either getter computes both buffers together.
    if (this.comparisonContents == null)
      computeContents();
    return this.comparisonContents;
  }

  private void computeContents() {
    this.contents = new StringBuffer();
    this.comparisonContents = new StringBuffer();
    for (ContentPart part : this.parts) {
      this.contents.append(part.toString());
      this.comparisonContents.append(part.toComparisonString());
    }
    unescapeXML(this.contents);
    unescapeXML(this.comparisonContents);
  }

  /**
   * The fragment id and/or any of its parents have had their xrefs modified
   * (i.e. moved in, etc.)
   */
  public void setHasModifiedXRefs(boolean hasXRefs) {
    this.hasModifiedXRefs = hasXRefs;
  }

  public boolean hasModifiedXRefs() {
    return this.hasModifiedXRefs;
  }

  public void setAllowsOverwrite(boolean overwrite) {
    this.allowsOverwrite = overwrite;
  }

  public boolean allowsOverwrite() {
    return this.allowsOverwrite;
  }

  /**
   * Removes an xref from the fragment
   *
   * @param xref The xref to remove
   */
  public void removeXRef(XRef xref) {
    // Removes only the first element equal to the given xref, as List.remove(Object) does.
    this.xrefs.remove(xref);
  }

  /**
   * Returns the xrefs for this fragment stored as a list.
   *
   * @return Fragments to merge in
   */
  public List<XRef> getXRefs() {
    // Returns the live list, so changes made by callers affect this fragment.
    return this.xrefs;
  }

  /**
   * Returns the fragment id.
   *
   * @return The fragment id for this fragment
   */
  public String getFragment() {
    return this.fragment;
  }

  /**
   * Return this fragment's content as a String.
   *
   * @return The contents in PSML format.
   */
  public String toString() {
    // Does not trigger computation: returns an empty string until getContents() or
    // getComparisonContents() has run.
    return (this.contents == null) ? "" : this.contents.toString();
  }

  /**
   * Reverts any &amp;amp;, &amp;lt; and &amp;gt; into true ampersand, lessthan and
   * greaterthan (note that it may not be exactly the same file since &amp;quot; won't
   * map to ").  This is used for plain text files that contain xml, which we have to
   * process.
   *
   * @param xml The buffer to unescape in place, only when the content type is text/plain
   */
  private void unescapeXML(StringBuffer xml) {
    // Only text/plain content is changed. text/xml and any other type pass through unchanged, as
    // does a null buffer whose contents have not been computed yet.
    if (xml != null && "text/plain".equals(this.contentType)) {
      int max = xml.length();
      // This is a single forward pass that edits the buffer in place. Each replacement shortens
      // the buffer, so max drops by the characters removed (4 for &amp;, 3 for &lt; and &gt;) and
      // the loop stays within bounds. Scanning resumes after the replaced character, so "&amp;lt;"
      // becomes "&lt;", not "<". &quot; and numeric references are left as they are.
      for (int i = 0; i < max; i++) {
        char c = xml.charAt(i);
        if (c == '&') {
          // look for a &amp;, &lt; or &gt;
          if (xml.length() >= i+5 && "&amp;".equals(xml.substring(i, i+5))) {
            xml.replace(i, i+5, "&");
            max-=4;
          } else if (xml.length() >= i+4 && "&lt;".equals(xml.substring(i, i+4))) {
            xml.replace(i, i+4, "<");
            max-=3;
          } else if (xml.length() >= i+4 && "&gt;".equals(xml.substring(i, i+4))) {
            xml.replace(i, i+4, ">");
            max-=3;
          }
        }
      }
    }
  }

  @Immutable
  protected static final class Note {

    private final String _title;

    private final String _content;

    private final String _labels;

    public Note(String title, String content, String labels) {
      this._title = title;
      this._content = content;
      this._labels = labels;
    }

    public String title() {
      return this._title;
    }

    public String content() {
      return this._content;
    }

    public String labels() {
      return this._labels;
    }

    private int hash = 0;
    @Override
    public int hashCode() {
      // The hash is computed lazily and cached. The fields are final, so the cached value cannot
      // go stale. A result that happens to be 0 is recomputed on each call.
      if (this.hash == 0) {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this._content == null) ? 0 : this._content.hashCode());
        result = prime * result + ((this._labels == null) ? 0 : this._labels.hashCode());
        result = prime * result + ((this._title == null) ? 0 : this._title.hashCode());
        this.hash = result;
      }
      return this.hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      // Compares the same three fields that hashCode() uses, with two nulls counted as equal, so
      // equal notes always share a hash.
      Note other = (Note) obj;
      if (this._title != null) {
        if (!this._title.equals(other._title))
          return false;
      } else if (other._title != null)
        return false;
      if (this._content != null) {
        if (!this._content.equals(other._content))
          return false;
      } else if (other._content != null)
        return false;
      if (this._labels != null) {
        if (!this._labels.equals(other._labels))
          return false;
      } else if (other._labels != null)
        return false;
      return true;
    }
  }
}
