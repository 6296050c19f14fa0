/*
 * Snapshots the events held by RecentLogFilter and writes them as XML. newInstance takes the
 * filter's list at call time, and toXML emits one recent-logs element carrying a count and a log
 * element per event.
 */
package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;

/**
 * The recent warnings and errors kept by the {@link RecentLogFilter}.
 */
public final class RecentLogs {

  private final List<ILoggingEvent> _events;

  private RecentLogs(List<ILoggingEvent> events) {
    this._events = events;
  }

  /**
   * @return the recent logs as they are now
   */
  public static RecentLogs newInstance() {
    return new RecentLogs(RecentLogFilter.getEvents());
  }

  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("recent-logs", true);
    xml.attribute("count", this._events.size());
    for (ILoggingEvent event : this._events) {
      xml.openElement("log", true);
      // The event time is epoch milliseconds, rendered with the shared ISO8601 date-time format.
      xml.attribute("datetime", ISO8601.DATETIME.format(event.getTimeStamp()));
      xml.attribute("level", event.getLevel().toString());
      xml.attribute("logger", event.getLoggerName());
      xml.attribute("thread", event.getThreadName());
      xml.element("message", event.getFormattedMessage());
      IThrowableProxy error = event.getThrowableProxy();
      // Only events that carry a throwable get a stacktrace element, holding the proxy's trace
      // rendered as text.
      if (error != null) xml.element("stacktrace", ThrowableProxyUtil.asString(error));
      xml.closeElement();
    }
    xml.closeElement();
    // The writer is flushed after the root closes, so the whole element reaches the output.
    xml.flush();
  }

}
