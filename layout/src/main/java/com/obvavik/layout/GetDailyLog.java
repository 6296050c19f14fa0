package com.obvavik.layout;

import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.base.util.PublicAPI;

/**
 * Provides access to logs in the Berlioz app.
 *
 */
@PublicAPI
public final class GetDailyLog extends com.obvavik.base.logback.GetDailyLog {

  /**
   * Access log entries come from the shared access logger rather than a per-request logger.
   */
  @Override
  public XLoggerAdaptor getLogger() {
    return AccessLogger.getInstance();
  }

  /* (non-Javadoc)
   * @see com.obvavik.base.logback.GetDailyLog#allowNoGroup()
   */
  @Override
  public boolean allowNoGroup() {
    // A group must always be specified for this log view.
    return false;
  }

  /* (non-Javadoc)
   * @see com.obvavik.base.logback.GetDailyLog#isAccessLogs()
   */
  @Override
  public boolean isAccessLogs() {
    return true;
  }

}
