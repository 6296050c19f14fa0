/*
 * Serves files from the web application folder for GET and HEAD, after checking that the location
 * belongs to a project template the caller may view. With a `group` parameter, the caller must be
 * able to configure that group and only its template project is considered. Without one, the
 * caller must be a system administrator and all projects are considered. Text files are re-encoded
 * to UTF-8, and compressible types are gzipped when the client accepts it.
 */
package com.obvavik.developer;

import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.ResourceCompressor;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * A servlet to serve resources (in particular text-based resources)
 *
 */
public final class ResourceServlet extends HttpServlet {

  /**
   * As per requirement for Serializable.
   */
  private static final long serialVersionUID = 4005269787730968910L;

  /**
   * Size for response buffer (= 2k).
   */
  private static final int WRITE_BUFFER = 2048;

  /**
   * The webapp folder.
   */
  private File webapp = null;

  @Override
  public void destroy() {
    // Drops the folder reference; it is reassigned only by `init`.
    this.webapp = null;
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    if (config != null) {
      ServletContext context = config.getServletContext();
      // The folder is the real path of the context root; with a null config it stays null.
      this.webapp = new File(context.getRealPath("/"));
    }
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // GET sends headers and body.
    this.getResource(request, response, true);
  }

  @Override
  public void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // HEAD runs the same checks and sets the same headers but never writes a body.
    this.getResource(request, response, false);
  }

  private void getResource(HttpServletRequest req, HttpServletResponse res, boolean content) throws IOException, ServletException {
    // Check for missing character encoding
    if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");
    WebRequest wr = new WebRequest(req, res);

    // Parameters
    String location = wr.getParameter("location", true);
    // The location is required; when `getParameter` flags an error, the method stops here.
    if (wr.hasError()) return;

    // Check whether we are trying to go up
    if (location.contains("..")) {
      // Bad request
      res.sendError(400, location);
      return;
    }

    // Retrieve the kit
    Kit kit = KitFactory.forLocation(location);
    // A location that matches no kit is refused with 403 before any database work.
    if (kit == null) {
      res.sendError(403, location);
      return;
    }

    // Whether the file can be viewed
    boolean allowed = false;

    // Prepare for database connection, etc.
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = null;
    try {
      tr = new Transaction(db);
      tr.begin();
      Permissions perm = CustomFactory.getPermissions();
      Collection<Group> projects;

      // A `group` parameter narrows the check to that group's template project and requires
      // project configuration rights; otherwise administrator rights are required and every
      // project is considered.
      if (req.getParameter("group") != null) {
        Group group = GroupRule.getGroup(db, req.getParameter("group"));
        projects = Collections.singletonList(GroupRule.getTemplateProject(db, group));
        if (!PermissionManager.check(req, res, db, perm,
            new ConfigureProjectCheck(group))) {
          // A failed check aborts the transaction and returns; the `finally` still closes the
          // database.
          tr.abort();
          return;
        }
      } else {
        if (!PermissionManager.check(req, res, db, perm,
            new AdminSystemCheck())) {
          tr.abort();
          return;
        }
        projects = DatabaseQuery.getAllProjects(db);
      }
      // Check that the file is from a project template
      allowed = DevUtils.allowViewing(location, projects);
      tr.commit();

    } catch (StartTransactionException ex) {
      WebRequest.sendError(req, res, ex, getServletConfig());
      return;
    } catch (Exception ex) {
      tr.abort();
      throw new ServletException(ex);
    } finally {
      // Runs on every exit from the block, including the early returns after a failed permission
      // check.
      db.close();
      db = null;
    }

    if (!allowed) {
      res.sendError(403, location);
      return;
    }
    // The file is resolved only after permission is confirmed, so a forbidden location gets 403
    // whether or not it exists.
    File file = new File(this.webapp, location);
    if (!file.exists()) {
      res.sendError(404, location);
      return;
    }

    // Determine media type
    String media = Medias.getMediaType(file);
    // set header if we can
    if (media != null) res.setContentType(media);

    // Range requests are answered with `Accept-Ranges: none`, and the full body is sent.
    if (req.getHeader("Range") != null) res.setHeader("Accept-Ranges", "none");

    long contentLength = file.length();

    // Don't send any content for zero length file
    if (contentLength == 0L) content = false;

    // This length matches the file on disk; the gzip and text branches replace it with the size of
    // the bytes they actually send.
    HttpHeaderUtils.setContentLength(res, contentLength);

    res.setDateHeader("Last-Modified", file.lastModified());

    // Send the content
    if (content) {
      if ("true".equals(wr.getParameter("download"))) {
        res.setHeader("Content-Disposition", "attachment; filename="+file.getName());
      }
      res.setCharacterEncoding("utf-8");
      res.setBufferSize(WRITE_BUFFER);
      ServletOutputStream out = res.getOutputStream();
      boolean isCompressed = false;
      // compression
      if (HttpHeaderUtils.isCompressible(media)) {
        // `Vary` is set for every compressible type, even when this client does not accept gzip,
        // because the body depends on that header.
        res.setHeader("Vary", "Accept-Encoding");
        if (HttpHeaderUtils.acceptsGZipCompression(req)) {
          byte[] compressed = null;
          if (Medias.isText(media)) {
            // Text is decoded with its detected charset and re-encoded as UTF-8 before
            // compression, to match the charset declared above.
            CharBuffer c = CharsetDetector.decode(file);
            compressed = ResourceCompressor.compress(c.toString().getBytes(StandardCharsets.UTF_8));
          } else {
            byte[] c = FileUtils.readFileToByteArray(file);
            compressed = ResourceCompressor.compress(c);
          }
          // The compressed size replaces the earlier length, so the header matches the gzip bytes
          // written.
          res.setIntHeader("Content-Length", compressed.length);
          res.setHeader("Content-Encoding", "gzip");
          out.write(compressed);
          isCompressed = true;
        }
      }
      // no compression? do it the normal way
      if (!isCompressed) {
        if (Medias.isText(media)) {
          CharBuffer c = CharsetDetector.decode(file);
          // Re-encoded as UTF-8 to match the charset set above, and the length replaced to match.
          byte[] b = c.toString().getBytes(StandardCharsets.UTF_8);
          res.setIntHeader("Content-Length", b.length);
          out.write(b);
        } else {
          // Binary files are streamed through a buffer rather than read whole, and the stream is
          // closed even if copying fails.
          InputStream in = null;
          try {
            in = new BufferedInputStream(FileUtils.openInputStream(file));
            IOUtils.copy(in, out);
          } finally {
            IOUtils.closeQuietly(in);
          }
        }
      }
      out.flush();
      out.close();
    }
  }

}
