/*
 * Serves the indexing daily log by giving the shared daily-log generator the logger installed as
 * the index master's listener.
 */
package com.obvavik.search.flint.log;

import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.search.flint.IndexMaster;

/**
 * Return the indexing daily log
 *
 */
@PublicAPI
public final class GetDailyLog extends com.obvavik.base.logback.GetDailyLog {

  @Override
  public XLoggerAdaptor getLogger() {
    return (XLoggerAdaptor) IndexMaster.getInstance().getListener();
  }
}
