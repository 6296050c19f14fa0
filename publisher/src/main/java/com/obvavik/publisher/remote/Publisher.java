package com.obvavik.publisher.remote;

import com.obvavik.common.http.HttpWebRequest;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.publisher.core.PublishManager;
import com.obvavik.publisher.exceptions.AlreadyRunningException;
import com.obvavik.publisher.utils.ServletUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 *<p>This servlet manages the current <i>publishing</i> actions:
 *<ul>
 *  <li><code>check</code> to check a publication in progress</li>
 *  <li><code>peek</code> to peek at the log of running publications</li>
 *  <li><code>publish</code> to run a publish script</li>
 *  <li><code>cancel</code> to cancel a publication in progress</li>
 *  <li><code>about</code> for the name and version of the engine</li>
 *</ul>
 *</p>
 */
public final class Publisher extends HttpServlet {

  /**
   * Serialisation ID.
   */
  private static final long serialVersionUID = 181707323206339273L;

  /**
   * Current ANT webapp reference
   */
  private File webapp = null;

  @Override
  public void init(ServletConfig conf) throws ServletException {
    super.init(conf);
    String contextPath = getServletContext().getRealPath("/");
    if (!contextPath.endsWith(File.separator)) {
      contextPath += File.separatorChar;
    }
    this.webapp = new File(contextPath);
  }

  /**
   * Handles all requests POST.
   *
   * @param req HTTP request to process.
   * @param res HTTP response to return to the client.
   * @throws IOException Thrown if if there is a problem while transforming data.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    doGet(req, res);
  }

  /**
   * Handles all requests GET.
   *
   * @param req HTTP request to process.
   * @param res HTTP response to return to the client.
   * @throws IOException Thrown if there is a problem while transforming data.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    HttpWebRequest wreq = new HttpWebRequest(req, res);

    // store/output base configuration details
    String action = wreq.getParameter("action", true);

    // checks if an error has been raised
    if (wreq.hasError())
      return;

    if (action == null)
      return;

    // where to print the output message
    Writer sout = new StringWriter();

    try {
      // checking status of publication
      if ("check".equals(action)) {
        String processID = wreq.getParameter("ps-processId");
        if (processID != null) {
          this.progress(PublishManager.getInstance().getProgressMessage(processID, true), sout);
        } else {
          this.progress(PublishManager.getInstance().getProgressMessage(buildProperties(req, false), true), sout);
        }
      }
      // peeking at the log for an running publication
      else if ("peek".equals(action)) {
        this.peek(req, sout);

      }
      // running publication!
      else if ("publish".equals(action))
        this.publish(wreq, sout);

      // cancelling active publication
      else if ("cancel".equals(action))
        this.cancel(req, sout);

      // name and version of this engine
      else if ("about".equals(action)) {
        XMLWriter xml = new XMLWriterImpl(sout);
        xml.openElement("publish-engine");
        xml.attribute("name", "obvavik-publisher");
        String version = Publisher.class.getPackage().getImplementationVersion();
        if (version != null) xml.attribute("version", version);
        xml.closeElement();
      }

      // error! parameter action was invalid
      else {
        String msg = "Invalid action parameter specified";
        ServletUtils.writeError(String.valueOf(System.currentTimeMillis()), "Invalid Action", msg, null, sout);
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
      }

    } catch (IOException e) {
      String msg = "An error occurred when running the action "+(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
      ServletUtils.writeError(String.valueOf(System.currentTimeMillis()), "Unknown Error", msg, buildProperties(req, false), e, sout);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);

    } finally {
      sout.close();
    }

    res.setContentType("application/xml; charset=UTF-8");
    res.setCharacterEncoding("utf-8");
    PrintWriter out = res.getWriter();
    out.append(sout.toString());
    out.close();

  }

  /**
   * Run the publication action and writes the progress of the publication.
   *
   * @param wreq       The wrapper to process the servlet request
   * @param resout     The XML output to write the results to
   *
   * @throws IOException If thrown while writing the XML response.
   */
  private void publish(HttpWebRequest wreq, Writer resout) throws IOException {

    // First, check the scripts...

    String target = wreq.getParameter("target", true);
    String processID = wreq.getParameter("ps-processId");
    String project = wreq.getParameter("source-projectname");
    String source = wreq.getParameter("source-type");
    String extension = wreq.getParameter("ps-uriExtension", wreq.getParameter("ps-uploadExtension"));
    String action = wreq.getParameter("source-actiontype");
    String doctype = wreq.getParameter("source-documenttype");
    String urltype = wreq.getParameter("source-urltype");
    String logLevel = wreq.getParameter("log-level");
    boolean downloadWorking = "true".equals(wreq.getParameter("download-working"));

    // checks if an error has been raised
    if (wreq.hasError())
      return;

    // Find the matching publish script
    File publish_script = getPublishScriptNew(project, source, extension, doctype, urltype, action);
    // if there is no upload action, default to the upload-preview action
    if (!publish_script.exists() && "upload".equals(action)) {
      File previewScript = getPublishScriptNew(project, source, extension, doctype, urltype, "upload-preview");
      if (previewScript.exists()) {
        publish_script = previewScript;
      }
    }
    if (!publish_script.exists()) {
      ServletUtils.writeError(processID, "Publish Script Not Found", "The publish script " + Files.path(this.webapp, publish_script) + " was not found", buildProperties(wreq.request(), false), resout);
      return;
    }

    // Run the publish action
    try {
      PublishManager.getInstance().publish(processID, publish_script, target, logLevel, downloadWorking, buildProperties(wreq.request(), true));
    } catch (AlreadyRunningException ex) {
      ServletUtils.alreadyRunning(processID, ex, buildProperties(wreq.request(), false), resout);
      return;
    }

    this.progress(PublishManager.getInstance().getProgressMessage(processID, true), resout);
  }

  /**
   * @param req HTTPServlet request with parameters
   * @param forPublish whether to add the properties needed to run a publish action
   * @return the detailed parameters to run a publish action
   * @throws IOException If thrown while reading the request.
   */
  private Map<String, String> buildProperties(HttpServletRequest req, boolean forPublish) throws IOException {
    // extract all the properties
    Map<String, String> properties = new HashMap<>();

    // First, preload parameters
    String pname, pvalue;
    Enumeration<String> pns = req.getParameterNames();
    while (pns.hasMoreElements()) {
      pname = pns.nextElement();
      if (pname.startsWith("ps-") || pname.startsWith("target-") || pname.startsWith("style-")) {
        pvalue = req.getParameter(pname);
        // force the name
        if (pname.startsWith("style-")) {
          properties.put("ps-" + pname, pvalue);
        } else {
          properties.put(pname, pvalue);
        }
      }
    }

    if (!forPublish)
      return properties;

    // FEW ALIASSES FOR STYLE PUBLISH ACTION

    // Group template folder to store group templates
    if (properties.containsKey("ps-groupTemplate")) {
      properties.put("ps-style-owner", properties.get("ps-groupTemplate"));
    }

    // Global template folder to store global templates
    if (properties.containsKey("ps-globalTemplate")) {
      properties.put("ps-customFolder", properties.get("ps-globalTemplate"));
    }

    // WORKING FOLDER

    File publishRoot = new File(Settings.getContextPath(), "/WEB-INF/state/publish");
    File workingRoot = new File(publishRoot, "working");

    // Define working directory
    properties.put("ps-working", new File(workingRoot, buildWorkingFolder(req)).getCanonicalPath());

    // Recompute properties to NOT depend on the publish's name
    properties.put("ps-workingRoot", workingRoot.getCanonicalPath());
    properties.put("ps-webRoot", publishRoot.getCanonicalPath());

    properties.put("ps-engineUrl", GlobalSettings.get("webSiteScheme") + "://" + GlobalSettings.get("webSiteAddress") + ":" + GlobalSettings.get("webSitePort") + GlobalSettings.getSitePrefix() + "/publish");

    // store the session folder name (default name is the jsessionid if forced)
    // this has to be the last step, so we just override the folder if necessary
    String jsessionid = req.getParameter("ps-jsessionid");
    if (jsessionid != null) {
      properties.put("ps-sessionfolder", PublishManager.createSessionFolder(jsessionid));
    } else if (properties.containsKey("ps-username")) {
      properties.put("ps-sessionfolder", PublishManager.createSessionFolder(properties.get("ps-username")));
    }
    return properties;
  }

  /**
   * @param req HTTP request to process.
   * @return a token for the working folder of the action
   */
  private String buildWorkingFolder(HttpServletRequest req) {
    String uripath = req.getParameter("ps-uriPath");
    String uploadPath = req.getParameter("ps-uploadPath");
    boolean isFolder = "folder".equals(req.getParameter("uri-type"));
    String pshost = req.getParameter("ps-host");
    if (pshost == null) pshost = "";

    String work;
    if (uripath != null) {
      String host = req.getParameter("ps-uriHost");
      work = (host == null? pshost : host) + uripath + (isFolder ? "/ps-folder" : "/ps-uri");
    } else if (uploadPath != null) {
      work = pshost + "/ps-users/" + req.getParameter("ps-username") + (uploadPath.startsWith("/") ? "" : "/") + uploadPath + "/ps-upload";
    } else {
      String gpfolder = req.getParameter("ps-groupFolder");
      work = pshost + (gpfolder == null ? "" : gpfolder) + "/ps-group";
    }
    return work.replaceAll("\\.\\.", "_");
  }

  /**
   * Cancels the given publication.
   *
   * @param req    HTTP request to process.
   * @param out    Where to write the response
   *
   * @throws IOException Thrown if there is a problem while writing the response.
   */
  private void cancel(HttpServletRequest req, Writer out) throws IOException {
    String processID = req.getParameter("ps-processId");
    PublishManager manager = PublishManager.getInstance();
    if (processID != null) {
      manager.cancel(processID);
      Map<String, StringBuffer> msgs = manager.peek(Collections.singleton(processID));

      XMLWriter xml = new XMLWriterImpl(out);
      xml.openElement("cancel");
      xml.writeXML(msgs.get(processID).toString());
      xml.closeElement();
    } else {
      Map<String, String> props = buildProperties(req, false);
      manager.cancel(props);
      this.progress(manager.getProgressMessage(props, true), out);
    }
  }

  /**
   * Peeks at the current log of the given publications.
   * If no process ID is specified, all processes are peeked.
   *
   * @param req     HTTP request to process, <code>ps-processId</code> is a list of tokens of publication to peek.
   * @param out     Where to write the response.
   *
   * @throws IOException Thrown if there is a problem while writing the response.
   */
  private void peek(HttpServletRequest req, Writer out) throws IOException {

    String[] processIDs = req.getParameterValues("ps-processId");

    // Peek at the requested processes, or all of them
    Map<String, StringBuffer> msgs = PublishManager.getInstance().peek(processIDs == null || processIDs.length == 0 ? null : Arrays.asList(processIDs));

    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("peeks", true);
    for (String key : msgs.keySet()) {
      xml.writeXML(msgs.get(key).toString());
    }
    xml.closeElement();
  }

  // XML RESULTS -----------------------------------------------------

  /**
   * Writes the progress log to the response.
   *
   * @param sb       Buffer with required information.
   * @param out      Where to write the response.
   *
   * @throws IOException Thrown if there is a problem while writing the response.
   */
  private void progress(StringBuffer sb, Writer out) throws IOException {
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("check");
    xml.writeXML(sb.toString());
    xml.closeElement();
  }

  // GET SCRIPTS -----------------------------------------------------

  /**
   *
   * @param project    The project name
   * @param source     The source type
   * @param extension  The file extension of the source
   * @param doctype    The document type
   * @param urltype    The URL type
   * @param action     The action type
   * @return the path to the build.xml ANT script needed to run the publication action.
   * @throws IOException Thrown if there is a problem while constructing the path to the script.
   */
  private File getPublishScriptNew(String project, String source, String extension, String doctype, String urltype, String action) throws IOException {
    String lib = project + File.separator + (Strings.isEmpty(doctype) ? source + File.separator : "");

    // default is custom
    File templates = new File(this.webapp, "WEB-INF" + ("default".equals(project) ? "" : File.separator + "config") + File.separator + "template");

    // special case with schedules which are not included in project detailed tree
    String scriptPath;
    if ("schedule".equals(source)) {
      scriptPath = project + File.separator + source + File.separator + "build.xml";
    } else {
      scriptPath = lib + ("url".equals(source) || !"document".equals(source) || Strings.isEmpty(extension) ? "" : extension.toLowerCase() + File.separator) + (Strings.isEmpty(doctype) ? "" : doctype + File.separator) + (Strings.isEmpty(urltype) ? "url".equals(source) ? "default" + File.separator : "" : urltype + File.separator) + action + File.separator + "build.xml";
    }
    return Files.descendantFile(templates, scriptPath);
  }

}
