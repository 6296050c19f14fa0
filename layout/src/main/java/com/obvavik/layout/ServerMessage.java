package com.obvavik.layout;

import com.obvavik.common.util.MD5;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Hold a server message that can be used to communicate temporarily with every user
 * of the server, for example to warn them of an imminent shutdown.
 *
 */
public class ServerMessage implements XMLWritable {

  /**
   * The message.
   * Never <code>null</code>
   */
  private String message = "";

  /**
   * The MD5 hash of the message.
   * Never <code>null</code>
   */
  private String md5 = "";

  /**
   * Only one message possible at a time.
   */
  private static final ServerMessage singleton = new ServerMessage();

  /**
   * The constructor for a new message.
   */
  private ServerMessage() {
  }

  /**
   * For a given message.
   * The information is used to check with the client if the message has been
   * seen already.
   *
   * @param message The message.
   *
   * @return this server message with new content.
   */
  public static ServerMessage update(String message) {
    // Updating replaces the content of the single shared instance, so every holder of get() sees
    // the new message.
    ServerMessage msg = ServerMessage.singleton;
    msg.setMessage(message);
    return msg;
  }

  /**
   * @return The current message.
   */
  public static ServerMessage get() {
    return ServerMessage.singleton;
  }

  public synchronized void setMessage(String message) {
    this.message = message != null ? message : "";
    // The hash lets clients tell whether they have already seen this message; a null message
    // clears both fields.
    this.md5 = message != null ? MD5.hash(message) : "";
  }

  public boolean hasMessage() {
    // An empty string counts as no message.
    return this.message.length() > 0;
  }

  public String getMessage() {
    return this.message;
  }

  public String getMd5() {
    return this.md5;
  }

  @Override
  public synchronized void toXML(XMLWriter xml) throws IOException {
    xml.openElement("server-message");
    // The md5 attribute is omitted when there is no message, but the element is always written.
    if (this.md5.length() > 0) {
      xml.attribute("md5", this.md5);
    }
    xml.writeText(this.message);
    xml.closeElement();
  }

}
