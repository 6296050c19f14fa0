package com.obvavik.base.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.FoundationException;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.obvavik.base.ScratchDatabase;

/**
 * The rules on a scratch MariaDB database: groups and projects, memberships, URIs of files and
 * comments.
 */
public class RuleTest {

  @TempDir
  static Path site;

  private static ScratchDatabase database;

  @BeforeAll
  static void createDatabase() throws Exception {
    database = new ScratchDatabase("rule", site);
  }

  @AfterAll
  static void dropDatabase() throws Exception {
    database.drop();
  }

  public static Member member(Database db, String username) throws DatabaseException {
    Member m = Member.create(db);
    m.setUsername(username);
    m.setFirstName(username);
    m.setSurname("Test");
    m.setEmail(username + "@example.org");
    m.setCreated(new Date());
    return m.insert(db);
  }

  public static Group group(Database db, String project, String name, Member manager) throws Exception {
    if (DatabaseQuery.getGroupByName(db, project) == null) {
      GroupMediator p = new GroupMediator(db, null, project, "Project", null, null);
      p.setProject(true);
      p.create(true);
    }
    return new GroupMediator(db, project, name, "Group " + name, null, manager).create(false);
  }

  @Test
  void createProjectThenGroupAndRefuseBadNames() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member jane = member(db, "jane");
      GroupMediator project = new GroupMediator(db, null, "acme", "Acme", null, jane);
      project.setProject(true);
      project.setAccess("public");
      Group acme = project.create(true);
      GroupMediator mediator = new GroupMediator(db, "acme", "docs", "Documents", null, jane);
      mediator.setDefaultrole("contributor");
      mediator.setDefaultnotify("daily");
      Group docs = mediator.create(false);
      List<URI> folders = new ArrayList<>(GroupURIRule.checkForFolderURIs(GroupURIRule.getDefaultGroupURI(docs), db));
      tr.commit();
      // The folders created, the deepest first (CreateDocument takes it as the context folder)
      assertEquals(2, folders.size());
      assertEquals("acme-docs", URIRule.getDefaultGroupForURI(folders.get(0)).getName());
      // Only the folders created are returned
      assertTrue(GroupURIRule.checkForFolderURIs(GroupURIRule.getDefaultGroupURI(docs), db).isEmpty());

      assertTrue(GroupRule.isProject(acme) && GroupRule.userHasAccess(acme, (com.obvavik.base.web.UserDetails) null));
      assertEquals("acme-docs", docs.getName());
      assertEquals("/ps/acme/docs/*", GroupURIRule.getDefaultGroupURI(docs).getPath());
      assertTrue(new File(Settings.getDocumentPath(), "acme/docs").isDirectory());
      assertEquals(Role.MANAGER, MemberForGroupRule.getMembership(docs, jane, false, false, db).getRole());
      assertEquals(Notification.DAILY, Notification.forFlags(docs.getFlags()));

      tr.begin();
      String[][] refused = {{"acme", "bad name"}, {null, "admin"}, {null, "archive"}, {"acme", "docs"}, {"nowhere", "docs"}};
      for (String[] r : refused) {
        GroupMediator m = new GroupMediator(db, r[0], r[1], "Refused", null, null);
        m.setProject(r[0] == null);
        assertThrows(FoundationException.class, () -> m.create(true), r[1]);
      }
      GroupMediator bad = new GroupMediator(db, "acme", "other", "Other", null, null);
      bad.setAccess("everyone");
      assertThrows(FoundationException.class, () -> bad.create(true));
      tr.abort();
      assertNull(DatabaseQuery.getGroupByName(db, "acme-bad name"));
      assertTrue(!GroupRule.isValidGroupName("member-12") && !GroupRule.isValidGroupName("public"));
    }
  }

  @Test
  void addMemberWithRoleThenChangeIt() throws Exception {
    Map<String, Object> attributes = new HashMap<>();
    HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class},
        (p, method, args) -> "getAttribute".equals(method.getName()) ? attributes.get(args[0])
            : "setAttribute".equals(method.getName()) ? attributes.put((String) args[0], args[1]) : null);
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member manager = member(db, "boss");
      Member joe = member(db, "joe");
      Group team = group(db, "globex", "team", manager);
      WebTransaction wtr = new WebTransaction(session, "SpecifyMember", true);
      wtr.add("group", team.getName());
      wtr.add("notification", "Daily");
      wtr.add("editor", true);
      wtr.add("editorFlags", "");
      MemberForGroupRule.addMemberToGroup(db, tr, null, "joe", wtr, new WebTransaction(session, "SpecifyGroup", false));
      Membership added = MemberForGroupRule.getMembership(team, joe, false, false, db);
      assertEquals(Role.CONTRIBUTOR, added.getRole());
      assertEquals("Daily", added.getMemberForGroup().getNotification());

      wtr.add("editorFlags", "ae");
      MemberForGroupRule.addMemberToGroup(db, tr, null, "joe", wtr, new WebTransaction(session, "SpecifyGroup", false));
      tr.commit();
      Membership changed = MemberForGroupRule.getMembership(team, joe, false, false, db);
      assertEquals(Role.APPROVER, changed.getRole());
      assertEquals(added.getMemberForGroupID(), changed.getMemberForGroupID());
      assertEquals(2, MemberForGroupRule.getGroupMemberships(null,
          new ArrayList<>(DatabaseQuery.getMemberForGroupsByGroupId(db, team.getId()))).size());
    }
  }

  @Test
  void uriForFileFoundByPathWithCommentAndReply() throws Exception {
    Long uriId;
    Long commentId;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member ann = member(db, "ann");
      Group files = group(db, "initech", "files", ann);
      String path = "/ps/initech/files/guide.txt";
      File file = new File(URIRule.getRealPath(path));
      Files.write(file.toPath(), "Read me".getBytes(StandardCharsets.UTF_8));
      URI uri = URIRule.createURIForSchemeHostPortPathType(db, tr, "http", "localhost", 8080, path, "text/plain");
      assertNotNull(uri);
      assertEquals(7L, uri.getSize());
      assertNull(URIRule.createURIForSchemeHostPortPathType(db, tr, "http", "localhost", 8080, "/ps/nogroup/a.txt", "text/plain"));
      assertThrows(DatabaseException.class,
          () -> URIRule.createURIForSchemeHostPortPathType(db, tr, "http", "localhost", 8080, path, "text/plain"));

      XLink comment = XLink.create(db);
      comment.setContentRole("Comment");
      comment.setContentTitle("Typo");
      comment.setAccepted(true);
      comment.setModeratorOnly(false);
      comment.setDate(new Date());
      comment.setMember(ann);
      XLinkRule.addGroups(db, comment, Collections.singletonList(files));
      Content text = Content.create(db);
      text.setType("text/plain");
      text.setData("Fix the typo");
      comment.addContents(text);
      comment = comment.insert(db);
      XLinkRule.addXLink(db, comment, uri, "default", null);
      XLink reply = XLink.create(db);
      reply.setContentRole("Comment");
      reply.setContentTitle("Re: Typo");
      reply.setAccepted(true);
      reply.setModeratorOnly(false);
      reply.setDate(new Date());
      XLinkRule.addGroups(db, reply, XLinkRule.getGroups(comment));
      reply = reply.insert(db);
      XLinkRule.addXLink(db, reply, uri, null, comment.getId());
      tr.commit();
      uriId = uri.getId();
      commentId = comment.getId();
    }
    try (Database db = Database.open()) {
      URI found = URIRule.getURIByURL(db, new URL("http://localhost:8080/ps/initech/files/guide.txt"));
      assertEquals(uriId, found.getId());
      assertEquals("initech-files", URIRule.getDefaultGroupForURI(found).getName());
      Locator loc = LocatorRule.getLocatorByURIFragment(db, found, "default");
      XLink comment = DatabaseQuery.getXLinkById(db, commentId);
      assertEquals(loc, LocatorRule.getLocatorByXLink(comment));
      assertEquals(1, comment.getRepliesCol().size());
      XLink reply = comment.getRepliesCol().iterator().next();
      assertEquals(reply, comment.getThreadEnd());
      assertEquals(found, URIRule.getURIByXLink(reply));
      assertEquals("initech-files", XLinkRule.getMainGroupName(reply));
    }
  }

}
