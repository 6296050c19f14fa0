package com.obvavik.publisher.utils;

import com.obvavik.common.properties.Settings;
import com.obvavik.publisher.core.PublishManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This thread makes sure publication and session are deleted after a few hours or days.
 *
 */
public final class FilesCleanerThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(FilesCleanerThread.class);

  /**
   * Delay between file checks: 30 mins currently.
   */
  private static final long SLEEP_DELAY = 30 * 60 * 1000;

  /**
   * One thread for each file cleaner.
   */
  private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2,
    new ThreadFactory() {
      private int counter = 1;
      @Override
      public Thread newThread(Runnable r) {
        return new Thread(r, "files-cleaner-"+this.counter++);
      }
    });

  /**
   * Cleaners currently running
   */
  private static final Map<String, FilesCleanerThread> CLEANERS = new HashMap<>();

  /**
   * The actual cleaner to use.
   */
  private final FilesCleaner cleaner;

  /**
   * Time of last clean up.
   */
  private long lastCleanUpDate = -1;

  /**
   * True if this thread should stop!
   */
  private boolean shouldStop = false;

  /**
   * Private constructor.
   *
   * @param thecleaner the files cleaner to use.
   */
  private FilesCleanerThread(FilesCleaner thecleaner) {
    this.cleaner = thecleaner;
  }

  @Override
  public void run() {
    while (!this.shouldStop) {
      try {
        // we will run through everything every 30 mins
        Thread.sleep(SLEEP_DELAY);
      } catch (InterruptedException ex) {
        if (!this.shouldStop) {
          LOGGER.error("Files cleaner thread was interrupted", ex);
        }
        break;
      }
      // is it time to check again?
      if (this.lastCleanUpDate < twentyFourHoursAgo()) {
        // clean up everything again too
        this.cleaner.clean();
        this.lastCleanUpDate = System.currentTimeMillis();
      }
    }
  }

  /**
   * Actual files cleaner.
   *
   */
  private interface FilesCleaner {
    void clean();
  }

  /**
   * Clean up session folder of files older than 12 hours.
   *
   */
  private static class SessionFilesCleaner implements FilesCleaner {

    /**
     * Root folder for all sessions.
     */
    private final File root;

    /**
     * Filter to select what to delete.
     */
    private FileFilter filter;

    SessionFilesCleaner() {
      this.root = new File(Settings.getContextPath(), "/WEB-INF/state/publish/session");
      this.filter = buildFileFilter(twelveHoursAgo());
    }

    @Override
    public void clean() {
      this.filter = buildFileFilter(twelveHoursAgo());
      if (!this.root.exists()) return;
      File[] toClean = this.root.listFiles();
      if (toClean != null && toClean.length != 0) {
        for (File f : toClean) {
          if (f.isDirectory()) {
            clean(f);
          }
        }
      }
    }

    private void clean(File folder) {

      File[] toClean = folder.listFiles(this.filter);
      if (toClean != null && toClean.length != 0) {
        for (File f : toClean) {
          if (f.isFile()) {
            f.delete();
          } else {
            clean(f);
          }
        }
      }

      // Cleans empty directory, don't say anything if it fails
      String[] left = folder.list();
      if (left != null && left.length == 0) {
        folder.delete();
      }
    }
  }

  /**
   * Clean up working folder of files older than 3 days.
   *
   */
  private static class WorkingFilesCleaner implements FilesCleaner {
    private final File root;
    private FileFilter filter;

    WorkingFilesCleaner() {
      this.root = new File(Settings.getContextPath(), "/WEB-INF/state/publish/working");
      this.filter = buildFileFilter(threeDaysAgo());
    }

    @Override
    public void clean() {
      this.filter = buildFileFilter(threeDaysAgo());
      clean(this.root, null);
    }

    /**
     * Deletes old files within valid working folders (ps-upload, ps-group, ps-uri or ps-folder)
     * and removes the folders left empty, unless the working folder is in use.
     *
     * @param folder                  The folder to clean, must be a descendant of the working folder
     * @param parentValidWorkingFolder The closest valid working folder containing the folder, or null.
     *
     * @return true to continue cleaning; false if a working folder is in use.
     */
    private boolean clean(File folder, File parentValidWorkingFolder) {
      if (!folder.exists()) return true; // nothing to do

      PublishManager pm = PublishManager.getInstance();

      // list all file to clean
      File[] toClean = folder.listFiles(this.filter);
      if (toClean != null) {
        for (File f: toClean) {
          // if no valid folder is defined yet, keep looking for it
          if (parentValidWorkingFolder != null) {
             // just check if the publish is not in progress
             if (pm.isWorkingFolderInUse(parentValidWorkingFolder)) return false;
             if (f.isFile()) {
               if (!f.delete())
                 LOGGER.error("Unable to delete: "+f.getAbsolutePath());
             } else if (!clean(f, parentValidWorkingFolder)) return false;

          // otherwise check for valid root folder (we know we are using it when there a ps-group or ps-uri
          } else if (isValidWorkingFolder(f)) {
            if (pm.isWorkingFolderInUse(f)) return false;
            if (!clean(f, f)) return false;

          // files outside a valid working folder are ignored
          } else if (f.isDirectory()) {
            if (!clean(f, null)) return false;
          }
        }
      }

      // Cleans empty directory
      String[] left = folder.list();
      File wf = parentValidWorkingFolder != null? parentValidWorkingFolder : isValidWorkingFolder(folder)? folder : null;
      // only delete empty folders within a valid working folder
      if (left != null && left.length == 0 && wf != null) {
        if (pm.isWorkingFolderInUse(wf)) return false;
        folder.delete();
      }
      return true;
    }

    private boolean isValidWorkingFolder(File f) {
      return f.isDirectory() && ("ps-upload".equals(f.getName()) || "ps-group".equals(f.getName()) || "ps-uri".equals(f.getName()) || "ps-folder".equals(f.getName()));
    }
  }

  /**
   * Start the session files cleaner.
   */
  public static void startSessionFilesCleaner() {
    startFilesCleaner("session", new SessionFilesCleaner());
  }

  /**
   * Start the working files cleaner.
   */
  public static void startWorkingFilesCleaner() {
    startFilesCleaner("working", new WorkingFilesCleaner());
  }

  /**
   * Start a files cleaner instance.
   *
   * @param name    the cleaner name
   * @param cleaner the actual cleaner
   */
  private static void startFilesCleaner(String name, FilesCleaner cleaner) {
    if (!CLEANERS.containsKey(name)) {
      FilesCleanerThread thread = new FilesCleanerThread(cleaner);
      EXECUTOR.execute(thread);
      CLEANERS.put(name, thread);
    }
  }

  /**
   * Stop all instances of the files cleaner.
   */
  public static void stopAllFilesCleaner() {
    for (String key : CLEANERS.keySet()) {
      // Let's force stop everything even:
      // FIXME we should wait the thread to actually stop
      CLEANERS.get(key).shouldStop = true;
    }
    EXECUTOR.shutdownNow();
  }

  /**
   * @return the time 12 hours ago.
   */
  private static long twelveHoursAgo() {
    Calendar now = Calendar.getInstance();
    now.add(Calendar.HOUR, -12);
    return now.getTimeInMillis();
  }

  /**
   * @return the time 24 hours ago.
   */
  private static long twentyFourHoursAgo() {
    Calendar now = Calendar.getInstance();
    now.add(Calendar.HOUR, -24);
    return now.getTimeInMillis();
  }

  /**
   * @return the time 3 days ago.
   */
  private static long threeDaysAgo() {
    Calendar now = Calendar.getInstance();
    now.add(Calendar.DATE, -3);
    return now.getTimeInMillis();
  }

  /**
   * @param limit maximum last modified time
   * @return A FileFilter that accepts directories and files last modified before the date
   */
  private static FileFilter buildFileFilter(final long limit) {
    return file -> {
      if (file.isFile()) return file.lastModified() < limit;
      return file.isDirectory();
    };
  }

}
