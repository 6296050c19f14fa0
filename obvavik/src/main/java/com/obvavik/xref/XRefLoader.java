package com.obvavik.xref;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.xml.URIXMLPrinter;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * This generator reads the cross-references of a document.
 * 
 * <p>The default mode is to return the forward and reverse cross-references.
 * 
 * <p>The list of the cross-references can be limited by type using the <code>includetypes</code> parameter,
 * given as a comma-separated list. When it is not defined, all cross-references will be available.
 * 
 * <p>The generator accepts the following arguments (in addition to those required by {@link Requires}):  
 * <table summary="arguments description">
 *  <tr><td><code>includetypes</code></td><td>Optional, comma-separated list of the cross-reference types to return</td></tr>
 *  <tr><td><code>version</code></td><td>Optional, the release to use</td></tr>
 *  <tr><td><code>versionid</code></td><td>Optional, the ID of the release to use</td></tr>
 * 	<tr><td><code>page</code></td><td>Display this page of results</td></tr>
 * 	<tr><td><code>pagesize</code></td><td>The maximum amount of results to return</td></tr>
 * 	<tr><td><code>forward</code></td><td>True if the forward cross-references are to be returned. 
 *           If missing or true, return the forward cross-references.</td></tr>
 * 	<tr><td><code>reverse</code></td><td>True if the reverse cross-references are to be returned. 
 *           If missing or true, return the reverse cross-references.</td></tr>
 * </table>
 */
@Requires(uri=true, group=true, database=true)
@PublicAPI
public final class XRefLoader implements Generator, SingleCheck {

  /** Maximum number of xrefs to load. */
  private static final int MAX_NB_RESULTS = 1000;


  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // return the check
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  /**
   * Load a URI and all links connected to it.
   * 
   * <p>The permissions of the current user will be checked before processing.
   * The following request parameters will be processed:
   * <ul>
   *   <li>{@link StandardParameters#includetypes}</li>
   *   <li>{@link StandardParameters#version}</li>
   *   <li>{@link StandardParameters#versionid}</li>
   *   <li>{@link StandardParameters#page}</li>
   *   <li>{@link StandardParameters#pagesize}</li>
   *   <li>{@link StandardParameters#forward}</li>
   *   <li>{@link StandardParameters#reverse}</li>
   * </ul>
   * 
   * @throws DatabaseException
   * @throws IOException 
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Parse the parameters
    URI uri = req.getURI();
    String includeTypes = req.getParameter(StandardParameters.includetypes);
    String release = req.getParameter(StandardParameters.version);
    long releaseidparam = req.getParameter(StandardParameters.versionid, -1L);
    // A versionid of -1 is the "absent" default, so it maps to null and getValidRelease works from
    // the version name alone.
    Long releaseID = releaseidparam == -1L ? null : Long.valueOf(releaseidparam); 
    // Page and pagesize arrive as longs and are narrowed to int; values beyond the int range wrap
    // rather than fail.
    int page = Long.valueOf(req.getParameter(StandardParameters.page, 1L)).intValue();
    // The default page size of 1000 matches MAX_NB_RESULTS, and a larger pagesize given by the
    // caller is capped at it.
    int pagesize = Long.valueOf(Math.min(req.getParameter(StandardParameters.pagesize, 1000L), MAX_NB_RESULTS)).intValue();
    boolean forward = req.getParameter(StandardParameters.forward, true);
    boolean reverse = req.getParameter(StandardParameters.reverse, true);
    
    // Check the parameters
    if (!forward && !reverse) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Nothing to load");
      return;
    }

    // Pages are numbered from 1; zero or a negative page is refused here rather than passed to the
    // query.
    if (page < 1) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Parameter page must be larger than 0");
      return;
    }

    if (pagesize < 1) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Parameter pagesize must be larger than 0");
      return;
    }
    
    Long versionID = XLinkRule.getValidRelease(req.getDatabase(), uri, req.getGroup(), releaseID, release);

    // getValidRelease signals an unknown release with -1, while null means no release was
    // requested and the current links are used.
    if (versionID != null && versionID == -1L) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid version ID "+releaseID);
      return;
    }
    
    XMLStringWriter xmlwriter = new XMLStringWriter(XML.NamespaceAware.No);
    // A null list means "no type filter"; an empty includetypes string still yields a list, which
    // then filters by whatever split returns.
    List<String> types = includeTypes == null ? null : Arrays.asList(Strings.split(includeTypes, ','));

    // Type filtering happens after paging, so a page can hold fewer matching xrefs than pagesize.
    loadURI(xmlwriter, uri, req.getGroup(), versionID, forward, reverse, req.getDatabase(), types, page, pagesize);

    PrintWriter pw = res.getPrinter();
    pw.print(xmlwriter.toString());
    pw.flush();
  }


  /**
   * Loads the URIs requested.
   * 
   * @throws IOException 
   * @throws DatabaseException 
   */
  private void loadURI(XMLWriter xmlwriter, URI uri, Group group, Long versionID, boolean forward, boolean reverse, Database db, List<String> types, int page, int pagesize) throws DatabaseException, IOException {

    // Load the XRefs
    Collection<XLink> xls = loadXRefs(uri, group, versionID, forward, reverse, db, page, pagesize);
    List<XRef> reverseXrefs = new ArrayList<>();
    List<XRef> xrefs = new ArrayList<>();

    for (XLink xl : xls) {
      // Check if the type is allowed
      XRef xr = new XRef(xl);
      // Types are compared exactly against the split values, so surrounding spaces in includetypes
      // stop a type from matching.
      if (types != null && !types.contains(xr.getType())) continue;
      // Add to reverse Xrefs
      if (xr.getTargetURI() != null && uri.getId().equals(xr.getTargetURI().getId()) && reverse) {
        reverseXrefs.add(xr);
      }
      // Add to Xrefs
      if (xr.getSourceURI() != null && uri.getId().equals(xr.getSourceURI().getId()) && forward) {
        xrefs.add(xr);
      }
    }

    // output the URI to the XML
    outputURItoXML(xmlwriter, uri, xrefs, reverseXrefs, group, db);

  }


  /**
   * Output the URI to XML.
   * 
   * @throws QueryFailedException 
   * 
   * @param xml
   */
  private static void outputURItoXML(XMLWriter xml, URI uri, List<XRef> xrefs, List<XRef> reverse, Group group, Database db) throws IOException, QueryFailedException {
    // External URIs are printed with their group-specific details, which is why the group lookup
    // is only needed here.
    if (URIs.isExternal(uri)) {
      GroupForURI gfu = DatabaseQuery.getGroupForURI(db, group.getId(), uri.getId());
      URIXMLPrinter.toXMLExternal(uri, gfu, xml, false);
    } else {
      URIXMLPrinter.toXML(uri, xml, false);
    }


    // Empty lists produce no wrapper element at all, rather than an empty xrefs element.
    if (xrefs != null && !xrefs.isEmpty()) {
      xml.openElement("xrefs");

      for (XRef xr : xrefs) {
        xr.xRefToPSML(xml, db, group.getId(), true);
      }

      xml.closeElement();
    }

    if (reverse != null && !reverse.isEmpty()) {
      xml.openElement("reversexrefs");

      for (XRef xr : reverse) {
        xr.reverseXRefToPSML(xml, db, group.getId(), true);
      }

      xml.closeElement();
    }

    // Closes the element opened by the URIXMLPrinter call above, which is left open so the xref
    // lists nest inside it.
    xml.closeElement();
  }


  // Xref loading
  // ------------------------------------------------------------------------------------

  /**
   * Loads the xrefs references.
   * 
   * First tries the database for xlinks.
   * 
   * If the {@code release} parameter is set, and a valid release version, than get XRefs from the document at
   * that point in time.
   * 
   * @param uri         The URI.
   * @param group       The group.
   * @param versionID   ID of a release
   * @param forward     If true, load forward cross-references.
   * @param reverse     If true, load reverse cross-references.
   * @param db          The database to use.
   * @param pageIndex   Paging.
   * @param pageSize    Paging.
   * 
   * @return The xref linked to this URI.
   * 
   * @throws DatabaseException
   */
  private static Collection<XLink> loadXRefs(URI uri, Group group, Long versionID, boolean forward, boolean reverse, Database db, int pageIndex, int pageSize) throws DatabaseException {

    // If a specific release is given, work out the date of the last update
    Date limitDate = null;
    // A positive ID names a release link whose date caps the links returned; 0 means the state at
    // the URI's creation date.
    if (versionID != null && versionID > 0L) {

      XLink version = DatabaseQuery.getXLinkById(db, versionID);
      // An unknown release ID leaves limitDate null, which falls back to the current links instead
      // of failing.
      if (version != null)
        limitDate = version.getDate();

    } else if (versionID != null && versionID == 0L)
      limitDate = uri.getDateCreated();

    // The same date bounds both link creation and status change, giving the set of links as they
    // stood at that moment.
    return DatabaseQuery.getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter(db, uri, group, limitDate, limitDate, forward, reverse, pageIndex, pageSize);
  }
}
