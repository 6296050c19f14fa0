/*
 * Runs as a background loop that, every 30 minutes, removes cached webhook events that the job
 * queue no longer references and that were cached before the last processed timestamp. Stopping is
 * cooperative through the shared static stop flag.
 */
package com.obvavik.webhook.event;

import com.obvavik.webhook.job.JobsQueue;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsCleanupThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(EventsCleanupThread.class);

  /**
   * Shared by every instance; volatile so a stop() from another thread is seen by the loop.
   */
  private static volatile boolean SHOULD_STOP = false;

  private final EventsCache cache;
  private final JobsQueue queue;

  // 30 minutes
  private static final int DELAY = 1800000;

  public EventsCleanupThread(EventsCache ecache, JobsQueue jqueue) {
    this.cache = ecache;
    this.queue = jqueue;
  }

  @Override
  public void run() {
    do {
      try {
        // get the most recent timestamp
        Long last = this.cache.getLastProcessedTimestamp();
        // clean up events no longer being used
        Collection<String> ids = this.queue.getAllEventIDs();
        // Any error is logged and the loop continues, so one failed pass does not end the thread.
        this.cache.removeEventsWithoutID(ids, last);
      } catch (Throwable ex) {
        LOGGER.error("Webhook cleanup thread error", ex);
      }

      try {
        // An interrupt after stop() falls through to the loop test and ends the thread.
        Thread.sleep(DELAY);
      } catch (InterruptedException ex) {
        // check if we should stop
        if (!SHOULD_STOP) {
          // An interrupt without a prior stop() also ends the thread, after logging a warning.
          LOGGER.warn("Events thread interrupted, closing!");
          return;
        }
      }
    } while (!SHOULD_STOP);
  }

  /**
   * Only sets the flag; a sleeping thread notices it after its delay or an interrupt.
   */
  public static void stop() {
    SHOULD_STOP = true;
  }
}
