package com.obvavik.xref;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.document.StructureBuilder;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.xml.FatalErrorHandler;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * SAX Content Handler to find out the contents of a URI, including finding out
 * a list of all xref structures
 *
 *
 */
public final class XRefHandler extends StructureBuilder {

  /**
   * The document URI we're searching.
   */
  private final URI currentUri;

  /**
   * The errors found during the processing.
   */
  private final List<String> errors = new ArrayList<>();

  /**
   * Whether xrefs that cannot be solved should be included in the content saved.
   */
  private boolean includeUnresolvedXRefs = false;

  /**
   * The fragments collected.
   */
  private final Map<String, List<ContentPart>> _contents = new ConcurrentHashMap<>();

  /**
   * Utility objects used within the private methods.
   */
  private XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);

  /**
   * Keep track of the namespace prefix mappings.
   */
  private final Map<String, String> namespaces = new HashMap<>();

  /**
   * The current fragment being processed.
   */
  private String currentFragment = null;

  /**
   * The currrent xref content buffer.
   */
  private StringBuilder currentXRefContent = new StringBuilder();

  /**
   * The current XRef being processed.
   */
  private XRef currentXRef = null;

  /**
   * The factory used to create parsers.
   */
  private static SAXParserFactory factory;

  /**
   * Set to true if we want to build the structure too.
   */
  private final boolean buildStructure;

  /**
   * Constructor.
   *
   * @param uri The URI we are retrieving structure information for
   * @param buildstructure Whether we also want to retrieve the structure info
   */
  public XRefHandler(URI uri, boolean buildstructure) {
    // A URI is required because every collected XRef is built against it.
    if (uri == null)
      throw new NullPointerException("No specified URI.");
    this.currentUri = uri;
    this.buildStructure = buildstructure;
  }

  public void setIncludeUnresolvedXRefs(boolean includeunresolxrefs) {
    this.includeUnresolvedXRefs = includeunresolxrefs;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // Prefixes are recorded so resetWriters can restore them on each new writer.
    this.namespaces.put(prefix, uri);
    this.xml.setPrefixMapping(uri, prefix);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    this.namespaces.remove(prefix);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // Build the structure if requested
    if (this.buildStructure)
      super.startElement(uri, localName, qName, atts);

    // Process xref elements first
    if ("xref".equalsIgnoreCase(localName) ||
        "blockxref".equalsIgnoreCase(localName) ||
        "image".equalsIgnoreCase(localName)) {
      // Xref, blockxref and image elements are kept as XRef objects instead of markup. The early
      // return stops the element being written, and its text then goes to currentXRefContent.
      this.currentXRef = new XRef(this.currentUri, this.currentFragment, atts, localName, false, false);
      this.xml.writeText(""); // force tags to be either self-closed or not
      // Markup written so far is flushed as a string part first, so a fragment's parts alternate
      // string, xref, string.
      addContent(this.xml.toString());
      addContent(this.currentXRef);
      return;

    } else if ("section".equalsIgnoreCase(localName) ||
                 "body".equalsIgnoreCase(localName) ||
                 PSMLContentUtils.isFragmentElement(localName)) {
      // An element without an id keeps the current fragment name.
      String frag = atts.getValue("id");
      if (frag != null)
        this.currentFragment = frag;
      if (this.currentFragment != null)
        this._contents.put(this.currentFragment, new ArrayList<ContentPart>());
      resetWriters();
    } else if ("properties".equalsIgnoreCase(localName)) {
      // Properties are always stored under the fragment "default".
      this.currentFragment = "default";
      this._contents.put(this.currentFragment, new ArrayList<ContentPart>());
      resetWriters();
    }

    if (this.currentFragment != null) {
      this.xml.openElement(uri, localName, true);
      // An empty namespace URI is turned into null so the attribute is written without a
      // namespace.
      for (int i = 0; i < atts.getLength(); i++) {
        String auri = atts.getURI(i);
        if (auri != null && auri.length() == 0)
          auri = null;
        this.xml.attribute(auri, atts.getLocalName(i), atts.getValue(i));
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    if (this.buildStructure)
      super.endElement(uri, localName, name);

    if ("xref".equalsIgnoreCase(localName) ||
        "blockXref".equalsIgnoreCase(localName) ||
        "image".equalsIgnoreCase(localName)) {
      // An end tag with no XRef open is ignored.
      if (this.currentXRef == null)
        return;
      // A new writer prevents markup already flushed before the xref from being added a second
      // time.
      resetWriters();
      if (this.currentXRefContent.length() > 0) {
        String content = this.currentXRefContent.toString();
        this.currentXRef.setContent(content);
        // A manual xref with no title takes its text as the title. For example, <xref
        // display="manual">See intro</xref> gets the title "See intro".
        if ("manual".equals(this.currentXRef.getDisplay())) {
          String title = this.currentXRef.getTitle();
          if (title == null || title.isEmpty()) {
            this.currentXRef.setTitle(content);
          }
        }
      }
      this.currentXRef = null;
      this.currentXRefContent.setLength(0);
    } else {
      // Closing tags are written as raw text using the qualified name.
      if (this.currentFragment != null)
        this.xml.writeXML("</" + name + ">");

      boolean closeFragment = false;
      if ("body".equalsIgnoreCase(localName) ||
          PSMLContentUtils.isFragmentElement(localName)) {
        closeFragment = true;
      } else if ("properties".equalsIgnoreCase(localName)) {
        closeFragment = true;
      }

      if (closeFragment) {
        addContent(this.xml.toString());
        if (this.currentFragment != null) {
          // Properties content is always kept. Other fragments are kept only if they hold at least
          // one xref part, so getFragments lists only those fragments plus "default".
          boolean removeContents = !"properties".equalsIgnoreCase(localName);
          List<ContentPart> parts = this._contents.get(this.currentFragment);
          // Check if we have any xref in the fragment and if yes, don't remove it from the map
          for (int i = 0; removeContents && i < parts.size(); i++) {
            if (parts.get(i).xrefContent != null)
              removeContents = false;
          }
          if (removeContents)
            this._contents.remove(this.currentFragment);
        }
        // Text and markup after the fragment closes are ignored until the next fragment element
        // opens.
        this.currentFragment = null;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.buildStructure)
      super.characters(ch, start, length);

    // Text inside an xref goes to the xref buffer, not to the fragment markup.
    if (this.currentXRef != null) {
      this.currentXRefContent.append(ch, start, length);
    } else if (this.currentFragment != null) {
      this.xml.writeText(ch, start, length);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endDocument() throws SAXException {
    // Flushes markup still held by the writer into the open fragment, if there is one.
    addContent(this.xml.toString());
  }

  public Iterator<String> getFragments() {
    return this._contents.keySet().iterator();
  }

  /**
   * An unknown fragment gives an empty buffer. Unresolved xrefs render as empty unless included.
   */
  public StringBuffer getContents(String fragment) {
    StringBuffer newContents = new StringBuffer();
    List<ContentPart> contents = this._contents.get(fragment);
    if (contents != null) {
      for (ContentPart part : contents) {
        newContents.append(part.toString());
      }
    }
    return newContents;
  }

  public Iterator<XRef> getXRefs(String fragment) {
    List<XRef> xrefs = new ArrayList<>();
    List<ContentPart> contents = this._contents.get(fragment);
    if (contents != null) {
      for (ContentPart part : contents) {
        if (part.xrefContent != null) {
          xrefs.add(part.xrefContent);
        }
      }
    }
    return xrefs.iterator();
  }

  public List<String> getErrors() {
    return this.errors;
  }

  /**
   * The name stays in effect until the next fragment element. Content is only collected if a part
   * list exists for it.
   */
  public void setOnlyFragment(String fragment) {
    this.currentFragment = fragment;
  }

  /**
   * Start the SAX parser on this source
   *
   * @param xmlContents
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  public void parse(InputStream xmlContents) throws SAXException, IOException, ParserConfigurationException {
    // The factory is created lazily once and then shared by all handlers.
    if (factory == null)
      initFactory();
    XMLReader reader  = factory.newSAXParser().getXMLReader();
    reader.setContentHandler(this);
    reader.setErrorHandler(new FatalErrorHandler());
    reader.parse(new InputSource(xmlContents));
  }

  /**
   * Initialise the SAX parser factory.
   *
   * @throws SAXNotRecognizedException
   * @throws SAXNotSupportedException
   * @throws ParserConfigurationException
   */
  private static void initFactory() throws SAXNotRecognizedException, SAXNotSupportedException, ParserConfigurationException {
    SAXParserFactory f = SAXParserFactory.newInstance();
    f.setValidating (false);
    // Do not resolve external entities or DTDs
    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    // Namespace awareness is needed so that localName and startPrefixMapping are reported.
    f.setNamespaceAware(true);
    factory = f;
  }

  /**
   * Reset the xml writer.
   */
  private void resetWriters() {
    // A fresh writer starts a new string part. Known prefix mappings are reapplied so prefixed
    // names still write correctly.
    this.xml = new XMLStringWriter(XML.NamespaceAware.Yes);
    // Put back the namespaces
    for (String prefix : this.namespaces.keySet()) {
      this.xml.setPrefixMapping(this.namespaces.get(prefix), prefix);
    }
  }

  /**
   * Adds the specified string content to the current fragment.
   *
   * @param content the current contents
   */
  private void addContent(String content) {
    // Content outside a fragment, or for a fragment with no part list, is dropped.
    if (this.currentFragment == null)
      return;
    List<ContentPart> contents = this._contents.get(this.currentFragment);
    if (contents == null)
      return;
    contents.add(new ContentPart(content));
  }

  /**
   * Adds specified XRef to the current fragment.
   *
   * @param xref the current XRef
   */
  private void addContent(XRef xref) {
    if (this.currentFragment == null)
      return;
    List<ContentPart> contents = this._contents.get(this.currentFragment);
    if (contents == null)
      return;
    // The includeUnresolvedXRefs setting is captured here, so changing it later does not affect
    // parts already collected.
    contents.add(new ContentPart(xref, this.includeUnresolvedXRefs));
  }

  /**
   * Utility class to contain either a string or an XRef
   *
   */
  private static class ContentPart {

    /**
     * String contents in this part.
     */
    private final String stringContent;

    /**
     * XRef contents in this part.
     */
    private final XRef xrefContent;

    /**
     * Whether to include unresolved xrefs during {@link #toString()}.
     */
    private final boolean includeUnresolvedXRefs;

    /**
     * Constructor
     *
     * @param content the contents
     */
    public ContentPart(String content) {
      this.stringContent = content;
      this.xrefContent = null;
      this.includeUnresolvedXRefs = false;
    }

    /**
     * Constructor
     *
     * @param xref The xref
     * @param unresolved Whether to include unresolved xrefs when calling {@link #toString()}
     */
    public ContentPart(XRef xref, boolean unresolved) {
      this.stringContent = null;
      this.xrefContent = xref;
      this.includeUnresolvedXRefs = unresolved;
    }

    @Override
    public String toString() {
      if (this.stringContent != null) {
        return this.stringContent;
      } else {
        // An xref without a uriid renders as nothing unless unresolved xrefs are included.
        if (this.xrefContent.getUriid() == null && !this.includeUnresolvedXRefs)
          return "";
        XMLStringWriter xsw = new XMLStringWriter(XML.NamespaceAware.No);
        try {
          this.xrefContent.xRefToPSML(xsw, null, null, true, true);
        } catch (IOException ex) {
          // toString cannot throw checked exceptions, so the IOException is wrapped.
          throw new UnforeseenException(ex);
        }
        return xsw.toString();
      }
    }

  }

}
