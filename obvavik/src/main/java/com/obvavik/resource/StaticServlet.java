package com.obvavik.resource;

import com.obvavik.base.WebSettings;
import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.common.io.Resource;
import com.obvavik.common.io.ResourceCompressor;
import com.obvavik.common.properties.Settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows access to resources in the web application directory.
 *
 * @see com.obvavik.resource.ResourceManager
 *
 */
public final class StaticServlet extends HttpServlet {

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 4005269787730968910L;

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(StaticServlet.class);

  /**
   * Size of the buffer for reading.
   */
  private static final int READ_BUFFER = 2 * 1024;

  /**
   * Size of the buffer for writing.
   */
  private static final int WRITE_BUFFER = 2 * 1024;

  /**
   * One day in seconds.
   */
  private static final int AGE_DAY = 86400;

  /**
   * One month in seconds.
   */
  private static final int AGE_MONTH = AGE_DAY * 30;

  /**
   * File path encoder.
   */
  private static final URLEncoder URL_ENCODER = new URLEncoder();
  static {
    // These characters are left unencoded; keeping '/' means path separators stay intact.
    URL_ENCODER.addSafeCharacter('-');
    URL_ENCODER.addSafeCharacter('_');
    URL_ENCODER.addSafeCharacter('.');
    URL_ENCODER.addSafeCharacter('*');
    URL_ENCODER.addSafeCharacter('/');
  }

  /**
   * The manager that keeps track of any resource to load.
   */
  private ResourceManager resources = null;

  @Override
  public void destroy() {
    // After destroy the resource manager is gone, and any request still arriving would fail with a
    // null pointer.
    this.resources = null;
  }

  /**
   * Initialize this servlet.
   *
   * @param config The servlet configuration object.
   *
   * @throws ServletException If unable to initialize resource manager.
   * @throws UnavailableException if destination path does not exist.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    if (config != null) {
      ServletContext context = config.getServletContext();
      // Get the base path from the current servlet context
      File contextPath = new File(context.getRealPath("/"));
      if (!contextPath.exists())
        throw new UnavailableException("Cannot create resource manager for '" + contextPath + "': does not exist.");
      this.resources = new ResourceManager(contextPath);
    }
  }

  /**
   * Respond to a GET request for the content produced by this servlet
   *
   * @param request The servlet request we are processing
   * @param response The servlet response we are producing
   *
   * @exception IOException if an input/output error occurred
   * @exception ServletException if a servlet-specified error occurred
   */
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    serveResource(request, response, true);
  }

  /**
   * Respond to a HEAD request for the content produced by this servlet.
   *
   * @param request The servlet request we are processing
   * @param response The servlet response we are producing
   *
   * @exception IOException if an input/output error occurred
   * @exception ServletException if a servlet-specified error occurred
   */
  @Override
  public void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    serveResource(request, response, false);
  }

  /**
   * Same as <code>doGet</code>.
   */
  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doGet(request, response);
  }

  // Protected utilities

  /**
   * Evaluates the request string and returns the path made of the servlet path and the path info.
   *
   * @param request
   *
   * @return the relative resource path or <code>null</code> if it contains '..'
   */
  protected String getRelativePath(HttpServletRequest request) {
    // With no path info the text "null" is appended to the servlet path, and that name is simply
    // not found.
    String path = request.getServletPath() + request.getPathInfo();
    // only accept reasonable paths
    if (path.contains("..")) return null;
    return path;
  }

  /**
   * Replace the characters unsafe for URLs.
   *
   * @param path
   * @return String
   */
  protected String rewriteURL(String path) {
    return URL_ENCODER.encode(path);
  }

  // Private helpers
  // ---------------------------------------------------------------------------------------------

  /**
   * Serves a resource to the given response. If the resource is not found, it sends an error back
   * to the client.
   *
   * @param response The response to use
   * @param content Whether to include the actual content of the resource or just the HTTP headers
   *
   * @throws ServletException
   */
  private void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content) throws IOException, ServletException {
    // Get the path of the resource relative to the web application
    String path = getRelativePath(request);
    if (LOGGER.isDebugEnabled()) {
      if (content) {
        LOGGER.debug("Serving resource '{}' headers and data", path);
      } else {
        LOGGER.debug("Serving resource '{}' headers only", path);
      }
    }
    // Load the resource
    CacheEntry cacheEntry = this.resources.lookupCache(path);
    // A ".." path gives a null name, which the manager returns as a null entry, so it is answered
    // with not found.
    if (cacheEntry == null || !cacheEntry.exists() ) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
      LOGGER.debug("Resource not found: {}", cacheEntry);
      return;
    } else if (path.endsWith("/") || path.endsWith("\\")) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
      LOGGER.debug("Illegal path ending: {}", path);
      return;
    }

    // Get the mime type
    String contentType = cacheEntry.info.getMimeType();
    // The MIME type is resolved once and stored on the cached info, so later requests skip the
    // settings lookup.
    if (contentType == null) {
      contentType = getMimeType(cacheEntry.getName());
      cacheEntry.info.setMimeType(contentType);
    }

    // Expiry date.
    response.setDateHeader("Expires", getExpiryDate());
    response.setHeader("Cache-Control", getCacheControl(contentType));

    // Check against headers
    if (!HttpHeaderUtils.checkIfHeaders(request, response, cacheEntry.info)) return;

    // Range requests are not supported
    long contentLength = -1;
    // Range requests are answered with the whole body, and this header tells the client that
    // ranges are not supported.
    if (request.getHeader("Range") != null) {
      response.setHeader("Accept-Ranges", "none");
    }

    // ETag and Last-Modified come from the cached info, so they match what the conditional header
    // check used.
    response.setHeader("ETag", cacheEntry.info.getETag());
    response.setHeader("Last-Modified", cacheEntry.info.getLastModifiedHttp());
    contentLength = cacheEntry.info.getContentLength();
    boolean includeContent = content;

    // An empty file is answered with headers only, so no output stream or writer is opened.
    if (contentLength == 0) {
      includeContent = false;
    }

    // Get the appropriate output stream
    ServletOutputStream ostream = null;
    PrintWriter writer = null;
    if (includeContent) {
      // The output stream is preferred; if a writer was already taken for this response, only text
      // or XML content can fall back to the writer.
      try {
        ostream = response.getOutputStream();
      } catch (IllegalStateException e) {
        // if the content can be represented by text, use getWriter
        if (contentType == null
            || contentType.startsWith("text")
            || contentType.endsWith("xml")) {
          writer = response.getWriter();
        } else {
          throw e;
        }
      }
    }

    // Set the content-type header
    if (contentType != null) {
      response.setContentType(contentType);
    }

    // Set content length header
    if (cacheEntry.resource != null && contentLength >= 0) {
      HttpHeaderUtils.setContentLength(response, contentLength);
    }

    if (includeContent) {
      // The buffer size is only set on an unwrapped response; a wrapper may manage its own
      // buffering.
      if (!(response instanceof HttpServletResponseWrapper)) {
        try {
          response.setBufferSize(WRITE_BUFFER);
        } catch (IllegalStateException ex) {
          // If the response was already written to, it fails
          LOGGER.warn("Response already written to", ex);
        }
      }
      // Copy the data out of the input stream
      if (ostream != null) {
        // Gzip is only tried on the byte stream and only for content already in memory; streamed
        // files go out uncompressed.
        Resource resource = cacheEntry.resource;
        // check if we should gzip
        boolean gzip = WebSettings.get("gzip", true);
        // Check whether we can GZip the response
        if (gzip && HttpHeaderUtils.isCompressible(contentType)) {
          // Set Vary
          response.setHeader("Vary", "Accept-Encoding");
          // Get the client Accepted-Encoding
          if (HttpHeaderUtils.acceptsGZipCompression(request) && resource.getContent() != null) {
            // A copy is compressed so the cached entry keeps its plain content for clients that do
            // not accept gzip.
            resource = new Resource(cacheEntry.resource.getFile());
            resource.setContent(cacheEntry.resource.getContent());
            boolean ok = ResourceCompressor.compress(resource);
            // Headers are only replaced when compression succeeds; otherwise the uncompressed copy
            // and the original Content-Length are sent.
            if (ok) {
              response.setIntHeader("Content-Length", resource.getContent().length);
              response.setHeader("Content-Encoding", "gzip");
              response.setHeader("ETag", HttpHeaderUtils.getETagForGZip(cacheEntry.info.getETag()));
            }
          }
        }
        // Last, copy the data out
        copy(resource, ostream);
      }
      // or copy data from the reader
      else {
        // The writer path always streams from disk as UTF-8 text, even when the content is in
        // memory.
        copy(cacheEntry.resource, writer);
      }
    }
  }

  /**
   * Copy the content of the specified resource to the specified
   * output stream. If the content is streamed, the input stream is closed
   * before returning.
   *
   * @param ostream The output stream to write to
   * @throws IOException
   */
  protected void copy(Resource resource, ServletOutputStream ostream) throws IOException {
    if (resource == null)
      throw new IllegalArgumentException("Cannot copy content of null resource");

    // A byte array already in memory is written in one call; otherwise the content is streamed
    // through a buffer.
    byte[] buffer = resource.getContent();
    if (buffer != null) {
      ostream.write(buffer, 0, buffer.length);
      return;
    }

    InputStream resourceInputStream = resource.streamContent();
    InputStream istream = new BufferedInputStream(resourceInputStream, READ_BUFFER);

    // The copy returns an exception instead of throwing it, so the stream is closed before the
    // error is rethrown.
    IOException exception = copy(istream, ostream);

    // Clean up the input stream
    istream.close();
    // Rethrow any exception that has occurred
    if (exception != null)
      throw exception;
  }

  /**
   * Copies through a writer by decoding the stream as UTF-8; the reader is closed before any copy
   * error is rethrown.
   */
  protected void copy(Resource resource, PrintWriter writer) throws IOException {
    if (resource == null)
      throw new IllegalArgumentException("Cannot copy content of null resource");

    InputStream resourceInputStream = resource.streamContent();
    Reader reader = new InputStreamReader(resourceInputStream, StandardCharsets.UTF_8);

    IOException exception = copy(reader, writer);
    reader.close();

    // Rethrow any exception that has occurred
    if (exception != null)
      throw exception;
  }

  /**
   * Copy the contents of the specified input stream to the specified
   * output stream.
   *
   * @param istream The input stream to read from
   * @param ostream The output stream to write to
   *
   * @return the exception that occurred while copying, if any
   */
  protected IOException copy(InputStream istream, ServletOutputStream ostream) {
    // Copies until end of stream and returns the first IOException instead of throwing it.
    IOException exception = null;
    byte[] buffer = new byte[READ_BUFFER];
    int len = buffer.length;

    try {
      while (true) {
        len = istream.read(buffer);
        if (len == -1)
          break;
        ostream.write(buffer, 0, len);
      }
    } catch (IOException e) {
      exception = e;
      len = -1;
    }
    return exception;
  }

  /**
   * The char version of the copy above, with the same rule of returning the error instead of
   * throwing it.
   */
  private IOException copy(Reader reader, PrintWriter writer) {
    IOException exception = null;
    char[] buffer = new char[READ_BUFFER];
    int len = buffer.length;

    try {
      while (true) {
        len = reader.read(buffer);
        if (len == -1)
          break;
        writer.write(buffer, 0, len);
      }
    } catch (IOException e) {
      exception = e;
      len = -1;
    }

    return exception;
  }

  /**
   * Return the MIME type corresponding to a particular resource name.
   * <p>The file extension (or "html" if there is none) is looked up in
   * the 'mime' settings.
   *
   * @param name resource name
   */
  private static String getMimeType(String name) {
    // A name with no dot is looked up as "html"; only the text after the last dot is used.
    int i = name.lastIndexOf('.');
    String extension = i >= 0 ? name.substring(i + 1) : "html";
    return Settings.get("mime", extension);
  }

  private static long getExpiryDate() {
    Calendar calendar = Calendar.getInstance();
    // Rolling the year leaves the other fields unchanged, so the result is the same date and time
    // one year later.
    calendar.roll(Calendar.YEAR, 1);
    return calendar.getTimeInMillis();
  }

  private static String getCacheControl(String contentType) {
    // Images get 2592000 seconds (30 days), CSS and JavaScript 86400 (one day), and everything
    // else, including unknown types, 3600 (one hour).
    if (contentType == null)
      return "max-age=" + AGE_DAY / 24 + ", must-revalidate";
    else if (contentType.startsWith("image/"))
      return "max-age=" + AGE_MONTH + ", must-revalidate";
    else if (contentType.endsWith("/css") || contentType.endsWith("/javascript"))
      return "max-age=" + AGE_DAY + ", must-revalidate";
    else
      return "max-age=" + AGE_DAY / 24 + ", must-revalidate";
  }

}
