package com.obvavik.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * URIs and documents, external URLs, validation, labels, export, batch actions, the loading zone,
 * uploads and downloads, as the administrator does them in the group "urisproj-docs", whose files
 * (/ps/urisproj/docs/...) live in the documents folder beside the web application.
 */
public final class URIsIT {

  private static final String GROUP = "urisproj-docs";
  private static final String G = "/api/groups/" + GROUP;
  private static final String M = "/api/members/" + WebAppServer.ADMIN + "/groups/" + GROUP;

  private static WebAppServer ps;
  private static HttpClient admin;

  @BeforeAll
  public static void group() throws Exception {
    ps = WebAppServer.get();
    admin = ps.admin();
    String groups = "/api/members/" + WebAppServer.ADMIN + "/groups";
    ps.post(admin, groups, Map.of("project", "true", "shortname", "urisproj", "description", "URIs"));
    HttpResponse<String> group = ps.post(admin, groups, Map.of("projectname", "urisproj", "shortname", "docs", "description", "Documents"));
    assertEquals(200, group.statusCode(), group.body());
  }

  /** A service call: POST with the method in X-HTTP-Method-Override, or GET with a query. */
  private static HttpResponse<String> call(String method, String path, String... params) throws Exception {
    StringBuilder form = new StringBuilder();
    for (int i = 0; i < params.length; i += 2)
      form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
    HttpRequest.Builder b;
    if ("GET".equals(method)) b = HttpRequest.newBuilder(URI.create(ps.url(path) + (form.length() > 0 ? "?" + form : ""))).GET();
    else b = HttpRequest.newBuilder(URI.create(ps.url(path))).header("Content-Type", "application/x-www-form-urlencoded")
        .header("X-HTTP-Method-Override", method).POST(HttpRequest.BodyPublishers.ofString(form.toString()));
    return admin.send(b.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String ok(HttpResponse<String> res) {
    assertTrue(res.statusCode() == 200 || res.statusCode() == 201 || res.statusCode() == 202, res.statusCode() + " " + res.body());
    return res.body();
  }

  private static String id(String xml) {
    Matcher m = Pattern.compile("<(?:external)?uri id=\"(\\d+)\"").matcher(xml);
    assertTrue(m.find(), xml);
    return m.group(1);
  }

  /** Calls until the answer matches, for the jobs done by a thread in the background. */
  private static String await(Predicate<String> done, String method, String path, String... params) throws Exception {
    String body = "";
    for (int i = 0; i < 100 && !done.test(body); i++) {
      Thread.sleep(100);
      body = call(method, path, params).body();
    }
    assertTrue(done.test(body), body);
    return body;
  }

  /** Waits for the end of the thread started by a call (its answer names the thread). */
  private static void finish(String started) throws Exception {
    Matcher m = Pattern.compile("<thread id=\"([^\"]+)\"").matcher(started);
    assertTrue(m.find(), started);
    await(b -> b.contains("finished=\"true\"") || b.contains("<error"), "GET", "/api/threads/" + m.group(1));
  }

  /** The subject and text of the last email to the administrator */
  private static String mail() throws Exception {
    MimeMessage message = ps.mailTo(WebAppServer.ADMIN + "@example.org");
    return message.getSubject() + "\n" + ((Multipart) message.getContent()).getBodyPart(0).getContent();
  }

  private static Path documents() {
    return ps.webapp().resolve("../documents/urisproj/docs").normalize();
  }

  private static String folder(String name) throws Exception {
    return id(ok(call("POST", M + "/folders", "name", name)));
  }

  private static String document(String folder, String name, String title) throws Exception {
    return id(ok(call("POST", M + "/documents", "parentfolder", folder, "name", name, "title", title)));
  }

  @Test
  public void foldersDocumentsAndTheirProperties() throws Exception {
    String folder = folder("guides");
    assertTrue(Files.isDirectory(documents().resolve("guides")));
    String doc = document("guides", "intro", "Introduction");
    assertTrue(Files.readString(documents().resolve("guides/intro.psml")).contains("Introduction"));

    assertTrue(ok(call("GET", G + "/uris/" + doc)).contains("<title>Introduction</title>"));
    assertEquals(doc, id(ok(call("GET", G + "/uris/forurl", "url", ps.url("/urisproj/docs/guides/intro.psml")))));
    assertTrue(ok(call("GET", G + "/uris", "url", ps.url("/urisproj/docs/guides"), "relationship", "children")).contains("/guides/intro.psml"));
    assertTrue(ok(call("GET", G + "/uris/" + folder + "/inspect")).contains("<file name=\"guides\""));

    String saved = ok(call("PATCH", M + "/uris/" + doc, "title", "Intro", "labels", "draft,guide", "documentid", "intro-1"));
    assertTrue(saved.contains("<title>Intro</title>") && saved.contains("labels=\"draft,guide\""), saved);
    String history = ok(call("GET", G + "/uris/" + doc + "/history"));
    assertTrue(history.contains("type=\"modification\"") && history.contains("type=\"creation\"") && history.contains("labels=\"draft,guide\""), history);
    assertTrue(ok(call("GET", G + "/uris/history")).contains("/guides/intro.psml"));
    assertTrue(ok(call("GET", "/api/uris/" + doc + "/lastchange")).startsWith("<datetime>"));

    // A new document announced by email to the members of the group
    ok(call("POST", M + "/documents", "parentfolder", "guides", "name", "news", "title", "News", "notify", "announce"));
    String mail = mail();
    assertTrue(mail.contains("Document Created: News\n") && mail.contains("News (/ps/urisproj/docs/guides/news.psml)"), mail);
    String copy = ok(call("POST", M + "/uris/" + doc + "/duplicate", "filename", "intro-copy.psml"));
    assertTrue(copy.contains("/guides/intro-copy.psml") && Files.exists(documents().resolve("guides/intro-copy.psml")), copy);
    // A document ID in use refuses the whole change, the new name too
    assertEquals(400, call("PATCH", M + "/uris/" + id(copy), "documentid", "intro-1", "name", "renamed.psml").statusCode());
    assertTrue(Files.exists(documents().resolve("guides/intro-copy.psml")) && !Files.exists(documents().resolve("guides/renamed.psml")));

    // The document served by site path, by URI ID, by document ID, and downloaded
    assertTrue(ok(call("GET", "/urisproj/docs/guides/intro.psml")).contains("<heading level=\"1\">Introduction</heading>"));
    assertTrue(ok(call("GET", "/uri/" + doc)).contains("Introduction"));
    assertTrue(ok(call("GET", "/docid/intro-1")).contains("Introduction"));
    String etag = call("GET", "/uri/" + doc).headers().firstValue("ETag").orElseThrow();
    assertEquals(304, admin.send(HttpRequest.newBuilder(URI.create(ps.url("/uri/" + doc))).header("If-None-Match", etag).build(),
        HttpResponse.BodyHandlers.ofString()).statusCode());
    HttpResponse<String> download = call("GET", "/uri/" + doc, "behavior", "download");
    assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("intro.psml"), download.headers().toString());
    HttpResponse<String> legacy = call("GET", "/servlet/com.obvavik.Download", "uri", doc);
    assertTrue(legacy.body().contains("Introduction") && legacy.headers().firstValue("Content-Disposition").isPresent(), legacy.headers().toString());

    String browser = ok(call("GET", "/servlet/com.obvavik.review.DocumentBrowser", "uri", folder));
    assertTrue(browser.contains("intro.psml"), browser);
  }

  @Test
  public void workflowsAndTimeline() throws Exception {
    String folder = folder("flows");
    String doc = document("flows", "review", "Review me");
    String wf = ok(call("POST", M + "/uris/" + doc + "/workflow", "status", "In Progress", "description", "Please review"));
    assertTrue(wf.contains("status=\"In Progress\""), wf);
    assertTrue(ok(call("GET", G + "/uris/" + doc + "/workflows")).contains("status=\"In Progress\""));
    assertTrue(ok(call("GET", G + "/uris/" + doc + "/timeline")).contains("Please review"));
    // On a folder: the workflow of each document in it, by a thread
    String other = document("flows", "other", "Other");
    finish(ok(call("POST", M + "/uris/" + folder + "/workflow", "status", "Approved")));
    assertTrue(ok(call("GET", G + "/uris/" + other + "/workflows")).contains("status=\"Approved\""));
  }

  @Test
  public void moveArchiveUnarchiveAndDelete() throws Exception {
    folder("drafts");
    String published = folder("published");
    String doc = document("drafts", "notes", "Notes");
    String archived = ok(call("POST", M + "/uris/" + doc + "/archive"));
    assertTrue(archived.contains("/archive/") && !Files.exists(documents().resolve("drafts/notes.psml")), archived);
    // Back to where its history last saw it
    assertTrue(ok(call("POST", M + "/uris/" + doc + "/unarchive")).contains("/drafts/notes.psml"));
    assertTrue(Files.exists(documents().resolve("drafts/notes.psml")));

    String moved = ok(call("POST", M + "/uris/" + doc + "/move", "destination-uri", published, "name", "final"));
    assertTrue(moved.contains("/published/final.psml") && Files.exists(documents().resolve("published/final.psml")), moved);
    assertFalse(Files.exists(documents().resolve("drafts/notes.psml")));
    // An empty name keeps the name
    String kept = document("drafts", "kept", "Kept");
    assertTrue(ok(call("POST", M + "/uris/" + kept + "/move", "destination-uri", published, "name", "")).contains("/published/kept.psml"));

    assertEquals(200, call("DELETE", M + "/uris/" + doc).statusCode());
    assertEquals(404, call("GET", G + "/uris/" + doc).statusCode());
    assertFalse(Files.exists(documents().resolve("published/final.psml")));
  }

  @Test
  public void unarchiveOnlyIntoAFolderTheMemberMayEdit() throws Exception {
    // A contributor here who only reviews the group where the document was before
    ps.post(admin, "/api/members/" + WebAppServer.ADMIN + "/groups", Map.of("projectname", "urisproj", "shortname", "seen", "description", "Seen"));
    ok(call("POST", G + "/members", "member-username", "urisrex", "email", "urisrex@example.org", "member-password", "Rex-Passw0rd-2026!",
        "auto-activate", "true", "role", "contributor", "welcome-email", "false"));
    ok(call("POST", "/api/groups/urisproj-seen/members/invite", "email", "urisrex@example.org", "role", "reviewer"));
    String seen = "/api/members/" + WebAppServer.ADMIN + "/groups/urisproj-seen";
    ok(call("POST", seen + "/folders", "name", "shelf"));
    String doc = id(ok(call("POST", seen + "/documents", "parentfolder", "shelf", "name", "book", "title", "Book")));
    call("POST", M + "/folders", "name", "archive");
    ok(call("POST", M + "/uris/" + doc + "/move", "destination-uri", id(ok(call("GET", G + "/uris/forurl", "url", ps.url("/urisproj/docs/archive"))))));
    HttpClient rex = ps.client();
    ps.get(rex, "/servlet/com.obvavik.Login");
    ps.post(rex, "/servlet/com.obvavik.Login", Map.of("login-username", "urisrex", "login-password", "Rex-Passw0rd-2026!"));
    HttpResponse<String> res = ps.post(rex, "/api/members/urisrex/groups/" + GROUP + "/uris/" + doc + "/unarchive", Map.of());
    assertEquals(400, res.statusCode(), res.body());
  }

  @Test
  public void externalURIs() throws Exception {
    String url = "https://example.org/docs/page.html";
    String created = call("POST", M + "/urls", "url", url, "title", "Example page", "notify", "announce").body();
    String ext = id(created);
    assertTrue(created.contains("external=\"true\"") && created.contains("Example page"), created);
    String mail = mail();
    assertTrue(mail.contains("New link: ") && mail.contains("Link created by Ada Admin: "), mail);
    assertTrue(ok(call("PATCH", M + "/urls/" + ext, "title", "Example")).contains("<title>Example</title>"));
    // Its folder linked to the group once, whatever is created or edited in it
    ok(call("POST", M + "/urls", "url", "https://example.org/docs/other.html", "title", "Other page"));
    String forhost = ok(call("GET", G + "/urls/forhost", "host", "example.org"));
    assertEquals(1, forhost.split(" path=\"/docs\"").length - 1, forhost);
    assertTrue(ok(call("GET", G + "/urls", "url", "https://example.org/docs")).contains("/docs/page.html"));
    assertTrue(ok(call("GET", "/api/members/" + WebAppServer.ADMIN + "/urls/groups", "url", url)).contains("name=\"" + GROUP + "\""));
    // The external URLs of the server validated in the background, with their report
    finish(ok(call("POST", M + "/urls/validate", "schema", "default.sch", "for", "server")));
    String report = ok(call("GET", "/servlet/com.obvavik.uri.GetValidationReport", "group", GROUP));
    assertTrue(report.contains("<validation-report") && report.contains("for=\"server\""), report);
    assertTrue(ok(call("POST", M + "/urls/" + ext + "/archive")).contains("archived=\"true\""));
    assertFalse(ok(call("POST", M + "/urls/" + ext + "/unarchive")).contains("archived=\"true\""));
    assertEquals(200, call("DELETE", G + "/urls/" + ext).statusCode());
    assertFalse(ok(call("GET", G + "/urls", "url", "https://example.org/docs")).contains("/docs/page.html"));
  }

  @Test
  public void schemasAndValidation() throws Exception {
    String folder = folder("checked");
    String good = document("checked", "good", "Good");
    document("checked", "bad", "Bad");
    // A document without a title breaks the default rules
    Path bad = documents().resolve("checked/bad.psml");
    Files.writeString(bad, Files.readString(bad).replace("<displaytitle>Bad</displaytitle>", "<displaytitle></displaytitle>"));

    assertTrue(ok(call("GET", G + "/schemas")).contains("<schema name=\"default.sch\" extension=\"psml\""));
    assertTrue(ok(call("GET", G + "/schema", "schema", "default.sch", "document-extension", "psml")).contains("The document must have a title."));
    assertTrue(ok(call("POST", M + "/uris/" + good + "/validate")).contains("status=\"pass\""));

    finish(ok(call("POST", M + "/uris/" + folder + "/validate-folder", "schema", "default.sch")));
    String report = "/servlet/com.obvavik.uri.GetValidationReport";
    String xml = ok(call("GET", report, "group", GROUP));
    assertTrue(xml.contains("The document must have a title."), xml);
    assertTrue(ok(call("GET", report, "group", GROUP, "format", "csv")).contains("bad.psml"));

    // The documents of a publication (its root made one by its properties)
    ok(call("PATCH", M + "/uris/" + good, "publicationid", "checkedpub", "publicationtype", "default"));
    // (once the publication has its documents)
    finish(await(b -> b.contains("<thread"), "POST", M + "/publications/validate", "schema", "default.sch", "publicationid", "checkedpub"));
    xml = ok(call("GET", report, "group", GROUP));
    assertTrue(xml.contains("publicationid=\"checkedpub\"") && xml.contains("/checked/good.psml"), xml);

    assertTrue(ok(call("POST", "/api/members/" + WebAppServer.ADMIN + "/resolve-standard")).contains("<standard-resolution>"));
  }

  @Test
  public void labelConfig() throws Exception {
    ok(call("PUT", G + "/labels", "document-label", "urgent:Needs action:#f00"));
    assertTrue(ok(call("GET", G + "/labels")).contains("name=\"urgent\""));
    assertFalse(ok(call("PUT", G + "/labels", "use-default", "true")).contains("name=\"urgent\""));
  }

  @Test
  public void exportToZip() throws Exception {
    folder("export");
    document("export", "chapter", "Chapter");
    String thread = ok(call("POST", "/api/members/" + WebAppServer.ADMIN + "/export", "path", "/urisproj/docs/export"));
    Matcher zip = Pattern.compile("<zip>([^<]+)</zip>").matcher(thread);
    assertTrue(zip.find(), thread);
    HttpResponse<byte[]> res = admin.send(HttpRequest.newBuilder(URI.create(ps.url("/member-resource/" + GROUP + "/" + zip.group(1)))).build(),
        HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(200, res.statusCode());
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(res.body()))) {
      boolean found = false;
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) found |= e.getName().endsWith("chapter.psml");
      assertTrue(found);
    }
  }

  @Test
  public void batchActions() throws Exception {
    folder("batch");
    String a = document("batch", "a", "A");
    String b = document("batch", "b", "B");
    String res = ok(call("POST", M + "/batch", "object", "uri", "action", "addlabel", "ids", a + "," + b, "labels", "reviewed"));
    assertEquals(2, res.split("<status>success</status>").length - 1, res);
    assertTrue(ok(call("GET", G + "/uris/" + b)).contains("labels=\"reviewed\""));
    // Found by their label in the index, and acted on as search results
    String psid = "<field name=\"psid\">";
    await(x -> x.contains(psid + a + "<") && x.contains(psid + b + "<"), "GET", G + "/labelled", "label", "reviewed");
    ok(call("POST", M + "/search/batch", "object", "uri", "action", "addlabel", "filters", "+pslabel:reviewed", "labels", "found"));
    assertTrue(ok(call("GET", G + "/uris/" + b)).contains("labels=\"reviewed,found\""));
    String servlet = ok(call("POST", "/servlet/com.obvavik.action.BatchActionServlet", "object", "uri", "action", "removelabel", "ids", a, "labels", "reviewed"));
    assertTrue(servlet.contains("<status>success</status>"), servlet);
    assertFalse(ok(call("GET", G + "/uris/" + a)).contains("reviewed"));
  }

  private static HttpResponse<String> put(String path, String filename, byte[] content) throws Exception {
    return admin.send(HttpRequest.newBuilder(URI.create(ps.url(path))).header("X-File-Name", filename)
        .PUT(HttpRequest.BodyPublishers.ofByteArray(content)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private static byte[] png() throws Exception {
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    javax.imageio.ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static byte[] zip(String name, String content) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.putNextEntry(new ZipEntry(name));
      zip.write(content.getBytes(StandardCharsets.UTF_8));
    }
    return out.toByteArray();
  }

  @Test
  public void loadingZoneUploadAndLoading() throws Exception {
    String upload = "/servlet/com.obvavik.load.servlets.LoadingZoneUpload?group=" + GROUP;
    byte[] png = png();
    assertTrue(ok(put(upload, "pic.png", png)).contains("media-type=\"image/png\""));
    ok(put(upload, "bundle.zip", zip("notes/readme.txt", "Read me")));
    ok(put(upload, "drop.txt", "drop".getBytes(StandardCharsets.UTF_8)));
    String zone = ok(call("GET", M + "/loadingzone"));
    assertTrue(zone.contains("path=\"pic.png\"") && zone.contains("path=\"bundle.zip\""), zone);
    assertTrue(ok(call("GET", M + "/loadingzone/tree")).contains("total-files=\"3\""));
    HttpResponse<byte[]> get = admin.send(HttpRequest.newBuilder(URI.create(ps.url(
        "/servlet/com.obvavik.load.servlets.LoadingZoneGet?group=" + GROUP + "&path=pic.png"))).build(), HttpResponse.BodyHandlers.ofByteArray());
    assertTrue(java.util.Arrays.equals(png, get.body()));
    assertTrue(ok(call("GET", M + "/inspect", "path", "pic.png")).contains("<field name=\"extension\" value=\"png\"/>"));

    finish(ok(call("POST", M + "/loadingzone/unzip", "path", "bundle.zip", "deleteoriginal", "true")));
    zone = ok(call("GET", M + "/loadingzone"));
    assertTrue(zone.contains("path=\"notes/readme.txt\"") && !zone.contains("bundle.zip"), zone);
    assertTrue(ok(call("POST", M + "/loadingzone/delete", "path", "drop.txt")).contains("status=\"deleted\""));

    // Loaded into a folder of the group by the loading thread, a portable PSML document too
    ok(put(upload, "page.psml", ("<document level=\"portable\" type=\"default\"><documentinfo><uri title=\"Page\"/></documentinfo>"
        + "<section id=\"title\"><fragment id=\"1\"><para>Loaded</para></fragment></section></document>").getBytes(StandardCharsets.UTF_8)));
    folder("loaded");
    finish(ok(call("POST", M + "/loadingzone/start", "folder", "loaded")));
    String created = ok(call("GET", M + "/loadingzone/uris"));
    assertTrue(created.contains("/loaded/pic.png") && created.contains("/loaded/notes/readme.txt") && created.contains("/loaded/page.psml"), created);
    assertTrue(Files.exists(documents().resolve("loaded/pic.png")) && Files.exists(documents().resolve("loaded/notes/readme.txt")));
    assertFalse(ok(call("GET", M + "/loadingzone")).contains("<file"));

    // Its thumbnail, at most 200 pixels wide
    String pic = id(ok(call("GET", G + "/uris/forurl", "url", ps.url("/urisproj/docs/loaded/pic.png"))));
    HttpResponse<byte[]> thumb = admin.send(HttpRequest.newBuilder(URI.create(ps.url("/thumbnail?uri=" + pic))).build(), HttpResponse.BodyHandlers.ofByteArray());
    assertTrue(thumb.headers().firstValue("Content-Type").orElse("").startsWith("image/"), thumb.headers().toString());
    assertEquals(200, javax.imageio.ImageIO.read(new ByteArrayInputStream(thumb.body())).getWidth());
    // A text file has none: the no-image picture, as PNG
    String txt = id(ok(call("GET", G + "/uris/forurl", "url", ps.url("/urisproj/docs/loaded/notes/readme.txt"))));
    thumb = admin.send(HttpRequest.newBuilder(URI.create(ps.url("/thumbnail?uri=" + txt))).build(), HttpResponse.BodyHandlers.ofByteArray());
    assertTrue(thumb.headers().firstValue("Content-Type").orElse("").startsWith("image/png"), thumb.headers().toString());

    // The older upload servlet and loading servlet
    assertTrue(ok(put("/uploadservlet?group=" + GROUP, "old.txt", "old".getBytes(StandardCharsets.UTF_8))).contains("old.txt"));
    ok(call("GET", "/servlet/com.obvavik.load.servlets.StartLoading", "group", GROUP, "folder", "loaded"));
    await(b -> b.contains("/loaded/old.txt"), "GET", G + "/uris", "url", ps.url("/urisproj/docs/loaded"), "relationship", "children");

    // A form upload, loaded at once
    String boundary = "----uris" + System.nanoTime();
    String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"folder\"\r\n\r\nloaded\r\n"
        + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"autoload\"\r\n\r\ntrue\r\n"
        + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file-1\"; filename=\"form.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\nFrom a form\r\n--" + boundary + "--\r\n";
    HttpResponse<String> posted = admin.send(HttpRequest.newBuilder(URI.create(ps.url(upload)))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(form)).build(),
        HttpResponse.BodyHandlers.ofString());
    ok(posted);
    await(x -> x.contains("/loaded/form.txt"), "GET", G + "/uris", "url", ps.url("/urisproj/docs/loaded"), "relationship", "children");

    // An upload request (DTD 3.0) gives the properties of the files
    ok(put(upload, "spec.txt", "spec".getBytes(StandardCharsets.UTF_8)));
    String start = M + "/loadingzone/start";
    assertEquals(400, call("POST", start, "folder", "loaded", "xmlspec", "<upload-request version=\"3.0\"><nosuch/></upload-request>").statusCode());
    finish(ok(call("POST", start, "folder", "loaded", "xmlspec",
        "<upload-request version=\"3.0\"><file path=\"spec.txt\" title=\"From the spec\"/></upload-request>")));
    assertTrue(ok(call("GET", G + "/uris/forurl", "url", ps.url("/urisproj/docs/loaded/spec.txt"))).contains("<title>From the spec</title>"));
    // An upload request that starts with an XML declaration
    ok(put(upload, "declared.txt", "declared".getBytes(StandardCharsets.UTF_8)));
    finish(ok(call("POST", start, "folder", "loaded", "xmlspec",
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upload-request version=\"3.0\"><file path=\"declared.txt\" title=\"Declared\"/></upload-request>")));
    assertTrue(ok(call("GET", G + "/uris/forurl", "url", ps.url("/urisproj/docs/loaded/declared.txt"))).contains("<title>Declared</title>"));

    ok(put(upload, "clear.txt", "clear".getBytes(StandardCharsets.UTF_8)));
    assertTrue(ok(call("DELETE", M + "/loadingzone")).contains("filesremoved=\"1\""));
    assertFalse(ok(call("GET", M + "/loadingzone")).contains("<file"));

    // A form upload into a folder given with a trailing slash
    String sub = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"folder-1\"\r\n\r\nsub/\r\n"
        + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file-1\"; filename=\"sub.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\nIn sub\r\n--" + boundary + "--\r\n";
    ok(admin.send(HttpRequest.newBuilder(URI.create(ps.url(upload)))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(sub)).build(),
        HttpResponse.BodyHandlers.ofString()));
    zone = ok(call("GET", M + "/loadingzone"));
    assertTrue(zone.contains("path=\"sub/sub.txt\""), zone);
    ok(call("DELETE", M + "/loadingzone"));
  }

  @Test
  public void rulesAndErrors() throws Exception {
    HttpClient anonymous = ps.client();
    assertEquals(401, ps.get(anonymous, G + "/uris/1").statusCode());
    assertEquals(400, call("POST", M + "/folders").statusCode());
    assertEquals(400, call("POST", M + "/folders", "name", "x", "url", ps.url("/urisproj/docs/x")).statusCode());
    assertEquals(400, call("POST", M + "/folders", "name", "x", "parentfolder", "").statusCode());
    assertEquals(400, call("POST", M + "/documents", "name", "x", "title", "X", "parentfolder", "").statusCode());
    assertEquals(404, call("GET", G + "/uris/999999").statusCode());
    assertEquals(400, call("POST", M + "/urls").statusCode());
    assertEquals(400, call("POST", M + "/batch", "object", "uri", "action", "nosuchaction", "ids", "1").statusCode());
    assertEquals(400, call("POST", "/servlet/com.obvavik.action.BatchActionServlet", "object", "uri", "action", "addlabel", "ids", "1,x").statusCode());
    assertEquals(404, call("GET", "/servlet/com.obvavik.uri.GetValidationReport", "group", "urisproj").statusCode());
    assertEquals(400, call("POST", M + "/uris/" + folder("notarchived") + "/unarchive").statusCode());
    assertEquals(404, call("POST", M + "/publications/validate", "schema", "default.sch", "publicationid", "nosuch").statusCode());
    assertEquals(400, call("POST", M + "/urls/validate", "schema", "default.xsd").statusCode());
    // Uploads: a group is needed, an existing file is only replaced when asked
    String upload = "/servlet/com.obvavik.load.servlets.LoadingZoneUpload";
    assertEquals(400, put(upload, "a.txt", new byte[] {'a'}).statusCode());
    ok(put(upload + "?group=" + GROUP + "&uploadid=rules", "twice.txt", new byte[] {'a'}));
    assertEquals(409, put(upload + "?group=" + GROUP + "&uploadid=rules", "twice.txt", new byte[] {'b'}).statusCode());
    ok(put(upload + "?group=" + GROUP + "&uploadid=rules&overwrite=true", "twice.txt", new byte[] {'b'}));
  }

}
