package com.obvavik.common.http;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility methods for HTTP headers: compression, content length, dates, entity tags and
 * conditional requests (RFC 7232).
 */
public final class HttpHeaderUtils {

  /**
   * The format of HTTP dates, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
   */
  private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);

  /**
   * The suffix added to the entity tag of compressed content.
   */
  private static final String GZIP_SUFFIX = "-gzip";

  private HttpHeaderUtils() {
  }

  /**
   * @param req The HTTP request
   *
   * @return <code>true</code> if the "Accept-Encoding" header accepts "gzip".
   */
  public static boolean acceptsGZipCompression(HttpServletRequest req) {
    String accept = req.getHeader("Accept-Encoding");
    if (accept == null) return false;
    for (String coding : accept.split(",")) {
      String[] parts = coding.trim().split(";");
      if ("gzip".equalsIgnoreCase(parts[0].trim()) || "*".equals(parts[0].trim())) {
        return parts.length < 2 || !parts[1].trim().matches("q=0(\\.0*)?");
      }
    }
    return false;
  }

  /**
   * @param mediaType A media type
   *
   * @return <code>true</code> if content of this media type is worth compressing (text, XML,
   *         JSON, JavaScript, SVG).
   */
  public static boolean isCompressible(@Nullable String mediaType) {
    if (mediaType == null) return false;
    String type = mediaType.toLowerCase(Locale.ROOT);
    int semicolon = type.indexOf(';');
    if (semicolon >= 0) type = type.substring(0, semicolon).trim();
    return type.startsWith("text/")
        || type.endsWith("/xml") || type.endsWith("+xml")
        || type.endsWith("/json") || type.endsWith("+json")
        || type.endsWith("javascript") || type.equals("application/xhtml+xml");
  }

  /**
   * @param res    The HTTP response
   * @param length The length of the content in bytes
   */
  public static void setContentLength(HttpServletResponse res, long length) {
    res.setContentLengthLong(length);
  }

  /**
   * Makes a header value safe by replacing control characters (which could end the header) and
   * characters outside ISO-8859-1 with '_'.
   *
   * @param value The header value
   *
   * @return the safe header value
   */
  public static String toSafeHeader(String value) {
    StringBuilder safe = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      safe.append(c < 0x20 || c == 0x7F || c > 0xFF ? '_' : c);
    }
    return safe.toString();
  }

  /**
   * @param modified A date in milliseconds since the epoch
   *
   * @return the date formatted for the "Last-Modified" header.
   */
  public static String toLastModified(long modified) {
    return HTTP_DATE.format(Instant.ofEpochMilli(modified));
  }

  /**
   * @param etag The entity tag of the uncompressed content, e.g. <code>W/"12-34"</code>
   *
   * @return the entity tag of the compressed content, e.g. <code>W/"12-34-gzip"</code>
   */
  public static String getETagForGZip(String etag) {
    if (etag.endsWith("\"")) return etag.substring(0, etag.length() - 1) + GZIP_SUFFIX + "\"";
    return etag + GZIP_SUFFIX;
  }

  /**
   * @param etag The entity tag of the compressed content (or uncompressed content)
   *
   * @return the entity tag of the uncompressed content or <code>null</code> if the tag was <code>null</code>.
   */
  public static @Nullable String getETagForUncompressed(@Nullable String etag) {
    if (etag == null) return null;
    return etag.replace(GZIP_SUFFIX + "\"", "\"");
  }

  /**
   * Checks the conditional request headers and sends a "304 Not Modified" or a "412
   * Precondition Failed" response when the request should not be processed further.
   *
   * @param req  The HTTP request
   * @param res  The HTTP response
   * @param info The information about the entity
   *
   * @return <code>true</code> to process the request; <code>false</code> if a response was sent.
   *
   * @throws java.io.IOException If the response could not be sent
   */
  public static boolean checkIfHeaders(HttpServletRequest req, HttpServletResponse res, EntityInfo info) throws java.io.IOException {
    String etag = info.getETag();
    long modified = info.getLastModified();
    String ifMatch = req.getHeader("If-Match");
    if (ifMatch != null && !"*".equals(ifMatch.trim()) && !matches(ifMatch, etag, true)) {
      res.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
      return false;
    }
    long ifUnmodifiedSince = getDateHeader(req, "If-Unmodified-Since");
    if (ifMatch == null && ifUnmodifiedSince != -1 && modified / 1000 > ifUnmodifiedSince / 1000) {
      res.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
      return false;
    }
    boolean isGetOrHead = "GET".equals(req.getMethod()) || "HEAD".equals(req.getMethod());
    String ifNoneMatch = req.getHeader("If-None-Match");
    if (ifNoneMatch != null) {
      if ("*".equals(ifNoneMatch.trim()) || matches(ifNoneMatch, etag, false)) {
        if (isGetOrHead) {
          res.setHeader("ETag", etag);
          res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        } else {
          res.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
        }
        return false;
      }
    } else if (isGetOrHead) {
      long ifModifiedSince = getDateHeader(req, "If-Modified-Since");
      if (ifModifiedSince != -1 && modified / 1000 <= ifModifiedSince / 1000) {
        res.setHeader("ETag", etag);
        res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return false;
      }
    }
    return true;
  }

  /**
   * @param header A list of entity tags
   * @param etag   The entity tag of the entity
   * @param strong Whether to use the strong comparison (weak tags never match)
   *
   * @return <code>true</code> if one of the tags matches, compressed or not.
   */
  private static boolean matches(String header, String etag, boolean strong) {
    if (strong && etag.startsWith("W/")) return false;
    String opaque = opaque(etag);
    for (String tag : header.split(",")) {
      String t = tag.trim();
      if (strong && t.startsWith("W/")) continue;
      String o = opaque(t);
      if (o.equals(opaque) || o.equals(opaque(getETagForGZip(etag)))) return true;
    }
    return false;
  }

  private static String opaque(String etag) {
    return etag.startsWith("W/") ? etag.substring(2) : etag;
  }

  private static long getDateHeader(HttpServletRequest req, String name) {
    try {
      return req.getDateHeader(name);
    } catch (IllegalArgumentException ex) {
      // An invalid date is ignored (RFC 7232)
      return -1;
    }
  }
}
