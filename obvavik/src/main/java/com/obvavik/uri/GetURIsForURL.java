/*
 * Lists the URIs related to a URL's path for a group, in XML or JSON. The URL is taken from the
 * request's URI when present, otherwise from the "url" parameter. It is normalized and its path
 * trimmed, and its host is resolved through aliases. The database is then queried by scheme, host,
 * port, path, type flags, relationship and page. The permission check repeats the URL resolution:
 * a missing or malformed URL, or one with no path, gets NoCheck, and process then answers with a
 * 400 error. Results past pagesize are not written but set a "limitreached" flag, and entries
 * whose path ends in "/" are skipped.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Returns the URIs related to a URL for a specific group.
 */
@Requires(database = true, group = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetURIsForURL implements Generator, SingleCheck {

  // This is the default page size when no pagesize parameter is given.
  private static final int MAX_NB_RESULTS = 200;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    String urlString = req.getParameter(StandardParameters.url);

    // A URI on the request takes precedence over the "url" parameter, in this method and in
    // process.
    if (req.getURI() != null) {
      urlString = URIRule.getURIString(req.getURI());
    }

    if (urlString == null) {
      return new NoCheck();
    }
    try {
      URL url = RuleUtils.URLEncodeNormalize(urlString);
      String path = url.getPath();
      if (path == null || path.isEmpty()) {
        return new NoCheck();
      }
    } catch (MalformedURLException e) {
      return new NoCheck();
    }
    // The view check is built from the raw URL string, not from the normalized URL.
    return new ViewURICheck(req.getGroup(), urlString);
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    String type = req.getParameter(StandardParameters.type, "all");
    String relationship = req.getParameter(StandardParameters.relationship);
    // Long parameters are narrowed to int. They default to page 1 and 200 results per page.
    int page =  Long.valueOf(req.getParameter(StandardParameters.page, 1L)).intValue();
    int pagesize =  Long.valueOf(req.getParameter(StandardParameters.pagesize, MAX_NB_RESULTS)).intValue();
    String urlString = req.getParameter(StandardParameters.url);

    if (req.getURI() != null) {
      urlString = URIRule.getURIString(req.getURI());
    }

    if (urlString == null) {
      res.setError(GeneratorStatus.BAD_REQUEST,
          URIErrorID.INVALID_URL, "URL not specified");
      return;
    }

    URL url;
    try {
      url = RuleUtils.URLEncodeNormalize(urlString);
    } catch (MalformedURLException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST,
          URIErrorID.INVALID_URL, "Invalid URL " + urlString + ": " + ex.getMessage());
      return;
    }

    boolean ancestors   = "ancestors".equals(relationship);
    boolean siblings    = "siblings".equals(relationship);
    boolean descendants = "descendants".equals(relationship);
    // A "folder" type excludes files and a "document" type excludes folders. Any other value,
    // including the default "all", keeps both.
    boolean includeFiles    = "folder".equals(type) ? false : true;
    boolean includeFolders  = "document".equals(type) ? false : true;
    String path = url.getPath();
    if (path == null || path.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST,
          URIErrorID.INVALID_URL, "Invalid URL " + urlString + ": No Path");
      return;
    } else {
      // A trailing slash is removed, so "/a/b/" becomes "/a/b".
      path = path.replaceFirst("/$", "");
    }
    if (siblings) {
      // For siblings, the last segment is also removed so the query looks in the parent folder;
      // for example, "/a/b/" becomes "/a/b" and then "/a".
      path = path.replaceFirst("/[^/]+$", "");
    }
    // The host is mapped through aliases before querying, so an alias host finds URIs stored under
    // its main host.
    String url_host = HostRule.resolveAlias(req.getDatabase(), url.getHost());

    // Find list of matching URIs
    List<URI> uris =
        DatabaseQuery.getURIsBySchemeHostPortDirectoryType(req.getDatabase(), req.getGroup().getId(), url.getProtocol(), url_host,
            url.getPort(), path, includeFiles, includeFolders, relationship, null, page, pagesize, true);
    // Write the xml of the results
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("uris");
    // The flag is set when the query returns more than pagesize rows; those extra rows are not
    // written.
    if (uris.size() > pagesize) out.field("limitreached", true);
    out.startCollection("uris", OutputPrinter.CollectionOption.JSON_ONLY);
    for (int i = 0; i < uris.size() && i < pagesize; i++) {
      // Entries whose path ends with "/" are skipped, so fewer than pagesize items can be written
      // even when the limit is reached.
      if (!uris.get(i).getPath().endsWith("/")) {
        out.writeURI(uris.get(i), true, req.getDatabase());
      }
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
