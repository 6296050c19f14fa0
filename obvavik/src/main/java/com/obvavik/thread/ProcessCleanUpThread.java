package com.obvavik.thread;

import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automated thread to cleanup process threads which have completed.
 */
public final class ProcessCleanUpThread implements Runnable {

  /**
   * Time delay before running
   */
  private static final long DELAY = 5 * 1000;

  /**
   * Timeout before the process is only cleared once finished
   */
  private static final long TIMEOUT = 5 * DELAY;

  /**
   * To log all messages.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessCleanUpThread.class);

  @Override
  public void run() {
    LOGGER.info("Process Cleanup Thread Started");
    ProcessManager manager = ProcessManager.getInstance();

    // Runs until interrupted; interrupted() clears the flag, and an interrupt during sleep exits
    // the loop via break instead.
    while (!Thread.interrupted()) {
      try {
        Thread.sleep(DELAY);
      } catch (InterruptedException ex) {
        break;
      }

      for (String id : manager.getThreadIDs()) {
        // The thread may be removed between listing IDs and lookup, hence the null check.
        ProcessThread th = manager.getThread(id);
        // Only threads idle for over TIMEOUT (25 seconds, five 5-second delays) are checked, so
        // recently updated processes are left alone even if finished.
        if (th != null && (System.currentTimeMillis() - th.getLastUpdated()) > TIMEOUT) {
          manager.clearIfFinished(id);
        }
      }
    }

    LOGGER.info("Process Cleanup Thread Stopped");
  }


}
