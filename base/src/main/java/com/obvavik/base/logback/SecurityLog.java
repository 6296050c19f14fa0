/*
 * Records security events in two places: a formatted line goes to the slf4j logger
 * "com.obvavik.security", and a record goes to the "Security" X-log through one shared
 * XLoggerAdaptor instance. Per-thread context comes from the MDC. setup stores the remote address
 * and clears any user, and setupUser sets or clears the user. Event reads both values when it is
 * built, so setup must run before info or warn on that thread for the address and user to appear.
 * The user becomes the X-log ticket.
 */
package com.obvavik.base.logback;

import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.model.Member;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.helpers.MessageFormatter;

/**
 * The "Security" log: authentications and account changes, with the address and user of the
 * request being served (set by {@link #setup(HttpServletRequest)} for the current thread).
 */
public final class SecurityLog extends XLoggerAdaptor {

  /**
   * The kind of security event.
   */
  public enum EventType {
    ACCOUNT_CHANGE, AUTHENTICATION
  }

  private static final Logger LOGGER = LoggerFactory.getLogger("com.obvavik.security");

  /**
   * The name "Security" puts the X-log files under the lowercased folder security in the logs
   * directory.
   */
  private static final SecurityLog SINGLETON = new SecurityLog();

  private SecurityLog() {
    super("Security");
  }

  /**
   * Records the address of the request served by the current thread.
   */
  public static void setup(HttpServletRequest req) {
    MDC.put("ip", req.getRemoteAddr());
    // The MDC is per thread and threads can serve many requests, so a user left by an earlier
    // request is removed here.
    MDC.remove("user");
  }

  /**
   * Records the user of the request served by the current thread.
   */
  public static void setupUser(@Nullable Member member) {
    if (member == null) MDC.remove("user");
    else MDC.put("user", member.getUsername());
  }

  public static void info(EventType type, String message, Object... args) {
    // Each {} is replaced by the next argument, so "user {} added" with "x" becomes "user x
    // added". The same text goes to both logs.
    String text = MessageFormatter.arrayFormat(message, args).getMessage();
    LOGGER.info("{} {}", type, text);
    SINGLETON.info(new Event(type, text));
  }

  public static void info(EventType type, String message) {
    // With no arguments, any {} in the message stays as written.
    info(type, message, new Object[0]);
  }

  /**
   * Warnings are logged as given, without placeholder formatting.
   */
  public static void warn(EventType type, String message) {
    LOGGER.warn("{} {}", type, message);
    SINGLETON.warn(new Event(type, message));
  }

  private static final class Event implements XLoggable {

    private final EventType _type;

    private final String _message;

    /**
     * Field initializers run on the logging thread when the event is built, so the record holds
     * the address and user current at that moment.
     */
    private final @Nullable String _ip = MDC.get("ip");

    private final @Nullable String _user = MDC.get("user");

    Event(EventType type, String message) {
      this._type = type;
      this._message = message;
    }

    @Override
    public void toXMLLog(Appendable xml) throws IOException {
      // The type name is lowercased, so ACCOUNT_CHANGE is written as type="account_change".
      xml.append("<security type=\"").append(this._type.name().toLowerCase()).append('"');
      // The ip attribute is omitted when no address was set for the thread.
      if (this._ip != null) xml.append(" ip=\"").append(XMLUtils.escapeAttValue(this._ip)).append('"');
      xml.append('>').append(XMLUtils.escapeText(this._message)).append("</security>");
    }

    @Override
    public @Nullable Long getGroupID() {
      // A null value makes the X-log record carry no groupid attribute.
      return null;
    }

    @Override
    public @Nullable String getGroup() {
      return null;
    }

    @Override
    public String getTicket() {
      // Events logged without a user are filed under the ticket "anonymous".
      return this._user == null ? "anonymous" : this._user;
    }

    @Override
    public @Nullable String getUser() {
      return this._user;
    }

    @Override
    public String getTitle() {
      return this._type.name();
    }

    @Override
    public @Nullable TYPE getType() {
      // Without a type the record has no type attribute, so it is neither a START nor an END of
      // its ticket.
      return null;
    }
  }

}
