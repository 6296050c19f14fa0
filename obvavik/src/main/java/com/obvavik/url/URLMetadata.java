/*
 * Holds one checked URL with a status, an optional message and a name-to-value map of metadata.
 * The public constructor and every static factory delegate to the private constructor. Error
 * factories use HAS_ERROR or UNREACHABLE with a fixed message, while redirects and warnings keep
 * status OK and carry their note in the message.
 */
package com.obvavik.url;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The status of an external URL and the metadata extracted from it (title, description,
 * media-type, size, location...).
 */
public final class URLMetadata {

  /**
   * The status of a URL.
   */
  public enum URLStatus {
    OK, HAS_ERROR, UNREACHABLE, INVALID_HOST, VIRTUAL, PS_SOURCE, INTERNAL
  }

  private final String url;

  private final URLStatus status;

  private final Map<String, String> data;

  /**
   * An error or warning message, <code>null</code> if none.
   */
  private final String message;

  private URLMetadata(String url, URLStatus status, Map<String, String> data, String message) {
    this.url = url;
    this.status = status;
    // The map is copied, so later changes to the caller's map do not reach this object. A null map
    // becomes an empty one, so getTitle and getDescription return null rather than throw.
    this.data = data != null ? new HashMap<>(data) : new HashMap<>();
    this.message = message;
  }

  /**
   * Metadata of a URL that could be read.
   */
  public URLMetadata(String url, Map<String, String> data) {
    this(url, URLStatus.OK, data, null);
  }

  public static URLMetadata status(String url, URLStatus status) {
    return new URLMetadata(url, status, null, null);
  }

  public static URLMetadata status(String url, URLStatus status, String message) {
    return new URLMetadata(url, status, null, message);
  }

  public static URLMetadata status(String url, URLStatus status, Map<String, String> data) {
    return new URLMetadata(url, status, data, null);
  }

  public static URLMetadata redirect(String url, String location) {
    // Map.of rejects null values, so a null location gives empty data instead. The redirect is
    // marked only by the message "Redirected", since the status stays OK.
    return new URLMetadata(url, URLStatus.OK, location != null ? Map.of("location", location) : null, "Redirected");
  }

  public static URLMetadata redirect(String url, Map<String, String> data) {
    return new URLMetadata(url, URLStatus.OK, data, "Redirected");
  }

  /**
   * The warning text goes into the message while the status stays OK, so callers must read
   * getMessage to tell a warning from a plain success.
   */
  public static URLMetadata warning(String url, Map<String, String> data, String warning) {
    return new URLMetadata(url, URLStatus.OK, data, warning);
  }

  public static URLMetadata notFound(String url) {
    return status(url, URLStatus.HAS_ERROR, "Not found");
  }

  public static URLMetadata requiresAuthentication(String url) {
    return status(url, URLStatus.HAS_ERROR, "Requires authentication");
  }

  public static URLMetadata hasError(String url) {
    return status(url, URLStatus.HAS_ERROR, "Error");
  }

  public static URLMetadata malformed(String url) {
    return status(url, URLStatus.HAS_ERROR, "Malformed URL");
  }

  public static URLMetadata unsupportedScheme(String url) {
    return status(url, URLStatus.HAS_ERROR, "Unsupported scheme");
  }

  public static URLMetadata unreachable(String url) {
    return status(url, URLStatus.UNREACHABLE, "Unreachable");
  }

  public String getURL() {
    return this.url;
  }

  public URLStatus getStatus() {
    return this.status;
  }

  public String getMessage() {
    return this.message;
  }

  /**
   * @return the metadata by name (read only).
   */
  public Map<String, String> getData() {
    // No method changes data after construction, so this read-only view always shows the contents
    // fixed when the object was built.
    return Collections.unmodifiableMap(this.data);
  }

  public String getTitle() {
    // Null when the metadata has no "title" entry.
    return this.data.get("title");
  }

  public String getDescription() {
    return this.data.get("description");
  }

}
