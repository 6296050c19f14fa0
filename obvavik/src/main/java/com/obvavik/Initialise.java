package com.obvavik;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.TransclusionManager;
import com.obvavik.base.logback.XLogConfigurator;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.publication.UpdateQueue;
import com.obvavik.base.publication.UpdateThread;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.oauth.PersistentTokenPurgeThread;
import com.obvavik.lifecycle.MailModule;
import com.obvavik.mail.IncomingMailet;
import com.obvavik.mail.JamesLauncher;
import com.obvavik.psml.PSMLTransclusionResolver;
import com.obvavik.publish.PublishScheduler;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.thread.BackgroundThreadsManager;
import com.obvavik.thread.ProcessCleanUpThread;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.sf.ehcache.CacheManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs at the start of the application to provide a way of bootstrapping the
 * initialisation of the application.
 */
public final class Initialise implements ServletContextListener {

  /**
   * For logging errors.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Initialise.class);

  /**
   * Time in between purging persistent token from DB.
   */
  private static final int TOKEN_PURGE_PERIOD = 24 * 60 * 60 * 1000;

  /**
   * Print-writer for the mail log.
   */
  public static PrintWriter mailLog = null;

  /**
   * Name of the mail log file.
   */
  public static String mailLogFile = null;

  /**
   * Timer task that schedules the thread to purge old persistentTokens
   */
  private ScheduledExecutorService _purgeScheduler;

  /**
   * Context object, for using across methods.
   */
  private ServletContext context = null;

  /**
   * Notification that the web application is ready to process requests.
   *
   * @param event The servlet context event.
   */
  @Override
  public void contextInitialized(ServletContextEvent event) {
    // Any runtime failure during startup is logged here and rethrown, so the container sees the
    // listener fail instead of running a half-initialised application.
    try {
      // Get a raw reference to the servlet context
      this.context = event.getServletContext();

      // This is set before settings and caches are loaded. The value is the real path of the web
      // root followed by WEB-INF/cache/ehcache.
      System.setProperty("obvavik.ehcache",
          new File(this.context.getRealPath("/"), "WEB-INF/cache/ehcache").getPath());

      // Initialise settings
      Settings.init(this.context, true);

      // Load log configuration
      XLogConfigurator.reload("logback-obvavik.xml");

      // Check for unencrypted password
      String password = DatabaseSettings.get("LoginPassword");
      // A plain LoginPassword entry is handed to setPassword first, then removed from the database
      // settings and saved, and finally the backup settings are removed. Removing it before
      // setPassword would lose the value.
      if (password != null) {
        DatabaseSettings.setPassword(password);
        Settings.remove("database", "LoginPassword");
        Settings.save("database");
        Settings.removeBackupDatabaseSettings();
      }

      // Check if the document port and scheme is set
      if (TemplateConstants.get("documentPort") == null || TemplateConstants.get("documentScheme") == null) {
        // Startup stops if either value is missing.
        throw new RuntimeException("documentPort and documentScheme must be set in template.properties (usually the same as webSitePort and webSiteScheme)");
      }
      try {
        // This only checks that the port parses as an integer and the parsed value is discarded.
        // For example "8080" passes and "80a" fails startup.
        Integer.parseInt(TemplateConstants.get("documentPort"));
      } catch (NumberFormatException ex) {
        throw new RuntimeException("documentPort in template.properties must be an integer");
      }

      // to setup Derby, we don't create a derby.properties file
      // but instead specify the folder via a Java property
      if ("Derby".equals(DatabaseSettings.get("DatabaseType"))
          && System.getProperty("derby.system.home") == null) {
        // This runs only when derby.system.home is not already a system property, so a value
        // supplied from outside is kept. mkdir creates only the last folder and its result is not
        // checked.
        File db = new File(Settings.getContextPath(), "WEB-INF" + File.separator + "derby");
        // make sure the directory exists
        if (!db.exists()) {
          db.mkdir();
        }
        // set the property
        System.setProperty("derby.system.home", db.getAbsolutePath());
      }

      // The presence of update.txt drives two steps: the package.jdo files are deleted now, and
      // the update scripts run after the database config is reloaded.
      File update = new File(Settings.getContextPath() + "WEB-INF" + File.separator
          + "sysconfig" + File.separator + "update.txt");
      if (update.exists()) {
        File jdo = new File(this.context.getRealPath("/"),
            "WEB-INF/classes/com/obvavik/db/model/package.jdo");
        // Deleting package.jdo here lets checkForJDOPackageFile write a fresh copy from the
        // database-specific file, because that method leaves an existing package.jdo alone.
        if (jdo.exists() && !jdo.delete())
          throw new RuntimeException("package.jdo in classes folder"
              + " could not be deleted");

        jdo = new File(this.context.getRealPath("/"),
            "WEB-INF/classes/com/obvavik/db/oauth/package.jdo");
        if (jdo.exists() && !jdo.delete())
          throw new RuntimeException("oauth package.jdo in classes folder"
              + " could not be deleted");
      }

      // The JDO files and the database reload are skipped when DBURL is null or empty.
      if (DatabaseSettings.get("DBURL") != null && !"".equals(DatabaseSettings.get("DBURL"))) {
        String database_type = DatabaseSettings.get("DatabaseType");
        this.checkForJDOPackageFile(database_type, "/com/obvavik/db/model");
        this.checkForJDOPackageFile(database_type, "/com/obvavik/db/oauth");

        // In case the config has changed close all the old connections
        Database.closeAll();
        // Old connections are closed before the reload so that none keep the previous
        // configuration.
        Database.reloadConfig();
      }

      if (update.exists()) {
        try {
          // update.txt is deleted only after the scripts succeed, so a failed update runs again on
          // the next start.
          Update.runScripts();
          if (!update.delete())
            throw new RuntimeException("update.txt in sysconfig folder" + " could not be deleted");
        } catch (SQLException e) {
          // Only the message is logged here. The new exception carries no cause and is then logged
          // by the outer handler.
          LOGGER.error(e.getMessage());
          throw new RuntimeException();
        } catch (IOException e) {
          LOGGER.error(e.getMessage());
          throw new RuntimeException();
        }
      }

      // Load the organizations
      try {
        // Organizations load after any update scripts have run.
        OrganizationManager.instance().load();
      } catch (IOException ex) {
        LOGGER.error(ex.getMessage());
        throw new RuntimeException();
      }

      //
      // Start mail server if specified in settings.
      //
      if (!"false".equals(GlobalSettings.get("mailServer"))) {
        // The mail server starts unless mailServer is exactly "false", so a missing setting starts
        // it. Failures inside initMail are logged, not thrown.
        initMail(this.context);
      }

      // threads
      startBackgroundThreads();
      // The purge scheduler is created here. contextDestroyed shuts it down.
      schedulePersistentTokenPurgeThread();

      // delete index .lock files if found
      deleteIndexLockFiles();

      // Initialise the index master
      IndexMaster.initialise(new File(this.context.getRealPath("/")));

      // Register handlers
      TransclusionManager.getInstance().registerHandler(new PSMLTransclusionResolver());

      // Load the password configuration
      SecurityUtils.loadPasswordConfig();

      // start webhooks threads
      WebhookManager.getInstance().start();
    } catch (RuntimeException e) {
      LOGGER.error("Failed to initialise ObvaVik", e);
      throw e;
    }
  }

  private void startBackgroundThreads() {
    final BackgroundThreadsManager bm = BackgroundThreadsManager.getInstance();

    // Start Update Thread
    ChangesManager.registerListener(UpdateQueue.singleton());
    bm.start(new UpdateThread());
    // Load the scheduled publish events
    PublishScheduler.reloadAllEvents(new File(this.context.getRealPath("/WEB-INF")));
    // Thread to publish scheduled packages
    bm.start(PublishScheduler.getInstance().getThread());

    //
    // start notify thread unless disabled in settings
    //
    if (!"false".equals(GlobalSettings.get("notifyProcess"))) {
      bm.start(new NotificationThread());
    }
    // Thread to clear the finished process threads
    bm.start(new ProcessCleanUpThread());
  }

  /**
   * Schedules the PersistentTokenPurgeThread which purges old persistent tokens
   * from DB
   */
  private void schedulePersistentTokenPurgeThread() {
    // A single thread is enough because only the purge task is ever scheduled on it.
    this._purgeScheduler = Executors.newScheduledThreadPool(1);

    // configure the thread to start at 3am
    long start = LocalDateTime.of(LocalDate.now(), LocalTime.of(3, 0))
                            .atZone(ZoneOffset.systemDefault())
                            .toInstant()
                            .toEpochMilli();
    // Example: at 14:00, 03:00 today has passed, so 86,400,000 ms are added and the first run
    // comes after 13 hours. The whole day is added as fixed milliseconds.
    long now = System.currentTimeMillis();

    // if already past today 3am, start tomorrow
    if (start < now)
      start += TOKEN_PURGE_PERIOD;

    // After the first delay the purge repeats every 24 hours at a fixed rate.
    this._purgeScheduler.scheduleAtFixedRate(new PersistentTokenPurgeThread(), start - now,
        TOKEN_PURGE_PERIOD, TimeUnit.MILLISECONDS);
  }

  /**
   * Check for package files in the classes folder.
   *
   * <p>This checks that at least one package file exists for the applicable database.
   */
  private void checkForJDOPackageFile(String dbtype, String folder) {
    // "Derby" maps to "derby", and any other type, including null, maps to "mysql".
    if ("Derby".equals(dbtype)) {
      dbtype = dbtype.toLowerCase();
    } else {
      dbtype = "mysql";
    }
    // The resource name is absolute on the classpath, for example
    // /com/obvavik/db/model/package-mysql.jdo.
    InputStream pckFile = getClass().getResourceAsStream(folder + "/package-" + dbtype + ".jdo");
    try {
      // An empty resource counts the same as a missing one and fails startup.
      if (pckFile != null && pckFile.available() > 0) {
        String dir = new File(this.context.getRealPath("/"), "WEB-INF/classes" + folder).getPath();
        File currentDir = new File(dir);
        if (!currentDir.exists() && !currentDir.mkdirs()) {
          throw new IllegalArgumentException(
              "Failed to create folder " + folder);
        }
        File currentfile = new File(currentDir, "package.jdo");
        // An existing package.jdo is never overwritten. Only the update.txt step removes it.
        if (currentfile.exists())
          return;
        if (!currentfile.createNewFile()) {
          throw new IllegalArgumentException(
              "Failed to create new package file " + folder + "/package.jdo");
        }
        FileOutputStream fos = new FileOutputStream(currentfile);
        try {
          int bufferSize = 4096;
          byte[] buffer = new byte[bufferSize];
          int read;
          while ((read = pckFile.read(buffer)) != -1) {
            fos.write(buffer, 0, read);
          }
        } finally {
          fos.close();
        }
      } else
        throw new IllegalArgumentException(
            "Failed to locate package file " + folder + "/package-" + dbtype + ".jdo");
    } catch (IOException ex) {
      // IOException is turned into a runtime exception, so it aborts contextInitialized.
      throw new IllegalArgumentException(
          "Could not create " + folder + "/package.jdo file: " + ex.getMessage());
    } finally {
      if (pckFile != null) {
        try {
          pckFile.close();
        } catch (IOException ex1) { /* ignore */ }
      }
    }
  }

  /**
   * This methods goes through /index/ folder and checks for any .lock files.
   * Indexes for which there are .lock files tend to result in locked indexes.
   * They need to be removed manually.
   */
  private void deleteIndexLockFiles() {
    // listFiles returns null when the index folder is missing, and the loop then does nothing.
    File[] indexes = new File(this.context.getRealPath("/"), "/WEB-INF/index").listFiles();
    for (int i = 0; indexes != null && i < indexes.length; i++) {
      File index = indexes[i];
      if (index.isDirectory()) {
        File[] locks = index.listFiles(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
            return name.endsWith(".lock");
          }
        });
        for (int j = 0; locks != null && j < locks.length; j++) {
          if (!locks[j].delete()) {
            // A lock file that cannot be deleted only produces a warning, and startup continues.
            LOGGER.warn("Could not delete index lock file for group {} (File is {}).", index.getName(), locks[j].getAbsolutePath());
          }
        }
      }
    }
  }

  /**
   * Initialise the mail server.
   *
   * @param ctxt the ServletContext.
   */
  public static void initMail(ServletContext ctxt) {
    try {
      // Mail startup failures are logged and never stop application startup.
      JamesLauncher.startup(new File(ctxt.getRealPath("/"), "WEB-INF/james").getPath());
    } catch (Exception ex) {
      LOGGER.error("Unable to start the mail server", ex);
    }
  }

  /**
   * Stop the mail server.
   */
  public static void stopMail() {
    try {
      JamesLauncher.shutdown();
    } catch (Exception ex) {
      LOGGER.error("Unable to shut down the mail server", ex);
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent arg0) {
    // Shutdown the mail server
    IncomingMailet.shutdown = true;

    // shutting down threads is not managed by the BackgroundThreadsManager
    // stop threads
    WebhookManager.getInstance().stop();
    LOGGER.info("Webhook threads stopped");
    AccessTokenManager.singleton().destroy();
    CodeManager.singleton().destroy();
    // Shutting down stops further purge runs.
    this._purgeScheduler.shutdown();

    // shutdown threads
    BackgroundThreadsManager.getInstance().shutdown();
    IndexMaster.getInstance().destroy();
    LOGGER.info("Index threads stopped");
    ProcessManager.getInstance().shutdown();
    LOGGER.info("Process threads stopped");

    // Flush the cache to storage
    LOGGER.info("Flushing cache to disk");
    // The cache is flushed before the database pool is closed.
    CacheManager.getInstance().shutdown();
    LOGGER.info("Completed flushing cache to disk");

    // DATABASE
    // ========

    // Dispose of the DBAdapter in the Database connection pool.
    Database.closeAll();

    //
    // Shut down Derby Database if required.
    //
    if ("Derby".equals(DatabaseSettings.get("DatabaseType"))) {
      // This will raise an exception, but that is OK.
      try {
        // A Derby system shutdown normally reports success by throwing SQLException, so the catch
        // below is the usual path.
        DriverManager.getConnection("jdbc:derby:;shutdown=true");
        LOGGER.info("Derby stopped");
      } catch (SQLException ex) {
        LOGGER.error("Unable to shut down the Derby Database", ex);
      }
    }

    //
    // Stop the mail server if specified in settings.
    //
    if (!"false".equals(GlobalSettings.get("mailServer"))) {
      // This uses the same mailServer check as startup, so the server is stopped only when it was
      // started. The embedded server a change of the mail settings started stops too.
      MailModule.stopMail();
      LOGGER.info("Mail server stopped");
    }

  }

}
