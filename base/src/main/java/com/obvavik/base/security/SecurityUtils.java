package com.obvavik.base.security;

import com.obvavik.base.FoundationException;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.smith.PasswordConfig;
import org.obvavik.smith.PasswordMeter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sign-in, sign-out and passwords.
 *
 * <p>A signed-in member is identified by the session, a bearer access token (OAuth) or the
 * remember-me cookie. Passwords are stored hashed and salted (PBKDF2, see {@link Passwords}).
 */
public final class SecurityUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);

  /** Session attribute holding the ID of the signed-in member. */
  public static final String MEMBER_ID_ATTRIBUTE = "com.obvavik.security.memberid";

  /** Session attribute holding the username of the signed-in member. */
  private static final String USERNAME_ATTRIBUTE = "com.obvavik.security.username";

  /** Session attribute set when archived groups are displayed. */
  private static final String ARCHIVED_GROUPS_ATTRIBUTE = "com.obvavik.security.archivedgroups";

  /** Name of the remember-me cookie. */
  private static final String REMEMBER_ME_COOKIE = "pslogin.remember";

  /** Password strength levels from weakest to strongest. */
  private static final List<String> LEVELS = Arrays.asList("VERY_WEAK", "WEAK", "MEDIUM", "STRONG", "VERY_STRONG");

  private static final SecureRandom RANDOM = new SecureRandom();

  /** Key for the values sent to the browser, valid while the server runs. */
  private static final SecretKey COOKIE_KEY = newKey();

  private static volatile @Nullable PasswordConfig passwordConfig;

  private SecurityUtils() {
  }

  // Passwords
  // ----------------------------------------------------------------------------------------------

  /**
   * @return the password hashed with a random salt, to store.
   *
   * @throws FoundationException If the password is empty or cannot be hashed
   */
  public static String encodeAndSaltPassword(String password) throws FoundationException {
    try {
      return Passwords.hash(password.toCharArray());
    } catch (RuntimeException ex) {
      throw new FoundationException("Unable to encode password: " + ex.getMessage());
    }
  }

  /**
   * @param password The password as typed
   * @param stored   The stored hash and salt
   *
   * @return <code>true</code> if the password matches.
   *
   * @throws FoundationException If the password cannot be hashed
   */
  public static boolean checkPassword(@Nullable String password, @Nullable String stored) throws FoundationException {
    if (password == null || password.isEmpty() || stored == null) return false;
    try {
      return Passwords.match(password.toCharArray(), stored);
    } catch (RuntimeException ex) {
      throw new FoundationException("Unable to check password: " + ex.getMessage());
    }
  }

  /**
   * Checks the credentials of a member signing in; the account is locked after repeated failures.
   *
   * @param credentials The username (an email address when '@' comes after its first character) and the password
   * @param remoteIP    The IP address of the client, for the log
   *
   * @return <code>true</code> if the password is the member's.
   *
   * @throws LockedAccountException If the account is locked
   */
  public static boolean checkPassword(Database db, String[] credentials, @Nullable String remoteIP) throws LockedAccountException {
    String username = credentials.length > 0 ? credentials[0] : null;
    String password = credentials.length > 1 ? credentials[1] : null;
    if (username == null || username.isEmpty()) return false;
    if (AccountLockout.isLoginLocked(username)) throw new LockedAccountException(username);
    boolean valid = false;
    try {
      Member member = username.indexOf('@') > 0 ? DatabaseQuery.getMemberByEmail(db, username)
          : DatabaseQuery.getMemberByUsername(db, username);
      valid = member != null && checkPassword(password, member.getPassword());
    } catch (DatabaseException | FoundationException ex) {
      LOGGER.error("Unable to check password of {}", username, ex);
      return false;
    }
    if (valid) {
      AccountLockout.unlockLogin(username);
    } else {
      LOGGER.info("Failed sign-in for {} from {}", username, remoteIP);
      AccountLockout.badLogin(username);
    }
    return valid;
  }

  /**
   * @param level One of VERY_WEAK, WEAK, MEDIUM, STRONG, VERY_STRONG
   *
   * @return <code>true</code> if the password is at least as strong as the level.
   */
  public static boolean isPasswordAtLeast(@Nullable String password, String level) {
    if (password == null) return false;
    PasswordConfig config = getPasswordConfig();
    String actual = config.getLevel(new PasswordMeter(config).score(password));
    int required = LEVELS.indexOf(level.toUpperCase());
    return LEVELS.indexOf(actual.toUpperCase()) >= required;
  }

  public static void loadPasswordConfig() {
    passwordConfig = new PasswordConfig();
    AccountLockout.retrieveSettings();
  }

  public static PasswordConfig getPasswordConfig() {
    PasswordConfig config = passwordConfig;
    if (config == null) passwordConfig = config = new PasswordConfig();
    return config;
  }

  /**
   * API accounts are listed in the <code>apiAccounts</code> setting (separated by commas); their
   * password cannot be reset.
   */
  public static boolean checkApiAccount(@Nullable String username) {
    if (username == null) return false;
    for (String account : GlobalSettings.getString("apiAccounts", "").split(",")) {
      if (account.trim().equalsIgnoreCase(username)) return true;
    }
    return false;
  }

  /**
   * @return the value encrypted for the browser (for example in an activation key).
   */
  public static String encodePasswordForCookie(String value) {
    try {
      byte[] iv = new byte[12];
      RANDOM.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, COOKIE_KEY, new GCMParameterSpec(128, iv));
      byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException("Unable to encode value", ex);
    }
  }

  /**
   * @return the value encoded by {@link #encodePasswordForCookie(String)}.
   *
   * @throws IllegalArgumentException If the value was not encoded by this server
   */
  public static String decodePasswordForCookie(String encoded) {
    try {
      byte[] all = Base64.getUrlDecoder().decode(encoded);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, COOKIE_KEY, new GCMParameterSpec(128, all, 0, 12));
      return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | RuntimeException ex) {
      throw new IllegalArgumentException("Invalid encoded value", ex);
    }
  }

  // Sign in and out
  // ----------------------------------------------------------------------------------------------

  /**
   * Signs the member in on the session of the request, found as {@link #checkPassword} finds it.
   */
  public static void login(Database db, String username, HttpServletRequest req) {
    try {
      Member member = username.indexOf('@') > 0 ? DatabaseQuery.getMemberByEmail(db, username)
          : DatabaseQuery.getMemberByUsername(db, username);
      if (member == null) return;
      HttpSession session = req.getSession(true);
      req.changeSessionId();
      session.setAttribute(MEMBER_ID_ATTRIBUTE, member.getId());
      session.setAttribute(USERNAME_ATTRIBUTE, member.getUsername());
      new WebTransaction(session, "Login", false).add("login-username", member.getUsername());
      member.setLastLogin(new Date());
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to sign in {}", username, ex);
    }
  }

  /**
   * Signs the member out: the session is closed and the remember-me token deleted.
   */
  public static void logout(Database db, HttpServletRequest req, HttpServletResponse res) {
    String token = getCookie(req, REMEMBER_ME_COOKIE);
    if (token != null) {
      try {
        PersistentToken t = OAuthQuery.getPersistentToken(db, token);
        if (t != null && t.hasPurpose(PersistentToken.Purpose.remember_me)) t.delete(db);
      } catch (DatabaseException ex) {
        LOGGER.warn("Unable to delete remember-me token", ex);
      }
      Cookie cookie = new Cookie(REMEMBER_ME_COOKIE, "");
      cookie.setPath("/");
      cookie.setMaxAge(0);
      res.addCookie(cookie);
    }
    HttpSession session = req.getSession(false);
    if (session != null) {
      Long id = (Long) session.getAttribute(MEMBER_ID_ATTRIBUTE);
      if (id != null) new UserDetailsManager().remove(id);
      session.invalidate();
    }
  }

  /**
   * Keeps the member signed in on the next sessions with a cookie holding a stored token.
   */
  public static void setRememberMeCookie(Database db, HttpServletRequest req, HttpServletResponse res, Member member) {
    try {
      PersistentToken token = PersistentToken.issuePSToken(db, member, PersistentToken.Purpose.remember_me, null, null);
      Cookie cookie = new Cookie(REMEMBER_ME_COOKIE, token.getActualToken());
      cookie.setPath("/");
      cookie.setHttpOnly(true);
      cookie.setSecure(req.isSecure());
      cookie.setMaxAge((int) PersistentToken.Purpose.remember_me.lifetime(TimeUnit.SECONDS));
      res.addCookie(cookie);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to create remember-me token for {}", member.getUsername(), ex);
    }
  }

  /**
   * @return the ID of the member signed in on the request, <code>null</code> if there is none.
   */
  public static @Nullable Long getAuthenticatedMemberId(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    Object id = session != null ? session.getAttribute(MEMBER_ID_ATTRIBUTE) : null;
    if (id instanceof Long) return (Long) id;
    // OAuth access token
    String authorization = req.getHeader("Authorization");
    if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
      AccessToken token = AccessTokenManager.singleton().get(authorization.substring(7).trim());
      return token != null ? token.getMemberId() : null;
    }
    // Remember-me cookie
    String remember = getCookie(req, REMEMBER_ME_COOKIE);
    if (remember != null) return rememberMe(req, remember);
    return null;
  }

  public static boolean isLoggedIn(HttpServletRequest req) {
    return getAuthenticatedMemberId(req) != null;
  }

  /**
   * @return the username of the member signed in on the session, <code>null</code> if there is none.
   */
  public static @Nullable String getUsername(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    return session != null ? (String) session.getAttribute(USERNAME_ATTRIBUTE) : null;
  }

  /**
   * Makes the membership details of the signed-in member be read again.
   */
  public static void updateUserDetails(HttpServletRequest req) {
    Long id = getAuthenticatedMemberId(req);
    if (id != null) new UserDetailsManager().remove(id);
  }

  /**
   * @param useCache Whether details already loaded may be returned
   */
  public static UserDetails getUserDetails(Database db, boolean useCache, Long id) {
    return new UserDetailsManager().get(db, id, useCache);
  }

  /**
   * @return the details of an anonymous user: no group.
   */
  public static UserDetails getDefaultUserDetails() {
    return new UserDetails.Builder().build();
  }

  public static void setArchivedGroups(boolean archived, HttpSession session) {
    session.setAttribute(ARCHIVED_GROUPS_ATTRIBUTE, Boolean.valueOf(archived));
  }

  /**
   * @return <code>true</code> if archived groups are displayed in this session.
   */
  public static boolean isArchivedGroups(@Nullable HttpSession session) {
    return session != null && Boolean.TRUE.equals(session.getAttribute(ARCHIVED_GROUPS_ATTRIBUTE));
  }

  /**
   * @return the IP address of the client, as forwarded by a proxy when there is one.
   */
  public static String getRemoteIP(HttpServletRequest req) {
    String forwarded = req.getHeader("X-Forwarded-For");
    if (forwarded != null && !forwarded.isEmpty()) return forwarded.split(",")[0].trim();
    return req.getRemoteAddr();
  }

  public static IdentityConfig getIdentityConfig() {
    return OrganizationManager.instance().getIdentityConfig();
  }

  /**
   * Reads the <code>licenseExpires</code> setting (a date such as 2030-12-31, empty for none).
   *
   * @return <code>true</code> if the licence has expired or its date cannot be read.
   */
  public static boolean isLicenseExpired() {
    String expires = GlobalSettings.getString("licenseExpires", "").trim();
    if (expires.isEmpty()) return false;
    try {
      return LocalDate.now().isAfter(LocalDate.parse(expires));
    } catch (DateTimeParseException ex) {
      LOGGER.warn("Unreadable licenseExpires date: {}", expires);
      return true;
    }
  }

  // private helpers
  // ----------------------------------------------------------------------------------------------

  private static @Nullable Long rememberMe(HttpServletRequest req, String token) {
    try (Database db = Database.open()) {
      PersistentToken t = OAuthQuery.getPersistentToken(db, token);
      if (t == null || t.hasExpired() || !t.hasPurpose(PersistentToken.Purpose.remember_me) || t.getMember() == null)
        return null;
      HttpSession session = req.getSession(true);
      session.setAttribute(MEMBER_ID_ATTRIBUTE, t.getMemberId());
      session.setAttribute(USERNAME_ATTRIBUTE, t.getMember().getUsername());
      return t.getMemberId();
    } catch (DatabaseException | RuntimeException ex) {
      LOGGER.warn("Unable to read remember-me token", ex);
      return null;
    }
  }

  private static @Nullable String getCookie(HttpServletRequest req, String name) {
    Cookie[] cookies = req.getCookies();
    if (cookies == null) return null;
    for (Cookie cookie : cookies) {
      if (name.equals(cookie.getName()) && !cookie.getValue().isEmpty()) return cookie.getValue();
    }
    return null;
  }

  private static SecretKey newKey() {
    try {
      KeyGenerator generator = KeyGenerator.getInstance("AES");
      generator.init(128);
      return generator.generateKey();
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

}
