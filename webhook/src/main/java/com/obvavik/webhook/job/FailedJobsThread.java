/*
 * Retries jobs held in the failed-jobs queue. A loop lists the failed job IDs in sorted order and
 * handles each job whose retry time has passed, then sleeps ten seconds. Each retry loads the
 * job's webhook inside a database transaction, rebuilds its events from the events cache and
 * reposts them through its own JobPoster. The job is then removed or requeued, and the webhook's
 * status is updated. The loop ends when stop() sets the shared volatile flag.
 */
package com.obvavik.webhook.job;

import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.Webhook.Status;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.event.EventsCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retry failed jobs.
 */
public class FailedJobsThread implements Runnable {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FailedJobsThread.class);

  /**
   * Set to <code>true</code> to stop the thread.
   */
  private static volatile boolean SHOULD_STOP = false;

  /**
   * Number of retries for the job.
   */
  public static int MAX_RETRIES = 12;

  /**
   * The time interval between trying to execute a job. Default to <code>10 seconds</code>.
   */
  private static final int DELAY = 10000;

  private final JobsQueue queue;

  private final EventsCache eventsCache;

  private final JobPoster poster;

  public FailedJobsThread(JobsQueue queue, EventsCache eventsCache) {
    this.queue = queue;
    this.eventsCache = eventsCache;
    this.poster = new JobPoster();
  }

  @Override
  public void run() {
    // A do-while loop runs at least one pass, even if stop() was called before run().
    do {
      try {
        List<Long> jobIDs = this.queue.getFailedJobIDs();
        for (Long id : jobIDs) {
          Job job = this.queue.getFailed(id);
          // Jobs whose retry time is still in the future are left in the queue and checked again
          // on a later pass.
          if (job.getRetryDateTime() < System.currentTimeMillis()) {
            processJob(job);
          }
        }
      } catch (Throwable ex) {
        LOGGER.error("Webhook faied job thread error", ex);
      }
      try {
        Thread.sleep(DELAY);
      } catch (InterruptedException ex) {
        // An interrupt during stopping falls through to the loop condition, which then exits; any
        // other interrupt returns at once.
        if (!SHOULD_STOP) {
          LOGGER.warn("Failed jobs thread interrupted, closing!");
          return;
        }
      }
    } while (!SHOULD_STOP);
  }

  public static void stop() {
    SHOULD_STOP = true;
  }

  /**
   * @param job The failed job to retry
   */
  private void processJob(Job job) {
    Database db = null;
    Transaction tr = null;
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
      Webhook webhook = null;
      try {
        webhook = WebhookQuery.getWebhook(db, job.getWebhoookID());
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load webhook with ID {}", job.getWebhoookID(), ex);
        tr.abort();
        return;
      }
      if (webhook == null) {
        LOGGER.warn("Failed to load webhook with ID {}", job.getWebhoookID());
        // A webhook that no longer exists can never receive the job, so the job is dropped.
        this.queue.removeFailed(job.getID());
        tr.abort();
        return;
      }

      Status status = webhook.getStatus();
      if (status == Status.pending || status == Status.disabled || status == Status.unreachable) {
        LOGGER.info("Ignoring webhook with ID {} and status {}", job.getWebhoookID(), webhook.getStatus());
        this.queue.removeFailed(job.getID());
        tr.abort();
        return;
      }

      // load events
      Collection<Event> events = new ArrayList<>();
      // A missing event marks the webhook as error, but the post still goes ahead with the events
      // that were found.
      for (String eventID : job.getEvents()) {
        Event event = this.eventsCache.get(eventID);
        if (event == null) {
          LOGGER.error("Failed to load event with ID {} from cache for webhook {} with URL {}", eventID, webhook.getId(),
              webhook.getURL());
          webhook.setStatus(Status.error);
        } else {
          events.add(event);
        }
      }

      boolean posted = this.poster.post(webhook, events);
      if (!posted) {
        // A job that fails again with its count equal to MAX_RETRIES (12) is dropped. Otherwise
        // addFailed stores it under the same ID with the count raised by one and a delay of
        // 2^count × 10 s; for example, count 3 waits 80 s.
        if (job.getRetryNumber() == MAX_RETRIES) {
          webhook.setStatus(Status.unreachable);
          this.queue.removeFailed(job.getID());
        } else {
          webhook.setStatus(Status.warning);
          this.queue.addFailed(job);
        }
      } else {
        this.queue.removeFailed(job.getID());
      }

      try {
        // The queue has already been changed at this point, so a failed commit is only logged and
        // does not undo those changes.
        tr.commit();
      } catch (CommitTransactionException ex) {
        LOGGER.error("Failed to commit transaction", ex);
      }
    } finally {
      if (db != null) {
        db.close();
      }
      db = null;
    }
  }

}
