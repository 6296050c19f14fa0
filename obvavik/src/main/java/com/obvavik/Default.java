package com.obvavik;

import com.obvavik.base.WebSettings;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.performance.PerformanceUtils;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.publication.NumberedTOC;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.ExternalURIFetcher;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.CORS;
import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.common.http.HttpAutoGzipOutputStream;
import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.toc.FragmentNumbering;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The servlet serving documents and resources to users.
 */
@PublicAPI(
    layout = PublicAPI.Support.SUPPORTED,
    ant = PublicAPI.Support.EXPERIMENTAL)
public class Default extends HttpServlet {

  /**
   * As per requirement for Serializable.
   */
  private static final long serialVersionUID = 20180326L;

  /**
   * Size of the buffer used when writing responses.
   */
  private static final int BUFFER_SIZE = 4096;

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Default.class);

  private static final String ALLOWED_HTTP_METHODS = "GET, HEAD, OPTIONS";

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  /**
   * Dispatches the request to the handler of the supported HTTP method.
   *
   * @param req  an HttpServletRequest object that contains the request the client has made of the servlet
   * @param res  an HttpServletResponse object that contains the response the servlet sends to the client
   *
   * @throws ServletException if the request could not be handled
   * @throws IOException      if an input or output error is detected when the servlet handles the request
   */
  @Override
  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Set encoding of the request
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    // make sure that the method is supported
    String method = req.getMethod();
    if ("GET".equals(method)) {
      doGet(req, res);
    } else if ("HEAD".equals(method)) {
      doHead(req, res);
    } else if ("OPTIONS".equals(method)) {
      doOptions(req, res);
    } else if (req.getAttribute("com.obvavik.layout") == Boolean.TRUE) {
      doGet(req, res);
    } else {
      handleError(req, res, null, "Only GET, HEAD and OPTIONS are supported", HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method takes care of displaying the contents of Pages and Resources to users.
   */
  @Override
  @SuppressWarnings("resource")
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    /* Local Variables */
    final String sitePrefix = TemplateConstants.get("sitePrefix");

    /* Parameters */
    // Local/Relative path
    String doc_path = req.getParameter("ps-docPath");

    // URI id
    String uriid_param = req.getParameter("ps-uriid");

    // Document id
    String docid_param = req.getParameter("ps-docid");

    // Group to use for certain parameters
    String group_param = req.getParameter("ps-group");

    // Handle trailing URI id
    if (uriid_param == null && req.getRequestURI().startsWith(sitePrefix + "/uri/")) {
      uriid_param = req.getRequestURI().substring((sitePrefix + "/uri/").length());
      uriid_param = RuleUtils.removeJsessionid(uriid_param);
      // remove extension
      int i = uriid_param.indexOf('.');
      if (i != -1) {
        uriid_param = uriid_param.substring(0, i);
      }
    }

    // Handle trailing document id
    if (docid_param == null && req.getRequestURI().startsWith(sitePrefix + "/docid/")) {
      docid_param = req.getRequestURI().substring((sitePrefix + "/docid/").length());
      docid_param = RuleUtils.removeJsessionid(docid_param);
    }

    // Numeric URI ID
    Long uriid = null;
    if (uriid_param != null) {
      try {
        uriid = Long.parseLong(uriid_param);
      } catch (NumberFormatException e) {
        // not a valid URI id, ignore
      }
    }

    // Database
    Database db = null;

    // Transaction
    Transaction tr = null;

    // URI Fetcher
    URIFetcher uri_fetch = null;

    // Whether the file is a weborganic resource
    boolean wo_file = false;

    try {
      // Check parameters
      if (uriid == null && docid_param == null) {
        // Local Variables
        String uri_string = doc_path != null ? getURIString(doc_path, req) : getURIString(req.getRequestURI(), req);
        uri_fetch = getURIFetcher(uri_string, req);
        long before = System.currentTimeMillis();
        uri_fetch.getDocument();
        PerformanceUtils.setDataProcessPerformanceTime(req, "GetDocument", System.currentTimeMillis() - before);

        // Document not found?
        if (uri_fetch.getStatus() != URIFetcherStatus.SUCCESS) {
          // No error is sent when the index.psml or quick_links.psml is missing
          handleUriFetcherError(uri_fetch, res);
          return;
        }
        // Prevent users from going back up the hierarchy...
        URL url = new URL(uri_string);

        // or from reading from WEB-INF
        if (uri_string.contains("..")
            || url.getFile().toLowerCase().startsWith(sitePrefix + "/web-inf/")) {
          res.sendError(HttpServletResponse.SC_NOT_FOUND,
              "The path " + uri_string + " could not be found on this web server");
          return;
        } else {
          wo_file = url.getFile().startsWith(sitePrefix + "/weborganic/")
                  || url.getFile().startsWith(sitePrefix + "/woconfig/");
        }
      }

      String filename = null;

      // Requests by id, uncached access and PSML documents need the database
      psml_content:
      if (!wo_file
          && (uriid != null
            || docid_param != null
            || !uri_fetch.getCachedAccess()
            || "application/vnd.obvavik.psml+xml".equals(uri_fetch.getContentType()))) {
        // Get the database connection
        db = WebRequest.getDatabase(res);
        if (db == null)
          return;
        tr = new Transaction(db);
        try {
          tr.begin();

          // Add Access-Control headers if Origin header present.
          String origin = req.getHeader("Origin");
          if (origin != null && CORS.isAcceptableOrigin(origin, db)) {
            res.setHeader("Access-Control-Allow-Origin", origin);
          }

          // User defined group
          Group group = null;
          if (group_param != null) {
            group = DatabaseQuery.getGroupByName(db, group_param);
          }

          /* URI to use */
          URI uri;

          // We have to look up the URI
          if (uriid == null && docid_param == null) {
            long before2 = System.currentTimeMillis();
            try {
              uri = this.getURI(db, tr, req, res, uri_fetch);
              if (uri == null) {
                // We don't know what to do...
                tr.abort();
                return;
              }
            } catch (LockedAccountException ex) {
              res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Account "
                + ex.getLockedUsername()
                + " is locked has been locked due to incorrect logins, please try again later.");
              tr.abort();
              return;
            }
            PerformanceUtils.setDataProcessPerformanceTime(req, "GetURI", System.currentTimeMillis() - before2);
          } else {

            // The site we are dealing with
            long before2 = System.currentTimeMillis();
            if (uriid != null) {
              uri = DatabaseQuery.getURIById(db, uriid);
            } else {
              String uri_host = HostRule.resolveAlias(db, req.getServerName());
              uri = DatabaseQuery.getUriByHostDocumentID(db, uri_host, docid_param);
            }

            PerformanceUtils.setDataProcessPerformanceTime(req, "GetURI", System.currentTimeMillis() - before2);

            // If not found, return an error
            if (uri == null) {
              res.sendError(HttpServletResponse.SC_NOT_FOUND,
                  "The uri id " + uriid + " could not be found on "
                      + (uriid == null ? "this web server" : req.getServerName()));
              tr.abort();
              return;
            }

            // check the uri fetcher stored with the uri is accurate
            long before3 = System.currentTimeMillis();
            if (!URIs.isExternal(uri)) {
              uri_fetch = new InternalURIFetcher(URIRule.getURIString(uri), req);
              uri_fetch.getDocument();
              PerformanceUtils.setDataProcessPerformanceTime(req, "GetDocument",
                  System.currentTimeMillis() - before3);

              // Document not found?
              if (uri_fetch.getStatus() != URIFetcherStatus.SUCCESS) {
                handleUriFetcherError(uri_fetch, res);
                tr.abort();
                return;
              }
              // if internal database is wrong then fix it
              String cont_type = uri_fetch.getContentType();
              if (cont_type != null && !cont_type.equals(uri.getType())) {
                uri.setType(cont_type);
              }
            } else {
              uri_fetch = new ExternalURIFetcher(URIRule.getURIString(uri), req);
              uri_fetch.getDocument();
            }
          }

          // Check if PSML is requested
          boolean psml = "true".equals(req.getParameter("psml"))
              && !"standard".equals(URIRule.getStyleFormat(uri));

          String filenames[] = URIRule.getFilename(uri);
          filename = filenames[0] + filenames[1];

          // Check permissions
          long before4 = System.currentTimeMillis();
          Permissions perm = CustomFactory.getPermissions();
          if (group != null) {
            if (!PermissionManager.check(req, res, db, perm, new ViewURICheck(group, uri))) {
              tr.abort();
              return;
            }
          } else if (!PermissionManager.check(req, res, db, perm, new ViewURICheck(uri))) {
            tr.abort();
            return;
          }
          PerformanceUtils.setDataProcessPerformanceTime(req, "Permissions", System.currentTimeMillis() - before4);

          // We can be asked for the actual document
          if (!psml && !"application/vnd.obvavik.psml+xml".equals(uri_fetch.getContentType())) {
            // serve it as non-PSML content
            tr.commit();
            break psml_content;
          }

          // Serve PSML content
          // ---------------------------------------------------------------

          // Set the appropriate content type
          res.setContentType(psml ? "application/vnd.obvavik.psml+xml" : uri_fetch.getContentType());
          setDownloadHeaders(req, res, filename);

          /* Publication */
          Publication publication = null;
          /* Position in the publication (used for transclusion) */
          int position = 1;

          // Check if from within a publication
          boolean transclude = "true".equals(req.getParameter("ps-transclude"));
          boolean usePublication = "true".equals(req.getParameter("publication"));

          // Determine the position
          if (usePublication && transclude) {
            String publicationid = req.getParameter("publicationid");
            publication = Publications.findValidURIPublication(db, publicationid, true, uri);
            // If publication is not specified, try the first it belongs to
            if (publication == null) {
              UserDetails userdetails = perm.getUserDetails();
              if (userdetails == null)
                userdetails = SecurityUtils.getDefaultUserDetails();
              List<Publication> all = Publications.getAncestorPublications(db, uri, userdetails, false);
              publication = all != null && !all.isEmpty() ? all.iterator().next() : null;
            }

            String positionStr = req.getParameter("position");
            if (positionStr != null && positionStr.matches("^\\d+$")) {
              position = Integer.parseInt(positionStr);
            } else if (publication != null) {
              // try to find the actual position of the URI in the publication
              FragmentNumbering numbering = PublicationManager.singleton()//
                  .getNumberedTOC(db, publication, true)//
                  .getFragmentNumbering();
              for (int i = 1; i <= 100; i++) { // Assumes 100 is the largest level
                if (numbering.getPrefix(uri.getId(), i) != null) {
                  position = i;
                  break;
                }
              }
            }
          }

          // Handle cache Headers
          Date last_modified_date = uri.getLastModified();
          long last_modified = last_modified_date != null ? last_modified_date.getTime() : 0;
          if (!handleCacheHeaders(req, res, db, last_modified, publication)) {
            tr.commit();
            return;
          }

          // Determine in which group we are viewing this?
          Group cgroup = null;

          // In URL?
          String cgroup_name = req.getParameter("ps-group");
          if (cgroup_name != null) {
            cgroup = DatabaseQuery.getGroupByName(db, cgroup_name);
          }
          // Default Group?
          if (cgroup == null || !GroupRule.userHasAccess(cgroup, perm)) {
            cgroup = URIRule.getDefaultGroupForURI(uri);
          }
          // User group
          if (cgroup == null || !GroupRule.userHasAccess(cgroup, perm)) {
            // Ok, look first group then
            cgroup = URIRule.getGroupForURI(db, uri.getId(), perm);
          }

          // Get the valid release id requested
          WebRequest wr = new WebRequest(req, res);
          Long ps_release_id = wr.getLongParameter("ps-versionid", false);
          if (ps_release_id == null) {
            ps_release_id = wr.getLongParameter("xsl-releaseid", false);
          }
          if (wr.hasError()) {
            tr.abort();
            return;
          }
          String ps_release = wr.getParameter("ps-version", false);
          Long release_id = XLinkRule.getValidRelease(db, uri, cgroup, ps_release_id, ps_release, publication);
          if (release_id != null && release_id.longValue() == -1) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a valid version id " + ps_release_id);
            tr.abort();
            return;
          }

          // Get the valid compare id requested
          Long ps_compare_id = wr.getLongParameter("ps-compareid", false);
          if (ps_compare_id == null) {
            ps_compare_id = wr.getLongParameter("xsl-compareid", false);
          }
          if (wr.hasError()) {
            tr.abort();
            return;
          }
          String ps_compare = wr.getParameter("ps-compare", false);
          Long compare_id = XLinkRule.getValidRelease(db, uri, cgroup, ps_compare_id, ps_compare, publication);
          if (compare_id != null && compare_id.longValue() == -1) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a valid compare id " + ps_compare_id);
            tr.abort();
            return;
          }
          if (wr.hasError()) {
            tr.abort();
            return; // error message
          }

          // Find document
          DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), cgroup.getName());
          resolver.setReleaseId(release_id);
          resolver.setPublication(publication, position, true);

          String compare_diffx = req.getParameter("ps-compare-diffx");
          if ((compare_id == null && compare_diffx != null) || "current".equals(ps_compare)) {
            // compare with the current document
            compare_id = -1L;
          }

          // Define the compare id
          resolver.setCompareId(compare_id, "true".equals(req.getParameter("ps-compare-diffx")));

          // Do we want to make transclusions?
          if (transclude) {
            resolver.setTransclude(perm.getUserDetails());
          }

          // Do we want to reload the cached document?
          if ("true".equals(req.getParameter("ps-reload"))) {
            resolver.clearCacheDocument(db);
          }

          resolver.setPSMLFormat(psml);

          InputStream ins = resolver.getContent(db);

          // Set cache headers
          setCacheHeaders(res, db, cgroup, publication, resolver.hasTransclusions(), last_modified);

          // If request in HEAD, return at this point
          if ("HEAD".equals(req.getMethod())) {
            ins.close();
            tr.commit();
            return;
          }

          // Check for gzip
          boolean compress = WebSettings.get("gzip", true)
                              && HttpHeaderUtils.acceptsGZipCompression(req);
          int gzipThreshold = compress ? 1024 : -1;
          HttpAutoGzipOutputStream outs = new HttpAutoGzipOutputStream(res, gzipThreshold);

          // Skip XML declaration if it is present
          byte beginning[] = new byte[6];
          int read = ins.read(beginning);
          if (read == 6 && new String(beginning, "ascii").equals("<?xml ")) {
            char c;
            do {
              c = (char) ins.read();
            } while (c != '>');
          } else if (read != -1) {
            outs.write(beginning, 0, read);
          }

          writeResponse(ins, outs);
          outs.finish();
          outs.flush();
          tr.commit();
          return;

        } catch (StartTransactionException ex) {
          handleError(req, res, ex, "Failed to start the transaction", HttpServletResponse.SC_BAD_GATEWAY);
          return;
        } catch (Throwable ex) {
          tr.abort();
          handleError(req, res, ex, "Unknown error while database open", HttpServletResponse.SC_BAD_GATEWAY);
          return;
        } finally {
          /* Close database */
          db.close();
          db = null;
        }
      }

      // Serve non-PSML content
      // ---------------------------------------------------------------

      String cont_type = uri_fetch.getContentType();
      boolean xml = cont_type != null && (cont_type.endsWith("/xml") || cont_type.endsWith("+xml"));

      // For the layout, only the content type of non-XML content is set
      if (req.getAttribute("com.obvavik.layout") == Boolean.TRUE && !xml) {
        if (cont_type != null) {
          res.setContentType(uri_fetch.getContentType());
        }
        return;
      }

      // Set the appropriate content type
      res.setContentType(uri_fetch.getContentType());
      setDownloadHeaders(req, res, filename);

      // Handle cache Headers
      long last_modified = uri_fetch.getLastModified();
      if (!handleCacheHeaders(req, res, null, last_modified, null))
        return;

      // Set the cache headers
      setCacheHeaders(res, null, null, null, false, last_modified);

      if ("HEAD".equals(req.getMethod())) {
        return;
      }

      // check if we should compress the response
      boolean compress = WebSettings.get("gzip", true)
                          && HttpHeaderUtils.acceptsGZipCompression(req)
                          && HttpHeaderUtils.isCompressible(uri_fetch.getContentType());
      int gzipThreshold = compress ? 1024 : -1;
      HttpAutoGzipOutputStream outs = new HttpAutoGzipOutputStream(res, gzipThreshold);

      // content length is set only items that are not xml or compressed
      // for xml items, the content is re-encoded so its length may differ
      if (!compress && uri_fetch.getContentLength() != -1 && !xml) {
        res.setContentLengthLong(uri_fetch.getContentLength());
      }

      if (xml && !"download".equals(req.getParameter("behavior"))) {
        File f = uri_fetch.getFile();
        CharBuffer cb = CharsetDetector.decodeXML(f);
        writeResponse(cb, outs);
      } else {
        InputStream ins = uri_fetch.getContent();
        writeResponse(ins, outs);
      }

      outs.finish();
      outs.flush();
    } catch (Throwable ex) {
      handleError(req, res, ex, "Unknown error", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } finally {
      try {
        // make sure to close the URIFetcher!
        if (uri_fetch != null) {
          uri_fetch.close();
        }
      } catch (Exception ex) {
        handleError(req, res, ex, "Unknown error when closing URI fetcher",
            HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
  }

  /**
   * Calls doGet which does not write the body for HEAD requests.
   *
   * @param req  an HttpServletRequest object that contains the request the client has made of the servlet
   * @param res  an HttpServletResponse object that contains the response the servlet sends to the client
   *
   * @throws ServletException if the request for the HEAD could not be handled
   * @throws IOException      if an input or output error is detected when the servlet handles the HEAD request
   */
  @Override
  protected void doHead(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    doGet(req, res);
  }

  /**
   * Handles the OPTIONS request including CORS preflight requests.
   *
   * @param request  An HttpServletRequest object that contains the request to this servlet sent by the client.
   * @param response  An HttpServletResponse object that contains the response to be returned to the client.
   *
   * @throws IOException if an input or output error is detected when the servlet handles the OPTIONS request
   */
  protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws IOException {

    // Add CORS headers if an origin is specified
    String origin = request.getHeader("Origin");
    if (origin != null && !origin.isEmpty()) {
      Database db;
      try {
        db = Database.open();
      } catch (OpenDatabaseException ex) {
        handleError(request, response, ex, "Unable to open database connection",
            HttpServletResponse.SC_BAD_GATEWAY);
        return;
      }

      // Execute transaction
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        if (CORS.isAcceptableOrigin(origin, db)) {
          // Headers
          response.setHeader("Access-Control-Allow-Origin", origin);
          response.setHeader("Access-Control-Allow-Methods", ALLOWED_HTTP_METHODS);
          response.setHeader("Access-Control-Allow-Headers", "Authorization, Content-Type");
          response.setHeader("Access-Control-Expose-Headers", "Etag, Content-Disposition");
          // In seconds (1 hour)
          response.setIntHeader("Access-Control-Max-Age", 3600);
          response.setIntHeader("Content-Length", 0);
        } else {
          response.setHeader("Allow", ALLOWED_HTTP_METHODS);
        }
        tr.commit();
      } catch (StartTransactionException ex) {
        handleError(request, response, ex, "Unable to start transaction",
            HttpServletResponse.SC_BAD_GATEWAY);
      } catch (DatabaseException ex) {
        handleError(request, response, ex, "Database exception occurred",
            HttpServletResponse.SC_BAD_GATEWAY);
        tr.abort();
      } finally {
        db.close();
      }
    } else {
      response.setHeader("Allow", ALLOWED_HTTP_METHODS);
    }
  }

  /**
   * Handles cache headers for the request
   *
   * @param req           The request being served
   * @param res           The response being set
   * @param db            The database
   * @param modified      The last modified date of the document
   * @param publication   The publication the document is being
   *
   * @return true - if the output stream of the response should be used
   *         false - if the data should not be sent to the user
   */
  public boolean handleCacheHeaders(HttpServletRequest req, HttpServletResponse res, Database db, long modified,
      Publication publication) throws QueryFailedException {
    // default is true
    boolean content = true;

    // check for a non-existent last-modified date
    if (modified == 0)
      return true;

    // get current last modified date for etag
    long last_modified = calculateLastModified(db, modified, publication);

    // create a hash of the date
    String cur_etag = MD5.hash(Long.toString(last_modified));

    String none_match = req.getHeader("If-None-Match");
    if (none_match != null) {
      // has to match at least one of the etags
      String etags[] = none_match.split(",");
      for (String etag : etags) {
        etag = etag.trim();
        if (!etag.startsWith("W/") && etag.length() > 2) {
          etag = etag.substring(1, etag.length() - 1);
          if (etag.equals(cur_etag)) {
            res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            content = false;
          }
        }
      }
    }

    // Check the If-Modified-Since header
    long modified_since = req.getDateHeader("If-Modified-Since");

    // check that the modified time of the request is the same or later
    // than the actual document
    if (modified_since != -1 && content && last_modified <= modified_since + 1000L) {
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      content = false;
    }

    if (!content) {
      res.setHeader("ETag", '"' + cur_etag + '"');
      res.setDateHeader("Last-Modified", last_modified);
    }

    return content;
  }

  /**
   * Calculate the last modified time of a document taking into account publication specific changes.
   *
   * @param db            The database
   * @param last_modified The default modified time of the document
   * @param publication   The publication to check the last modified time against
   *
   * @return  the actual last updated date (will always return the last_modified date if db or publication is null)
   *
   * @throws QueryFailedException If an error occurred calculating the last modified date using publication info
   */
  private long calculateLastModified(@Nullable Database db, long last_modified, @Nullable Publication publication)
      throws QueryFailedException {
    if (db != null && publication != null) {
      PublicationManager pubmanager = PublicationManager.singleton();
      NumberedTOC toc = pubmanager.getNumberedTOC(db, publication, true);
      return toc.getLastUpdated().getTime();
    }
    return last_modified;
  }

  /**
   * Sets the cache headers for the request
   *
   * @param res               The response being set
   * @param db                The database
   * @param group             The group the user is viewing the data for (maybe null)
   * @param publication       The publication the document is being viewed in
   * @param hasTransclusions  If the document has transclutions
   * @param modified          The last modified date of the document as reported by the server
   */
  private void setCacheHeaders(HttpServletResponse res, @Nullable Database db, @Nullable Group group,
      @Nullable Publication publication, boolean hasTransclusions, long modified) throws QueryFailedException {
    // if document has a last modified date and does not have transclusions
    // user can cache
    if (modified != 0 && !hasTransclusions) {
      // get current last modified date for etag
      long last_modified = calculateLastModified(db, modified, publication);
      // create a hash of the date
      String cur_etag = MD5.hash(Long.toString(last_modified));
      // can the user cache the data?
      if (db == null || group == null || publication == null
          || group.getId().equals(publication.getDefaultGroupId())
          || XLinkRule.belongsToGroup(DatabaseQuery.getXLinkById(db, publication.getXLinkId()), group)) {
        // user can cache
        res.setHeader("Cache-Control", "must-revalidate");
      } else {
        // user can cache but in their own browser
        res.setHeader("Cache-Control", "private, must-revalidate");
      }
      res.setHeader("ETag", '"' + cur_etag + '"');
      res.setDateHeader("Last-Modified", last_modified);
    } else {
      // user can not cache but must revalidate for latest document immediately
      res.setHeader("Cache-Control", "no-cache");
    }
  }

  /**
   * Set the appropriate headers to indicate the behaviour that should be applied to the request.
   *
   * <p>This method looks only at the <code>behavior</code> parameter for this purpose.
   *
   * @param req The Current HTTP request
   * @param res The Current HTTP response
   * @param filename The filename to use for download.
   */
  public void setDownloadHeaders(HttpServletRequest req, HttpServletResponse res, String filename) {
    if ("download".equals(req.getParameter("behavior"))) {
      res.setHeader("Content-Disposition", "attachment; filename=\"" + filename + '"');
    } else {
      res.setHeader("Content-Disposition", "inline; filename=\"" + filename + '"');
    }
  }

  /**
   * Dumps the response into the stream.
   *
   * @param ins The input stream
   * @param outs The output stream
   */
  public void writeResponse(InputStream ins, OutputStream outs) throws IOException {
    try {
      byte buff[] = new byte[BUFFER_SIZE];
      boolean reading = true;
      while (reading) {
        int i = ins.read(buff, 0, buff.length);
        if (i > 0) {
          outs.write(buff, 0, i);
        }
        // stop only at the end of the stream
        if (i < 0) {
          reading = false;
        }
      }
    } finally {
      ins.close();
    }
  }

  /**
   * Writes the character buffer to the output stream.
   *
   * @param cb    The character buffer to write to the stream.
   * @param outs  The output stream to write to.
   *
   * @throws IOException If an error occurs while writing any of the characters to the stream.
   */
  public void writeResponse(CharBuffer cb, OutputStream outs) throws IOException {
    OutputStreamWriter w = new OutputStreamWriter(outs, StandardCharsets.UTF_8);
    try {
      while (cb.hasRemaining()) {
        w.write(cb.get());
      }
    } finally {
      w.flush();
    }
  }

  /**
   * Helper method to send error with appropriate error code.
   *
   * @param req The Current HTTP request
   * @param res The Current HTTP response
   * @param ex The error that may have caused the error
   * @param message The message to display to the user
   * @param code The code that should be sent.
   *
   * @throws IOException on io errors
   */
  private void handleError(HttpServletRequest req, HttpServletResponse res,
      @Nullable Throwable ex, String message, int code) throws IOException {
    req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
    req.setAttribute("javax.servlet.error.servlet_name", getServletConfig().getServletName());
    req.setAttribute("javax.servlet.error.exception", ex);
    LOGGER.error(message + (ex != null ? ':' + ex.getMessage() : ""));
    res.sendError(code, message + (ex != null ? ':' + ex.getMessage() : ""));
  }

  /**
   * Sends the appropriate error for a URI fetcher that failed to get the document.
   *
   * @param uri_fetch The current URI fetcher
   * @param res       The HTTP response to setup
   *
   * @throws Exception If the error could not be sent
   */
  private void handleUriFetcherError(URIFetcher uri_fetch, HttpServletResponse res) throws Exception {
    // No error is sent when a response was already returned or for a missing index or quick links document
    if (uri_fetch.getStatus() != URIFetcherStatus.RESPONSE_RETURNED
        && !uri_fetch.getURIString().endsWith("/index.psml")
        && !uri_fetch.getURIString().endsWith("/quick_links.psml")) {
      LOGGER.warn("URIFetcher Status: {} Message: {}", uri_fetch.getStatus(), uri_fetch.getStatusMessage());
      if (uri_fetch.getStatus() == URIFetcherStatus.NOT_FOUND) {
        res.sendError(HttpServletResponse.SC_NOT_FOUND, uri_fetch.getStatusMessage());
      } else {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, uri_fetch.getStatusMessage());
      }
    }
  }

  /**
   * Get the URI of the document or resource being served.
   *
   * @param db        The open database connection to use.
   * @param tr        The current transaction being used.
   * @param req       The Current HTTP request
   * @param res       The Current HTTP response
   * @param uri_fetch The URI Fetcher handling this request
   *
   * @return the URI or null if it could not be found or created
   * @throws Exception If an error occurs while retrieving or creating the URI
   */
  protected URI getURI(Database db, Transaction tr, HttpServletRequest req, HttpServletResponse res, URIFetcher uri_fetch) throws Exception {
    // get the session
    HttpSession session = req.getSession(true);

    URL url = new URL(uri_fetch.getURIString());

    // The scheme of the URI, i.e. FILE, HTTP
    String uri_scheme = url.getProtocol();

    // The host used for this URI
    String uri_host = HostRule.resolveAlias(db, url.getHost());

    // The port
    Integer uri_port = url.getPort() == -1 ? Integer.valueOf(80) : Integer.valueOf(url.getPort());

    // The path on the server, i.e. file path on server or url without host name
    String uri_path = url.getFile();

    // Content Type
    String cont_type = uri_fetch.getContentType();

    // Check if we already know this URI and retrieve it if we already know it
    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, uri_scheme, uri_host, uri_port, uri_path);
    // If we do not know the URI in the database
    if (uri == null) {
      // we may be able to create a URI
      // but only if the URI has been allocated to a host
      uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, tr, uri_scheme,
          uri_host, uri_port, uri_path, null, null, null, cont_type, true);
      // now if the URI could not be created then just give up
      if (uri == null) {
        res.setContentType("text/html");
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("title", "Page Not Allocated To Group");
        tmpl.addObject("status", "error");
        tmpl.addObject("message", "The page " + uri_path + " has not been allocated to a group." +
            " Please contact your server administrator.");
        tmpl.resolve();
        return null;
      }
    } else if (cont_type != null && !cont_type.equals(uri.getType())) {
      // if internal database is wrong then fix it
      uri.setType(cont_type);
    }

    // Add to the web transaction
    WebTransaction web_tr = new WebTransaction(session, "Subscription", true);
    web_tr.add("URIId", uri.getId());

    // Add the seed action so that it can be replayed
    new WebTransaction(session, "Seed", true, 30);
    // Login user if not already logged in and username != null
    if (!SecurityUtils.isLoggedIn(req) && uri_fetch.getUsername() != null) {
      // Try to login...
      String[] cred = {uri_fetch.getUsername(), uri_fetch.getPassword()};
      if (SecurityUtils.checkPassword(db, cred, req.getRemoteAddr())) {
        SecurityUtils.login(db, cred[0], req);
      }
    }

    return uri;
  }

  protected URIFetcher getURIFetcher(String uri_string, HttpServletRequest req) {
    return new InternalURIFetcher(uri_string, req);
  }

  protected String getURIString(String path, HttpServletRequest req) {
    return URIRule.getURIString(Settings.getDocumentScheme(),
        req.getServerName(), Integer.valueOf(Settings.getDocumentPort()), path);
  }

  @Override
  public String getServletInfo() {
    return "Serves documents to users.";
  }
}
