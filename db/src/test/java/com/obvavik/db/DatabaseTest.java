/*
 * Integration test against a scratch database that is created for each run, filled from the SQL
 * schema script, wired to the JDO layer through the settings and dropped at the end.
 * createDatabase must finish before either test, because Database.open relies on the copied
 * package.jdo files and the settings it writes. The first test stores a small linked model in one
 * transaction, then reads it back through DatabaseQuery with both JDO lookups and raw SQL queries.
 * The second test interleaves two open Database instances on the same URI row.
 */
package com.obvavik.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Loads WEB-INF/sql/MySQL.sql into a scratch MariaDB database the way Setup does, then stores and
 * reads the model through the JDO mapping and runs raw SQL queries on it.
 */
class DatabaseTest {

  private static final Path WEBAPP = Path.of("..", "obvavik", "src", "main", "webapp");

  private static final String[] PACKAGES = {"com/obvavik/db/model", "com/obvavik/db/oauth"};

  /**
   * The millisecond suffix keeps runs from colliding. The name holds only letters, digits and
   * underscores, so it can be put unquoted into the create and drop statements.
   */
  private static final String NAME = "pstest_db_" + System.currentTimeMillis();

  private static final String URL = "jdbc:mysql://localhost/" + NAME + "?useSSL=false";

  /**
   * Set in createDatabase and read again in dropDatabase to delete the copied mapping files.
   */
  private static Path classes;

  @BeforeAll
  static void createDatabase() throws Exception {
    // Connects without a database in the URL, because the scratch database does not exist yet.
    try (Connection con = DriverManager.getConnection("jdbc:mysql://localhost?useSSL=false", "pstest", "pstest");
         Statement s = con.createStatement()) {
      s.executeUpdate("create database " + NAME + " character set utf8");
    }
    // As Setup: a statement is the lines up to a blank line, joined, less a final ';'
    try (Connection con = DriverManager.getConnection(URL, "pstest", "pstest");
         Statement s = con.createStatement();
         BufferedReader in = Files.newBufferedReader(WEBAPP.resolve("WEB-INF/sql/MySQL.sql"), StandardCharsets.ISO_8859_1)) {
      // ISO-8859-1 maps every byte to a character, so reading the script cannot fail on its
      // encoding.
      String line;
      while ((line = in.readLine()) != null) {
        StringBuilder sql = new StringBuilder();
        // Lines are joined with no separator, so "CREATE TABLE T (" followed by "ID INT);" gives
        // "CREATE TABLE T (ID INT)". The blank line that ends the statement is consumed here, and
        // the outer loop then reads the next statement's first line.
        for (; line != null && !"".equals(line); line = in.readLine()) sql.append(line);
        String statement = sql.toString();
        if (statement.endsWith(";")) statement = statement.substring(0, statement.length() - 1);
        // Consecutive blank lines produce empty statements, which are skipped.
        if (!statement.isEmpty()) s.executeUpdate(statement);
      }
    }
    // As Initialise: package-mysql.jdo is copied to package.jdo on the class path
    classes = Path.of(DatabaseTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    for (String pkg : PACKAGES) {
      Path jdo = classes.resolve(pkg + "/package.jdo");
      Files.createDirectories(jdo.getParent());
      try (InputStream in = DatabaseTest.class.getResourceAsStream("/" + pkg + "/package-mysql.jdo")) {
        Files.copy(in, jdo, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    // These settings point Database.open at the scratch database and must be in place before any
    // test opens one.
    Settings.load(SettingsFile.JDO, WEBAPP.toString() + File.separator);
    Settings.set(SettingsFile.DATABASE, "DatabaseType", "MySQL");
    Settings.set(SettingsFile.DATABASE, "DBURL", URL);
    Settings.set(SettingsFile.DATABASE, "DBDriver", "com.mysql.jdbc.Driver");
    Settings.set(SettingsFile.DATABASE, "LoginName", "pstest");
    DatabaseSettings.setPassword("pstest");
  }

  @AfterAll
  static void dropDatabase() throws Exception {
    Database.closeAll();
    for (String pkg : PACKAGES) Files.deleteIfExists(classes.resolve(pkg + "/package.jdo"));
    try (Connection con = DriverManager.getConnection("jdbc:mysql://localhost?useSSL=false", "pstest", "pstest");
         Statement s = con.createStatement()) {
      s.executeUpdate("drop database " + NAME);
    }
  }

  @Test
  void modelPersistsAndQueriesRun() throws DatabaseException, SQLException {
    Long hostId;
    Long groupId;
    Long xlinkId;
    // Everything below runs in one transaction. Each insert returns the stored object, which is
    // why the variables are reassigned and used for the later links.
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member m = Member.create(db);
      m.setUsername("jsmith");
      m.setFirstName("Jane");
      m.setSurname("Smith");
      m.setEmail("jsmith@example.org");
      m.setCreated(new Date());
      m = m.insert(db);
      Group g = Group.create(db);
      g.setName("acme-docs");
      g.setDescription("Acme documents");
      g = g.insert(db);
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setMember(m);
      mfg.setGroup(g);
      mfg.setEditor(Boolean.TRUE);
      mfg.setCreated(new Date());
      mfg.insert(db);
      Host h = Host.create(db);
      h.setName("localhost");
      h.setExternal(Boolean.FALSE);
      h = h.insert(db);
      URI u = URI.create(db);
      u.setScheme("http");
      u.setHost(h);
      u.setPort(80);
      u.setPath("/ps/acme/docs/guide.psml");
      u.setType("document");
      u = u.insert(db);
      Locator loc = Locator.create(db);
      loc.setURI(u);
      loc.setFragment("default");
      loc.setAccepted(Boolean.TRUE);
      loc = loc.insert(db);
      XLink xl = XLink.create(db);
      xl.setContentRole("Comment");
      xl.setContentTitle("Typo in the guide");
      xl.setAccepted(Boolean.TRUE);
      xl.setDate(new Date());
      xl.setMember(m);
      xl = xl.insert(db);
      // The XLink is its own thread end, so it forms a one-item thread whose id is the XLink's id.
      xl.setThreadEnd(xl);
      LocatorForXLink lfx = new LocatorForXLink();
      loc.addXLinksForLocator(lfx);
      xl.addLocatorsForXLink(lfx);
      // The link row is inserted only after it has been attached to both the locator and the
      // XLink.
      lfx.insert(db);
      tr.commit();
      // Ids are read after the commit and used again once this Database is closed.
      hostId = h.getId();
      groupId = g.getId();
      xlinkId = xl.getId();
    }
    // Nothing in the tree links an XLink to a group yet: the row is written directly
    try (Connection con = DriverManager.getConnection(URL, "pstest", "pstest");
         PreparedStatement ps = con.prepareStatement("INSERT INTO DGROUP_FOR_XLINK (GROUPID, XLINKID) VALUES (?, ?)")) {
      ps.setLong(1, groupId);
      ps.setLong(2, xlinkId);
      ps.executeUpdate();
    }

    // A fresh Database, so everything below is read back from the stored rows.
    try (Database db = Database.open()) {
      Member m = DatabaseQuery.getMemberByUsername(db, "jsmith");
      assertEquals("Smith", m.getSurname());
      Group g = DatabaseQuery.getGroupByName(db, "acme-docs");
      assertEquals(m.getId(), g.getMembersForGroup().next().getMember().getId());
      // The test never inserts an admin group, so it is expected to come from the loaded schema
      // script.
      assertNotNull(DatabaseQuery.getGroupByName(db, "admin"));
      XLink xl = DatabaseQuery.getXLinkById(db, xlinkId);
      LocatorForXLink lfx = xl.getLocatorsForXLinkCol().iterator().next();
      assertEquals("default", lfx.getLocator().getFragment());
      assertEquals("/ps/acme/docs/guide.psml", lfx.getLocator().getURI().getPath());

      // raw SQL: a discussion list, a member list, a URI by path
      Collection<Discussion> discussions = DatabaseQuery.getDiscussionsByGroups(db, List.of("acme-docs"), null, 1, 10, null, false);
      assertEquals(Collections.singletonList(xlinkId), discussions.stream().map(Discussion::getThreadID).toList());
      Collection<Member> members = DatabaseQuery.getMembersByGroupId(db, g.getId());
      assertEquals(List.of("jsmith"), members.stream().map(Member::getUsername).toList());
      // Looks up the URI by the same scheme, host id, port and path that were stored, and expects
      // the same row.
      URI u = DatabaseQuery.getURIBySchemeHostIDPortPathCase(db, "http", hostId, 80, "/ps/acme/docs/guide.psml");
      assertEquals(lfx.getLocator().getURI().getId(), u.getId());
    }
  }

  @Test
  void aChangeCommittedByOnePersistenceManagerIsWhatTheNextOneReads() throws DatabaseException {
    Long id;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Host h = Host.create(db);
      h.setName("cache.example.org");
      h.setExternal(Boolean.FALSE);
      URI u = URI.create(db);
      u.setScheme("http");
      // The host is inserted first, and the stored host returned by insert is set on the URI.
      u.setHost(h.insert(db));
      u.setPort(80);
      u.setPath("/ps/acme/docs/notes.psml");
      u.setType("document");
      id = u.insert(db).getId();
      tr.commit();
    }
    // A thread reads the URI, a request archives it, then the thread changes the URI's date
    try (Database thread = Database.open(); Database request = Database.open()) {
      Transaction tr = new Transaction(thread);
      tr.begin();
      URI read = DatabaseQuery.getURIById(thread, id);
      Transaction archive = new Transaction(request);
      archive.begin();
      DatabaseQuery.getURIById(request, id).setPath("/ps/acme/docs/archive/notes.psml");
      archive.commit();
      // The thread changes only the date of its earlier copy. The assertion below requires that
      // this commit leaves the request's path intact.
      read.setLastModified(new Date());
      tr.commit();
    }
    try (Database db = Database.open()) {
      assertEquals("/ps/acme/docs/archive/notes.psml", DatabaseQuery.getURIById(db, id).getPath());
    }
  }
}
