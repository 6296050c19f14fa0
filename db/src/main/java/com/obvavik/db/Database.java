package com.obvavik.db;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import java.util.Properties;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

/*
 * Faciliates connection to the database
 */
public class Database implements AutoCloseable {

  // C3P0 container for DB connections
  private static @Nullable PersistenceManagerFactory pmf = null;

  private static @Nullable String errorMessage = null;

  private PersistenceManager pm;

  /**
   * The factory is static and built once, on the first open; later instances reuse it until
   * reloadConfig resets it to null.
   */
  private Database () {
    synchronized (Database.class) {
    if (pmf == null) {
      // Initialise connection pool if null
      int fourHoursInSeconds = 14400;
      // Set as a system property before the factory is created, so the pool reads it when it
      // starts; 14400 seconds is four hours.
      System.setProperty("c3p0.maxIdleTime", String.valueOf(fourHoursInSeconds));

      pmf = JDOHelper.getPersistenceManagerFactory(getJDOProperties());
    }
    }
    this.pm = pmf.getPersistenceManager();
  }

  private Properties getJDOProperties() {
    Properties prop = new Properties();
    prop.putAll(Settings.getProperties(SettingsFile.JDO));

    String url = DatabaseSettings.get("DBURL");
    // Turned into an OpenDatabaseException by open(), which catches NullPointerException.
    if (url == null)
      throw new NullPointerException("Database URL not specified, run Setup first.");

    prop.setProperty("javax.jdo.option.ConnectionURL", url);
    prop.setProperty("javax.jdo.option.ConnectionDriverName",
        DatabaseSettings.get("DBDriver"));
    prop.setProperty("javax.jdo.option.ConnectionUserName", DatabaseSettings.get("LoginName"));
    prop.setProperty("javax.jdo.option.ConnectionPassword", DatabaseSettings.getPassword());
    prop.setProperty("datanucleus.connectionPool.maxPoolSize",
        DatabaseSettings.getString("MaxConnections", "100"));
    // Allows raw SQL queries through JDO, which are otherwise refused.
    prop.setProperty("datanucleus.query.sql.allowAll", "true");
    if ("PostgreSQL".equals(DatabaseSettings.get("DatabaseType"))) {
      // If we don't set this and leave the default UpperCase, all mapped column names will be enquoted
      // and we'll get a lot of errors.
      prop.setProperty("datanucleus.identifier.case", "LowerCase");
    }
    return prop;
  }

  /**
   * If set before calling open(), this will be thrown as an exception.
   * It can be set by other classes when there is a condition that should prevent connection to database.
   *
   * @param message The error message that will be thrown when the database open() method is called.
   */
  public static void setError(String message) {
    errorMessage = message;
  }

  public static Database open() throws OpenDatabaseException {
    // Once set, the error blocks every later open until it is set back to null.
    if (errorMessage != null)
      throw new OpenDatabaseException(errorMessage);

    try {
      return new Database();
    } catch (JDOException ex) {
      throw new OpenDatabaseException(ex.getMessage(), ex);
    } catch (NullPointerException ex) {
      // The cause is dropped here, so only the message reaches the caller.
      throw new OpenDatabaseException(ex.getMessage());
    }
  }

  public PersistenceManager getPersistenceManager() {
    return pm;
  }
  /**
   * Replaces the persistence manager with a new one from the shared factory; an active transaction
   * is committed first, not rolled back.
   */
  public void restartPersistenceManager() {
    javax.jdo.Transaction tr = pm.currentTransaction();
    if (tr != null && tr.isActive()) {
      // There are (not very common) circumstances where DataNucleus doesn't allow a transaction
      // that wrote only to survive a query on the same PersistenceManager.
      // Committing it works just as well for readonly properties though.
      tr.commit();
    }
    this.pm.close();
    this.pm = pmf.getPersistenceManager();
  }

  /**
   * Currently does nothing.
   */
  public void discardCache() {
  }

  @Override
  public void close() {
    // A second close only logs a warning, so calling close twice is harmless; st[2] is taken as
    // the caller's frame.
    if (pm == null) {
      StackTraceElement[] st = Thread.currentThread().getStackTrace();
      String current = st.length > 2? st[2].getClassName() : "Unknown class";
      LoggerFactory.getLogger(Database.class).warn(current+" trying to close already closed database connection.");
      return;
    }

    javax.jdo.Transaction tr = pm.currentTransaction();
    if (tr != null && tr.isActive()) {
      StackTraceElement[] st = Thread.currentThread().getStackTrace();
      String current = st.length > 2? st[2].getClassName() : "Unknown class";
      LoggerFactory.getLogger(Database.class).warn(current+" rolling back Transaction left open.");
      // A transaction still open at close is rolled back, so uncommitted work is lost.
      tr.rollback();
    }
    pm.close();
    pm = null;
  }

  /**
   * Close the persistence factory manager and the connection pool.
   */
  public static void closeAll() {
    if (pmf != null) {
      try {
        pmf.close();
      } catch (JDOUserException ex) {
        try {
          // One retry after a second for persistence managers still open; if the retry fails, its
          // JDOUserException reaches the caller.
          Thread.sleep(1000);
        } catch (InterruptedException ee) {
          // do nothing
        }
        // if there are still persistence managers created. Try again.
        pmf.close();
      }
    }
  }

  /**
   * When a database is closed, rebuild the configuration so that a new PersistenceManagerFactory
   * can be created next time a connection is opened.
   *
   * <p>The PersistenceManagerFactory <em>must</em> be closed before calling this method or an
   * {@link IllegalStateException} will be thrown.
   *
   * @throws IllegalStateException If the persistence manager factory is still open.
   */
  public static void reloadConfig() {
    // check that the peristence factory hsa been closed first
    if (pmf != null && !pmf.isClosed())
      throw new IllegalStateException("Persistence manager factory must be closed before reloading.");
    // The next open builds a new factory from the current settings.
    pmf = null;
  }

}
