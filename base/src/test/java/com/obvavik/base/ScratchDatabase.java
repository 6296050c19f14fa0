package com.obvavik.base;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * A scratch MariaDB database for the tests (user pstest), created as Setup does, with the JDO
 * mapping in place as Initialise leaves it, and the site under a given folder.
 */
public final class ScratchDatabase {

  private static final Path WEBAPP = Path.of("..", "obvavik", "src", "main", "webapp");

  private static final String[] PACKAGES = {"com/obvavik/db/model", "com/obvavik/db/oauth"};

  private static final String SERVER = "jdbc:mysql://localhost?useSSL=false";

  private final String name;

  private final Path classes;

  /**
   * Creates the database, loads the schema and points the settings at it and at the site folder.
   */
  public ScratchDatabase(String prefix, Path site) throws Exception {
    this.name = "pstest_" + prefix + "_" + System.currentTimeMillis();
    String url = "jdbc:mysql://localhost/" + this.name + "?useSSL=false";
    try (Connection con = DriverManager.getConnection(SERVER, "pstest", "pstest");
         Statement s = con.createStatement()) {
      s.executeUpdate("create database " + this.name + " character set utf8");
    }
    // As Setup: a statement is the lines up to a blank line, joined, less a final ';'
    try (Connection con = DriverManager.getConnection(url, "pstest", "pstest");
         Statement s = con.createStatement();
         BufferedReader in = Files.newBufferedReader(WEBAPP.resolve("WEB-INF/sql/MySQL.sql"), StandardCharsets.ISO_8859_1)) {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        StringBuilder sql = new StringBuilder();
        for (; line != null && !line.isEmpty(); line = in.readLine()) sql.append(line);
        String statement = sql.toString().replaceAll(";$", "");
        if (!statement.isEmpty()) s.executeUpdate(statement);
      }
    }
    // As Initialise: package-mysql.jdo is copied to package.jdo on the class path
    this.classes = Path.of(ScratchDatabase.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    for (String pkg : PACKAGES) {
      Path jdo = this.classes.resolve(pkg + "/package.jdo");
      Files.createDirectories(jdo.getParent());
      try (InputStream in = Database.class.getResourceAsStream("/" + pkg + "/package-mysql.jdo")) {
        Files.copy(in, jdo, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    Settings.load(SettingsFile.JDO, WEBAPP.toString() + File.separator);
    Settings.set(SettingsFile.DATABASE, "DatabaseType", "MySQL");
    Settings.set(SettingsFile.DATABASE, "DBURL", url);
    Settings.set(SettingsFile.DATABASE, "DBDriver", "com.mysql.jdbc.Driver");
    Settings.set(SettingsFile.DATABASE, "LoginName", "pstest");
    DatabaseSettings.setPassword("pstest");
    Files.createDirectories(site.resolve("ROOT"));
    Settings.setContextPath(site.resolve("ROOT").toString());
    Settings.set(SettingsFile.GLOBAL, "webSiteAddress", "localhost");
    Settings.set(SettingsFile.GLOBAL, "webSiteScheme", "http");
    Settings.set(SettingsFile.GLOBAL, "webSitePort", "8080");
  }

  /**
   * Closes the persistence factory so that the next test builds its own, and drops the database.
   */
  public void drop() throws Exception {
    Database.closeAll();
    Database.reloadConfig();
    for (String pkg : PACKAGES) Files.deleteIfExists(this.classes.resolve(pkg + "/package.jdo"));
    try (Connection con = DriverManager.getConnection(SERVER, "pstest", "pstest");
         Statement s = con.createStatement()) {
      s.executeUpdate("drop database " + this.name);
    }
  }
}
