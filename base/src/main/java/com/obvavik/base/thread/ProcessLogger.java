package com.obvavik.base.thread;

import com.obvavik.base.logback.XLoggerAdaptor;

/**
 * The "Process" log: the start, stages and end of every process thread, by thread ID (ticket).
 */
public final class ProcessLogger extends XLoggerAdaptor {

  ProcessLogger() {
    super("Process");
  }

}
