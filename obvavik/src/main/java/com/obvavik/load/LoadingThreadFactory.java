package com.obvavik.load;

import com.obvavik.base.rule.Notify;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Generates loading threads using an specific XML format
 * (upload-request 1.0/2.0/3.0 DTDs).
 */
public final class LoadingThreadFactory {

  private final static Logger LOGGER = LoggerFactory.getLogger(LoadingThreadFactory.class);

  /**
   * The DOCTYPE declaration for version 1.0 of the upload request.
   */
  private static final String DTD_DECLARATION_1_0 = "<!DOCTYPE upload-request PUBLIC \"-//ObvaVik//DTD::Upload Request 1.0//EN\" \"upload-request-1.0.dtd\" >";

  /**
   * The DOCTYPE declaration for version 2.0 of the upload request.
   */
  private static final String DTD_DECLARATION_2_0 = "<!DOCTYPE upload-request PUBLIC \"-//ObvaVik//DTD::Upload Request 2.0//EN\" \"upload-request-2.0.dtd\" >";

  /**
   * The DOCTYPE declaration for version 3.0 of the upload request.
   */
  private static final String DTD_DECLARATION_3_0 = "<!DOCTYPE upload-request PUBLIC \"-//ObvaVik//DTD::Upload Request 3.0//EN\" \"upload-request-3.0.dtd\" >";

  /**
   * Entity resolver used to locate dtd and entities.
   */
  private final static LoadEntityResolver ENTITY_RESOLVER = new LoadEntityResolver();

  /**
   * The XML factory to recycle.
   */
  private static SAXParserFactory factory = null;

  /**
   * The error handler.
   */
  private final static LoadingThreadErrorHandler ERROR_HANDLER = new LoadingThreadErrorHandler();

  /**
   * No-instantiation
   */
  private LoadingThreadFactory() {
  }

  /**
   * Initialise the factory if needed.
   */
  private static void initFactory() {
    // This is a lazy, unsynchronised check-then-set. Concurrent first calls may each build a
    // factory, and the last assignment is the one kept.
    if (factory != null)
      return;

    SAXParserFactory sf = SAXParserFactory.newInstance();
    // turn on DTD validation.
    sf.setValidating(true);

    // tell the parser to validate the XML
    try {
      // A failure to enable the feature is only logged. The factory is still stored, with
      // setValidating(true) already applied.
      sf.setFeature("http://xml.org/sax/features/validation", true);

    } catch (SAXNotRecognizedException e) {
      LOGGER.error("Failed to create SAX parser factory", e);

    } catch (SAXNotSupportedException e) {
      LOGGER.error("Failed to create SAX parser factory", e);

    } catch (ParserConfigurationException e) {
      LOGGER.error("Failed to create SAX parser factory", e);

    }
    factory = sf;
  }

  /**
   * Create a default thread with the provided username and group.
   * 
   * @param username
   *          The username.
   * @param isContributor
   *          Whether the user is a contributor.
   * @param group
   *          The group.
   * @param loadingZone
   *          The loading zone.
   * 
   * @return The LoadingThread with defaults set in.
   */
  public static LoadingThread createDefault(String username, boolean isContributor, Group group, LoadingZone loadingZone) {
    LoadingThread lt = new LoadingThread(username, isContributor, group, loadingZone);
    lt.setDefaults();
    return lt;
  }

  /**
   * Create a default thread with the provided username and group.
   * 
   * @param username
   *          The username.
   * @param isContributor
   *          Whether the user is a contributor.
   * @param groupid
   *          The group id.
   * @param groupname
   *          The group name.
   * @param loadingZone
   *          The loading zone.
   * 
   * @return The LoadingThread with defaults set in.
   */
  public static LoadingThread createDefault(String username, boolean isContributor, Long groupid, String groupname, LoadingZone loadingZone) {
    LoadingThread lt = new LoadingThread(username, isContributor, groupid, groupname, loadingZone);
    lt.setDefaults();
    return lt;
  }

  /**
   * Create a loadingThread from an XML request.
   * 
   * @param xmlRequest  The xml input.
   * @param username    The username making the request
   * @param isContributor Whether the user is a contributor
   * @param group       The group of the ObvaVik site.
   * @param jsessionid  The current session of ObvaVik
   * @param loadingZone The loading zone in where to find files
   * 
   * @return The LoadingThread.
   * @throws IOException 
   * @throws SAXException 
   */
  public static LoadingThread createFromXMLRequest(InputStream xmlRequest, String username, boolean isContributor, Group group, String jsessionid, LoadingZone loadingZone) throws IOException, SAXException {
    initFactory();

    // Create loading thread.
    LoadingThread lt = new LoadingThread(username, isContributor, group, loadingZone);

    XMLReader parser = null;
    try {
      // A new parser and handler are made per request, because the handler keeps per-document
      // state in its fields.
      SAXParser sp = factory.newSAXParser();
      parser = sp.getXMLReader();

    } catch (ParserConfigurationException e) {
      LOGGER.error("Failed to create SAX parser", e);
      throw new UnforeseenException(e);
    }

    // Create the reader/handler
    parser.setContentHandler(new LoadingThreadFactory.Handler(lt, loadingZone, isContributor, jsessionid));
    parser.setEntityResolver(ENTITY_RESOLVER);
    parser.setErrorHandler(ERROR_HANDLER);
    String content = IOUtils.toString(xmlRequest, StandardCharsets.UTF_8);
    // The request body is read in full as UTF-8, and a DOCTYPE chosen from its version attribute
    // is put in front of it, after any XML declaration, so the validating parser always has a DTD
    // to check against. A request that already holds its own DOCTYPE would then carry two of them.
    parser.parse(new InputSource(new StringReader(withDTDDeclaration(content))));
    return lt;
  }
  
  /**
   * <p>Create a preview thread from an XML request
   * 
   * @param xmlRequest  The xml input.
   * @param username    The username making the request
   * @param group       The group of the ObvaVik site.
   * @param jsessionid  The current session of ObvaVik
   * @param loadingZone The loading zone in where to find files
   * 
   * @return The PreviewThread.
   * @throws IOException 
   * @throws SAXException 
   */
  public static PreviewThread createPreviewFromXMLRequest(InputStream xmlRequest, String username, Group group, String jsessionid, LoadingZone loadingZone) throws IOException, SAXException {
    initFactory();

    // Create preview thread.
    PreviewThread pt = new PreviewThread(username, group, loadingZone);

    XMLReader parser = null;
    try {
      SAXParser sp = factory.newSAXParser();
      parser = sp.getXMLReader();

    } catch (ParserConfigurationException e) {
      LOGGER.error("Failed to create SAX parser", e);
      throw new UnforeseenException(e);
    }

    // Create the reader/handler
    LoadingThreadFactory.Handler handler = new Handler(pt, loadingZone, false, jsessionid); 
    parser.setContentHandler(handler);  
    parser.setEntityResolver(ENTITY_RESOLVER);
    parser.setErrorHandler(ERROR_HANDLER);
    String content = IOUtils.toString(xmlRequest, StandardCharsets.UTF_8);
    parser.parse(new InputSource(new StringReader(withDTDDeclaration(content))));
    return pt;
  }

  /**
   * @return the DOCTYPE declaration matching the version of the request.
   */
  private static String getDTDDeclaration(String content) {
    // determine version
    boolean is30 = content.indexOf("<upload-request version=\"3.0\"") != -1 || content.indexOf("<upload-request version='3.0'") != -1;
    boolean is20 = content.indexOf("<upload-request version=\"2.0\"") != -1 || content.indexOf("<upload-request version='2.0'") != -1;
    // Version 3.0 takes precedence when both markers appear. Anything without a 2.0 or 3.0 marker,
    // including other version numbers or spacing, falls back to the 1.0 DTD.
    if (is20 == false && is30 == false) {
      return LoadingThreadFactory.DTD_DECLARATION_1_0;
    } else if (is30 == false) {
      return LoadingThreadFactory.DTD_DECLARATION_2_0;
    } else {
      return LoadingThreadFactory.DTD_DECLARATION_3_0;
    }
  }

  /**
   * @return the content with the matching DOCTYPE declaration inserted after any XML declaration.
   */
  private static String withDTDDeclaration(String content) {
    String dtd = getDTDDeclaration(content);
    if (content.startsWith("<?xml")) {
      int end = content.indexOf("?>");
      if (end != -1) {
        return content.substring(0, end + 2) + dtd + content.substring(end + 2);
      }
    }
    return dtd + content;
  }

  /**
   * Resolves the upload request DTDs from the classpath.
   */
  private static final class LoadEntityResolver implements EntityResolver {

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
      // Public identifiers are matched by prefix and mapped to DTDs bundled on the classpath.
      // Returning null for any other entity lets the parser resolve it by its system identifier.
      if (publicId != null && publicId.startsWith("-//ObvaVik//DTD::Upload Request 1.0")) {
        return new InputSource(LoadingThreadFactory.class.getResourceAsStream("/com/obvavik/upload/upload-request-1.0.dtd"));
      }
      if (publicId != null && publicId.startsWith("-//ObvaVik//DTD::Upload Request 2.0")) {
        return new InputSource(LoadingThreadFactory.class.getResourceAsStream("/com/obvavik/upload/upload-request-2.0.dtd"));
      }
      if (publicId != null && publicId.startsWith("-//ObvaVik//DTD::Upload Request 3.0")) {
        return new InputSource(LoadingThreadFactory.class.getResourceAsStream("/com/obvavik/upload/upload-request-3.0.dtd"));
      }
      return null;
    }
  }

  /**
   * Error handler that fails on any error or warning.
   */
  private static class LoadingThreadErrorHandler implements ErrorHandler {

    /**
     * error, fatalError and warning all rethrow, so any DTD validation problem or warning aborts
     * the parse and reaches the caller as a SAXException.
     */
    @Override
    public void error(SAXParseException exception) throws SAXException {
      throw exception;
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
      throw exception;
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
      throw exception;
    }
  }

  /**
   * The internal sax parser handler.
   */
  private static final class Handler extends DefaultHandler {
    private static final String FILE_ELEMENT = "file";
    private static final String MEDIATYPE_ELEMENT = "mediatype";

    private static final String TITLE_ATTRIBUTE = "title";
    private static final String DOCID_ATTRIBUTE = "docid";
    private static final String LABELS_ATTRIBUTE = "labels";
    private static final String FILENAME_ATTRIBUTE = "filename";
    private static final String DESCRIPTION_ATTRIBUTE = "description";
    private static final String PATH_ATTRIBUTE = "path";

    private static final String ACTION_ELEMENT = "action";
    private static final String TARGET_ATTRIBUTE = "target";
    private static final String PROJECT_ATTRIBUTE = "project";
    private static final String DOCTYPE_ATTRIBUTE = "doctype";
    private static final String DELAY_ATTRIBUTE = "delay";

    private static final String PARAM_ELEMENT = "param";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String VALUE_ATTRIBUTE = "value";

    private static final String CREATEXREFS_ELEMENT = "createxrefs";

    private static final String INDEX_ELEMENT = "index";

    private static final String VALIDATE_ELEMENT = "validate";

    private static final String OVERWRITE_ELEMENT = "overwrite";
    private static final String INCLUDE_PROPERTIES_ATTRIBUTE = "include-properties";
    private static final String SUMMARY_ATTRIBUTE = "summary";

    private static final String WORKFLOW_ELEMENT = "workflow";
    private static final String WORKFLOW_STATUS_ATTRIBUTE = "status";
    private static final String WORKFLOW_PRIORITY_ATTRIBUTE = "priority";
    private static final String WORKFLOW_ASSIGNTO_ATTRIBUTE = "assignto";
    private static final String WORKFLOW_DUEDATE_ATTRIBUTE = "duedate";
    private static final String WORKFLOW_LABELS_ATTRIBUTE = "labels";
    private static final String WORKFLOW_NOTIFICATION_ATTRIBUTE = "notification";

    private static final String MESSAGE_ELEMENT = "message";
    private static final String MESSAGE_SUBJECT_ATTRIBUTE = "subject";
    private static final String MESSAGE_LABELS_ATTRIBUTE = "labels";
    private static final String MESSAGE_NOTIFICATION_ATTRIBUTE = "notification";

    private static final String NOTIFICATION_ELEMENT = "notification";
    private static final String NOTIFICATION_SUBJECT_ATTRIBUTE = "subject";
    private static final String NOTIFICATION_BROADCAST_ATTRIBUTE = "broadcast";
    private static final String NOTIFICATION_BROADCASTALL_ATTRIBUTE = "broadcastall";
    private static final String NOTIFICATION_BROADCASTAPPROVERS_ATTRIBUTE = "broadcastapprovers";
    private static final String NOTIFICATION_LABELS_ATTRIBUTE = "labels";
    private static final String NOTIFICATION_STATUS_ATTRIBUTE = "status";

    private final LoadingThread _thread;
    private final PreviewThread _previewthread;

    /**
     * The session of ObvaVik, passed on to the ant scripts created.
     */
    private final String _jsessionid;
    private final boolean _isContributor;
    private final LoadingZone _zone;
    
    // Transients
    private transient IncomingFile currentFile = null;
    private transient AntScriptDetails currentScript = null;
    private transient SendNotification currentNotificationSender = null;
    private transient AddWorkflow workflow = null;
    private transient String currentElement = null;
    private transient String currentMediaType = null;
    private transient boolean overwriteSummary = false;

    private final StringBuilder currentText = new StringBuilder();

    public Handler(LoadingThread lt, LoadingZone lz, boolean isContributor, String jsessionid) {
      this._thread = lt;
      this._zone = lz;
      this._previewthread = null;
      this._isContributor = isContributor;
      this._jsessionid = jsessionid;
    }

    public Handler(PreviewThread pt, LoadingZone lz, boolean isContributor, String jsessionid) {
      this._thread = null;
      this._zone = lz;
      this._previewthread = pt;
      this._isContributor = isContributor;
      this._jsessionid = jsessionid;
    }

    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) {

      currentElement = qName;

      if (FILE_ELEMENT.equals(qName)) {
        // check if want to use file
        String path = atts.getValue(PATH_ATTRIBUTE);
        // remove beginning / if there is
        if (path.charAt(0) == '/') {
          path = path.substring(1);
        }
        
        IncomingFile f;
        
        // ignore files that do not exist in the loading zone
        IncomingFile actualFile = _zone.existingFile(path);
        // A file that does not exist in the loading zone is skipped without error. currentFile
        // is then cleared, so its attributes are not applied and its end tag adds nothing.
        if (actualFile.exists()) {
          f = actualFile;
          
        } else {
          currentFile = null;
          return;
        }

        currentFile = f;

        // update file parameters
        if (atts.getValue(DOCID_ATTRIBUTE) != null) {
          currentFile.setDocumentid(atts.getValue(DOCID_ATTRIBUTE));
        }
        if (atts.getValue(TITLE_ATTRIBUTE) != null) {
          currentFile.setUsertitle(atts.getValue(TITLE_ATTRIBUTE));
        }
        if (atts.getValue(DESCRIPTION_ATTRIBUTE) != null) {
          currentFile.setDescription(atts.getValue(DESCRIPTION_ATTRIBUTE));
        }
        if (atts.getValue(FILENAME_ATTRIBUTE) != null) {
          currentFile.setFilename(atts.getValue(FILENAME_ATTRIBUTE));
        }
        String labels = atts.getValue(LABELS_ATTRIBUTE);
        if (labels != null) {
          currentFile.setLabels(Strings.split(labels, ','));
        }

      } else if (MEDIATYPE_ELEMENT.equals(qName) && _thread != null) {

        currentMediaType = atts.getValue(VALUE_ATTRIBUTE);
        // A mediatype with no value is skipped, so actions inside it are treated as file-level
        // actions.
        if (currentMediaType == null)
          return;

        String[] atLabels = null;
        if (atts.getValue(LABELS_ATTRIBUTE) != null) {
          atLabels = Strings.split(atts.getValue(LABELS_ATTRIBUTE), ',');
        }

        _zone.addMediaType(currentMediaType, atLabels, atts.getValue(TITLE_ATTRIBUTE), atts.getValue(DOCID_ATTRIBUTE));

      } else if (ACTION_ELEMENT.equals(qName)) {

        String actionProject = atts.getValue(PROJECT_ATTRIBUTE);
        String actionTarget = atts.getValue(TARGET_ATTRIBUTE);

        if (actionProject != null && actionTarget != null) {
          // An action needs both project and target. Otherwise currentScript stays null, and its
          // params and end tag are ignored.
          currentScript = new AntScriptDetails(actionProject, atts.getValue(DOCTYPE_ATTRIBUTE), actionTarget, atts.getValue(DELAY_ATTRIBUTE));
        }
      } else if (PARAM_ELEMENT.equals(qName) && currentScript != null) {

        String paramName = atts.getValue(NAME_ATTRIBUTE);
        String val = atts.getValue(VALUE_ATTRIBUTE);
        
        if (paramName != null && val != null) {
          // A duplicate param name replaces the earlier value.
          currentScript.params.put(paramName, val);
        }
        
      } else if (WORKFLOW_ELEMENT.equals(qName)) {
        
        String status = atts.getValue(WORKFLOW_STATUS_ATTRIBUTE);
        // A workflow element with no status, or an empty one, creates nothing, and its end tag is
        // then skipped because workflow stays null.
        if (status != null && !status.isEmpty()) {

          // For preview requests _thread is null. The workflow is built but never attached,
          // because its end handler requires _thread.
          workflow = new AddWorkflow(_thread);
          workflow.setStatus(status);
          workflow.setPriority(atts.getValue(WORKFLOW_PRIORITY_ATTRIBUTE));
          String assign = atts.getValue(WORKFLOW_ASSIGNTO_ATTRIBUTE);
          // An empty assignto sets the assignee to 0. A missing one leaves it unset. A value with
          // non-digits is logged and ignored. Long.parseLong can still throw NumberFormatException
          // on a digit string longer than a long can hold, for example 20 digits.
          if ("".equals(assign)) {
            workflow.setAssignTo(0L);
          } else if (assign != null) {
            if (Strings.isDigits(assign)) {
              workflow.setAssignTo(Long.parseLong(assign));
            } else {
              LOGGER.warn("Ignoring invalid assignto {}", assign);
            }
          }
          String due = atts.getValue(WORKFLOW_DUEDATE_ATTRIBUTE);
          // An empty duedate sets the epoch date (new Date(0L)) instead of leaving it unset. An
          // unparseable date is logged and ignored, and the rest of the workflow is kept.
          if ("".equals(due)) {
            workflow.setDueDate(new Date(0L));
          } else if (due != null) {
            try {
              workflow.setDueDate(ISO8601.parseAuto(due));
            } catch (ParseException ex) {
              LOGGER.warn("Ignoring invalid due date {}: {}", due, ex.getMessage());
            }
          }
          workflow.setNotification(Notify.fromString(atts.getValue(WORKFLOW_NOTIFICATION_ATTRIBUTE)));

          String labels = atts.getValue(WORKFLOW_LABELS_ATTRIBUTE);
          if (labels != null) {
            workflow.setLabels(Strings.split(labels, ','));
          }
        }
      } else if (MESSAGE_ELEMENT.equals(qName)) {
        currentNotificationSender = new SendNotification(_thread);
        currentNotificationSender.setSubject(atts.getValue(MESSAGE_SUBJECT_ATTRIBUTE));
        currentNotificationSender.setNotify(atts.getValue(MESSAGE_NOTIFICATION_ATTRIBUTE));
        String labels = atts.getValue(MESSAGE_LABELS_ATTRIBUTE);
        
        if (labels != null) {
          currentNotificationSender.setLabels(Strings.split(labels, ','));
        }
        
      } else if (NOTIFICATION_ELEMENT.equals(qName)) {
        currentNotificationSender = new SendNotification(_thread);
        currentNotificationSender.setStatus(atts.getValue(NOTIFICATION_STATUS_ATTRIBUTE));
        currentNotificationSender.setSubject(atts.getValue(NOTIFICATION_SUBJECT_ATTRIBUTE));
        currentNotificationSender.setNotify(atts.getValue(NOTIFICATION_BROADCAST_ATTRIBUTE));
        Boolean.parseBoolean(atts.getValue(NOTIFICATION_BROADCASTAPPROVERS_ATTRIBUTE));
        String labels = atts.getValue(NOTIFICATION_LABELS_ATTRIBUTE);
        if (labels != null) {
          currentNotificationSender.setLabels(Strings.split(labels, ','));
        }
        
      } else if (OVERWRITE_ELEMENT.equals(qName) && _thread != null) {
        _thread.setOverwriteExistingProperties("true".equals(atts.getValue(INCLUDE_PROPERTIES_ATTRIBUTE)));
        overwriteSummary = "true".equals(atts.getValue(SUMMARY_ATTRIBUTE));
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Text is collected only for elements whose end handler reads currentText. currentElement
      // follows the latest start tag, so text after a child element ends is still added under that
      // child's name.
      if (INDEX_ELEMENT.equals(currentElement) || CREATEXREFS_ELEMENT.equals(currentElement) || OVERWRITE_ELEMENT.equals(currentElement) || VALIDATE_ELEMENT.equals(currentElement) || MESSAGE_ELEMENT.equals(currentElement) || NOTIFICATION_ELEMENT.equals(currentElement) || WORKFLOW_ELEMENT.equals(currentElement)) {
        currentText.append(ch, start, length);
      }
    }

    @Override
    public void endElement(String uri, String name, String qName) throws SAXException {

      // An action inside a mediatype expands into one script per incoming file already registered
      // for that media type. Files are only registered when their file element ends, so the files
      // must come before the mediatype block in the document.
      if (ACTION_ELEMENT.equals(qName) && currentScript != null && _thread != null && currentMediaType != null) {
        // add for each of the elements in the media type list
        for (IncomingFile f : _zone.getIncomingFiles(currentMediaType)) {
          _thread.addAntScript(currentScript.toAntScript(_thread, _jsessionid, f));
        }
        currentScript = null;
      } else if (ACTION_ELEMENT.equals(qName) && currentScript != null && _thread != null) {
        // An action outside a mediatype binds to the last file seen. currentFile is never reset
        // when a file ends, so a later action still uses the previous file. Without a file (none
        // came before, or it is not in the loading zone) the action is dropped.
        if (currentFile != null)
          _thread.addAntScript(currentScript.toAntScript(_thread, _jsessionid, currentFile));
        currentScript = null;
      } else if (ACTION_ELEMENT.equals(qName) && currentScript != null && _previewthread != null && currentFile != null) {
        _previewthread.setAntScript(currentScript.toAntScript(_previewthread, _jsessionid, currentFile));
        currentScript = null;
      } else if (FILE_ELEMENT.equals(qName) && currentFile != null && _thread != null) {
        
        // Registering the file here makes it visible to later mediatype actions.
        _zone.addIncomingFile(currentFile);

      } else if (MEDIATYPE_ELEMENT.equals(qName) && currentMediaType != null) {
        currentMediaType = null;

      } else if (INDEX_ELEMENT.equals(qName) && _thread != null) {
        _thread.setIndex(Boolean.parseBoolean(currentText.toString()));
        currentText.setLength(0);

      } else if (CREATEXREFS_ELEMENT.equals(qName) && _thread != null) {
        _thread.setCreateXRefs(Boolean.parseBoolean(currentText.toString()));
        currentText.setLength(0);

      } else if (OVERWRITE_ELEMENT.equals(qName) && _thread != null) {
        boolean overwrite = Boolean.parseBoolean(currentText.toString());
        // The body text and the summary attribute map to the behaviour as follows: true with
        // summary="true" gives SUMMARY_ALWAYS, true alone gives OVERWRITE, false with summary
        // gives SUMMARY_IF_NEEDED, and false alone gives FAIL. Boolean.parseBoolean treats any
        // text other than "true" (case-insensitive) as false.
        _thread.setOverwrite(overwrite && overwriteSummary ? LoadingThread.OverwriteBehavior.SUMMARY_ALWAYS 
            : overwrite ? LoadingThread.OverwriteBehavior.OVERWRITE
            : overwriteSummary ? LoadingThread.OverwriteBehavior.SUMMARY_IF_NEEDED 
            : LoadingThread.OverwriteBehavior.FAIL);
        currentText.setLength(0);
      } else if (VALIDATE_ELEMENT.equals(qName) && _thread != null) {
        _thread.setValidateSchematron(Boolean.parseBoolean(currentText.toString()));
        currentText.setLength(0);
        
      } else if (WORKFLOW_ELEMENT.equals(qName) && workflow != null && _thread != null) {
        if (currentText.length() > 0) {
          workflow.setMessage(currentText.toString());
        }
        _thread.setWorkflow(workflow);
        currentText.setLength(0);
        
      } else if (MESSAGE_ELEMENT.equals(qName) && currentNotificationSender != null && _thread != null) {
        if (currentText.length() > 0) {
          currentNotificationSender.setMessage(currentText.toString());
        }
        // The message and notification elements share one sender slot, so whichever ends last
        // replaces the sender set earlier.
        _thread.setNotificationSender(currentNotificationSender);
        currentText.setLength(0);
        
      } else if (NOTIFICATION_ELEMENT.equals(qName) && currentNotificationSender != null && _thread != null) {
        if (currentText.length() > 0) {
          currentNotificationSender.setMessage(currentText.toString());
        }
        _thread.setNotificationSender(currentNotificationSender);
        currentText.setLength(0);
      }
    }
  }
  
  /**
   * A holder object for packaging up the attributes and parameters for an ant script.
   */
  private static final class AntScriptDetails {
    private final String project;
    private final String doctype;
    private final String target;
    private final Long delay;
    private final Map<String, String> params = new HashMap<>();

    public AntScriptDetails(String project, String doctype, String target, String delayText) {
      this.project = project;
      this.doctype = doctype;
      this.target = target;
      Long parsedDelay;
      if (delayText != null) {
        try {
          // A delay that is not a valid long is dropped, and the script then keeps its default
          // status-check delay.
          parsedDelay = Long.valueOf(delayText);
        } catch (NumberFormatException e) {
          parsedDelay = null;
        }
      } else {
        parsedDelay = null;
      }
      this.delay = parsedDelay;
    }
    
    private AntScript toAntScript(final ProcessThread lt, final String _jsessionid, final IncomingFile f) {
      AntScript ascript = new AntScript(lt, project, doctype, target, _jsessionid, f);
      if (delay != null) {
        ascript.setStatusCheckDelay(delay);
      }
      for (String name : params.keySet()) {
        ascript.addParam(name, params.get(name));
      }
      return ascript;
    }
  }
}
