package com.obvavik.load.servlets;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.MD5;
import com.obvavik.common.util.Strings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.load.IncomingFile;
import com.obvavik.load.IncomingFileXMLPrinter;
import com.obvavik.load.LoadingThread;
import com.obvavik.load.LoadingThreadFactory;
import com.obvavik.load.LoadingZone;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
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
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to upload new files into a LoadingZone.
 */
@PublicAPI(layout=PublicAPI.Support.SUPPORTED, ant=PublicAPI.Support.EXPERIMENTAL)
public final class LoadingZoneUpload extends HttpServlet {

  /**
   * As per specifications.
   */
  private static final long serialVersionUID = -6517647547309137220L;

  private static final String FILENAME_HEADER = "X-File-Name";

  private static final String GROUP_PARAMETER = "group";

  private static final String FOLDER_PARAMETER = "folder";

  private static final String URL_PARAMETER = "url";

  private static final String MEMBER_PARAMETER = StandardParameters.member.name();

  private static final String OVERWRITE_PARAMETER = "overwrite";

  private static final String OVERWRITE_PROPERTIES_PARAMETER = "overwrite-properties";

  private static final String UPLOADID_PARAMETER = "uploadid";

  private static final String XLINKID_PARAMETER = "xlinkid";

  private static final String TITLE_PARAMETER = "title";

  private static final String DOCID_PARAMETER = "docid";

  private static final String LABELS_PARAMETER = "labels";

  private static final String DESCRIPTION_PARAMETER = "description";

  private static final String AUTOLOAD_PARAMETER = "autoload";

  /**
   * Override (just) the filename from the value in the headers.
   */
  private static final String FILENAME_PARAMETER = "filename";


  private static final String ROOT_FOLDER = "/";

  private static final String TRUE = "true";

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LoadingZoneUpload.class);

  /**
   * Creates a new servlet for uploading files.
   */
  public LoadingZoneUpload() {
    // nothing use default constructor
  }

  /**
   * Greedy PUT file uploader.
   *
   * Handles a normal file upload (as opposed to multipart-form-data)
   * on an appropriate URL.
   *
   * <p>
   *  Parameters:
   *
   * <ul>
   * <li><code>autoload</code> - whether to load the uploaded file into ObvaVik
   * <li><code>group</code> - team group identifier
   * <li><code>folder</code> - relative directory in which to put loaded file
   * <li><code>url</code> - page url of the file to load
   * <li><code>xlinkid</code> - group-relative URI identifier of xlink destination
   * <li><code>uploadid</code> - loading zone identifier
   * <li><code>member</code> - identifier of session member user
   * </ul>
   *
   * The HTTP headers can contain the name to use by the file.
   * Also, the upload length is constrained by a max value and can
   * therefore return with a 413, "request entity too large".
   *
   * @param req  The request to upload.
   * @param res  The corresponding response.
   *
   * @throws ServletException If thrown by service methods.
   * @throws IOException      If thrown by service methods.
   */
  @Override
  protected void doPut(HttpServletRequest req,
                       HttpServletResponse res)
                              throws ServletException, IOException {

    // Initialise parameters
    if (req.getCharacterEncoding() == null) {
      // The encoding must be set before the first getParameter call. After that, the parameters
      // have already been decoded and the call has no effect.
      req.setCharacterEncoding("UTF-8");
    }
    // Only the exact value "true" enables autoload. "TRUE" or "1" leave it off.
    boolean autoload = TRUE.equals(req.getParameter(AUTOLOAD_PARAMETER));
    String xlinkid = req.getParameter(XLINKID_PARAMETER);
    String uploadidParam = req.getParameter(UPLOADID_PARAMETER);
    String groupname = req.getParameter(GROUP_PARAMETER);
    String folder = req.getParameter(FOLDER_PARAMETER);
    String url = req.getParameter(URL_PARAMETER);
    String member = req.getParameter(MEMBER_PARAMETER);

    RequestDetails details = null;
    // A null database means no connection was obtained, so nothing more is written here.
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    Long authorid;
    String uploadid;
    IncomingFile file;
    // 0 - Process the request
    try {
      // 0 - Start a transaction
      tr.begin();
      // 0 - Check preconditions
      boolean ok = checkPutPreconditions(req, res);
      // Preconditions run before any group lookup. This guarantees the group and filename
      // parameters are non-null for the rest of the method.
      if (!ok) return;
      // Check the access with the group
      Permissions perm = CustomFactory.getPermissions();
      Group gp = DatabaseQuery.getGroupByName(db, groupname);
      if (gp == null) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group parameter '"+groupname+"' cannot be resolved as a group");
        tr.abort();
        return;
      }
      // 1 - Compute destination
      URL u = null;
      if (autoload) {
        // A null return means computeDestination has already sent the error response.
        u = computeDestination(gp, url, folder, db, res);
        if (u == null) {
          tr.abort();
          return;
        }
      }
      // Check content manager and other permissions
      Member author = null;
      if (member != null) {
        author = MemberRule.getMember(db, member);
        if (author == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid member "+member);
          tr.abort();
          return;
        }
      }
      // Attaching to an xlink without an existing upload id requires only view-members rights on
      // the group. Otherwise edit rights are required, on the group or on the computed destination
      // URL.
      PermissionCheck check = (uploadidParam == null && xlinkid != null)?
          new ViewMembersCheck(gp) :
            u == null ?
                new EditURICheck(gp) :
                new EditURICheck(gp, u.toString());
      // Check the permission for the specific member
      if (author != null) {
        // The wrapper makes the check also cover acting as the named member.
        check = new ViewMemberCheck(author, check);
      }
      if (!PermissionManager.check(req, res, db, perm, check)) {
        tr.abort();
        return;
      }
      // 2- Get the filename value, from the header or else the parameter
      String filename = req.getHeader(FILENAME_HEADER);
      // The header takes precedence over the parameter. The precondition check ensures at least
      // one of them is present.
      if (filename == null) {
        filename = req.getParameter(FILENAME_PARAMETER);
      }
      // 2- PSML documents cannot be attached to an xlink
      if (xlinkid != null && filename != null && filename.toLowerCase().endsWith(".psml")) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "PSML documents are not allowed");
        tr.abort();
        return;
      }
      // 3 - Create the loading zone for file associated with that group
      if (author == null) {
        // Without a member parameter, the files are owned by the member making the request.
        author = DatabaseQuery.getMemberById(db, perm.getMemberId());
      }
      authorid = author.getId();
      uploadid = LoadingZone.getUploadID(uploadidParam, xlinkid, db, author);
      // An autoload always needs a zone id, even when none was supplied or derived.
      if (autoload && uploadid == null) {
        uploadid = generateUploadID();
      }
      LoadingZone zone = new LoadingZone(groupname, gp.getOwnerDirectory(), author.getId(), uploadid);
      // This runs before newFile, so a name such as "../x" never creates anything outside the
      // zone.
      if (!isWithin(zone.baseDirectory(), filename)) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid file name");
        tr.abort();
        return;
      }
      file = zone.newFile(filename);
      // An existing file is replaced only when overwrite is exactly "true". Otherwise the response
      // is 409.
      if (file.exists() && !TRUE.equals(req.getParameter(OVERWRITE_PARAMETER))) {
        res.sendError(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
        tr.abort();
        return;
      }
      // Limit the number of file according to maxAttachmentNumber global setting
      if (xlinkid != null) {
        // The file limit applies only to xlink attachments. The zone is reloaded so files from
        // earlier requests are counted.
        zone.loadExistingFiles();
        if (tooManyFiles(zone)) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Maximum number of files has been reached");
          tr.abort();
          return;
        }
      }
      LOGGER.debug("destination: {}", file);
      try (InputStream in = req.getInputStream()) {
        // Save its content in the appropriate folder
        file.save(in);
      } catch (IOException ex) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to write new file: "+ex.getMessage());
        tr.abort();
        return;
      }

      if (autoload) {
        file.inspect(zone);
        // This copies docid, title, labels and description from the parameters onto the first file
        // of the zone.
        updateZoneForAutoload(zone, getParameters(req));
        details = new RequestDetails(author.getUsername(), author.getId(), perm.getAddEditXLinks(), u, gp.getId(), gp.getName(), gp.getOwnerDirectory(), TRUE.equals(req.getParameter(OVERWRITE_PARAMETER)), TRUE.equals(req.getParameter(OVERWRITE_PROPERTIES_PARAMETER)), zone);
      } else if (file.isMetadataPSML()) {
        // Clear the attributes of the original document (same path without metadata folder and extension)
        File original = new File(zone.baseDirectory(), file.getPath().replaceAll("(^meta-inf/)|(^META-INF/)|(\\.psml$)|(\\.PSML$)", ""));
        if (original.exists() && original.isFile()) {
          FileAttributes.clear(original);
        }
      } else {
        file.inspect(zone);
      }
      // The commit happens before the response body is built, and the database is closed in the
      // finally block on every path, including the early returns above.
      tr.commit();
    } catch (StartTransactionException ex) {
      // Send an error page
      WebRequest.sendError(req, res, ex, getServletConfig());
      return;
    } catch (Exception ex) {
      tr.abort();
      throw new ServletException(ex);
    } finally {
      db.close();
    }
    // Send the response
    res.setContentType("application/xml");
    res.setCharacterEncoding("utf-8");
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("upload", true);
    xml.attribute("member", String.valueOf(authorid));
    if (uploadid != null) {
      xml.attribute("uploadid", uploadid);
    }
    xml.attribute("max-workflow-notifications", GlobalSettings.get("maxWorkflowNotifications", 20));
    ProcessStage.Status status = ProcessStage.Status.COMPLETED;
    // Xlink attachments are never loaded here, even when autoload is set. The saved file is listed
    // instead.
    if (autoload && xlinkid == null) {
      // Return an XML element with a reference to the thread
      status = autoload(details, xml);
    } else {
      IncomingFileXMLPrinter.toXML(file, xml);
    }
    xml.closeElement();
    res.getWriter().write(xml.toString());
    // A PUT carries a single file, so autoload runs synchronously. Any outcome other than
    // COMPLETED becomes a 400, written after the body.
    if (status != ProcessStage.Status.COMPLETED) {
      res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    }
  }

  /**
   * @param zone The loading zone
   *
   * @return <code>true</code> if the maximum number of files has been reached;
   *         <code>false</code> otherwise.
   */
  public static boolean tooManyFiles(LoadingZone zone) {
    int max = GlobalSettings.get("maxAttachmentNumber", 20);
    return zone.getIncomingFiles().size() >= max;
  }

  /**
   * Handles a Multipart upload form to allow multiple files upload easily.
   *
   * <p>Parameters:
   * <ul>
   * <li>Required
   *
   * <li><code>group</code> - team group identifier
   * <li><code>file-NNN</code> - contents of file in request body
   * <li><code>folder-NNN</code> - directory relative to group in which to place uploaded file
   *
   * <li>Optional
   *
   * <li><code>autoload</code> - whether to load the uploaded file into ObvaVik
   * <li><code>xlinkid</code> - group-relative URI identifier of xlink destination
   * <li><code>uploadid</code> - loading zone identifier
   * <li><code>member</code> - identifier of session member user
   * </ul>
   *
   * @param req  The request to upload.
   * @param res  The corresponding response.
   *
   * @throws ServletException If thrown by service methods.
   * @throws IOException      If thrown by service methods.
   */
  @Override
  public void doPost(HttpServletRequest req,
                     HttpServletResponse res)
                              throws ServletException, IOException {

    // Initialise parameters
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    boolean autoload = TRUE.equals(req.getParameter(AUTOLOAD_PARAMETER));
    String xlinkid = req.getParameter(XLINKID_PARAMETER);
    String uploadidParam = req.getParameter(UPLOADID_PARAMETER);
    String folder = req.getParameter(FOLDER_PARAMETER);
    String url = req.getParameter(URL_PARAMETER);
    String member = req.getParameter(MEMBER_PARAMETER);
    Long authorid = null;

    String uploadID;
    List<IncomingFile> files;
    RequestDetails details = null;
    // Setup the connection
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    List<FileItem> items = null;
    // 0 - Process the request
    try {
      // Start a transaction
      tr.begin();
      // Check the access with the group
      Permissions perm = CustomFactory.getPermissions();
      // The map starts with the query-string parameters. Form fields parsed below are added on top
      // and replace entries with the same name.
      Map<String, String> params = getParameters(req);
      // 0 - Check preconditions
      if (!ServletFileUpload.isMultipartContent(req)) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The request must be Multipart");
        return;
      }
      FileItemFactory factory = new DiskFileItemFactory();
      // 1 - Parse the request and extract information
      try {
        items = parseRequest(factory, req);
      } catch (FileUploadBase.SizeLimitExceededException ex) {
        tr.abort();
        res.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Content length exceeds "+GlobalSettings.get("maxUploadSize"));
        return;
      }
      // A group field in the multipart body overrides the group in the query string. The same
      // applies to the other named fields below.
      String groupParam = req.getParameter(GROUP_PARAMETER);
      for (FileItem item : items) {
        if (GROUP_PARAMETER.equals(item.getFieldName())) {
          groupParam = item.getString();
        } else if (AUTOLOAD_PARAMETER.equals(item.getFieldName())) {
          autoload = TRUE.equals(item.getString());
        } else if (XLINKID_PARAMETER.equals(item.getFieldName())) {
          xlinkid = item.getString();
        } else if (UPLOADID_PARAMETER.equals(item.getFieldName())) {
          uploadidParam = item.getString();
        } else if (FOLDER_PARAMETER.equals(item.getFieldName())) {
          folder = item.getString();
        } else if (URL_PARAMETER.equals(item.getFieldName())) {
          url = item.getString();
        } else if (MEMBER_PARAMETER.equals(item.getFieldName())) {
          member = item.getString();
        } else if (item.isFormField()) {
          params.put(item.getFieldName(), item.getString());
        }
      }
      // 2a - Check the group and if it's valid
      String groupname = validateGroup(groupParam, db, res);
      if (groupname == null) {
        tr.abort();
        return;
      }
      Group group = DatabaseQuery.getGroupByName(db, groupname);
      // 2b - Compute folder
      URL destination = null;
      if (autoload) {
        destination = computeDestination(group, url, folder, db, res);
        if (destination == null) {
          tr.abort();
          return;
        }
      }
      // Get member
      Member author = null;
      if (member != null) {
        author = MemberRule.getMember(db, member);
        if (author == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid member "+member);
          tr.abort();
          return;
        }
      }
      PermissionCheck check = (uploadidParam == null && xlinkid != null)?
          new ViewMembersCheck(group) :
            destination == null ?
                new EditURICheck(group) :
                new EditURICheck(group, destination.toString());
      // Check the permission for the specific member
      if (author != null) {
        check = new ViewMemberCheck(author, check);
      }
      if (!PermissionManager.check(req, res, db, perm, check)) {
        tr.abort();
        return;
      }
      // Default to the current member
      if (author == null) {
        author = DatabaseQuery.getMemberById(db, perm.getMemberId());
      }
      authorid = author.getId();
      // 3 - Create the loading zone for file associated with that group
      uploadID = LoadingZone.getUploadID(uploadidParam, xlinkid, db, author);
      if (autoload && uploadID == null) {
        uploadID = generateUploadID();
      }
      LoadingZone zone = new LoadingZone(groupname, group.getOwnerDirectory(), author.getId(), uploadID);
      try {
        // Files are saved one by one. An UploadException stops at the failing part, and parts
        // already saved stay on disk.
        files = createFromMultipart(zone, items, params, TRUE.equals(params.get(OVERWRITE_PARAMETER)), xlinkid != null);
      } catch (UploadException ex) {
        tr.abort();
        res.sendError(ex.httpCode(), ex.getMessage());
        return;
      }
      if (autoload) {
        // Process zone
        details = new RequestDetails(author.getUsername(), author.getId(), perm.getAddEditXLinks(), destination, group.getId(), group.getName(), group.getOwnerDirectory(), TRUE.equals(params.get(OVERWRITE_PARAMETER)), TRUE.equals(params.get(OVERWRITE_PROPERTIES_PARAMETER)), zone);
      }
      // Complete transaction
      tr.commit();
    } catch (StartTransactionException ex) {
      // Send an error page
      WebRequest.sendError(req, res, ex, getServletConfig());
      return;
    } catch (Exception ex) {
      tr.abort();
      throw new ServletException(ex);
    } finally {
      db.close();
      if (items != null) {
        for (FileItem item : items) {
          item.delete();
        }
      }
    }

    // Send the response
    res.setContentType("application/xml");
    res.setCharacterEncoding("utf-8");
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("upload", true);
    xml.attribute("member", String.valueOf(authorid));
    if (uploadID != null) {
      xml.attribute("uploadid", uploadID);
    }
    xml.attribute("max-workflow-notifications", GlobalSettings.get("maxWorkflowNotifications", 20));
    ProcessStage.Status status = ProcessStage.Status.COMPLETED;
    if (autoload && xlinkid == null) {
      // Return an XML element with a reference to the thread
      status = autoload(details, xml);
    } else {
      for (IncomingFile file : files) {
        IncomingFileXMLPrinter.toXML(file, xml);
      }
    }
    xml.closeElement();
    res.getWriter().write(xml.toString());
    // A multi-file autoload runs in the background and answers 202. A synchronous one answers 400
    // unless it COMPLETED.
    if (status == ProcessStage.Status.INITIALISED) {
      res.setStatus(HttpServletResponse.SC_ACCEPTED);
    } else if (status != ProcessStage.Status.COMPLETED) {
      res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    }

  }

  /**
   * @param group the group
   * @param url a provided url
   * @param folder a provided folder
   * @param db database connection
   * @param res the servlet response
   * @return the computed url
   * @throws IOException
   * @throws DatabaseException
   */
  private static URL computeDestination(Group group, @Nullable String url, @Nullable String folder, Database db, HttpServletResponse res) throws IOException, DatabaseException {
    try {
      if (url != null) {
        // decode URL
        url = URLDecoder.decode(url, StandardCharsets.UTF_8.name());
        // In case the URL contains a space or special character, make sure to send a "safe" URL
        int schemeEnd = url.indexOf("://");
        if (schemeEnd > 0) {
          int pathStart = url.indexOf('/', schemeEnd + 3);
          // A URL with no path after the host is left unchanged.
          if (pathStart > 0) {
            url = url.substring(0, pathStart) + RuleUtils.replaceNonFolderCharsKeepSlashes(url.substring(pathStart));
          }
        }
      } else {
        GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
        if (guri == null) {
          res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "There is no default Group URI in the group.");
          return null;
        }
        // The folder is appended to the truncated path of the default group URI. A null folder
        // leaves that path unchanged.
        String folderpath = folder != null ? "/" + folder : "";
        url = GroupURIs.truncatePath(GroupURIRule.getURIString(guri)) + RuleUtils.replaceNonFolderCharsKeepSlashes(URLDecoder.decode(folderpath, StandardCharsets.UTF_8.name()));
      }
    } catch (IllegalArgumentException ex) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid destination "+url);
      return null;
    }
    // One trailing slash is removed, so ".../docs/" and ".../docs" give the same destination.
    if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
    // 2 - Compute directory
    try {
      return URIRule.computeURL(url, db);
    } catch (MalformedURLException ex) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid destination "+url);
      return null;
    }
  }

  /**
   * Return a short description of the servlet.
   *
   * @return a String containing servlet description
   */
  @Override
  public String getServletInfo() {
    return "Uploads one or more files.";
  }

  /**
   * Sets the loading zone to unique incoming file parameters if it's autoload.
   *
   * @param zone       The zone being processed.
   * @param parameters The parameters from the servlet.
   */
  public static void updateZoneForAutoload(LoadingZone zone, Map<String, String> parameters) {
    // An empty zone is left unchanged. Only the first file receives the metadata, which fits the
    // single-file PUT.
    if (zone.isEmpty()) return;
    IncomingFile file = zone.getIncomingFiles().iterator().next();
    String filedocid = parameters.get(DOCID_PARAMETER);
    if (filedocid != null && !filedocid.isEmpty()) {
      file.setDocumentid(filedocid);
    }
    String filetitle = parameters.get(TITLE_PARAMETER);
    if (filetitle != null && !filetitle.isEmpty()) {
      file.setUsertitle(filetitle);
    }
    String filelabels = parameters.get(LABELS_PARAMETER);
    if (filelabels != null && !filelabels.isEmpty()) {
      // Labels are given as one comma-separated value, for example "a,b" becomes two labels.
      file.setLabels(Strings.split(filelabels, ','));
    }
    String filedescription = parameters.get(DESCRIPTION_PARAMETER);
    if (filedescription != null && !filedescription.isEmpty()) {
      file.setDescription(filedescription);
    }
  }

  /**
   * Run the loading service.
   *
   * @param details the request details
   * @param xml the XML to write to
   *
   * @return the status of the process, or INITIALISED if it was started in the background
   *
   * @throws IOException If thrown by service methods.
   */
  private static ProcessStage.Status autoload(RequestDetails details, XMLWriter xml) throws IOException {
    LoadingThread thread = LoadingThreadFactory.createDefault(details.username(), details.contributor(), details.groupid(), details.groupname(), details.zone());
    // The zone directory is removed once loading finishes.
    thread.setRemoveLoadingZone(true);
    thread.setGroupowner(details.groupowner());
    // Provide the destination
    thread.setDestination(details.url());
    // Set overwrite behaviour
    thread.setOverwrite(details.overwrite()? LoadingThread.OverwriteBehavior.OVERWRITE : LoadingThread.OverwriteBehavior.FAIL);
    thread.setOverwriteExistingProperties(details.overwriteProperties());
    // Zero or one file is loaded synchronously without a manifest, and the result is written
    // inline. More files start a background process, and its reference is returned.
    if (details.zone().getIncomingFiles().size() <= 1) {
      thread.setCreateManifest(false);
      thread.run();
      // Return the status of the process
      ProcessStage stage = thread.getCurrentStatus();
      xml.attribute("status", stage.getStatus().toString().toLowerCase());
      String message = stage.getMessage();
      // A message starting with "<" is treated as markup and written as is. Anything else is
      // written as escaped text.
      if (message != null && message.startsWith("<")) {
        xml.openElement("message");
        xml.writeXML(message);
        xml.closeElement();
      } else if (message != null) {
        xml.element("message", message);
      }
      if (!details.zone().getIncomingFiles().isEmpty()) {
        // The URI id is set on the file by the load. It stays null when no URI was created.
        Long createdUriID = details.zone().getIncomingFiles().iterator().next().getUriID();
        if (createdUriID != null) {
          printURIXML(createdUriID, xml);
        }
      }
      return stage.getStatus();
    }
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);
    xml.writeXML(thread.toXML());
    return ProcessStage.Status.INITIALISED;
  }

  /**
   * Generates an ID for the upload from the current time.
   *
   * @return A 32-character ID, represented as a hex MD5.
   */
  public static String generateUploadID() {
    // The id depends only on the clock. Two calls within the same millisecond return the same id.
    return MD5.hash("PS-UPLOAD"+System.currentTimeMillis());
  }

  /**
   * Prints the details of the URI for the xlink that was generated (if any).
   *
   * @param id  The ID of the URI.
   * @param xml The XML writer.
   *
   * @throws IOException If thrown by service methods.
   *
   */
  public static void printURIXML(Long id, XMLWriter xml) throws IOException {
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      // If no connection can be opened, nothing is written for the URI.
      return;
    }
    Transaction tr = new Transaction(db);
    String error;
    try {
      tr.begin();
      // Find out information about the URI to allow to generate some workflow messages
      URI uri = DatabaseQuery.getURIById(db, id);
      UniversalPrinter p = UniversalPrinter.newWriter(OutputType.XML);
      p.writeURI(uri);
      xml.writeXML(p.toString());
      tr.commit();
      return;
    } catch (QueryFailedException ex) {
      error = "Failed to load URI from database: "+ex.getMessage();
    } catch (StartTransactionException e) {
      error = "Failed to start transaction: "+e.getMessage();
    } catch (CommitTransactionException e) {
      error = "Failed to commit transaction: "+e.getMessage();
    } finally {
      db.close();
    }
    // This is reached only when a query or transaction step failed. The successful path returns
    // from inside the try.
    xml.openElement("uri");
    xml.attribute("error", error);
    xml.closeElement();
  }

  /**
   * Return all the parameters as a Map.
   *
   * @param req the request
   *
   * @return all the parameters.
   */
  public static Map<String, String> getParameters(HttpServletRequest req) {
    Map<String, String> params = new HashMap<>();
    Enumeration<String> paramNames = req.getParameterNames();
    while (paramNames.hasMoreElements()) {
      String pname = paramNames.nextElement();
      params.put(pname, req.getParameter(pname));
    }
    return params;
  }

  /**
   * Read the Multipart content, it assumes the request is of content type multipart and that
   * it has already been verified as valid.
   *
   * <p>This method is in charge of saving uploaded files.
   *
   * @param zone      The loading zone incoming files are added to
   * @param items     The parts that have been received in the request
   * @param folders   The map that associate each file to its apparent directory
   *                  (depending on the "folder-XX" parameter to the upload)
   * @param overwrite true if existing files can be overwritten
   * @param inComment true if we are mid-comment
   *
   * @return the files that were saved
   *
   * @throws UploadException if an error occurs, a non-null error.
   *
   */
  public static List<IncomingFile> createFromMultipart(LoadingZone zone, Collection<FileItem> items, Map<String, String> folders, boolean overwrite, boolean inComment) throws UploadException {
    List<IncomingFile> files = new ArrayList<>();
    // Process each part
    for (FileItem item : items) {
      LOGGER.debug("parsing: {}", item.getFieldName());
      // Process a file upload
      if (!item.isFormField()) {
        LOGGER.debug("found: {} [{}]", item.getName(), item.getContentType());
        // Backslashes are normalised first so that browser-sent Windows paths like "C:\dir\a.txt"
        // reduce to "a.txt". Only the base name is kept.
        String filename = item.getName().replace('\\', '/');
        int slash = filename.lastIndexOf('/');
        if (slash != -1) {
          filename = filename.substring(slash+1);
        }
        // Each file part is paired with its folder by number, so field "file-3" uses "folder-3".
        String folder = folders.get(item.getFieldName().replace("file-", "folder-"));
        String location = "";
        // A null, empty or "/" folder places the file at the zone root.
        if (folder != null && folder.length() > 0 && !ROOT_FOLDER.equals(folder)) {
          location = folder.endsWith("/") ? folder : folder+"/";
        }
        // The check covers the folder as well as the name, so a folder of "../x" is rejected with
        // 400.
        if (!isWithin(zone.baseDirectory(), location+filename)) {
          throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "Invalid file name or folder");
        }
        IncomingFile file = zone.newFile(location+filename);
        if (file.exists() && !overwrite) {
          throw new UploadException(HttpServletResponse.SC_CONFLICT, "Destination file already exists and overwrite is set to false");
        } else if (inComment && "psml".equalsIgnoreCase(file.getExtension())) {
          throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "PSML documents are not allowed");
        }
        // Limit the number of file according to maxAttachmentNumber global setting
        if (inComment) {
          // Reloading before each count includes the files saved by earlier parts of this same
          // request.
          zone.loadExistingFiles();
        }
        // The limit is reached when the count equals the maximum. With the default of 20, a zone
        // already holding 20 files rejects the next one.
        if (inComment && tooManyFiles(zone)) {
          throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "Maximum number of files has been reached");
        }
        LOGGER.debug("destination: {}", file);
        try (InputStream in = item.getInputStream()) {
          // Save its content in the appropriate folder
          file.save(in);
        } catch (IOException ex) {
          throw new UploadException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to save new file: "+ex.getMessage());
        }
        if (file.isMetadataPSML()) {
          // Clear the attributes of the original document (same path without metadata folder and extension)
          File original = new File(zone.baseDirectory(), file.getPath().replaceAll("(^meta-inf/)|(^META-INF/)|(\\.psml$)|(\\.PSML$)", ""));
          if (original.exists() && original.isFile()) {
            FileAttributes.clear(original);
          }
        } else {
          // Check metadata
          file.checkMetadataFile(zone);
          // Inspect the file to understand its type
          file.inspect(zone);
        }
        files.add(file);
      }
    }
    return files;
  }

  /**
   * Indicates whether the specified relative path resolves to a location inside the base directory.
   *
   * @param base the base directory
   * @param path the relative path
   *
   * @return <code>true</code> if the path stays inside the base directory
   */
  private static boolean isWithin(File base, String path) {
    Path root = base.toPath().toAbsolutePath().normalize();
    // Normalising both sides collapses ".." segments before the prefix test. For example, with
    // base /zone, "../x" resolves to /x and is rejected, while "a/../b" resolves to /zone/b and is
    // accepted. An absolute path replaces the base in resolve, so it passes only if it already
    // lies under the base.
    return root.resolve(path).normalize().startsWith(root);
  }

  /**
   * Simply validate the identifier.
   *
   * @param nameOrId the group name or identifier
   * @param db the database
   * @param res the servlet response
   *
   * @return the group name, possibly <code>null</code>
   *
   * @throws IOException If thrown by service methods.
   * @throws QueryFailedException If thrown by service methods.
   */
  public static String validateGroup(String nameOrId, Database db, HttpServletResponse res) throws IOException, QueryFailedException {
    // A leading digit means an id. A value like "12ab" reaches parseLong and throws
    // NumberFormatException.
    boolean isId = nameOrId != null && !nameOrId.isEmpty() && Character.isDigit(nameOrId.charAt(0));
    Group group = nameOrId == null ? null : isId? DatabaseQuery.getGroupById(db, Long.parseLong(nameOrId)) : DatabaseQuery.getGroupByName(db, nameOrId);
    if (group == null) {
      // A null parameter also ends up here and is reported as 'null'.
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group parameter '"+nameOrId+"' cannot be resolved as a group");
      return null;
    }
    return group.getName();
  }

  /**
   * Returns true if the PUT request passes the preconditions.
   * A 400, 411 or 413 response is returned on failure.
   *
   * @param req the request
   * @param res the response
   *
   * @return <code>true</code> if the PUT requests passes
   *
   * @throws IOException If thrown by service methods.
   */
  public static boolean checkPutPreconditions(HttpServletRequest req, HttpServletResponse res) throws IOException {
    if (req.getHeader("Content-Length") == null) {
      res.sendError(HttpServletResponse.SC_LENGTH_REQUIRED, "HTTP header 'Content-Length' is required");
      return false;
    }

    // The header is known to be present here. A non-numeric value makes getIntHeader throw
    // NumberFormatException.
    int length   = req.getIntHeader("Content-Length");
    // The maxUploadSize setting must be an integer. The same value limits multipart uploads in
    // parseRequest.
    int maxLength = Integer.parseInt(GlobalSettings.get("maxUploadSize"));
    if (length > maxLength) {
      res.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Content length exceeds "+maxLength);
      return false;
    }
    // 1 - Check if a filename has been specified
    if (req.getHeader(FILENAME_HEADER) == null && req.getParameter(FILENAME_PARAMETER) == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "File must be specified via HTTP header or parameter");
      return false;
    }
    // 1 - Check if group parameter has been sent
    String groupname = req.getParameter(GROUP_PARAMETER);
    if (groupname == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter 'group' is required");
      return false;
    }
    return true;
  }


  /**
   * Returns a list of all the part giving the content of the uploaded files.
   *
   * <p>Note that this method can take time if big files are uploaded as it needs to wait for
   * all the part to be uploaded.
   *
   * @param factory the repository for disk operations
   * @param req the request
   *
   * @return The list of file items for this request.
   *
   * @throws FileUploadException If thrown by service methods.
   */
  @SuppressWarnings("unchecked")
  public static List<FileItem> parseRequest(FileItemFactory factory, HttpServletRequest req) throws FileUploadException {
    ServletFileUpload upload = new ServletFileUpload(factory);
    // Exceeding this total size makes parseRequest throw SizeLimitExceededException, which doPost
    // turns into a 413.
    upload.setSizeMax(Integer.parseInt(GlobalSettings.get("maxUploadSize")));
    return upload.parseRequest(req);
  }

  /**
   * Simple wrapper for request details.
   */
  public final static class RequestDetails {

    private final String username;
    private final Long   memberid;
    private final boolean contributor;

    private final String groupowner;
    private final Long   groupid;
    private final String groupname;
    private final LoadingZone zone;
    private final boolean overwrite;
    private final boolean overwriteProperties;

    private final URL url;

    /**
     *
     * @param name the user name
     * @param memberid user id
     * @param contrib Whether user has contributor permissions
     * @param u the destination
     * @param gid the group id
     * @param gname the group name
     * @param gowner the group owner
     * @param overw true if the files can be overwritten
     * @param overwp true if properties can be overwritten
     * @param lzone the loading zone
     */
    public RequestDetails(String name,
                          Long   memberid,
                          boolean contrib,
                          URL u,
                          Long gid,
                          String gname,
                          String gowner,
                          boolean overw,
                          boolean overwp,
                          LoadingZone    lzone) {
      this.contributor = contrib;
      this.url = u;
      this.groupid = gid;
      this.groupname = gname;
      this.groupowner = gowner;
      this.overwrite = overw;
      this.overwriteProperties = overwp;
      this.username = name;
      this.memberid = memberid;
      this.zone = lzone;
    }

    /**
     * @return the zone
     */
    public LoadingZone zone() { return this.zone; }

    /**
     * @return the URI's URL
     */
    public URL url() { return this.url; }

    /**
     * @return the group identifier
     */
    public Long groupid() { return this.groupid; }

    /**
     * @return the group name
     */
    public String groupname() { return this.groupname; }

    /**
     * @return the group owner
     */
    public String groupowner() { return this.groupowner; }

    /**
     * @return the username
     */
    public String username() { return this.username; }

    /**
     * @return the member id
     */
    public Long memberid() { return this.memberid; }

    /**
     * @return <code>true</code> if user is a contributor; <code>false</code> otherwise
     */
    public boolean contributor() { return this.contributor; }

    /**
     * @return <code>true</code> if existing files can be overwritten
     */
    public boolean overwrite() { return this.overwrite; }

    /**
     * @return <code>true</code> if existing properties can be overwritten
     */
    public boolean overwriteProperties() { return this.overwriteProperties; }

  }
}
