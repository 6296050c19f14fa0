package com.obvavik.base.document;

import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The current PSML of a document: its file under the documents folder with the structure and the
 * last edit of each fragment stored in the database applied to it.
 *
 * <p>The structure (a document of sections and <code>fragment-ref</code> elements) orders, adds
 * and removes fragments; an edit replaces its fragment, a hidden or deleted edit removes it, and
 * content other than PSML goes in a <code>media-fragment</code>.
 */
public class PSMLContentResolver {

  static final String PSML_TYPE = "application/vnd.obvavik.psml+xml";

  /** The last edit of a fragment. */
  static final class FragmentEdit {
    final @Nullable Long id;
    final boolean deleted;
    final String type;
    final String data;
    final String[] labels;
    FragmentEdit(@Nullable Long id, boolean deleted, @Nullable String type, @Nullable String data, String[] labels) {
      this.id = id;
      this.deleted = deleted;
      this.type = type == null ? PSML_TYPE : type;
      this.data = data == null ? "" : data;
      this.labels = labels;
    }
  }

  /** Finds the last edit of a fragment. */
  interface Edits {
    @Nullable FragmentEdit last(String fragment) throws URIException;
  }

  private final Database db;

  private final URI uri;

  private final String groupname;

  private @Nullable String fragment;

  private boolean fragmentInfo;

  /** The edits up to this date only (a release), or all. */
  @Nullable Date before;

  /** Whose drafts are included. */
  @Nullable Long draftMember;

  /** Where the source is read instead of the file. */
  @Nullable URIFetcher fetcher;

  public PSMLContentResolver(Database db, URI uri, String groupname) {
    this.db = db;
    this.uri = uri;
    this.groupname = groupname;
  }

  /**
   * @param fragment     the fragment to return alone
   * @param unused       always <code>null</code>
   * @param fragmentInfo whether to include the edit, labels of the fragment
   */
  public void setFragment(String fragment, @Nullable Object unused, boolean fragmentInfo) {
    this.fragment = fragment;
    this.fragmentInfo = fragmentInfo;
  }

  void setFragmentInfo(boolean fragmentInfo) {
    this.fragmentInfo = fragmentInfo;
  }

  void setFragment(@Nullable String fragment) {
    this.fragment = fragment;
  }

  /**
   * @return the PSML of the document, or of the fragment: one the structure does not hold (just
   *         removed from it, or named with no content yet) as the file has it, else the empty fragment
   */
  public InputStream getContent() throws URIException {
    String psml = resolve();
    if (psml.isEmpty() && this.fragment != null) psml = output(assemble(readSource(), null, id -> null), this.fragment, null, this.uri.getId());
    if (psml.isEmpty() && this.fragment != null) psml = "<fragment id=\"" + this.fragment + "\"/>";
    return new ByteArrayInputStream(psml.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @return the PSML (document or fragment) as a string
   */
  String resolve() throws URIException {
    // a folder or an external URL has no file: its PSML is an empty document
    if (URIRule.isFolder(this.uri) || URIs.isExternal(this.uri))
      return "<document level=\"portable\" type=\"" + (URIRule.isFolder(this.uri) ? "folder" : "url") + "\"/>";
    Group group = group();
    String source = readSource();
    if (!URIRule.isPSML(this.uri) && !String.valueOf(this.uri.getType()).endsWith("xml")) return source;
    String structure = null;
    try {
      XLink s = DatabaseQuery.getXLinkURIStructure(this.db, this.uri, group, this.before == null ? new Date() : this.before);
      Content c = s == null ? null : first(s);
      if (c != null) structure = c.getData();
    } catch (QueryFailedException ex) {
      throw new URIException(ex);
    }
    Map<String, FragmentEdit> found = new LinkedHashMap<>();
    Document doc = assemble(source, structure, id -> {
      FragmentEdit e = lastEdit(group, id);
      if (e != null) found.put(id, e);
      return e;
    });
    return output(doc, this.fragment, this.fragmentInfo ? found : null, this.uri.getId());
  }

  private Group group() throws URIException {
    try {
      Group group = DatabaseQuery.getGroupByName(this.db, this.groupname);
      if (group == null) throw new URIException("No group named " + this.groupname);
      return group;
    } catch (QueryFailedException ex) {
      throw new URIException(ex);
    }
  }

  private String readSource() throws URIException {
    try {
      if (this.fetcher != null) return IOUtils.toString(this.fetcher.getContent(), StandardCharsets.UTF_8);
      File file = new File(URIRule.getRealPath(this.uri.getPath()));
      if (!file.isFile()) throw new URIException("No file for URI " + this.uri.getId());
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      throw new URIException("Unable to read content of URI " + this.uri.getId(), ex);
    }
  }

  private @Nullable FragmentEdit lastEdit(Group group, String id) throws URIException {
    try {
      XLink edit = DatabaseQuery.getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(this.db,
          this.uri, group, id, true, false, false, this.draftMember, this.before, null);
      if (edit == null) return null;
      Content c = first(edit);
      boolean deleted = "Documentation-Hidden".equals(edit.getContentRole()) || "Documentation-Deleted".equals(edit.getContentRole());
      return new FragmentEdit(edit.getId(), deleted, c == null ? null : c.getType(), c == null ? null : c.getData(), Labels.getLabels(edit));
    } catch (QueryFailedException ex) {
      throw new URIException(ex);
    }
  }

  private static @Nullable Content first(XLink xlink) {
    Iterator<Content> i = xlink.getContents();
    return i.hasNext() ? i.next() : null;
  }

  // The assembly ---------------------------------------------------------------------------------

  /**
   * @param source    the PSML of the file
   * @param structure the structure to apply, or <code>null</code>
   * @param edits     the last edit of each fragment
   * @return the document with the structure and edits applied
   */
  static Document assemble(String source, @Nullable String structure, Edits edits) throws URIException {
    Document doc = PSMLContentUtils.parse(source);
    if (structure != null) applyStructure(doc, PSMLContentUtils.parse(structure));
    for (Element f : fragments(doc)) {
      FragmentEdit edit = edits.last(f.getAttribute("id"));
      if (edit == null) continue;
      if (edit.deleted) {
        f.getParentNode().removeChild(f);
      } else {
        Element replacement = PSML_TYPE.equals(edit.type) && !edit.data.isEmpty()
            ? (Element) doc.importNode(PSMLContentUtils.parse(edit.data).getDocumentElement(), true)
            : media(doc, f.getAttribute("id"), edit);
        f.getParentNode().replaceChild(replacement, f);
      }
    }
    return doc;
  }

  private static Element media(Document doc, String id, FragmentEdit edit) {
    Element media = doc.createElement(PSML_TYPE.equals(edit.type) ? "fragment" : "media-fragment");
    media.setAttribute("id", id);
    if (!PSML_TYPE.equals(edit.type)) media.setAttribute("mediatype", edit.type);
    media.setTextContent(edit.data);
    return media;
  }

  /** Puts the fragments in the sections and order of the structure; others are removed. */
  private static void applyStructure(Document doc, Document structure) {
    Map<String, Element> byId = new HashMap<>();
    for (Element f : fragments(doc)) {
      byId.put(f.getAttribute("id"), f);
      f.getParentNode().removeChild(f);
    }
    Map<String, Element> sections = new HashMap<>();
    for (Element s : list(doc.getElementsByTagName("section"))) {
      sections.put(s.getAttribute("id"), s);
      s.getParentNode().removeChild(s);
    }
    Element root = doc.getDocumentElement();
    for (Element s : list(structure.getElementsByTagName("section"))) {
      Element section = sections.get(s.getAttribute("id"));
      if (section == null) section = (Element) doc.importNode(s, false);
      for (Element child : list(section.getChildNodes())) {
        if (!"title".equals(child.getLocalName()) && !"title".equals(child.getTagName())) section.removeChild(child);
      }
      for (Element ref : list(s.getChildNodes())) {
        if (!PSMLContentUtils.isFragmentElement(ref.getTagName()) && !"fragment-ref".equals(ref.getTagName())) continue;
        String id = ref.getAttribute("id");
        Element f = byId.get(id);
        if (f == null) {
          f = doc.createElement("fragment");
          f.setAttribute("id", id);
        }
        section.appendChild(f);
      }
      root.appendChild(section);
    }
  }

  /**
   * Writes the document, or one of its fragments in a <code>document-fragment</code>, with the
   * <code>fragmentinfo</code> of the edits when given.
   */
  static String output(Document doc, @Nullable String fragment, @Nullable Map<String, FragmentEdit> info, Long uriid) throws URIException {
    if (fragment == null) {
      if (info != null && !info.isEmpty()) {
        Element root = doc.getDocumentElement();
        Node before = first(root, "toc");
        if (before == null) before = first(root, "section");
        root.insertBefore(fragmentInfo(doc, info, null), before);
      }
      return PSMLContentUtils.toXML(doc);
    }
    Element f = PSMLContentUtils.getFragment(doc, fragment);
    if (f == null) return "";
    Element wrapper = doc.createElement("document-fragment");
    wrapper.setAttribute("uriid", String.valueOf(uriid));
    wrapper.setAttribute("id", fragment);
    if (info != null && info.containsKey(fragment)) wrapper.appendChild(fragmentInfo(doc, info, fragment));
    wrapper.appendChild(f);
    return PSMLContentUtils.toXML(wrapper);
  }

  private static Element fragmentInfo(Document doc, Map<String, FragmentEdit> info, @Nullable String only) {
    Element fi = doc.createElement("fragmentinfo");
    for (Map.Entry<String, FragmentEdit> e : info.entrySet()) {
      if (only != null && !only.equals(e.getKey())) continue;
      Element locator = doc.createElement("locator");
      locator.setAttribute("fragment", e.getKey());
      if (e.getValue().id != null) locator.setAttribute("editid", e.getValue().id.toString());
      if (e.getValue().labels.length > 0) {
        Element labels = doc.createElement("labels");
        labels.setTextContent(String.join(",", e.getValue().labels));
        locator.appendChild(labels);
      }
      fi.appendChild(locator);
    }
    return fi;
  }

  private static @Nullable Element first(Element parent, String name) {
    for (Element e : list(parent.getChildNodes())) {
      if (name.equals(e.getTagName())) return e;
    }
    return null;
  }

  static List<Element> fragments(Document doc) {
    List<Element> fragments = new ArrayList<>();
    for (Element e : list(doc.getElementsByTagName("*"))) {
      if (PSMLContentUtils.isFragmentElement(e.getTagName()) && e.hasAttribute("id")) fragments.add(e);
    }
    return fragments;
  }

  static List<Element> list(NodeList nodes) {
    List<Element> elements = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i) instanceof Element) elements.add((Element) nodes.item(i));
    }
    return elements;
  }

}
