/*
 * Serves a read-only, paged listing of documents within a group over HTTP GET and renders it
 * through an XTemplate. doGet resolves a target from the request: the path forms come first, then
 * uri, guri and docid, and otherwise the group's default group URI. It fills in the group from
 * defaults when none was given, checks view permission, and moves up to the parent folder when the
 * target is not a folder. It then calls addUris or addUrisNode, which query paged URI lists and
 * attach them to the template as "uris". All of doGet's database work shares one Transaction,
 * committed after the template resolves, while loadConfigFile is a separate static helper that
 * reads a template config file as raw XML.
 */
package com.obvavik.review;

import com.obvavik.base.performance.PerformanceUtils;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateNode;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class DocumentBrowser extends HttpServlet {

  /**
   * As per requested by class Servlet.
   */
  private static final long serialVersionUID = 4585823256737923210L;

  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
  }

  /**
   * {@inheritDoc}
   */
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // The encoding is set only when the container reports a servlet API other than 2.2 and the
    // client sent none; it has to come before the first getParameter call, because parameters
    // decoded earlier keep the container's default charset.
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    WebRequest wreq = new WebRequest(req, res);
    // Without parameters the first page is shown with DEFAULT_PAGE_SIZE entries.
    int page = wreq.getIntParameter("page", false, 1);
    int pagesize = wreq.getIntParameter("pagesize", false, DEFAULT_PAGE_SIZE);
    String grpid = req.getParameter("grp");
    String path = req.getParameter("path");
    // Empty parameters become null, so each later "!= null" test means a value was really
    // supplied.
    if (path != null && path.length() == 0) path = null;
    String fullpath = req.getParameter("fullpath");
    if (fullpath != null && fullpath.length() == 0) fullpath = null;
    String grouppath = req.getParameter("grouppath");
    if (grouppath != null && grouppath.length() == 0) grouppath = null;
    String uriid = req.getParameter("uri");
    if ("".equals(uriid)) uriid = null;
    String docid = req.getParameter("docid");
    if ("".equals(docid)) docid = null;
    String guriid = req.getParameter("guri");
    if ("".equals(guriid)) guriid = null;
    String childpath = req.getParameter("childpath");
    if (childpath != null && childpath.length() == 0) childpath = null;
    // The tree view is on unless astree is exactly "false"; a missing or any other value keeps it.
    boolean asTree = !"false".equals(req.getParameter("astree"));

    Long groupId = grpid == null ? null : Long.valueOf(grpid);

    // These three headers keep browsers and proxies from caching the listing; an Expires date of 0
    // is the epoch, already in the past.
    res.setHeader("Cache-Control", "no-store");
    res.setHeader("Pragma", "no-cache");
    res.setDateHeader("Expires", 0);

    Database db = wreq.getDatabase();
    // With no database nothing is written here and the response is left to the container.
    if (db == null)
      return;
    Transaction tr = null;
    try {
      tr = new Transaction(db);
      tr.begin();
      // group stays null when grp was absent; the branches below try to derive it from the
      // resolved URI or group URI.
      Group group = groupId == null? null : DatabaseQuery.getGroupById(db, groupId);

      Permissions perm;
      try {
        perm = CustomFactory.getPermissions();
      } catch (FactoryException e) {
        throw new IllegalStateException("Failed to load permissions");
      }
      boolean permissionChecked = false;
      // Every lookup below uses the request's server name after alias resolution, so an alias
      // reaches the same records as the main host.
      String host = HostRule.resolveAlias(db, req.getServerName());

      long before = System.currentTimeMillis();
      Collection<GroupURI> guris = group == null? null : group.getGroupURIsCol();
      PerformanceUtils.setDataProcessPerformanceTime(req, "GetGroupURIs", System.currentTimeMillis() - before);

      before = System.currentTimeMillis();
      URI currentUri = null;
      GroupURI guri = null;

      // If we have a group path, we can get a URI from that
      if (grouppath != null) {
        // grouppath is used only when no explicit path was given, and it needs a group to build
        // the prefix.
        if (path == null) {
          if (group == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                "Group ID must be specified when using grouppath parameter");
            return;
          } else {
            // The group name's dashes become folders: with a sitePrefix of /site, group "docs-en"
            // and grouppath "a/b", the path is "/site/docs/en/a/b".
            path = TemplateConstants.get("sitePrefix") + '/'
            + group.getName().replace('-', '/') + '/' + grouppath;
          }
        }
      }
      // Maybe we can get a URI from a full path?
      if (fullpath != null && path == null) {
        // fullpath is the last fallback for a path and is only prefixed with sitePrefix.
        path = TemplateConstants.get("sitePrefix") + '/' + fullpath;
      }

      // Try first to find a file that matches the path
      if (path != null) {
        // Normalises to one leading slash and no trailing slash, so "a/b/" becomes "/a/b" before
        // encoding and lookup.
        if (path.charAt(0) != '/')
          path = '/' + path;
        if (path.endsWith("/"))
          path = path.substring(0, path.length() - 1);
        // encode unicode chars properly
        path = RuleUtils.URLEncodeFilepath(path);
        String scheme = Settings.getDocumentScheme();
        Integer port = Settings.getDocumentPort();
        // A numeric port parameter overrides the configured document port; a missing or
        // non-numeric one leaves it, since Integer.parseInt throws NumberFormatException for both.
        try {
          port = Integer.parseInt(req.getParameter("port"));
        } catch (NumberFormatException e) {
          // ignore
        }
        currentUri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);
        if (currentUri != null) {
          if (group == null) {
            group = URIRule.getDefaultGroupForURI(db, currentUri.getId());
            guris = group == null? null : group.getGroupURIsCol();
          }
          if (group == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                "Group ID must be specified when the URI has no default group");
            return;
          }
          // Takes the first group URI of this document that belongs to the group and passes
          // ViewURICheck; if none does, guri is left at the last one iterated and
          // permissionChecked stays false, so the group check further down decides.
          Iterator<GroupURI> iter = currentUri.getGroupURIs();
          while (iter.hasNext()) {
            guri = iter.next();
            if (GroupURIRule.belongsToGroup(guri, group.getName())
            && PermissionManager.check(req, db, perm, new ViewURICheck(guri))) {
              permissionChecked = true;
              break;
            }
          }
        } else {
          guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme, host, port, path + "/*");
          if (group == null && guri != null) {
            group = GroupURIRule.getDefaultGroup(db, guri);
            guris = group == null? null : group.getGroupURIsCol();
          }
        }

      // Otherwise see if we can get it from the uri ID or docid
      } else if (uriid != null) {
        // The listing path is taken from the stored document, not from the request.
        currentUri = DatabaseQuery.getURIById(db, Long.valueOf(uriid));
        if (currentUri != null) {
          path = currentUri.getPath();
          if (group == null) {
            group = URIRule.getDefaultGroupForURI(db, currentUri.getId());
            guris = group == null? null : group.getGroupURIsCol();
          }
          if (group == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                "Group ID must be specified when the URI has no default group");
            return;
          }
          Iterator<GroupURI> iter = currentUri.getGroupURIs();
          while (iter.hasNext()) {
            guri = iter.next();
            if (GroupURIRule.belongsToGroup(guri, group.getName())
            && PermissionManager.check(req, db, perm, new ViewURICheck(guri))) {
              permissionChecked = true;
              break;
            }
          }

        }
      } else if (guriid != null) {
        guri = DatabaseQuery.getGroupURIById(db, Long.valueOf(guriid));
        if (guri != null) {
          // An explicit group must own this group URI; without one, the group URI's default group
          // is used.
          path = GroupURIs.truncatePath(guri.getPath());
          // we need to make sure this gu path belongs to the group
          if (group != null && !GroupURIRule.belongsToGroup(guri, group.getName())) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                "Group URI with ID: " + guriid + " does not belong to group: " + group.getName());
            return;
          }
          if (group == null) {
            group = GroupURIRule.getDefaultGroup(db, guri);
            guris = group == null? null : group.getGroupURIsCol();
          }
        }
      } else if (docid != null) {
        // Document IDs are resolved only within the resolved host.
        currentUri = DatabaseQuery.getUriByHostDocumentID(db, host, docid);
        if (currentUri != null) {
          path = currentUri.getPath();
          if (group == null) {
            group = URIRule.getDefaultGroupForURI(db, currentUri.getId());
            guris = group == null? null : group.getGroupURIsCol();
          }
          if (group == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                "Group ID must be specified when the URI has no default group");
            return;
          }
          Iterator<GroupURI> iter = currentUri.getGroupURIs();
          while (iter.hasNext()) {
            guri = iter.next();
            if (GroupURIRule.belongsToGroup(guri, group.getName())
            && PermissionManager.check(req, db, perm, new ViewURICheck(guri))) {
              permissionChecked = true;
              break;
            }
          }
        }
      // Otherwise see if there's a default GroupURI to look
      // through
      } else if (guris == null || !guris.isEmpty()) {
        if (group == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST,
              "Group ID must be specified when not using a path parameter");
          return;
        } else {
          guri = GroupURIRule.getDefaultGroupURI(group);
          if (guri != null) {
            // Only display the root directory of the group URI
            path = GroupURIs.truncatePath(guri.getPath());
          }
        }
      }

      PerformanceUtils.setDataProcessPerformanceTime(req, "GetGroupURI", System.currentTimeMillis() - before);

      // A group-level ViewGroupCheck runs only when no per-URI check already passed; on failure
      // the transaction is aborted and nothing further is rendered here.
      if (!permissionChecked && !PermissionManager.check(req, res, db, perm, new ViewGroupCheck(group))) {
        tr.abort();
        return;
      }

      // uriToLoad starts as the requested document and is replaced by its parent folder when the
      // request named a file.
      URI uriToLoad = currentUri;

      // Before we do anything, if current file is not a folder (or we don't
      // know) file, we browse to it's parent folder
      if (currentUri != null && !"folder".equals(currentUri.getType())) {
        String dadPath = currentUri.getPath().substring(0, currentUri.getPath().lastIndexOf('/'));
        GroupURI dadguri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, currentUri.getScheme(), currentUri.getHost().getName(),
            currentUri.getPort(), dadPath + "/*");
        if (dadguri != null && (group == null || GroupURIRule.belongsToGroup(dadguri, group.getName()))) {
          guri = dadguri;
          path = dadPath;
          uriToLoad = null;
        } else {
          URI dadUri = DatabaseQuery.getURIBySchemeHostPortPath(db, currentUri.getScheme(), currentUri.getHost().getName(),
              currentUri.getPort(), dadPath);
          if (dadUri != null && (group == null || URIRule.belongsToGroup(db, dadUri.getId(), group.getName()))) {
            uriToLoad = dadUri;
            path = uriToLoad.getPath();
          }
        }
      }

      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("status", "success");
      // Group data and its group URIs are added only for the tree view.
      if (asTree) {
        tmpl.addObject("group", group);
        if (guris != null)
          tmpl.addObject("guris", guris.iterator(), "Host");
      }
      // Listing data is added only when a group URI was resolved and the viewer passes
      // ViewURICheck on it; otherwise the template carries just the status and, in tree view, the
      // group.
      if (guri != null && PermissionManager.check(req, db, perm, new ViewURICheck(guri))) {
        if (guri.getPath().endsWith("/")) {
          // Trim the orphan path
          path = GroupURIs.truncatePath(guri.getPath());
          addUris(tmpl, path, guri, childpath, db, tr, req, page, pagesize);

          if (uriToLoad != null) {
            tmpl.addObject("uris", "");
          }
        } else if (guri.getPath().endsWith("/*")) {
          // Without the tree view only the target folder itself is listed, with no parent levels.
          if ("false".equals(req.getParameter("astree"))) {
            before = System.currentTimeMillis();
            addUrisNode(tmpl, db, guri, path, childpath, "true".equals(req.getParameter("foldersonly")), page, pagesize);
            PerformanceUtils.setDataProcessPerformanceTime(req, "AddURIs " + path, System.currentTimeMillis() - before);
          }
          else {
            addUris(tmpl, path, guri, childpath, db, tr, req, page, pagesize);
          }
        }
        tmpl.addObject("currenturi", currentUri, "Host");
        // parenturi is added only when the folder loaded differs by ID from the requested
        // document.
        if (uriToLoad != null && currentUri != null &&
            uriToLoad.getId().longValue() != currentUri.getId().longValue()) {
          tmpl.addObject("parenturi", uriToLoad);
        }
        tmpl.addObject("currentguri", guri, "Host");
      }

      tmpl.resolve();
      tr.commit();
    } catch (DatabaseException ex) {
      // These are the standard servlet error attributes, set so an error page can report the
      // failing URI, servlet and exception before the 500 is sent.
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", this.getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: " + ex.getMessage());
      if (tr != null)
        tr.abort();
    } finally {
      // The database is closed on every exit of the try, including the early returns after
      // sendError.
      db.close();
      db = null;
    }
  }

  /**
   * Adds one "uris" node per folder level from the group URI's base down to path, each through
   * addUrisNode. With a base of "/site/docs" and path "/site/docs/a/b", it lists "/site/docs",
   * "/site/docs/a" and "/site/docs/a/b". Every level but the last shows folders only, and the last
   * shows all entries unless foldersonly is "true". path is expected to start with the base path,
   * since that many characters are cut off unchecked.
   */
  private void addUris(XTemplate tmpl, String path, GroupURI guri, String childpath, Database db, Transaction tr, HttpServletRequest req,
      int page, int pagesize) throws DatabaseException {
    boolean asTree = !"false".equals(req.getParameter("astree"));

    String currentPath = GroupURIs.truncatePath(guri.getPath());
    String thepath = path.toLowerCase();

    // add the guri base path
    long before = System.currentTimeMillis();
    // The base level is added in tree view, or when it is itself the target folder.
    if (asTree || thepath.equals(currentPath)) {
      addUrisNode(tmpl, db, guri, currentPath, childpath, !currentPath.equals(thepath) || "true".equals(req.getParameter("foldersonly")), page, pagesize);
    }
    PerformanceUtils.setDataProcessPerformanceTime(req, "AddURIs " + currentPath, System.currentTimeMillis() - before);

    // now add each sub-folder if needed
    String dirpath = thepath.substring(currentPath.length());
    if (dirpath.startsWith("/")) dirpath = dirpath.substring(1);
    if (!"".equals(dirpath)) {
      String[] subdirs = Strings.split(dirpath, '/');
      for (int i = 0; i < subdirs.length; i++) {
        currentPath = currentPath + "/" + subdirs[i];
        before = System.currentTimeMillis();
        addUrisNode(tmpl, db, guri, currentPath, childpath, i < subdirs.length-1 || "true".equals(req.getParameter("foldersonly")), page, pagesize);
        PerformanceUtils.setDataProcessPerformanceTime(req, "AddURIs " + currentPath, System.currentTimeMillis() - before);
      }
    }
  }

  /**
   * Fetch nodes and merge into main template
   *
   * @param tmpl    The template
   * @param db      The database
   * @param guri    The GroupURI to query
   * @param path    The current path
   * @param childpath    The path of a child to include in the list (or null)
   * @param foldersOnly <code>true</code> to only fetch folders; <code>false</code> otherwise
   * @param page    The page number
   * @param pagesize    The maximum size of the page
   *
   * @throws QueryFailedException
   */
  private void addUrisNode(XTemplate tmpl, Database db, GroupURI guri, String path, String childpath, boolean foldersOnly, int page, int pagesize) throws QueryFailedException {

    // The query is taken to return one row beyond pagesize when more rows exist; with a pagesize
    // of 10, 11 rows mean 10 are kept and "more" is set to "true".
    List<URI> uris = DatabaseQuery.getURIsByGroupURIInFolder(db, guri, path, foldersOnly, page, pagesize);
    // An empty page adds no node at all, even if childpath names a document in this folder.
    if (uris.isEmpty()) return;

    XTemplateNode urisNode = new XTemplateNode();
    if (uris.size() == pagesize+1) {
      uris.remove(pagesize);
      urisNode.setAttribute("more", "true");
    }
    // add the child to the list if missing
    if (childpath != null) {
      // The child is looked up on the group URI's scheme, host and port and appended at the end,
      // so the list can hold one entry beyond pagesize.
      URI child = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), childpath);
      if (child != null && isInFolder(child, path) && !uris.contains(child)) uris.add(child);
    }


    urisNode.addChild(uris.iterator());
    urisNode.setName("uris");
    tmpl.addObject("uris", urisNode, "Host");
  }

  /**
   * Indicates whether the URI is located directly in the specified folder.
   *
   * @param uri    The URI
   * @param folder The folder path
   *
   * @return <code>true</code> if the parent folder of the URI is the specified folder.
   */
  private static boolean isInFolder(URI uri, String folder) {
    // The parent is the text before the last slash and is compared ignoring case: "/a/b/c.pdf" is
    // in folder "/A/B". A null path, a path without a slash or a null folder gives false.
    String p = uri.getPath();
    int slash = p == null ? -1 : p.lastIndexOf('/');
    return slash >= 0 && folder != null && p.substring(0, slash).equalsIgnoreCase(folder);
  }

  /**
   * Loads a configuration field as an XML document.
   * <p>
   * This method checks the customer and default template folders for a given file.
   * If unable to find it, it returns <code>null</code>.
   *
   * @param config  Name of config file
   * @param db      Database to query
   * @param grp     Group for which the template will be processed
   * @param tmpl    Template context
   * @param ctxt    Context of servlet
   *
   * @return The configuration field in XML,
   *         or <code>null</code> if not found.
   *
   * @throws DatabaseException  Should there be any error fetching data
   */
  public static XTemplateNode loadConfigFile(String config, Database db, Group grp, XTemplate tmpl, ServletContext ctxt) throws DatabaseException {
    // Config files are looked up under the group's owner directory, then customFolder, then
    // "default": for owner "acme" and config "menu.xml", WEB-INF/template/acme/menu.xml is tried
    // before WEB-INF/template/default/menu.xml.
    String styleOwner = grp.getOwnerDirectory();
    if (styleOwner == null) styleOwner = TemplateConstants.get("customFolder");
    File configFile = null;

    if (styleOwner != null) {
      configFile = new File(ctxt.getRealPath("/"), "WEB-INF/template/" + styleOwner + "/" + config);
    }

    if (configFile == null || !configFile.exists()) {
      configFile = new File(ctxt.getRealPath("/"), "WEB-INF/template/default/" + config);
    }

    if (configFile != null && configFile.exists()) {
      try {
        // The whole file is read into bytes and decoded once as UTF-8.
        FileInputStream in = new FileInputStream(configFile);
        StringWriter xmlWriter = new StringWriter();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte buffer[] = new byte[8192];
        int read = in.read(buffer);
        while (read != -1) {
          // Chunks are collected as bytes and decoded once, so a multi-byte UTF-8 character
          // crossing an 8192-byte boundary stays whole.
          bytes.write(buffer, 0, read);
          read = in.read(buffer);
        }
        in.close();
        xmlWriter.write(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        xmlWriter.close();

        String xmlContent = xmlWriter.toString().trim();
        // Only a declaration starting with "<?xml " (with a space) is removed, up to its first
        // '>': "<?xml version='1.0'?><menu/>" becomes "<menu/>".
        if (xmlContent.startsWith("<?xml ")) {
          xmlContent = xmlContent.substring(xmlContent.indexOf('>') + 1);
        }

        XTemplateNode configNode = new XTemplateNode();
        configNode.setMakeSafe(false);
        configNode.setObject(xmlContent);

        return configNode;
      } catch (IOException ex) {
        // A read failure is logged and the method falls through to return null, the same result as
        // a missing file.
        LOGGER.warn("Unable to load config file", ex);
      }
    }

    return null;
  }

  /** Logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentBrowser.class);

  /** Default page size */
  private static final int DEFAULT_PAGE_SIZE = 10000;

}
