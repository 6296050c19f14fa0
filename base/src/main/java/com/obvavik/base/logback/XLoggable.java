package com.obvavik.base.logback;

import java.io.IOException;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An event that can be written to an X-log: its XML and the ticket, group, user and title that
 * the log record carries around it.
 */
public interface XLoggable {

  /**
   * Whether the event starts or ends its ticket.
   */
  enum TYPE {
    START, END
  }

  /**
   * Writes the XML of this event (a single element).
   */
  void toXMLLog(Appendable xml) throws IOException;

  @Nullable Long getGroupID();

  @Nullable String getGroup();

  @Nullable String getTicket();

  @Nullable String getUser();

  @Nullable String getTitle();

  /**
   * @return START, END or <code>null</code> for an event within a ticket
   */
  @Nullable TYPE getType();

}
