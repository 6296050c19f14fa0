package com.obvavik.base.logback;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A summary of a log over its most recent days, for a group or all groups.
 */
public final class OverallSummary extends OverallSummaryBuilder {

  public OverallSummary(XLoggerAdaptor logger) {
    super(logger);
  }

  /**
   * @param groupid only the events of this group
   */
  public void setGroup(@Nullable Long groupid) throws XLogException {
    this.groupid = groupid;
  }

}
