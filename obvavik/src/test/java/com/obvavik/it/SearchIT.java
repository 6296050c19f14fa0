package com.obvavik.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Search and indexing (indexing on changes and on request, index status, fields, catalog, clearing,
 * auto-complete and auto-suggest, help and URL indexes, synonyms, index logs), and the background
 * and process threads (progress, cancel and logs through the thread services).
 */
public final class SearchIT {

  private static final String SELF = "/api/members/" + WebAppServer.ADMIN;

  private static final String GROUP = SELF + "/groups/srchproj-team";

  private static final String THREAD = "<thread id=\"([^\"]+)\"";

  private static final String PSID = "<field name=\"psid\">([^<]+)<";

  private static WebAppServer ps;

  private static HttpClient admin;

  @BeforeAll
  public static void start() throws Exception {
    ps = WebAppServer.get();
    admin = ps.admin();
    ps.post(admin, SELF + "/groups", Map.of("project", "true", "shortname", "srchproj", "description", "Search project"));
    ps.post(admin, SELF + "/groups", Map.of("projectname", "srchproj", "shortname", "team", "description", "Search group"));
    ps.post(admin, GROUP + "/documents", Map.of("title", "Zebra crossing", "name", "zebra", "description", "Striped"));
    ps.post(admin, GROUP + "/comments", Map.of("title", "Quagga note", "content", "Extinct subspecies", "contenttype", "text/plain"));
  }

  /** Waits up to 10s for a GET answering what the test expects */
  private static String await(String path, Predicate<String> done) throws Exception {
    String body = "";
    for (int i = 0; i < 100 && !done.test(body); i++) {
      if (i > 0) Thread.sleep(100);
      body = ps.get(admin, path).body();
    }
    assertTrue(done.test(body), body);
    return body;
  }

  /** The first group of the pattern in the body */
  private static String find(String body, String regex) {
    Matcher m = Pattern.compile(regex).matcher(body);
    assertTrue(m.find(), body);
    return m.group(1);
  }

  @Test
  public void indexedOnChangesAndSearched() throws Exception {
    // The document and the comment are indexed when created
    await(GROUP + "/autosuggest?term=zebra", b -> b.contains("total-results=\"1\"") && b.contains("<field name=\"pstitle\">Zebra crossing</field>"));
    String complete = await(GROUP + "/autocomplete?term=quag", b -> b.contains("text=\"quagga\""));
    assertTrue(complete.contains("<term field=\"pstitle\" text=\"quagga\""), complete);
    assertTrue(ps.get(admin, GROUP + "/autosuggest?term=okapi").body().contains("total-results=\"0\""));

    String fields = ps.get(admin, "/api/index/fields.json?index=srchproj-team").body();
    assertTrue(fields.contains("\"pstitle\"") && fields.contains("\"pscontent\""), fields);
    String catalog = ps.get(admin, "/api/groups/srchproj-team/index/catalog").body();
    assertTrue(catalog.contains("<field name=\"pstitle\" tokenize=\"true\"/>"), catalog);
    HttpResponse<String> status = ps.get(admin, "/api/groups/srchproj-team/index/status");
    assertEquals(200, status.statusCode(), status.body());
    assertTrue(status.body().startsWith("<indexing>"), status.body());
    assertTrue(ps.get(admin, "/api/search/about").body().contains("<about-index>"));
    String log = ps.get(admin, "/api/index/logs/daily?allgroups=true").body();
    String ticket = find(log, "<ticket id=\"([^\"]+)\"[^>]* group=\"srchproj-team\"");
    String events = ps.get(admin, "/api/index/logs/ticket?allgroups=true&ticket=" + ticket).body();
    assertTrue(events.contains("<ticket-log name=\"Index\"") && events.matches("(?s).*type=\"END\"><job [^>]*total=\"[1-9].*"), events);
  }

  @Test
  public void clearedThenReindexedByThread() throws Exception {
    await(GROUP + "/autosuggest?term=zebra", b -> b.contains("total-results=\"1\""));
    HttpResponse<String> clear = ps.client().send(HttpRequest.newBuilder(URI.create(ps.url("/api/groups/srchproj-team/index")))
        .DELETE().build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(401, clear.statusCode());
    clear = admin.send(HttpRequest.newBuilder(URI.create(ps.url("/api/groups/srchproj-team/index"))).DELETE().build(),
        HttpResponse.BodyHandlers.ofString());
    assertTrue(clear.body().contains("cleared=\"true\""), clear.body());
    await(GROUP + "/autosuggest?term=zebra", b -> b.contains("total-results=\"0\""));
    await("/api/index/logs/daily?allgroups=true", b -> b.contains("Clearing index"));

    // The group indexing thread puts them back, its progress and logs through the thread services
    HttpResponse<String> started = ps.post(admin, GROUP + "/index", Map.of("types", "document,comment"));
    assertEquals(202, started.statusCode(), started.body());
    String id = find(started.body(), THREAD);
    await("/api/threads?groupid=" + find(started.body(), "groupid=\"(\\d+)\""), b -> b.contains("<thread id=\"" + id + "\""));
    String progress = await("/api/threads/" + id, b -> b.contains("finished=\"true\""));
    assertTrue(progress.contains("status=\"completed\"") && progress.contains("documents/folders to index"), progress);
    await(GROUP + "/autosuggest?term=zebra", b -> b.contains("total-results=\"1\""));
    String summary = ps.get(admin, "/api/groups/srchproj-team/threads/logs/summary").body();
    assertTrue(summary.contains("<summary-log"), summary);
    String ticket = ps.get(admin, "/api/threads/logs/ticket?allgroups=true&ticket=" + id).body();
    assertTrue(ticket.contains("objects to index"), ticket);
    assertTrue(ps.get(admin, "/api/threads/logs/daily?allgroups=true").body().contains("id=\"" + id + "\""));

    // Folder indexing, cancelled once finished: it keeps its status
    long folder = ps.query("SELECT URIID FROM URI WHERE PATH = '/ps/srchproj/team'");
    HttpResponse<String> indexing = ps.post(admin, GROUP + "/uris/" + folder + "/index", Map.of("types", "document"));
    assertEquals(202, indexing.statusCode(), indexing.body());
    String other = find(indexing.body(), THREAD);
    await("/api/threads?groupid=" + find(started.body(), "groupid=\"(\\d+)\""), b -> b.matches("(?s).*<thread id=\"" + other + "\"[^>]*finished=\"true\".*"));
    assertTrue(ps.post(admin, "/api/threads/" + other + "/cancel", Map.of()).body().contains("<thread-cancel/>"));
    progress = await("/api/threads/" + other, b -> b.contains("finished=\"true\""));
    assertTrue(progress.contains("status=\"completed\"") && !progress.contains("cancelled"), progress);
  }

  @Test
  public void singleObjectsTranslatedAndIndexed() throws Exception {
    String doc = await(GROUP + "/autosuggest?term=zebra", b -> b.contains("total-results=\"1\""));
    String uriid = find(doc, PSID);
    HttpResponse<String> documents = ps.post(admin, "/api/groups/srchproj-team/uris/" + uriid + "/index",
        Map.of("index", "false", "translate", "true", "output", "documents"));
    assertTrue(documents.body().contains("<field name=\"pstype\" tokenize=\"false\">document</field>"), documents.body());
    assertTrue(ps.post(admin, "/api/groups/srchproj-team/uris/" + uriid + "/index", Map.of()).body().contains("<indexed/>"));
    long folder = ps.query("SELECT URIID FROM URI WHERE PATH = '/ps/srchproj/team'");
    documents = ps.post(admin, "/api/groups/srchproj-team/uris/" + folder + "/index",
        Map.of("index", "false", "translate", "true", "output", "documents"));
    assertTrue(documents.body().contains("<field name=\"pstype\" tokenize=\"false\">folder</field>"), documents.body());
    String comment = await(GROUP + "/autosuggest?term=quagga&fields=pstitle", b -> b.contains("total-results=\"1\""));
    HttpResponse<String> xlink = ps.post(admin, "/api/groups/srchproj-team/xlinks/index",
        Map.of("xl", find(comment, PSID), "index", "false", "translate", "true"));
    assertTrue(xlink.body().contains(">comment</field>") && xlink.body().contains("Extinct subspecies"), xlink.body());
  }

  @Test
  public void helpAndUrlIndexes() throws Exception {
    Path help = ps.webapp().resolve("weborganic/help/guide/giraffe.psml");
    Files.createDirectories(help.getParent());
    Files.writeString(help, "<document level='portable'><section id='title'><fragment id='1'>"
        + "<heading level='1'>Giraffe guide</heading><para>Long necks</para></fragment></section></document>", StandardCharsets.UTF_8);
    HttpResponse<String> started = ps.post(admin, SELF + "/help/index", Map.of("clear", "true"));
    assertEquals(202, started.statusCode(), started.body());
    await("/api/threads/" + find(started.body(), THREAD), b -> b.contains("status=\"completed\""));
    await("/api/help/index/status", b -> b.contains("docs=\"1\""));
    assertTrue(ps.get(admin, "/api/index/fields?index=help").body().contains("<field name=\"psfolder\""));

    ps.post(admin, GROUP + "/urls", Map.of("url", "https://example.org/okapi.html", "title", "Okapi page"));
    await("/api/index/fields?index=urls", b -> b.contains("<field name=\"pstitle\""));
  }

  @Test
  public void synonymsSaved() throws Exception {
    HttpResponse<String> saved = ps.post(admin, "/api/groups/srchproj-team/index/synonyms", Map.of("synonyms", "car:auto,vehicle|:none"));
    assertTrue(saved.body().contains("<word value=\"car\" synonyms=\"auto,vehicle\"/>") && !saved.body().contains("none"), saved.body());
    assertTrue(ps.post(admin, "/api/groups/srchproj-team/index/synonyms", Map.of()).body().contains("value=\"car\""));
  }

  @Test
  public void backgroundThreadsStarted() {
    Set<String> running = Thread.getAllStackTraces().values().stream()
        .flatMap(Arrays::stream).map(StackTraceElement::getClassName).collect(Collectors.toSet());
    for (String thread : new String[] {"com.obvavik.base.publication.UpdateThread", "com.obvavik.publish.PublishSchedulerThread",
        "com.obvavik.NotificationThread", "com.obvavik.thread.ProcessCleanUpThread", "org.obvavik.flint.IndexManager",
        "com.obvavik.webhook.event.EventsThread", "com.obvavik.webhook.job.JobsThread"}) {
      assertTrue(running.contains(thread), thread + " not running");
    }
  }

  @Test
  public void rulesAndErrors() throws Exception {
    assertEquals(401, ps.get(ps.client(), "/api/threads").statusCode());
    assertEquals(401, ps.get(ps.client(), "/api/index/status?ignore-group=true").statusCode());
    assertEquals(403, ps.get(admin, "/api/index/status").statusCode());
    assertEquals(400, ps.get(admin, "/api/index/fields").statusCode());
    assertEquals(404, ps.get(admin, "/api/index/fields?index=nosuchgroup").statusCode());
    assertEquals(404, ps.get(admin, "/api/threads/nosuchthread").statusCode());
    assertEquals(400, ps.get(admin, "/api/threads/logs/daily?allgroups=true&date=bad").statusCode());
    HttpResponse<String> clear = ps.post(admin, GROUP + "/index", Map.of("clear", "true", "types", "document"));
    assertEquals(400, clear.statusCode());
    assertTrue(clear.body().contains("Cannot clear the index if not all objects are indexed."), clear.body());
    assertEquals(400, ps.post(admin, SELF + "/groups/srchproj/index", Map.of("types", "document")).statusCode());
    long document = ps.query("SELECT URIID FROM URI WHERE PATH = '/ps/srchproj/team/zebra.psml'");
    assertEquals(403, ps.post(admin, GROUP + "/uris/" + document + "/index", Map.of("types", "document")).statusCode());
  }

}
