package com.obvavik.base.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.changes.ChangesListener;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.diff.OriginTracker;
import com.obvavik.base.diff.TrackerXMLOutput;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.publication.UpdateQueue;
import com.obvavik.base.publication.UpdateThread;
import com.obvavik.base.rule.GroupMediator;
import com.obvavik.base.rule.RuleTest;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.obvavik.base.ScratchDatabase;

/**
 * On a scratch MariaDB database: a document is read from its file with the edits of its fragments
 * kept in the database, the edits of a fragment are tracked, and the update thread links the
 * documents of a publication to it, the creation, the documents and the deletion of the publication
 * reported once committed.
 */
class DocumentDatabaseTest {

  private static final String PSML_TYPE = "application/vnd.obvavik.psml+xml";

  @TempDir
  static Path site;

  private static ScratchDatabase database;

  @BeforeAll
  static void createDatabase() throws Exception {
    database = new ScratchDatabase("docs", site);
  }

  @AfterAll
  static void dropDatabase() throws Exception {
    database.drop();
  }

  @Test
  void editedFragmentIsReadAndTrackedAndPublished() throws Exception {
    Long guide;
    List<String> events = new CopyOnWriteArrayList<>();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member ann = Member.create(db);
      ann.setUsername("ann");
      ann.setFirstName("Ann");
      ann.setSurname("Lee");
      ann.setEmail("ann@example.org");
      ann.setCreated(new Date());
      ann = ann.insert(db);
      GroupMediator project = new GroupMediator(db, null, "acme", "Acme", null, null);
      project.setProject(true);
      project.create(true);
      Group group = new GroupMediator(db, "acme", "docs", "Documents", null, ann).create(false);
      String path = "/ps/acme/docs/guide.psml";
      Files.write(new File(URIRule.getRealPath(path)).toPath(), ("<document level=\"portable\"><section id=\"s\">"
          + "<fragment id=\"1\"><para>One</para></fragment><fragment id=\"2\"><para>Hello world</para></fragment>"
          + "</section></document>").getBytes(StandardCharsets.UTF_8));
      URI uri = URIRule.createURIForSchemeHostPortPathType(db, tr, "http", "localhost", 8080, path, PSML_TYPE);
      XLink edit = XLinkRule.createEditXLink(uri, "2", "Document Change", "Documentation", null, false, group, null,
          new String[] {"checked"}, "<fragment id=\"2\"><para>Hello big world</para></fragment>", PSML_TYPE, new Date(), ann, db);
      tr.commit();
      guide = uri.getId();

      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      resolver.setFragment("2");
      resolver.setFragmentInfo(true);
      String fragment = IOUtils.toString(resolver.getContent(db), StandardCharsets.UTF_8);
      assertTrue(fragment.contains("<locator editid=\"" + edit.getId() + "\" fragment=\"2\"><labels>checked</labels>"), fragment);
      assertTrue(fragment.contains("<para>Hello big world</para>") && !fragment.contains("One"), fragment);
      String document = IOUtils.toString(new DocumentContentResolver(uri.getId(), group.getName()).getContent(db), StandardCharsets.UTF_8);
      assertTrue(document.contains("<para>One</para>") && document.contains("Hello big world"), document);

      List<FragmentTracker.Edit> edits = new FragmentTracker(uri, "2", group, db).loadEdits(-1, 0);
      assertEquals(List.of(0L, edit.getId()), edits.stream().map(e -> e.id).collect(Collectors.toList()));
      StringWriter tracked = new StringWriter();
      TrackerXMLOutput<FragmentTracker.Edit> output = new TrackerXMLOutput<>(tracked);
      output.setReference(FragmentTracker::toOriginReference);
      output.setTextFormat(FragmentTracker::toOriginAttributes);
      output.write(new OriginTracker<FragmentTracker.Edit>().track(edits.stream().map(FragmentTracker::toTrackedContent).collect(Collectors.toList()), false));
      assertTrue(tracked.toString().contains("Hello <origin ref=\"edit-" + edit.getId() + "\" editid=\"" + edit.getId() + "\" author=\"Ann Lee\""), tracked.toString());

      // a publication of a manual embedding the guide: the update queue links the guide to it
      ChangesManager.registerListener((ChangesListener) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {ChangesListener.class}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            if (method.getName().endsWith("Publication")) events.add(method.getName() + " " + ((Publication) args[2]).getId());
            return null;
          }));
      tr.begin();
      String manual = "/ps/acme/docs/manual.psml";
      Files.write(new File(URIRule.getRealPath(manual)).toPath(), ("<document level=\"portable\"><section id=\"s\"><fragment id=\"1\">"
          + "<heading level=\"1\" numbered=\"true\">Manual</heading><xref type=\"embed\" uriid=\"" + uri.getId() + "\"/>"
          + "</fragment></section></document>").getBytes(StandardCharsets.UTF_8));
      URI root = URIRule.createURIForSchemeHostPortPathType(db, tr, "http", "localhost", 8080, manual, PSML_TYPE);
      Publications.create(db, ann, "manual", root, group, null);
      assertEquals(List.of(), events);
      tr.commit();
      assertEquals(List.of("createPublication manual"), events);
      UpdateQueue.singleton().modifyURI(db, null, root, List.of(group));
    }
    Thread thread = new Thread(new UpdateThread());
    thread.start();
    try {
      Publication pub = null;
      for (int i = 0; i < 100 && pub == null; i++) {
        Thread.sleep(100);
        try (Database db = Database.open()) {
          pub = Publications.findValidURIPublication(db, "manual", false, DatabaseQuery.getURIById(db, guide));
        }
      }
      assertEquals("manual", pub == null ? null : pub.getId());
      assertEquals(List.of("createPublication manual", "modifyPublication manual"), events);
      // reported once committed
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        Publications.delete(db, pub);
        assertEquals(2, events.size());
        tr.commit();
        assertEquals("deletePublication manual", events.get(2));
      }
    } finally {
      thread.interrupt();
    }
  }

  @Test
  void defaultPublicationHasTheVersionAskedFor() throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member bob = RuleTest.member(db, "bob");
      Group group = RuleTest.group(db, "books", "docs", bob);
      URI root = URIRule.createURIForSchemeHostPortPathType(db, tr, "http", "localhost", 8080, "/ps/books/docs/handbook.psml", PSML_TYPE);
      Publications.create(db, bob, "handbook", root, group, null);
      tr.commit();
      tr.begin();
      Publication pub = DatabaseQuery.getPublicationByRootURI(db, root, false);
      XLinkRule.createVersionXLink(db, root, "1.0", DatabaseQuery.getXLinkById(db, pub.getXLinkId()), bob, new Date(), null, null,
          group, Notify.SILENT, false, false);
      tr.commit();
      UserDetails.Builder user = new UserDetails.Builder();
      user.setFlags(group.getName(), "");
      assertEquals("handbook", Publications.getDefaultPublication(db, root, user.build(), group, "1.0", null).getId());
      assertNull(Publications.getDefaultPublication(db, root, user.build(), group, "2.0", null));
    }
  }

}
