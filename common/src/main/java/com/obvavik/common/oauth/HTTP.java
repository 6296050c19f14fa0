package com.obvavik.common.oauth;

import com.obvavik.common.util.BinaryFormat;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Provides utils for parsing headers related to authentication, including OAuth and basic authentication.
 *
 */
public final class HTTP {

  /**
   * Group 1 is the scheme, which may be empty, and group 2 is everything after the first
   * whitespace. Callers use matches(), so the whole header must fit this pattern.
   */
  private static final Pattern AUTH_HEADER = Pattern.compile("(\\w*)\\s(.*)");

  private HTTP() {
    super();
  }

  /**
   * HTTP Headers
   */
  public enum Header {

    /**
     * The <code>Authorization</code> header.
     *
     * <pre>
     *  Authorization: Bearer ******
     *  Authorization: Basic ******
     * </pre>
     */
    Authorization;

  }

  /**
   * Creates a Basic authentication header value from the specified credentials.
   *
   * @param username The username to encode
   * @param password The password to encode
   *
   * @return the value as a string
   */
  public static String toBasicAuth(String username, String password) {
    // For "user" and "pass" this gives "Basic " plus the Base64 of "user:pass" in UTF-8.
    // getBasicCredentials splits at the first colon, so a username containing a colon does not
    // come back intact.
    return "Basic " + BinaryFormat.BASE_64.encode(username +":"+password, StandardCharsets.UTF_8);
  }

  /**
   * Returns the authentication scheme (eg <code>Basic</code> or <code>Bearer</code>) from
   * the specified authentication header.
   *
   * @param header The authentication header
   *
   * @return the authentication scheme or <code>null</code> if the header was malformed
   */
  public static @Nullable String getAuthScheme(@Nullable String header) {
    if (header != null) {
      Matcher m = AUTH_HEADER.matcher(header);
      if (m.matches()) {
        // The scheme keeps its original case. A header starting with whitespace, such as " abc",
        // gives an empty scheme rather than null.
        return m.group(1);
      }
    }
    return null;
  }

  /**
   * Returns the bearer token from the specified authentication header.
   *
   * @param header The authentication header
   *
   * @return the bearer token or <code>null</code> if the header was malformed
   */
  public static @Nullable String getBearerToken(@Nullable String header) {
    if (header != null) {
      Matcher m = AUTH_HEADER.matcher(header);
      // The scheme is compared case-insensitively, so "bearer abc" yields "abc". "Bearer " with
      // nothing after it yields an empty token, not null.
      if (m.matches() && "Bearer".equalsIgnoreCase(m.group(1))) {
        return m.group(2);
      }
    }
    return null;
  }

  /**
   * Returns the basic credentials from the specified authentication header.
   *
   * @param header The authentication header
   *
   * @return the basic credentials or <code>null</code> if the header was malformed
   */
  public static @Nullable BasicCredentials getBasicCredentials(@Nullable String header) {
    if (header != null) {
      Matcher m = AUTH_HEADER.matcher(header);
      if (m.matches() && "Basic".equalsIgnoreCase(m.group(1))) {
        @NonNull String credentialsB64 = m.group(2);
        String credentials = BinaryFormat.BASE_64.decode(credentialsB64, StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        // A colon at index 0 (empty username) or no colon at all gives null. The password may be
        // empty and may contain further colons, because only the first colon splits.
        if (colon > 0) {
          String username = credentials.substring(0, colon);
          String password = credentials.substring(colon + 1);
          return new BasicCredentials(username, password);
        }
      }
    }
    return null;
  }

  /**
   * Determines whether the specified request is expecting an XML response based on the URI and the accept header.
   *
   * <p>A URI with the following extension is expected to return an XML response:
   * <ul><li><code>.xml</code></li></ul>
   *
   * <p>A URI with the following extension is expected to return a JSON response:
   * <ul><li><code>.json</code></li></ul>
   *
   * <p>If the URI does not contain a specific extension, then the <code>Accept</code> header is
   * inspected.
   *
   * @see #isXMLContentType(String)
   *
   * @param req The servlet request
   *
   * @return <code>true</code> if the URI has an extension <code>.xml</code>
   *         or the accept header is:
   *         <ul>
   *         <li><code>application/xml</code></li>
   *         <li><code>application/..+xml</code></li>
   *         </ul>
   *         <code>false</code> otherwise.
   */
  public static boolean expectsXML(HttpServletRequest req) {
    // check URI
    String uri = req.getRequestURI();
    // The URI extension wins over the Accept header, so a ".json" URI returns false whatever the
    // header says.
    if (uri.endsWith(".xml")) return true;
    if (uri.endsWith(".json")) return false;

    // Check accept header
    return isXMLContentType(req.getHeader("Accept"));
  }

  /**
   * Whether the given content type matches an XML content type.
   *
   * <p>The following content types are considered to be matching:
   * <ul>
   * <li><code>application/xml</code></li>
   * <li><code>application/..+xml</code></li>
   * </ul>
   *
   * <p>Other content types, including a list of accepted content types,
   * are considered NOT matching.
   *
   * @param header The "Accept" header, which may be <code>null</code>
   *
   * @return <code>true</code> if the content type matches an XML media type;
   *         <code>false</code> otherwise or if the header lists more than one content type.
   */
  public static boolean isXMLContentType(@Nullable String header) {
    // This is case-sensitive and anchored by matches(). "application/atom+xml;charset=UTF-8"
    // matches, but "text/xml" and "Application/XML" do not.
    String xml = "application/([^\\+]+\\+)?xml(;.*)?";
    if (header == null) return false;
    String[] contentTypes = header.split(",");
    // Any comma means a list, so "application/xml, text/html" is false even though XML is listed
    // first.
    return contentTypes.length == 1 && contentTypes[0].matches(xml);
  }

  /**
   * The credentials for a basic authentication.
   */
  public static final class BasicCredentials {

    /**
     * The username.
     */
    private final String username;

    /**
     * The password.
     */
    private final String password;

    /**
     * Creates new basic credentials.
     *
     * @param username The username (required)
     * @param password The password (required)
     */
    public BasicCredentials(String username, String password) {
      this.username = Objects.requireNonNull(username, "Username is required");
      this.password = Objects.requireNonNull(password, "Password is required");
    }

    /**
     * @return the username
     */
    public String username() {
      return this.username;
    }

    /**
     * @return the password
     */
    public String password() {
      return this.password;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Uses the same two fields as equals, so equal credentials always share a hash code.
      result = prime * result + this.password.hashCode();
      result = prime * result + this.username.hashCode();
      return result;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      BasicCredentials other = (BasicCredentials) obj;
      if (!this.password.equals(other.password)) return false;
      if (!this.username.equals(other.username)) return false;
      return true;
    }

  }
}
