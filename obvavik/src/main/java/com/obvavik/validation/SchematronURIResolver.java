package com.obvavik.validation;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An URIResolver that uses the database to resolve URIs into content
 * with the access rights of the specified member.
 */
public final class SchematronURIResolver implements URIResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(SchematronURIResolver.class);

  /**
   * User ID
   */
  private final Long _memberid;

  /**
   * Database
   */
  private final Database _db;

  /**
   * The server this is going to resolve to (to resolve relative references
   * it needs to know its context).
   */
  private String _server = null;

  /**
   * Details about the user to resolve.
   */
  private UserDetails userdetails = null;

  /**
   * Constructor for a URIResolver.
   *
   * @param memberid The ID of the user to resolve as
   * @param db       The database to work on
   */
  public SchematronURIResolver(Long memberid, Database db) {
    // Both are required. Failing here is better than failing later inside resolve.
    if (memberid == null || db == null)
      throw new NullPointerException();
    this._memberid = memberid;
    this._db = db;
  }

  /**
   * Has this resolver been actually used?
   *
   * @return true if this resolver was actually used
   */
  public boolean wasUsed() {
    // This becomes true only once resolve has run, because lazyInit sets the user details. The
    // validation manager relies on this to decide whether a result may be cached.
    return this.userdetails != null;
  }

  /**
   * Set the server to resolve references to into the full address of
   * the server in relation to the base:
   * scheme, host and port (if not the default port).
   *
   * @param uri The URI to use a base
   */
  public void setServerFromURI(URI uri) {
    Host host = uri.getHost();
    StringBuilder baseurl = new StringBuilder();
    // Scheme
    baseurl.append(uri.getScheme()).append(':');
    // Authority
    if (!"mailto".equals(uri.getScheme()))
      baseurl.append("//");
    if (host != null)
      baseurl.append(host.getName());
    if (uri.getPort() != null && Rules.getDefaultPort(uri.getScheme()) != uri.getPort()) {
      baseurl.append(':').append(uri.getPort());
    }
    this._server = baseurl.toString();
  }

  /**
   * Resolve an URI to an actual Source.
   *
   * @param href The relative URI to resolve
   * @param base The URI to use as base (if not, this becomes the identity)
   * @return The resulting Source
   * @throws TransformerException If an error occurs producing the Source.
   */
  @Override
  public Source resolve(String href, String base) throws TransformerException {
    LOGGER.debug("Resolving ({},{})", href, base);
    // Loading the user details here marks this resolver as used, even if the lookup below fails.
    lazyInit();
    // Build the URI
    URL url = buildURL(href, base);
    if (url != null) {
      URI uri = fetchURI(this._db, url);
      if (uri != null) {
        Group g = identifyGroup(this._db, uri, this.userdetails);
        if (g != null) {
          return resolveDocument(this._db, uri, g);
        }
      }
    }
    // Every failure ends here: no URL could be built, no URI matched, or no group was accessible.
    throw new TransformerException("URI not found: " + href);
  }

  // Helper methods
  // ---------------------------------------------------------

  private void lazyInit() {
    if (this.userdetails == null)
      this.userdetails = SecurityUtils.getUserDetails(this._db, false, this._memberid);
  }

  private URL buildURL(String href, String base) throws TransformerException {
    try {
      // Strip the query
      int question = href.indexOf('?');
      if (question != -1)
        href = href.substring(0, question);
      // File URLs are never resolved. Returning null leads to "URI not found" in resolve.
      if (href.startsWith("file://")) { // Do not resolve anything to files
        return null;
      } else if (href.startsWith("http://") || href.startsWith("https://")) {
        return new URL(href);
      } else if (href.startsWith("/") && this._server != null) {
        return new URL(this._server + href);
      } else {
        int slash = base.indexOf('/');
        // Only combine the first part 'before' the new href
        if (slash != -1)
          return new URL(base.substring(0, base.lastIndexOf('/') + 1) + href);
        else
          return new URL(base + href);
      }
    } catch (MalformedURLException ex) {
      // A malformed URL is treated like an unknown one: null, then "URI not found".
      LOGGER.debug("Unable to construct URL to resolve due to", ex);
      return null;
    }
  }

  /**
   * Tries to resolve the URL into an URI.
   *
   * @param db  The database to work on
   * @param url The URL to resolve
   * @return the corresponding URI.
   * @throws TransformerException If an error occurs with the database
   */
  private static URI fetchURI(Database db, URL url) throws TransformerException {
    try {
      return URIRule.getURIByURL(db, url);
    } catch (DatabaseException ex) {
      throw new TransformerException("Unable fetch URI for Schematron from " + url, ex);
    }
  }

  private static Group identifyGroup(Database db, URI uri, UserDetails details) throws TransformerException {
    Group g = null;
    try {
      // The default group is used only if this member has access to it. Otherwise a group is
      // looked up with the member's details, and the result may still be null.
      g = URIRule.getDefaultGroupForURI(uri);
      if (g == null || !GroupRule.userHasAccess(g, details))
        g = URIRule.getGroupForURI(db, uri.getId(), details);
    } catch (DatabaseException ex) {
      throw new TransformerException("Unable to load group for URI: " + ex.getMessage());
    }
    return g;
  }

  private Source resolveDocument(Database db, URI uri, Group g) throws TransformerException {
    String mediatype = uri.getType();
    // Build the source for the URI to resolver
    Source source = null;
    // Only media types ending in "xml" get their real content. Anything else becomes a comment
    // naming the URI plus an empty root, so the transform still has a parsable document.
    if (mediatype.endsWith("xml")) {
      try {
        DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), g.getName());
        source = new StreamSource(resolver.getContent(db));
        // The system ID lets relative references inside the resolved document resolve against its
        // own URI.
        source.setSystemId(URIRule.getURIString(uri));
      } catch (URIException ex) {
        throw new TransformerException("Unable to resolve document " + uri, ex);
      }
    } else {
      // Just create something dummy for non-xml files
      source = new StreamSource(new StringReader("<!-- " + URIRule.getURIString(uri) + " --><root/>"));
      source.setSystemId(URIRule.getURIString(uri));
    }
    return source;
  }
}
