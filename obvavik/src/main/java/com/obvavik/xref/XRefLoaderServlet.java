package com.obvavik.xref;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * This servlet reads the cross-references of a document.
 * 
 * <p>The default mode is to return the forward cross-references.
 * The reverse cross-references are also returned when the <code>loadReverse</code> parameter is "true".
 *  
 * <p>The cross-references followed can be limited by type using the <code>includeTypes</code> parameter,
 * given as a comma-separated list.
 * 
 * <p>The servlet accepts the following arguments:  
 * <table summary="arguments description">
 *  <tr><td><code>uri</code></td><td>The ID of the URI, either this or <code>path</code> is needed</td></tr>
 *  <tr><td><code>path</code></td><td>The path of the URI, either this or <code>uri</code> is needed</td></tr>
 *  <tr><td><code>host</code></td><td>Optional, the host of the URI, default is the server name</td></tr>
 *  <tr><td><code>port</code></td><td>Optional, the port of the URI, default is the document port</td></tr>
 * 	<tr><td><code>depth</code></td><td>The depth it will travel into the cross-references, default is 1, at most 20</td></tr>
 *  <tr><td><code>loadReverse</code></td><td>Optional, "true" to load the reverse cross-references</td></tr>
 *  <tr><td><code>includeTypes</code></td><td>Optional, comma-separated list of the cross-reference types to follow</td></tr>
 *  <tr><td><code>ps-release</code></td><td>Optional, the release to use</td></tr>
 * 	<tr><td><code>page</code></td><td>Display this page of results</td></tr>
 * 	<tr><td><code>pagesize</code></td><td>The maximum amount of results to return</td></tr>
 * </table>
 * 
 * @deprecated Use XRefLoader instead
 */
@Deprecated
@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class XRefLoaderServlet extends HttpServlet {

  /**
   * As per requirement for Serializable.
   */
  private static final long serialVersionUID = -9080953326545087062L;

  /** Maximum number of xrefs to load. */
  private static final int MAX_NB_RESULTS = 1000;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // The encoding must be set before the first parameter is read, or the container decodes
    // parameters with its own default.
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    WebRequest wr = new WebRequest(req, resp);
    Long uriid   = wr.getLongParameter("uri", false);
    String uripath = wr.getParameter("path");
    // Either an ID or a path is enough to find the URI; the ID wins when both are given.
    if (uriid == null && uripath == null) {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "One of uri or path parameters is needed.");
      return;
    }
    Integer uriport = wr.getIntParameter("port", false, null);
    String urihost = wr.getParameter("host");
    String includeTypes = wr.getParameter("includeTypes");
    String loadReverse  = wr.getParameter("loadReverse");
    String release      = wr.getParameter("ps-release");
    // Page and pagesize are read as Integer, so the Long wrapping has no effect on the value.
    int page            = Long.valueOf(wr.getIntParameter("page", false, Integer.valueOf(1)).intValue()).intValue();
    int pagesize        = Long.valueOf(wr.getIntParameter("pagesize", false, Integer.valueOf(MAX_NB_RESULTS)).intValue()).intValue();
    if (page < 1) {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter page must be larger than 0");
      return;
    }
    // Open connection to database
    Database db = wr.getDatabase();
    // No response is written here when no database is available.
    if (db == null)
      return;
    Transaction tr = new Transaction(db);
    try {
      // Every return after this point either commits or aborts the transaction before leaving.
      tr.begin();
      // Determine uri
      URI uri;
      if (uriid != null) {
        uri = DatabaseQuery.getURIById(db, uriid);
      } else { 
        // Determine host and port
        if (urihost == null)
          urihost = req.getServerName();
        // The host is resolved through its aliases so that a path under an alternative host name
        // finds the same stored URI.
        urihost = HostRule.resolveAlias(db, urihost);
        if (uriport == null)
          uriport = Integer.valueOf(Settings.getDocumentPort());
        String scheme = Settings.getDocumentScheme();
        // The stored path is encoded, so the raw path parameter is encoded before lookup.
        uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, urihost, uriport, RuleUtils.URLEncodeFilepath(uripath));
      }
      if (uri == null) {
        if (uriid != null) {
          resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URI ID "+uriid);
        } else {
          resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URI Path " + uripath);
        }
        tr.abort();
        return;
      }
      Permissions perm;
      try {
        perm = CustomFactory.getPermissions();
      } catch (FactoryException e) {
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to load permissions: " + e.getMessage());
        tr.abort();
        return;
      }
      // PermissionManager writes the denial response itself, so only the transaction is closed
      // here.
      if (!PermissionManager.check(req, resp, db, perm, new ViewURICheck(uri))) {
        tr.abort();
        return;
      }
      int maxLevel;
      try {
        // A missing or non-numeric depth both fall back to 1; parseInt throws
        // NumberFormatException for null as well.
        maxLevel = Integer.parseInt(req.getParameter("depth"));
      } catch (NumberFormatException ex) {
        maxLevel = 1;
      }
      // Depth is capped at 20 to bound recursion; a zero or negative depth loads only the main
      // URI.
      if (maxLevel > 20) {
        maxLevel = 20;
      }
      boolean loadReverseXrefs = "true".equalsIgnoreCase(loadReverse);
      // Each URI is loaded once per request; this map is both the cycle guard and the source of
      // the output.
      Map<Long, URIObject> loaded = new ConcurrentHashMap<Long, URIObject>();
      StringWriter writer = new StringWriter();
      XMLWriter xmlwriter = new XMLWriterImpl(writer);
      xmlwriter.openElement("uris");
      // The main URI is named by attribute because the output order of the URIs follows the map,
      // not the traversal.
      xmlwriter.attribute("main-uri", ""+uri.getId());      
      List<String> types = includeTypes == null ? null : Arrays.asList(Strings.split(includeTypes, ','));
      loadURIs(req, perm, xmlwriter, uri, release, db, maxLevel, 0, loaded, loadReverseXrefs, types, page, pagesize);
      for (URIObject uo : loaded.values()) {
        outputURItoXML(xmlwriter, uo);
      }
      xmlwriter.closeElement();
      String xml = writer.toString();
      resp.setCharacterEncoding("utf-8");
      resp.setContentType("text/xml;charset=utf-8");
      resp.setDateHeader("Expires", 0);
      resp.setHeader("Cache-Control", "no-cache");
      resp.setHeader("Pragma", "no-cache");
      PrintWriter pw = resp.getWriter();
      pw.print(xml);
      pw.close();
      // The commit comes after the response is written and closed, so a commit failure cannot
      // change what the client received.
      tr.commit();
    } catch (StartTransactionException ex) {
      // These attributes let the container's error page report the failed request and exception.
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Could not start transcation: " + ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Database error: " + ex.getMessage());
      return;
    } finally {
      // The database is closed in every outcome, including the early returns inside the try.
      db.close();
      db = null;
    }
  }
  
  /**
   * Loads the URIs requested.
   * 
   * @param req
   * @param perm
   * @param xmlwriter
   * @param uri
   * @param release
   * @param db
   * @param maxLevel
   * @param currentLevel
   * @param loaded
   * @param loadReverse
   * @param types
   * 
   * @throws QueryFailedException
   * @throws DatabaseException
   * @throws IOException 
   */
  private void loadURIs(HttpServletRequest req, Permissions perm, XMLWriter xmlwriter,
                        URI uri, String release, Database db, int maxLevel, int currentLevel,
                        Map<Long, URIObject> loaded, boolean loadReverse, List<String> types, int page, int pagesize) throws QueryFailedException, IOException, DatabaseException {
    // Load main URI
    List<URI> urisToLoad = new ArrayList<URI>();
    // Linked URIs are loaded one level deeper; only the top call uses the requested page, deeper
    // calls pass -1.
    int newlevel = currentLevel + 1;
    URIObject uo = loaded.get(uri.getId());
    if (uo == null) {
      // Load XRefs
      Collection<XLinkOrXRef> xoxs = loadXRefs(uri, release, loadReverse, db, perm, page, pagesize);
      uo = new URIObject();
      uo.uri = uri;
      uo.xrefs = new ArrayList<XRef>();
      // A URI reached at the depth limit still has its own xrefs listed, but its neighbours are
      // not followed.
      boolean shouldLoad = currentLevel < maxLevel;
      uo.processed = shouldLoad;
      // Leaving reverseXrefs null when reverse loading is off also stops reverse links from being
      // collected below.
      if (loadReverse)
        uo.reverseXrefs = new ArrayList<XRef>();
      for (XLinkOrXRef xox : xoxs) {
        XRef xr = xox.createXRef(uri);
        if (xr == null) continue;
        URI target = xr.getTargetURI();
        // To avoid internal links
        if (target != null && (!uri.getId().equals(target.getId()) || xr.getReverseLink() || uri.getId().equals(xr.getSourceURI().getId()))) {
          if (uri.getId().equals(target.getId()) && uo.reverseXrefs != null) {
            uo.reverseXrefs.add(xr);
            // Only links of an included type are followed, but all links are still listed in the
            // output.
            if (shouldLoad
                && (types == null || types.contains(xr.getType()))
                && !loaded.containsKey(xr.getSourceURI().getId())
                && !uri.getId().equals(xr.getSourceURI().getId()))
              urisToLoad.add(xr.getSourceURI());
          }
          if (uri.getId().equals(xr.getSourceURI().getId())) {
            uo.xrefs.add(xr);
            if (shouldLoad
                && (types == null || types.contains(xr.getType()))
                && !loaded.containsKey(xr.getTargetURI().getId())
                && !uri.getId().equals(target.getId()))
              urisToLoad.add(target);
          }  
        }
      }
      // The URI is stored after its links are collected; it is still absent during that loop, and
      // only URIs already in the map are skipped.
      loaded.put(uri.getId(), uo);
    } else if (!uo.processed && currentLevel < maxLevel) {
      uo.processed = true;
      if (uo.xrefs != null) {
        for (XRef xr : uo.xrefs) {
          if ((types == null || types.contains(xr.getType()))
              && !loaded.containsKey(xr.getTargetURI().getId()))
            urisToLoad.add(xr.getTargetURI());
        }
      }
      if (uo.reverseXrefs != null && loadReverse) {
        for (XRef xr : uo.reverseXrefs) {
          if ((types == null || types.contains(xr.getType()))
              && !loaded.containsKey(xr.getSourceURI().getId()))
            urisToLoad.add(xr.getSourceURI());
        }
      }
    } else {
      // A URI already processed reuses its earlier list, so its neighbours are visited again and
      // may themselves expand further.
      urisToLoad = uo.urisToLoad;
    }
    uo.urisToLoad = urisToLoad;
    // Load other URIs
    for (URI u : urisToLoad) {
      // Linked URIs the user may not view are skipped silently, without an error in the response.
      if (!PermissionManager.check(req, db, perm, new ViewURICheck(u)))
        continue;
      loadURIs(req, perm, xmlwriter, u, release, db, maxLevel, newlevel, loaded, loadReverse, types, -1, -1);
    }
  }
  
  /**
   * Output the URI to XML.
   * 
   * @param xml
   * 
   * @throws IOException 
   */
  private static void outputURItoXML(XMLWriter xml, URIObject uo) throws IOException {
    // Output URI
    xml.openElement("uri");
    // Host and port are dereferenced without checks, so the URI must have both.
    xml.element("id", uo.uri.getId().toString());
    xml.element("type", uo.uri.getType());
    xml.element("scheme", uo.uri.getScheme());
    xml.element("host", uo.uri.getHost().getName());
    xml.element("port", uo.uri.getPort().toString());
    xml.element("path", uo.uri.getPath());
    xml.element("decodedpath", uo.uri.getDecodedPath());
    if (uo.uri.getUserTitle() != null) {
    	// A user title is used as the display title as well, so every URI element always has a
    	// displaytitle.
    	xml.element("usertitle", uo.uri.getUserTitle());
    	xml.element("displaytitle", uo.uri.getUserTitle());
    }
    else {
        // Use the file name as display title
        String[] filename = URIRule.getFilename(URLCoder.decode(uo.uri.getPath()));
        // getFilename splits the decoded path's name into two parts that are joined back together,
        // for example "report" and ".psml".
        xml.element("displaytitle", filename[0] + filename[1]);
    }
    
    if (uo.uri.getBehavior() != null) 
      xml.element("behavior", uo.uri.getBehavior());
    
    if (uo.uri.getDocID() != null) 
      xml.element("documentid", uo.uri.getDocID());
    
    String labels = uo.uri.getLabels();
    if (labels != null)
      xml.element("labels", labels);
    
    if (uo.xrefs != null && !uo.xrefs.isEmpty()) {
      xml.openElement("xrefs");
      for (XRef xr : uo.xrefs) {
        // This output omits the database and group, unlike XRefLoader, so the xrefs are written
        // from what they already hold.
        xr.xRefToPSML(xml);
      }
      xml.closeElement();
    }
    if (uo.reverseXrefs != null && !uo.reverseXrefs.isEmpty()) {
      xml.openElement("reversexrefs");
      for (XRef xr : uo.reverseXrefs) {
        xr.reverseXRefToPSML(xml);
      }
      xml.closeElement();
    }
    xml.closeElement();
  }
  
  // Xref loading
  // ------------------------------------------------------------------------------------

  /**
   * Loads the xrefs references.
   * 
   * First tries the database for xlinks.
   * 
   * If the <code>release</code> parameter is set, and a valid release version, than get XRefs from the document at
   * that point in time.
   * 
   * @param uri         The URI
   * @param release     Release
   * @param loadReverse If to load reverse xrefs
   * @param db          The database to use
   * @param perm        The permissions object
   * 
   * @return The xref linked to this URI
   * 
   * @throws QueryFailedException
   * @throws DatabaseException
   */
  private static Collection<XLinkOrXRef> loadXRefs(URI uri, String release, boolean loadReverse, Database db, Permissions perm, int pageIndex, int pageSize) throws QueryFailedException, DatabaseException {
    Collection<XLinkOrXRef> xrefs = new ArrayList<XLinkOrXRef>();
      // Retrieve the group from the given uri
    Group defaultgroup;
    try {
      // A URI outside any group the user can reach yields no xrefs instead of an error.
      defaultgroup = URIRule.getGroupForURI(db, uri.getId(), perm);
    } catch (DatabaseException e1) {
      // if no group for uri, return no xrefs
      return xrefs;
    }
    if (defaultgroup == null) {
      return xrefs;
    }
    // Without a valid release the links come from the database; with one they are re-read from the
    // released content.
    Long version = XLinkRule.getValidRelease(db, uri, defaultgroup, null, release);
    if (version == null) {
      // Forward links are always requested; reverse links only when asked.
      Collection<XLink> xls = DatabaseQuery.getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter(db, uri, defaultgroup, null, null, true, loadReverse, pageIndex, pageSize);
      for (XLink xl : xls)
        xrefs.add(new XLinkOrXRef(xl));
      return xrefs;
    }
    // Resolve the content
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), defaultgroup.getName());
    resolver.setReleaseId(version);
    XRefMediator mediator = new XRefMediator(defaultgroup, uri, null, null, null, db);
    try {
      // Content that cannot be resolved or parsed gives an empty list, so one bad document does
      // not fail the whole traversal.
      mediator.loadXRefsFromContent(resolver.getContent(db), (String)null);
    } catch (XRefException ex) {
      return xrefs;
    } catch (URIException ex) {
      return xrefs;
    }
    // Search for the XRef
    for (XRef xref : mediator.getXrefsList()) {
      xrefs.add(new XLinkOrXRef(xref));
    }
    return xrefs;
  }  
  
  /**
   * A loaded URI with its cross-references.
   */
  private static class URIObject {
    
    /**
     * The uri.
     */
    private URI uri = null;
    
    /**
     * Whether the linked URIs of this uri have been queued for loading.
     */
    private boolean processed = false;
    
    /**
     * The xrefs of the uri.
     */
    private List<XRef> xrefs = null;
    
    /**
     * The reverse xrefs of the uri.
     */
    private List<XRef> reverseXrefs = null;
    
    /**
     * The list of URIs to load in order to pursue.
     */
    private List<URI> urisToLoad = null;
    
    /**
     * Default constructor.
     */
    private URIObject() {
      super();
    }
    
  }

  /**
   * Store the xref object or an xlink object (xrefs loaded from the database)
   */
  private static class XLinkOrXRef {

    private XLink xl = null;
    private XRef xr = null;
    
    /**
     * Create an element from an XLink.
     * 
     * @param x The xlink
     */
    public XLinkOrXRef(XLink x) {
      this.xl = x;
    }

    /**
     * Create an element from an XRef.
     * 
     * @param x The xref
     */
    public XLinkOrXRef(XRef x) {
      this.xr = x;
    }

    /**
     * Create the xref,
     * 
     * @param startURI The uri we consider the source
     * 
     * @return The resulting xref
     */
    public final XRef createXRef(URI startURI) {
      // An XRef given at construction is returned as is, without the source check below.
      if (this.xr != null) return this.xr;
      XRef xref = new XRef(this.xl);
      // An XLink becomes an XRef only when it starts from the start URI or is a reverse link; the
      // result is cached, and null means the link is ignored.
      if (startURI.equals(xref.getSourceURI()) || xref.getReverseLink()) {
        this.xr = xref; 
        return this.xr;
      }
      return null;
    }
  }
}
