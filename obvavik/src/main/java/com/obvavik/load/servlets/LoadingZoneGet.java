/*
 * Serves one file from a group's loading zone as a download. doGet reads the group and path
 * parameters and opens a database. Inside one transaction it checks that the group exists and that
 * the caller may edit it. It then builds the loading zone for the current member and upload id and
 * resolves the path to a file. serveFile answers conditional requests and streams the bytes. The
 * transaction commits only after the file is written, and the database is closed in the finally
 * block.
 */
package com.obvavik.load.servlets;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.load.LoadingZone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Get an uploaded file from the loading zone for preview.
 */
@PublicAPI(layout = PublicAPI.Support.SUPPORTED, ant = PublicAPI.Support.EXPERIMENTAL)
public final class LoadingZoneGet extends HttpServlet {

  /**
   * As per requirement for serializable classes.
   */
  private static final long serialVersionUID = 4396961890691991734L;

  /**
   * The default buffer for read and write operations.
   */
  private final static int BUFFER_SIZE = 2048;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		// The default must be set before any parameter is read, because the servlet container
		// decodes parameters only once.
		if (req.getCharacterEncoding() == null) {
	    	req.setCharacterEncoding("UTF-8");
	    }

	  // Check request parameters
	  WebRequest wreq = new WebRequest(req, res);
	  // Both parameters are required; on a null the method ends at once without writing anything
	  // more here.
	  String group = wreq.getParameter("group", true);
	  if (group == null) return;

	  String path = wreq.getParameter("path", true);
	  if (path == null) return;

	  // Check permissions
	  Database db = WebRequest.getDatabase(res);
	  // When no database is available the request ends without opening a transaction, so the
	  // finally block below never runs against a null.
	  if (db == null) return;

	  Transaction tr = new Transaction(db);
	  try {
	    // A failure to begin is caught by the StartTransactionException clause, which reports it
	    // and does not abort.
	    tr.begin();
	    Permissions perm = CustomFactory.getPermissions();
	    Group thegroup = GroupRule.getGroup(db, group);
	    if (thegroup == null) {
	      res.sendError(HttpServletResponse.SC_NOT_FOUND, "Group not found with parameter "+group);
	      tr.abort();
	      return;
	    }
	    // The response is handed to PermissionManager.check, so a refusal here only aborts the
	    // transaction and returns.
	    if (!PermissionManager.check(req, res, db, perm, new EditURICheck(thegroup))) {
	      tr.abort();
	      return;
	    }

	    // Get loading zone folder
	    Member member = DatabaseQuery.getMemberById(db, perm.getMemberId());
	    // The zone is keyed by group name, owner directory and member id. Its upload id comes from
	    // the uploadid or xlinkid parameters through LoadingZone.getUploadID.
	    LoadingZone zone = new LoadingZone(
	        thegroup.getName(), thegroup.getOwnerDirectory(), member.getId(),
	        LoadingZone.getUploadID(
	            req.getParameter("uploadid"),
	            req.getParameter("xlinkid"), db, member));
	    File toget = zone.existingFile(path).getFile();
      // Both tests are needed: a path naming a directory exists but is not a file, and it also
      // gets the 404.
      if (!toget.exists() || !toget.isFile()) {
	      res.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found with path "+path);
	      tr.abort();
	      return;
	    }
	    serveFile(toget, req, res);
	    // The commit follows serveFile, so the transaction stays open while the bytes are sent.
	    tr.commit();
	  } catch (StartTransactionException ex) {
	    WebRequest.sendError(req, res, ex, getServletConfig());
	    return;
	  } catch (Exception ex) {
	    // Any other failure, including an IOException while streaming, aborts the transaction and
	    // is rethrown wrapped in a ServletException.
	    tr.abort();
	    throw new ServletException(ex);
	  } finally {
	    db.close();
	    db = null;
	  }
  }

  /**
   * Serve a file as an attachment.
   *
   * @param file    The file to serve
   * @param req     The original servlet request
   * @param res     The servlet response to write to
   *
   * @throws IOException            If there was an error getting or writing the file from disk
   */
  private void serveFile(File file, HttpServletRequest req, HttpServletResponse res) throws IOException {

    // getDateHeader returns -1 when the header is absent, and lastModified returns 0 when the time
    // is unknown; either value skips the 304 path.
    long modified_since = req.getDateHeader("If-Modified-Since");
    long last_modified  = file.lastModified();

    // HTTP dates carry whole seconds while lastModified has milliseconds, hence the 1000 ms slack.
    // For example, a file modified at 10:00:00.750 with a header of 10:00:00 gives last_modified =
    // header + 750 ≤ header + 1000, so the answer is 304.
    if (modified_since != -1 && last_modified != 0 && last_modified <= modified_since + 1000) {
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED); // maybe should also set Cache control
      return;
    }

    // The type is looked up in the "mime" settings using the second element returned by
    // URIRule.getFilename. Unknown entries fall back to application/octet-stream.
    res.setContentType(
            Settings.get("mime",
                    URIRule.getFilename(file.getName())[1],
                    "application/octet-stream"));

    if (last_modified != 0) res.setDateHeader("Last-Modified", last_modified);

    // Set the attachment as the file name
    res.setHeader("Content-Disposition","attachment; filename=\""+file.getName()+"\"");

    // Open streams
    InputStream ins = new FileInputStream(file);
    // The length is taken from available() on the freshly opened stream, before any read.
    res.setContentLength(ins.available());
    ServletOutputStream outs = res.getOutputStream();
    try {
      byte[] buff = new byte[BUFFER_SIZE];
      int i;
      // Copies in chunks of up to BUFFER_SIZE bytes until read returns -1; a zero-length read
      // writes nothing. Only the input stream is closed here; the output stream is left to the
      // container.
      do {
        i = ins.read(buff, 0, BUFFER_SIZE);
        if (i > 0) outs.write(buff, 0, i);
      } while (i != -1);
    } finally {
      ins.close();
    }
  }
}
