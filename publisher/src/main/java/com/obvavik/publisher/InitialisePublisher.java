package com.obvavik.publisher;

import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.publisher.utils.FilesCleanerThread;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts and stops the publish engine web application: its settings and database settings (read
 * from the folder of its context) and the cleaners of the publish session and working files.
 */
public final class InitialisePublisher implements ServletContextListener {

  @Override
  public void contextInitialized(ServletContextEvent event) {
    Settings.init(event.getServletContext(), true);
    FilesCleanerThread.startSessionFilesCleaner();
    FilesCleanerThread.startWorkingFilesCleaner();
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    FilesCleanerThread.stopAllFilesCleaner();
    Database.closeAll();
  }

}
