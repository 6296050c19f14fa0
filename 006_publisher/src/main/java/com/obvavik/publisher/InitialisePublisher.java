package com.obvavik.publisher;

import com.obvavik.common.properties.Settings;
import com.obvavik.publisher.utils.FilesCleanerThread;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts and stops the publish engine web application: its settings (read from the folder of its
 * context) and the cleaners of the publish session and working files.
 */
public final class InitialisePublisher implements ServletContextListener {

  @Override
  public void contextInitialized(ServletContextEvent event) {
    Settings.init(event.getServletContext(), false);
    FilesCleanerThread.startSessionFilesCleaner();
    FilesCleanerThread.startWorkingFilesCleaner();
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    FilesCleanerThread.stopAllFilesCleaner();
  }

}
