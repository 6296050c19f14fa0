/*
 * Sends one action to the Publish Engine as a form-encoded POST and turns the reply into a
 * response string and a stack of log messages. The action is fixed in the constructor, and callers
 * fill in context through the setters before calling run(). run() validates the fields, logs a
 * start message for PUBLISH and derives parameters from the URI, the group and the setters. It
 * then posts them all and parses the reply. Parameters build up in a multi-valued map, so a name
 * that is set twice is sent twice, and calling run() again adds the derived values once more.
 */
package com.obvavik.publish;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Sends publish requests to the Publish Engine.
 *
 */
public final class Publisher {

  /**
   * Possible publish actions.
   */
  public enum PublisherAction {
    PUBLISH, CHECK, CANCEL, CHECKALL, PEEK
  }

  /**
   * A URI behavior string must split on "-" into exactly this many parts: format, config and css.
   */
  private static final int BEHAVIOR_SIZE = 3;
  private static final int BUFFER_SIZE = 2048;

  private static Logger logger = LoggerFactory.getLogger(Publisher.class);

  /** Parameter passed by the calling webapp */
  private String sourceProjectName = null;
  private String sourceActionType = null;
  private String sourceDoctype = null;
  private String sourceType = null;
  private String jsessionid = null;
  private String processID = null;
  private String username = null;
  private String userID = null;
  private String userFirstname = null;
  private String userSurname = null;
  private URI uri;
  private Group group;

  /**
   * Both are set by run(): on a successful parse, messages is replaced by the handler's stack; on
   * a parse failure, two messages are pushed onto it.
   */
  private String response = null;
  private Stack<PublishLogMessage> messages = new Stack<>();

  private String target = null;

  private final PublisherAction action;

  /**
   * Maps each name to its values in the order they were added; since ConcurrentHashMap rejects
   * nulls, setParameter drops null names and values.
   */
  private final Map<String, List<String>> parameters = new ConcurrentHashMap<>();

  /**
   * Paths are cut after this many characters to give the NoPrefix variants, without checking that
   * they start with the prefix.
   */
  private final String sitePrefix;


  public Publisher(PublisherAction theaction) {
    this.action = theaction;
    this.sitePrefix = TemplateConstants.get("sitePrefix");

    // add site parameters
    setParameter("ps-host", TemplateConstants.get("webSiteAddress"));
    // The port prefers the apiPort global setting and falls back to webSitePort, the same choice
    // getPublisherURL makes.
    setParameter("ps-port", GlobalSettings.get("apiPort", TemplateConstants.get("webSitePort")));
    setParameter("ps-servletPrefix", TemplateConstants.get("servletPrefix"));
    setParameter("ps-sitePrefix", this.sitePrefix);
  }

  public void setConfigProjectName(String projectname) {
    this.sourceProjectName = projectname;
  }

  public void setActionType(String actiontype) {
    this.sourceActionType = actiontype;
  }

  public void setSourceDocumentType(String doctype) {
    this.sourceDoctype = doctype;
  }

  public void setSourceType(String type) {
    this.sourceType = type;
  }

  public void setProcessID(String theprocessID) {
    this.processID = theprocessID;
  }

  public void setJsessionid(String thejsessionid) {
    this.jsessionid = thejsessionid;
  }

  public void setGroup(Group thegroup) {
    this.group = thegroup;
  }

  public void setUri(URI theuri) {
    this.uri = theuri;
  }

  public String getProcessID() {
    return this.processID;
  }

  /**
   * @return the Publish Engine response.
   */
  public String getResponse() {
    return this.response;
  }

  public Stack<PublishLogMessage> getPublishMessages() {
    return this.messages;
  }

  public void setUsername(String theUsername) {
    this.username = theUsername;
  }

  public void setUserID(String theID) {
    this.userID = theID;
  }

  public void setUserFirstname(String theFirstname) {
    this.userFirstname = theFirstname;
  }

  public void setUserSurname(String theSurname) {
    this.userSurname = theSurname;
  }

  public void setTarget(String t) {
    this.target = t;
  }

  public void setParameter(String pname, String pvalue) {
    // These reserved names are ignored because run() writes type, action and ps-jsessionid itself
    // at the head of the body, so callers cannot override them.
    if (pname == null || pvalue == null || "action".equals(pname) || "type".equals(pname) || "script".equals(pname)
        || "ps-jsessionid".equals(pname)) {
      return;
    }

    // Values are appended, not replaced: setting target to "a" twice sends target=a&target=a.
    List<String> alreadythere = this.parameters.get(pname);
    if (alreadythere == null) {
      alreadythere = new ArrayList<>();
    }
    alreadythere.add(pvalue);
    this.parameters.put(pname, alreadythere);
  }

  /**
   * <b>Calls the Publish Engine servlet to run the publish script</b>
   *
   * @throws IOException If the request to the Publish Engine fails
   */
  public void run() throws IOException {
    // Log start
    if (this.action == PublisherAction.PUBLISH) {
      // A publish needs a target and at least one of a uri or a group.
      if ((this.uri == null && this.group == null) || this.target == null)
        throw new IllegalStateException("Missing Parameters: you need to specify a uri or a group and a target.");
      // With no ID given, one is built as "id-" followed by the current epoch milliseconds.
      if (this.processID == null) {
        // generate a process id from now
        this.processID = "id-" + System.currentTimeMillis() + "";
      }
      // The start message is built before the derived parameters are added, so its content lists
      // only the ps-param- entries that callers have set.
      PublishLogMessage msg = PublishLogMessage.newInstance("start", null, this.processID, this.group);
      msg.setURIPath(this.uri == null ? null : this.uri.getDecodedPath());
      msg.setContent(buildStartLogMessage());
      msg.setTitle(getTitle());
      PublishLogger.getInstance().info(msg);
    } else if (this.action == PublisherAction.CHECK) {
      // A check needs at least one of a process ID, a uri or a group; CANCEL, CHECKALL and PEEK
      // are not validated.
      if (this.processID == null && this.uri == null && this.group == null)
        throw new IllegalStateException("Missing Parameters: you need to specify a uri or a group.");
    }

    // add parameters related to the URI
    addURIDetails();

    // add parameters related to the group
    addGroupDetails();

    // add parameters specific to the task
    addParameters();

    logger.debug("New {} with id {}", getAction(), getProcessID());

    // Without a configured engine URL, getPublisherURL points at this site's own address, so the
    // local document root is passed along.
    if (GlobalSettings.get("publishEngineUrl") == null) {
      setParameter("ps-documentsRoot", Settings.getDocumentPath());
    }

    // Setup a URL connection to PublishEngine
    HttpURLConnection con = (HttpURLConnection) new URL(PublisherUtils.getPublisherURL()).openConnection();
    con.setDoOutput(true);
    // Redirects are not followed, so a 3xx reply counts as a non-200 and ends in an IOException.
    con.setInstanceFollowRedirects(false);
    con.setRequestMethod("POST");
    con.setDoInput(true);
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    con.connect();

    // The body begins with type=ant, the action and, if set, the session ID; the session ID is
    // written without URL encoding.
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8));
    try {
      // Check for JSession id
      writer.write("type=ant&action=" + getAction() + (jsessionid != null ? "&ps-jsessionid=" + jsessionid : ""));

      // Each value becomes its own name=value pair; the values are URL-encoded, the names are
      // written as they are.
      for (Iterator<String> pns = this.parameters.keySet().iterator(); pns.hasNext();) {
        String pname = pns.next();
        List<String> pvalues = this.parameters.get(pname);
        for (String pvalue : pvalues) {
          writer.write("&" + pname + "=" + URLCoder.encode(pvalue));
          logger.debug("Sending parameter {} with value {}", pname, pvalue);
        }
      }
    } finally {
      writer.close();
    }

    // Get the response
    int code = con.getResponseCode();
    // On a non-200 reply the error stream is read, so the exception message can include the
    // engine's body; that stream may be null, hence the check below.
    InputStream inputStream = code == HttpURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream();
    StringBuilder out = new StringBuilder();
    byte[] buffer = new byte[BUFFER_SIZE];
    int read;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      if (inputStream != null) {
        while ((read = inputStream.read(buffer)) != -1)
          bytes.write(buffer, 0, read);
      }
      // The bytes are decoded in one go, so a multi-byte UTF-8 character that spans two 2048-byte
      // reads is not split.
      out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    } finally {
      if (inputStream != null) inputStream.close();
    }
    if (code != HttpURLConnection.HTTP_OK)
      throw new IOException("Request to Publish Engine failed: " + con.getResponseMessage() + " (" + out.toString() + ")");
    try {
      // The handler is tied to this process ID; if parsing throws SAXException, the raw body is
      // kept as the response, followed by an info message holding that body and a fail message.
      PublishResponseHandler handler = PublishLogger.getInstance().createPublishResponseHandler(getProcessID());
      this.response = handler.parse(out.toString());
      this.messages = handler.getMessages();
    } catch (SAXException ex) {
      logger.error("Failed to parse publisher response", ex);
      this.response = out.toString();
      PublishLogMessage msg = PublishLogMessage.newInstance("info", null, this.processID, this.group);
      msg.setContent("Publisher response was: " + this.response);
      this.messages.add(msg);
      msg = PublishLogMessage.newInstance("fail", null, this.processID, this.group);
      msg.setContent("Failed to parse publisher response, see logs for more details");
      this.messages.add(msg);
    }
  }


  /**
   * Builds the start log content: a parameters element with one parameter per ps-param- entry,
   * prefix removed and values joined by commas. For example, ps-param-lang set to en and fr
   * becomes name="lang" value="en,fr"; if writing fails, plain text is returned instead.
   */
  private String buildStartLogMessage() {
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      xml.openElement("parameters", true);
      for (String pname : this.parameters.keySet()) {
        if (pname.startsWith("ps-param-")) {
          List<String> pvalues = this.parameters.get(pname);
          StringBuilder values = new StringBuilder();
          for (int i = 0; i < pvalues.size(); i++) {
            if (i != 0)
              values.append(',');
            values.append(pvalues.get(i));
          }
          xml.openElement("parameter", false);
          xml.attribute("name", pname.substring("ps-param-".length()));
          xml.attribute("value", values.toString());
          xml.closeElement();
        }
      }
      xml.closeElement();

    } catch (IOException ex) {
      return "Start of publishing";
    }

    return xml.toString();
  }

  /**
   * @return a String suitable as an action argument for project.
   */
  private String getAction() {
    // Maps each enum value to the lowercase word sent as the action field; null is returned only
    // when the action itself is null.
    if (this.action == PublisherAction.CANCEL) {
      return "cancel";
    } else if (this.action == PublisherAction.PUBLISH) {
      return "publish";
    } else if (this.action == PublisherAction.PEEK) {
      return "peek";
    } else if (this.action == PublisherAction.CHECK) {
      return "check";
    } else if (this.action == PublisherAction.CHECKALL) {
      return "checkall";
    } else {
      return null;
    }
  }

  private String getTitle() {
    String title = "Publish";
    if (this.sourceActionType != null) {
      // The action type gets a capital first letter, so "export" of document Home with id 42 gives
      // "Export of document Home (42)".
      title = String.valueOf(this.sourceActionType.charAt(0)).toUpperCase() + this.sourceActionType.substring(1);
    }
    if (this.uri != null) {
      title += "folder".equals(this.uri.getType()) ? " of folder " : " of document ";
      title += this.uri.getDisplayTitle() + " (" + this.uri.getId() + ")";
    } else if (this.group != null) {
      title += " group " + this.group.getName();
    }
    return title;
  }

  private void addGroupDetails() {
    if (this.group != null) {
      String groupname = this.group.getName();
      setParameter("ps-groupName", groupname);
      setParameter("ps-groupId", this.group.getId().toString());
      // Hyphens in the group name become folders: with prefix "/ps" and group "acme-docs" the
      // folder is "/ps/acme/docs", and "/acme/docs" without the prefix.
      String group_path = this.sitePrefix + "/" + this.group.getName().replace('-', '/');
      setParameter("ps-groupFolder", group_path);
      setParameter("ps-groupFolderNoPrefix", group_path.substring(this.sitePrefix.length()));
      GroupURI guri = null;
      try {
        // Groups flagged "f" take their URI from the folder rule, the rest from the default group
        // URI; if loading fails, the scheme, host and port parameters are left out.
        if (this.group.getFlags() != null && this.group.getFlags().contains("f")) {
          guri = GroupRule.getFolderGroupURI(this.group);
        } else {
          guri = GroupURIRule.getDefaultGroupURI(this.group);
        }
      } catch (GetCollectionException e) {
        logger.error("Failed to load default Group URI",e);
      }
      if (guri != null) {
        setParameter("ps-groupScheme", guri.getScheme());
        setParameter("ps-groupHost", guri.getHost().getName());
        setParameter("ps-groupPort", guri.getPort().toString());
      }

      // add custom folder (e.g. for logo)
      String custom_folder = TemplateConstants.get("customFolder");
      setParameter("ps-customFolder", custom_folder);

      // add specific style owner, if any, or use custom folder as default otherwise
      String style_owner = this.group.getOwnerDirectory();
      // style-owner falls back to the custom folder and is left out when both are null.
      if (style_owner == null) {
        style_owner = custom_folder;
      }
      if (style_owner != null) {
        setParameter("style-owner", style_owner);
      }
    }
  }

  private void addURIDetails() {
    if (this.uri != null) {

      String style_format = null;
      String style_config = null;
      String style_css = null;

      // if URI is specified, add related parameters
      if (this.uri.getBehavior() != null) {
        // For example, "html-std-main" gives style-format html, style-config std and style-css
        // main; a wrong part count logs an error and sends no style parameters, and parts that
        // come back null are skipped.
        String[] beh = RuleUtils.delimitedEmptyToArray(this.uri.getBehavior(), "-", null);
        if (beh.length != BEHAVIOR_SIZE) {
          logger.error("URI Id: {} has an invalid behavior {}", this.uri.getId(), this.uri.getBehavior());
        } else {
          // Add individual behaviour attributes
          style_format = beh[0];
          if (style_format != null) {
            setParameter("style-format", style_format);
          }
          style_config = beh[1];
          if (style_config != null) {
            setParameter("style-config", style_config);
          }
          style_css = beh[2];
          if (style_css != null) {
            setParameter("style-css", style_css);
          }
        }
      }
      if (this.uri.getType() != null) {
        setParameter("uri-type", this.uri.getType());
      }

      // source-type is derived here only when the caller set none; otherwise addParameters sends
      // the caller's value, so it is never sent twice.
      if (this.sourceType == null) {
        setParameter("source-type", "folder".equals(this.uri.getType()) ? "folder" : "document");
      }

      // add urischeme
      setParameter("ps-uriId", this.uri.getId().toString());
      setParameter("ps-uriScheme", this.uri.getScheme());
      setParameter("ps-uriHost", this.uri.getHost().getName());
      setParameter("ps-uriPort", this.uri.getPort().toString());
      String uripath = this.uri.getDecodedPath();
      setParameter("ps-uriPath", uripath);
      // With prefix "/ps", group "acme-docs" and path "/ps/acme/docs/a/b.html", NoPrefix is
      // "/acme/docs/a/b.html" and NoGroup is "/a/b.html".
      setParameter("ps-uriPathNoPrefix", uripath.substring(this.sitePrefix.length()));

      String group_path = this.group != null ? this.sitePrefix + "/" + this.group.getName().replace('-', '/') : null;
      if (group_path != null && uripath.startsWith(group_path)) {
        setParameter("ps-uriPathNoGroup", uripath.substring(group_path.length()));
      }

      // Continuing the example: Folder "/ps/acme/docs/a", FolderNoPrefix "/acme/docs/a",
      // FolderNoGroup "/a", Filename "b.html", FilenameNoExt "b" and Extension "html".
      int i = uripath.lastIndexOf('/');
      if (i != -1) {
        // uri path folder
        setParameter("ps-uriFolder", uripath.substring(0, i));
        // uri path folder minus prefix
        setParameter("ps-uriFolderNoPrefix", uripath.substring(this.sitePrefix.length(), i));
        // uri path folder minus prefix minus group path
        if (group_path != null && uripath.startsWith(group_path) && group_path.length() <= i) {
          // The length check keeps the substring valid when the path is the group folder itself,
          // as with "/ps/acme/docs", which falls through to an empty value.
          String p = uripath.substring(group_path.length(), i);
          setParameter("ps-uriFolderNoGroup", p.length() == 0 ? "" : p);
        } else {
          setParameter("ps-uriFolderNoGroup", "");
        }

        // uri path file name
        setParameter("ps-uriFilename", uripath.substring(i + 1));
        // uri path file name minus extension
        int j = uripath.lastIndexOf('.');
        // Requiring the dot after the last slash ignores dots in folder names, so
        // "/ps/v1.2/readme" has no extension.
        if (j != -1 && i < j) {
          setParameter("ps-uriFilenameNoExt", uripath.substring(i + 1, j));
          setParameter("ps-uriExtension", uripath.substring(j + 1));
        }
      }
    }
  }

  private void addParameters() {
    // Unset fields are null and are dropped by setParameter, so they are never sent; a request
    // with only a group gets source-type "group".
    setParameter("ps-processId", this.processID);
    setParameter("ps-username", this.username);
    setParameter("ps-userId", this.userID);
    setParameter("ps-userFirstname", this.userFirstname);
    setParameter("ps-userSurname", this.userSurname);
    setParameter("source-projectname", this.sourceProjectName);
    setParameter("source-actiontype", this.sourceActionType);
    setParameter("source-documenttype", this.sourceDoctype);
    setParameter("target", this.target);
    if (this.sourceType != null) {
      setParameter("source-type", this.sourceType);
    } else {
      if (this.uri == null && this.group != null) {
        setParameter("source-type", "group");
      }
    }

  }

}
