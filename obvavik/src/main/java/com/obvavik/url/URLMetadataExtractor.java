package com.obvavik.url;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.obvavik.base.rule.HostRule;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;
import com.obvavik.db.util.URIs;
import com.obvavik.url.URLMetadata.URLStatus;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The main class for this package.
 *
 * <p>Extracts metadata about a document from its URL.
 */
public final class URLMetadataExtractor {

  public static final Logger LOGGER = LoggerFactory.getLogger(URLMetadataExtractor.class);

  /**
   * The default timeout for http connections.
   */
  public static final int DEFAULT_TIMEOUT_MS = 45000;

  /**
   * The maximum number of tempary redirects we follow before giving up.
   */
  private static final int MAX_REDIRECTS = 20;

  /**
   * The HTTP status code for a temporary redirect
   */
  private static final int HTTP_TEMPORARY_REDIRECT = 307;

  /**
   * The HTTP status code for a permanent redirect
   */
  private static final int HTTP_PERMANENT_REDIRECT = 308;

  /**
   * A cache to store host names and the last time a request was sent to them.
   *
   * <p>The entries are removed as soon as they have reached the max size or have not been accessed
   * for 10 minutes.
   */
  private static final Cache<String, LocalDateTime> CACHE = Caffeine.newBuilder()
      .maximumSize(5000)
      .expireAfterAccess(10, TimeUnit.MINUTES)
      .build();

  private URLMetadataExtractor() {
    // Hide constructor
  }

  private static void recordHostRequest(String url) {
    // The key is lowercased so that delayHostRequest matches case-insensitively.
    CACHE.put(url.toLowerCase(), LocalDateTime.now());
  }

  /**
   * Whether requesting a URL should be delayed.
   *
   * @param host The host name to check, case-insensitive
   * @return <code>true</code> if the last request was too recent according to the global property
   *         <code>urlRequestDelay</code>
   */
  public static boolean delayHostRequest(String host) {
    LocalDateTime accessed = CACHE.getIfPresent(host.toLowerCase());
    if (accessed == null) {
      return false;
    }

    try {
      // A missing property also ends in NumberFormatException, because Long.parseLong(null) throws
      // it. Requests are then never delayed.
      long delay = Long.parseLong(GlobalSettings.get("urlRequestDelay"));
      LocalDateTime now = LocalDateTime.now();
      if (now.isBefore(accessed)) {
        // Concurrency issue: try again later
        return false;
      } else {
        // SECONDS.between truncates and the comparison is inclusive. With a delay of 5, a request
        // made 5.9 seconds ago is still delayed.
        return ChronoUnit.SECONDS.between(accessed, now) <= delay;
      }
    } catch (NumberFormatException ex) {
      LOGGER.error("Global property urlRequestDelay must be a number");
      return false;
    }
  }

  /**
   * Make a request to check the status of a URL or to extract its metadata.
   *
   * @param url        A URL to check
   * @param db         The database configuration to check hosts
   * @param statusOnly Whether only the status should be checked
   *
   * @return The status of the URL.
   */
  public static URLMetadata extract(String url, Database db, boolean statusOnly) {
    return statusOnly ? checkURL(url, db) : extract(url, db);
  }

  public static URLMetadata checkURL(String url, @Nullable Database db) {
    if (!url.startsWith("http://") && !url.startsWith("https://"))
      return URLMetadata.unsupportedScheme(url);
    try {
      // A bad syntax or a non-absolute URL raises IllegalArgumentException, which is reported as
      // malformed.
      URL instance = URI.create(url).toURL();
      Response response = open(instance, "HEAD", DEFAULT_TIMEOUT_MS, db);
      // Any non-200 answer to HEAD is retried with GET. That second call runs the host check and
      // redirect chain again.
      if (response.connection().getResponseCode() != HttpURLConnection.HTTP_OK) {
        response.connection().disconnect();
        response = open(instance, "GET", DEFAULT_TIMEOUT_MS, db);
      }
      HttpURLConnection connection = response.connection();
      try {
        int httpCode = connection.getResponseCode();
        if (httpCode == HttpURLConnection.HTTP_OK) {
          return response.movedTo() != null ?
              URLMetadata.redirect(url, response.movedTo()) :
              URLMetadata.status(url, URLStatus.OK);
        } else if (httpCode == HttpURLConnection.HTTP_NOT_FOUND) {
          return URLMetadata.notFound(url);
        } else if (httpCode == HttpURLConnection.HTTP_FORBIDDEN || httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
          return URLMetadata.requiresAuthentication(url);
        } else if (httpCode >= 300 && httpCode < 400) {
          return URLMetadata.redirect(url, connection.getHeaderField("Location"));
        } else {
          return URLMetadata.hasError(url);
        }
      } finally {
        connection.disconnect();
      }
    } catch (HostCheckException ex) {
      return ex.toMetadata(url);
    } catch (MalformedURLException | IllegalArgumentException ex) {
      return URLMetadata.malformed(url);
    } catch (SSLException ex) {
      return URLMetadata.hasError(url);
    } catch (DatabaseException ex) {
      LOGGER.error(ex.getMessage(), ex);
      return URLMetadata.hasError(url);
    } catch (IOException ex) {
      return URLMetadata.unreachable(url);
    } catch (Exception ex) {
      return URLMetadata.hasError(url);
    }
  }

  public static URLMetadata extract(String url, @Nullable Database db) {
    return extract(url, db, DEFAULT_TIMEOUT_MS);
  }

  /**
   * Extract metadata for a specific URL
   *
   * @param url     The URL to extract metadata from
   * @param db      Used to check for the status of hosts
   * @param timeout The number of milliseconds to wait for the request, if <code>0</code> there is
   *                no timeout
   *
   * @return The metadata retrieved. If any error occurred, the metadata will be empty and the
   *         status will reflect the error.
   */
  public static URLMetadata extract(String url, @Nullable Database db, int timeout) {
    if (!url.startsWith("http://") && !url.startsWith("https://"))
      return URLMetadata.unsupportedScheme(url);
    try {
      URL instance = URI.create(url).toURL();
      // A timeout of 0 means the connect and read wait without limit.
      return fetchMetadata(url, open(instance, "GET", timeout, db));
    } catch (HostCheckException ex) {
      return ex.toMetadata(url);
    } catch (MalformedURLException | IllegalArgumentException ex) {
      return URLMetadata.malformed(url);
    } catch (UnknownHostException | SocketTimeoutException | SocketException ex) {
      return URLMetadata.unreachable(url);
    } catch (SSLException ex) {
      return URLMetadata.status(url, URLStatus.HAS_ERROR, ex.getMessage());
    } catch (DatabaseException ex) {
      LOGGER.error(ex.getMessage(), ex);
      return URLMetadata.status(url, URLStatus.HAS_ERROR, ex.getMessage());
    } catch (IOException ex) {
      return URLMetadata.status(url, URLStatus.UNREACHABLE, ex.getMessage());
    } catch (Exception ex) {
      return URLMetadata.status(url, URLStatus.HAS_ERROR, ex.getMessage());
    }
  }

  /**
   * Extract metadata for a specific URL without a host check.
   *
   * @param url The URL to extract metadata from
   *
   * @return The metadata retrieved. If any error occurred, the metadata will be empty and the
   *         status will reflect the error.
   */
  public static URLMetadata extractNoHostCheck(String url) {
    // With a null database, the host name is still validated and its request time is still
    // recorded.
    return extract(url, null);
  }

  /**
   * Checks whether a given host should be called.
   *
   * @param url The URL to obtain the host from
   * @param db  The database configuration to verify the host
   *
   * @return The status for the host if the call should not be made, or <code>null</code> otherwise
   *         (i.e. the request can continue).
   */
  private static @Nullable URLStatus checkHost(URL url, @Nullable Database db) throws QueryFailedException {
    if (!Rules.isValidHost(url.getHost()))
      return URLStatus.INVALID_HOST;
    Host host = null;
    String hostname = url.getHost();
    // Without a database, only host validity is checked. Virtual and internal hosts are not
    // detected.
    if (db != null) {
      host = HostRule.resolveHost(db, hostname);
      if (host != null) {
        if (host.isVirtual())
          return URLStatus.VIRTUAL;
        // A host counts as internal only when it is not external and the path is under the site
        // prefix.
        if (!host.isExternal() && url.getPath().startsWith(GlobalSettings.getSitePrefix())) {
          if (URIs.matchesPSSourcePath(url.getPath()))
            return URLStatus.PS_SOURCE;
          else
            return URLStatus.INTERNAL;
        }
      }
    }
    // Record the time the request is made
    recordHostRequest(host != null ? host.getName() : hostname);
    // The request is recorded under the resolved Host name when the database knows the host,
    // otherwise under the URL's host name.
    return null;
  }

  private static void setConnectionDefaults(HttpURLConnection connection, int timeout) {
    // Redirects must not be followed by the connection itself, because open() follows them by hand
    // so that each target host is checked and recorded.
    connection.setInstanceFollowRedirects(false);
    connection.setDefaultUseCaches(false);
    connection.setConnectTimeout(timeout);
    connection.setReadTimeout(timeout);
    connection.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
    connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36");
    // The Referer is the base URL followed by "/".
    connection.addRequestProperty("Referer", GlobalSettings.getBaseUrl() + "/");
  }

  /**
   * HTTP Response to read from
   */
  private record Response(HttpURLConnection connection, @Nullable String movedTo) {}

  /**
   * Exception thrown when the host is rejected by the host check rules.
   * <p>
   * Used to interrupt the connection loop when the host of the initial URL or of a
   * redirect target is rejected. The redirect destination is preserved so that callers
   * can still report it (e.g. via the 'location' metadata).
   */
  private static final class HostCheckException extends Exception {

    private final URLStatus status;
    private final @Nullable String movedTo;

    HostCheckException(URLStatus status, @Nullable String movedTo) {
      // Suppression and stack trace are disabled, which keeps this control-flow exception cheap.
      super(status.toString(), null, false, false);
      this.status = status;
      this.movedTo = movedTo;
    }

    URLMetadata toMetadata(String url) {
      if (this.movedTo == null)
        return URLMetadata.status(url, this.status);

      return URLMetadata.status(url, this.status, Map.of("location", this.movedTo));
    }
  }

  private static Response open(URL url, String method, int timeout, @Nullable Database db) throws IOException, QueryFailedException, HostCheckException {
    URL current = url;
    String movedTo = null;
    boolean isPermanent = true;

    // The bound is inclusive, so up to 21 requests are sent, following at most MAX_REDIRECTS
    // redirects. Every hop, including each redirect target, goes through checkHost before it is
    // contacted.
    for (int i = 0; i <= MAX_REDIRECTS; i++) {
      // checkHost also records the request time for the host. A rejection carries the last
      // permanent destination reached so far.
      URLStatus status = checkHost(current, db);
      if (status != null)
        throw new HostCheckException(status, movedTo);

      HttpURLConnection connection = (HttpURLConnection) current.openConnection();
      setConnectionDefaults(connection, timeout);
      connection.setRequestMethod(method);

      // Sends the request and reads the status of the response
      int httpCode = connection.getResponseCode();
      URL target = toRedirectTarget(current, httpCode, connection.getHeaderField("Location"));

      // The returned connection is still open, and the caller must disconnect it.
      if (target == null)
        return new Response(connection, movedTo);

      // Keep track of permanent redirects (301 / 308) or scheme upgrades (http -> https
      // for the same domain) in order to record the final destination in the metadata.
      connection.disconnect();
      boolean upgrade = isUpgrade(current, target);
      // The flag is sticky: once a temporary hop occurs, later hops never update movedTo. For
      // example, 301 A→B then 302 B→C then 301 C→D leaves movedTo at B. An http→https hop to the
      // same host counts as permanent even when sent as 302.
      isPermanent = isPermanent && (upgrade || httpCode == HttpURLConnection.HTTP_MOVED_PERM || httpCode == HTTP_PERMANENT_REDIRECT);
      if (isPermanent)
        movedTo = target.toString();

      current = target;
    }

    // This is reached only when all 21 responses redirect. ProtocolException is an IOException, so
    // checkURL reports it as unreachable and extract reports it as UNREACHABLE with this message.
    throw new ProtocolException("Too many redirects for " + url);
  }

  /**
   * Determine whether a redirect from <code>from</code> to <code>to</code> is a scheme upgrade.
   *
   * @param from The initial URL
   * @param to The URL redirected to
   *
   * @return <code>true</code> if the redirect is a scheme upgrade
   */
  static boolean isUpgrade(URL from, URL to) {
    return "http".equals(from.getProtocol()) && "https".equals(to.getProtocol()) &&
        withoutWww(from.getHost()).equalsIgnoreCase(withoutWww(to.getHost()));
  }

  /**
   * Remove the 'www.' prefix from a host
   * @param host The host to adapt
   * @return The adapted host
   */
  private static String withoutWww(String host) {
    return host.regionMatches(true, 0, "www.", 0, 4) ? host.substring(4) : host;
  }

  /**
   * Resolve a redirect target located from a specific url
   *
   * @param url The URL on which {@code Location} was found
   * @param httpCode The HTTP status code of the response
   * @param location The location to retrieve
   * @return The URL to load. Returns <code>null</code> if the response is not a redirect,
   *     if no <code>Location</code> header, if the <code>Location</code> header is invalid
   *     or it the scheme is not http or https (such as <code>mailto</code>, <code>tel</code>
   *     or <code>javascript</code>). We treat the URLs as if the response does not redirect.
   */
  private static @Nullable URL toRedirectTarget(URL url, int httpCode, @Nullable String location) {

    boolean isRedirect = httpCode == HttpURLConnection.HTTP_MOVED_PERM
        || httpCode == HttpURLConnection.HTTP_MOVED_TEMP
        || httpCode == HttpURLConnection.HTTP_SEE_OTHER
        || httpCode == HTTP_TEMPORARY_REDIRECT
        || httpCode == HTTP_PERMANENT_REDIRECT;
    if (!isRedirect || location == null)
      return null;

    // Only follow valid http and https targets
    try {
      URL target = url.toURI().resolve(location).toURL();
      String protocol = target.getProtocol();
      // Other schemes such as mailto end the chain, and the 3xx response is returned as it is.
      return "http".equals(protocol) || "https".equals(protocol) ? target : null;
    } catch (URISyntaxException | MalformedURLException | IllegalArgumentException ex) {
      LOGGER.debug("Ignoring invalid redirect location '{}' for {}", location, url);
      return null;
    }
  }

  /**
   * Retrieves the actual metadata.
   *
   * @param url     The URL to extract metadata from
   * @param response The HTTP response to read from
   *
   * @return The metadata retrieved. If any error occurred, the metadata will be empty and the
   *         status will reflect the error.
   */
  private static URLMetadata fetchMetadata(String url, Response response) throws IOException {

    Map<String, String> metadata = new HashMap<>();
    HttpURLConnection connection = response.connection();

    int httpCode = connection.getResponseCode();
    String contentType = connection.getContentType();
    LOGGER.debug("Fetching metadata for {} - {}", url, httpCode);

    metadata.put("http-code", Integer.toString(httpCode));

    String mediaType = toMediaType(contentType);
    String charset = toCharset(contentType);

    if (mediaType != null) metadata.put("media-type", mediaType);

    // getContentLength returns -1 when the length is unknown or larger than an int, and no size
    // keys are stored then.
    int size = connection.getContentLength();
    if (size >= 0) {
      metadata.put("size", String.valueOf(size));
      metadata.put("content-length", String.valueOf(size));
    }

    List<String> warnings = Collections.emptyList();
    if (httpCode == HttpURLConnection.HTTP_OK) {
      if (isHtml(contentType)) {
        // An unknown charset name fails here and becomes a parsing warning rather than an error
        // status.
        try (Reader in = new InputStreamReader(connection.getInputStream(), charset)) {
          // The connection URL is the final hop after redirects, which is the base for relative
          // hrefs.
          warnings = parseHtmlContent(in, metadata, connection.getURL().toString());
        } catch (Exception ex) {
          warnings = Collections.singletonList(ex.getMessage());
        }
      }
      connection.disconnect();
      // When a permanent destination exists, parsing warnings are not reported.
      if (response.movedTo() != null) {
        metadata.put("location", response.movedTo());
        return URLMetadata.redirect(url, metadata);
      } else if (!warnings.isEmpty()) {
        return URLMetadata.warning(url, metadata, String.join(",", warnings));
      } else {
        return new URLMetadata(url, metadata);
      }
    } else if (httpCode == HttpURLConnection.HTTP_NOT_FOUND) {
      connection.disconnect();
      return URLMetadata.notFound(url);
    } else if (httpCode == HttpURLConnection.HTTP_FORBIDDEN || httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
      connection.disconnect();
      return URLMetadata.requiresAuthentication(url);
    } else if (httpCode >= 300 && httpCode < 400) {
      String location = connection.getHeaderField("Location");
      connection.disconnect();
      return URLMetadata.redirect(url, location);
    } else {
      connection.disconnect();
      return URLMetadata.status(url, URLStatus.HAS_ERROR, "HTTP code: " + httpCode);
    }
  }

  /**
   * Check if the content type is html
   *
   * @param contentType The content type
   *
   * @return <code>true</code> if <var>contentType</var> starts with <i>text/html</i> or
   *         <i>application/xhtml+xml</i>, <code>false</code> otherwise.
   */
  private static boolean isHtml(@Nullable String contentType) {
    if (contentType == null) return false;
    return contentType.startsWith("text/html") || contentType.startsWith("application/xhtml+xml");
  }

  /**
   * Extract metadata information from an html page
   *
   * @param reader the reader used to read the content
   * @param metadata the metadata where information extracted from the content will be stored
   * @param url The URL of the document being parsed
   *
   * @return any warnings raised during the parsing of the metadata
   *
   * @throws SAXException if an error occurs while parsing
   * @throws IOException if the contents cannot be read
   */
  private static List<String> parseHtmlContent(Reader reader, Map<String, String> metadata, String url)
      throws SAXException, IOException {
    // Create parser
    Parser parser = new Parser();
    HTMLSchema schema = new HTMLSchema();
    HtmlHandler handler = new HtmlHandler(url, metadata);
    parser.setProperty(Parser.schemaProperty, schema);
    // Unknown elements are dropped by TagSoup instead of being passed to the handler.
    parser.setFeature(Parser.ignoreBogonsFeature, true);
    parser.setContentHandler(handler);
    // Go through the html page.
    parser.parse(new InputSource(reader));
    return handler.warnings;
  }

  /**
   * The SAX event handler that will load the metadata info to the metadata map.
   */
  private static class HtmlHandler extends DefaultHandler {

    /**
     * The URL being parsed
     */
    private final String url;

    /**
     * The map where we eventually store the metadata.
     */
    private final Map<String, String> metadata;

    /**
     * Used to gather all characters for the title.
     */
    private @Nullable StringBuilder title = null;

    private final List<String> warnings = new ArrayList<>();

    private static final int MAX_LENGTH = 1024;

    HtmlHandler(String url, Map<String, String> metadata) {
      this.url = url;
      this.metadata = metadata;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      if ("html".equalsIgnoreCase(localName)) {
        if (atts.getValue("lang") != null) {
          String lang = atts.getValue("lang");
          // Only letters, digits, whitespace, commas and hyphens are allowed, and the value must
          // be shorter than 1024 characters.
          if (lang.matches("^([a-zA-Z0-9\\s,-])*$") && lang.length() < MAX_LENGTH) {
            metadata.put("content-language", atts.getValue("lang"));
          } else {
            warnings.add("Ignored invalid lang value");
          }
        }
        return;
      }

      if ("title".equalsIgnoreCase(localName)) {
        // Only the first title is used
        if (metadata.get("title") == null) {
          title = new StringBuilder();
        }
        return;
      }

      if ("meta".equalsIgnoreCase(localName)) {
        String value = atts.getValue("content");
        // Without content, neither name nor property is stored.
        if (value == null || value.isEmpty()) return;

        String name = atts.getValue("name");
        // The name and property attributes of one meta tag can both be accepted, storing the same
        // value under two keys. A repeated key is joined with commas by putOrMerge.
        if (acceptMeta(name)) {
          putOrMerge(name.toLowerCase(), value.trim());
        }

        String property = atts.getValue("property");
        if (acceptMeta(property)) {
          putOrMerge(property.toLowerCase(), value.trim());
        }
        return;
      }

      if ("link".equalsIgnoreCase(localName)) {
        String rel   = atts.getValue("rel");
        String href  = atts.getValue("href");
        String sizes = atts.getValue("sizes");

        if (acceptLink(rel) && href != null && !href.isEmpty()) {
          try {
            href = fixHref(href, this.url);
            if (sizes != null && !sizes.isEmpty()) {
              // one key per size
              for (String size : sizes.toLowerCase().split("\\s+")) {
                // For example, rel "icon" with sizes "16x16 32x32" stores "icon-16x16" and
                // "icon-32x32", plus "icon" when it is absent. A later link of the same rel
                // without sizes overwrites the plain key.
                metadata.put(rel.toLowerCase() + "-" + size, href);
              }
              // also store as plain rel unless already set
              if (!metadata.containsKey(rel.toLowerCase())) {
                metadata.put(rel.toLowerCase(), href);
              }
            } else {
              metadata.put(rel.toLowerCase(), href);
            }
          } catch (IllegalArgumentException ex) {
            // href still holds the original value here, because the failed fixHref result was
            // never assigned.
            warnings.add("Ignoring invalid href '" + href + "' in link metadata.");
          }
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("title".equalsIgnoreCase(localName) && title != null) {
        // Runs of whitespace collapse to a single space, so "  A\n  B " becomes "A B".
        String actualTitle = title.toString().trim().replaceAll("\\s+", " ");
        if (actualTitle.length() > MAX_LENGTH) {
          warnings.add("The title was truncated");
          metadata.put("title", actualTitle.substring(0, MAX_LENGTH));
        } else {
          metadata.put("title", actualTitle);
        }
        // Clearing the builder stops characters() from collecting text outside the title.
        title = null;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (title != null) {
        title.append(ch, start, length);
      }
    }

    private void putOrMerge(String key, String value) {
      // The cap counts every entry in the map, including http-code, media-type and link keys. The
      // check runs before adding, so the map can reach 1025 entries. Once it is over the cap,
      // merges into existing keys are refused too.
      if (metadata.size() > MAX_LENGTH) {
        warnings.add("Ignored additional metadata, reached max allowed keys");
        return;
      }
      if (key.length() > MAX_LENGTH) {
        warnings.add("Ignored metadata key (too long)");
        return;
      }
      String val = value;
      if (value.length() > MAX_LENGTH) {
        val = value.substring(0, MAX_LENGTH);
        warnings.add("Value for '" + key + "' was truncated.");
      }
      metadata.merge(key, val, (a, b) -> {
        // The +1 accounts for the comma. For example, 1000 + 30 + 1 = 1031 > 1024, so the joined
        // value is cut to 1024 characters. The warning is added only once per key.
        if (a.length() + b.length() + 1 > MAX_LENGTH) {
          String warning = "Value for '" + key + "' was truncated.";
          if (!warnings.contains(warning)) {
            warnings.add(warning);
          }
          return (a + "," + b).substring(0, MAX_LENGTH); // Cut trailing elements, again
        } else {
          return a + "," + b;
        }
      });
    }

    private static boolean acceptMeta(@Nullable String name) {
      // Ignore any of the metadata below
      if (name == null) return false;
      // Names are compared ignoring case, but the csrf- and msapplication- prefix checks below are
      // case-sensitive.
      if ("google-site-verification".equalsIgnoreCase(name)) return false;
      if ("baidu-site-verification".equalsIgnoreCase(name)) return false;
      if ("msvalidate.01".equalsIgnoreCase(name)) return false;
      if ("p:domain_verify".equalsIgnoreCase(name)) return false;
      if ("viewport".equalsIgnoreCase(name)) return false;
      if ("referrer".equalsIgnoreCase(name)) return false;
      if ("robots".equalsIgnoreCase(name)) return false;
      // discarding CSRF-related meta tags
      if (name.startsWith("csrf-")) return false;
      // Microsoft meta tags
      if (name.startsWith("msapplication-")) return false;
      return true;
    }

    private static boolean acceptLink(String rel) {
      return "apple-touch-icon".equalsIgnoreCase(rel) ||
          "icon".equalsIgnoreCase(rel) ||
          "shortcut icon".equalsIgnoreCase(rel) ||
          "fluid-icon".equalsIgnoreCase(rel) ||
          "shortlink".equalsIgnoreCase(rel) ||
          "canonical".equalsIgnoreCase(rel) ||
          "license".equalsIgnoreCase(rel);
    }

    private static String fixHref(final String href, final String url) {
      if (href.startsWith("http://") || href.startsWith("https://")) {
        return href;
      } else if (href.startsWith("//")) {
        // protocol-relative
        String scheme = url.substring(0, url.indexOf(':') + 1);
        return scheme + href;
      } else {
        // relative
        return URI.create(url).resolve(href).toString();
      }
    }
  }

  /**
   * Remove everything after the ';' from the content type.
   *
   * @param contentType the content type.
   *
   * @return media type used to describe content
   */
  private static @Nullable String toMediaType(@Nullable String contentType) {
    // For example, "text/html; charset=UTF-8" becomes "text/html". Spaces before ';' are kept.
    if (contentType != null && contentType.indexOf(';') != -1) {
      return contentType.substring(0, contentType.indexOf(';'));
    }
    return contentType;
  }

  /**
   * Simply extract the character set from the content type.
   *
   * @param contentType the character set used to encode the content.
   *
   * @return the encoding.
   */
  private static String toCharset(@Nullable String contentType) {
    if (contentType != null) {
      // This accepts a token or a quoted value. For example, charset="UTF-8" gives UTF-8.
      Pattern pattern = Pattern.compile("charset=(([^()<>@,;:\"/\\[\\]?.=\\s]+)|(\"[^()<>@,;:\"/\\[\\]?.=\\s]+\"))", Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(contentType);
      if (matcher.find()) {
        return matcher.group(1).replace("\"", "");
      }
    }
    // This default is used when the content type is missing or names no charset.
    return "utf-8";
  }

}
