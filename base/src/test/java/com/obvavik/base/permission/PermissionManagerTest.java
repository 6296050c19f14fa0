package com.obvavik.base.permission;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.nio.file.Path;
import java.util.Date;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import com.obvavik.base.ScratchDatabase;
import org.junit.jupiter.api.io.TempDir;

/**
 * The permission rules on a scratch MariaDB database created as Setup does.
 */
class PermissionManagerTest {

  @TempDir
  static Path site;

  private static ScratchDatabase database;

  private static Long admin;
  private static Long member;
  private static Long outsider;

  @BeforeAll
  static void createDatabase() throws Exception {
    database = new ScratchDatabase("perm", site);
    Settings.set(SettingsFile.GLOBAL, "productKey", "dev");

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
    database.drop();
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
