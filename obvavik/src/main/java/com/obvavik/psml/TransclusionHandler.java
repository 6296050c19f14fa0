/*
 * Copies a SAX event stream of an XML document to a writer, setting a document element's level
 * attribute to "processed". For block cross-references of type transclude and cross-references of
 * type math, both in no namespace, it also inlines the target document's content after the
 * element's attributes. The target is found by its uriid attribute, checked against the user's
 * group access, read as UTF-8, stripped of leading markup and written as raw XML. The ignoreText
 * flag, set after a successful inline and cleared on each end tag, drops the referencing element's
 * own text. Failures become a message attribute instead of stopping the parse.
 */
package com.obvavik.psml;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles trasclusion elements.
 */
public class TransclusionHandler extends DefaultHandler {

  /**
   * Buffer size
   */
  private static final int BUFFER_SIZE = 4096;

  /**
   * XML writer
   */
  private final XMLWriter xml;

  /**
   * User credentials
   */
  private final UserDetails userDetails;

  /**
   * A connection to the database
   */
  private final Database db;

  /**
   * Whether text is ignored because the element content was transcluded
   */
  private boolean ignoreText = false;

  /**
   * Constructor
   *
   * @param database  A connection to the database.
   * @param ud        User credentials.
   * @param out       The writer to write to.
   */
  public TransclusionHandler(Database database, UserDetails ud, Writer out) {
    this.db = database;
    this.userDetails = ud;
    // Copied events and inlined content all go through this one writer, so element nesting is
    // tracked in one place.
    this.xml = new XMLWriterNSImpl(out);
  }

  @Override
  public final void startPrefixMapping(String prefix, String uri) {
    // The writer takes the namespace URI first and the prefix second, the reverse of the SAX
    // callback's order.
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public final void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    try {
      // An empty SAX namespace URI is passed as null.
      this.xml.openElement(Strings.isEmpty(uri) ? null : uri, localName, true);
    } catch (IOException ex) {
      throw new SAXException("Failed to open element " + localName, ex);
    }
    for (int i = 0; i < atts.getLength(); i++) {
      String auri = Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i);
      String aname = atts.getQName(i);
      try {
        // Only the document element's level attribute is replaced. Matching is on the qualified
        // name, so a prefixed level attribute is copied unchanged.
        if ("document".equals(localName) && "level".equals(aname)) {
          this.xml.attribute("level", "processed");
        } else {
          this.xml.attribute(auri, atts.getLocalName(i), atts.getValue(i));
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to add attribute \"" + atts.getLocalName(i) + "\" to element " + localName, ex);
      }
    }

    // Both the element name and the type value are matched case-insensitively. Math
    // cross-references take the transclusion path below, but with different checks on the target.
    boolean isMathType =  "xref".equalsIgnoreCase(localName) && "math".equalsIgnoreCase(atts.getValue("type"));

    // Process transclusion
    if ((uri == null || "".equals(uri)) && (("blockxref".equalsIgnoreCase(localName) && "transclude".equalsIgnoreCase(atts.getValue("type"))) || isMathType)) {
      // Resolve document to transclude
      try {
        // Attributes are already written and the element is still open, so the inlined content
        // becomes its children.
        resolveTransclusion(atts.getValue("uriid"), atts.getValue("frag"), isMathType);
        // From here until the next end tag, the element's text is dropped because the inlined
        // content replaces it.
        this.ignoreText = true;
      } catch (TransclusionException e) {
        try {
          // The element is still open, so the error message can be added as one more attribute.
          this.xml.attribute("message", e.getMessage());
        } catch (IOException ex) {
          throw new SAXException("Failed to add message attribute to blockXref element", ex);
        }
        this.ignoreText = false;
      }
    }

  }

  @Override
  public final void endElement(String uri, String localName, String name) throws SAXException {
    // Suppression lasts only until the first end tag, which is the transcluding element's own end
    // tag when it has no child elements.
    this.ignoreText = false;
    try {
      this.xml.closeElement();
    } catch (IOException ex) {
      throw new SAXException("Failed to close element " + localName, ex);
    }
  }

  @Override
  public final void characters(char[] ch, int start, int length) throws SAXException {
    if (this.ignoreText) return;
    try {
      this.xml.writeText(ch, start, length);
    } catch (IOException ex) {
      throw new SAXException("Failed to write text", ex);
    }
  }


  // helpers for transclusion ---------------------------------------------------------------------

  /**
   * Resolve content for transcluded document(s).
   *
   * @param uriid    ID of URI to load
   * @param fragment Fragment id
   * @param mathType if the xref is of math type transclusion
   * @throws TransclusionException If problem with transclusion
   */
  private void resolveTransclusion(String uriid, String fragment, boolean mathType) throws TransclusionException {
    // Each check throws TransclusionException, which startElement turns into a message attribute
    // on the referencing element.
    if (uriid == null) throw new TransclusionException("Invalid transclusion with no URI ID");
    Long uriID;
    try {
      uriID = Long.parseLong(uriid);
    } catch (NumberFormatException ex) {
      throw new TransclusionException("Invalid transclusion with no URI ID " + uriid);
    }

    URI uri;
    try {
      uri = DatabaseQuery.getURIById(this.db, uriID);
    } catch (QueryFailedException e) {
      throw new TransclusionException("Invalid transclusion, no URI was found with ID " + uriid);
    }

    if (uri == null) {
      throw new TransclusionException("Invalid URI "+uriid);
    }

    // A math cross-reference with fragment "default" targets a whole media document, so that URI's
    // own type must be MathML or AsciiMath. Every other case needs a PSML target.
    if (mathType && "default".equals(fragment)) {
      // there is no fragment specified, should be application/mathml+xml or text/asciimath
      if (isNotMathType(uri.getType())) {
        throw new TransclusionException("XRefs of type 'math' must point to mediatypes: application/mathml+xml or text/asciimath");
      }
    } else {
      // Check target document is PSML
      if (!URIRule.isPSML(uri)) {
        throw new TransclusionException("Only transclusions to PSML documents are supported here");
      }
    }


    // Load group associated with URI
    Group group;
    try {
      // The URI's default group is tried first. If it is missing or the user lacks access, the
      // group is looked up for this user, and access is checked again below on whichever group
      // results.
      group = URIRule.getDefaultGroupForURI(uri);
      if (group == null || !GroupRule.userHasAccess(group, this.userDetails)) {
        group = URIRule.getGroupForURI(this.db, uri.getId(), this.userDetails);
      }
    } catch (DatabaseException ex) {
      throw new TransclusionException("Unable to load group for URI: " + ex.getMessage());
    }
    if (!GroupRule.userHasAccess(group, this.userDetails)) {
      throw new TransclusionException("Access denied");
    }

    try {
      // With fragment null or "default" no fragment is set on the resolver. Otherwise that
      // fragment is requested with fragment info enabled.
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      if (fragment != null && !"default".equals(fragment)) {
        resolver.setFragment(fragment);
        resolver.setFragmentInfo(true);
      }
      InputStream in = resolver.getContent(this.db);
      StringBuilder psml = new StringBuilder();
      Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
      char[] buffer = new char[BUFFER_SIZE];
      int read;
      // The whole target is held in memory so its leading markup can be inspected and trimmed
      // before output.
      while ((read = reader.read(buffer)) != -1) {
        psml.append(buffer, 0, read);
      }

      // Remove BOM
      if (psml.charAt(0) == '\ufeff') {
        // A leading byte order mark would otherwise reach the output as text.
        psml.deleteCharAt(0);
      }
      // Remove XML declaration and stylesheets
      if ("<?xml ".equals(psml.substring(0, 6))) {
        // Deletes through the first '>', dropping the XML declaration, because the content is
        // placed inside an existing document.
        psml.delete(0, psml.indexOf(">") + 1);
      }
      if ("stylesheet ".equals(psml.substring(0, 13))) {
        psml.delete(0, psml.indexOf(">") + 1);
      }
      if ("<document-fragment>".equals(psml.substring(0, 19))) {
        psml.delete(0, 19).delete(psml.length() - 21, psml.length()-1);
      }

      boolean wrapMediaFragment = false;

      if (mathType) {
        if ("default".equals(fragment)) {
          // A whole media document has no media-fragment element of its own, so one is written
          // around it below using the URI's type.
          wrapMediaFragment = true;
        } else {
          // For a fragment, only the first media-fragment start tag is examined, from its '<' to
          // the next '>'.
          int startTag = psml.indexOf("<media-fragment");
          int endTag = psml.indexOf(">", startTag+1);
          if (startTag == -1 || endTag == -1) {
            throw new TransclusionException("XRefs of type 'math' must point to mediatypes: application/mathml+xml or text/asciimath");
          }

          // Test if mediatype is a real maths type. If it isn't, don't process the doc.
          Matcher matcher =  Pattern.compile("\\<media-fragment(.*?)mediatype=([\"'])(.+)([\"'])(.*?)>")
                .matcher(psml.substring(startTag, endTag+1));
          // matches() requires the whole tag to fit the pattern. Group 3 is the mediatype value,
          // greedy up to the last quote. For example, <media-fragment id="m"
          // mediatype="text/asciimath"> gives text/asciimath and passes.
          if (!matcher.matches() || isNotMathType(matcher.group(3))) {
            throw new TransclusionException("XRefs of type 'math' must point to mediatypes: application/mathml+xml or text/asciimath");
          }
        }
      }

      if (wrapMediaFragment) {
        // The wrapper's id is always "media".
        this.xml.openElement("media-fragment");
        this.xml.attribute("id", "media");
        this.xml.attribute("mediatype", uri.getType());
      }

      // Transclude target document content
      this.xml.writeXML(psml.toString());

      if (wrapMediaFragment) {
        this.xml.closeElement();
      }

    } catch (IOException ex) {
      // This covers failures both in reading the target and in writing it out.
      throw new TransclusionException("Failed to read target document with URI ID " + uriid, ex);
    } catch (URIException ex) {
      throw new TransclusionException("Failed to load content from target document with URI ID " + uriid, ex);
    }

  }

  /**
   * @param mediatype String
   * @return if it does not equal to mathml or asciimath
   */
  private static boolean isNotMathType(String mediatype) {
    // The comparison is exact and case-sensitive, and a null mediatype counts as not math.
    return !"application/mathml+xml".equals(mediatype) && !"text/asciimath".equals(mediatype);
  }

  /**
   * Exception class.
   */
  private static class TransclusionException extends Exception {

    /** As per requirement of Serializable */
    private static final long serialVersionUID = 7733046469035213494L;

    TransclusionException(String msg) {
      super(msg);
    }

    TransclusionException(String msg, Throwable cause) {
      super(msg, cause);
    }

  }

}
