/*
 * Records each outgoing email as a log event through one shared logger named "Mail": sends without
 * an error go out at info level, failed ones at warn level. Failed sends are also kept in a
 * bounded in-memory list, newest first, which logBounces writes out as XML. The nested Event class
 * renders one email as a mail element and maps the recipient to the ticket and the subject to the
 * title. The list is shared by threads calling sent and logBounces, so both lock on it.
 */
package com.obvavik.base.mail;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.common.xml.XMLUtils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The "Mail" log: every email sent, and the addresses the mail server refused (bounces).
 */
public final class MailLogger extends XLoggerAdaptor {

  /**
   * The constructor is private, so every caller shares this one instance and its bounce list.
   */
  private static final MailLogger SINGLETON = new MailLogger();

  /**
   * How many bounces are kept.
   */
  private static final int MAX_BOUNCES = 100;

  /**
   * Each entry holds the recipient, the error message and the time in milliseconds as text, at
   * indexes 0, 1 and 2, which logBounces reads back.
   */
  private final Deque<String[]> _bounces = new ArrayDeque<>();

  private MailLogger() {
    super("Mail");
  }

  public static MailLogger getInstance() {
    return SINGLETON;
  }

  /**
   * Logs an email sent (or not) to a recipient.
   */
  void sent(String template, String recipient, @Nullable String subject, @Nullable String username,
      @Nullable Long groupid, @Nullable String group, @Nullable String error) {
    Event event = new Event(template, recipient, subject, username, groupid, group, error);
    if (error == null) info(event);
    else {
      warn(event);
      // ArrayDeque is not thread-safe, so adding and trimming happen under the same lock that
      // logBounces takes.
      synchronized (this._bounces) {
        this._bounces.addFirst(new String[] { recipient, error, String.valueOf(System.currentTimeMillis()) });
        // Adding the 101st entry drops the oldest one from the tail, so at most 100 remain.
        if (this._bounces.size() > MAX_BOUNCES) this._bounces.removeLast();
      }
    }
  }

  /**
   * Writes the recent bounces, most recent first.
   */
  public static void logBounces(XMLWriter xml) throws IOException {
    xml.openElement("bounces", true);
    synchronized (SINGLETON._bounces) {
      for (String[] bounce : SINGLETON._bounces) {
        xml.openElement("bounce", false);
        xml.attribute("email", bounce[0]);
        // The time stored as text at index 2 is parsed back to a long before it is formatted.
        xml.attribute("datetime", com.obvavik.common.util.ISO8601.DATETIME.format(Long.parseLong(bounce[2])));
        xml.writeText(bounce[1]);
        xml.closeElement();
      }
    }
    xml.closeElement();
  }

  private static final class Event implements XLoggable {
    private final String _template, _recipient;
    private final @Nullable String _subject, _user, _group, _error;
    private final @Nullable Long _groupid;

    Event(String template, String recipient, @Nullable String subject, @Nullable String user,
        @Nullable Long groupid, @Nullable String group, @Nullable String error) {
      this._template = template;
      this._recipient = recipient;
      this._subject = subject;
      this._user = user;
      this._groupid = groupid;
      this._group = group;
      this._error = error;
    }

    @Override
    public void toXMLLog(Appendable xml) throws IOException {
      xml.append("<mail template=\"").append(XMLUtils.escapeAttValue(this._template)).append('"');
      xml.append(" to=\"").append(XMLUtils.escapeAttValue(this._recipient)).append('"');
      xml.append(" status=\"").append(this._error == null ? "sent" : "bounced").append('"');
      // A sent email's element holds its subject, and a bounced one's holds the error.
      xml.append('>').append(XMLUtils.escapeText(this._error == null ? this._subject : this._error)).append("</mail>");
    }

    @Override
    public @Nullable Long getGroupID() {
      return this._groupid;
    }

    @Override
    public @Nullable String getGroup() {
      return this._group;
    }

    @Override
    public String getTicket() {
      return this._recipient;
    }

    @Override
    public @Nullable String getUser() {
      return this._user;
    }

    @Override
    public @Nullable String getTitle() {
      return this._subject;
    }

    @Override
    public XLoggable.@Nullable TYPE getType() {
      return null;
    }
  }

}
