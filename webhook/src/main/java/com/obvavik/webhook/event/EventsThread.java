package com.obvavik.webhook.event;

import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.Webhook.Status;
import com.obvavik.webhook.event.Event.EventGroup;
import com.obvavik.webhook.job.JobsQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This thread goes over the new events cache, and put the events in a job for all active webhooks. 
 */
public class EventsThread implements Runnable {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EventsThread.class);

  /**
   * If <code>true</code>, this thread will stop.
   */
  private static volatile boolean SHOULD_STOP = false;

  /**
   * Set the number of seconds the thread should wait between 2 requests. Default to <code>5</code>.
   */
  public static int REQUEST_INTERVAL_SECONDS = 5;

  /**
   * The maximum size of a job request sent to the client. Default to <code>2800</code> bytes.
   */
  public static long REQUEST_SIZE_BYTES = 2800L;

  private final EventsCache cache;
  private final JobsQueue queue;

  public EventsThread(EventsCache cache, JobsQueue queue) {
    this.cache = cache;
    this.queue = queue;
  }

  @Override
  public void run() {
    while (!SHOULD_STOP) {
      long processedAt = System.currentTimeMillis();
      try {
        Collection<Event> events = this.cache.getNonQueuedEvents();
        if (events != null && !events.isEmpty()) {
          Collection<Webhook> webhooks = listActiveWebhooks();
          for (Webhook webhook : webhooks) {
            processBatch(webhook, events);
          }
          // mark al events as queued
          for (Event event : events) {
            this.cache.setEventQueued(event.getID());
          }
        }
      } catch (Throwable ex) {
        LOGGER.error("Webhook event thread error", ex);
      }
      long before = System.currentTimeMillis();
      while(!SHOULD_STOP && (System.currentTimeMillis() - before) < (EventsThread.REQUEST_INTERVAL_SECONDS * 1000)) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException ex) {
          if (!SHOULD_STOP) {
            LOGGER.warn("Events thread interrupted, closing!");
          }
          return;
        }
      }
      this.cache.setLastProcessedTimestamp(processedAt);
    }
  }

  public static void stop() {
    SHOULD_STOP = true;
  }

  /**
   * List all active webhooks.
   * 
   * @return a list of webhook (could be empty)
   */
  private Collection<Webhook> listActiveWebhooks() {
    Database db = null;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Failed to open database", ex);
      return Collections.emptyList();
    }
    try {
      Collection<String> statuses = new ArrayList<>();
      statuses.add(Status.active.name());
      statuses.add(Status.error.name());
      statuses.add(Status.warning.name());
      return WebhookQuery.listWebhooksByStatus(db, statuses);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load webhooks", ex);
      return Collections.emptyList();
    } finally {
      if (db != null)
        db.close();
      db = null;
    }
  }

  /**
   * Go over all events and add them to batches for that webhook.
   * 
   * @param webhook The webhook
   * @param events  The events
   */
  private void processBatch(Webhook webhook, Collection<Event> events) {
    long currentSize = 0;
    Collection<String> batch = new ArrayList<>();
    for (Event event : events) {
      if (!webhook.includeEvent(event.getEventType()))
        continue;
      // check if groups include filtered groups
      Collection<EventGroup> egroups = event.getEventGroups();
      if (egroups != null && !egroups.isEmpty()) {
        boolean include = false;
        for (EventGroup egroup : egroups) {
          if (webhook.includeGroup(egroup.name()))
            include = true;
        }
        if (!include)
          continue;
      } else if (!webhook.getServer()) {
        continue;
      }
      int eventSize = event.getBytes(webhook);
      // check if event alone is bigger than max job size
      if (eventSize > REQUEST_SIZE_BYTES) {
        // must be sent alone
        this.queue.add(webhook.getId(), Collections.singleton(event.getID()));
      } else {
        // if we reached max size
        if (currentSize + eventSize > REQUEST_SIZE_BYTES) {
          // queue that batch and start a new one
          this.queue.add(webhook.getId(), batch);
          batch.clear();
          currentSize = 0;
        }
        currentSize += eventSize;
        batch.add(event.getID());
      }
    }
    if (!batch.isEmpty()) {
      this.queue.add(webhook.getId(), batch);
    }
  }

}
