/*
 * Holds the state of one running publish job, with fixed details set at construction and a status
 * and message updated as it runs. It serialises itself as a single job element and reports when
 * its status means it has finished.
 */
package com.obvavik.publish;

import com.obvavik.common.util.ISO8601;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

public final class PublishJobDetails implements XMLWritable {

  private final String _id;
  private final String _uriPath;
  private final String _username;
  private final String _groupname;
  private final long   _started;
  private String currentStatus  = null;
  private String currentMessage = null;

  public PublishJobDetails(String id, long start, String path, String user, String group) {
    this._id        = id;
    this._started   = start;
    this._uriPath   = path;
    this._username  = user;
    this._groupname = group;
  }

  public void setCurrentMessage(String message) {
    this.currentMessage = message;
  }

  public void setCurrentStatus(String status) {
    this.currentStatus = status;
  }

  /**
   * The message and status attributes are left out while they are null.
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("job");
    xml.attribute("id", this._id);
    xml.attribute("username", this._username);
    xml.attribute("group", this._groupname);
    xml.attribute("started", ISO8601.DATETIME.format(_started));
    xml.attribute("path", this._uriPath);
    if (this.currentMessage != null) xml.attribute("message", this.currentMessage);
    if (this.currentStatus != null) xml.attribute("status", this.currentStatus);
    xml.closeElement();
  }

  public String id() {
    return this._id;
  }

  /**
   * Only these four statuses count as finished; null or any other value means the job is still
   * running.
   */
  public boolean isCompleted() {
    return "complete".equals(this.currentStatus)
        || "cancel".equals(this.currentStatus)
        || "error".equals(this.currentStatus)
        || "fail".equals(this.currentStatus);
  }

  public String getStatus() {
    return this.currentStatus;
  }

  public String getUsername() {
    return this._username;
  }

  public String getGroup() {
    return this._groupname;
  }

}
