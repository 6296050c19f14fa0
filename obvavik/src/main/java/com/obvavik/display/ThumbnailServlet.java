package com.obvavik.display;

import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.ImageThumbnail;
import com.obvavik.base.util.PDFThumbnail;
import com.obvavik.base.util.Thumbnail;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.FileEntityInfo;
import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet that provides thumbnail images for the provided resource.
 *
 */
public final class ThumbnailServlet extends HttpServlet {

  /**
   * Logger for this servlet.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ThumbnailServlet.class);

  /**
   * As per requirement.
   */
  private static final long serialVersionUID = -6743554136164631004L;

  /**
   * By default thumbnail images have a preset size of about 200px.
   */
  public static final int DEFAULT_SIZE = 200;

  /**
   * Cache for 1 hour.
   */
  private static final int MAX_AGE = 3600;

  // Instance variables
  // ----------------------------------------------------------------------------------------------

  /**
   * The location for the thumbnails.
   */
  private File thumbnails = null;

  /**
   * An image shown when the resource is not an image or when an error occurs.
   */
  private File notAnImage = null;

  /**
   * The thumbnail size to use.
   */
  private int size = DEFAULT_SIZE;

  /**
   * The minimum size (in bytes) for generating thumbnails.
   * Any image smaller than that number of bytes will not use the thumbnail service but the original instead.
   */
  private int threshold = 0;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Initialise value for the size
    this.size = Integer.parseInt(config.getInitParameter("size"));
    // Both "size" and "threshold" init parameters must be present and numeric, otherwise parseInt
    // throws and init fails.
    this.threshold = Integer.parseInt(config.getInitParameter("threshold"));
    File webapp = new File(Settings.getContextPath());
    File thumbs = new File(webapp, "WEB-INF/cache/thumbnail");
    // When the cache folder cannot be used, thumbnails stays null and toThumbnailFile returns
    // null.
    if (thumbs.exists()) {
      this.thumbnails = thumbs;
    } else if (thumbs.mkdirs()) {
      this.thumbnails = thumbs;
    } else {
      LOGGER.warn("Thumbnail: caching disabled, {} does not exists or no write permission", thumbs);
    }
    this.notAnImage = new File(webapp, "weborganic/display/no-image.png");
  }

  @Override
  public void destroy() {
    super.destroy();
    this.thumbnails = null;
    this.notAnImage = null;
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Set the character encoding explicitly in Servlet 2.3
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // Parameters are decoded as UTF-8 only when the client sent no encoding and the servlet API
      // is not 2.2. This has to run before the first getParameter call to take effect.
      req.setCharacterEncoding("UTF-8");
    }

    // Check for errors in parameters
    String uriparam = req.getParameter("uri");
    if (uriparam == null || uriparam.isEmpty()) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "uri is required");
      return;
    }

    // Only the exact string "true" turns these flags on.
    boolean force   = "true".equals(req.getParameter("force"));
    boolean padding = "true".equals(req.getParameter("padding"));

    long uriId = -1;
    // All-digit values are URI ids. Long.valueOf can still overflow, for example on a 20-digit
    // value, and that is reported as a bad request. Any other value must be a path starting with
    // "/".
    if (Strings.isDigits(uriparam)) {
      try {
        uriId = Long.valueOf(uriparam);
      } catch (NumberFormatException ex) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "uri parameter must be a number or a valid path");
        return;
      }
    } else if (!uriparam.startsWith("/")) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "uri parameter must be a number or a valid path");
      return;
    }

    URIFetcher fetcher = null;

    // Check user permissions (needs a connected user)
    try (Database db = WebRequest.getDatabase(res)) {
      if (db == null) return;

      Transaction tr = new Transaction(db);

      try {
        tr.begin();

        URI uri = null;
        // An id that is not above zero, including the -1 kept for paths, leads to a lookup by
        // document scheme, port and path. The id found there is kept because it names the cache
        // file.
        if (uriId > 0)
          uri = DatabaseQuery.getURIById(db, uriId);
        else {
          uri = DatabaseQuery.getURIBySchemePortPath(db, Settings.getDocumentScheme(), Settings.getDocumentPort(), uriparam);
          if (uri != null)
            uriId = uri.getId();
        }

        // Document not found
        if (uri == null) {
          res.sendError(HttpServletResponse.SC_NOT_FOUND, "URI could not be found on this web server");
          tr.abort();
          return;
        }
        // check user permissions
        Permissions perm = CustomFactory.getPermissions();
        if (!PermissionManager.check(req, db, perm, new ViewURICheck(uri))) {
          res.sendError(HttpServletResponse.SC_FORBIDDEN);
          tr.abort();
          return;
        }

        // External URIs get no fetcher, so the no-image file is served for them.
        if (!URIs.isExternal(uri)) {
          fetcher = URIRule.getURIFetcher(req, res, uri);
        }
        tr.commit();

      } catch (StartTransactionException ex) {
        // begin failed here, so there is no transaction to abort.
        res.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
        return;
      } catch(DatabaseException ex) {
        tr.abort();
        res.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Query failed");
        return;
      } catch (FactoryException ex) {
        tr.abort();
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unexpected error");
        return;
      }
    }

    // Start with 'not an image'
    File thumbnail = this.notAnImage;
    boolean thumbnailGenerated = false;

    String mediatype = "application/octet-stream";

    if (fetcher != null) {
      try {
        // Generate thumbnail if document is an image or PDF.
        // TODO support other types
        fetcher.getDocument();
        mediatype = fetcher.getContentType();

        File original = fetcher.getFile();
        File maybeThumbnail = this.toThumbnailFile(uriId, mediatype, this.size, padding);

        // Check the timestamp of the thumbnail
        boolean thumbnailGeneratedAlready = maybeThumbnail != null && maybeThumbnail.exists() &&
            maybeThumbnail.lastModified() > fetcher.getLastModified();
        // A cached file is reused only when it is newer than the source and "force" is off. A
        // zero-length cached file marks an earlier failed generation, which gives 400 and the
        // no-image file.
        if (thumbnailGeneratedAlready && !force) {
          // Check there was not an error generating the thumbnail
          if (maybeThumbnail.length() > 0)
            thumbnail = maybeThumbnail;
          else
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);

        // Generate if needed thumbnail
        } else if (mediatype.startsWith("image") || (maybeThumbnail != null && mediatype.equals("application/pdf"))) {
          if (fetcher.getStatus() == URIFetcherStatus.SUCCESS) {
            try (InputStream ins = fetcher.getContent()){
              // Check the size
              long filesize = original.length();
              // The SVG is special because we can actually use it as we want
              if ("image/svg+xml".equals(mediatype) || (mediatype.startsWith("image") && (filesize < this.threshold || maybeThumbnail == null))) {
                thumbnail = original;
                  // Create PNG and JPG thumbnails
              } else {

                try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(maybeThumbnail))) {
                  Thumbnail o = mediatype.startsWith("image")? new ImageThumbnail() : new PDFThumbnail();
                  o.setHeight(this.size);
                  o.setWidth(this.size);
                  // Padding switches off proportion preservation for images only and has no effect
                  // on PDF thumbnails.
                  if (padding && o instanceof ImageThumbnail) {
                    ((ImageThumbnail)o).setPreserveProportions(false);
                  }
                  o.createThumbnail(ins, bout);
                  thumbnailGenerated = true;
                  // An empty thumbnail means the generation failed
                  if (maybeThumbnail.length() == 0) {
                    res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                  } else
                    thumbnail = maybeThumbnail;

                } catch (IOException ex) {
                  // Set the status to 400, bad request
                  res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                  // Removing the partial file means the next request generates it again instead of
                  // reusing it.
                  maybeThumbnail.delete();
                }
              }
            }
          } else if (fetcher.getStatus() == URIFetcherStatus.RESPONSE_RETURNED) {
            // The response was already sent by the fetcher
            return;
          } else {
            LOGGER.warn("URIFetcher Status: {} Message: {}", fetcher.getStatus(), fetcher.getStatusMessage());
            if (fetcher.getStatus() == URIFetcherStatus.NOT_FOUND) {
              res.sendError(HttpServletResponse.SC_NOT_FOUND, fetcher.getStatusMessage());
            } else {
              res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, fetcher.getStatusMessage());
            }
            return;
          }
        } // else not an image.  TODO sends file directly
      } catch (IOException | URIException ex) {
        throw new ServletException("Unexpected error while fetching document.", ex);
      } finally {
        // Closing here covers every exit, including the early returns above.
        fetcher.close();
      }

    }

    // Pick the content type of the response
    String mime;
    // A generated thumbnail is PNG when its cache name ends in ".png" (padding, GIF or PNG source)
    // and JPEG otherwise. The no-image file is PNG. In every other case the fetched media type is
    // used.
    if (thumbnailGenerated) {
      // we have generated a thumbnail
      mime = thumbnail.getName().endsWith(".png") ? "image/png" : "image/jpeg";
    } else if (thumbnail == this.notAnImage) {
      mime = "image/png";
    } else {
      mime = mediatype;
    }

    // Create the ETag and Last-Modified headers
    FileEntityInfo info = new FileEntityInfo(thumbnail, mime);

    // Set some headers
    res.setContentType(info.getMimeType());
    res.setDateHeader("Last-Modified", info.getLastModified());
    res.setDateHeader("Expires", expires());
    res.setHeader("Cache-Control", "max-age=" + MAX_AGE + ", must-revalidate");
    res.setHeader("ETag", info.getETag());

    // Check the conditional request headers
    if (!HttpHeaderUtils.checkIfHeaders(req, res, info)) return;

    // Set the content length
    HttpHeaderUtils.setContentLength(res, thumbnail.length());

    // Output the image
    writeImage(thumbnail, res);
  }

  /**
   * Returns the <code>File</code> to store the thumbnail as.
   *
   * @param size    The size of the thumbnail
   *
   * @return The file to store the thumbnail as.
   */
  private File toThumbnailFile(long uriid, String mediatype, int size, boolean usePadding) {

    // Check the cache folder exists
    if (this.thumbnails == null) return null;

    // The extension follows the source type: SVG stays SVG, padding, GIF and PNG give PNG, and
    // everything else gives JPEG.
    String extension = ".jpg";
    if ("image/svg+xml".equals(mediatype)) {
      extension = ".svg";
    } else if (usePadding || "image/gif".equals(mediatype) || "image/png".equals(mediatype)) {
      extension = ".png";
    }
    // Files are grouped 1000 per folder. Id 123456 gives folder "123" and file "456", which
    // becomes "456-300-padding.png" with size 300 and padding.
    final int groupBy = 1000;
    String dirname = Long.toString(uriid / groupBy);
    String filename = Long.toString(uriid % groupBy);

    if (size != DEFAULT_SIZE) {
      filename += "-" + size;
    }
    if (usePadding) {
      filename += "-padding";
    }

    File dir = new File(this.thumbnails, dirname);
    // The mkdirs result is ignored because a folder that already exists is fine.
    dir.mkdirs();
    return new File(dir, filename + extension);

  }

  /**
   * Writes the image to the servlet's output steam.
   *
   * @param thumbnail The image to write.
   * @param response  The servlet response.
   *
   * @throws IOException IO error while streaming the image.
   */
  private void writeImage(File thumbnail, HttpServletResponse response) throws IOException {
    OutputStream out = response.getOutputStream();
    // Stream the file to the client
    int bufferSize = 8192;
    boolean processing = true;
    try (FileInputStream ins = new FileInputStream(thumbnail)) {
      // While we still have some data to read
      byte[] buff = new byte[bufferSize];
      int i;
      while (processing) {
        // read returns -1 at end of file, and in that case nothing is written.
        i = ins.read(buff, 0, bufferSize);
        // Some bytes where read
        if (i > 0) {
          out.write(buff, 0, i);
        }
        // Stop after a partial read
        if (i != 8192) {
          processing = false;
        }
      }
    }
    out.flush();
  }

  /**
   * Returns the expiry time, one year from now, in milliseconds.
   */
  private long expires() {
    return Instant.now().plus(365, ChronoUnit.DAYS).toEpochMilli();
  }

}
