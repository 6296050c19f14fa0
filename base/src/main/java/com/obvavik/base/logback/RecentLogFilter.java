package com.obvavik.base.logback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * Logback filter keeping the most recent warnings and errors in memory (see {@link RecentLogs});
 * it never blocks an event.
 */
public final class RecentLogFilter extends Filter<ILoggingEvent> {

  /**
   * How many events are kept.
   */
  private static final int MAX = 200;

  private static final Deque<ILoggingEvent> RECENT = new ArrayDeque<>();

  @Override
  public FilterReply decide(ILoggingEvent event) {
    if (event.getLevel().isGreaterOrEqual(Level.WARN)) {
      event.prepareForDeferredProcessing();
      synchronized (RECENT) {
        RECENT.addFirst(event);
        if (RECENT.size() > MAX) RECENT.removeLast();
      }
    }
    return FilterReply.NEUTRAL;
  }

  /**
   * Forgets the events kept.
   */
  public static void clearAll() {
    synchronized (RECENT) {
      RECENT.clear();
    }
  }

  /**
   * @return the events kept, most recent first
   */
  static List<ILoggingEvent> getEvents() {
    synchronized (RECENT) {
      return new ArrayList<>(RECENT);
    }
  }

}
