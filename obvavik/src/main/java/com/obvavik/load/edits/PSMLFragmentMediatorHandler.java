package com.obvavik.load.edits;

import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.document.StructureBuilder;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.xml.FatalErrorHandler;
import com.obvavik.db.Database;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * SAX handler splitting a PSML document into fragments.
 *
 * <p>Fragments read in contain the PSML of the fragment, split around
 * xrefs, blockxrefs and images which are kept as XRef objects. When
 * createXRefs is true, the targets of these xrefs are retrieved from the
 * database and the xrefs are added to their fragment.
 *
 * <p>Locators mark their fragment as deleted until the fragment itself is
 * found, and the notes and labels inside locators are stored on that fragment.
 *
 * <p>Metadata outside of fragments is put into a "default" fragment.
 */
public final class PSMLFragmentMediatorHandler extends StructureBuilder {

  private static final String XML_WRITING_FAILED = "Failed to write XML output: ";
  private static SAXParserFactory factory;

  /**
   * Error messages during processing.
   */
  private final List<String> errors = new ArrayList<>();

  /**
   * Warning messages during processing.
   */
  private final List<String> warnings = new ArrayList<>();

  /**
   * Temporary contents being parsed, cleared after each fragment.
   */
  private final List<ContentPart> contents = new ArrayList<>();

  /**
   * All discovered fragments, fragment id as key.
   */
  private final Map<String, Fragment> fragments = new ConcurrentHashMap<>();

  /**
   * Characters buffered for the current element.
   */
  private final StringBuilder tempCharacters = new StringBuilder();

  private Writer writer = new StringWriter();

  private XMLWriter xml = new XMLWriterNSImpl(writer, false);

  private boolean buildStructure = false;

  /**
   * Comparison output, where whitespace-only text is left out.
   */
  private Writer comparisonWriter = new StringWriter();
  private XMLWriter comparisonXml = new XMLWriterNSImpl(comparisonWriter, false);

  /**
   * Holds namespaces.
   */
  private final Map<String, String> namespaces = new HashMap<>();

  /**
   * Current fragment.
   */
  private Fragment currentFragment = null;

  private Boolean currentSectionOverwrites = null;

  private final boolean createXRefs;

  private final URI currentUri;

  private final Database database;

  private String currentLocatorFragment = null;

  private String noteTitle = null;

  private String noteContent = null;

  private String noteLabels = null;

  /**
   * Store text for marker content
   */
  private boolean storeText = false;

  /**
   * Are we in a compare or compareto element, whose content is ignored
   */
  private boolean inCompare = false;

  /**
   * Are we in documentinfo, collect and check against incoming uri
   */
  private boolean inDocumentInfo = false;

  /**
   * Whether the uri in documentinfo differs from the current URI, in which
   * case URI ids are ignored when creating xrefs.
   */
  private boolean ignoreUriIdOnXRefCreate = false;

  // Constructor
  // -------------------------------------------------------------

  public PSMLFragmentMediatorHandler(URI uri, Database db,
      boolean createxrefs) {
    this.currentUri = uri;
    this.createXRefs = createxrefs;
    this.database = db;
  }

  /**
   * Once set, every SAX event is also passed to StructureBuilder. This cannot be turned back off.
   */
  void setBuildStructure() {
    this.buildStructure = true;
  }

  // Content handler
  // -------------------------------------------------------------

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    this.namespaces.put(prefix, uri);
    this.xml.setPrefixMapping(uri, prefix);
    this.comparisonXml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void endPrefixMapping(String prefix) {
    this.namespaces.remove(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    if (this.buildStructure) {
      super.startElement(uri, localName, qName, atts);
    }

    // is this a fragment?
    boolean isFragment = PSMLContentUtils.isFragmentElement(localName);

    // anything inside a compareto or compare is ignored
    if ("compareto".equals(localName) || "compare".equals(localName)) {
      this.inCompare = true;
    }

    if (this.inCompare)
      return;

    boolean stripMediaFragment = false;

    // markers are stored regardless of fragments
    if ("locator".equals(localName)) {
      this.currentLocatorFragment = atts.getValue("fragment");
      if (this.currentLocatorFragment != null) {
        // A locator creates its fragment as deleted, so a fragment that is only referenced by a
        // locator stays deleted. When the real fragment element is found later, the same object is
        // reused and undeleted, which keeps the notes, labels and edit id gathered from the
        // locator.
        Fragment frag = new Fragment(this.currentLocatorFragment, "application/vnd.obvavik.psml+xml");
        frag.setDeleted(true);
        frag.setEditXLinkID(atts.getValue("editid"));
        this.fragments.put(this.currentLocatorFragment, frag);
      }
    } else if ("labels".equals(localName) || (this.noteTitle != null && "content".equals(localName))) {
      this.storeText = true;
      this.tempCharacters.setLength(0);
    } else if ("note".equals(localName)) {
      this.noteTitle = atts.getValue("title");
    }

    // root fragments only
    else if (isFragment
        && !"true".equals(atts.getValue("deleted"))) {

      String fragid = atts.getValue("id");
      if (fragid != null) {

        // An existing entry is reused rather than replaced so that data already attached by a
        // locator survives. Only the deleted flag is reset.
        Fragment fragment = this.fragments.get(fragid);
        if (fragment == null) {
          this.currentFragment = new Fragment(fragid, "application/vnd.obvavik.psml+xml");
          this.fragments.put(fragid, this.currentFragment);
        } else {
          this.currentFragment = fragment;
          this.currentFragment.setDeleted(false);
        }

        // A fragment inherits the overwrite setting of its enclosing section. Outside a section
        // the value is null and the fragment keeps its own default.
        if (this.currentSectionOverwrites != null) {
          this.currentFragment.setAllowsOverwrite(this.currentSectionOverwrites);
        }

        String mediatype = atts.getValue("mediatype");
        if (mediatype != null) {
          this.currentFragment.setContentType(mediatype);
        }

        String labels = atts.getValue("labels");
        if (labels != null) {
          this.currentFragment.setLabels(labels);
        }

        // reset writers
        this.resetWriters();
        // A media fragment element is not written to either output, and neither is its closing
        // tag; only its children are.
        stripMediaFragment = PSMLContentUtils.isMediaFragmentElement(localName);

      }
    } else if ("section".equals(localName)) {
      // allowed unless overwrite attribute explicitly set to false
      this.currentSectionOverwrites = !"false".equals(atts.getValue("overwrite"));
    } else if ("documentinfo".equals(localName)) {
      this.inDocumentInfo = true;
    } else if (this.inDocumentInfo && "uri".equals(localName)) {
      String scheme = atts.getValue("scheme");
      String host = atts.getValue("host");
      String port = atts.getValue("port");

      if (scheme != null && host != null && port != null) {
        // URI ids are ignored when any one of scheme, host or port differs from the current URI.
        // All three attributes must be present for the flag to change. The port is compared as
        // text, so "8080" matches a port of 8080.
        this.ignoreUriIdOnXRefCreate =
          !scheme.equals(this.currentUri.getScheme())
              || !host.equals(this.currentUri.getHost().getName())
              || !port.equals(String.valueOf(this.currentUri.getPort()));
      }
    }

    // Each metadata element outside documentinfo creates a new "default" fragment, replacing any
    // earlier one.
    if (!this.inDocumentInfo && "metadata".equals(localName)) {
      // metadata outside of fragments, generate a default fragment
      // that we can put the metadata into
      String fragid = "default";

      this.currentFragment = new Fragment(fragid, "application/vnd.obvavik.psml+xml");
      this.fragments.put(fragid, this.currentFragment);

      // reset writers
      this.resetWriters();
    } else {

      if (this.currentFragment != null) {
        // xref?
        if ("xref".equalsIgnoreCase(localName) || "blockxref".equalsIgnoreCase(localName) ||
            "image".equalsIgnoreCase(localName)) {
          // An xref, blockxref or image splits the fragment content. The text written so far
          // becomes one ContentPart, the XRef becomes the next one, and the writers are reset so
          // the following text starts a new part.
          XRef xr = new XRef(this.currentUri, this.currentFragment.getFragment(), atts, localName, false, this.ignoreUriIdOnXRefCreate);

          try {
            // close xml contents
            this.xml.writeText("");
            String s = this.tempCharacters.toString();
            if (s.trim().length() > 0) {
              this.comparisonXml.writeText(s);
            }
            this.tempCharacters.setLength(0);
            this.comparisonXml.writeText("");
          } catch (IOException e) {
            this.errors.add(XML_WRITING_FAILED + e.getMessage());
          }

          this.contents.add(new ContentPart(this.writer.toString(), this.comparisonWriter.toString()));
          this.contents.add(new ContentPart(xr));

          // reset buffer
          this.resetWriters();

        } else {
          try {
            if (!stripMediaFragment) {
              // An empty namespace URI is passed as null so the element is written without a
              // namespace.
              this.xml.openElement(uri != null && !uri.isEmpty() ? uri : null, localName, true);
            }

            // handle potential temporary characters
            String s = this.tempCharacters.toString();
            // Comparison output gets buffered text only when it is not whitespace-only, and only
            // at the next element boundary.
            if (s.trim().length() > 0) {
                this.comparisonXml.writeText(s);
            }
            this.tempCharacters.setLength(0);

            if (!stripMediaFragment) {
              this.comparisonXml.openElement(uri != null && !uri.isEmpty() ? uri : null, localName, true);

              for (int i = 0; i < atts.getLength(); i++) {
                String auri = atts.getURI(i);
                if (auri != null && auri.length() == 0) {
                  auri = null;
                }
                String name = atts.getLocalName(i);
                String value = atts.getValue(i);

                // The labels attribute on a fragment element is stored on the Fragment itself in
                // startElement, so it is left out of both outputs.
                if (!isFragment || !"labels".equals(name)) {
                  this.xml.attribute(auri, name, value);
                  this.comparisonXml.attribute(auri, name, value);
                }
              }
            }
          } catch (IOException ioe) {
            this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
          }
        }
      }
    }

  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    if (this.buildStructure) {
      super.endElement(uri, localName, name);
    }

    if ("compareto".equals(localName) || "compare".equals(localName)) {
      this.inCompare = false;
      return;
    }

    if (this.inCompare)
      return;

    // unset section overwrite
    if ("section".equals(localName)) {
      // Cleared at the section end so the setting does not leak into later fragments.
      this.currentSectionOverwrites = null;
    }

    // markers are handled regardless
    if (this.currentLocatorFragment != null && this.noteTitle != null) {
      // Labels inside a note belong to the note. Labels directly inside a locator are set on the
      // locator's fragment.
      if ("labels".equals(localName)) {
        // finish labels and store
        this.noteLabels = this.tempCharacters.toString();
      } else if ("content".equals(localName)) {
        // finish content and store
        this.noteContent = this.tempCharacters.toString();
      } else if ("note".equals(localName)) {
        // The fragment here was created by the enclosing locator, since currentLocatorFragment is
        // set only when that locator had a fragment attribute.
        Fragment f = this.fragments.get(this.currentLocatorFragment);
        f.addNote(this.noteTitle, this.noteContent, this.noteLabels);
        this.noteTitle = null;
        this.noteContent = null;
        this.noteLabels = null;
      }
    } else if (this.currentLocatorFragment != null && "labels".equals(localName)) {
      Fragment f = this.fragments.get(this.currentLocatorFragment);
      f.setLabels(this.tempCharacters.toString());
    } else if ("locator".equals(localName)) {
      this.currentLocatorFragment = null;
    } else if ("documentinfo".equals(localName)) {
      this.inDocumentInfo = false;
    } else if (!this.inDocumentInfo && "metadata".equals(localName) && this.currentFragment != null) {

      try {
        // Closing a StringWriter has no effect on its contents, so toString still returns the
        // written XML.
        this.writer.close();
        this.comparisonWriter.close();
        this.contents.add(new ContentPart(this.writer.toString(),
            this.comparisonWriter.toString()));
      } catch (IOException ioe) {
        this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
      }
      this.setCurrentContents();

      this.contents.clear();
      this.currentFragment = null;
    }

    if (this.currentFragment != null) {
      // xref?
      if ("xref".equalsIgnoreCase(localName) || "blockxref".equalsIgnoreCase(localName) || "image".equalsIgnoreCase(localName)) {
        String xrefText = this.writer.toString();
        if (xrefText.length() > 0) {
          // The last part is the XRef added when this element started. After that reset, the
          // writer holds only the text inside the xref, and that text becomes its content.
          ContentPart xref = this.contents.get(this.contents.size()-1);
          if (xref.hasXRef()) {
            XRef xr = xref.getXRef();
            xr.setContent(xrefText);

            // For a manual display with a missing or empty title, the xref text is used as the
            // title.
            if ("manual".equals(xr.getDisplay())) {
              String title = xr.getTitle();
              if (title == null || title.isEmpty()) {
                  xr.setTitle(xrefText);
              }
            }
          }
        }
        this.resetWriters();

      } else {
        try {

          if (!PSMLContentUtils.isMediaFragmentElement(localName)) {
              // The closing tag is written raw using the qualified name, so it matches the prefix
              // used when the element was opened.
              this.xml.writeXML("</" + name + ">");
          }
          String s = this.tempCharacters.toString();
          if (s.trim().length() > 0) {
              this.comparisonXml.writeText(s);
          }
          this.tempCharacters.setLength(0);
          if (!PSMLContentUtils.isMediaFragmentElement(localName)) {
              this.comparisonXml.writeXML("</" + name + ">");
          }
        } catch (IOException ioe) {
          this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
        }
      }
    }

    if (PSMLContentUtils.isFragmentElement(localName) && this.currentFragment != null) {
      try {
        this.writer.close();
        this.comparisonWriter.close();
        this.contents.add(new ContentPart(this.writer.toString(), this.comparisonWriter.toString()));
      } catch (IOException ioe) {
        this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
      }
      this.setCurrentContents();

      this.contents.clear();
      this.currentFragment = null;
    }

    // The character buffer is cleared after every end tag, so text never carries over into a
    // sibling element.
    this.tempCharacters.setLength(0);
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.buildStructure) {
      super.characters(ch, start, length);
    }

    if (this.currentFragment != null) {
      try {
        // Inside a fragment, text goes straight to the main output and is also buffered for the
        // comparison output.
        String s = new String(ch, start, length);
        this.tempCharacters.append(s);
          this.xml.writeText(s);
      } catch (IOException ioe) {
        this.errors.add(XML_WRITING_FAILED + ioe.getMessage());
      }
    } else if (this.storeText) {
      // Outside a fragment, text is kept only while collecting labels or note content.
      this.tempCharacters.append(ch, start, length);
    }
  }

  @Override
  public void endDocument() {
    // Parts not closed by a fragment or metadata end are discarded. The fragments themselves are
    // kept for the getters.
    this.contents.clear();
  }

  // Public API
  // --------------------------------------------------------------------------

  public Collection<String> getFragments() {
    // This is a live view of the fragment map, not a copy.
    return this.fragments.keySet();
  }

  public Fragment getFragment(String fragment) {
    return this.fragments.get(fragment);
  }

  /**
   * Returns all errors collected so far.
   *
   * @return all errors collected so far
   */
  public List<String> getErrors() {
    return this.errors;
  }

  /**
   * Returns all warnings collected so far.
   *
   * @return all warnings collected so far
   */
  public List<String> getWarnings() {
    return this.warnings;
  }

  // Helper methods
  // -------------------------------------------------------------

  /**
   * Sets the current contents on the current fragment.
   *
   */
  private void setCurrentContents() {
    // check whether the contents hold any xref or text, otherwise this is an empty fragment
    boolean empty = true;
    for (ContentPart part : this.contents) {
      if (part.hasXRef()) {
        // now retrieve fully qualified URI for targets from database, if
        // createXRefs is false this will have no effect
        String basePath = this.currentUri.getPath();
        // This keeps the folder of the current path. For example, "/a/b/doc.psml" gives "/a/b".
        // The path must contain a '/'.
        basePath = basePath.substring(0, basePath.lastIndexOf('/'));

        // When createXRefs is false, xrefs are not attached to the fragment, but they still make
        // it count as not empty.
        if (this.createXRefs) {
          part.getXRef().retrieveTarget(this.database, this.currentUri.getScheme(),
            this.currentUri.getHost().getName(),
            this.currentUri.getPort(), basePath);

          String warning = part.getXRef().getWarning();
          if (warning != null) {
            this.warnings.add(warning);
          }

          if (part.getXRef().wasModified()) {
            this.currentFragment.setHasModifiedXRefs(true);
          }

          this.currentFragment.addXref(part.getXRef());
        }
        empty = false;
      } else if (part.toString().length() > 0) {
        empty = false;
      }
    }

    // if the default fragment is empty, discard it
    if (empty && "default".equals(this.currentFragment.getFragment())) {
      this.fragments.remove("default");
    }

    // add to fragment contents
    else {
      this.currentFragment.addContents(this.contents);
    }
  }

  private void resetWriters() {
    // reset writers
    this.writer = new StringWriter();
    this.xml = new XMLWriterNSImpl(this.writer, false);
    for (String prefix : this.namespaces.keySet()) {
      this.xml.setPrefixMapping(this.namespaces.get(prefix), prefix);
    }

    this.comparisonWriter = new StringWriter();
    this.comparisonXml = new XMLWriterNSImpl(this.comparisonWriter, false);
    for (String prefix : this.namespaces.keySet()) {
      this.comparisonXml.setPrefixMapping(this.namespaces.get(prefix), prefix);
    }
  }

  /**
   * Start parsing the XML document from an input stream. The document is
   * not validated.
   *
   * This implementation will close the stream after parsing.
   *
   * @param xmlContents An input stream containing the XML document to parse.
   *
   * @throws SAXException  if any SAX error occurs below.
   * @throws IOException   if any I/O error occurs below.
   */
  public final void parse(InputStream xmlContents) throws SAXException, IOException {
    // The factory is created once and shared by all instances. Each parse still gets its own
    // reader.
    if (factory == null) {
      initFactory();
    }

    // Parse using SAX and this handler
    XMLReader reader;
    try {
      reader = factory.newSAXParser().getXMLReader();
    } catch (ParserConfigurationException ex) {
      throw new IOException("Failed to create an XML Reader", ex);
    }

    // Set handlers
    reader.setContentHandler(this);
    // FatalErrorHandler is set as the error handler for the parse.
    reader.setErrorHandler(new FatalErrorHandler());

    // Parse
    try {
      reader.parse(new InputSource(xmlContents));
    } finally {
      // The stream is closed even when parsing fails.
      xmlContents.close();
    }
  }

  private static void initFactory() {
    SAXParserFactory f = SAXParserFactory.newInstance();
    f.setValidating(false);
    f.setNamespaceAware(true);
    // do not resolve external entities or load external DTDs
    try {
      // External entities and external DTDs are turned off so the document cannot pull in outside
      // content. If the parser does not support these features, the failure is ignored and the
      // parser defaults apply.
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException ex) {
      // features not supported by this parser implementation
    }
    PSMLFragmentMediatorHandler.factory = f;
  }

}
