package com.obvavik.upload.servlets;

import com.obvavik.base.FoundationException;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.load.IncomingFile;
import com.obvavik.load.IncomingFileXMLPrinter;
import com.obvavik.load.LoadingThread;
import com.obvavik.load.LoadingThreadFactory;
import com.obvavik.load.LoadingZone;
import com.obvavik.load.servlets.LoadingZoneUpload;
import com.obvavik.load.servlets.UploadException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet to upload files to a loading zone, optionally performing autoloading.
 * 
 * <p>The default implementation exposes a {@link #doPost(HttpServletRequest, HttpServletResponse)}
 * method for multipart or raw content POST requests and a
 * {@link #doPut(HttpServletRequest, HttpServletResponse)} method for raw content uploads.
 */
@Deprecated
public final class UploadServlet extends HttpServlet {

  private static final long serialVersionUID = -6517647547309137220L;

  /** The X-Group-Name HTTP header field. */
  private static final String GROUP_HEADER = "X-Group-Name";

  /** The X-File-Name HTTP header field. */
  private static final String FILENAME_HEADER = "X-File-Name";

  /** The group parameter. */
  private static final String GROUP_PARAMETER = "group";

  /** The folder parameter. */
  @Deprecated
  private static final String FOLDER_PARAMETER = "folder";

  /** The URL parameter. */
  private static final String URL_PARAMETER = "url";

  /** The overwrite parameter. */
  private static final String OVERWRITE_PARAMETER = "overwrite";

  /** The overwrite properties parameter. */
  private static final String OVERWRITE_PROPERTIES_PARAMETER = "overwrite-properties";

  /** The uploadid parameter. */
  private static final String UPLOADID_PARAMETER = "uploadid";

  /** The xlinkid parameter. */
  private static final String XLINKID_PARAMETER = "xlinkid";

  /** The autoload parameter. */
  private static final String AUTOLOAD_PARAMETER = "autoload";

  /** The filename parameter. */
  private static final String FILENAME_PARAMETER = "filename";

  /** Root folder, no sub-folder is used for the file. */
  private static final String ROOT_FOLDER = "/";

  /** Useful constants. */
  private static final String TRUE = "true";

  /**
   * Logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UploadServlet.class);

  /**
   * Puts the raw data of the request in a loading zone, optionally autoloading it.
   *
   * <dl>
   * <dt>as raw data</dt>
   * <dd>Example:<pre>PUT /uploadservlet?uploadid=myuploadid&amp;group=mygroup HTTP/1.1
   *Accept: application/json
   *Content-Type: application/octet-stream
   *X-File-Name: mycontent.xml
   *X-CSRF-Token: Fetch
   *Content-Length: 66
   *Host: myserver:8080
   *Connection: keep-alive&nbsp;
   *
   *&lt;data featured-images=""&gt;
   *   My content
   *&lt;/data&gt;</pre></dd>
   * </dl>
   */
  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

    // Set default characted encoding
    if (req.getCharacterEncoding() == null) {
      // The encoding has to be set before any parameter is read, or the container decodes the
      // query and form values with its own default.
      req.setCharacterEncoding("UTF-8");
    }

    // Create database object
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    Transaction tr = new Transaction(db);

    try {
      // Every path below ends in the finally block, which closes the database even after an early
      // return.
      tr.begin();

      // see if preconditions satisfied
      boolean ok = LoadingZoneUpload.checkPutPreconditions(req, res);
      if (!ok) return;

      // Get parameters
      String xlinkid = req.getParameter(XLINKID_PARAMETER);
      String uploadid_param = req.getParameter(UPLOADID_PARAMETER);
      String groupname = req.getParameter(GROUP_PARAMETER);

      // Create permissions and get the current group
      Permissions perm = CustomFactory.getPermissions();
      Group gp = DatabaseQuery.getGroupByName(db, groupname);

      // Determine whether we want to autoload
      boolean autoload = TRUE.equals(req.getParameter(AUTOLOAD_PARAMETER));

      URL destination = null;
      if (autoload) {
        // The destination is resolved before the permission check so that the check can cover the
        // target URI and not just the group. When it returns null, the error response has already
        // been sent.
        destination = computeDestination(LoadingZoneUpload.getParameters(req), gp, db, res);
        if (destination == null) return;
      }

      // Check permissions
      if (!PermissionManager.check(req, res, db, perm,
          uploadid_param == null && xlinkid != null ? new ViewMembersCheck(gp)
              : destination != null ? new EditURICheck(gp, destination.toString())
                  : new EditURICheck(gp))) {
        tr.abort();
        return;
      }

      Member mem = DatabaseQuery.getMemberById(db, perm.getMemberId());

      // Get associated UID
      String uploadid = LoadingZone.getUploadID(uploadid_param, xlinkid, db, mem);
      
      // generate UID if we are autoloading and none was found
      if (autoload && uploadid == null) {
        // Autoloading needs a zone keyed by an upload ID, so a fresh one is generated when none is
        // supplied or found.
        uploadid = LoadingZoneUpload.generateUploadID();
      }

      // Determine filename
      String filename = req.getHeader(FILENAME_HEADER);
      if (filename == null) {
        filename = req.getParameter(FILENAME_PARAMETER);
      }

      // Can't add PSML documents in comment mode => prevent early
      if (xlinkid != null && filename != null && filename.toLowerCase().endsWith(".psml")) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "PSML documents are not allowed");
        tr.abort();
        return;
      }

      // The loading zone we will use
      LoadingZone zone = new LoadingZone(groupname, gp.getOwnerDirectory(), mem.getId(),
          uploadid);

      // validate destination
      IncomingFile file = zone.newFile(filename);
      // The canonical path check rejects names such as "../x" that would resolve outside the zone
      // directory.
      if (!isInsideZone(zone, file)) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid file name");
        tr.abort();
        return;
      }
      // An existing file is replaced only when overwrite is exactly "true"; any other value
      // returns 409.
      if (file.exists() && !TRUE.equals(req.getParameter(OVERWRITE_PARAMETER))) {
        res.sendError(HttpServletResponse.SC_CONFLICT,
            "Destination file already exist and overwrite is set to false");
        tr.abort();
        return;
      }

      // In comment mode, reload the files already in the loading zone
      if (xlinkid != null)
        zone.loadExistingFiles();

      // Can't add too many files in comment mode => prevent early
      if (xlinkid != null && LoadingZoneUpload.tooManyFiles(zone)) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Maximum number of files has been reached");
        tr.abort();
        return;
      }

      LOGGER.debug("destination: {}", file);

      // grab input stream and save file
      InputStream in = req.getInputStream();
      try {
        file.save(in);
      } catch (IOException ex) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
            "Failed to write new file: " + ex.getMessage());
        tr.abort();
        return;
      } finally {
        // The request stream is closed whether or not saving succeeded.
        in.close();
      }

      // Autoloading never applies in comment mode, even when autoload=true.
      if (autoload && xlinkid == null) {
        file.inspect(zone);
        LoadingZoneUpload.updateZoneForAutoload(zone, LoadingZoneUpload.getParameters(req));

        // test destination
        if (destination == null) return;

        LoadingZoneUpload.RequestDetails details = new LoadingZoneUpload.RequestDetails(mem.getUsername(), mem.getId(),
            perm.getAddEditXLinks(), destination, gp.getId(), gp.getName(), gp.getOwnerDirectory(),
            TRUE.equals(req.getParameter(OVERWRITE_PARAMETER)),
            TRUE.equals(req.getParameter(OVERWRITE_PROPERTIES_PARAMETER)),
            zone);
        // The transaction is committed before the loading thread runs, so a loading failure does
        // not roll back this request's database work.
        tr.commit(); // Success!
        autoload(details, res);

      } else {
        // A metadata PSML file is not inspected itself. Instead, the flags are cleared on the file
        // it describes, if that file exists.
        if (file.isMetadataPSML()) {

          // find out if there is an associated file we need to reset the flags of
          File original = new File(zone.baseDirectory(), file.getPath().replaceAll(
              "(^meta\\-inf/)|(^META\\-INF/)|(\\.psml$)|(\\.PSML$)", ""));
          if (original.exists() && original.isFile()) {
            FileAttributes.clear(original);
          }
        } else {
          file.inspect(zone);
        }

        // The XML is written before the commit, so the response body already exists when the
        // commit runs.
        printXML(res, mem.getId(), uploadid, file);
        tr.commit(); // Success
      }

      // and done!

    } catch (StartTransactionException ex) {

      WebRequest.sendError(req, res, ex, this.getServletConfig());

    } catch (FoundationException | DatabaseException ex) {

      tr.abort();
      throw new ServletException(ex);

    } finally {
      db.close();
      db = null;
    }
  }

  /**
   * Uploads the file(s) to the specified loading zone.
   *
   * <p>The client might use different techniques to send the data:
   * <dl>
   * <dt>as multipart</dt>:
   * <dd>Example:<pre>POST /uploadservlet?uploadid=myuploadid&amp;group=mygroup HTTP/1.1
   *Accept: application/json
   *Content-Type: multipart/form-data; boundary=0ef100effffbd008
   *X-CSRF-Token: Fetch
   *Content-Length: 444
   *Host: myserver:8080
   *Connection: keep-alive&nbsp;
   *
   *--0ef100effffbd008
   *Content-Disposition: form-data; name="file" filename="mycontent.xml"
   *Content-Type: application/octet-stream
   *
   *&lt;data featured-images=""&gt;
   *   My content
   *&lt;/data&gt;
   *
   *--0ef100effffbd008--</pre></dd>
   * <dt>as raw data</dt>
   * <dd>
   * Example:<pre>POST /uploadservlet?uploadid=myuploadid HTTP/1.1
   *Accept: application/json
   *Content-Type: application/octet-stream
   *X-File-Name: mycontent.xml
   *X-CSRF-Token: Fetch
   *X-Group-Name: mygroup
   *Content-Length: 66
   *Host: myserver:8080
   *Connection: keep-alive&nbsp;
   *
   *&lt;data featured-images=""&gt;
   *   My content
   *&lt;/data&gt;</pre></dd>
   * </dl>
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,
      IOException {

    // Set default characted encoding
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // Create database object
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    Transaction tr = new Transaction(db);

    try {
      tr.begin();

      // Create standard permission object
      Permissions perm = CustomFactory.getPermissions();

      Group group = null;

      // Parameters are read through LoadingZoneUpload here, before multipart parsing. Multipart
      // form fields parsed later are added to this map.
      Map<String, String> params = LoadingZoneUpload.getParameters(req);
      boolean autoload = TRUE.equals(params.get(AUTOLOAD_PARAMETER));

      // Loading zone details
      String uploadID = null;
      List<IncomingFile> files;
      Long memID;
      LoadingZone zone;
      String xlinkid = req.getParameter(XLINKID_PARAMETER);
      String uploadidParam = req.getParameter(UPLOADID_PARAMETER);
      URL destination = null;

      Member mem = null;

      // Check what kind of request we are processing
      boolean isMultipart = ServletFileUpload.isMultipartContent(req);
      if (isMultipart) {

        // Create a factory for disk-based file items
        FileItemFactory factory = new DiskFileItemFactory();

        // Parse request
        List<FileItem> items;
        try {

          // Parsing consumes the request body, so values from the body are only available through
          // the items returned here.
          items = LoadingZoneUpload.parseRequest(factory, req);

        } catch (FileUploadBase.SizeLimitExceededException ex) {
          tr.abort();
          // 413 is Payload Too Large. The message reports the configured maxUploadSize.
          res.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Content length exceeds "
              + GlobalSettings.get("maxUploadSize"));
          return;
        }

        // Group
        String groupParam = req.getParameter(GROUP_PARAMETER);

        // scan the items
        for (FileItem item : items) {

          // group
          if (GROUP_PARAMETER.equals(item.getFieldName())) {
            groupParam = item.getString();
          }

          // autoload
          if (AUTOLOAD_PARAMETER.equals(item.getFieldName())) {
            autoload = TRUE.equals(item.getString());
          }

          // comment
          if (XLINKID_PARAMETER.equals(item.getFieldName())) {
            xlinkid = item.getString();
          }

          // uploadid
          if (UPLOADID_PARAMETER.equals(item.getFieldName())) {
            uploadidParam = item.getString();
          }

          // Only plain form fields go into params, so file parts never become parameters.
          if (item.isFormField()) {
            params.put(item.getFieldName(), item.getString());
          }

        }

        // find group object
        String groupname = LoadingZoneUpload.validateGroup(groupParam, db, res);
        if (groupname == null) {
          tr.abort();
          return;
        }
        group = DatabaseQuery.getGroupByName(db, groupname);

        if (autoload) {
          destination = computeDestination(params, group, db, res);
          if (destination == null) return;
        }

        // Check permissions
        if (!PermissionManager.check(req, res, db, perm,
            uploadidParam == null && xlinkid != null ? new ViewMembersCheck(group)
                : destination != null ? new EditURICheck(group, destination.toString())
                    : new EditURICheck(group))) {
          tr.abort();
          return;
        }
        
        // Member and UID
        mem = DatabaseQuery.getMemberById(db, perm.getMemberId());
        uploadID = LoadingZone.getUploadID(uploadidParam, xlinkid, db, mem);
        if (autoload && uploadID == null) {
          uploadID = LoadingZoneUpload.generateUploadID();
        }
        memID = mem.getId();
        zone = new LoadingZone(groupname, group.getOwnerDirectory(), memID, uploadID);

        try {
          // The overwrite flag and comment mode are passed on, so the same checks as for raw
          // uploads are expected to apply to each part.
          files = LoadingZoneUpload.createFromMultipart(zone, items, params,
              TRUE.equals(params.get(OVERWRITE_PARAMETER)), xlinkid != null);
        } catch (UploadException ex) {
          tr.abort();
          res.sendError(ex.httpCode(), ex.getMessage());
          return;
        }

      } else {
        // content
        // Determine filename
        if (req.getHeader(FILENAME_HEADER) == null
            && req.getParameter(FILENAME_PARAMETER) == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST,
              "The request must be Multipart, have a '" + FILENAME_HEADER + "' header or have a '"
                  + FILENAME_PARAMETER + "' parameter");
          return;
        }

        // Get group name by header first
        String groupParam = req.getHeader(GROUP_HEADER);

        // If missing, check parameter
        if (groupParam == null) {
          groupParam = req.getParameter(GROUP_PARAMETER);
        }

        // find group object
        String groupname = LoadingZoneUpload.validateGroup(groupParam, db, res);
        if (groupname == null) {
          tr.abort();
          return;
        }
        group = DatabaseQuery.getGroupByName(db, groupname);

        if (autoload) {
          destination = computeDestination(params, group, db, res);
          if (destination == null) return;
        }

        // Check permissions
        if (!PermissionManager.check(req, res, db, perm,
            uploadidParam == null && xlinkid != null ? new ViewMembersCheck(group)
                : destination != null ? new EditURICheck(
                group, destination.toString()) : new EditURICheck(group))) {
          tr.abort();
          return;
        }

        mem = DatabaseQuery.getMemberById(db, perm.getMemberId());
        memID = mem.getId();
        uploadID = LoadingZone.getUploadID(uploadidParam, xlinkid, db, mem);
        if (autoload && uploadID == null) {
          uploadID = LoadingZoneUpload.generateUploadID();
        }

        zone = new LoadingZone(groupname, group.getOwnerDirectory(), memID, uploadID);
        try {
          files = createFromRequestContent(zone, db, TRUE.equals(params.get(OVERWRITE_PARAMETER)),
              xlinkid != null, req, res);
        } catch (UploadException ex) {
          tr.abort();
          res.sendError(ex.httpCode(), ex.getMessage());
          return;
        }
      }

      // Without a destination, or in comment mode, the files stay in the zone and only their
      // details are returned.
      if (autoload && destination != null && xlinkid == null) {

        LoadingZoneUpload.updateZoneForAutoload(zone, params);

        LoadingZoneUpload.RequestDetails details = new LoadingZoneUpload.RequestDetails(mem.getUsername(), mem.getId(),
            perm.getAddEditXLinks(), destination, group.getId(), group.getName(),
            group.getOwnerDirectory(), TRUE.equals(params.get(OVERWRITE_PARAMETER)),
            TRUE.equals(params.get(OVERWRITE_PROPERTIES_PARAMETER)),
            zone);
        tr.commit(); // Success
        autoload(details, res);
      } else {

        if (!files.isEmpty()) { // what do do if nothing given?
          // When several files are uploaded, only the last one is reported. An empty list produces
          // no body at all.
          printXML(res, memID, uploadID, files.get(files.size() - 1));
        }
        tr.commit();

      }

    } catch (StartTransactionException ex) {

      WebRequest.sendError(req, res, ex, this.getServletConfig());

    } catch (FileUploadException ex) {

      tr.abort();
      throw new ServletException(ex);

    } catch (FoundationException | DatabaseException ex) {

      tr.abort();
      throw new ServletException(ex);

    } finally {
      db.close();
      db = null;
    }
  }

  // Private helpers methods
  // ----------------------------------------------

  /**
   * Prints results from upload of one file.
   *
   * @param res      The response to which to write the XML.
   * @param memberID The ID of the member uploading the file.
   * @param uploadID The upload ID of the loading zone (may be <code>null</code>).
   * @param incoming The uploaded file.
   *
   * @throws IOException If thrown while writing the XML.
   */
  private static void printXML(HttpServletResponse res, Long memberID, String uploadID,
      IncomingFile incoming) throws IOException {
    res.setContentType("text/xml");
    res.setCharacterEncoding("UTF-8");
    PrintWriter out = res.getWriter();
    try {
      // The XML is built completely in memory before anything is written to the response.
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);

      // create upload response
      xml.openElement("loadingzone", true);
      xml.attribute("member", String.valueOf(memberID));
      if (uploadID != null) {
        xml.attribute("uploadid", uploadID);
      }
      xml.attribute("max-workflow-notifications",
          GlobalSettings.get("maxWorkflowNotifications", 20));
      IncomingFileXMLPrinter.toXML(incoming, xml);
      xml.closeElement();

      // write to response
      xml.flush();
      out.print(xml.toString());
    } finally {
      out.close();
    }
  }

  /**
   * Determines the destination according to the parameters.
   *
   * @param params The parameters to be parsed.
   * @param group  The assigned group.
   * @param db     The database object to use for this transaction.
   * @param res    The response to send errors to.
   *
   * @return The resolved destination URL as a URL or <code>null</code> if not found.
   */
  private static URL computeDestination(Map<String, String> params, Group group, Database db,
      HttpServletResponse res)
      throws IOException, DatabaseException {
    // get params
    String url = params.get(URL_PARAMETER);

    // The url parameter wins over folder. The folder is only used when url is absent.
    if (url == null) {

      // test for folder parameter
      String folder = params.get(FOLDER_PARAMETER);

      if (folder != null) {
        GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
        if (guri != null) {
          // The folder is appended to the truncated path of the group's default URI; the folder
          // value itself is not checked. With no default URI, url stays null and a 400 is sent.
          url = GroupURIs.truncatePath(GroupURIRule.getURIString(guri)) + '/' + folder;
        }
      }

    } else {
      // remove trailing "/"
      while (url.endsWith("/")) {
        url = url.substring(0, url.length() - 1);
      }
    }

    // Verify destination
    if (url == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing destination (url parameter)");
      return null;
    }

    // compute destination
    try {
      // The URL is percent-decoded as UTF-8 before resolution, so "%20" and "+" both become a
      // space.
      return URIRule.computeURL(
          URLDecoder.decode(url, StandardCharsets.UTF_8.name()), db);
    } catch (MalformedURLException ex) {
      // The 400 is sent here, and null is returned so the caller stops without sending a second
      // response.
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid destination " + url);
    }

    return null;

  }

  /**
   * Updates file from request content.
   *
   * @param zone      The loading zone to upload to.
   * @param db        The database object.
   * @param overwrite Whether an existing file may be overwritten.
   * @param inComment Whether the file is uploaded in comment mode.
   * @param req       The request holding the content.
   * @param res       The response.
   *
   * @return list of uploaded files
   *
   * @throws UploadException If the file could not be uploaded.
   */
  private static List<IncomingFile> createFromRequestContent(LoadingZone zone, Database db, boolean overwrite, boolean inComment, HttpServletRequest req, HttpServletResponse res)
      throws UploadException {

    List<IncomingFile> files = new ArrayList<>();

    String filename = req.getHeader(FILENAME_HEADER);
    if (filename == null) {
      filename = req.getParameter(FILENAME_PARAMETER);
    }

    LOGGER.debug("found: {}", filename);

    // Find folder
    String folder = req.getParameter(FOLDER_PARAMETER);
    // An empty folder or "/" means the zone root. Otherwise "docs" with "a.xml" gives
    // "docs/a.xml".
    String location = "";
    if (folder != null && folder.length() > 0 && !ROOT_FOLDER.equals(folder)) {
      location = folder + '/';
    }

    // The zone check runs after the folder is prefixed, so a folder parameter containing ".." is
    // caught as well.
    IncomingFile file = zone.newFile(location + filename);
    if (!isInsideZone(zone, file)) {
      throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "Invalid file name");
    }
    if (file.exists() && !overwrite) {
      throw new UploadException(HttpServletResponse.SC_CONFLICT,
          "Destination file already exist and overwrite is set to false");
    }
    
    // Cannot upload PSML documents in comment mode
    if (inComment && "psml".equalsIgnoreCase(file.getExtension())) {
      throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "PSML documents are not allowed");
    }

    // In comment mode, reload the files already in the loading zone
    if (inComment)
      zone.loadExistingFiles();

    // Cannot upload too many files in comment mode
    if (inComment && LoadingZoneUpload.tooManyFiles(zone)) {
      throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "Maximum number of files has been reached");
    }

    LOGGER.debug("destination: {}", file);

    // Save the file
    try {
      InputStream in = req.getInputStream();
      try {
        file.save(in);
      } finally {
        in.close();
      }
    } catch (IOException ex) {
      throw new UploadException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Failed to save new file: " + ex.getMessage());
    }

    if (file.isMetadataPSML()) {

      // find out if there is an associated file we need to reset the flags of
      File original = new File(zone.baseDirectory(), file.getPath().replaceAll(
          "(^meta\\-inf/)|(^META\\-INF/)|(\\.psml$)|(\\.PSML$)", ""));
      if (original.exists() && original.isFile()) {
        FileAttributes.clear(original);
      }
    } else {
      file.inspect(zone);
    }

    files.add(file);
    return files;

  }

  private static boolean isInsideZone(LoadingZone zone, IncomingFile file) {
    try {
      // Resolving "." through getCanonicalFile puts the base in the same canonical form as the
      // target, including resolved symbolic links.
      File base = new File(zone.baseDirectory(), ".").getCanonicalFile();
      File target = new File(zone.baseDirectory(), file.getPath()).getCanonicalFile();
      // Path.startsWith compares whole name elements, so a sibling directory such as "zone2" does
      // not count as inside "zone".
      return target.toPath().startsWith(base.toPath());
    } catch (IOException ex) {
      // If a path cannot be resolved, the file is treated as outside the zone, and the request is
      // rejected.
      return false;
    }
  }

  /**
   * Runs the load on the request thread and writes an "autoload" XML report. Failures are
   * signalled by the HTTP status as well as in the XML.
   */
  private static void autoload(LoadingZoneUpload.RequestDetails details, HttpServletResponse res)
      throws IOException {
    // if we reach here, we are autoloading
    LoadingThread thread = LoadingThreadFactory.createDefault(details.username(), details.contributor(),
        details.groupid(), details.groupname(), details.zone());

    // The loading zone is deleted once loading has finished.
    thread.setRemoveLoadingZone(true);
    thread.setGroupowner(details.groupowner());
    thread.setDestination(details.url());
    thread.setOverwrite(details.overwrite() ? LoadingThread.OverwriteBehavior.OVERWRITE :
        LoadingThread.OverwriteBehavior.FAIL);
    thread.setOverwriteExistingProperties(details.overwriteProperties());
    // No manifest is created for autoloads.
    thread.setCreateManifest(false); // no manifest needed for autoloading

    // proceed with loading
    thread.run();

    // now let's print the results
    res.setContentType("application/xml");
    res.setCharacterEncoding("utf-8");

    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("autoload", true);
    // If writing the thread XML fails, an error element is added instead, and the autoload element
    // is still closed in the finally block.
    try {
      thread.toXML(xml);

      // get document creation
      if (!details.zone().getIncomingFiles().isEmpty()) {
        // Only the first incoming file's created URI is reported, even when the zone holds several
        // files.
        IncomingFile created = details.zone().getIncomingFiles().iterator().next();
        Long createdUriID = created.getUriID();
        // No loadingzone element is written when the first file produced no URI.
        if (createdUriID != null) {
          // create upload response
          xml.openElement("loadingzone", true);
          xml.attribute("member", String.valueOf(details.memberid()));
          if (details.zone().uploadID() != null) {
            xml.attribute("uploadid", details.zone().uploadID());
          }
          xml.attribute("max-workflow-notifications",
              GlobalSettings.get("maxWorkflowNotifications", 20));
          LoadingZoneUpload.printURIXML(createdUriID, xml);
          xml.closeElement();
        }
      }

    } catch (IOException ex) {
      xml.element("error", "Failed to write thread XML: " + XMLUtils.escapeText(ex.getMessage()));
    } finally {
      xml.closeElement();
    }

    // Set HTTP error status in case of failure as the client might not parse the returned XML if
    // not ok
    if (thread.getCurrentStatus().getStatus() != ProcessStage.Status.COMPLETED) {
      res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    }

    // Set Warning header
    res.setHeader("Warning", "299 - \"Deprecated API\" \"5.9500\"");

    res.getWriter().write(xml.toString());
  }

}
