/*
 * Lists, as XML, the external URIs of the request group related to one URI. The URI is given
 * directly on the request or found from a url parameter. getPermissionCheck resolves the URI the
 * same way so it can require view rights on it. process then queries by the URI's scheme, host,
 * port and path, with optional type, archive and paging filters.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.xml.URIXMLPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Returns a list of external URIs matching a given group and URI.
 *
 */
@Requires(database=true,group=true)
public final class GetExternalURIsForURI implements Generator, SingleCheck {

  /**
   * Maximum number of results to return if not specified.
   */
  private static final int MAX_NB_RESULTS = 200;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    URI uri = req.getURI();
    String url = req.getParameter(StandardParameters.url);
    // A url parameter is only consulted when the request carries no URI; a malformed URL is
    // treated as not found.
    if (uri == null && url != null) {
      try {
        uri = URIRule.getURIByURL(req.getDatabase(), RuleUtils.URLEncodeNormalize(url));
      } catch (MalformedURLException ex) {
        uri = null;
      }
    }
    // With no resolvable URI no permission is required here, and process then answers with
    // INVALID_URL or URI_NOT_FOUND.
    if (uri == null)
      return new NoCheck();
    return new ViewURICheck(req.getGroup(), uri);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Long groupid = req.getGroup().getId();
    String type = req.getParameter(StandardParameters.type);
    boolean includeArchived = req.getParameter(StandardParameters.archived, false);
    boolean includeArchivedFolders = req.getParameter(StandardParameters.archivedfolders, false);
    // relationship falls back to level, then to "children". Only "descendants" and "ancestors" set
    // the matching query flag, so "children" or any other value passes false for both.
    String level = req.getParameter(StandardParameters.relationship, req.getParameter(StandardParameters.level, "children"));
    int page = Long.valueOf(req.getParameter(StandardParameters.page, 1L)).intValue();
    int pagesize = Long.valueOf(req.getParameter(StandardParameters.pagesize, MAX_NB_RESULTS)).intValue();
    // The URI is resolved again from the url parameter because getPermissionCheck does not store
    // what it found.
    if (uri == null) {
      String urlString = req.getParameter(StandardParameters.url);
      if (urlString == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL, "URL not specified");
        return;
      }
      URL url;
      try {
        url= RuleUtils.URLEncodeNormalize(urlString);
      } catch (MalformedURLException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL,
                "Invalid URL " + urlString + ": " + ex.getMessage());
        return;
      }
      uri = URIRule.getURIByURL(req.getDatabase(), url);
      if (uri == null) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.URI_NOT_FOUND);
        return;
      }
    }
    Collection<GroupForURI> gfus = DatabaseQuery.getExternalURIsByGroupSchemeHostPortDirectoryType(db, groupid, uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath(), type, includeArchived, includeArchivedFolders, "descendants".equals(level), "ancestors".equals(level), page, pagesize);
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("uris");
    // All returned rows are written; unlike the host listing, no limitreached marker is added.
    for (GroupForURI gfu : gfus) {
      URIXMLPrinter.toXMLExternal(gfu.getURI(), gfu, xml);
    }
    xml.closeElement();
  }

}
