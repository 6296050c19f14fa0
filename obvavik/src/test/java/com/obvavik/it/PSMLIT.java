package com.obvavik.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PSML editing, comments and discussions, xrefs, versions and publications, on documents created
 * from the default document template in the group psmlp-docs, through the REST services.
 */
public final class PSMLIT {

  private static final String GROUP = "psmlp-docs";
  private static final String MEMBER = "/members/" + WebAppServer.ADMIN;

  private static WebAppServer ps;
  private static HttpClient admin;

  @BeforeAll
  public static void project() throws Exception {
    ps = WebAppServer.get();
    admin = ps.admin();
    ok("POST", MEMBER + "/groups", "project", "true", "shortname", "psmlp", "description", "PSML");
    ok("POST", MEMBER + "/groups", "projectname", "psmlp", "shortname", "docs", "description", "Docs");
  }

  @Test
  public void editFragmentsAndStructure() throws Exception {
    String u = uri(document("edits"));
    has(ok("GET", u + "/fragments/2"), "<fragment id=\"2\"");
    has(ok("PUT", u + "/fragments/2", "content", "<fragment id=\"2\"><para>Hello <inline label=\"colour\">red</inline></para></fragment>", "note", "First"),
        "Hello <inline label=\"colour\">red</inline>");
    String created = ok("POST", u + "/fragments", "section", "content",
        "content", "<properties-fragment id=\"p\"><property name=\"status\" title=\"Status\" value=\"draft\"/></properties-fragment>");
    String frag = attribute(created, "document-fragment", "id");
    ok("POST", u + "/fragments/" + frag + "/move", "section", "title");
    has(ok("GET", g(u) + "/structure/edits"), "<section id=\"title\"><fragment-ref id=\"1\"/><fragment-ref id=\"" + frag + "\"/>");
    has(ok("POST", u + "/property", "name", "status", "oldvalue", "draft", "newvalue", "final"), "value=\"final\"");
    has(ok("POST", u + "/inlinelabel", "fragment", "2", "label", "colour", "oldcontent", "red", "newcontent", "blue"), ">blue</inline>");
    has(ok("GET", u + "/fragments/2"), ">blue</inline>");
    // Without the old content only the first label of that name is replaced
    ok("PUT", u + "/fragments/2", "content", "<fragment id=\"2\"><para><inline label=\"colour\">blue</inline> or <inline label=\"colour\">green</inline></para></fragment>");
    ok("POST", u + "/inlinelabel", "fragment", "2", "label", "colour", "newcontent", "red");
    has(ok("GET", u + "/fragments/2"), ">red</inline> or <inline label=\"colour\">green</inline>");
    has(ok("POST", u + "/fragments", "afterfragment", "2", "markdown", "true", "content", "Some **strong** words"), "<bold>strong</bold>");
    has(ok("POST", u + "/fragments", "beforefragment", "2", "html", "true", "content", "<p>An <em>HTML</em> paragraph</p>"), "<para>An <italic>HTML</italic> paragraph</para>");
    ok("DELETE", u + "/fragments/" + frag);
    hasNot(ok("GET", g(u) + "/track"), "id=\"" + frag + "\"");
    String structure = "<document level=\"portable\" type=\"default\"><section id=\"title\"><fragment-ref id=\"1\"/></section>"
        + "<section id=\"content\"><fragment-ref id=\"2\"/><fragment-ref id=\"1x\"/></section></document>";
    HttpResponse<String> put = admin.send(HttpRequest.newBuilder(URI.create(ps.url("/api" + u + "/structure")))
        .header("Content-Type", "application/xml").PUT(HttpRequest.BodyPublishers.ofString(structure)).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, put.statusCode(), put.body());
    has(ok("GET", g(u) + "/structure/edits"), "<fragment-ref id=\"2\"/><fragment-ref id=\"1x\"/></section></document></content></edit></structure-edits>");
    has(ok("GET", u + "/fragments/1x"), "<fragment id=\"1x\"");
    // Deleted while they have no edit: one of the file (its content kept as the original), one only named
    ok("DELETE", u + "/fragments/1");
    ok("DELETE", u + "/fragments/1x");
    String original = ok("GET", g(u) + "/fragments/1/edits").replaceAll("(?s).*<edit id=\"(\\d+)\"[^>]*original=\"true\".*", "$1");
    has(ok("GET", "/compare", "new", original, "old", original), "Title of edits");
    hasNot(ok("GET", u + "/track"), "id=\"1x\"");
    // the default fragment holds the document's properties
    ok("PUT", u + "/fragments/default", "content", "<properties><property name=\"author\" title=\"Author\" value=\"Ada\"/></properties>");
  }

  @Test
  public void editHistoryDraftsAndTransforms() throws Exception {
    String u = uri(document("history"));
    String first = attribute(ok("PUT", u + "/fragments/2", "content", "<fragment id=\"2\"><para>One</para></fragment>"), "locator", "editid");
    String second = attribute(ok("PUT", u + "/fragments/2", "content", "<fragment id=\"2\"><para>Two</para></fragment>"), "locator", "editid");
    String edits = ok("GET", g(u) + "/fragments/2/edits");
    assertTrue(edits.contains("<edit id=\"" + second + "\"") && edits.contains("original=\"true\""), edits);
    has(ok("GET", g(u) + "/fragments/2/compare"), "<diff");
    has(ok("GET", g(u) + "/fragments/2/track"), "editid=\"" + second + "\"");
    has(ok("GET", u + "/track"), ">Two</origin></para>");
    has(ok("GET", "/compare", "new", second, "old", first), "<del>One</del><ins>Two</ins>");
    has(ok("GET", "/compare", "new", second), "id=\"" + second + "\"");
    has(ok("POST", u + "/edits/" + second + "/notes", "title", "Why", "content", "Because"), "Because");
    ok("POST", u + "/fragments/2/revert", "editid", first);
    has(ok("GET", u + "/fragments/2"), "<para>One</para>");

    // A draft is seen by its author, listed, then shared; another one is archived
    String draft = attribute(ok("PUT", u + "/fragments/2", "content", "<fragment id=\"2\"><para>Draft</para></fragment>", "draft", "true"), "locator", "editid");
    has(ok("GET", g(u) + "/drafts"), "<draft id=\"" + draft + "\"");
    hasNot(ok("GET", u + "/fragments/2"), "Draft");
    has(ok("GET", u + "/fragments/2", "includedraft", "true"), "<para>Draft</para>");
    ok("POST", u + "/edits/" + draft + "/share");
    has(ok("GET", u + "/fragments/2"), "<para>Draft</para>");
    String other = attribute(ok("PUT", u + "/fragments/2", "content", "<fragment id=\"2\"><para>Other</para></fragment>", "draft", "true"), "locator", "editid");
    ok("POST", u + "/drafts/" + other + "/archive");
    assertEquals("<drafts/>", ok("GET", g(u) + "/drafts"));
    has(ok("POST", u + "/edits/share"), "<edit-sharing");

    // A transformation of the project
    ok("PUT", "/groups/psmlp/projectfile", "location", "/WEB-INF/config/template/psmlp/psml/transform/upper.xsl", "content",
        "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template>"
        + "<xsl:template match=\"text()\"><xsl:value-of select=\"upper-case(.)\"/></xsl:template></xsl:stylesheet>");
    has(ok("POST", u + "/fragments/2/transform", "transformation", "upper", "preview", "true"), "<para>DRAFT</para>");
    ok("POST", u + "/fragments/2/transform", "transformation", "upper");
    has(ok("GET", u + "/fragments/2"), "<para>DRAFT</para>");
  }

  @Test
  public void concurrentEditingChannel() throws Exception {
    String ws = ps.url("/ws/uris/" + document("shared")).replaceFirst("^http", "ws");
    CompletableFuture<String> received = new CompletableFuture<>();
    ps.admin().newWebSocketBuilder().buildAsync(URI.create(ws), new WebSocket.Listener() {
      @Override
      public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
        received.complete(data.toString());
        return null;
      }
    }).get(10, TimeUnit.SECONDS);
    WebSocket editor = admin.newWebSocketBuilder().buildAsync(URI.create(ws), new WebSocket.Listener() { }).get(10, TimeUnit.SECONDS);
    // The listener's channel is joined once the server has checked its rights, which may end after its handshake
    for (int i = 0; i < 50 && !received.isDone(); i++) {
      editor.sendText("{\"type\":\"fragment-editing\",\"fragment\":\"2\",\"action\":\"start\"}", true).get(10, TimeUnit.SECONDS);
      Thread.sleep(200);
    }
    String event = received.get(1, TimeUnit.SECONDS);
    assertTrue(event.contains("\"fragment\":\"2\"") && event.contains("\"action\":\"start\""), event);
  }

  @Test
  public void documentConfigs() throws Exception {
    has(ok("GET", MEMBER + "/groups/" + GROUP + "/documentconfig", "documenttype", "default"), "<document-template type=\"psml\">");
    has(ok("GET", "/groups/" + GROUP + "/documentconfigs"), "<document-type name=\"default\"");
  }

  @Test
  public void commentsTasksAndDiscussions() throws Exception {
    String doc = document("discussed");
    String u = uri(doc);
    String comment = attribute(ok("POST", u + "/comments", "title", "Question", "content", "Is it right?"), "comment", "id");
    String reply = attribute(ok("POST", MEMBER + "/comments", "reply", comment, "content", "It is", "uris", doc + "!2"), "comment", "id");
    has(ok("GET", MEMBER + "/comments/" + comment), "Is it right?");
    has(ok("GET", MEMBER + "/comments/" + reply), "<attachments><attachment fragment=\"2\"><uri id=\"" + doc + "\"");
    has(ok("GET", MEMBER + "/discussions/" + comment, "comments", "all"), "It is");
    has(ok("GET", "/groups/" + GROUP + "/discussions/" + comment), "replies=\"1\"");
    has(ok("GET", u + "/discussions"), "<discussion id=\"" + comment + "\"");
    has(ok("GET", "/groups/" + GROUP + "/discussions"), "<discussion id=\"" + comment + "\"");
    has(ok("GET", MEMBER + "/discussions"), "<discussion id=\"" + comment + "\"");
    has(ok("GET", MEMBER + "/discussions/filter", "groups", GROUP, "contents", "right"), "<discussion id=\"" + comment + "\"");
    has(ok("GET", MEMBER + "/comments/filter", "groups", GROUP, "title", "Question"), "<comment id=\"" + comment + "\"");
    has(ok("PATCH", MEMBER + "/comments/" + comment, "title", "Question edited", "content", "Is it?"), "<title>Question edited</title>");
    has(ok("POST", MEMBER + "/comments/" + comment + "/archive"), "archive-Comment");
    has(ok("POST", MEMBER + "/comments/" + comment + "/unarchive"), "contentrole=\"Comment\"");

    // A task in the group's general discussion, a draft and a deleted comment
    String task = ok("POST", MEMBER + "/groups/" + GROUP + "/comments", "title", "Do it", "content", "Task", "status", "Open", "assignedto", "1", "priority", "High");
    has(ok("GET", MEMBER + "/tasks/filter", "groups", GROUP, "statuses", "Open"), "<task id=\"" + attribute(task, "comment", "id") + "\"");
    String draft = attribute(ok("POST", u + "/comments", "title", "Later", "content", "Not yet", "draft", "true"), "comment", "id");
    has(ok("GET", MEMBER + "/comments/drafts"), "<comment id=\"" + draft + "\"");
    ok("DELETE", MEMBER + "/comments/" + draft);
    assertEquals(404, call("GET", MEMBER + "/comments/" + draft).statusCode());

    has(ok("POST", "/groups/" + GROUP + "/markdown", "text", "Some *emphasis*"), "<em>emphasis</em>");

    // A batch of XLinks uploaded to the legacy servlet
    String xlink = "<xlink><contentrole>Comment</contentrole><contenttitle>From a batch</contenttitle><accepted>true</accepted>"
        + "<contents><content><type>text/plain</type><data>Batch content</data></content></contents><member><username>" + WebAppServer.ADMIN + "</username></member>"
        + "<groupsforxlink><groupforxlink><group><name>" + GROUP + "</name></group></groupforxlink></groupsforxlink>"
        + "<locatorsforxlink><locatorforxlink><locator><fragment>default</fragment><uris><uri><id>" + u.substring(u.lastIndexOf('/') + 1)
        + "</id></uri></uris></locator></locatorforxlink></locatorsforxlink></xlink>";
    String multipart = "--XB\r\nContent-Disposition: form-data; name=\"xlink\"; filename=\"x.xml\"\r\nContent-Type: text/xml\r\n\r\n" + xlink + "\r\n--XB--\r\n";
    HttpResponse<String> batch = admin.send(HttpRequest.newBuilder(URI.create(ps.url("/servlet/com.obvavik.InsertXLinkBatch")))
        .header("Content-Type", "multipart/form-data; boundary=XB").POST(HttpRequest.BodyPublishers.ofString(multipart)).build(), HttpResponse.BodyHandlers.ofString());
    assertTrue(batch.statusCode() == 200 && batch.body().contains("From a batch"), batch.statusCode() + " " + batch.body());
    has(ok("GET", u + "/discussions"), "From a batch");
    // A batch with a part that is not an XLink fails whole, so its valid part is not kept either
    admin.send(HttpRequest.newBuilder(URI.create(ps.url("/servlet/com.obvavik.InsertXLinkBatch"))).header("Content-Type", "multipart/form-data; boundary=XB")
        .POST(HttpRequest.BodyPublishers.ofString(multipart.replace("From a batch", "Failed batch").replace("--XB--", "--XB\r\nContent-Disposition: form-data; name=\"xlink\"; filename=\"y.xml\"\r\nContent-Type: text/xml\r\n\r\n<other/>\r\n--XB--"))).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(0, ps.query("SELECT COUNT(*) FROM XLINK WHERE CONTENTTITLE = 'Failed batch'"));
  }

  @Test
  public void xrefs() throws Exception {
    String target = document("target");
    String u = uri(document("source"));
    ok("PUT", u + "/fragments/2", "content", "<fragment id=\"2\"><para>See <xref uriid=\"" + target + "\" frag=\"default\" display=\"document\" type=\"none\" reverselink=\"true\">target</xref></para></fragment>");
    has(ok("GET", g(u) + "/xrefs", "reverse", "false"), "uriid=\"" + target + "\"");
    String reverse = ok("GET", "/groups/" + GROUP + "/uris/" + target + "/xrefs", "forward", "false");
    assertTrue(reverse.contains("<reversexref"), reverse);
    has(ok("GET", MEMBER + "/uris/" + target + "/reversexrefs"), "count-all-groups=\"1\"");
    has(ok("GET", g(u) + "/xreftree"), "id=\"" + target + "\"");
    HttpResponse<String> servlet = ps.get(admin, "/servlet/com.obvavik.xref.XRefLoaderServlet?loadReverse=true&uri=" + target);
    assertTrue(servlet.statusCode() == 200 && servlet.body().contains("<uris main-uri=\"" + target + "\""), servlet.body());

    // A transclusion of a fragment of the target
    ok("PUT", uri(target) + "/fragments/2", "content", "<fragment id=\"2\"><para>Transcluded text</para></fragment>");
    String t = attribute(ok("POST", u + "/fragments", "section", "content", "content",
        "<xref-fragment id=\"t\"><blockxref type=\"transclude\" display=\"document\" uriid=\"" + target + "\" frag=\"2\">T</blockxref></xref-fragment>"), "document-fragment", "id");
    has(ok("GET", u + "/fragments/" + t, "transclude", "true"), "Transcluded text");

    // A draft holding an xref, shared: the xref is kept as any other, not archived; then the latest edits shared
    String draft = attribute(ok("PUT", u + "/fragments/2", "content", "<fragment id=\"2\"><para><xref uriid=\"" + target
        + "\" frag=\"1\" display=\"document\" type=\"none\">Shared</xref></para></fragment>", "draft", "true"), "locator", "editid");
    ok("POST", u + "/edits/" + draft + "/share");
    has(ok("GET", g(u) + "/xrefs"), "frag=\"1\"");
    has(ok("POST", u + "/edits/share"), "<edit-sharing");

    // A cross-reference made through the API, then archived
    String xref = attribute(ok("POST", u + "/xrefs", "targeturi", target, "title", "Also"), "xref", "id");
    ok("POST", u + "/xrefs/" + xref + "/archive");
    hasNot(ok("GET", g(u) + "/xrefs"), "id=\"" + xref + "\"");

    // Unresolved once the target is archived, then resolved again from the content by a thread
    ok("POST", uri(target) + "/archive");
    waitFor("POST", uri(target) + "/xrefs/unresolve", "<xref-unresolve");
    hasNot(ok("GET", g(u) + "/xrefs"), "uriid=\"" + target + "\"");
    has(ok("POST", MEMBER + "/groups/" + GROUP + "/xrefs/resolve"), "<thread");
    waitFor("GET", g(u) + "/xrefs", "href=\"/ps/psmlp/docs/archive/");
  }

  @Test
  public void versionsAndPublications() throws Exception {
    String id = document("book");
    String u = uri(id);
    String version = attribute(ok("POST", u + "/versions", "name", "1.0", "description", "First"), "version", "id");
    has(ok("GET", g(u) + "/versions"), "<version id=\"" + version + "\"");
    has(ok("GET", g(u) + "/versions/all"), "name=\"1.0\"");
    has(ok("GET", "/groups/" + GROUP + "/versions"), "<version name=\"1.0\"/>");
    ok("POST", u + "/versions/" + version + "/archive");
    hasNot(ok("GET", g(u) + "/versions"), "<version id=\"" + version + "\"");

    // The document becomes the root of a publication
    ok("PATCH", u, "publicationid", "psmlbook", "publicationtype", "default");
    has(ok("GET", "/groups/" + GROUP + "/publications/psmlbook"), "rooturiid=\"" + id + "\"");
    has(ok("GET", "/groups/" + GROUP + "/publications"), "<publication id=\"psmlbook\"");
    has(ok("GET", MEMBER + "/publications"), "<publication id=\"psmlbook\"");
    has(ok("GET", g(u) + "/publications", "rootonly", "true"), "<publication id=\"psmlbook\"");
    waitFor("GET", u + "/publications", "<publication id=\"psmlbook\"");
    has(ok("GET", u + "/toc", "publicationid", "psmlbook"), "title=\"Title of book\"");
    has(ok("GET", "/groups/" + GROUP + "/publicationconfigs"), "<publication-type name=\"default\"");
    ok("POST", "/groups/psmlp/publicationconfigs/default/reload");

    ok("POST", MEMBER + "/groups/" + GROUP + "/publications/psmlbook/versions", "name", "2.0");
    String pubversion = waitFor("GET", g(u) + "/versions", "name=\"2.0\"");
    ok("POST", MEMBER + "/groups/" + GROUP + "/publications/psmlbook/versions/" + attribute(pubversion, "version", "id") + "/archive");
    waitFor("GET", g(u) + "/versions", "<versions/>");
  }

  @Test
  public void rulesAndErrors() throws Exception {
    String u = uri(document("rules"));
    // Bad or missing parameters
    assertEquals(400, call("POST", MEMBER + "/groups/" + GROUP + "/documents", "name", "x", "url", "http://localhost/ps/x.psml").statusCode());
    assertEquals(400, call("POST", MEMBER + "/groups/" + GROUP + "/documents", "name", ".hidden").statusCode());
    assertEquals(400, call("POST", MEMBER + "/groups/" + GROUP + "/documents", "name", "rules").statusCode());
    assertEquals(400, call("PUT", u + "/fragments/2", "content", "<para>no fragment</para>").statusCode());
    assertEquals(400, call("PUT", u + "/fragments/2", "content", "<fragment id=\"2\"><para>x</para></fragment>", "note-notify", "loud").statusCode());
    assertEquals(400, call("POST", u + "/fragments", "content", "<fragment id=\"z\"/>").statusCode());
    assertEquals(400, call("POST", u + "/property", "name", "status").statusCode());
    assertEquals(400, call("POST", MEMBER + "/comments", "title", "Nowhere", "content", "x").statusCode());
    assertEquals(400, call("POST", uri(document("alive")) + "/xrefs/unresolve").statusCode());
    assertEquals(400, call("POST", "/groups/" + GROUP + "/publicationconfigs/default/reload").statusCode());
    assertEquals(404, call("POST", u + "/fragments/2/transform", "transformation", "none").statusCode());
    assertEquals(403, call("GET", "/compare", "new", "x").statusCode());
    // Signed out
    HttpResponse<String> anonymous = ps.get(ps.client(), "/api" + u + "/fragments/2");
    assertEquals(401, anonymous.statusCode(), anonymous.body());
  }

  // helpers
  // ---------------------------------------------------------------------------------------------

  /** Creates a document from the default template and answers its URI id */
  private static String document(String name) throws Exception {
    String doc = ok("POST", MEMBER + "/groups/" + GROUP + "/documents", "name", name, "title", "Title of " + name);
    assertTrue(doc.contains("path=\"/ps/psmlp/docs/" + name + ".psml\""), doc);
    return attribute(doc, "uri", "id");
  }

  private static String uri(String id) {
    return MEMBER + "/groups/" + GROUP + "/uris/" + id;
  }

  /** The group path of a URI path with a member */
  private static String g(String uri) {
    return uri.substring(MEMBER.length());
  }

  /** Calls a service of /api, other methods than GET and POST through X-HTTP-Method-Override */
  private static HttpResponse<String> call(String method, String path, String... parameters) throws Exception {
    Map<String, String> form = new LinkedHashMap<>();
    for (int i = 0; i < parameters.length; i += 2) form.put(parameters[i], parameters[i + 1]);
    String query = form.entrySet().stream()
        .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + '=' + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
        .collect(Collectors.joining("&"));
    HttpRequest.Builder request;
    if ("GET".equals(method)) {
      request = HttpRequest.newBuilder(URI.create(ps.url("/api" + path) + (query.isEmpty() ? "" : "?" + query))).GET();
    } else {
      request = HttpRequest.newBuilder(URI.create(ps.url("/api" + path)))
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(query));
      if (!"POST".equals(method)) request.header("X-HTTP-Method-Override", method);
    }
    return admin.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** @return the body of a successful call */
  private static String ok(String method, String path, String... parameters) throws Exception {
    HttpResponse<String> response = call(method, path, parameters);
    assertTrue(response.statusCode() < 300, method + " " + path + " -> " + response.statusCode() + " " + response.body());
    return response.body();
  }

  private static void has(String body, String text) {
    assertTrue(body.contains(text), body);
  }

  private static void hasNot(String body, String text) {
    assertFalse(body.contains(text), body);
  }

  /** @return the body of the call once it succeeds with the text (after the work of a thread) */
  private static String waitFor(String method, String path, String text) throws Exception {
    HttpResponse<String> response = call(method, path);
    for (int i = 0; i < 50 && !(response.statusCode() < 300 && response.body().contains(text)); i++) {
      Thread.sleep(200);
      response = call(method, path);
    }
    assertTrue(response.statusCode() < 300 && response.body().contains(text), response.statusCode() + " " + response.body());
    return response.body();
  }

  /** @return the value of the attribute of the first such element */
  private static String attribute(String xml, String element, String name) {
    Matcher m = Pattern.compile("<" + element + "\\b[^>]*\\s" + name + "=\"([^\"]*)\"").matcher(xml);
    assertTrue(m.find(), "No " + element + "/@" + name + " in " + xml);
    return m.group(1);
  }

}
