/*
 * Streams the file behind a stored URI record, which is chosen by its numeric database id in the
 * uri parameter. Inside a database transaction it looks up the record, checks view permission and
 * builds the download name. It then either writes an external link's text or obtains a fetcher for
 * the content. After the database is closed, the fetcher retrieves the document and its bytes are
 * copied to the response: as an attachment, or with their own content type when preview is true.
 * Missing records and failed fetches render a site template page instead.
 */
package com.obvavik;

import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet downloads a file.
 * <p/>
 * It takes the database id of the uri to download.
 * <p/>
 * Arguments: uri - the uri id; preview - "true" to send the file with its own content type.
 */
@Deprecated
public final class Download extends HttpServlet {

  private static final long serialVersionUID = -5687377755147408546L;
  /**
   * Each read moves at most this many bytes to the response.
   */
  private static final int BUFFER_SIZE = 2048;

  private static final Logger LOGGER = LoggerFactory.getLogger(Download.class);

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    // default the character encoding unless running on servlet API 2.2
    if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
      // Must run before the first getParameter call to affect decoding; an encoding already sent
      // by the client is kept.
      if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");
    }

    // get uri id
    Long uri_id;
    try {
      // A missing uri parameter gives parseLong a null, which also throws NumberFormatException,
      // so absent and non-numeric ids both end in the error page.
      uri_id = Long.parseLong(req.getParameter("uri"));
    } catch (NumberFormatException ex) {
      WebRequest.sendError(req, res, ex, this.getServletConfig());
      return;
    }
    boolean preview = "true".equalsIgnoreCase(req.getParameter("preview"));
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    URIFetcher uri_fetch = null;
    String download_filename = null;

    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      URI uri = DatabaseQuery.getURIById(db, uri_id);
      if (uri == null) {
        res.setContentType("text/html");
        try {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "URI Not Found");
          tmpl.addObject("status", "not-found");
          tmpl.addObject("message", "URI id "+uri_id+" could not be found on this web server");
          tmpl.resolve();
        } finally {
          // Aborts even if rendering the not-found page throws; the lookup made no changes worth
          // keeping.
          tr.abort();
        }
        return;
      }

      // check view permission
      Permissions perm = CustomFactory.getPermissions();
      // On a failed check the request ends here with only a rollback; the check was handed res to
      // answer it.
      if (!PermissionManager.check(req, res, db, perm, new ViewURICheck(uri))) {
        tr.abort();
        return;
      }

      // attempt to get file name
      String[] filename = URIRule.getFilename(uri);
      // Joins the two parts from getFilename, for example "report" and ".pdf" give "report.pdf";
      // the result is later quoted in the Content-Disposition header.
      download_filename = filename[0]+filename[1];

      // if external links only then send the text representation of it back to them
      if (URIs.isExternal(uri)) {
        res.setContentType("text/url");
        OutputStream outs = res.getOutputStream();
        // External links return only their URI text, encoded as US-ASCII, and no file is fetched.
        outs.write(URIs.getURIString(uri).getBytes(StandardCharsets.US_ASCII));
        tr.commit();
        return;
      }

      // open the file for reading
      uri_fetch = URIRule.getURIFetcher(req, res, uri);
      // The fetcher is only created here; reading happens after the finally block closes the
      // database, so the transfer does not hold the connection.
      tr.commit();

    } catch (StartTransactionException ex) {
      WebRequest.sendError(req, res, ex, this.getServletConfig());
      return;
    } catch (Exception ex) {
      tr.abort();
      WebRequest.sendError(req, res, ex, this.getServletConfig());
      return;
    } finally {
      db.close();
      db = null;
    }

    try {
      uri_fetch.getDocument();
      if (uri_fetch.getStatus() != URIFetcherStatus.SUCCESS) {
        // RESPONSE_RETURNED is treated as already answered and nothing more is written. Any other
        // failure is logged and shown as a template page, with status 404 set only for NOT_FOUND.
        if (uri_fetch.getStatus() != URIFetcherStatus.RESPONSE_RETURNED) {
          LOGGER.warn("URIFetcher Status: {} Message: {}", uri_fetch.getStatus(), uri_fetch.getStatusMessage());
          if (uri_fetch.getStatus() == URIFetcherStatus.NOT_FOUND) res.setStatus(HttpServletResponse.SC_NOT_FOUND);
          res.setContentType("text/html");
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "Resource Not Available");
          tmpl.addObject("status", "not-found");
          tmpl.addObject("message", uri_fetch.getStatusMessage());
          tmpl.resolve();
        }
      } else {
        // Preview serves the fetched content type inline; otherwise a generic binary type plus an
        // attachment header makes the browser save the file.
        if (preview) {
          res.setContentType(uri_fetch.getContentType());
        } else {
          res.setContentType("application/octet-stream");
          res.setHeader("Content-Disposition", "attachment; filename=\""+download_filename+"\"");
        }
        InputStream ins = uri_fetch.getContent();
        ServletOutputStream outs = res.getOutputStream();
        try {
          // send buffers of bytes
          byte[] buff = new byte[BUFFER_SIZE];
          int i;
          boolean reading = true;
          // read may return 0 and returns -1 at end of stream, so only positive counts are written
          // and the loop stops on -1.
          while (reading) {
            i = ins.read(buff, 0, BUFFER_SIZE);
            if (i > 0) outs.write(buff, 0, i);
            if (i == -1)
              reading = false;
          }
        } finally {
          ins.close();
        }
      }
    } catch (Exception ex) {
      // Blanks the attachment header so the error page is not offered as a file download.
      res.setHeader("Content-Disposition", "");
      WebRequest.sendError(req, res, ex, this.getServletConfig());

    } finally {
      try {
        // Runs on every path after the transaction phase, including a failed transfer. A close
        // failure is reported through the same error page, and uri_fetch is nulled either way.
        if (uri_fetch != null) uri_fetch.close();
        uri_fetch = null;
      } catch (Exception ex) {
        res.setHeader("Content-Disposition", "");
        WebRequest.sendError(req, res, ex, this.getServletConfig());
        uri_fetch = null;
      }
    }

  } // doGet

  @Override
  public String getServletInfo() {
    return "Downloads a file for editing.";
  }

}
