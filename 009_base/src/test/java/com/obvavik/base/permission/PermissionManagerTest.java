package com.obvavik.base.permission;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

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
import java.util.Date;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The permission rules on a scratch MariaDB database created as Setup does.
 */
class PermissionManagerTest {

  private static final Path WEBAPP = Path.of("..", "001_obvavik", "src", "main", "webapp");

  private static final String[] PACKAGES = {"com/obvavik/db/model", "com/obvavik/db/oauth"};

  private static final String NAME = "pstest_perm_" + System.currentTimeMillis();

  private static final String URL = "jdbc:mysql://localhost/" + NAME + "?useSSL=false";

  private static Path classes;

  private static Long admin;
  private static Long member;
  private static Long outsider;

  @BeforeAll
  static void createDatabase() throws Exception {
    try (Connection con = DriverManager.getConnection("jdbc:mysql://localhost?useSSL=false", "pstest", "pstest");
         Statement s = con.createStatement()) {
      s.executeUpdate("create database " + NAME + " character set utf8");
    }
    // As Setup: a statement is the lines up to a blank line, joined, less a final ';'
    try (Connection con = DriverManager.getConnection(URL, "pstest", "pstest");
         Statement s = con.createStatement();
         BufferedReader in = Files.newBufferedReader(WEBAPP.resolve("WEB-INF/sql/MySQL.sql"), StandardCharsets.ISO_8859_1)) {
      String line;
      while ((line = in.readLine()) != null) {
        StringBuilder sql = new StringBuilder();
        for (; line != null && !"".equals(line); line = in.readLine()) sql.append(line);
        String statement = sql.toString();
        if (statement.endsWith(";")) statement = statement.substring(0, statement.length() - 1);
        if (!statement.isEmpty()) s.executeUpdate(statement);
      }
    }
    // As Initialise: package-mysql.jdo is copied to package.jdo on the class path
    classes = Path.of(PermissionManagerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    for (String pkg : PACKAGES) {
      Path jdo = classes.resolve(pkg + "/package.jdo");
      Files.createDirectories(jdo.getParent());
      try (InputStream in = Database.class.getResourceAsStream("/" + pkg + "/package-mysql.jdo")) {
        Files.copy(in, jdo, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    Settings.load(SettingsFile.JDO, WEBAPP.toString() + File.separator);
    Settings.set(SettingsFile.DATABASE, "DatabaseType", "MySQL");
    Settings.set(SettingsFile.DATABASE, "DBURL", URL);
    Settings.set(SettingsFile.DATABASE, "DBDriver", "com.mysql.jdbc.Driver");
    Settings.set(SettingsFile.DATABASE, "LoginName", "pstest");
    DatabaseSettings.setPassword("pstest");
    Settings.set(SettingsFile.GLOBAL, "productKey", "dev");
    Settings.set(SettingsFile.GLOBAL, "webSiteAddress", "localhost");

    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group adminGroup = DatabaseQuery.getGroupByName(db, "admin");
      Group docs = Group.create(db);
      docs.setName("acme-docs");
      docs.setDescription("Private documents");
      docs = docs.insert(db);
      admin = join(db, "root", adminGroup, "ae");
      member = join(db, "jane", docs, null);
      outsider = join(db, "bob", null, null);
      tr.commit();
    }
  }

  private static Long join(Database db, String username, Group group, String flags) throws DatabaseException {
    Member m = Member.create(db);
    m.setUsername(username);
    m.setEmail(username + "@example.org");
    m.setCreated(new Date());
    m = m.insert(db);
    if (group != null) {
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setMember(m);
      mfg.setGroup(group);
      mfg.setEditor(flags != null);
      if (flags != null) mfg.setEditorFlags(flags);
      mfg.setCreated(new Date());
      mfg.insert(db);
    }
    return m.getId();
  }

  @AfterAll
  static void dropDatabase() throws Exception {
    Settings.remove(SettingsFile.GLOBAL, "productKey");
    Settings.remove(SettingsFile.GLOBAL, "webSiteAddress");
    Database.closeAll();
    Database.reloadConfig();
    for (String pkg : PACKAGES) Files.deleteIfExists(classes.resolve(pkg + "/package.jdo"));
    try (Connection con = DriverManager.getConnection("jdbc:mysql://localhost?useSSL=false", "pstest", "pstest");
         Statement s = con.createStatement()) {
      s.executeUpdate("drop database " + NAME);
    }
  }

  /**
   * @param check The check, on the private group
   */
  private static boolean check(Long id, Function<Group, PermissionCheck> check) throws DatabaseException {
    try (Database db = Database.open()) {
      Group docs = DatabaseQuery.getGroupByName(db, "acme-docs");
      return PermissionManager.check(id, null, db, new Permissions(), check.apply(docs));
    }
  }

  @Test
  void onlyAdministratorsPassAdminSystemCheck() throws DatabaseException {
    assertTrue(check(admin, g -> new AdminSystemCheck()));
    assertFalse(check(member, g -> new AdminSystemCheck()));
    assertFalse(check(null, g -> new AdminSystemCheck()));
  }

  @Test
  void privateGroupIsViewedByItsMembersOnly() throws DatabaseException {
    assertTrue(check(member, ViewGroupCheck::new));
    assertFalse(check(outsider, ViewGroupCheck::new));
    assertFalse(check(null, ViewGroupCheck::new));
    assertTrue(check(admin, ViewGroupCheck::new));
    // a reviewer may not edit the group
    assertFalse(check(member, EditGroupCheck::new));
  }

  @Test
  void licenceStaysInForce() throws DatabaseException {
    Settings.set(SettingsFile.GLOBAL, "productKey", "s" + "0".repeat(27));
    try {
      assertFalse(check(admin, g -> new NoCheck()));
      assertTrue(check(admin, g -> new AdminSystemCheck(false)));
    } finally {
      Settings.set(SettingsFile.GLOBAL, "productKey", "dev");
    }
  }

}
