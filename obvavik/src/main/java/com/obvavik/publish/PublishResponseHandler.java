package com.obvavik.publish;

import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler for the response from a publish call. Logs the messages from the response, synchronises
 * the status of the jobs it reports, and returns the XML of the response. Takes an optional job ID.
 */
public final class PublishResponseHandler extends DefaultHandler {

  /**
   * Slf4j logger for local logging
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublishResponseHandler.class);

  /**
   * Created afresh in startDocument, so it holds only the most recently parsed response.
   */
  private XMLStringWriter xml = null;

  /** Keep the factory for re-use */
  private static SAXParserFactory factory;

  /**
   * The content of the current message.
   */
  private XMLStringWriter messageContent = null;

  /**
   * The text buffer outside messages.
   */
  private final StringBuilder ch = new StringBuilder();

  /**
   * The elements stack.
   */
  private final Stack<String> elements = new Stack<String>();

  /**
   * The messages parsed in this document.
   */
  private final Stack<PublishLogMessage> messages = new Stack<PublishLogMessage>();

  /**
   * The current message.
   */
  private PublishLogMessage currentMessage = null;

  /**
   * Current status of each job seen in the response, keyed by publishing ID. A later "status" for
   * the same ID replaces the earlier entry.
   */
  private Map<String, PublishJobDetails> jobs = new HashMap<String, PublishJobDetails>();

  /**
   * The current URI Path.
   */
  private String uriPath = null;

  /**
   * The current publishing ID.
   */
  private String pubId = null;

  /**
   * The group id.
   */
  private String groupId = null;

  /**
   * The group name.
   */
  private String groupName = null;

  /**
   * The user name.
   */
  private String username = null;

  /**
   * The time this job was started.
   */
  private long started = -1l;

  /**
   * The publishing process identifier.
   */
  private String processID = null;
  

  /**
   * Whether the current message should be logged.
   */
  private boolean logMessage = false;

  /**
   * Logger instance
   */
  private final PublishLogger _logger;

  /**
   * Creates a response handler for a particular job.
   * @param logger the logger to handle all the publish messages.
   * @param jobID job ID of the job being published.
   */
  public PublishResponseHandler(PublishLogger logger, String jobID) {
    this._logger = logger;
    // A non-null processID turns on handling of the "not currently running" error for messages
    // that have no job ID.
    this.processID = jobID;
  }

  public PublishResponseHandler(PublishLogger logger) {
    this._logger = logger;
  }

  /**
   * Retrieves the last parsed messages.
   *
   * @return the last parsed messages.
   */
  public Stack<PublishLogMessage> getMessages() {
    return this.messages;
  }

  /**
   * Parses the specified response.
   *
   * <p>Messages with a job ID are logged to the publish logger, except "in-progress" messages.
   *
   * <p>The status of each job found in the response is synchronised, and the status of the
   * matching scheduled event is updated when the job is completed.
   *
   * @param response The full response to parse.
   *
   * @return the XML of the response.
   *
   * @throws IOException     Should the response not be read.
   * @throws SAXException    Should the response not be parsed.
   */
  public String parse(String response) throws IOException, SAXException {
    try {
      if (factory == null) {
        // The lazy initialisation is not synchronised; concurrent first calls may each build a
        // factory, but each one is configured the same way.
        initFactory();
      }

      // set up the reader
      XMLReader reader = factory.newSAXParser().getXMLReader();
      // Only messages are cleared between parses. Jobs, the URI path, user, group and started
      // values carry over from earlier responses parsed by this handler.
      this.messages.clear();
      reader.setContentHandler(this);
      InputSource source = new InputSource(new StringReader(response));
      reader.parse(source);

      // log the messages
      for (PublishLogMessage msg : this.messages) {
        String jobid = msg.getJobid();

        // no job ID
        if (jobid == null || "".equals(jobid)) {
          if (this.processID != null) {
            if ("error".equals(msg.getEventType())) {
              if ("This publishing action is not currently running.".equals(msg.getContent())) {
                // jobid is null or empty at this point, so the removal is keyed on processID.
                PublishJobs.removeJob(this.processID);
              }
            }
          }
        // otherwise just log messages
        } else if (!"in-progress".equals(msg.getEventType())) {
          if ("error".equals(msg.getEventType())) {
            _logger.error(msg);
          } else if ("warn".equals(msg.getEventType())) {
            _logger.warn(msg);
          } else {
            _logger.info(msg);
          }
        }
      }
      for (PublishJobDetails job : jobs.values()) {
        PublishJobs.synchroniseJob(job);
        if (job.isCompleted()) {
          // The scheduled event's status is updated only once the job has completed, so it keeps
          // the final outcome.
          PublishScheduler.getInstance().setEventStatus(job.id(), job.getStatus());
        }
      }
      return this.xml.toString();
    } catch (SAXException ex) {
      LOGGER.error("PublishControl.response: {}", response);
      // The original cause is dropped, and the whole response becomes the exception message.
      throw new SAXException(response);
    } catch (ParserConfigurationException ex) {
      LOGGER.error("Failed to create XML Reader.", ex);
      throw new SAXException("Failed to create XML Reader.", ex);
    }
  }

  @Override
  public void startDocument() throws SAXException {
    // Namespace-aware output, because elements are copied through with their namespace URI.
    this.xml = new XMLStringWriter(XML.NamespaceAware.Yes);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    // Every element is echoed to the output XML, whether or not it sits inside a message.
    this.xml.openElement(uri, localName, true);
    for (int i = 0; i < atts.getLength(); i++) {
      this.xml.attribute(atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
    }
    if ("check".equals(localName)) {
      // "check" elements are stamped with the time of parsing, in ISO 8601 format.
      this.xml.attribute("date", ISO8601.DATETIME.format(System.currentTimeMillis()));
    }
    // are we in a message?
    if (this.messageContent != null) {
      // Inside a message, nested markup is collected as the message content, so the content ends
      // up as XML and not plain text.
      this.ch.setLength(0);
      this.messageContent.openElement(uri, localName, true);
      for (int i = 0; i < atts.getLength(); i++) {
        this.messageContent.attribute(atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
      }
      // if this is another job, we add the status directly
      if ("other-job".equals(localName)) {
        String jobAsXML = PublishJobs.getJobAsXML(atts.getValue("id"));
        if (jobAsXML != null) {
          // The other job's status XML goes into the response output, not into the message
          // content.
          this.xml.writeXML(jobAsXML);
        }
      }
    } else {
      // no buffered content
      this.ch.setLength(0);

      // publish
      if ("publish".equals(localName)) {
        // Later messages and statuses are attributed to this ID until the matching end tag clears
        // it.
        this.pubId = atts.getValue("id");

      // an actual message
      } else if ("message".equals(localName)) {
        // messages already logged are not logged again
        logMessage = !"true".equals(atts.getValue("logged"));
        // The job-level values (group, URI path, started, user) come from "parameters" elements
        // parsed earlier, so they must appear before the message in the response.
        this.currentMessage = new PublishLogMessage(atts.getValue("type"),
            atts.getValue("target"), this.pubId, this.groupId, this.groupName);
        this.currentMessage.setURIPath(this.uriPath);
        this.currentMessage.setStarted(started);
        this.currentMessage.setUser(this.username);
        this.currentMessage.setProgress(atts.getValue("progress"));
        this.messageContent = new XMLStringWriter(XML.NamespaceAware.Yes);
      }
    }
    this.elements.push(localName);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    this.xml.closeElement();
    // The stack is popped before the isChildOf checks, so peek() returns the parent of the element
    // that is closing.
    this.elements.pop();
    // Nested elements inside a message close their copy in the content, and a stacktrace is also
    // stored on the message. The message end tag and any element outside a message fall through
    // to the data handling.
    if (!"message".equals(localName) && this.messageContent != null) {
      if ("stacktrace".equals(localName) && this.currentMessage != null) {
        this.currentMessage.setStacktrace(this.ch.toString().trim());
      }
      this.messageContent.closeElement();
    } else {
      final String parameters = "parameters";
      // check for data elements
      if ("ps-uriPath".equals(localName) && isChildOf(parameters)) {
        // remember the URI Path
        this.uriPath = this.ch.toString();
      } else if ("ps-username".equals(localName) && isChildOf(parameters)) {
        // remember the username
        this.username = this.ch.toString();
      } else if ("ps-started".equals(localName) && isChildOf(parameters)) {
        // remember the started time
        try {
          // If the number is malformed, the previous started value is kept and only a warning is
          // logged.
          this.started = Long.parseLong(this.ch.toString());
        } catch (NumberFormatException ex) {
          LOGGER.warn("Failde to load start time for {}: {}", processID, ch);
        }
      } else if ("ps-groupId".equals(localName) && isChildOf(parameters)) {
        // remember the group id
        this.groupId = this.ch.toString();
      } else if ("ps-groupName".equals(localName) && isChildOf(parameters)) {
        // remember the group name
        this.groupName = this.ch.toString();
      // end tags that may have content
      } else if ("publish".equals(localName)) {
        // clear the publishing ID
        this.pubId = null;
      } else if ("message".equals(localName) && this.currentMessage != null) {
        this.currentMessage.setContent(this.messageContent.toString().trim());
        // An empty message is dropped unless it carries a progress value. This also keeps empty
        // messages from overwriting the job's current message.
        if (this.currentMessage.getContent().length() > 0 || this.currentMessage.getProgress() != null) {
          // Only messages not already logged are kept for logging
          if (logMessage) {
            this.messages.push(this.currentMessage);
          }
          // Only jobs whose "status" element came before this message get the message text.
          PublishJobDetails job = jobs.get(this.pubId);
          if (job != null) {
            job.setCurrentMessage(this.currentMessage.getContent());
          }
        }
        // Clearing messageContent ends message-content capture, so the next elements are treated
        // as top-level data again.
        this.messageContent = null;
        this.logMessage = false;
        this.currentMessage = null;
      } else if ("stacktrace".equals(localName) && this.currentMessage != null) {
        // Stacktrace is read from the text buffer.
        this.currentMessage.setStacktrace(this.ch.toString().trim());
      } else if ("status".equals(localName) && this.currentMessage == null && this.pubId != null) {
        // the current status of the job
        PublishJobDetails job = new PublishJobDetails(this.pubId, this.started, this.uriPath, this.username, this.groupName);
        // The job is recorded only for a status outside any message and inside a "publish"
        // element, since pubId must be set.
        job.setCurrentStatus(this.ch.toString().trim());
        jobs.put(this.pubId, job);
      }

    }
    // reset content buffer
    this.ch.setLength(0);
  }

  @Override
  public void characters(char[] buf, int pos, int len) {
    // The text goes to the output XML, to the message content when inside a message, and to the
    // data buffer.
    this.xml.writeText(new String(buf, pos, len));
    if (this.messageContent != null) {
      this.messageContent.writeText(new String(buf, pos, len));
    }
    this.ch.append(buf, pos, len);
  }

  /**
   * Set up the SAX Parser Factory.
   */
  private static void initFactory() {
    SAXParserFactory newFactory = SAXParserFactory.newInstance();
    // The features below are best-effort. Any feature the parser does not support is skipped, and
    // the factory is still used.
    newFactory.setValidating(false);
    newFactory.setNamespaceAware(true);
    try {
      newFactory.setFeature("http://xml.org/sax/features/validation", false);
      newFactory.setFeature("http://xml.org/sax/features/namespaces", true);
      newFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
      // do not resolve external entities
      newFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      newFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      newFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (SAXException ex) {
      // do nothing
    } catch (ParserConfigurationException ex) {
      // do nothing
    }
    PublishResponseHandler.factory = newFactory;
  }

  /**
   * Checks that the current element on the stack is the given name.
   *
   * @param parent The value to check against
   *
   * @return <code>true</code> if the specified <code>parent</code> is the current
   *         element.
   */
  private boolean isChildOf(String parent) {
    // Throws EmptyStackException if called when the stack is empty, that is, for the root element.
    return parent.equals(this.elements.peek());
  }
}
