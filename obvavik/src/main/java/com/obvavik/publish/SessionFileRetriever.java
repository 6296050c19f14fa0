/*
 * Proxies a file under the "session/" path from the publisher server back to the client for a GET
 * request. The request path is validated first, then an authentication check runs inside a short
 * database transaction that is closed before any network work starts. The publisher URL is built
 * from global settings, the file is fetched over HTTP, and its bytes are streamed unchanged into
 * the servlet response. A 404 from the publisher is passed through as 404, and any other non-200
 * status becomes an XML error document.
 */
package com.obvavik.publish;

import com.obvavik.base.FoundationException;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Safely retrieves a file from the session.
 *
 * <p>Reponds to GET requests
 */
public final class SessionFileRetriever extends HttpServlet {

  private static final long serialVersionUID = 8306946270968114664L;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // The encoding must be set before any parameter is read, so that the path parameter is decoded
    // as UTF-8.
    if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");

    // initialise web request
    WebRequest wreq = new WebRequest(req, res);
    // get file name
    String path = wreq.getParameter("path");
    // The "path" parameter takes precedence over the PathInfo. A leading slash is then removed so
    // both forms compare the same way, for example "/session/a.pdf" becomes "session/a.pdf".
    if (path == null) path = req.getPathInfo();
    if (path != null && path.startsWith("/")) path = path.substring(1);
    if (path == null) {
      wreq.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request PathInfo or parameter path required");
      return;
    }
    // Wrapping the path in slashes lets a ".." segment at the start or end match too, for example
    // "session/.." becomes "/session/../", which contains "/../" and is rejected.
    if (!path.startsWith("session/") || ("/" + path + "/").contains("/../")) {
      wreq.sendError(HttpServletResponse.SC_BAD_REQUEST, "Request PathInfo or parameter path must start with session/");
      return;
    }

    // check permissions
    Database db = wreq.getDatabase();
    // Without a database the permission check cannot run, so the request ends here.
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Permissions perm = CustomFactory.getPermissions();
      // When the check fails, the transaction is aborted and nothing more is written from this
      // method.
      if (!PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck())) {
        tr.abort();
        return;
      }
      tr.commit();
    } catch (StartTransactionException ex) {
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not start transaction: " + ex.getMessage());
      return;
    } catch (FoundationException | DatabaseException ex) {
      tr.abort();
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: " + ex.getMessage());
      return;
    } finally {
      // The database is closed on every outcome of the check, including the early returns, before
      // the publisher is contacted.
      db.close();
      db = null;
    }

    // build the URL of the file on the publisher
    String publishFilepath = GlobalSettings.get("publishEngineUrl");
    // Without a "publishEngineUrl" setting, the URL is built from the web site address and the API
    // port, falling back to the web site port. Otherwise a trailing "PublishEngine" is removed to
    // leave the base URL.
    if (publishFilepath == null)
      publishFilepath = "http://" + TemplateConstants.get("webSiteAddress") + ":" + GlobalSettings.get("apiPort", TemplateConstants.get("webSitePort")) + "/ps-publisher";
    else
      publishFilepath = publishFilepath.replaceAll("PublishEngine$", "");
    // The encoded slashes are restored so path segments stay separate, and plus signs become %20.
    // For example, an encoded "session%2Fa+b.pdf" becomes "session/a%20b.pdf".
    publishFilepath = publishFilepath + "/" + URLCoder.encode(path.replaceAll("^/", "")).replaceAll("%2F", "/").replaceAll("\\+", "%20");

    URL url = new URL(publishFilepath);
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    conn.setDoOutput(true);
    conn.connect();
    // Reading the response code sends the request and waits for the publisher's status line.
    int status = conn.getResponseCode();
    if (status == HttpServletResponse.SC_NOT_FOUND) {
      conn.disconnect();
      res.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid file path " + path + " for URL " + publishFilepath);
      return;
    }
    // Other failures are written as an XML body with status "error", not as an HTTP error code.
    if (status != HttpServletResponse.SC_OK) {
      res.setContentType("text/xml;charset=utf-8");
      XMLWriter xml = new XMLWriterImpl(res.getWriter());
      xml.openElement("root", true);
      xml.element("status", "error");
      xml.element("title", "Failed to connect to publisher server");
      xml.element("message", "Connecting to the URL " + publishFilepath + " failed: " + conn.getResponseMessage());
      xml.closeElement();
      conn.disconnect();
      return;
    }

    // set response data
    res.setContentType(conn.getContentType());
    res.setContentLength(conn.getContentLength());

    // send file to response
    InputStream in = conn.getInputStream();
    OutputStream out = res.getOutputStream();
    // Both streams are closed even when the copy fails part way.
    try {
      IOUtils.copy(in, out);
    } finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
    }
  }

}
