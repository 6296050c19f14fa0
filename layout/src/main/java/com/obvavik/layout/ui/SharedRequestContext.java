package com.obvavik.layout.ui;

import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewOrEditGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.layout.ServerMessage;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.MatchingService;
import org.obvavik.berlioz.content.ServiceLoader;
import org.obvavik.berlioz.furi.URIParameters;
import org.obvavik.berlioz.furi.URIResolveResult;
import org.slf4j.LoggerFactory;

/**
 * Holds the elements shared by a request to the user interface.
 *
 * <p>These elements are similar to what the
 * {@link org.obvavik.berlioz.servlet.RequestPathHandler} keeps track of.
 */
public final class SharedRequestContext {

  /**
   * A request attribute use to identify where to redirect a request.
   */
  static final String REDIRECT_PATH_ATTRIBUTE = "com.obvavik.layout.ui.REDIRECT_PATH";

  /**
   * The database.
   */
  private final Database database;

  /**
   * The database transaction for this request.
   */
  private final Transaction transaction;

  /**
   * The group or project identified in the request.
   */
  private @Nullable Group group = null;

  /**
   * The member identified in the request.
   */
  private @Nullable Member member = null;

  /**
   * The member authenticated from the credentials.
   */
  private @Nullable Member self = null;

  /**
   * The URI identified in the request.
   */
  private @Nullable URI uri = null;

  /** The host */
  private String resolvedHost = null;

  /** The permissions */
  private Permissions permissions = null;

  /** The permissions on the group/project */
  private Permissions groupPermissions = null;

  /** The check performed */
  private PermissionCheck permissionCheck = new NoCheck();

  /** The servlet context */
  private ServletContext servletContext = null;

  /**
   * The ID of the service called.
   */
  private String serviceId = "unknown";

  /**
   * Whether the authenticated member is an administrator.
   */
  private boolean isAdministrator;

  /**
   * Set in load when the server name equals the configured website address.
   */
  private boolean isAdministrationEnabled;

  /**
   * Set in load when an AI provider is configured.
   */
  private boolean isAIEnabled;

  /** Group or project manager paths (/g/{name}/admin or /p/{name}/admin) */
  private static final Pattern GROUP_MANAGER = Pattern.compile("^/[pg]/[^/]+/admin");

  /**
   * Creates the shared context for the UI.
   *
   * @param database    The database to use.
   * @param transaction The transaction to retrieve the data from the database within a consistent state.
   */
  SharedRequestContext(Database database, Transaction transaction) {
    this.database = database;
    this.transaction = transaction;
  }

  /**
   * Load the above using the specified request.
   * <p>
   * Cleans up webapp URI:
   * <ul>
   *   <li>Mapping services to matching services.
   *   <li>Ensure clean URI (e.g. remove extensions)</li>
   *   <li>Authenticates the user.</li>
   *   <li>Checks the access rights.</li>
   * </ul>
   *
   * @param req The request.
   * @param res The response.
   *
   * @return the status code; {@link LayoutContextStatus#OK} if the request can continue.
   *
   * @throws DatabaseException If thrown if a database error prevented the resolution.
   */
  @SuppressWarnings("resource")
  LayoutContextStatus load(HttpServletRequest req, HttpServletResponse res) throws DatabaseException {
    // Holds the permission outcome, which later steps may change to REDIRECT, FORBIDDEN or
    // PAYMENT_REQUIRED.
    LayoutContextStatus result;

    // Resolve reverse proxy host if any
    this.resolvedHost = HostRule.resolveAlias(this.database, req.getServerName());

    // Set the servlet context
    this.servletContext = req.getServletContext();

    // Properties
    this.isAdministrationEnabled = req.getServerName().equals(GlobalSettings.getString("webSiteAddress", ""));
    // Only an empty or missing setting disables AI; any other value enables it.
    this.isAIEnabled = !GlobalSettings.getString("aiProvider", "").isEmpty();

    // Load registry if required
    try {
      // Any failure to load the service registry stops the request before the path is resolved.
      ServiceLoader.getInstance().loadIfRequired();

    } catch (BerliozException ex) {
      return LayoutContextStatus.BERLIOZ_ERROR;
    }

    // Force reload if requested
    if ("true".equals(req.getParameter("berlioz-reload"))
        && PermissionManager.check(req, this.database, new Permissions(), new AdminSystemCheck())) {
      // Clears and reloads the registry when a system administrator sends berlioz-reload=true.
      try {
        ServiceLoader loader = ServiceLoader.getInstance();
        loader.clear();
        loader.load();
      } catch (BerliozException ex) {
        return LayoutContextStatus.BERLIOZ_ERROR;
      }
    }

    // Find the matching service for the path without context path and extension
    String path = req.getRequestURI().substring(req.getContextPath().length()).replaceAll("(\\.html|\\.xml|\\.json)$","");
    // The path drops the context path and one trailing .html, .xml or .json, so
    // "/ps/ui/g/x/home.html" with context "/ps" becomes "/ui/g/x/home".
    MatchingService service = ServiceLoader.getInstance().getDefaultRegistry().get(path, req.getMethod());
    if (service == null) return LayoutContextStatus.NOT_FOUND;

    this.serviceId = service.service().id();
    URIResolveResult resourceResult = service.result();

    // Missing URI variables become empty strings, so the checks below only need isEmpty.
    String groupIdentifier = Objects.toString(resourceResult.get("group")  , "");
    String  projectIdentifier = Objects.toString(resourceResult.get("project"), "");
    String memberIdentifier = Objects.toString(resourceResult.get("member") , "");
    String uriIdentifier = Objects.toString(resourceResult.get("uri")    , "");

    // We have a group, now check it is valid
    if (!groupIdentifier.isEmpty()) {
      Group g = GroupRule.getGroup(this.database, groupIdentifier);
      // if not found, or matching any internal group
      if (g == null || GroupRule.isAdminGroup(g.getName()) || GroupRule.isPublicGroup(g.getName())) {
        // Internal admin and public groups are hidden as if they did not exist.
        return LayoutContextStatus.NOT_FOUND;
      } else if (GroupRule.isProject(g)) {
        // Projects are accessed via /p/
        redirectToPath(req, path.replaceFirst("/g/", "/p/"));
        // Only the first "/g/" is replaced, e.g. "/ui/g/acme-proj/home" becomes
        // "/ui/p/acme-proj/home".
        return LayoutContextStatus.REDIRECT;
      } else {
        this.group = g;
      }

    } else if (!projectIdentifier.isEmpty()) {
      Group p = GroupRule.getGroup(this.database, projectIdentifier);
      // Reserved project names are treated as not found even when a matching group exists.
      if (p == null || GroupRule.RESERVED_PROJECT_NAMES.contains(p.getName())) {
        return LayoutContextStatus.NOT_FOUND;
      } else if (!GroupRule.isProject(p)) {
        redirectToPath(req, path.replaceFirst("/p/", "/g/"));
        return LayoutContextStatus.REDIRECT;
      } else {
        this.group = p;
      }
    }

    // We have a member, now check that it is valid
    if (!memberIdentifier.isEmpty()) {
      Member m = MemberRule.getMember(this.database, memberIdentifier);
      if (m == null) return LayoutContextStatus.NOT_FOUND;
      this.member = m;
    }

    // Check the URI
    if (!uriIdentifier.isEmpty()) {
      try {
        // A non-numeric ID is reported as NOT_FOUND through the catch below, not as an error.
        URI u = DatabaseQuery.getURIById(this.database, Long.parseLong(uriIdentifier));
        if (u == null) return LayoutContextStatus.NOT_FOUND;
        this.uri = u;
      } catch (NumberFormatException ex) {
        return LayoutContextStatus.NOT_FOUND;
      }
    }

    // Check permissions (authentication, license, organization)

    Permissions permissions = new Permissions();
    // The check depends on the group and URI resolved above, so those must be loaded first.
    this.permissionCheck = getPermissionsCheck(path, this.group, this.uri);
    result = checkPermissions(permissions, this.permissionCheck, this.database, req, res);

    // An authenticated user who is not allowed gets payment required instead of forbidden
    if (result == LayoutContextStatus.FORBIDDEN) {
      // PAYMENT_REQUIRED is used only for signed-in members; anonymous users keep FORBIDDEN.
      if (permissions.getMemberId() != null && !PermissionManager.checkAllowed()) {
        result = LayoutContextStatus.PAYMENT_REQUIRED;
      }
    }

    // Check additional specific cases
    // if the URI is identified in the path,
    // but not the group or project, we need to find
    // one group to display the URI
    // in such case, we redirect to another URI,
    // otherwise if the group/URI is identified and access is forbidden,
    // then check if the URI is not in the target group,
    // and eventually redirect to the allowed group
    if (this.uri != null) {
      // Account downloads are not redirected
      if (!"account-download".equals(this.serviceId)) {
        // A URI with no group in the path is always answered with REDIRECT or FORBIDDEN, whatever
        // the earlier permission result was.
        if (this.group == null) {
          Group redirectGroup = findAccessibleGroupForURI(permissions, this.database, this.uri, req);
          if (redirectGroup != null) {
            // Only non-external folders use "/f/"; external folders and documents use "/d/".
            String d = this.uri.isFolder() && this.uri.getExternal() == Boolean.FALSE? "f" : "d";
            redirectToPath(req, "/ui/g/" + redirectGroup.getName() + "/" + d + "/" + this.uri.getId());
            result = LayoutContextStatus.REDIRECT;
          } else {
            result = LayoutContextStatus.FORBIDDEN;
          }
        } else if (result == LayoutContextStatus.FORBIDDEN) {
          boolean hasAccess = PermissionManager.check(req, this.database, permissions, new ViewURICheck(this.uri));
          if (hasAccess) {
            Group allowedGroup = URIRule.getGroupForURI(this.database, this.uri.getId(), permissions);
            if (allowedGroup != null && !allowedGroup.equals(this.group)) {
              // note: this approach only works if there are the same details in the two routes
              URIParameters parameters = new URIParameters();
              // Rebuilds the same route with only the group swapped, so every other variable of
              // the matched pattern must be reusable as is.
              for (String name : resourceResult.names()) {
                if ("group".equals(name)) {
                  parameters.set("group", allowedGroup.getName());
                } else {
                  parameters.set(name, resourceResult.get(name).toString());
                }
              }
              redirectToPath(req, service.pattern().expand(parameters));
              result = LayoutContextStatus.REDIRECT;
            }
          }
        }
      }
      // Checks that the URI identifier matches the file type
      // So if accessed via /f/ but the URI is not a folder,
      // then it should be /d/
      // or via /d/ but the URI is a folder, then it should be /f/
      if (req.getRequestURI().endsWith(".html")) {
        // Runs even after an earlier redirect was set, so this later redirect path overwrites the
        // one stored before.
        if (this.uri.isFolder() && path.contains("/d/")) {
          redirectToPath(req, path.replace("/d/", "/f/"));
          result = LayoutContextStatus.REDIRECT;
        } else if (!this.uri.isFolder() && path.contains("/f/")) {
          redirectToPath(req, path.replace("/f/", "/d/"));
          result = LayoutContextStatus.REDIRECT;
        }
      }

      // if the document is not in the default group,
      // check if we have permission over the group
      if (this.group != null && !URIRule.isDefaultGroup(this.uri, this.group)) {
        // Initialise permissions on group
        this.groupPermissions = new Permissions();
        // The result is ignored here; callers read it through getGroupPermissions, which stays
        // null when this branch is skipped.
        checkPermissions(this.groupPermissions, new ViewGroupCheck(this.group), this.database, req, res);
      }
    }

    // Published only after the URI checks, so it also carries any member ID set by them.
    this.permissions = permissions;

    if (this.permissions.getMemberId() != null) {
      this.self = DatabaseQuery.getMemberById(this.database, this.permissions.getMemberId());

      // If access is not granted by organization, log out
      UserDetails details = new UserDetailsManager().get(this.database, this.permissions.getMemberId(), false);
      this.isAdministrator = MemberRule.isAdministrator(details.flags());
      // A member whose organization no longer allows login is signed out on the spot, whatever
      // access result was computed before.
      if (!OrganizationManager.instance().canLogin(details)) {
        SecurityUtils.logout(this.database, req, res);
        LoggerFactory.getLogger(SharedRequestContext.class).warn("User restricted by organization '{}' was automatically signed out while trying to access the user interface", this.self.getUsername());
        return LayoutContextStatus.FORBIDDEN_BY_ORGANIZATION;
      }
    }

    // Update the server message if requested by a system administrator
    String serverMessage = req.getParameter("ps-servermessage");
    // Requires an administrator check even if the page itself has no check.
    if (serverMessage != null && PermissionManager.check(req, this.database, permissions, new AdminSystemCheck())) {
      ServerMessage.update(serverMessage);
    }

    // OK means the request may go on; REDIRECT means the target is stored in
    // REDIRECT_PATH_ATTRIBUTE.
    return result;
  }

  /**
   * @return the database associated to this request.
   */
  public Database getDatabase() {
    return this.database;
  }

  /**
   * @return the database transaction associated to this request.
   */
  public Transaction getTransaction() {
    return this.transaction;
  }

  /**
   * @return the permissions.
   */
  public Permissions getPermissions() {
    return this.permissions;
  }

  /**
   * @return the permissions on the group.
   */
  public @Nullable Permissions getGroupPermissions() {
    return this.groupPermissions;
  }

  /**
   * @return the permissions check.
   */
  public PermissionCheck getPermissionCheck() {
    return this.permissionCheck;
  }

  /**
   * @return the resolved host.
   */
  public String getResolvedHost() {
    return this.resolvedHost;
  }

  /**
   * @return the group identified in the request.
   */
  public @Nullable Group getGroup() {
    return this.group;
  }

  /**
   * @return the member identified in the request.
   */
  public @Nullable Member getMember() {
    return this.member;
  }

  /**
   * @return the URI identified in the request.
   */
  public @Nullable URI getURI() {
    return this.uri;
  }

  /**
   * @return the servlet context
   */
  public ServletContext getServletContext() {
    return this.servletContext;
  }

  /**
   * @return the authenticated member.
   */
  public @Nullable Member getSelfMember() {
    return this.self;
  }

  /**
   * @return <code>true</code> if the authenticated member is a website administrator.
   */
  public boolean isSelfAdmin() {
    return this.isAdministrator;
  }

  /**
   * @return <code>true</code> if the web host where the webapp is deployed is the ObvaVik web domain
   * (i.e. if the administration webapp should be displayed or not).
   */
  public boolean isAdministrationEnabled() {
    return this.isAdministrationEnabled;
  }

  /**
   * @return <code>true</code> if AI is enabled (i.e. AI content can be generated).
   */
  public boolean isAIEnabled() {
    return this.isAIEnabled;
  }

  /**
   * @return the ID of the generator or service
   */
  public String getServiceId() {
    return this.serviceId;
  }

  /**
   * Fills the given permissions as a side effect and maps the outcome to a status: FORBIDDEN when
   * signed in, UNAUTHORIZED when not.
   */
  private LayoutContextStatus checkPermissions(Permissions permissions, PermissionCheck check, Database db, HttpServletRequest req, HttpServletResponse res) {
    LayoutContextStatus status = LayoutContextStatus.OK;

    // An expired license only affects admin checks (PAYMENT_REQUIRED) and group editing checks
    // (FORBIDDEN); viewing keeps working.
    boolean expired = SecurityUtils.isLicenseExpired();

    // Check permissions
    if (!PermissionManager.check(req, res, db, permissions, check, false)) {
      boolean isAuthenticated = permissions.getMemberId() != null;
      status = isAuthenticated ? LayoutContextStatus.FORBIDDEN : LayoutContextStatus.UNAUTHORIZED;
    }

    // Check effect of expired license
    if (status == LayoutContextStatus.OK && expired) {
      if (check instanceof AdminSystemCheck) {
        status = LayoutContextStatus.PAYMENT_REQUIRED;
      } else if (check instanceof EditGroupCheck) {
        status = LayoutContextStatus.FORBIDDEN;
      }
    }

    // Override when we have a NoCheck
    if (check instanceof NoCheck) {
      // NoCheck always wins, even over a failed check or an expired license.
      status = LayoutContextStatus.OK;
    }
    return status;
  }

  /**
   * Rules are tried in order, and the first match picks the check. Account and home pages need a
   * login, and admin pages need system admin rights.
   */
  private PermissionCheck getPermissionsCheck(String path, @Nullable Group group, @Nullable URI uri) {
    // Trim for /ui/panel/admin or /ui/api/a/
    String localPath = path.replaceFirst("/ui(/api|/panel)?", "");

    // Get access rules for UI controller patterns
    if (localPath.startsWith("/account") || localPath.equals("/home"))
      return new AuthenticatedInternalCheck();
    // Prefix match: anything under "/admin", such as "/adminx", also requires system admin.
    if (localPath.startsWith("/admin"))
      return new AdminSystemCheck(true);
    // Tests the field rather than the parameter; they are the same value when called from load.
    if (GROUP_MANAGER.matcher(localPath).matches() && this.group != null)
      return new EditGroupCheck(group);
    if (uri != null)
      return new ViewURICheck(group, uri);
    if (group != null)
      return new ViewOrEditGroupCheck(group);

    // Fine
    return new NoCheck();
  }

  /**
   * Keeps the original extension and query string, e.g. "/ps" + "/ui/p/x/home" + ".html" + "?a=1".
   */
  private void redirectToPath(HttpServletRequest req, String path) {
    String extension = getExtension(req.getRequestURI());
    String allowedPath = req.getContextPath() + path + extension;
    if (req.getQueryString() != null)
      allowedPath += "?" + req.getQueryString();
    req.setAttribute(REDIRECT_PATH_ATTRIBUTE, allowedPath);
  }

  /**
   * Identifies which group to redirect the user to based on access to a particular URI.
   *
   *
   * @param permissions The permissions for the user
   * @param db          Database connection
   * @param uri         The URI to determine which group to redirect the user to
   * @param req         The request
   *
   * @return a group for the URI, the permissions and the request
   * @throws DatabaseException if a database exception occurred
   */
  @SuppressWarnings("resource")
  private static Group findAccessibleGroupForURI(Permissions permissions, Database db, URI uri, HttpServletRequest req) throws DatabaseException {
    // A Boolean.TRUE comparison, so a null external flag takes the normal path.
    if (uri.getExternal() == Boolean.TRUE) {
      return findAccessibleGroupForExternalURI(permissions, db, uri);
    } else {
      boolean hasAccess = PermissionManager.check(req, db, permissions, new ViewURICheck(uri));
      if (hasAccess) {
        return URIRule.getGroupForURI(db, uri.getId(), permissions);
      } else {
        return null;
      }
    }
  }

  /**
   * For URI identified as external by the content store,
   * identify which group to display.
   *
   * There are two cases for this item,
   * either the URI has already been referenced, and we can find
   * the group for it to display it in,
   * or we have never seen it, and we need to relate it to a group the user can see.
   *
   * @param permissions The permissions
   * @param db          The database connection
   * @param uri         The URI
   *
   * @return The group to display the URI in.
   *
   * @throws DatabaseException if a database exception occurred
   */
  private static Group findAccessibleGroupForExternalURI(Permissions permissions, Database db, URI uri) throws DatabaseException {
    // first case, search in group xrefs whether the URI has been referenced already
    Set<Group> groups = DatabaseQuery.getGroupsByURIReverseXRefsComments(db, uri.getId());
    // A group that already references the URI is preferred over any other display group.
    for (Group group : groups) {
      // if we find one we can read
      if (GroupRule.userHasAccess(group, permissions))
        return group;
    }

    // second case, we relate it to a group
    for (String groupName : permissions.getDisplayGroups()) {
      // Only display group names containing '-' are considered, and projects are skipped.
      if (groupName.indexOf('-') >= 0) {
        Group group = DatabaseQuery.getGroupByName(db, groupName);
        if (group != null && !GroupRule.isProject(group))
          return group;
      }
    }
    return null;

  }

  /**
   * @param uri the uri as a string
   *
   * @return the extension
   */
  private static String getExtension(String uri) {
    // Takes the last dot anywhere in the URI, so a dot in an earlier segment with none at the end
    // still yields a suffix.
    int i = uri.lastIndexOf('.');
    return i >= 0 ? uri.substring(i) : "";
  }

}
