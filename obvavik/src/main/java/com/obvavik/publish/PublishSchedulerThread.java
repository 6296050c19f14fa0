package com.obvavik.publish;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;

import java.util.Date;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This runs in the background, monitoring the Publish Scheduler events and check
 * events. If a running event has exceeded the time-out, it is marked as no longer running. If an
 * event has not returned yet, retrieve the status again.
 *
 */
public final class PublishSchedulerThread implements Runnable {

  /**
   * Three hours: 3 × 60 × 60 × 1000 = 10,800,000 ms, counted from the event's last started date.
   */
  private static final long TIMEOUT_IN_MILLIS = 3 * 60 * 60 * 1000;
  /**
   * Pause between passes over the event list. An interrupt during the sleep ends the loop.
   */
  private static final long DELAY_IN_MILLIS = 5000;

  private static final Logger LOGGER = LoggerFactory.getLogger(PublishSchedulerThread.class);

  private final PublishScheduler scheduler;

  public PublishSchedulerThread(PublishScheduler scheduler) {
    this.scheduler = scheduler;
  }

  @Override
  public void run() {
    LOGGER.info("Publish Scheduler Thread Started");

    while (true) {

      // examine all the events (active and inactive) and correct any unchecked overshooting
      // time-out...
      for (PublishEvent event : this.scheduler.getEvents()) {
        // A run older than the timeout is marked as not running. The next check then treats it as
        // a scheduled event instead of sending another CHECK.
        if (event.isCurrentlyRunning() && System.currentTimeMillis() - event.getLastStartedDate().getTime() > TIMEOUT_IN_MILLIS) {
          event.setCurrentlyRunning(false);
          event.setLastStatus("timeout expired");
        }

        // If event is currently running or is active and it is time to run it...
        if (event.isCurrentlyRunning() || !event.isPaused() && !event.isExpired() && event.getNextDate().before(new Date()))
          publishEvent(event, false);

        // Checked after each event so that a stop request is honoured in the middle of a pass.
        // Thread.interrupted also clears the flag.
        if (Thread.interrupted()) {
          LOGGER.info("Publish Scheduler Thread Stopped");
          return;
        }
      }

      // wait a while...
      try {
        Thread.sleep(DELAY_IN_MILLIS);
      } catch (InterruptedException ex) {
        break;
      }
    }

    LOGGER.info("Publish Scheduler Thread Stopped");
  }

  /**
   * Publishes an event.
   *
   * @param event The event to publish.
   * @param oneOff Indicate if the update is done once and thusn not expected to be executed later.
   */
  public static void publishEvent(PublishEvent event, boolean oneOff) {
    if (event == null)
      return;

    // the action is based on the state of the event: if it is currently running, the action is
    // check...
    Publisher.PublisherAction action = event.isCurrentlyRunning() ? Publisher.PublisherAction.CHECK : Publisher.PublisherAction.PUBLISH;
    Publisher publisher = new Publisher(action);

    // set publisher parameters relative to the event itself
    publisher.setProcessID(event.getProcessID());
    publisher.setConfigProjectName(event.getProject());
    publisher.setSourceType("schedule");
    publisher.setTarget(event.getTarget());
    for (String paramname : event.getParameterNames()) {
      // Event parameters get the "ps-param-" prefix. These are the only parameters listed in the
      // start log message.
      publisher.setParameter("ps-param-" + paramname, event.getParameterValue(paramname));
    }

    // execute the event
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException e) {
      LOGGER.error("Failed to open database",e);
      return;
    }

    Transaction tr = null;
    try {
      tr = new Transaction(db);
      tr.begin();

      // find group publisher's group
      final Group grp = DatabaseQuery.getGroupByName(db, event.getProject());
      // Without a matching group nothing is sent to the engine and the transaction is aborted.
      if (grp == null) {
        LOGGER.error("Could not publish event {} because there is no group with name {}", event.getDescription(), event.getProject());
        tr.abort();
        return;
      }

      publisher.setGroup(grp);

      // update last start date (when starting from schedule, not from "publish now")
      if (!event.isCurrentlyRunning() && !oneOff)
        event.setLastStartedDate(event.getNextDate());

      // execute publisher
      publisher.run();
      // The event stays marked as running only while PublishJobs still holds the process id. The
      // next pass then sends CHECK instead of PUBLISH.
      event.setCurrentlyRunning(PublishJobs.hasJob(publisher.getProcessID()));

      tr.commit();

    } catch (Exception ex) {
      LOGGER.error("Error when publishing event {}", event.getDescription());
      LOGGER.error("{}",ex);
      tr.abort();
    } finally {
      // Runs on every path once the database is open, including the early return when no group is
      // found.
      db.close();
      db = null;
    }

  }
}
