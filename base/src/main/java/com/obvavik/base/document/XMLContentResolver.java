/*
 * Produces the XML of a URI as a UTF-8 byte stream. PSMLContentResolver first fetches the content
 * through the given fetcher and applies its edits. Optional steps then add document info, reverse
 * cross-references and unresolved markers on a parsed DOM before it is serialized again. The
 * setters only take effect if called before getContent, which reads all four flags; each flag
 * defaults to false.
 */
package com.obvavik.base.document;

import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.ReverseXRefs;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The content of an XML document read by a fetcher with its edits applied, and optionally the
 * information about the document, its fragments and the cross-references to it.
 */
public final class XMLContentResolver {

  private final Database db;

  private final URI uri;

  private final URIFetcher fetcher;

  private final String groupname;

  private boolean documentInfo;

  private boolean fragmentInfo;

  private boolean reverseXRefs;

  private boolean unresolvedXRefs;

  public XMLContentResolver(Database db, URI uri, URIFetcher fetcher, String groupname) {
    this.db = db;
    this.uri = uri;
    this.fetcher = fetcher;
    this.groupname = groupname;
  }

  /**
   * @param info whether to add the <code>documentinfo</code> of the URI
   */
  public void setDocumentInfo(boolean info) {
    this.documentInfo = info;
  }

  /**
   * @param info whether to add the <code>fragmentinfo</code> of the edits
   */
  public void setFragmentInfo(boolean info) {
    this.fragmentInfo = info;
  }

  /**
   * @param reverse whether to add the <code>reversexrefs</code> to the document (in its
   *                <code>documentinfo</code>)
   */
  public void setReverseXRefs(boolean reverse) {
    this.reverseXRefs = reverse;
  }

  /**
   * @param unresolved whether to mark the cross-references without a target
   *                   <code>unresolved="true"</code>
   */
  public void setUnresolvedXRefs(boolean unresolved) {
    this.unresolvedXRefs = unresolved;
  }

  public InputStream getContent() throws URIException {
    PSMLContentResolver resolver = new PSMLContentResolver(this.db, this.uri, this.groupname);
    // Hands this fetcher to the PSML resolver by setting its field directly, before resolve() is
    // called.
    resolver.fetcher = this.fetcher;
    resolver.setFragmentInfo(this.fragmentInfo);
    String content = resolver.resolve();
    // Reverse cross-references are appended inside documentinfo, so the URI info is added when
    // either flag is set, not only when documentInfo is.
    if (this.documentInfo || this.reverseXRefs) content = DocumentContentResolver.addURIInfo(content, this.uri);
    Document doc = PSMLContentUtils.parse(content);
    if (this.reverseXRefs) addReverseXRefs(doc);
    // Marks xref, blockxref and image elements whose uriid is empty or missing, since DOM
    // getAttribute returns an empty string for both; an xref with no uriid gets unresolved="true".
    if (this.unresolvedXRefs) {
      for (String name : new String[] {"xref", "blockxref", "image"}) {
        for (Element x : PSMLContentResolver.list(doc.getElementsByTagName(name))) {
          if (x.getAttribute("uriid").isEmpty()) x.setAttribute("unresolved", "true");
        }
      }
    }
    return new ByteArrayInputStream(PSMLContentUtils.toXML(doc).getBytes(StandardCharsets.UTF_8));
  }

  private void addReverseXRefs(Document doc) throws URIException {
    // Depends on getContent having run addURIInfo first, so that a documentinfo element exists to
    // receive the list.
    Element info = PSMLContentResolver.list(doc.getElementsByTagName("documentinfo")).get(0);
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("reversexrefs", true);
    try {
      Group group = DatabaseQuery.getGroupByName(this.db, this.groupname);
      if (group != null) {
        // Only reverse cross-references from this one group are listed, capped by the global
        // maxReverseXRefs setting or else ReverseXRefs.MAX_REVERSE_XREFS; an unknown group leaves
        // the list empty.
        int max = GlobalSettings.getInt("maxReverseXRefs", ReverseXRefs.MAX_REVERSE_XREFS);
        for (XLink xl : DatabaseQuery.getReverseXRefsByURIGroups(this.db, this.uri.getId(), Collections.singletonList(group), 1, max, false)) {
          new XRef(xl).reverseXRefToPSML(xml);
        }
      }
    } catch (QueryFailedException ex) {
      throw new URIException(ex);
    } catch (IOException ex) {
      throw new URIException("Unable to write the reverse cross-references", ex);
    }
    xml.closeElement();
    // The list is built as text, parsed into its own DOM, then imported, because a node from one
    // document must go through importNode before it can be appended to another.
    info.appendChild(doc.importNode(PSMLContentUtils.parse(xml.toString()).getDocumentElement(), true));
  }

}
