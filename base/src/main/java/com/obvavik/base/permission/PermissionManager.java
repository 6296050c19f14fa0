package com.obvavik.base.permission;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the permission checks.
 *
 * <p>Each check first identifies the member (session or bearer token), then the product licence,
 * then the rule of the check itself.
 *
 * <p>The licence: the only product key this build can verify is <code>dev</code>, which is only
 * valid on <code>localhost</code> or <code>*.localhost</code> with <code>webSiteAddress</code> set
 * to such a host; any other key is refused. When <code>licenseExpires</code> is past, system
 * administration and group editing are refused.
 */
public final class PermissionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(PermissionManager.class);

  /** Status message when the request is not made on the host the licence allows. */
  static final String WEBSITE_ADDRESS = "webSiteAddress";

  /** Status message when the product key is not valid. */
  static final String PRODUCT_KEY = "productKey";

  /** Status message when the licence has expired. */
  static final String LICENSE_EXPIRES = "licenseExpires";

  private PermissionManager() {
  }

  /**
   * Checks whether the member signed in on the request passes the check.
   *
   * @return <code>true</code> if the member passes the check.
   *
   * @throws DatabaseException If the database could not be read
   */
  public static boolean check(HttpServletRequest req, Database db, Permissions permissions, PermissionCheck check)
      throws DatabaseException {
    Long id = SecurityUtils.getAuthenticatedMemberId(req);
    UserDetails details = id != null ? SecurityUtils.getUserDetails(db, true, id) : null;
    permissions.setMember(id, details);
    permissions.setArchivedGroups(SecurityUtils.isArchivedGroups(req.getSession(false)));
    if (check.requiresLicence() && !isLicensed(req.getServerName(), permissions)) return false;
    return decide(db, permissions, check);
  }

  /**
   * Checks whether the member signed in on the request passes the check, and sends an error when
   * not: 401 when not signed in, 403 otherwise.
   *
   * @return <code>true</code> if the member passes the check.
   */
  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db, Permissions permissions,
      PermissionCheck check) {
    return check(req, res, db, permissions, check, true);
  }

  /**
   * Checks whether the member signed in on the request passes the check.
   *
   * @param sendError Whether to send an error on the response when the check fails
   *
   * @return <code>true</code> if the member passes the check.
   */
  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db, Permissions permissions,
      PermissionCheck check, boolean sendError) {
    boolean ok;
    try {
      ok = check(req, db, permissions, check);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to check permissions", ex);
      if (sendError) sendError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to check permissions");
      return false;
    }
    if (!ok && sendError) {
      if (permissions.isLoggedIn()) {
        String message = WEBSITE_ADDRESS.equals(permissions.getStatusMessage()) ?
            "Access is restricted to the web site address" : "Access forbidden";
        sendError(res, HttpServletResponse.SC_FORBIDDEN, message);
      } else {
        res.setHeader("WWW-Authenticate", "Bearer");
        sendError(res, HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized access");
      }
    }
    return ok;
  }

  /**
   * Checks whether the specified member passes the check, when there is no request (for example
   * for a message received by email).
   *
   * @return <code>true</code> if the member passes the check.
   */
  public static boolean check(@Nullable Long id, @Nullable UserDetails details, Database db, Permissions permissions,
      PermissionCheck check) {
    permissions.setMember(id, details);
    if (check.requiresLicence() && !isLicensed(null, permissions)) return false;
    try {
      return decide(db, permissions, check);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to check permissions for member {}", id, ex);
      return false;
    }
  }

  /**
   * @return <code>true</code> if the product key is allowed and the licence has not expired.
   */
  public static boolean checkAllowed() {
    return "dev".equals(GlobalSettings.getString("productKey", "")) && !SecurityUtils.isLicenseExpired();
  }

  /**
   * Maps a check to the permission level reported in the access log.
   */
  public static AccessEvent.Permission getAccessPermission(PermissionCheck check) {
    PermissionCheck c = check instanceof ViewMemberCheck && ((ViewMemberCheck) check).inner() != null ?
        ((ViewMemberCheck) check).inner() : check;
    if (c instanceof NoCheck) return AccessEvent.Permission.PUBLIC;
    if (c instanceof AdminSystemCheck || c instanceof AdminDatabaseCheck || c instanceof DevelopCheck
        || c instanceof EditAllURLsCheck || c instanceof ManageAccountCheck || c instanceof ManageOAuthCheck
        || c instanceof ManageWebhookCheck) return AccessEvent.Permission.ADMINISTRATOR;
    if (c instanceof EditGroupCheck || c instanceof ConfigureProjectCheck || c instanceof CreateGroupCheck
        || c instanceof ArchiveGroupCheck || c instanceof DeleteGroupCheck) return AccessEvent.Permission.PROJECT_MANAGER;
    return AccessEvent.Permission.MEMBER;
  }

  // private helpers
  // ----------------------------------------------------------------------------------------------

  private static boolean decide(Database db, Permissions permissions, PermissionCheck check) throws DatabaseException {
    // Always known after a check, so callers may read getAdminSystem()
    if (permissions.isLoggedIn()) permissions.isAdmin(db);
    if (check.requiresLicence() && SecurityUtils.isLicenseExpired()
        && (check instanceof AdminSystemCheck || check instanceof EditGroupCheck)) {
      permissions.setStatusMessage(LICENSE_EXPIRES);
      return false;
    }
    return check.check(db, permissions);
  }

  /**
   * @param host The host name of the request, <code>null</code> when there is no request.
   */
  private static boolean isLicensed(@Nullable String host, Permissions permissions) {
    String key = GlobalSettings.getString("productKey", "");
    if (!"dev".equals(key)) {
      permissions.setStatusMessage(PRODUCT_KEY);
      return false;
    }
    // Development licence only on localhost
    if ((host != null && !isLocalhost(host)) || !isLocalhost(GlobalSettings.get("webSiteAddress"))) {
      permissions.setStatusMessage(WEBSITE_ADDRESS);
      return false;
    }
    return true;
  }

  private static boolean isLocalhost(@Nullable String host) {
    return host != null && ("localhost".equals(host) || host.endsWith(".localhost"));
  }

  private static void sendError(HttpServletResponse res, int status, String message) {
    try {
      if (!res.isCommitted()) res.sendError(status, message);
    } catch (IOException ex) {
      LOGGER.warn("Unable to send error {}", status, ex);
    }
  }

}
