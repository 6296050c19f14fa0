package com.obvavik.base.rule;

import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules for URIs: the documents and folders under the documents folder, and external URLs.
 *
 * <p>An internal URI is created only where a group URI covers its path; its file is in the
 * documents folder at its path without the site prefix. The behavior of a URI is
 * "&lt;format&gt;-&lt;config&gt;-", for example "psml-article-".
 */
public final class URIRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(URIRule.class);

  /** Prefix of the message when a URI already exists (callers test it). */
  static final String URI_EXISTS = "URI already exist: ";

  private static final Pattern DOCUMENT_ID = Pattern.compile("[a-zA-Z0-9_\\-.]{1,100}");

  private static final Pattern FRAGMENT_ID = Pattern.compile("<([a-z\\-]*fragment(?:-ref)?)\\s[^>]*?\\bid=\"([^\"]+)\"");

  /**
   * Tells whether a list was cut at the page size.
   */
  public static final class LimitReached {
    public boolean reached = false;
  }

  private URIRule() {
  }

  // Strings and paths ----------------------------------------------------------------------------

  public static String getURIString(URI uri) {
    return URIs.getURIString(uri);
  }

  /**
   * @return the URL for these parts; the port is left out when it is the default for the scheme
   */
  public static String getURIString(String scheme, String host, @Nullable Integer port, String path) {
    StringBuilder url = new StringBuilder(scheme).append("://").append(host);
    if (port != null && port > 0 && port != defaultPort(scheme)) url.append(':').append(port);
    return url.append(path).toString();
  }

  static int defaultPort(String scheme) {
    return "https".equalsIgnoreCase(scheme) ? 443 : "http".equalsIgnoreCase(scheme) ? 80 : -1;
  }

  /**
   * @return the name of the file of the URI split in name and extension (with its dot)
   */
  public static String[] getFilename(URI uri) {
    return getFilename(getFilenameAsString(uri.getPath()));
  }

  /**
   * @param filename a file name, "a.psml"
   * @return {"a", ".psml"}; the extension is empty when there is none
   */
  public static String[] getFilename(String filename) {
    int dot = filename.lastIndexOf('.');
    if (dot <= 0) return new String[] {filename, ""};
    return new String[] {filename.substring(0, dot), filename.substring(dot)};
  }

  /**
   * @param path an encoded path
   * @return its last segment decoded
   */
  public static String getFilenameAsString(String path) {
    String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    return URLCoder.decode(p.substring(p.lastIndexOf('/') + 1));
  }

  /**
   * @param contextPath the folder of the web application
   * @param path        the (encoded) path of a URI
   * @return the file for the path in the documents folder (documentFolder setting, or "documents"
   *         next to the web application)
   */
  public static String getRealPath(String contextPath, String path) {
    String folder = GlobalSettings.get("documentFolder");
    if (folder == null) {
      File context = new File(contextPath).getAbsoluteFile();
      folder = new File(context.getParentFile(), "documents").getPath();
    }
    String decoded = URLCoder.decode(path);
    String prefix = GlobalSettings.getSitePrefix();
    if (decoded.startsWith(prefix + '/') || decoded.equals(prefix)) decoded = decoded.substring(prefix.length());
    return new File(folder, decoded.replace('/', File.separatorChar)).getPath();
  }

  public static String getRealPath(String path) {
    return getRealPath(Settings.getContextPath(), path);
  }

  /**
   * @return the URL with the host alias resolved and the default port explicit
   */
  public static URL computeURL(String url, Database db) throws MalformedURLException {
    URL u = new URL(url);
    return new URL(u.getProtocol(), HostRule.resolveAlias(db, u.getHost()),
        u.getPort() == -1 ? u.getDefaultPort() : u.getPort(), u.getFile());
  }

  public static boolean isValidDocumentID(@Nullable String docid) {
    return docid != null && DOCUMENT_ID.matcher(docid).matches();
  }

  // Behavior -------------------------------------------------------------------------------------

  /**
   * @return the format in the behavior ("psml", "standard"), null if none
   */
  public static @Nullable String getStyleFormat(URI uri) {
    return behaviorPart(uri, 0);
  }

  /**
   * @return the document type in the behavior ("article" for "psml-article-"), null if none
   */
  public static @Nullable String getStyleConfig(@Nullable URI uri) {
    return behaviorPart(uri, 1);
  }

  private static @Nullable String behaviorPart(@Nullable URI uri, int i) {
    String behavior = uri == null ? null : uri.getBehavior();
    if (behavior == null) return null;
    String[] parts = behavior.split("-", -1);
    return parts.length > i && !parts[i].isEmpty() ? parts[i] : null;
  }

  public static boolean isPSML(@Nullable URI uri) {
    return uri != null && ("psml".equals(getStyleFormat(uri)) || uri.getPath().toLowerCase().endsWith(".psml"));
  }

  public static boolean isFolder(URI uri) {
    return uri.isFolder() || "folder".equals(uri.getType());
  }

  public static boolean isArchived(URI uri) {
    // Documents are archived by moving them to the archive folder of their group
    return uri.isArchived() || (!uri.isExternal() && uri.getPath() != null && uri.getPath().contains("/archive/"));
  }

  public static boolean isExternalArchived(URI uri, GroupForURI gfu) {
    return gfu.isArchived() || uri.isArchived();
  }

  public static boolean isExternal(@Nullable GroupURI guri) {
    return GroupURI.isExternal(guri);
  }

  /**
   * @return true if the host of the URL is not a host of this site
   */
  public static boolean isExternal(URL url, Database db) {
    Host host = HostRule.resolveHost(db, url.getHost());
    return host == null || host.isExternal();
  }

  // Groups ---------------------------------------------------------------------------------------

  /**
   * @return the group owning the folder of the most specific group URI of the URI
   */
  public static @Nullable Group getDefaultGroupForURI(@Nullable URI uri) {
    if (uri == null) return null;
    List<GroupURI> guris = new ArrayList<>(uri.getGroupURIsCol());
    guris.sort((a, b) -> b.getPath().length() - a.getPath().length());
    for (GroupURI guri : guris) {
      Group g = GroupURIRule.getDefaultGroup(null, guri);
      if (g != null) return g;
    }
    return null;
  }

  public static @Nullable Group getDefaultGroupForURI(Database db, Long id) {
    try {
      return getDefaultGroupForURI(DatabaseQuery.getURIById(db, id));
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load URI {}", id, ex);
      return null;
    }
  }

  public static @Nullable Group getGroupForURI(Database db, Long id) throws DatabaseException {
    URI uri = DatabaseQuery.getURIById(db, id);
    if (uri == null) return null;
    Group def = getDefaultGroupForURI(uri);
    if (def != null) return def;
    Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, id);
    return groups.isEmpty() ? null : groups.iterator().next();
  }

  public static @Nullable Group getGroupForURI(Database db, Long id, @Nullable Permissions permissions) throws DatabaseException {
    return getGroupForURI(db, id, permissions == null ? null : permissions.getUserDetails());
  }

  /**
   * @return the default group of the URI if the user may access it, otherwise another group of the
   *         URI the user may access; null if none
   */
  public static @Nullable Group getGroupForURI(Database db, Long id, @Nullable UserDetails details) throws DatabaseException {
    Group def = getGroupForURI(db, id);
    if (GroupRule.userHasAccess(def, details)) return def;
    for (Group g : DatabaseQuery.getGroupsByURIIdCol(db, id)) {
      if (GroupRule.userHasAccess(g, details)) return g;
    }
    return null;
  }

  public static boolean belongsToGroup(Database db, Long id, String groupname) throws DatabaseException {
    for (Group g : DatabaseQuery.getGroupsByURIIdCol(db, id)) {
      if (g.getName().equals(groupname)) return true;
    }
    return false;
  }

  public static boolean isDefaultGroup(URI uri, Group group) {
    Group def = getDefaultGroupForURI(uri);
    return def != null && def.getId().equals(group.getId());
  }

  /**
   * @return the group URIs whose folder contains the path, or is the path
   */
  public static Collection<GroupURI> matchGroupURIs(Database db, String scheme, String host, Integer port, String path) {
    try {
      return DatabaseQuery.getGroupURIsBySchemeHostPortSuperSubpathCol(db, scheme, HostRule.resolveAlias(db, host),
          port, path, false, true);
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to find group URIs for {}", path, ex);
      return Collections.emptyList();
    }
  }

  /**
   * Links the URI to the group URIs covering its path, and only to them.
   */
  public static void updateGroupURIs(Database db, URI uri) {
    Collection<GroupURI> guris = matchGroupURIs(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath());
    for (GroupURI old : new ArrayList<>(uri.getGroupURIsCol())) {
      if (!guris.contains(old)) uri.removeGroupURIs(old);
    }
    for (GroupURI guri : guris) {
      if (!uri.getGroupURIsCol().contains(guri)) uri.addGroupURIs(guri);
    }
  }

  // Lookups --------------------------------------------------------------------------------------

  public static @Nullable URI getURIByURL(Database db, URL url) throws DatabaseException {
    int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    String path = url.getPath().isEmpty() ? "/" : url.getPath();
    if (url.getQuery() != null) path += '?' + url.getQuery();
    return DatabaseQuery.getURIBySchemeHostPortPath(db, url.getProtocol(), HostRule.resolveAlias(db, url.getHost()), port, path);
  }

  /**
   * @return the URI the XLink is attached to
   */
  public static @Nullable URI getURIByXLink(@Nullable XLink xlink) {
    if (xlink == null) return null;
    if (xlink.getUri() != null) return xlink.getUri();
    for (LocatorForXLink lfx : xlink.getLocatorsForXLinkCol()) {
      if (lfx.getLocator() != null) return lfx.getLocator().getURI();
    }
    return null;
  }

  public static @Nullable URI getURIByLocator(Database db, @Nullable Locator locator) {
    return locator == null ? null : locator.getURI();
  }

  /**
   * @return the URI with the id, or else the URI of the XLink with the reply id
   */
  public static @Nullable URI getContainingURI(Database db, @Nullable Long uriid, @Nullable Long replyToId,
      @Nullable Object unused) throws DatabaseException {
    if (uriid != null) return DatabaseQuery.getURIById(db, uriid);
    if (replyToId != null) return getURIByXLink(DatabaseQuery.getXLinkById(db, replyToId));
    return null;
  }

  /**
   * @return the member who created the URI (author of its creation event), null if unknown
   */
  public static @Nullable Member getOriginalAuthor(URI uri, Database db) {
    XLink root = uri.getXLink();
    if (root == null) return null;
    for (XLink reply : root.getRepliesCol()) {
      if ("uri-properties".equals(reply.getContentRole()) && ("creation".equals(reply.getType()) || "upload".equals(reply.getType()))) {
        return reply.getMember();
      }
    }
    return null;
  }

  // General discussion ---------------------------------------------------------------------------

  /**
   * @return the URI holding the general discussion of a group, created if needed
   */
  public static @Nullable URI getURIForGeneralDiscussion(Database db, @Nullable Transaction tr, Group group) {
    try {
      String servletPrefix = GlobalSettings.getString("servletPrefix", GlobalSettings.getSitePrefix() + "/servlet");
      String path = servletPrefix + DatabaseQuery.GENERAL_URI_PATH + group.getId();
      GroupURI guri = DatabaseQuery.getGeneralDiscussionGroupURI(db, group);
      if (guri == null) {
        guri = GroupURIRule.getOrCreateGroupURI(db, Settings.getServerScheme(), Settings.getServerHost(),
            Settings.getServerPort(), path);
        GroupURIRule.addGroupURIToGroup(group, guri, false, db);
      }
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path);
      if (uri == null) {
        uri = createURI(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path, null,
            "General discussion of " + group.getName(), "General discussion", "general", null, null,
            Collections.singletonList(guri), false);
      }
      return uri;
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to get general discussion of group {}", group.getName(), ex);
      return null;
    }
  }

  // Creation -------------------------------------------------------------------------------------

  /**
   * Creates a URI covered by group URIs.
   *
   * @param guris the group URIs, null to find those covering the path
   * @param folders whether to create the URIs of the parent folders
   * @return the new URI, null if no group URI covers the path
   * @throws DatabaseException if the URI already exists ("URI already exist: ...") or cannot be stored
   */
  static @Nullable URI createURI(Database db, String scheme, String host, Integer port, String path,
      @Nullable String behavior, @Nullable String description, @Nullable String usertitle, @Nullable String type,
      String @Nullable [] labels, @Nullable String docid, @Nullable Collection<GroupURI> guris, boolean folders)
      throws DatabaseException {
    String hostname = HostRule.resolveAlias(db, host);
    Collection<GroupURI> gurisToUse = guris != null ? guris : matchGroupURIs(db, scheme, hostname, port, path);
    if (gurisToUse.isEmpty()) return null;
    if (DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, hostname, port, path) != null)
      throw new DatabaseException(URI_EXISTS + getURIString(scheme, hostname, port, path));
    if (folders) {
      ensureFolderURIsExist(db, scheme, hostname, port, path);
    }
    Host h = HostRule.createHost(db, hostname, false);
    return insertURI(db, scheme, h, port, path, behavior, description, usertitle, type, labels, docid, gurisToUse);
  }

  private static URI insertURI(Database db, String scheme, @Nullable Host host, Integer port, String path,
      @Nullable String behavior, @Nullable String description, @Nullable String usertitle, @Nullable String type,
      String @Nullable [] labels, @Nullable String docid, Collection<GroupURI> guris) throws DatabaseException {
    if (host == null) throw new DatabaseException("No host for " + path);
    Date now = new Date();
    URI uri = URI.create(db);
    uri.setScheme(scheme);
    uri.setHost(host);
    uri.setPort(port);
    uri.setPath(path);
    uri.setBehavior(behavior);
    if (description != null) uri.setDescription(description);
    uri.setUserTitle(usertitle != null ? usertitle : getFilenameAsString(path));
    uri.setType(type != null ? type : "application/octet-stream");
    uri.setFolder("folder".equals(type));
    uri.setArchived(Boolean.FALSE);
    uri.setDocID(docid);
    if (labels != null && labels.length > 0) uri.setLabels(String.join(",", labels));
    uri.setDateCreated(now);
    uri.setLastModified(now);
    if (!host.isExternal() && !"folder".equals(type)) {
      File f = new File(getRealPath(path));
      if (f.isFile()) uri.setSize(f.length());
    }
    uri = uri.insert(db);
    for (GroupURI guri : guris) uri.addGroupURIs(guri);
    return uri;
  }

  /**
   * Makes sure the folders on the path have URIs, where group URIs cover them: the folders above
   * its last segment (a file, or empty after a final slash).
   *
   * @return the folder URIs it created, the deepest first
   */
  public static List<URI> ensureFolderURIsExist(Database db, String scheme, String host, Integer port, String path) {
    List<URI> folders = new ArrayList<>();
    String prefix = GlobalSettings.getSitePrefix();
    String p = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
    List<String> paths = new ArrayList<>();
    while (p.length() > prefix.length() && p.lastIndexOf('/') > 0) {
      paths.add(0, p);
      p = p.substring(0, p.lastIndexOf('/'));
    }
    String hostname = HostRule.resolveAlias(db, host);
    for (String folder : paths) {
      try {
        URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, hostname, port, folder);
        if (uri == null) {
          uri = createURI(db, scheme, hostname, port, folder, null, null, null, "folder", null, null, null, false);
          if (uri != null) {
            File f = new File(getRealPath(folder));
            if (!f.exists() && !f.mkdirs()) LOGGER.warn("Unable to create folder {}", f);
            folders.add(0, uri);
          }
        }
      } catch (DatabaseException ex) {
        LOGGER.error("Unable to create folder URI {}", folder, ex);
      }
    }
    return folders;
  }

  public static List<URI> ensureFolderURIsExist(Database db, String scheme, String host, int port, String path) {
    return ensureFolderURIsExist(db, scheme, host, Integer.valueOf(port), path);
  }

  /**
   * Makes sure the folders of an external URI have URIs shared with the group.
   */
  public static void ensureFolderExternalURIsExist(Database db, URI uri, Group group) {
    String path = uri.getPath();
    int q = path.indexOf('?');
    if (q != -1) path = path.substring(0, q);
    String folder = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
    while (!folder.isEmpty()) {
      try {
        URI f = DatabaseQuery.getURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), folder);
        if (f == null) {
          f = insertURI(db, uri.getScheme(), uri.getHost(), uri.getPort(), folder, null, null, null, "folder", null, null,
              Collections.emptyList());
        }
        if (DatabaseQuery.getGroupForURI(db, group.getId(), f.getId()) == null) {
          GroupForURI gfu = GroupForURI.create(db);
          gfu.setGroup(group);
          gfu.setURI(f);
          gfu.setFolder(Boolean.TRUE);
          gfu.setArchived(Boolean.FALSE);
          gfu.setCreated(new Date());
          gfu.setModified(new Date());
          gfu.insert(db);
        }
      } catch (DatabaseException ex) {
        LOGGER.error("Unable to create external folder {}", folder, ex);
        return;
      }
      folder = folder.substring(0, Math.max(folder.lastIndexOf('/'), 0));
    }
  }

  public static @Nullable URI createURIForSchemeHostPortPathType(Database db, @Nullable Transaction tr, String scheme,
      String host, Integer port, String path, String type) throws DatabaseException {
    return createURI(db, scheme, host, port, path, null, null, null, type, null, null, null, false);
  }

  public static @Nullable URI createURIForSchemeHostPortPathUserTitle(Database db, @Nullable Transaction tr, String scheme,
      String host, Integer port, String path, @Nullable String usertitle, boolean folders) throws DatabaseException {
    return createURI(db, scheme, host, port, path, null, null, usertitle, null, null, null, null, folders);
  }

  public static @Nullable URI createURIForSchemeHostPortPathBehaviorDescUserTitleType(Database db,
      @Nullable Transaction tr, String scheme, String host, Integer port, String path, @Nullable String behavior,
      @Nullable String description, @Nullable String usertitle, @Nullable String type, boolean folders)
      throws DatabaseException {
    return createURI(db, scheme, host, port, path, behavior, description, usertitle, type, null, null, null, folders);
  }

  public static @Nullable URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(Database db,
      @Nullable Transaction tr, String scheme, String host, int port, String path, @Nullable String behavior,
      @Nullable String description, @Nullable String usertitle, @Nullable String type, String @Nullable [] labels,
      boolean folders) throws DatabaseException {
    return createURI(db, scheme, host, port, path, behavior, description, usertitle, type, labels, null, null, folders);
  }

  public static @Nullable URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(Database db,
      @Nullable Transaction tr, String scheme, String host, int port, String path, @Nullable String behavior,
      @Nullable String description, @Nullable String usertitle, @Nullable String type, String @Nullable [] labels,
      boolean folders, @Nullable List<GroupURI> guris) throws DatabaseException {
    return createURI(db, scheme, host, port, path, behavior, description, usertitle, type, labels, null,
        guris == null || guris.isEmpty() ? null : guris, folders);
  }

  public static @Nullable URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeGroupURIs(Database db,
      @Nullable Transaction tr, String scheme, String host, Integer port, String path, @Nullable String behavior,
      @Nullable String description, @Nullable String usertitle, @Nullable String type, boolean folders,
      @Nullable Collection<GroupURI> guris) throws DatabaseException {
    return createURI(db, scheme, host, port, path, behavior, description, usertitle, type, null, null,
        guris == null || guris.isEmpty() ? null : guris, folders);
  }

  public static @Nullable URI createURIForURLDocidBehaviorDescUserTitleType(Database db, @Nullable Transaction tr,
      URL url, @Nullable String docid, @Nullable String behavior, @Nullable String description,
      @Nullable String usertitle, @Nullable String type) {
    return createURIForURLDocidBehaviorDescUserTitleType(db, tr, url, docid, behavior, description, usertitle, type, false);
  }

  /**
   * Returns the URI of the URL, creating it if needed: internal URLs need a group URI, external
   * ones are created on their (external) host.
   *
   * @return the URI, null if it could not be created
   */
  public static @Nullable URI createURIForURLDocidBehaviorDescUserTitleType(Database db, @Nullable Transaction tr,
      URL url, @Nullable String docid, @Nullable String behavior, @Nullable String description,
      @Nullable String usertitle, @Nullable String type, boolean folders) {
    try {
      URI uri = getURIByURL(db, url);
      if (uri != null) return uri;
      int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
      String path = url.getPath().isEmpty() ? "/" : url.getPath();
      if (url.getQuery() != null) path += '?' + url.getQuery();
      if (!isExternal(url, db)) {
        return createURI(db, url.getProtocol(), url.getHost(), port, path, behavior, description, usertitle, type,
            null, docid, null, folders);
      }
      Host host = HostRule.createHost(db, url.getHost(), true);
      return insertURI(db, url.getProtocol(), host, port, path, behavior, description, usertitle,
          type != null ? type : "text/html", null, docid, Collections.emptyList());
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to create URI for {}", url, ex);
      return null;
    }
  }

  // XLinks of URIs -------------------------------------------------------------------------------

  /**
   * @return the XLink of the URI holding its history and properties, created if needed
   */
  public static @Nullable XLink getURIXLink(URI uri, @Nullable Object unused, Database db) {
    XLink xl = uri.getXLink();
    if (xl != null) return xl;
    try {
      xl = XLink.create(db);
      xl.setContentRole("uri-properties");
      xl.setContentTitle(uri.getDisplayTitle());
      xl.setAccepted(Boolean.TRUE);
      xl.setModeratorOnly(Boolean.FALSE);
      xl.setDate(uri.getDateCreated() != null ? uri.getDateCreated() : new Date());
      xl.setUri(uri);
      XLinkRule.addGroups(db, xl, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
      xl = xl.insert(db);
      uri.setXLink(xl);
      return xl;
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to create XLink of URI {}", uri.getId(), ex);
      return null;
    }
  }

  public static void addURIHistoryXLink(URI uri, Member member, Database db) throws DatabaseException {
    addURIHistoryXLink(uri, member, new Date(), null, null, null, db);
  }

  public static void addURIHistoryXLink(URI uri, Member member, @Nullable Date date, Database db) {
    try {
      addURIHistoryXLink(uri, member, date, null, null, null, db);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to add history of URI {}", uri.getId(), ex);
    }
  }

  public static void addURIHistoryXLink(URI uri, Member member, @Nullable Date date, @Nullable String type,
      String @Nullable [] labels, Database db) throws DatabaseException {
    addURIHistoryXLink(uri, member, date, null, type, labels, db);
  }

  /**
   * Records an event in the history of the URI: a reply "uri-properties" to the XLink of the URI
   * with a copy of its title, path, document ID, description, labels and original path.
   *
   * @param type   "creation", "upload", "move", "revert", or null for a modification
   * @param labels the labels of the event
   */
  public static void addURIHistoryXLink(URI uri, @Nullable Member member, @Nullable Date date,
      @Nullable String originalPath, @Nullable String type, String @Nullable [] labels, Database db) throws DatabaseException {
    XLink root = getURIXLink(uri, null, db);
    if (root == null) throw new DatabaseException("No XLink for URI " + uri.getId());
    XLink xl = XLink.create(db);
    xl.setContentRole("uri-properties");
    xl.setType(type);
    xl.setContentTitle(uri.getDisplayTitle());
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setDate(date != null ? date : new Date());
    if (member != null) xl.setMember(member);
    Map<String, List<String>> props = ObjectProperties.toMap(null);
    if (originalPath != null) props.put("origpath", Collections.singletonList(originalPath));
    props.put("path", Collections.singletonList(uri.getPath()));
    if (uri.getDocID() != null) props.put("docid", Collections.singletonList(uri.getDocID()));
    if (uri.getDescription() != null) props.put("description", Collections.singletonList(uri.getDescription()));
    if (uri.getLabels() != null) props.put("label", Arrays.asList(uri.getLabels().split(",")));
    if (labels != null && labels.length > 0) props.put("event-label", Arrays.asList(labels));
    xl.setProperties(ObjectProperties.toString(props));
    XLinkRule.addGroups(db, xl, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
    xl = xl.insert(db);
    xl.setUri(uri);
    root.addReplies(xl);
    xl.addReplyTos(root);
  }

  public static List<String> getURIPropertyValues(URI uri, Database db, String name) {
    XLink xl = uri.getXLink();
    if (xl == null) return new ArrayList<>();
    List<String> values = ObjectProperties.toMap(xl.getProperties()).get(name);
    return values == null ? new ArrayList<>() : values;
  }

  public static void setURIProperty(URI uri, Database db, String name, @Nullable List<String> values) {
    XLink xl = getURIXLink(uri, null, db);
    if (xl == null) return;
    Map<String, List<String>> props = ObjectProperties.toMap(xl.getProperties());
    if (values == null || values.isEmpty()) props.remove(name);
    else props.put(name, values);
    xl.setProperties(ObjectProperties.toString(props));
  }

  // Versions and workflows -----------------------------------------------------------------------

  /**
   * @param groupname the group that sees the versions, "admin" or null for all
   * @return the versions of the URI, newest first
   */
  public static List<XLink> getReleasesForURI(Database db, URI uri, @Nullable String groupname) throws QueryFailedException {
    return filterByGroup(DatabaseQuery.getXLinksByURIRootReleaseAllGroups(db, uri, 0, 0, false), groupname);
  }

  public static Collection<XLink> getReleasesForURI(Database db, URI uri) {
    try {
      return DatabaseQuery.getXLinksByURIRootReleaseAllGroups(db, uri, 0, 0, false);
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load versions of URI {}", uri.getId(), ex);
      return new ArrayList<>();
    }
  }

  /**
   * @return one page of versions; the limit tells whether there are more
   */
  public static List<XLink> getReleasesForURI(Database db, URI uri, @Nullable Object unused, int page, int pagesize,
      LimitReached limit) {
    try {
      List<XLink> versions = DatabaseQuery.getXLinksByURIRootReleaseAllGroups(db, uri, page, pagesize, true);
      if (pagesize > 0 && versions.size() > pagesize) {
        limit.reached = true;
        return new ArrayList<>(versions.subList(0, pagesize));
      }
      return versions;
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load versions of URI {}", uri.getId(), ex);
      return new ArrayList<>();
    }
  }

  public static List<XLink> getWorkflowsForURI(Database db, URI uri, @Nullable String groupname) throws QueryFailedException {
    return filterByGroup(DatabaseQuery.getXLinksByURIRootWorkflowAllGroups(db, uri), groupname);
  }

  /**
   * @return the first workflow of the URI (the root of the workflow thread), null if none
   */
  public static @Nullable XLink getRootWorkflowForURI(Database db, URI uri) {
    try {
      for (XLink xl : DatabaseQuery.getXLinksByURIRootWorkflowAllGroups(db, uri)) {
        if (!xl.getReplyTos().hasNext()) return xl;
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load workflow of URI {}", uri.getId(), ex);
    }
    return null;
  }

  private static List<XLink> filterByGroup(List<XLink> xlinks, @Nullable String groupname) {
    if (groupname == null || GroupRule.isAdminGroup(groupname)) return xlinks;
    List<XLink> kept = new ArrayList<>();
    for (XLink xl : xlinks) {
      for (Group g : XLinkRule.getGroups(xl)) {
        if (g.getName().equals(groupname) || GroupRule.isPublicGroup(g.getName())) {
          kept.add(xl);
          break;
        }
      }
    }
    return kept;
  }

  // Fragments ------------------------------------------------------------------------------------

  /**
   * @param all whether to include the fragments of the structure only (false) or of the file too
   * @return the fragment ids of the document, from its structure or else from its file; null if
   *         neither can be read
   */
  public static @Nullable List<String> loadFragments(URI uri, Group group, boolean all, Database db) {
    String content = null;
    try {
      XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, group, new Date());
      if (structure != null) {
        for (Content c : structure.getContentsCol()) {
          if (c.getData() != null) content = c.getData();
        }
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load structure of URI {}", uri.getId(), ex);
    }
    if (content == null || all) {
      File file = new File(getRealPath(uri.getPath()));
      if (!file.isFile()) return content == null ? null : fragmentIDs(content);
      try {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        content = content == null ? text : content + text;
      } catch (IOException ex) {
        LOGGER.error("Unable to read {}", file, ex);
        if (content == null) return null;
      }
    }
    return fragmentIDs(content);
  }

  private static List<String> fragmentIDs(String content) {
    Set<String> ids = new LinkedHashSet<>();
    Matcher m = FRAGMENT_ID.matcher(content);
    while (m.find()) ids.add(m.group(2));
    return new ArrayList<>(ids);
  }

  public static boolean hasFragment(URI uri, Group group, String fragment, Database db) {
    List<String> fragments = loadFragments(uri, group, false, db);
    return fragments != null && fragments.contains(fragment);
  }

  public static boolean isInvalidFragment(URI uri, Group group, String fragment, Database db) {
    return !LocatorRule.isValidFragmentID(fragment) || !hasFragment(uri, group, fragment, db);
  }

  // Changes --------------------------------------------------------------------------------------

  /**
   * Sets the last modified date of the URIs referring to this URI.
   */
  public static void updateLastModifedForXRefs(URI uri, Date date, Database db) throws QueryFailedException {
    for (URI source : DatabaseQuery.getURIsByURIXRefsAllGroups(db, uri, false)) {
      if (!source.getId().equals(uri.getId())) source.setLastModified(date);
    }
  }

  /**
   * Deletes the URI with its locators and the XLinks attached only to them.
   */
  public static void deleteURI(Database db, URI uri) throws DatabaseException {
    for (Locator loc : uri.getLocatorsCol()) {
      LocatorRule.deleteLocator(db, uri, loc);
    }
    for (GroupURI guri : new ArrayList<>(uri.getGroupURIsCol())) {
      uri.removeGroupURIs(guri);
    }
    XLink xl = uri.getXLink();
    if (xl != null) {
      uri.setXLink(null);
      for (XLink reply : xl.getRepliesCol()) XLinkRule.deleteXLink(db, reply);
      XLinkRule.deleteXLink(db, xl);
    }
    uri.delete(db);
  }

  public static void deleteExternalURI(Database db, URI uri) {
    try {
      deleteURI(db, uri);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to delete external URI {}", uri.getId(), ex);
    }
  }

  /**
   * @return the URI fetcher for the URI: files for internal URIs, requests for external ones
   * @throws FactoryException if the URI cannot be fetched
   */
  public static URIFetcher getURIFetcher(HttpServletRequest req, HttpServletResponse res, URI uri) throws FactoryException {
    Host host = uri.getHost();
    if (host != null && host.isExternal()) return new ExternalURIFetcher(getURIString(uri), req);
    if (uri.getPath() == null) throw new FactoryException("URI " + uri.getId() + " has no path");
    return new InternalURIFetcher(uri, req);
  }

}
