package com.obvavik.publish;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.model.Group;

import java.io.IOException;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Bean to hold publishing log messages.
 *
 * It can be output as a string, an XML element or a XML log entry.
 *
 */
public final class PublishLogMessage implements XMLWritable, XLoggable {

  /**
   * Job ID; the same value is returned by getTicket().
   */
  private final String _jobid;

  /**
   * Kept as a string so a null group yields no "groupid" in the XML output; getGroupID() parses it
   * to a Long on request.
   */
  private final String _groupid;

  private final String _group;

  private final String _type;

  private final String _target;

  private String _uripath = null;

  private String _username = null;

  /**
   * -1 means "not set", and every output form skips the started value when it holds this.
   */
  private long _started = -1l;

  private String _progress = null;

  /**
   * Stacktrace of the error
   */
  private String _stacktrace = null;

  /**
   * General title of the message
   */
  private String _title = null;

  /**
   * Message content (message, error)
   */
  private String _content = null;

  /**
   * Create a new log message.
   *
   * @param type     the type of message
   * @param target   the target
   * @param id       the publishing job ID
   * @param gpid     the id of the group for which this job was launched.
   * @param group    the name of the group for which this job was launched.
   */
  @Deprecated
  public PublishLogMessage(String type, String target, String id, String gpid, String group) {
    this._jobid = id;
    this._groupid = gpid;
    this._group = group;
    this._target = target;
    this._type = type;
  }

  /**
   * Takes the id and name from the Group; a null group leaves both null rather than failing.
   */
  private PublishLogMessage(String type, String target, String id, Group group) {
    this._jobid   = id;
    this._groupid = group != null ? group.getId().toString() : null;
    this._group   = group != null ? group.getName() : null;
    this._target  = target;
    this._type  = type;
  }

  public String getProgress() {
    return this._progress;
  }

  public void setContent(String content) {
    this._content = content;
  }

  public String getContent() {
    return this._content;
  }

  public String getJobid() {
    return this._jobid;
  }

  public String getGroupid() {
    return this._groupid;
  }

  public Long getGroupID() {
    // Throws NumberFormatException if the stored group id is not a decimal long, for example
    // "abc".
    return this._groupid != null? Long.valueOf(this._groupid) : null;
  }

  public String getUsername() {
    return this._username;
  }

  public long getStarted() {
    return this._started;
  }

  public String getTarget() {
    return this._target;
  }

  public String getEventType() {
    return this._type;
  }

  public String getUripath() {
    return this._uripath;
  }

  public void setStacktrace(String stacktrace) {
    this._stacktrace = stacktrace;
  }

  public String getStacktrace() {
    return this._stacktrace;
  }

  public void setTitle(String title) {
    this._title = title;
  }

  public void setURIPath(String uripath) {
    this._uripath = uripath;
  }

  public void setUser(String username) {
    this._username = username;
  }

  public void setStarted(long started) {
    this._started = started;
  }

  public void setProgress(String progress) {
    this._progress = progress;
  }

  public String getGroup() {
    return this._group;
  }


  public String getTicket() {
    return this._jobid;
  }

  public String getUser() {
    return this._username;
  }

  public String getTitle() {
    return this._title;
  }

  /**
   * Maps the raw type onto the logging phase: "start" opens an entry, while "complete", "fail" and
   * "cancel" all close one. Any other type, including "error" or "in-progress", gives null.
   */
  public TYPE getType() {
    return "start".equals(this._type)?    TYPE.START :
          "complete".equals(this._type)? TYPE.END :
          "fail".equals(this._type)?     TYPE.END :
          "cancel".equals(this._type)?   TYPE.END : null;
  }

  /**
   * Generate the XML for this message and place it inside a
   * &lt;publish&gt; element.
   *
   * @param xml The <code>XMLWriter</code> to write the XML to.
   *
   * @throws IOException Should there be any error writing to the writer.
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("publish");
    if (this._type != null) {
      // A "cancel" message is reported as "warning" here and in toXMLLog, while toString() shows
      // the raw type.
      xml.element("type", this._type.equals("cancel") ? "warning" : this._type);
    }
    if (this._groupid != null) {
      xml.element("groupid", this._groupid);
    }
    if (this._jobid != null) {
      xml.element("jobid", this._jobid);
    }
    if (this._username != null) {
      xml.element("username", this._username);
    }
    if (this._started != -1l) {
      xml.element("started", String.valueOf(this._started));
    }
    if (this._uripath != null) {
      xml.element("uripath", this._uripath);
    }
    if (this._target != null) {
      xml.element("target", this._target);
    }
    if (this._content != null) {
      xml.openElement("message");
      // Content is written as raw XML, not escaped text, so it must already be well-formed markup,
      // such as the serialised message captured by PublishResponseHandler.
      xml.writeXML(this._content);
      xml.closeElement();
    }
    if (this._stacktrace != null) {
      xml.element("stacktrace", this._stacktrace);
    }
    xml.closeElement();
  }

  /**
   * Returns an XML serialisation of this bean.
   *
   * @return the XML serialisation of this bean.
   *
   * @see #toXML(XMLWriter)
   */
  public String toXML() {
    // IOException cannot normally come from an in-memory writer, so it is rethrown unchecked
    // rather than declared.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      this.toXML(xml);
    } catch (IOException ex) {
      throw new UnforeseenException(ex);
    }
    return xml.toString();
  }

  /**
   * Displays this publishing log message as a string.
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder out = new StringBuilder();
    if (this._type != null) {
      out.append('[').append(this._type).append(']');
    }
    if (this._content != null) {
      out.append(' ').append(this._content);
    }
    // The parentheses are always written, so a message with no IDs still ends in " ()". For
    // example, type "start", job "42" and user "bob" give "[start] ( J:42 U:bob)".
    out.append(" (");
    if (this._jobid != null) {
      out.append(" J:").append(this._jobid);
    }
    if (this._groupid != null) {
      out.append(" G:").append(this._groupid);
    }
    if (this._username != null) {
      out.append(" U:").append(this._username);
    }
    if (this._started != -1l) {
      out.append(" S:").append(this._started);
    }
    if (this._target != null) {
      out.append(" T:").append(this._target);
    }
    if (this._uripath != null) {
      out.append(" P:").append(this._uripath);
    }
    out.append(')');
    if (this._stacktrace != null) {
      out.append('\n');
      out.append(this._stacktrace);
    }
    return out.toString();
  }

  /**
   * Returns an XML entry for the XML log file.
   *
   * @param xml The Appendable receiving the XML entry.
   *
   * @throws IOException Should an I/O exception occur.
   */
  public void toXMLLog(Appendable xml) throws IOException {
    // Unlike toXML, the log entry leaves out the group id, job id and username, which are expected
    // in the surrounding log record.
    xml.append("<publish");
    if (this._type != null) {
      attribute(xml, "type", this._type.equals("cancel") ? "warning" : this._type);
    }
    if (this._uripath != null) {
      attribute(xml, "uripath", this._uripath);
    }
    if (this._started != -1l) {
      attribute(xml, "started", String.valueOf(this._started));
    }
    if (this._target != null) {
      attribute(xml, "target", this._target);
    }
    xml.append('>');
    if (this._content != null) {
      // Content is appended without escaping because it is treated as XML markup. The stacktrace
      // below is plain text and is escaped.
      xml.append("<message>").append(this._content).append("</message>");
    }
    if (this._stacktrace != null) {
      xml.append("<stacktrace>").append(XMLUtils.escapeText(this._stacktrace)).append("</stacktrace>");
    }
    xml.append("</publish>");
  }

  /**
   * Preferred factory method; it reads the group id and name from the Group object instead of
   * taking separate strings.
   */
  public static PublishLogMessage newInstance(String type, String target, String id, Group group) {
    return new PublishLogMessage(type, target, id, group);
  }

  private static void attribute(Appendable xml, String name, String value) throws IOException {
    xml.append(' ');
    // Writes the attribute as  name="value"  with the value escaped for a double-quoted attribute.
    xml.append(name).append('=').append('"');
    xml.append(XMLUtils.escapeAttValue(value));
    xml.append('"');
  }
}
