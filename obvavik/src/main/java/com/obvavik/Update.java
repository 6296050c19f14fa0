/*
 * Brings the database up to the version held in CURRENT_DB_VERSION by looping: read the version
 * row from DATABASE_METADATA, apply the step for that version, then read the version again, until
 * it matches. A step is either Java code (duplicate-fragment repair, directory deletion,
 * editor-config conversion) or an SQL script from WEB-INF/sql, and most Java steps then fall
 * through to a script as well. One JDBC connection serves every pass; previous_versions catches a
 * step that failed to advance the version, and resolve_psstandard carries the 5.81 step's request
 * for a document resolution run to the final pass.
 */
package com.obvavik;

import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.uri.ResolveStandardThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Update {

  private final static Logger LOGGER = LoggerFactory.getLogger(Update.class);

  /** The current version of the database. */
  private final static String CURRENT_DB_VERSION = "5.96";

  /**
   * Get database version and check against the list of required version updates
   * if version does not match then try and run scripts
   *
   * @throws SQLException If any error occur
   * @throws IOException  If any error occur
   */
  public static void runScripts() throws SQLException, IOException {
    // Get database details from config
    String db_url = DatabaseSettings.get("DBURL");
    // Without a configured URL the update is skipped entirely and no connection is opened.
    if (db_url == null || "".equals(db_url)) return;
    LOGGER.info("Running Database Update");
    // Connect to database
    Connection con = null;
    Statement s = null;
    BufferedReader in = null;
    try {
      // Loads and instantiates the configured driver class by name; reflection failures here end
      // up as SQLException through the catch blocks at the bottom.
      Class.forName(DatabaseSettings.get("DBDriver")).newInstance();
      con = DriverManager.getConnection(db_url, DatabaseSettings.get("LoginName"), DatabaseSettings.getPassword());
      LOGGER.info("Connected to database");
      // Versions already handled in this run; seeing one a second time means its step left the
      // version row unchanged.
      ArrayList<String> previous_versions = new ArrayList<String>();
      boolean resolve_psstandard = false;
      // The loop ends only through the break when the version is current, or through an exception.
      while (true) {
        // Get database version
        s = con.createStatement();
        ResultSet rs = s.executeQuery("SELECT Version FROM DATABASE_METADATA");
        // An empty metadata table aborts the update rather than guessing a starting version.
        if (!rs.next()) throw new SQLException("Database version not found");
        String version = rs.getString(1);

      // Map 5.60 to 5.40
        if ("5.60".equals(version)) version = "5.40";

      // Close statement
        s.close();
        LOGGER.info("Found database version {}", version);

      // Check against required version
        if (CURRENT_DB_VERSION.equals(version)) {
          LOGGER.info("Database is up to date");
          // Only true when this run passed through the 5.81 step, so an already current database
          // starts no resolution.
          if (resolve_psstandard) {
            // Open database
            Database db;
            try {
              db = Database.open();
            } catch (final OpenDatabaseException ex) {
              throw new SQLException("Failed to open database: " + ex.getMessage());
            }
            Transaction tr = new Transaction(db);
            long total;
            try {
              // The document count is read in its own transaction, and the database is closed in
              // the finally before the long-running process starts.
              total = DatabaseQuery.getNumberURIsStandardFormat(db);
              tr.commit();
            } catch (final Exception ex) {
              throw new SQLException("Unable to get number of PS standard documents: " + ex.getMessage());
            } finally {
              db.close();
              db = null;
            }
            LOGGER.info("Resolving {} PS standard documents - to view progress see obvavik/webapp/WEB-INF/logs/process/process.xlog", total);
            ResolveStandardThread thread = ResolveStandardThread.newInstance("system");
            thread.setTotalDocuments(total);
            ProcessManager manager = ProcessManager.getInstance();
            // The thread is registered with the manager and marked initialised before process() is
            // called directly; clearIfFinished then removes it by its ID.
            manager.prepareForStart(thread, true);
            thread.updateStatus(ProcessStage.Status.INITIALISED, "Starting process");
            thread.process();
            manager.clearIfFinished(thread.getThreadID());
          }
          break;
        }

        // Example: if the 5.80 script leaves the row at 5.80, the next pass finds 5.80 already
        // listed and throws instead of rerunning it forever.
        if (previous_versions.contains(version)) {
          throw new SQLException("Script did not update version correctly");
        }
        previous_versions.add(version);

        // The query orders pairs of locators sharing a fragment under the same URI by URI then
        // fragment, so duplicates come out adjacent. For rows (intro, 10, 7) then (intro, 12, 7),
        // xlinks on locator 10 move to 12 and locator 10 is renamed intro_old2, using the row
        // number to keep names distinct.
        if ("5.71".equals(version)) {
          s = con.createStatement();
          rs = s.executeQuery("SELECT DISTINCT t1.fragment, t1.locatorid, u1.uriid FROM LOCATOR t1, LOCATOR t2, LOCATOR_FOR_URI u1, LOCATOR_FOR_URI u2 WHERE t1.fragment = t2.fragment AND t1.locatorid<>t2.locatorid AND t1.locatorid=u1.locatorid AND t2.locatorid=u2.locatorid AND u1.uriid=u2.uriid ORDER BY u1.uriid, t1.fragment;");
          // Sentinel values give the first row no predecessor to pair with.
          String prev_fragment = "";
          Long prev_locatorid = -1L;
          Long prev_uriid     = -1L;
          while (rs.next()) {
            String fragment  = rs.getString(1);
            Long   locatorid = rs.getLong(2);
            Long   uriid     = rs.getLong(3);

            if (fragment.equalsIgnoreCase(prev_fragment) && uriid.equals(prev_uriid)) {
              String sql_string = "UPDATE LOCATOR_FOR_XLINK SET locatorid=" + locatorid.toString() + " WHERE locatorid=" + prev_locatorid.toString();
              Statement s2 = con.createStatement();
              LOGGER.info("Fixing duplicate fragment: {}", sql_string);
              int rows = s2.executeUpdate(sql_string);
              LOGGER.info("Rows Updated: {}", rows);
              s2.close();
              // Fragment is bound as a parameter as it may contain quotes
              String new_fragment = prev_fragment.toString() + "_old" + rs.getRow();
              sql_string = "UPDATE LOCATOR SET fragment=? WHERE locatorid=" + prev_locatorid.toString();
              PreparedStatement ps = con.prepareStatement(sql_string);
              ps.setString(1, new_fragment);
              LOGGER.info("Renaming duplicate fragment: {} [{}]", sql_string, new_fragment);
              rows = ps.executeUpdate();
              LOGGER.info("Rows Updated: {}", rows);
              ps.close();
            }

            prev_fragment = fragment;
            prev_locatorid = locatorid;
            prev_uriid = uriid;
          }
          // No continue follows this step, so the update_571 script is still looked up and run
          // below.
          s.close();
        }

        else if ("5.81".equals(version)) {
          // The update_581 script still runs afterwards; the flag only takes effect once the
          // version is current.
          resolve_psstandard = true;
        }

        else if ("5.82".equals(version)) {
          // Use the 5.81 update script
          version = "5.81";
        }

        else if ("5.83".equals(version)) {
          // The publisher's working directory is found relative to the webapp path; after deleting
          // it the update_583 script runs as usual.
          File webapp = new File(Settings.getContextPath());
          File working = new File(webapp, "../ps-publisher/WEB-INF/working");
          LOGGER.info("Deleting {}", working.getCanonicalPath());
          FileUtils.deleteDirectory(working);
        }

        else if ("5.90".equals(version)) {
          // A missing property aborts the whole update, since the cache location cannot be derived
          // otherwise.
          String cache_path = System.getProperty("obvavik.ehcache");
          if (cache_path == null || cache_path.isEmpty()) {
            throw new IOException("System property obvavik.ehcache is not set.");
          }
          File cache = new File(cache_path);
          LOGGER.info("Deleting {}", cache.getCanonicalPath());
          FileUtils.deleteDirectory(cache);

          Statement s1 =  con.createStatement();
          String sql_string = "UPDATE DATABASE_METADATA SET VERSION='5.92'";
          LOGGER.info("Executing: {}", sql_string);
          int rows = s1.executeUpdate(sql_string);
          LOGGER.info("Rows Updated: {}", rows);
          s1.close();

          // The version is written directly as 5.92 and continue skips the script lookup, so no
          // 5.90 script is needed.
          continue;
        }

        else if ("5.95".equals(version)) {
          // Sets the version to 5.96, equal to CURRENT_DB_VERSION, so the next pass ends the loop.
          UpdateConfigs.convertAllEditorConfigs();
          Statement s1 =  con.createStatement();
          String sql_string = "UPDATE DATABASE_METADATA SET VERSION='5.96'";
          LOGGER.info("Executing: {}", sql_string);
          int rows = s1.executeUpdate(sql_string);
          LOGGER.info("Rows Updated: {}", rows);
          s1.close();
          continue;
        }

        // Dots are removed to form the file name prefix, e.g. 5.81 becomes 581 and matches
        // update_581....
        version = version.replaceAll("\\.", "");

        // Get required DB type
        String db_type = DatabaseSettings.get("DatabaseType");

        String script = null;
        String real_path = Settings.getContextPath() + "WEB-INF" + File.separator + "sql";
        String dir_list[] = new File(real_path).list();
        if (dir_list != null) {
          for (String name : dir_list) {
            // A name must both start with update_ plus the version and end with the database type
            // plus .sql; if several match, the last one in the directory listing is used.
            if (name.startsWith("update_" + version) && name.endsWith(db_type + ".sql")) {
              script = name;
            }
          }
        }

        // A missing sql directory gives a null listing and ends here too.
        if (script == null) throw new IOException("Script to update version "+ version +" for database " + db_type + " was not found.");

        LOGGER.info("Executing script {}", script);

        // A single reader variable is reused across passes, so the previous script's reader is
        // closed before the next is opened.
        if (in != null) in.close();
        in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(real_path + File.separator + script)),"ISO-8859-1"));
        String line = null;

        // Statements are separated by blank lines; the non-blank lines of one statement are joined
        // with nothing between them, so spaces at line ends or starts are what separate words
        // across lines.
        while ((line = in.readLine()) != null) {
          StringBuilder sql = new StringBuilder();
          while (line != null && !"".equals(line.trim())) {
          sql.append(line);
          line = in.readLine();
          }
          String sql_string = sql.toString();
          // Only one semicolon at the very end of the joined statement is removed before it is
          // sent.
          if (sql_string.endsWith(";")) {
          sql_string = sql_string.substring(0, sql_string.length() - 1);
          }
          // Runs of several blank lines produce empty statements, which are skipped here.
          if ("".equals(sql_string.trim())) continue;
          s = con.createStatement();
          LOGGER.info("Executing: {}", sql_string);
          int rows = s.executeUpdate(sql_string);
          LOGGER.info("Rows Updated: {}", rows);
          s.close();
        }
        LOGGER.info("Script complete.");
      }

    } catch (InstantiationException ex) {
      throw new SQLException(ex);
    } catch (IllegalAccessException ex) {
      throw new SQLException(ex);
    } catch (ClassNotFoundException ex) {
      throw new SQLException(ex);
    } finally {
      // The nested finally blocks make each close run even if an earlier close throws.
      try {
        if (in != null) in.close();
      } finally {
        try {
          if (s != null) s.close();
        } finally {
          if (con != null) con.close();
        }
      }
    }
  }

}
