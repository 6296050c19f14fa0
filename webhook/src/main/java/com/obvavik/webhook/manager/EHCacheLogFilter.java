package com.obvavik.webhook.manager;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import net.sf.ehcache.store.disk.DiskStorageFactory;

/**
 * Logback filter that records whether the EHCache <code>DiskStorageFactory</code> logger
 * has emitted a warning.
 *
 * <p>The filter never blocks any event; it only flags the warning so that it can be checked
 * with {@link #hasEHCacheWarning()} and reset with {@link #clearEHCacheWarning()}.
 *
 */
public final class EHCacheLogFilter extends Filter<ILoggingEvent> {

  /**
   * Store the classname to filter based on logger
   */
  private static final String EHCACHE_LOGGER_CLASS = DiskStorageFactory.class.getName();

  /**
   * Whether a warning was logged by the EHCache logger
   */
  private static volatile boolean EHCACHE_WARNING = false;

  /* (non-Javadoc)
   * @see ch.qos.logback.core.filter.Filter#decide(java.lang.Object)
   */
  @Override
  public FilterReply decide(ILoggingEvent event) {
    // Only WARN from the DiskStorageFactory logger counts; other levels, including ERROR, leave
    // the flag unchanged.
    if (event.getLevel() == Level.WARN && EHCACHE_LOGGER_CLASS.equals(event.getLoggerName())) {
      EHCACHE_WARNING = true;
    }
    // NEUTRAL lets the event continue to other filters and appenders, so logging output is
    // unchanged.
    return FilterReply.NEUTRAL;
  }

  /**
   * Synchronized so readers see the latest value; decide() writes without holding the lock.
   */
  public static synchronized boolean hasEHCacheWarning() {
    return EHCACHE_WARNING;
  }

  /**
   * A warning logged after this call sets the flag again, so callers should clear it before the
   * operation they check.
   */
  public static synchronized void clearEHCacheWarning() {
    EHCACHE_WARNING =  false;
  }

}
