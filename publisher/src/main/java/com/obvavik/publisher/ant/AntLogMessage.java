/*
 * Turns Ant build output into message records that serialise to a message XML element, each
 * classified as a target boundary, log line, progress update, completion, failure or cancellation.
 * Messages built from a BuildEvent are parsed for progress markers and escaped unless they already
 * look like XML. The other constructors build messages directly from a type and text. Text is
 * escaped at construction so that toXML can write it raw, and the logged flag is the only state
 * changed afterwards.
 */
package com.obvavik.publisher.ant;

import com.obvavik.publisher.utils.XMLTools;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.Project;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Represents output from the Ant build file
 */
public final class AntLogMessage {

  /**
   * Each type carries the label used in the type attribute and an Ant priority used by listeners
   * for filtering: ERROR and FAIL map to MSG_ERR, WARN to MSG_WARN, DEBUG to MSG_DEBUG, and the
   * rest to MSG_INFO.
   */
  public enum MessageType {
    TARGETSTART {
      @Override
      public String toString() {
        return "target-start";
      }
      @Override
      public int getPriority() { return Project.MSG_INFO; }
    },
    TARGETEND {
      @Override
      public String toString() {
        return "target-end";
      }
      @Override
      public int getPriority() { return Project.MSG_INFO; }
    },
    INFO {
      @Override
      public String toString() {
        return "info";
      }
      @Override
      public int getPriority() { return Project.MSG_INFO; }
    },
    WARN {
      @Override
      public String toString() {
        return "warn";
      }
      @Override
      public int getPriority() { return Project.MSG_WARN; }
    },
    DEBUG {
      @Override
      public String toString() {
        return "debug";
      }
      @Override
      public int getPriority() { return Project.MSG_DEBUG; }
    },
    INPROGRESS {
      @Override
      public String toString() {
        return "in-progress";
      }
      @Override
      public int getPriority() { return Project.MSG_INFO; }
    },
    COMPLETE {
      @Override
      public String toString() {
        return "complete";
      }
      @Override
      public int getPriority() { return Project.MSG_INFO; }
    },
    ERROR {
      @Override
      public String toString() {
        return "error";
      }
      @Override
      public int getPriority() { return Project.MSG_ERR; }
    },
    FAIL {
      @Override
      public String toString() {
        return "fail";
      }
      @Override
      public int getPriority() { return Project.MSG_ERR; }
    },
    CANCEL {
      @Override
      public String toString() {
        return "cancel";
      }
      @Override
      public int getPriority() { return Project.MSG_INFO; }
    };

    public abstract int getPriority();

  }

  /**
   * The target
   */
  private final String target;

  /**
   * The task
   */
  private final String task;

  /**
   * The message
   */
  private final String msg;

  /**
   * The message type
   */
  private final MessageType type;

  /**
   * If the message is empty
   */
  private final boolean empty;

  /**
   * Progress percentage
   */
  private final String progress;

  /**
   * Flag indicating if this message has been logged
   */
  private boolean logged = false;

  /**
   * Creates a message received from Ant
   *
   * @param event The ant event
   */
  public AntLogMessage(BuildEvent event) {
    this.target =  event.getTarget() == null? null : event.getTarget().getName();
    this.task = event.getTask() == null? null : event.getTask().getTaskName();

    String message = event.getMessage() == null? "" : event.getMessage().trim();

    // If this message is xml, strip the XML header if any
    if (message.startsWith("<?xml"))
      message = message.substring(message.indexOf('>')+1).trim();
    // Emptiness is decided here, before progress parsing, so a progress element whose text is
    // blank still counts as non-empty.
    this.empty = message.isEmpty();

    // Priorities other than error, warning and debug, such as MSG_VERBOSE, fall to INFO.
    MessageType theType = event.getPriority() == Project.MSG_ERR? MessageType.ERROR : event.getPriority() == Project.MSG_WARN? MessageType.WARN :
                event.getPriority() == Project.MSG_DEBUG? MessageType.DEBUG: MessageType.INFO;
    String theProgress = null;

    // Progress elements carry a percentage and a text
    Pattern pattern = Pattern.compile("^\b*<progress (.*?)/>");
    Matcher m = pattern.matcher(message);
    // For <progress percent="40" text="Copying"/> the percentage becomes "40" and the message
    // "Copying". The text is kept unescaped, and a missing text attribute leaves an empty message.
    if (m.find()) {
      Matcher m1 = Pattern.compile("percent=\"(.*?)\"").matcher(m.group(1));
      Matcher m2 = Pattern.compile("text=\"(.*?)\"").matcher(m.group(1));
      theProgress = m1.find()? m1.group(1) : null;
      message = m2.find()? m2.group(1) : "";
      theType = MessageType.INPROGRESS;
    }
    else if ("echo".equals(this.task) || "echoxml".equals(this.task)) {
      try {
        // Echoed output that is a whole integer, such as "75", is treated as a progress value, and
        // the message keeps the digits.
        theProgress = String.valueOf(Integer.parseInt(message));
        theType = MessageType.INPROGRESS;
      } catch (NumberFormatException e) {
        // A non-numeric echo resets the type to INFO even when the event was logged as a warning
        // or error. Echo text is escaped while echoxml output stays raw XML.
        theType = MessageType.INFO;
        if ("echo".equals(this.task))
          message = XMLTools.escape(message);
      }
    }
    else if (!message.startsWith("<")){
      if (this.task == null || "progress".equals(this.task))
        message = XMLTools.escape(message);
      else
        message = XMLTools.escape(this.task+": "+message);
    }

    this.type = theType;
    this.progress = theProgress;
    // An empty message is stored as null so toXML writes no content.
    this.msg = message.isEmpty()? null : message;
  }

  public AntLogMessage(MessageType theType, String theMessage, String theProgress, String theTarget, String theTask) {
    this.type = theType;
    // Unlike the boolean constructor, a null message here counts as not empty; the text is always
    // escaped.
    this.empty = theMessage == null? false : theMessage.isEmpty();
    this.msg = theMessage == null ? "" : XMLTools.escape(theMessage);
    this.progress = theProgress;
    this.target = theTarget;
    this.task = theTask;
  }

  public AntLogMessage(MessageType theType, String theMessage, String theProgress, String theTarget, boolean xml) {
    this.type = theType;

    if (theMessage == null) {
      this.empty = true;
      this.msg = "";
    }
    else {
      this.empty = theMessage.isEmpty();
      // The xml flag lets callers pass markup that toXML will write unescaped.
      this.msg = xml ? theMessage : XMLTools.escape(theMessage);
    }
    this.progress = theProgress;
    this.target = theTarget;
    this.task = null;
  }

  public AntLogMessage(MessageType theType, String theMessage) {
    this(theType, theMessage, null, null, false);
  }

  public boolean isEmpty() {
    return this.empty;
  }

  public void setLogged(boolean log) {
    this.logged = log;
  }

  /**
   * @return Whether this message is of the given type.
   */
  public boolean isType(MessageType t) {
    return this.type != null && this.type == t;
  }

  /**
   * @return The message type.
   */
  public MessageType getType() {
    return this.type;
  }

  /**
   * Attributes are written only when set, except logged, which is always present. The message body
   * is written as raw XML and relies on the escaping done at construction.
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("message");
    xml.attribute("logged", this.logged? "true" : "false");
    if (this.type != null) xml.attribute("type", this.type.toString());
    if (this.target != null) xml.attribute("target", this.target);
    if (this.task != null)   xml.attribute("task",   this.task);
    if (this.progress != null)   xml.attribute("progress",   this.progress);

    if (this.msg != null)
      xml.writeXML(this.msg);

    xml.closeElement();
  }

  @Override
  public String toString() {
    return "["+this.task+"]: "+this.msg+" ("+this.target+")";
  }

}
