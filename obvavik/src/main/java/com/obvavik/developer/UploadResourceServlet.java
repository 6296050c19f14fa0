package com.obvavik.developer;

import com.obvavik.base.FoundationException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.xml.FileXMLPrinter;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitHistory;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.developer.config.Resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upload a file whether it is an image, style or otherwise and save it
 * into a specified location.
 *
 * <p/>The target is given either by the 'group' parameter (the kit dropbox)
 * or by the 'location' parameter.
 */
public final class UploadResourceServlet extends HttpServlet {

  /**
   * Serialization id required by HttpServlet being Serializable; the servlet holds no state worth
   * restoring beyond the webapp root.
   */
  private static final long serialVersionUID = -6517647547309137220L;
  /**
   * Added attribute to the FileXMLPrinter
   */
  private static final FileXMLPrinter.FileAttributes UPLOADED_ATTRIBUTE = new FileXMLPrinter.FileAttributes() {

    // Marks a printed file with status "uploaded" only when it exists on disk once written, so a
    // failed write yields no status attribute.
    @Deprecated
    @Override
    public void toXML(XMLWriter xml, File f, String location) throws IOException {
      if (f.exists())
        xml.attribute("status", "uploaded");
    }

    @Override
    public void print(OutputPrinter out, File f, String location) {
      if (f.exists()) {
        out.field("status", "uploaded");
      }
    }
  };

  /**
   * Logger for all servlet events.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UploadResourceServlet.class);

  /**
   * The HTTP header containing the file name.
   */
  private static final String FILENAME_HEADER = "X-File-Name";

  /**
   * The root directory of the web application.
   */
  private File webapp;

  /**
   * Stores the root directory of the web application.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    if (config != null) {
      ServletContext context = config.getServletContext();
      this.webapp = new File(context.getRealPath("/"));
    }
  }

  /**
   * PUT writes the raw request body to one file, named by the X-File-Name header, under either a
   * group's kit dropbox or a webapp-relative location. Only system administrators may use it.
   */
  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // The default encoding must be set before any parameter is read, otherwise request parameters
    // are decoded with the container default.
    if (req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");

    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      // The transaction is opened before the permission check so the check and the later group
      // lookup share it. Every early exit that follows should leave it uncommitted.
      tr.begin();

      // check user permission
      Permissions perm = CustomFactory.getPermissions();

      // check user permission
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck())) {
      	tr.abort();
      	return;
      }
      
      // Validates Content-Length, size limit, file name and target parameter before any file is
      // touched. An error has already been sent when this returns false.
      boolean ok = checkPutPreconditions(req, res);
      if (!ok) return;
      
      // Destination file
      File destination = null;
      Kit kit = null;

      // Group parameter
      if (req.getParameter("group") != null) {
        // The group parameter wins over location when both are given; getGroupOwner sends the
        // error itself on failure.
        String owner = getGroupOwner(req.getParameter("group"), db, res);
        if (owner == null) return;
        
        kit = KitFactory.getKit(owner);
        File dropbox = new File(this.webapp, DeveloperZone.DROPBOX.folder(kit));
        dropbox.mkdirs();
        // getName strips any directory part of the header, so a name such as "a/b.css" lands as
        // "b.css" in the dropbox.
        destination = new File(dropbox, FilenameUtils.getName(req.getHeader(FILENAME_HEADER)));
      } else {
        // Get location
        String location = req.getParameter("location");
        // Get kit
        kit = KitFactory.forLocation(location);
        LOGGER.debug("Using location: {}", location);
        
        // Allow?
        boolean allow = DevUtils.allowEditing(db, location, null);
        // The kit is resolved before the edit check, but nothing is written unless allowEditing
        // passes.
        if (!allow) {
          res.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot upload at specified location '" + location + "'");
          return;
        }
        // Create file object
        destination = toFile(location, FilenameUtils.getName(req.getHeader(FILENAME_HEADER)));
        // If Destination file is incorrect
        if (destination == null) {
          res.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot upload at specified location '" + location + "'");
          return;
        }
      }

      // Check the file already exists
      if (destination.exists() && !"true".equals(req.getParameter("overwrite"))) {
        res.sendError(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
        return;
      }

      // Make sure parent directories exists
      destination.getParentFile().mkdirs();
      if (!destination.getParentFile().exists()) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to create destination folder");
        return;
      }

      LOGGER.debug("destination: {}", destination);

      // Write file
      InputStream in = null;
      OutputStream out = null;
      // Both streams are closed here even if the copy fails; the input is closed first.
      try {
        in = req.getInputStream();
        out = FileUtils.openOutputStream(destination);
        IOUtils.copy(in, out);
      } finally {
        if (in != null)
          in.close();
        if (out != null)
          out.close();
      }

      // Back up the uploaded file in the kit history
      final KitHistory history = new KitHistory(kit, this.webapp);
      // The backup path is webapp-relative with a leading slash, e.g. "/a/b/c.png" for
      // webapp/a/b/c.png.
      history.backup("/" + Files.path(this.webapp, destination));
      
      // Return XML answer
      printXML(res, destination);

      // Commit transaction
      tr.commit();

    } catch (StartTransactionException ex) {
      WebRequest.sendError(req, res, ex, getServletConfig());

    } catch (FoundationException | DatabaseException ex) {
    	// Must be a non recoverable error
      tr.abort();
      throw new ServletException(ex);

    } finally {
    	// Close the database connection
      db.close();
      db = null;
    }
  }

  /**
   * Implement upload features.
   *
   * @param req The HTTP request provided by the web container.
   * @param res The HTTP response provided by the web container.
   *
   * @throws IOException      If some I/O error occurs.
   * @throws ServletException if thrown by the interface to the file
   *                          upload library.
   * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    if (req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");

    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Group project = null;
      
      // check user permission
      Permissions perm = CustomFactory.getPermissions();
    
      // Group parameter
      if (req.getParameter("group") != null) {
      	Group group = GroupRule.getGroup(db, req.getParameter("group"));
      	// project stays null for the administrator path, which is what lifts the template-icon
      	// restriction further down.
      	project = GroupRule.getTemplateProject(db, group);
      
	      if (!PermissionManager.check(req, res, db, perm, new ConfigureProjectCheck(group))) {
	      	tr.abort();
	      	return;
	      }
      } else if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck())) {
      	tr.abort();
      	return;
      }
  	
      // Check that we have a file upload request
      boolean isMultipart = ServletFileUpload.isMultipartContent(req);
      
      // Using a list, in case we allow other methods
      // in which more than one file can be uploaded
      Collection<UploadedResource> uploaded = new ArrayList<UploadedResource>();
      
      // A request that is neither multipart nor carries the file-name header uploads nothing, yet
      // still gets an empty XML answer and a commit.
      if (isMultipart) {
        uploaded.addAll(getFromMultipart(db, req, res, project));
        
      } else if (req.getHeader(FILENAME_HEADER) != null) {
        uploaded.addAll(getFromRequestContent(db, req, res, project));
      }
      
      // send response
      printXML(res, uploaded);
      // Commit still runs when a helper set 403, since helpers only set the status and return an
      // empty list.
      tr.commit();
      
    } catch (StartTransactionException ex) {
      WebRequest.sendError(req, res, ex, getServletConfig());

    } catch (Exception ex) {
    	// Must be a non recoverable error
      tr.abort();
      throw new ServletException(ex);

    } finally {
    	// Close the database connection
      db.close();
      db = null;
    }
  }

  /**
   * Brief description of the servlet.
   *
   * @return The servlet description.
   * @see javax.servlet.Servlet#getServletInfo()
   */
  @Override
  public String getServletInfo() {
    return "Returns/updates the contents of a resource.";
  }

  @Override
  public void destroy() {
    this.webapp = null;
  }

  /**
   * Handles uploaded resources from a multipart request
   */
  private Collection<UploadedResource> getFromMultipart(Database db, HttpServletRequest req, HttpServletResponse res, Group project) throws QueryFailedException, IOException, FileUploadException {
    // Default disk factory: small items stay in memory, larger ones are spooled to temporary
    // files.
    FileItemFactory factory = new DiskFileItemFactory();
    Map<Integer, UploadedResource> uploaded = new HashMap<Integer, UploadedResource>();
    
    // Parse the request
    List<FileItem> items = parseRequest(factory, req);
    
    // First, we need to get the location
    String location = "/";
    boolean overwrite = false;
    
    // Loop through the fields
    for (FileItem item : items) {
      String name = item.getFieldName();
      if ("location".equals(name)) {
        location = item.getString();
      } else if ("overwrite".equals(name)) {
        overwrite = "true".equals(item.getString());
      }
    }
    
    // Make sure we can edit at that location
    boolean allow = DevUtils.allowEditing(db, location, project);
    if (!allow) {
      res.setStatus(HttpServletResponse.SC_FORBIDDEN);
      
    } else {
    
      // Loop through the file items
      for (FileItem item : items) {
        
        LOGGER.debug("parsing: {}", item.getFieldName());
        
        // Field names are expected as "<name>-<index>"
        String fieldname = item.getFieldName();
        
        // Items are grouped by the numeric suffix after the last dash, e.g. "file-2" and
        // "overwrite-2" fill the same bean at index 2. Fields without such a suffix are ignored
        // here.
        int dash = fieldname.lastIndexOf('-');
        if (dash >= 0 && fieldname.substring(dash + 1).matches("\\d+")) {
          
          // Get the name and index
          String name = fieldname.substring(0, dash);
          Integer i = Integer.parseInt(fieldname.substring(dash + 1));
          UploadedResource ur = uploaded.get(i);
          // initialise bean
          if (ur == null) {
            ur = new UploadedResource();
            // The form-wide overwrite is the default; a per-index "overwrite-N" field may change
            // it. The flag is stored but never stops an existing file from being replaced.
            ur.setOverwrite(overwrite);
            uploaded.put(i, ur);
          }
          
          if (item.isFormField()) {
            if ("overwrite".equals(name)) {
              ur.setOverwrite("true".equals(item.getString()));
            }
          } else {
            
            LOGGER.debug("found: {}({}) [{}]",
                    item.getName(), FilenameUtils.getName(item.getName()), item.getContentType());

            String filename = FilenameUtils.getName(item.getName());
            
            // Make sure group admin can only edit the template icon
            if (project != null && !managerCanEdit(filename)) {
              res.setStatus(HttpServletResponse.SC_FORBIDDEN);
              return Collections.emptyList();
            }
            
            // write file
            File target = toFile(location, filename);
            if (target == null) {
              res.setStatus(HttpServletResponse.SC_FORBIDDEN);
              return Collections.emptyList();
            }
            target.getParentFile().mkdirs();
            if (!target.getParentFile().exists())
              throw new IOException("Failed to create destination folder");
            
            Resource rc = new Resource(target, true);
            ur.setResource(rc);
            
            try {
              item.write(target);
            } catch (Exception ex) {
              throw new IOException("Unable to write uploaded resource", ex);
            }
          }
        }
      }
    }
    
    // An index with only form fields and no file leaves its bean without a resource.
    return uploaded.values();
  }
  
  /**
   * Handle uploaded resources with binary request
   */
  private Collection<UploadedResource> getFromRequestContent(Database db, HttpServletRequest req, HttpServletResponse res, Group project) throws QueryFailedException, IOException, FileUploadException {
    // first, get the location
    String location = req.getParameter("location");
    LOGGER.debug("location: {}", location);

    // Make sure we can edit at that location
    boolean allow = DevUtils.allowEditing(db, location, project);
    if (!allow) {
      res.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return Collections.emptyList();
    }

    String name = req.getHeader(FILENAME_HEADER);
    LOGGER.debug("found: {}({})", 
    		name, FilenameUtils.getName(name));

    // Make sure group admin can only edit the template icon
    if (project != null && !managerCanEdit(name)) {
      res.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return Collections.emptyList();
    }
    
    // write file
    File target = toFile(location, name);
    if (target == null) {
      res.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return Collections.emptyList();
    }
    target.getParentFile().mkdirs();
    if (!target.getParentFile().exists())
      throw new IOException("Failed to create destination folder");
    
    Resource rc = new Resource(target, true);
    UploadedResource ur = new UploadedResource(rc);
    
    try (OutputStream out = FileUtils.openOutputStream(target)) {
      IOUtils.copy(req.getInputStream(), out);
    } catch (IOException ex) {
      throw new IOException("Unable to write uploaded resource", ex);
    }
    
    return Collections.singletonList(ur);
  }

  /**
   * Check preconditions for a PUT request
   */
  private static boolean checkPutPreconditions(HttpServletRequest req, HttpServletResponse res) throws IOException {
  	// Check 'Content-Length' header
    if (req.getHeader("Content-Length") == null) {
      res.sendError(HttpServletResponse.SC_LENGTH_REQUIRED, "HTTP header 'Content-Length' is required");
      return false;
    }

    // Check max file length
    int length = req.getIntHeader("Content-Length");
    // maxUploadSize must be a valid integer setting, otherwise parseInt throws. The 413 message
    // quotes a fixed figure whatever the setting holds.
    int maxLength = Integer.parseInt(GlobalSettings.get("maxUploadSize"));
    
    if (length > maxLength) {
      res.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Content length exceeds 10000000");
      return false;
    }

    // Get file name
    String name = req.getHeader(FILENAME_HEADER);
    
    // Check 'Filename' header
    if (req.getHeader(FILENAME_HEADER) == null) {
      res.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "HTTP header '" + FILENAME_HEADER + "' is required");
      return false;
    }
    
    // Check filename is valid
    if (!name.matches("[^./][\\x00-\\x7F&&[^/\\\\]]+")) {
      res.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "HTTP header '" + FILENAME_HEADER + "' is invalid");
      return false;
    }
    
    // Check location
    if (req.getParameter("location") == null && req.getParameter("group") == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "HTTP parameter 'location' or 'group'  is required");
      return false;
    }
    
    return true;
  }

  /**
   * Print XML response.
   */
  private static void printXML(HttpServletResponse res, Collection<UploadedResource> uploaded) throws IOException {
    res.setContentType("text/xml");
    PrintWriter out = res.getWriter();
    try {
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);
      xml.openElement("upload-resource-servlet", true);
      for (UploadedResource ur : uploaded) {
        ur.toXML(xml);
      }
      xml.closeElement();
      xml.flush();
      out.print(xml.toString());
    } finally {
      out.flush();
    }
  }

  private void printXML(HttpServletResponse res, File file) throws IOException {
    res.setContentType("text/xml");
    PrintWriter out = res.getWriter();
    try {
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);
      // Prints the single file at depth 0 with the "uploaded" status attribute.
      FileXMLPrinter.toXML(file, xml, 0, true, UPLOADED_ATTRIBUTE);
      xml.flush();
      out.print(xml.toString());
      xml.close();
    } finally {
      out.close();
    }
  }
  
  /**
   * Returns the file with the given name in the specified location,
   * or null if the location or name is invalid.
   */
  private File toFile(String location, String name) {
    // Only ".." is rejected in the location; it is otherwise resolved relative to the webapp root.
    if (location == null || location.indexOf("..") >= 0) return null;
    if (name == null || !name.matches("[^./][\\x00-\\x7F&&[^/\\\\]]+")) return null;
    final File dir = new File(this.webapp, location);
    return new File(dir, name);
  }

  /**
   * Returns a list of parsed items for the specified request.
   */
  private static List<FileItem> parseRequest(FileItemFactory factory, HttpServletRequest req) throws FileUploadException {
   // Create a new file upload handler
    ServletFileUpload upload = new ServletFileUpload(factory);
    // The whole multipart request is capped, not each file; exceeding the limit makes parseRequest
    // throw.
    upload.setSizeMax(Integer.parseInt(GlobalSettings.get("maxUploadSize")));
    
    // Parse the request
    return upload.parseRequest(req);
  }

  /**
   * Returns the owner directory of the group, sending an error if it cannot be resolved.
   */
  private static String getGroupOwner(String nameOrId, Database db, HttpServletResponse res) throws IOException, QueryFailedException {
    if (nameOrId.length() == 0) {
      // Invalid parameter
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group parameter is empty");
      return null;
    }
  
    // Get group
    final Group group = GroupRule.getGroup(db, nameOrId);
    if (group == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group parameter '" + nameOrId + "' cannot be resolved as a group");
      return null;
    }
  
    // Invalid group
    String owner = group.getOwnerDirectory();
    if (owner == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group cannot be customised (owner is null)");
      return null;
    }
    
    return owner;
  }

  /**
   * Group admins can only modify the template icon.
   */
  private boolean managerCanEdit(String filename) {
    return "template-icon.png".equals(filename);
  }


  
  private static final class UploadedResource implements XMLWritable {

    private Resource _resource;

    public UploadedResource() {
    }
    
    public UploadedResource(Resource resource) {
      _resource = resource;
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("uploaded-resource");
      if (_resource != null)
        _resource.toXML(xml);
      xml.closeElement();
    }

    /**
     * Accepted for the parsing code, but the value is not kept.
     */
    public void setOverwrite(boolean overwrite) {
    }

    public void setResource(Resource resource) {
      _resource = resource;
    }

  }

}
