package com.obvavik.developer;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.ResourceCompressor;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.group.GroupErrorID;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.Nullable;

/**
 * Handler that distributes any resources within the web application.
 *
 * <p>This can either serve existing resources (eg. files in the context being read) or
 * resources created by the developer that have not been included in the published context.
 */
final class GetResourceHandler {

  /**
   * The buffer size to use when writing the response to the client.
   */
  private static final int WRITE_BUFFER = 2048;

  /**
   * Default constructor.
   *
   * @param webapp The web application.
   */
  GetResourceHandler(File webapp) {
    // All locations are resolved under this folder, except publish session files.
    this.webapp = webapp;
  }

  /**
   * Converts HTTP request to a file and sends it back to the client as HTTP response.
   * @param req     HTTP request.
   * @param res     HTTP response.
   * @param content If <code>false</code> only headers are set.
   */
  void handle(HttpServletRequest req, HttpServletResponse res, boolean content) {

    // make wrapper that has convenience methods for set parameters
    WebRequest wr = new WebRequest(req, res);
    // Called before any parameter is read so that values decode as UTF-8.
    wr.ensureUtf8Request();
    long start = System.currentTimeMillis();

    // ======================================================================================
    // 1. Retrieve request parameters

    // Does this request return the content?
    boolean includeContent = content;

    // Identify the resource
    File file;

    // Whether the file is served from the publish session state folder
    boolean isPublishSessionFile = false;

    // The access log level depends on the parameters: project manager with a group, administrator
    // without one, and member for publish session files.
    String groupNameOrId = req.getParameter("group");
    String location = wr.getParameter("location");
    File base = this.webapp;
    AccessEvent.Permission accessPermission = groupNameOrId != null ? AccessEvent.Permission.PROJECT_MANAGER : AccessEvent.Permission.ADMINISTRATOR;
    if (location == null) {
      // check if this is a file from the static directory
      String servlet = req.getServletPath();
      // With no location parameter, "/publish/session" requests are served from
      // "WEB-INF/state/publish/session" under the web application, using the path info as the
      // location. Such files skip the template and permission checks below.
      if ("/publish/session".equals(servlet)) {
        base = new File(base, "/WEB-INF/state" + servlet);
        location = req.getPathInfo();
        isPublishSessionFile = true;
        accessPermission = AccessEvent.Permission.MEMBER;
      } else {
        // Asked for again with the required flag. Any error the wrapper records makes the hasError
        // check below return.
        location = wr.getParameter("location", true);
      }
    }

    // Check request parameters are valid
    if (wr.hasError()) return;
    // Parent segments are refused with either separator before the location is resolved against a
    // folder.
    if (location != null && (location.contains("../") || location.contains("..\\"))) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "location is invalid");
      WebUtilities.logAccess(req, 400, "resource", start, accessPermission);
      return;
    }

    // Look if this resource is part of known template files
    Kit template = isPublishSessionFile? null : KitFactory.forLocation(location);
    // the resource must be found in a pack/skeleton folder
    if (!isPublishSessionFile && template == null) {
      // Apart from publish session files, only locations inside a known template can be served.
      wr.sendError(HttpServletResponse.SC_FORBIDDEN, "location is invalid");
      WebUtilities.logAccess(req, 403, "resource", start, accessPermission);
      return;
    }

    // ======================================================================================
    // 2. Check permissions
    if (!isPublishSessionFile) {

      boolean allowed = false;

      // verify permissions
      Database db = wr.getDatabase();
      // The wrapper has already sent the error, and no transaction exists yet to abort.
      if (db == null) return; // Error already sent.
      Transaction tr = null;
      try {
        tr = new Transaction(db);
        tr.begin();

        // first check if we have project namager or admin
        Permissions perm = new Permissions();

        // Without a group, develop permission grants viewing across all projects. With a group,
        // only that project counts, or the group's template project if the group is not a project.
        Collection<Group> projects;
        if (groupNameOrId == null) {
          if (PermissionManager.check(req, res, db, perm, new DevelopCheck())) {
            projects = DatabaseQuery.getAllProjects(db);
          } else {
            // Every early exit aborts the transaction. The finally block always closes the
            // database.
            tr.abort();
            return;
          }
        } else {
          // check the group/workgroup id
          Group group = GroupRule.getGroup(db, groupNameOrId);
          if (group == null) {
            WebRequest.sendError(req, res, 400, GroupErrorID.INVALID_GROUP_PARAMETER);
            tr.abort();
            return;
          }
          projects = Collections.singletonList(GroupRule.isProject(group)? group : GroupRule.getTemplateProject(db, group));
          if (!PermissionManager.check(req, res, db, perm, new ConfigureProjectCheck(group)))  {
            tr.abort();
            return;
          }
        }
        // Viewing is allowed only when the location belongs to one of the collected projects.
        allowed = DevUtils.allowViewing(location, projects);
        tr.commit();

      } catch (StartTransactionException ex) {
        // The transaction never began, so there is nothing to abort.
        wr.sendError(ex);
        WebUtilities.logAccess(req, res.getStatus(), "resource", start, accessPermission);
        return;
      } catch (Exception ex) {
        // Here allowed is still false.
        tr.abort();
        wr.sendError(ex);
        WebUtilities.logAccess(req, res.getStatus(), "resource", start, accessPermission);
        // fall through - db is closed in finally
      } finally {
        db.close();
      }

      if (!allowed) {
        wr.sendError(HttpServletResponse.SC_FORBIDDEN, "location is invalid");
        return;
      }
    }

    // ======================================================================================
    // 3. If all is fine, get the files
    // ensure the location exists
    try {
      // Resolved under the base folder, which is the web application or the publish session
      // folder.
      file = Files.descendantFile(base, location);
    } catch (IOException ex) {
      wr.sendError(ex);
      return;
    }
    if (!file.exists()) {
      wr.sendError(HttpServletResponse.SC_NOT_FOUND, "location is invalid");
      WebUtilities.logAccess(req, 404, "resource", start, accessPermission);
      return;
    }

    // guess the main media type for that file (using only the extension)
    String mediaType = Medias.getMediaType(file);
    // The media type is guessed from the extension only. An unknown type leaves the content type
    // unset.
    if (mediaType != null) {
      res.setContentType(mediaType);
    }

    // check for request for byte ranges
    if (req.getHeader("Range") != null) {
      // we do not support here (safer this way)
      res.setHeader("Accept-Ranges", "none");
    }

    // add the headers
    long contentLength = file.length();
    // An empty file gets headers only, even when content was requested.
    if (contentLength == 0L) {
      includeContent = false;
    }
    HttpHeaderUtils.setContentLength(res, contentLength);

    // ======================================================================================
    // 4. Set the response headers
    res.setDateHeader("Last-Modified", file.lastModified());
    // Clients must revalidate on every use, because developers may change the file at any time.
    res.setHeader("Cache-Control", "no-cache");

    // ======================================================================================
    // 5. Write content if necessary
    if (includeContent) {
      try {
        writeContent(req, res, file, mediaType);
      } catch (IOException ex) {
        wr.sendError(ex);
        // fall through to log access
      }
    }

    // Don't log if this has already been done by a proxy
    if (!(req.getAttribute("com.obvavik.layout") == Boolean.TRUE))
      WebUtilities.logAccess(req, wr.getStatus(), "resource", start, accessPermission);
  }

  /**
   * Writes the content of the file to the response.
   *
   * @param req       The request.
   * @param res       The response.
   * @param file      The required resource.
   * @param mediaType The Media type (worth providing it to avoid recalculating it if know from caller)
   *
   * @throws IOException if a problem occurs.
   */
  private void writeContent(HttpServletRequest req, HttpServletResponse res, File file, @Nullable String mediaType) throws IOException {
    // to download file
    if ("true".equals(req.getParameter("download"))){
      // A download is requested only by the exact value "true". The file name goes through the
      // header sanitiser before use.
      res.setHeader("Content-Disposition", HttpHeaderUtils.toSafeHeader("attachment; filename="+file.getName()));
    }
    // Text is always written as UTF-8, whatever charset the file on disk uses.
    res.setCharacterEncoding("utf-8");
    if (Medias.isText(mediaType)) {
      res.setBufferSize(WRITE_BUFFER);
    }
    // compress only according to media type
    if (HttpHeaderUtils.isCompressible(mediaType)) {
      // Set whenever the type can be compressed, even if this client does not accept gzip, so
      // caches keep the plain and gzip variants apart.
      res.setHeader("Vary", "Accept-Encoding");
      if (HttpHeaderUtils.acceptsGZipCompression(req)) {
        // prepare to compress the page content
        byte[] compressed = loadCompressed(file, mediaType);
        // The whole file is compressed in memory first. The compressed size replaces the
        // Content-Length set earlier from the file size.
        res.setIntHeader("Content-Length", compressed.length);
        res.setHeader("Content-Encoding", "gzip");
        try (ServletOutputStream out = res.getOutputStream()) {
          out.write(compressed);
          out.flush();
        }
        return;
      }
    }
    if (Medias.isText(mediaType)) {
      // The file is decoded with its detected charset and re-encoded by the UTF-8 writer. A null
      // buffer gives an empty body.
      CharBuffer c = CharsetDetector.decode(file);
      String text = Objects.toString(c, "");
      res.setIntHeader("Content-Length", text.getBytes(StandardCharsets.UTF_8).length);
      try (PrintWriter writer = res.getWriter()) {
        writer.print(text);
        writer.flush();
      }
    } else {
      try (ServletOutputStream out = res.getOutputStream()) {
        Files.copy(file, out);
        out.flush();
      }
    }
  }

  /**
   * Block compression operation.
   *
   * @param file      The resource.
   * @param mediaType The media type.
   *
   * @return The computed compressed data.
   *
   * @throws IOException if there is a problem reading the buffer to compress.
   */
  private byte[] loadCompressed(File file, @Nullable String mediaType) throws IOException {
    // Text is re-encoded as UTF-8 before compression, so it matches the charset of the
    // uncompressed path.
    if (Medias.isText(mediaType)) {
      CharBuffer c = CharsetDetector.decode(file);
      return ResourceCompressor.compress(Objects.toString(c, "").getBytes(StandardCharsets.UTF_8));
    } else {
      byte[] c = FileUtils.readFileToByteArray(file);
      return ResourceCompressor.compress(c);
    }
  }

  /**
   * The web application.
   */
  private final File webapp;
}
