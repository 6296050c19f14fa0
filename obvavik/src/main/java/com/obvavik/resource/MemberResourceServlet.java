package com.obvavik.resource;

import com.obvavik.base.FoundationException;
import com.obvavik.base.WebSettings;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Resource;
import com.obvavik.common.io.ResourceCompressor;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.utils.MemberTempFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to any resource currently attached to a member.
 */
public final class MemberResourceServlet extends HttpServlet {

  private static final long serialVersionUID = 20160416L;

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MemberResourceServlet.class);

  /**
   * Size of the buffer for reading.
   */
  private static final int READ_BUFFER = 2 * 1024;

  /**
   * Size of the buffer for writing.
   */
  private static final int WRITE_BUFFER = 2 * 1024;

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    serveResource(request, response, true);
  }

  /**
   * Same as <code>doGet</code> but only sends the HTTP headers.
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

  // Private helpers
  // ---------------------------------------------------------------------------------------------

  /**
   * Serves a resource to the given response. If the resource is not found, it sends an error back
   * to the client.
   *
   * @param response The response to use
   * @param content  Whether to include the actual content of the resource or just the HTTP headers
   *
   * @throws ServletException
   */
  private void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content) throws IOException, ServletException {

    // Get the path to the resource to serve
    String relativePath = request.getParameter("path");
    // When no "path" parameter is given the path info is used, so the path must start with a slash
    // followed by the group name, for example "/mygroup/sub/file.txt".
    if (relativePath == null) {
      relativePath = request.getPathInfo();
    }

    if (relativePath == null)
      throw new ServletException("Path is missing (format is /[group]/[path])");

    // Reject paths containing '..'
    if (relativePath.contains("..")) {
      throw new ServletException("Cannot load a resource containing '..' in the path");
    }

    // Find the group to which the temporary file is attached
    int secondSlash = relativePath.indexOf('/', 1);
    // The search starts at index 1 to skip the leading slash; a path with no second slash has no
    // group segment and is rejected.
    if (secondSlash == -1)
      throw new ServletException("Group is missing from the path (format is /[group]/[path])");
    // For "/mygroup/sub/file.txt" the second slash is at index 8, so the group is "mygroup" and
    // the remaining path is "sub/file.txt".
    String group = relativePath.substring(1, secondSlash);
    // Continue the path
    relativePath = relativePath.substring(1 + secondSlash);

    // A null database means no connection is available, and the method returns without writing
    // anything further.
    Database db = WebRequest.getDatabase(response);
    if (db == null) return;

    Transaction tr = new Transaction(db);
    // Get resource from database
    File resource;
    String resourcePath;
    try {
      tr.begin();
      // Check the credentials and permissions
      Permissions   perm  = CustomFactory.getPermissions();
      // Only serve the resource if the user can view the group
      Group         gp    = GroupRule.getGroup(db, group);
      // If the member cannot view the group, the permission check is expected to have answered the
      // request already, so the transaction is aborted and nothing more is written.
      if (!PermissionManager.check(request, response, db, perm, new ViewGroupCheck(gp))) {
        tr.abort();
        return;
      }
      Member mem = DatabaseQuery.getMemberById(db, perm.getMemberId());
      // The file is resolved under the member's temporary folder for this group, so members only
      // reach files inside their own folder for that group.
      resource = new File(MemberTempFiles.getTempFolder(mem, gp), relativePath);
      // This path is only used for logging and for the trailing separator check below.
      resourcePath = Files.path(new File(Settings.getDocumentPath()), resource);
      tr.commit();
    } catch (StartTransactionException ex) {
      // A transaction that failed to start has nothing to abort, so the error is sent straight to
      // the client.
      WebRequest.sendError(request, response, ex, getServletConfig());
      return;
    } catch (FoundationException | DatabaseException ex) {
      tr.abort();
      throw new ServletException(ex);
    } finally {
      // The database is closed on every path out of the block, including a permission refusal,
      // before any file I/O starts.
      db.close();
      db = null;
    }

    // Check that the resource exists
    if (resource == null
        || !resource.exists()) {
      // The null check is defensive; every path that reaches this line has assigned the resource.
      response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
      LOGGER.debug("Resource not found: {}", resourcePath);
      return;
    }
    // Check for illegal ending
    if (resourcePath.endsWith("/")
        || resourcePath.endsWith("\\")) {
      // A path ending with a separator names a folder rather than a file, so it is treated as not
      // found.
      response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
      LOGGER.debug("Illegal path ending: {}", resourcePath);
      return;
    }

    // Get the mime type
    String contentType = getMimeType(resource.getName());

    // The entity info feeds the conditional header check and the ETag; its weak ETag is built from
    // the length and last modified time.
    ResourceInfo info = new ResourceInfo();
    info.setContentLength(resource.length());
    info.setLastModified(resource.lastModified());
    info.setName(resource.getName());
    info.setMimeType(contentType);

    // Temporary member files are deleted once served, so caches must revalidate instead of reusing
    // a stored copy.
    response.setHeader("Cache-Control", "no-cache");

    // Check against headers
    if (!HttpHeaderUtils.checkIfHeaders(request, response, info)) return;

    // Range requests are not supported
    long contentLength = -1;
    // Range requests are answered with the whole body, and this header tells the client that
    // ranges are not supported.
    if (request.getHeader("Range") != null) {
      response.setHeader("Accept-Ranges", "none");
    }
    contentLength = info.getContentLength();
    boolean includeContent = content;

    // check for 0 length resources (don't read at all)
    if (contentLength == 0L) {
      // An empty file is answered with headers only, so no output stream or writer is opened.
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
    if (resource != null && contentLength >= 0) {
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
      Resource resourceObj = new Resource(resource);
      // Gzip is only tried on the byte stream; content sent through the writer is never
      // compressed.
      if (ostream != null) {
        // check if we should gzip (unless disabled by the request)
        boolean gzip = WebSettings.get("gzip", true) && !"false".equals(request.getParameter("gzip"));

        // Check whether we can GZip the response
        if (gzip && HttpHeaderUtils.isCompressible(contentType)) {
          // Set Vary
          response.setHeader("Vary", "Accept-Encoding");
          // Get the client Accepted-Encoding
          if (HttpHeaderUtils.acceptsGZipCompression(request) && resourceObj.getContent() != null) {
            // Create a new instance of the resource (so the content can be set)
            resourceObj = new Resource(resource);
            // Set the content on that resource
            resourceObj.setContent(resourceObj.getContent());
            // Headers are only replaced when compression succeeds; otherwise the uncompressed
            // content and the original Content-Length are sent.
            boolean ok = ResourceCompressor.compress(resourceObj);
            if (ok) {
              // Set the content length and content headers
              response.setIntHeader("Content-Length", resourceObj.getContent().length);
              response.setHeader("Content-Encoding", "gzip");
              // The ETag of the compressed body is derived from the plain one, so the two
              // encodings are not mistaken for each other.
              response.setHeader("ETag", HttpHeaderUtils.getETagForGZip(info.getETag()));
            }
          }
        }
        // Last, copy the data out
        copy(resourceObj, ostream);
      }
      // or copy data from the reader
      else {
        copy(resourceObj, writer);
      }
    }

    // Delete the temporary resource once its content has been served
    if (content && !resource.delete()) {
      // The file is only deleted on GET or POST; a HEAD request leaves it in place so a later GET
      // can still fetch it.
      LOGGER.warn("Failed to delete member resource {}, it should be deleted when the JVM exits", resource.getAbsolutePath());
      resource.deleteOnExit();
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
    // A byte array already in memory is written in one call; otherwise the content is streamed
    // through a buffer.
    if (resource == null)
      throw new IllegalArgumentException("Cannot copy content of null resource");

    // Check if the resource has a content buffer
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
   * Copies through a writer by decoding the stream as UTF-8, whatever the file's real encoding;
   * the reader is closed before any copy error is rethrown.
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
    // Copies until end of stream and returns the first IOException instead of throwing it, so the
    // caller can close its input first.
    IOException exception = null;
    byte[] buffer = new byte[READ_BUFFER];
    int len = buffer.length;

    try {
      while (true) {
        len = istream.read(buffer);
        if (len == -1) return exception;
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
        if (len == -1) return exception;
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
    // A name with no dot is looked up as "html"; for "a.tar.gz" only "gz" is used.
    int i = name.lastIndexOf('.');
    String extension = i >= 0 ? name.substring(i + 1) : "html";
    return Settings.get("mime", extension);
  }

}
