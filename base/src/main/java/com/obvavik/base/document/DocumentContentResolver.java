package com.obvavik.base.document;

import com.obvavik.base.diffx.ObvaVikDiffTool;
import com.obvavik.base.publication.NumberedTOC;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.diffx.DiffXException;
import org.obvavik.diffx.config.WhiteSpaceProcessing;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The content of a document to send: its current PSML or that of a version, a fragment of it,
 * compared with another version, numbered for a publication and with its transclusions resolved.
 *
 * <p>The PSML of versions does not change, so it is cached until cleared.
 */
public class DocumentContentResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentContentResolver.class);

  /** The content of versions by "uriid/group/versionid". */
  private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

  private final Long uriid;

  private final String groupname;

  private @Nullable Long releaseId;

  private @Nullable Publication publication;

  private int position = 1;

  private @Nullable Long compareId;

  private boolean diffx;

  private boolean psmlFormat;

  private @Nullable String fragment;

  private boolean fragmentInfo;

  private @Nullable Long draftMember;

  private @Nullable UserDetails transclude;

  private @Nullable URIFetcher fetcher;

  private boolean transclusions;

  public DocumentContentResolver(Long uriid, String groupname) {
    this.uriid = uriid;
    this.groupname = groupname;
  }

  /**
   * @param groupid the ID of the group (the group name identifies it)
   */
  public DocumentContentResolver(Long uriid, String groupname, Long groupid) {
    this(uriid, groupname);
  }

  /**
   * @param id the version to load, <code>null</code> for the current content
   */
  public void setReleaseId(@Nullable Long id) {
    this.releaseId = id;
  }

  /**
   * @param position which inclusion of the document in the publication (from 1)
   * @param numbered whether the headings are numbered as in the publication
   */
  public void setPublication(@Nullable Publication publication, int position, boolean numbered) {
    this.publication = numbered ? publication : null;
    this.position = position;
  }

  /**
   * @param id    the version to compare with, -1 for the current content, <code>null</code> for none
   * @param diffx whether to mark up the differences in the content rather than add the compared
   *              fragments
   */
  public void setCompareId(@Nullable Long id, boolean diffx) {
    this.compareId = id;
    this.diffx = diffx;
  }

  public void setPSMLFormat(boolean psml) {
    this.psmlFormat = psml;
  }

  public void setFragment(String fragment) {
    this.fragment = fragment;
  }

  public void setFragmentInfo(boolean fragmentInfo) {
    this.fragmentInfo = fragmentInfo;
  }

  /**
   * Includes the drafts of this member.
   */
  public void includeDraftContent(Long memberid) {
    this.draftMember = memberid;
  }

  /**
   * Resolves the transclusions as this user.
   */
  public void setTransclude(UserDetails userDetails) {
    this.transclude = userDetails;
  }

  /**
   * Reads the source of the document from this fetcher instead of its file.
   */
  public void setFetcher(URIFetcher fetcher) throws URIException {
    this.fetcher = fetcher;
  }

  /**
   * @return whether the last content loaded had transclusions
   */
  public boolean hasTransclusions() {
    return this.transclusions;
  }

  /**
   * Forgets the cached versions of this document.
   */
  public void clearCacheDocument(Database db) {
    CACHE.keySet().removeIf(key -> key.startsWith(this.uriid + "/"));
  }

  /**
   * Forgets the cached content of a version of this document.
   */
  public void clearCacheDocument(Long versionid) {
    CACHE.keySet().removeIf(key -> key.startsWith(this.uriid + "/") && key.endsWith("/" + versionid));
  }

  /**
   * @return the content
   */
  public InputStream getContent(Database db) throws URIException {
    URI uri;
    try {
      uri = DatabaseQuery.getURIById(db, this.uriid);
    } catch (QueryFailedException ex) {
      throw new URIException(ex);
    }
    if (uri == null) throw new URIException("No URI with ID " + this.uriid);
    String content = load(db, uri, this.releaseId, this.fragment);
    if (this.compareId != null) {
      String other = load(db, uri, this.compareId < 0 ? null : this.compareId, this.fragment);
      content = this.diffx ? diff(content, other) : addCompare(content, other);
    }
    if (this.publication != null && !content.isEmpty()) {
      content = adjust(db, this.publication, this.position, uri, content);
    }
    if (this.psmlFormat && this.fragment == null && (URIRule.isPSML(uri) || URIRule.isFolder(uri) || URIs.isExternal(uri))) content = addURIInfo(content, uri);
    this.transclusions = false;
    if (this.transclude != null) {
      TransclusionResolver resolver = TransclusionManager.getInstance().getResolver(uri.getType());
      if (resolver != null && resolver.hasTransclusions(content)) {
        this.transclusions = true;
        StringWriter out = new StringWriter();
        try {
          resolver.resolveTransclusions(new StringReader(content), out, db, this.transclude);
        } catch (IOException ex) {
          throw new URIException("Unable to resolve transclusions", ex);
        }
        content = out.toString();
      }
    }
    return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
  }

  private String load(Database db, URI uri, @Nullable Long version, @Nullable String fragment) throws URIException {
    String key = version == null || this.draftMember != null || this.fetcher != null ? null
        : this.uriid + "/" + this.groupname + "/" + fragment + "/" + this.fragmentInfo + "/" + version;
    String cached = key == null ? null : CACHE.get(key);
    if (cached != null) return cached;
    PSMLContentResolver resolver = new PSMLContentResolver(db, uri, this.groupname);
    resolver.setFragment(fragment);
    resolver.setFragmentInfo(this.fragmentInfo);
    resolver.draftMember = this.draftMember;
    resolver.fetcher = this.fetcher;
    if (version != null) {
      try {
        XLink release = DatabaseQuery.getXLinkById(db, version);
        if (release == null) throw new URIException("No version with ID " + version);
        resolver.before = release.getDate();
      } catch (QueryFailedException ex) {
        throw new URIException(ex);
      }
    }
    String content = resolver.resolve();
    if (key != null) CACHE.put(key, content);
    return content;
  }

  /**
   * @return the content with the differences with the other marked up
   */
  static String diff(String content, String other) throws URIException {
    if (content.isEmpty() || other.isEmpty()) return content;
    ObvaVikDiffTool tool = new ObvaVikDiffTool(1000000);
    tool.setWhiteSpaceProcessing(WhiteSpaceProcessing.PRESERVE);
    StringWriter out = new StringWriter();
    try {
      tool.diff(new StringReader(content), new StringReader(other), out);
    } catch (DiffXException | IOException ex) {
      throw new URIException("Unable to compare versions: " + ex.getMessage(), ex);
    }
    return out.toString();
  }

  /**
   * @return the content where each fragment that differs in the other has a <code>compare</code>
   *         element with the other fragment in a <code>compareto</code>
   */
  static String addCompare(String content, String other) throws URIException {
    if (content.isEmpty() || other.isEmpty()) return content;
    Document doc = PSMLContentUtils.parse(content);
    Document previous = PSMLContentUtils.parse(other);
    for (Element f : PSMLContentResolver.fragments(doc)) {
      Element old = PSMLContentUtils.getFragment(previous, f.getAttribute("id"));
      if (old != null && old.isEqualNode(f)) continue;
      Element compare = doc.createElement("compare");
      Element compareto = doc.createElement("compareto");
      if (old != null) compareto.appendChild(doc.importNode(old, true));
      compare.appendChild(compareto);
      f.appendChild(compare);
    }
    return PSMLContentUtils.toXML(doc);
  }

  /**
   * @return the content with the <code>documentinfo</code> of the URI (that of the file is kept),
   *         its <code>uri</code> with the labels of the URI
   */
  static String addURIInfo(String content, URI uri) throws URIException {
    Document doc = PSMLContentUtils.parse(content);
    Element root = doc.getDocumentElement();
    List<Element> infos = PSMLContentResolver.list(root.getElementsByTagName("documentinfo"));
    Element u = infos.isEmpty() ? null : (Element) infos.get(0).getElementsByTagName("uri").item(0);
    if (!infos.isEmpty() && u == null) return content;
    if (u == null) {
      Element info = doc.createElement("documentinfo");
      u = doc.createElement("uri");
      u.setAttribute("id", uri.getId().toString());
      if (uri.getDocID() != null) u.setAttribute("docid", uri.getDocID());
      u.setAttribute("title", uri.getDisplayTitle());
      info.appendChild(u);
      root.insertBefore(info, root.getFirstChild());
    }
    for (Element old : PSMLContentResolver.list(u.getElementsByTagName("labels"))) old.getParentNode().removeChild(old);
    String[] labels = Labels.getLabels(uri);
    if (labels.length > 0) u.appendChild(doc.createElement("labels")).setTextContent(String.join(",", labels));
    return PSMLContentUtils.toXML(doc);
  }

  /**
   * Numbers the numbered headings of a document as at its place in a publication.
   */
  private static String adjust(Database db, Publication publication, int position, URI uri, String psml) throws URIException {
    NumberedTOC toc = PublicationManager.singleton().getNumberedTOC(db, publication, true);
    if (toc == null) return psml;
    return number(psml, toc.getPublicationTree(), toc, uri.getId(), position);
  }

  /**
   * Sets the <code>prefix</code> of the numbered headings of the document from the table of contents.
   */
  static String number(String psml, PublicationTree tree, NumberedTOC toc, Long uriid, int position) throws URIException {
    List<String> prefixes = new ArrayList<>();
    try {
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      xml.openElement("toc", true);
      tree.toXML(xml, uriid, position, toc.getFragmentNumbering(), true);
      xml.closeElement();
      for (Element e : PSMLContentResolver.list(PSMLContentUtils.parse(xml.toString()).getElementsByTagName("toc-element"))) {
        if (e.hasAttribute("prefix")) prefixes.add(e.getAttribute("prefix"));
      }
    } catch (IOException ex) {
      throw new URIException("Unable to number the document", ex);
    }
    if (prefixes.isEmpty()) return psml;
    Document doc = PSMLContentUtils.parse(psml);
    Iterator<String> next = prefixes.iterator();
    for (Element heading : PSMLContentResolver.list(doc.getElementsByTagName("heading"))) {
      if ("true".equals(heading.getAttribute("numbered")) && next.hasNext()) heading.setAttribute("prefix", next.next());
    }
    return PSMLContentUtils.toXML(doc);
  }

  /**
   * Adjusts content for a publication: numbers its headings as at its place in the publication.
   *
   * @param psml the PSML to adjust
   * @return the adjusted PSML
   */
  public static InputStream adjustContent(Database db, Publication publication, int position, URI uri, Group group,
      String psml, boolean fragmentInfo, @Nullable String version, boolean draft, @Nullable Object unused1,
      boolean compare, @Nullable Object unused2, @Nullable Object unused3) throws DatabaseException, URIException {
    String adjusted = psml.isEmpty() ? psml : adjust(db, publication, position, uri, psml);
    LOGGER.debug("Adjusted URI {} version {} for publication {}", uri.getId(), version, publication.getId());
    return new ByteArrayInputStream(adjusted.getBytes(StandardCharsets.UTF_8));
  }

}
