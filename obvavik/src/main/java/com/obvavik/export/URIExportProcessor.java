/*
 * Walks the cross-reference graph out from one URI and records each URI reached, for export, in
 * the shared loaded map keyed by decoded path. process runs loadURIs twice, forward and then
 * reverse. Each visit registers a URIToProcess, loads the URI's enclosing folders, queries its
 * xlinks once per direction through findSubURIsFromXRefs and loadXRefs, and recurses into the
 * queued ids while depth allows. The setters, setPermissions above all, must be called before
 * process, because process and hasAccess throw when the database, group or user objects are
 * missing. A URI the user cannot view aborts the whole walk with ExportException.
 */
package com.obvavik.export;

import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class URIExportProcessor {

  private final String context;

  /**
   * Xref types to follow. When non-empty, forward normal queries and reverse queries are limited
   * to these types, and forward ones also include images or alternates when those are enabled.
   */
  private List<String> types = new ArrayList<>();
  /**
   * With the default depths of 0, forward walking only follows images (loadImages defaults to
   * true), and nothing is followed in reverse.
   */
  private int forwardDepth = 0;
  private int reverseDepth = 0;
  private boolean loadImages = true;
  private boolean loadAlternates = false;

  /**
   * Labels resolved per URI by XLinkRule.getValidRelease in ensureURIIsLoaded. A compare of
   * "current" is not resolved and is stored as -1.
   */
  private String release = null;
  private String compare = null;
  /**
   * When set, the publication for each URI's host is looked up and passed into release resolution.
   */
  private String publicationid = null;

  /**
   * The uris loaded so far, keyed by decoded path
   */
  private Map<String, URIToProcess> loaded = new ConcurrentHashMap<>();

  private Database database = null;
  private Permissions permissions = null;
  private Long memberid = null;
  private UserDetails userdetails = null;
  private Group group = null;

  private List<String> resolveImageErrors = new ArrayList<>();


  /**
   * The context is a path prefix that loadFolders strips before walking up parent folders and puts
   * back for each database lookup.
   */
  public URIExportProcessor(String ctxt) {
    this.context = ctxt;
  }

  public void setRelease(String value) {
    this.release = value;
  }

  public void setCompare(String value) {
    this.compare = value;
  }

  public void setPublicationID(String id) {
    this.publicationid = id;
  }

  public void setXRefDepths(int fdepth, int rdepth) {
    this.forwardDepth = fdepth;
    this.reverseDepth = rdepth;
  }

  public void setLoadDetails(boolean images, boolean alternates) {
    this.loadImages = images;
    this.loadAlternates = alternates;
  }

  /**
   * Must be called before process. Group and database are checked there, and the other three are
   * checked by hasAccess on the first URI not yet seen.
   */
  public void setPermissions(Database db, Group gp, Permissions perm, Long memberid, UserDetails details) {
    this.database = db;
    this.group = gp;
    this.permissions = perm;
    this.memberid = memberid;
    this.userdetails = details;
  }

  public void addTypes(List<String> sometypes) {
    this.types.addAll(sometypes);
  }

  /**
   * Retrieve uris and related uris (based on XRef depths).
   *
   * @param uri       The starting URI to look for related uris/folders
   * @param stopAfter When greater than 0, stop loading once more than this number of uris are loaded
   */
  public void process(URI uri, int stopAfter) throws DatabaseException, URIException, ExportException {

    if (this.group == null || this.database == null) throw new IllegalStateException("Database objects must be set first!");

    // Load forward uris
    loadURIs(uri, null, 0, true, stopAfter, true);

    // Load reverse uris
    loadURIs(uri, null, 0, false, stopAfter, true);
  }


  /**
   * Returns the live values view of the concurrent map, so it reflects entries added after the
   * call.
   */
  public Collection<URIToProcess> getURIs() {
    return this.loaded.values();
  }

  public List<String> getResolveImageErrors() {
    return this.resolveImageErrors;
  }


  /**
   * Throws rather than returning false when any of the user objects is missing.
   */
  private boolean hasAccess(URI uri) {
    if (userdetails == null || memberid == null || permissions == null) throw new IllegalStateException("Permissions, username and user details cannot be null.");
    return PermissionManager.check(memberid, userdetails, database, permissions, new ViewURICheck(uri));
  }

  /**
   * Returns the ancestor folder URIs of a non-external URI, nearest first, stopping at an ancestor
   * found in loaded or missing from the database. The path is made relative to the context, or to
   * the group context (sitePrefix plus the group name with hyphens turned into slashes), then
   * trailing segments are cut one at a time. Example: with context /ctx and path /ctx/a/b/c.html,
   * it queries /ctx/a/b and then /ctx/a, and stops because "a" has no slash left.
   */
  private List<URI> loadFolders(URI uri) throws QueryFailedException {
    if (URIs.isExternal(uri)) return Collections.emptyList(); // no folders
    String path = uri.getDecodedPath();
    if (this.loaded.containsKey(path.replaceAll("/[^/]+$", ""))) return Collections.emptyList();
    String groupContext = TemplateConstants.get("sitePrefix") + '/' + group.getName().replace('-', '/') + '/';
    String prefix;
    if (path.startsWith(context + '/')) {
      path = path.substring(context.length() + 1);
      prefix = context + '/';
    } else if (path.startsWith(groupContext)) {
      path = path.substring(groupContext.length());
      prefix = groupContext;
    } else
      prefix = "";
    List<URI> folders = new ArrayList<>();
    while (path.indexOf('/') != -1) {
      path = path.replaceAll("/[^/]+$", "");
      if (this.loaded.containsKey(path)) return folders;
      // The rebuilt path is URL-encoded for the lookup because it was built from the decoded path.
      URI dad = DatabaseQuery.getURIBySchemeHostPortPath(this.database, uri.getScheme(), uri.getHost().getName(), uri.getPort(), RuleUtils.URLEncodeFilepath(prefix + path));
      if (dad == null) break;
      folders.add(dad);
    }
    return folders;
  }

  /**
   * Depth-first visit of one URI. Preloading (stopAfter > 0) skips detail loading unless a release
   * is set, and returns as soon as loaded holds more than stopAfter entries. That size is checked
   * both before and after the folders are loaded. fromExport is true only for the starting URI.
   */
  private void loadURIs(URI uri, URIToProcess dad, int currentLevel, boolean forward, int stopAfter, boolean fromExport) throws DatabaseException, URIException, ExportException {
    boolean preloading = stopAfter > 0;
    // check if already visited
    URIToProcess utp = getURIToProcess(uri, preloading, fromExport);
    // A URI already on dad's parent chain would close a cycle. It has already been registered by
    // the line above, but it is not walked again.
    if (dad != null && dad.isURIAParent(uri.getId())) return; // Loop
    utp.setParent(dad);
    // if preloading, stop once we've loaded enough uris
    if (preloading && this.loaded.size() > stopAfter) return;

    boolean external = URIs.isExternal(uri);

    // Load all the folders of the URI
    if (!external && !utp.areFoldersLoaded()) {
      List<URI> folders = loadFolders(uri);
      for (URI folder : folders)
        getURIToProcess(folder, preloading, false).foldersLoaded();
      utp.foldersLoaded();
      // if preloading, stop once we've loaded enough uris
      if (preloading && this.loaded.size() > stopAfter) return;
    }

    // Load xrefs
    // For forward, process if the uri needs to be increases (regular xrefs) or if we want to look for images or alternates
    boolean processChildren = forward ? currentLevel < this.forwardDepth : currentLevel < this.reverseDepth;
    // Normal xrefs are followed only below the depth for this direction. Forward walking still
    // continues past that depth to pick up images or alternates. Example with forwardDepth 1:
    // level 0 follows normal xrefs, and a target at level 1 then only has its images and
    // alternates followed.
    boolean keepGoing = forward ? processChildren || this.loadAlternates || this.loadImages : processChildren;

    if (keepGoing) {

      // Handle forward xrefs first and then load relevant uris
      boolean processed = forward ? utp.areForwardXRefsResolved() : utp.areReverseXRefsResolved();
      // Xrefs are queried once per direction per URI. A later visit reuses the queued ids, even if
      // it arrives with a different processChildren.
      if (!processed) {
        findSubURIsFromXRefs(utp, uri, forward, processChildren);

        // Do not try to load xrefs again
        if (forward) utp.forwardXRefsLoaded();
        else utp.reverseXRefsLoaded();
      }

      // Load related uris
      Collection<Long> uriids = forward ? utp.getForwardURIsToLoad() : utp.getReverseURIsToLoad();
      for (Long uid : uriids) {
        URI toload = DatabaseQuery.getURIById(this.database, uid);
        // Reverse steps always add a level. Forward steps add one only for normal xrefs, so images
        // and alternates stay at their source's level.
        loadURIs(toload, utp, currentLevel + (!forward || utp.forwardURIIncreaseDepth(uid) ? 1 : 0), forward, stopAfter, false);
      }
    }
  }

  /**
   * A new entry is created only after the access check passes. Once flagged as from export, an
   * entry stays flagged, because later calls only ever set the flag to true.
   */
  private URIToProcess getURIToProcess(URI uri, boolean preloading, boolean fromExport) throws DatabaseException, URIException, ExportException {
    URIToProcess utp = this.loaded.get(uri.getDecodedPath());
    if (utp == null) {
      // Don't load a URI we don't have access to
      if (!hasAccess(uri)) throw new ExportException(uri.getId());

      utp = new URIToProcess(uri.getId());
      utp.setFromExport(fromExport);
      // If we are loading a folder, mark its images as resolved to save time
      if ("folder".equals(uri.getType()))
        utp.imagesResolved();
      this.loaded.put(uri.getDecodedPath(), utp);
    }
    if (fromExport) utp.setFromExport(true);

    // Do not load uri details if preloading, unless a release is requested
    if (!preloading || this.release != null) ensureURIIsLoaded(utp, uri);

    return utp;
  }

  /**
   * Runs once per entry. For a non-folder, non-external URI, when a release or compare is set,
   * each label is resolved: a result of 0 means the original release, any other id is fetched as
   * an XLink, and null changes nothing. The entry is marked loaded even when nothing was resolved.
   */
  public void ensureURIIsLoaded(URIToProcess utp, URI uri) throws DatabaseException {
    if (utp.isLoaded()) return;

    // Check if we should load the full details of the uris
    boolean shouldLoad = this.release != null || this.compare != null;
    if (shouldLoad && !"folder".equals(uri.getType()) && !URIs.isExternal(uri)) {
      Publication pub = null;
      if (this.publicationid != null)
        pub = DatabaseQuery.getPublicationByPublicationIDHost(this.database, this.publicationid, uri.getHost());
      Long releaseID = XLinkRule.getValidRelease(this.database, uri, this.group, null, this.release, pub);
      if (releaseID != null && releaseID.longValue() == 0)
        utp.loadOriginalRelease();
      else if (releaseID != null) {
        utp.setRelease(DatabaseQuery.getXLinkById(this.database, releaseID));
      }

      if ("current".equals(this.compare)) {
        utp.setCompareID(-1L);
      } else {
        Long compareID = XLinkRule.getValidRelease(this.database, uri, this.group, null, this.compare, pub);
        if (compareID != null && compareID.longValue() == 0)
          utp.compareWithOriginalRelease();
        else if (compareID != null) {
          utp.setCompareID(DatabaseQuery.getXLinkById(this.database, compareID).getId());
        }
      }
    }
    // Set loaded flag for uri
    utp.setLoaded();
  }

  /**
   * Sorts each xlink by which end this URI is on. A link targeting this URI is skipped unless it
   * is a reverse link from another source. A target equal to this URI queues the source as a
   * reverse URI and records the xlink id. A source equal to this URI queues the target forward,
   * adding depth unless the link is an image or an alternate.
   */
  private void findSubURIsFromXRefs(URIToProcess uo, URI uri, boolean forward, boolean normalXRefs) throws DatabaseException {
    Collection<XLink> xlinks = loadXRefs(uo, uri, forward, normalXRefs);
    Long myID = uo.getURIID();
    for (XLink xlink : xlinks) {
      XRef xref = new XRef(xlink);
      URI target = xref.getTargetURI();
      if (target != null && (!myID.equals(target.getId()) || (xref.getReverseLink() && !myID.equals(xref.getSourceURI().getId())))) {
        if (myID.equals(target.getId())) {
          uo.addReverseURI(xref.getSourceURI());
          uo.addReverseXRef(xlink.getId());
        }
        if (myID.equals(xref.getSourceURI().getId())) {
          uo.addForwardURI(target, !xref.isImage() && !xref.isAlternate());
        }
      }
    }
  }

  /**
   * With a release date, or a release without one (the original release, which uses the URI's
   * creation date), xlinks are limited to that date and no status is passed. Otherwise
   * "Documentation-Old" is passed with no date. Forward normal queries include the configured
   * types and exclude any disabled images or alternates. Forward image-only queries include just
   * the enabled images and alternates, and reverse queries always exclude both.
   */
  private Collection<XLink> loadXRefs(URIToProcess uo, URI uri, boolean forward, boolean normalXRefs) throws DatabaseException {
    Date limitDate = null;
    String status = "Documentation-Old";
    if (uo.getReleaseDate() != null) {
      limitDate = uo.getReleaseDate();
      status = null;
    } else if (uo.hasRelease()) {
      limitDate = uri.getDateCreated();
      status = null;
    }
    Group gp = ExportUtils.getGroupForURI(uri, this.group, this.userdetails, this.database);
    // No group for the URI means no xlinks are loaded.
    if (gp == null) return Collections.emptyList();
    Collection<String> includeTypes = new ArrayList<>();
    Collection<String> excludeTypes = new ArrayList<>();

    if (forward) {
      if (normalXRefs) {
        if (this.types != null && !this.types.isEmpty()) {
          includeTypes.addAll(this.types);
          if (this.loadImages) includeTypes.add("image");
          if (this.loadAlternates) includeTypes.add("alternate");
        }
        if (!this.loadImages) excludeTypes.add("image");
        if (!this.loadAlternates) excludeTypes.add("alternate");
      } else {
        if (this.loadImages) includeTypes.add("image");
        if (this.loadAlternates) includeTypes.add("alternate");
      }
    } else {
      if (this.types != null && !this.types.isEmpty())
        includeTypes.addAll(this.types);
      excludeTypes.add("image");
      excludeTypes.add("alternate");
    }
    return DatabaseQuery.getXRefsByGroupsURIContentRoleStatusCreatedStatusChanged(this.database, Collections.singleton(gp.getName()), uri, forward, includeTypes, excludeTypes, status, limitDate, limitDate, -1, -1);
  }

}
