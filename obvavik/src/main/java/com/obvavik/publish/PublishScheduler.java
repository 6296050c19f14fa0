package com.obvavik.publish;

import com.obvavik.base.FoundationException;
import com.obvavik.base.util.XMLHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class maintaining a list of scheduled tasks.
 *
 */
public final class PublishScheduler {

  /**
   * The singleton instance.
   */
  private static final PublishScheduler INSTANCE = new PublishScheduler();

  /**
   * The slf4j logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublishScheduler.class);

  /**
   * A thread to run the scheduler.
   */
  private PublishSchedulerThread thread = null;

  /**
   * The list of events.
   */
  private final List<PublishEvent> events = new CopyOnWriteArrayList<PublishEvent>();

  /**
   * @return The singleton instance to this class.
   */
  public static PublishScheduler getInstance() {
    return INSTANCE;
  }

  /**
   * Sets the single instance.
   */
  private PublishScheduler() {
    // The thread is created but not started here; callers run it through getThread().
    this.thread = new PublishSchedulerThread(this);
  }

  /**
   * Parses the given file, thus adding the specified events.
   *
   * @param project      The project of the events.
   * @param scheduleFile The file to add to the list of scheduled events.
   */
  public void addSchedule(String project, File scheduleFile) {
    FileInputStream in = null;
    Iterator<PublishEvent> loaded = null;
    try {
      LOGGER.debug("Adding schedule {} with project {} ", scheduleFile, project);
      in = new FileInputStream(scheduleFile);
      // look for events in the schedule file
      PublishScheduleHandler handler = new PublishScheduleHandler(project);
      // The stream is closed in the finally block whether or not parsing succeeds.
      XMLHelpers.parse(in, handler);
      loaded = handler.getEvents();
    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse publish scheduler file {}", scheduleFile.getAbsolutePath(), ex);
      return;
    } catch (IOException ex) {
      LOGGER.error("Failed to load publish scheduler file {}", scheduleFile.getAbsolutePath(), ex);
      return;
    } finally {
      IOUtils.closeQuietly(in);
    }

    // Parse errors return early above, so loaded is never null here.
    if (!loaded.hasNext())
      LOGGER.debug("No events found");

    // add the events that have a description
    while (loaded.hasNext()) {
      PublishEvent event = loaded.next();
      // Events without a description are not scheduled.
      if (event.getDescription() == null) {
        LOGGER.error("Invalid event has no description");
      } else {
        this.events.add(event);
        LOGGER.debug("Found new event {}", event.getDescription());
      }
    }
  }

  /**
   * Returns the current set of events.
   *
   * @return the current set of events.
   */
  public Collection<PublishEvent> getEvents() {
    // Returns the live list, so changes made by the caller affect the scheduler.
    return this.events;
  }

  /**
   * Returns the thread that automates the publishing on a regular basis.
   *
   * @return the thread that automates the publishing on a regular basis.
   */
  public Runnable getThread() {
    return this.thread;
  }

  /**
   * Associate an event with the corresponding ongoing process.
   *
   * @param processID The process ID.
   * @param status  The status to associate.
   */
  public void setEventStatus(String processID, String status) {
    if (processID == null)
      return;
    for (PublishEvent anEvent : this.events) {
      // Only the first event with a matching process ID is updated.
      if (processID.equals(anEvent.getProcessID())) {
        anEvent.setLastStatus(status);
        break;
      }
    }
  }

  /**
   * Replaces all events with the ones found in each template directory's
   * Publish/schedule-config.xml. The list is emptied first, even when no directory is found.
   */
  public static void reloadAllEvents(File webInf) {
    INSTANCE.events.clear();
    // read all available scheduled jobs
    File[] templateDirs = new File(webInf, "template").listFiles();
    // listFiles() returns null when the template directory is missing or cannot be read.
    if (templateDirs == null)
      return;
    for (File templateDir : templateDirs) {
      if (templateDir.isDirectory()) {
        File scheduleFile = new File(templateDir, "Publish/schedule-config.xml");
        if (scheduleFile.exists()) {
          String project = templateDir.getName();
          // The project name is the directory name cut at its first dot, so "docs.v2" becomes
          // "docs".
          if (project.indexOf('.') != -1)
            project = project.substring(0, project.indexOf('.'));
          INSTANCE.addSchedule(project, scheduleFile);
        }
      }
    }
  }

}
