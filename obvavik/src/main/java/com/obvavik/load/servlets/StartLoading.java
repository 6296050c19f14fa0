/*
 * Starts a background loading job that brings loading-zone content into a group's destination
 * folder, over a deprecated HTTP entry point. Both handlers first call handlePermissions. It
 * resolves the group and destination URL, checks edit rights and packs what the job needs into
 * RequestDetails in a short transaction, then closes the database. doPost builds the job from an
 * XML request body, either as a preview or as a full load, and doGet builds a default load. The
 * job is started through the ProcessManager singleton, and its XML status is written back with a
 * 202 status and a deprecation Warning header.
 */
package com.obvavik.load.servlets;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.WebRequest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.load.LoadingThread;
import com.obvavik.load.LoadingThreadFactory;
import com.obvavik.load.LoadingZone;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

/**
 * Starts loading a zip file
 *
 */
@Deprecated
  public final class StartLoading extends HttpServlet {

  /**
   * As per requirement for serializable classes.
   */
  private static final long serialVersionUID = -726798687746734618L;

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

	// The default is set before parameters are read; afterwards the container would ignore it.
	if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // check params
    WebRequest wreq = new WebRequest(req, res);
    // This only checks that the parameter is present; handlePermissions reads it again from the
    // raw request.
    String group = wreq.getParameter("group", true);
    if (group == null) return;

    // A null result means a response was already sent or no database was available, so nothing
    // else is done.
    RequestDetails details = handlePermissions(req, res);
    if (details == null) return;

    // Create loading thread
    InputStream in = req.getInputStream();
    ProcessThread thread;
    try {
      // Preview mode builds a thread with no destination, owner directory or removal flag; only
      // the full load receives those values from RequestDetails.
      if ("preview".equals(req.getParameter("mode"))) {
        thread = LoadingThreadFactory.createPreviewFromXMLRequest(in, details.username, details.group, req.getSession().getId(), details.customs);
      } else {
        LoadingThread lthread = LoadingThreadFactory.createFromXMLRequest(in, details.username, details.contributor, details.group, req.getSession().getId(), details.customs);
        // The zone is flagged for removal only when the request names an uploadid.
        lthread.setRemoveLoadingZone(req.getParameter("uploadid") != null);
        lthread.setGroupowner(details.groupowner);
        lthread.setDestination(details.url);
        thread = lthread;
      }
    } catch (SAXException ex) {
      // Only XML parse errors from the factory become a 400; other exceptions propagate to the
      // container.
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid XML request: "+ex.getLocalizedMessage());
      return;
    }

    // Start thread and return pending status
    ProcessManager manager = ProcessManager.getInstance();
    // The thread runs outside the request; the client receives only its XML status and must poll
    // elsewhere for progress.
    manager.start(thread);
    res.getWriter().write(thread.toXML());

    // tell user call is deprecated
    res.setStatus(HttpServletResponse.SC_ACCEPTED);
    // 299 is the HTTP code for a persistent miscellaneous warning, here used to mark the call as
    // deprecated.
    res.setHeader("Warning", "299 - \"Deprecated API\" \"5.9500\"");
  }


  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

	if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    // check params
    WebRequest wreq = new WebRequest(req, res);
    String group = wreq.getParameter("group", true);
    if (group == null) return;
    
    // Check permissions
    RequestDetails details = handlePermissions(req, res);
    if (details == null) return;

    // Unlike the POST path, this builds the thread without a request body or session id.
    LoadingThread thread = LoadingThreadFactory.createDefault(details.username, details.contributor, details.group, details.customs);
    thread.setRemoveLoadingZone(req.getParameter("uploadid") != null);
    thread.setGroupowner(details.groupowner);
    thread.setDestination(details.url);

    // Start thread and return pending status
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);
    res.getWriter().write(thread.toXML());

    // tell user call is deprecated
    res.setStatus(HttpServletResponse.SC_ACCEPTED);
    res.setHeader("Warning", "299 - \"Deprecated API\" \"5.9500\"");
  }

  /**
   * Checks the request parameter.
   *
   * @param req  The HTTP request object.
   * @param res  The HTTP response object.
   *
   * @return The request parameters.
   *
   * @throws IOException      Should an error occur while writing the servlet response.
   * @throws ServletException Should an error occur while checking the permissions.
   */
  private RequestDetails handlePermissions(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {

    // check permissions
    String group = req.getParameter("group");
    // The url is optional; when absent, the group's default URI is used as described below.
    String url = req.getParameter("url");
    Database db = WebRequest.getDatabase(res);
    if (db == null) return null;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Permissions perm = CustomFactory.getPermissions();
      // A group value starting with a digit is taken as a numeric id, so "42" loads group 42,
      // while "docs" is looked up by name. A value such as "4docs" fails in parseLong and reaches
      // the generic Exception clause as a ServletException.
      Group thegroup = Character.isDigit(group.charAt(0))?
               DatabaseQuery.getGroupById(db, Long.valueOf(Long.parseLong(group))) :
               DatabaseQuery.getGroupByName(db, group);
      if (thegroup == null) {
        res.sendError(HttpServletResponse.SC_NOT_FOUND, "Group not found with parameter "+group);
        tr.abort();
        return null;
      }
      
      // Without "url", the group's default URI path is used, with "folder" appended when
      // non-empty. If the group has no default URI, the request is rejected. A given url loses all trailing
      // slashes, so "a/b//" becomes "a/b".
      if (url == null) {
    	// Use first group url
	    GroupURI guri = GroupURIRule.getDefaultGroupURI(thegroup);
	    if (guri != null) {
	      // The folder parameter is appended after a single slash, exactly as given and without
	      // trimming.
	      url = GroupURIs.truncatePath(GroupURIRule.getURIString(guri));
          // Add folder if specified
          String folder = req.getParameter("folder");
          if (folder != null && !folder.isEmpty()) {
        	  url = url +'/'+folder;
          }
	    }
      } else {
    	// Remove trailing slash(es)
  	    while (url.endsWith("/")) url = url.substring(0, url.length()-1);
      }
      if (url == null) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "No destination url given and group has no default URI");
        tr.abort();
        return null;
      }
      // Convert using rule
      URL theurl = null;
      String useurl = null;
      try {
        // Decoding turns '+' into a space and throws IllegalArgumentException on a broken %
        // sequence. That exception and a MalformedURLException from computeURL both produce a 400
        // that quotes the undecoded url.
        useurl = URLDecoder.decode(url, "utf-8");
        theurl = URIRule.computeURL(useurl, db);
      } catch (MalformedURLException | IllegalArgumentException ex) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid destination url: "+url+ " ("+ex.getMessage()+")");
        tr.abort();
        return null;
      }
      // Permission is checked against the decoded path string, not against the URL computed by the
      // rule.
      if (!PermissionManager.check(req, res, db, perm, new EditURICheck(thegroup, useurl))) {
        tr.abort();
        return null;
      }

      // Collect request details
      Member mem = DatabaseQuery.getMemberById(db, perm.getMemberId());
      // Everything the thread needs is copied out here, because the database is closed in the
      // finally block before the thread starts.
      RequestDetails details = new RequestDetails();
      details.url = theurl;
      details.username = mem.getUsername();
      details.contributor = perm.getAddEditXLinks();
      // A detached copy is stored so the group stays usable after the persistence manager is
      // closed.
      details.group = db.getPersistenceManager().detachCopy(thegroup);
      details.groupowner = thegroup.getOwnerDirectory();
      String uploadid = req.getParameter("uploadid");
      // The upload id is passed as given and may be null when the parameter is absent.
      details.customs = new LoadingZone(thegroup.getName(), thegroup.getOwnerDirectory(), mem.getId(), uploadid);
      tr.commit();
      return details;
    } catch (StartTransactionException ex) {
      // When the transaction cannot begin, the error is reported through WebRequest and nothing is
      // aborted.
      WebRequest.sendError(req, res, ex, getServletConfig());
      return null;
    } catch (Exception ex) {
      tr.abort();
      throw new ServletException(ex);
    } finally {
      // Runs on every exit once the database is open, including the early returns above.
      db.close();
      db = null;
    }
  }

  /**
   * Data transfer object for request details.
   */
  private static final class RequestDetails {
    /**
     * Filled only by handlePermissions and read by both handlers to configure the loading thread.
     */
    String username;
    /**
     * Taken from the permission's add/edit xlinks flag and passed to the thread factory.
     */
    boolean contributor;
    String groupowner;
    Group group;
    URL url;
    /**
     * The loading zone of the member and upload id that the thread loads from.
     */
    LoadingZone customs;
  }

}
