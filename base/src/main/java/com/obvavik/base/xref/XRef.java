package com.obvavik.base.xref;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;

/**
 * A cross-reference from a fragment of a document (the source) to a document or one of its
 * fragments (the target): read from an <code>xref</code>, <code>blockxref</code> or
 * <code>image</code> element of PSML, or from the XLink that keeps it in the database.
 *
 * <p>In the database, an XRef is an XLink with the content role "XRef[-display]", the title as
 * content title, the type, the labels and the properties reverselink, reversetitle, reversetype,
 * level and config; it is linked to the source fragment ("xref-source") and to the target
 * ("xref-link").
 */
public class XRef {

  /** Attributes describing the target, filled from it when it is found. */
  private static final List<String> TARGET_ATTRIBUTES = Arrays.asList("urititle", "href", "mediatype", "docid", "urilabels");

  /** The attributes of the element (PSML), in order. */
  private final Map<String, String> attributes = new LinkedHashMap<>();

  private final String element;

  private final boolean ignoreURIID;

  private @Nullable URI source;

  private @Nullable String sourceFragment;

  private @Nullable URI target;

  private @Nullable XLink xlink;

  private @Nullable String content;

  private @Nullable String warning;

  private boolean modified = false;

  private boolean add = false;

  private boolean del = false;

  /**
   * An XRef kept in the database.
   */
  public XRef(XLink xlink) {
    this.element = "xref";
    this.ignoreURIID = false;
    setXLink(xlink);
  }

  /**
   * An XRef read from PSML.
   *
   * @param source      the document it is in
   * @param fragment    the fragment it is in
   * @param atts        the attributes of the element
   * @param element     "xref", "blockxref" or "image"
   * @param readId      whether the <code>id</code> attribute (the ID of its XLink) is kept
   * @param ignoreURIID whether the target is found from the other attributes than its ID
   */
  public XRef(URI source, String fragment, Attributes atts, String element, boolean readId, boolean ignoreURIID) {
    this.element = element.toLowerCase();
    this.ignoreURIID = ignoreURIID;
    // Read from content, it is to be added unless the database already has it
    this.add = true;
    this.source = source;
    this.sourceFragment = fragment;
    for (int i = 0; i < atts.getLength(); i++) {
      String name = atts.getLocalName(i).isEmpty() ? atts.getQName(i) : atts.getLocalName(i);
      if (!readId && "id".equals(name)) continue;
      if (ignoreURIID && "uriid".equals(name)) continue;
      this.attributes.put(name, atts.getValue(i));
    }
    if (isImage() && !this.attributes.containsKey("href") && atts.getValue("src") != null) {
      this.attributes.put("href", atts.getValue("src"));
    }
  }

  /**
   * An XRef from a <code>reversexref</code> of PSML: from a fragment (<code>frag</code>) of another
   * document (<code>uriid</code>) to a fragment of this one.
   *
   * @param source   the document the XRef is in
   * @param fragment the fragment it points to
   */
  public XRef(URI source, String fragment, Attributes atts) {
    this(source, "default", atts, "xref", true, false);
    this.sourceFragment = this.attributes.getOrDefault("frag", "default");
    this.attributes.put("frag", fragment);
    this.attributes.remove("uriid");
    this.attributes.keySet().removeAll(TARGET_ATTRIBUTES);
    if (atts.getValue("forwardtitle") != null) this.attributes.put("title", atts.getValue("forwardtitle"));
    if (atts.getValue("forwardtype") != null) this.attributes.put("type", atts.getValue("forwardtype"));
  }

  /**
   * A copy of an XRef.
   */
  public XRef(XRef xref) {
    this.element = xref.element;
    this.ignoreURIID = xref.ignoreURIID;
    this.attributes.putAll(xref.attributes);
    this.source = xref.source;
    this.sourceFragment = xref.sourceFragment;
    this.target = xref.target;
    this.xlink = xref.xlink;
    this.content = xref.content;
    this.add = xref.add;
    this.del = xref.del;
  }

  /**
   * Loads the XRef from its XLink.
   */
  public final void setXLink(XLink xlink) {
    this.xlink = xlink;
    this.attributes.clear();
    this.attributes.put("id", xlink.getId().toString());
    this.source = xlink.getUri();
    for (LocatorForXLink lfx : xlink.getLocatorsForXLinkCol()) {
      if (lfx.getRole() != null && lfx.getRole().startsWith("xref-source")) {
        if (this.source == null) this.source = lfx.getLocator().getURI();
        this.sourceFragment = lfx.getLocator().getFragment();
      } else if ("xref-link".equals(lfx.getRole())) {
        this.target = lfx.getLocator().getURI();
        put("frag", lfx.getLocator().getFragment());
        if ("image".equals(lfx.getLabel())) put("element", "image");
      }
    }
    if (this.target != null) put("uriid", this.target.getId().toString());
    String role = xlink.getContentRole() == null ? "" : xlink.getContentRole();
    int dash = role.indexOf("XRef-");
    if (dash >= 0) put("display", role.substring(dash + 5));
    put("title", xlink.getContentTitle());
    put("type", xlink.getType());
    String[] labels = Labels.getLabels(xlink);
    if (labels.length > 0) put("labels", String.join(",", labels));
    Map<String, List<String>> props = ObjectProperties.toMap(xlink.getProperties());
    for (String name : new String[] {"reverselink", "reversetitle", "reversetype", "level", "config"}) {
      List<String> values = props.get(name);
      if (values != null && !values.isEmpty()) put(name, values.get(0));
    }
    if (this.target != null) describeTarget(this.target);
  }

  private void put(String name, @Nullable String value) {
    if (value != null) this.attributes.put(name, value);
  }

  private void describeTarget(URI uri) {
    put("urititle", uri.getDisplayTitle());
    put("href", uri.getPath());
    put("mediatype", uri.getType());
    put("docid", uri.getDocID());
    put("urilabels", uri.getLabels());
  }

  // Target --------------------------------------------------------------------------------------

  /**
   * Finds the target from the <code>uriid</code>, else from the <code>href</code> (relative to
   * the folder of the source) and brings its attributes up to date; a warning tells what could not
   * be found.
   *
   * @param basePath the folder of the source document
   */
  public void retrieveTarget(Database db, String scheme, String host, @Nullable Integer port, String basePath) {
    this.warning = null;
    try {
      Long id = getUriid();
      URI found = id == null ? null : DatabaseQuery.getURIById(db, id);
      String href = this.attributes.get("href");
      if (found == null && href != null && !href.isEmpty()) {
        String path = href.startsWith("/") || href.contains("://") ? href : basePath + '/' + href;
        URL url = path.contains("://") ? new URL(path) : new URL(scheme, host, port == null ? -1 : port, path);
        found = URIRule.getURIByURL(db, new URL(url.toURI().normalize().toString()));
      }
      if (found == null) {
        this.warning = "Unable to find target of XRef " + (id != null ? "to URI " + id : href != null ? "to " + href : "without target")
            + " in fragment " + this.sourceFragment;
        return;
      }
      this.target = found;
      String before = this.attributes.toString();
      this.attributes.put("uriid", found.getId().toString());
      describeTarget(found);
      this.modified = !before.equals(this.attributes.toString());
    } catch (DatabaseException | MalformedURLException | java.net.URISyntaxException ex) {
      this.warning = "Unable to find target of XRef in fragment " + this.sourceFragment + ": " + ex.getMessage();
    }
  }

  /**
   * Loads the target from the <code>uriid</code>.
   *
   * @throws FoundationException if the ID is not a number or the target cannot be loaded
   */
  public void retrieveTargetWithURIID(Database db) throws FoundationException {
    String id = this.attributes.get("uriid");
    if (id == null) return;
    try {
      this.target = DatabaseQuery.getURIById(db, Long.valueOf(id));
    } catch (NumberFormatException ex) {
      throw new FoundationException("Invalid URI ID " + id);
    } catch (QueryFailedException ex) {
      throw new FoundationException("Unable to load URI " + id, ex);
    }
  }

  // PSML -----------------------------------------------------------------------------------------

  /**
   * Writes the XRef as PSML with its content and closes it.
   */
  public void xRefToPSML(XMLWriter xml) throws IOException {
    xRefToPSML(xml, null, null, true);
  }

  /**
   * Writes the XRef as PSML.
   *
   * @param db      not needed
   * @param groupid not needed
   * @param close   whether to write the content and close the element (otherwise the caller adds
   *                to it and closes it)
   */
  public void xRefToPSML(XMLWriter xml, @Nullable Database db, @Nullable Long groupid, boolean close) throws IOException {
    xml.openElement(isImage() ? "image" : "blockxref".equals(this.element) ? "blockxref" : "xref", true);
    for (Map.Entry<String, String> att : this.attributes.entrySet()) {
      if (!"element".equals(att.getKey())) xml.attribute(att.getKey(), att.getValue());
    }
    if (this.source != null && !this.attributes.containsKey("frag")) xml.attribute("frag", "default");
    if (close) {
      writeContent(xml);
      xml.closeElement();
    }
  }

  /**
   * Writes the XRef as in the document it was read from.
   *
   * @param content whether to write its content
   * @param close   whether to close the element
   */
  public void xRefToPSML(XMLStringWriter xml, @Nullable Object unused1, @Nullable Object unused2, boolean content, boolean close) throws IOException {
    xml.openElement(this.element, true);
    for (Map.Entry<String, String> att : this.attributes.entrySet()) {
      if (!"element".equals(att.getKey())) xml.attribute(att.getKey(), att.getValue());
    }
    if (content && this.content != null) xml.writeXML(this.content);
    if (close) xml.closeElement();
  }

  /**
   * Writes the XRef without the attributes which follow its target (title, path...), to compare.
   */
  public void xRefToPSMLForComparison(XMLStringWriter xml) throws IOException {
    xml.openElement(this.element, true);
    for (Map.Entry<String, String> att : this.attributes.entrySet()) {
      if (!TARGET_ATTRIBUTES.contains(att.getKey()) && !"id".equals(att.getKey()) && !"element".equals(att.getKey())) {
        xml.attribute(att.getKey(), att.getValue());
      }
    }
    if (this.content != null) xml.writeXML(this.content);
    xml.closeElement();
  }

  public void reverseXRefToPSML(XMLWriter xml) throws IOException {
    reverseXRefToPSML(xml, null, null, true);
  }

  public void reverseXRefToPSML(XMLWriter xml, boolean close) throws IOException {
    reverseXRefToPSML(xml, null, null, close);
  }

  /**
   * Writes the XRef as a <code>reversexref</code> of its target: from its source.
   */
  public void reverseXRefToPSML(XMLWriter xml, @Nullable Database db, @Nullable Long groupid, boolean close) throws IOException {
    xml.openElement("reversexref", true);
    if (this.attributes.containsKey("id")) xml.attribute("id", this.attributes.get("id"));
    if (this.source != null) {
      xml.attribute("uriid", this.source.getId().toString());
      xml.attribute("urititle", this.source.getDisplayTitle());
      xml.attribute("href", this.source.getPath());
      xml.attribute("mediatype", this.source.getType());
      if (this.source.getDocID() != null) xml.attribute("docid", this.source.getDocID());
    }
    xml.attribute("frag", this.sourceFragment == null ? "default" : this.sourceFragment);
    xml.attribute("targetfrag", getTargetFragment());
    for (String name : new String[] {"display", "labels", "level", "config"}) {
      if (this.attributes.containsKey(name)) xml.attribute(name, this.attributes.get(name));
    }
    if (getReverseTitle() != null) xml.attribute("title", getReverseTitle());
    if (getReverseType() != null) xml.attribute("type", getReverseType());
    if (getTitle() != null) xml.attribute("forwardtitle", getTitle());
    if (getType() != null) xml.attribute("forwardtype", getType());
    if (close) {
      String text = getReverseTitle() != null ? getReverseTitle() : this.source != null ? this.source.getDisplayTitle() : null;
      if (text != null) xml.writeText(text);
      xml.closeElement();
    }
  }

  private void writeContent(XMLWriter xml) throws IOException {
    if (this.content != null) xml.writeXML(this.content);
    else if (getTitle() != null && !getTitle().isEmpty()) xml.writeText(getTitle());
    else if (this.target != null) xml.writeText(this.target.getDisplayTitle());
  }

  // Accessors ------------------------------------------------------------------------------------

  public @Nullable URI getTargetURI() {
    return this.target;
  }

  public @Nullable URI getSourceURI() {
    return this.source;
  }

  /**
   * @return the ID of the target URI, <code>null</code> if none or not a number
   */
  public @Nullable Long getUriid() {
    String id = this.attributes.get("uriid");
    if (id == null || !id.matches("[0-9]{1,18}")) return null;
    return Long.valueOf(id);
  }

  public @Nullable Long getTargetURIId() {
    return getUriid();
  }

  public String getTargetFragment() {
    return this.attributes.getOrDefault("frag", "default");
  }

  public String getSourceFragment() {
    return this.sourceFragment == null ? "default" : this.sourceFragment;
  }

  /**
   * @return whether the target links back to the source (true unless reverselink="false")
   */
  public boolean getReverseLink() {
    return !"false".equals(this.attributes.get("reverselink"));
  }

  public boolean isImage() {
    return "image".equals(this.element) || "image".equals(this.attributes.get("element")) || "image".equals(this.attributes.get("type"));
  }

  public boolean isAlternate() {
    return "alternate".equals(this.attributes.get("type"));
  }

  public @Nullable String getDisplay() {
    return this.attributes.get("display");
  }

  public @Nullable String getTitle() {
    return this.attributes.get("title");
  }

  public void setTitle(String title) {
    this.attributes.put("title", title);
  }

  public String[] getLabels() {
    return Labels.toArray(this.attributes.get("labels"));
  }

  public @Nullable String getType() {
    return this.attributes.get("type");
  }

  public @Nullable String getReverseTitle() {
    return this.attributes.get("reversetitle");
  }

  public @Nullable String getReverseType() {
    return this.attributes.get("reversetype");
  }

  public @Nullable String getLevel() {
    return this.attributes.get("level");
  }

  public @Nullable String getConfig() {
    return this.attributes.get("config");
  }

  public static @Nullable String getLevelFromXlink(XLink xlink) {
    List<String> values = ObjectProperties.toMap(xlink.getProperties()).get("level");
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  public static @Nullable String getConfigFromXlink(XLink xlink) {
    List<String> values = ObjectProperties.toMap(xlink.getProperties()).get("config");
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  /**
   * @param content the content of the element (XML)
   */
  public void setContent(String content) {
    this.content = content;
  }

  /**
   * @return what could not be found by {@link #retrieveTarget}, <code>null</code> if all was found
   */
  public @Nullable String getWarning() {
    return this.warning;
  }

  /**
   * @return whether {@link #retrieveTarget} changed the attributes
   */
  public boolean wasModified() {
    return this.modified;
  }

  public void setAdd(boolean add) {
    this.add = add;
  }

  public void setDel(boolean del) {
    this.del = del;
  }

  public boolean getAdd() {
    return this.add;
  }

  public boolean getDel() {
    return this.del;
  }

  public @Nullable XLink getXLink() {
    return this.xlink;
  }

  /**
   * Two XRefs are equal when they link the same fragments in the same way (the attributes kept in
   * the database) and have the same add and delete flags.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (!(o instanceof XRef)) return false;
    XRef x = (XRef) o;
    return Objects.equals(id(this.source), id(x.source)) && getSourceFragment().equals(x.getSourceFragment())
        && Objects.equals(getUriid(), x.getUriid()) && getTargetFragment().equals(x.getTargetFragment())
        && Objects.equals(emptyToNull(getDisplay()), emptyToNull(x.getDisplay())) && Objects.equals(emptyToNull(getTitle()), emptyToNull(x.getTitle()))
        && Objects.equals(emptyToNull(getType()), emptyToNull(x.getType())) && getReverseLink() == x.getReverseLink()
        && Objects.equals(emptyToNull(getReverseTitle()), emptyToNull(x.getReverseTitle()))
        && Objects.equals(emptyToNull(getReverseType()), emptyToNull(x.getReverseType()))
        && Arrays.equals(getLabels(), x.getLabels()) && Objects.equals(getLevel(), x.getLevel())
        && Objects.equals(getConfig(), x.getConfig()) && this.add == x.add && this.del == x.del;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id(this.source), getSourceFragment(), getUriid(), getTargetFragment(), emptyToNull(getTitle()));
  }

  private static @Nullable Long id(@Nullable URI uri) {
    return uri == null ? null : uri.getId();
  }

  private static @Nullable String emptyToNull(@Nullable String s) {
    return s == null || s.isEmpty() ? null : s;
  }

  @Override
  public String toString() {
    return "XRef " + id(this.source) + '#' + getSourceFragment() + " -> " + getUriid() + '#' + getTargetFragment() + ' ' + this.attributes;
  }

}
