package com.obvavik.webhook.job;

import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.event.EventsCache;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A separate thread that checks the JobsQueue and posts jobs to the webhook URL.
 *
 */
public class JobsThread implements Runnable {

  /**
   * The static logger for the class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(JobsThread.class);

  /**
   * Set when stop() is called.
   */
  private static volatile boolean SHOULD_STOP = false;

  /**
   * Delay between checks of the queue.
   */
  private static final int DELAY = 500; // 0.5 second

  /**
   * The queue containing all the jobs
   */
  private final JobsQueue queue;

  /**
   * The cache containing the events
   */
  private final EventsCache eventsCache;

  /**
   * Object in charge of posting a job.
   */
  private final JobPoster poster;

  /**
   * Creates a new jobs thread
   *
   * @param q    The associated queue
   * @param evts The cache of events
   */
  public JobsThread(JobsQueue q, EventsCache evts) {
    this.queue = q;
    this.eventsCache = evts;
    this.poster = new JobPoster();
  }

  /**
   * Run the thread
   */
  @Override
  public void run() {
    // Runs at least one pass before checking the stop flag, so a stop requested before start still
    // drains the queue once.
    do {
      try {
        Job job = this.queue.next();

        // Process all jobs in the queue
        while (job != null) {
          processJob(job);
          job = this.queue.next();
        }
      } catch (Throwable ex) {
        LOGGER.error("Webhook job thread error", ex);
      }
      try {
        Thread.sleep(DELAY);
      } catch (InterruptedException ex) {
        // After stop() an interrupt is expected, so the loop falls through to the flag check and
        // ends; otherwise the thread returns at once.
        if (!SHOULD_STOP) {
          LOGGER.warn("Jobs thread interrupted, closing!");
          return;
        }
      }
    } while (!SHOULD_STOP);
  }

  /**
   * Only sets the flag; the thread notices it after its current pass and sleep, up to DELAY ms
   * later.
   */
  public static void stop() {
    SHOULD_STOP = true;
  }

  private void processJob(Job job) {

    // Both are declared outside the try so the finally block below can close the database whatever
    // path is taken.
    Database db = null; Transaction tr = null;
    try {
      db = Database.open();
      tr = new Transaction(db);
      tr.begin();
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to open database", ex);
      if (db != null) {
        db.close();
      }
      return;
    }

    try {

      // Check the status of the webhook, if it exists
      Webhook webhook;
      try {
        webhook = WebhookQuery.getWebhook(db, job.getWebhoookID());
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load webhook with ID {}", job.getWebhoookID(), ex);
        tr.abort();
        return;
      }
      if (webhook == null) {
        LOGGER.warn("Failed to load webhook with ID {}", job.getWebhoookID());
        tr.abort();
        return;
      }
      final Webhook.Status status = webhook.getStatus();
      // These statuses mean the webhook should not receive posts, so the job is dropped without
      // being requeued.
      if (status == Webhook.Status.pending || status == Webhook.Status.disabled || status == Webhook.Status.unreachable) {
        LOGGER.info("Ignoring webhook with ID {} and status {}", job.getWebhoookID(), webhook.getStatus().name());
        tr.abort();
        return;
      }

      // Retrieve all the events linked to the job and add them to the list
      // Update webhook errors if there is missing event
      final Collection<Event> events = new ArrayList<>();
      for (String eventID : job.getEvents()) {
        Event event = this.eventsCache.get(eventID);
        if (event == null) {
          LOGGER.error("Failed to load event with ID {} from cache for webhook {} with URL {}", eventID, webhook.getId(), webhook.getURL());
          // A missing event marks the webhook as errored but the remaining events are still sent.
          webhook.setStatus(Webhook.Status.error);
        } else
          events.add(event);
      }

      // Check we have an event to send
      if (events.isEmpty()) {
        LOGGER.error("Ignoring job {} without events for webhook {}", job.getID(), webhook.getId());
        // Aborting here also discards the error status set above for missing events.
        tr.abort();
        return;
      }

      // Post events
      LOGGER.debug("Found new job for webhook {} with {} events", webhook.getId(), events.size());
      boolean success = this.poster.post(webhook, events);
      if (!success) {
        // A failed post is requeued through addFailed and the warning status is committed below.
        webhook.setStatus(Webhook.Status.warning);
        this.queue.addFailed(job);
      }

      // Done
      try {
        // A commit failure is only logged; the job is not requeued unless the post itself failed.
        tr.commit();
      } catch (CommitTransactionException ex) {
        LOGGER.error("Failed to commit transaction", ex);
      }
    } finally {
      if (db != null) {
        db.close(); db = null;
      }
    }
  }

}
