/*
 * Integration tests that drive one running web application over HTTP and check both its answers
 * and, through SQL queries, the rows it leaves in the database. Every test shares the server from
 * WebAppServer.get() and the administrator client set up once in start(), which also creates the
 * project and group that the group-based paths rely on. Services that need a method other than GET
 * or POST go through call(), which posts a form with an override header. Some tests write files
 * into the server's web application folder or edit its global settings, and reloadedSettings puts
 * the settings back in a finally block because later tests read the same server.
 */
package com.obvavik.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * System, setup, sign-in, hosts, organization, logs and the UI pages.
 */
public final class SystemIT {

  /**
   * Matches the name under which a group of a project is listed among memberships, as StartIT
   * checks for itproj-team; start() creates project sysproj and group team to give it.
   */
  private static final String GROUP = "sysproj-team";

  /**
   * Set once in start() and read by every test; call() also uses admin, so overridden methods
   * always run as the administrator.
   */
  private static WebAppServer ps;
  private static HttpClient admin;

  @BeforeAll
  public static void start() throws Exception {
    ps = WebAppServer.get();
    admin = ps.admin();
    String groups = "/api/members/" + WebAppServer.ADMIN + "/groups";
    // The project must exist before the group, because the next post names it through projectname;
    // if either assertion fails in this BeforeAll method, JUnit runs none of the tests in the
    // class.
    assertEquals(200, ps.post(admin, groups, Map.of("project", "true", "shortname", "sysproj", "description", "System project")).statusCode());
    assertEquals(200, ps.post(admin, groups, Map.of("projectname", "sysproj", "shortname", "team", "description", "System group")).statusCode());
  }

  /** A service called with another method through X-HTTP-Method-Override, as the service servlet takes it */
  private static HttpResponse<String> call(String method, String path, Map<String, String> form) throws Exception {
    // Builds the form body by hand, adding '&' only once the body holds a first pair, and encoding
    // values but not keys; for example, new-name=doc.example.org with external=true becomes
    // new-name=doc.example.org&external=true, in whatever order Map.of iterates.
    StringBuilder body = new StringBuilder();
    form.forEach((k, v) -> body.append(body.length() > 0 ? "&" : "").append(k).append('=').append(java.net.URLEncoder.encode(v, StandardCharsets.UTF_8)));
    // The real method is always POST, and the wanted method travels only in the override header,
    // so the server sees a DELETE or PATCH only if it reads that header.
    HttpRequest request = HttpRequest.newBuilder(URI.create(ps.url(path)))
        .header("Content-Type", "application/x-www-form-urlencoded").header("X-HTTP-Method-Override", method)
        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
    return admin.send(request, HttpResponse.BodyHandlers.ofString());
  }

  @Test
  public void setupPageAndDatabaseMonitor() throws Exception {
    // A fresh client from ps.client() has no session, so the database monitor answers without
    // sign-in.
    HttpResponse<String> monitor = ps.get(ps.client(), "/api/dbmonitor");
    assertEquals(200, monitor.statusCode());
    assertTrue(monitor.body().contains("accessed admin group OK"), monitor.body());
    // Once set up, only an administrator may change the setup
    HttpResponse<String> post = ps.post(ps.client(), "/api/setup", Map.of("webSiteAddress", "evil.example.org", "productKey", "dev",
        "projects", "unlimited", "topics", "unlimited", "members", "unlimited", "licenseExpires", ""));
    // A complete setup form from a caller who is not signed in is refused with 401.
    assertEquals(401, post.statusCode(), post.body());
    // With fields left out, an anonymous post gets the missing-details message, so the
    // completeness check shows up before the caller is refused.
    assertTrue(ps.post(ps.client(), "/api/setup", Map.of("webSiteAddress", "x")).body().contains("Some Details Not Specified"));
    HttpResponse<String> form = ps.get(admin, "/api/setup");
    assertTrue(form.body().contains("name=\"webSiteAddress\""), form.body());
    // and in the setup page of the UI
    HttpResponse<String> page = ps.get(admin, "/ui/setup.html");
    assertTrue(page.body().contains("<title>setup</title>") && page.body().contains("name=\"webSiteAddress\""), page.body());
  }

  @Test
  public void legacySignInAndOut() throws Exception {
    HttpClient client = ps.client();
    // Without a session the sign-in servlet answers 401 but still sends its page, with the status
    // new_login.
    HttpResponse<String> page = ps.get(client, "/servlet/com.obvavik.Login");
    assertEquals(401, page.statusCode());
    assertTrue(page.body().contains("data-status=\"new_login\""), page.body());
    // also as /api/authenticate
    assertTrue(ps.get(client, "/api/authenticate").body().contains("data-status=\"new_login\""));
    // A wrong password leaves the page at status failed, and the session stays signed out.
    HttpResponse<String> wrong = ps.post(client, "/servlet/com.obvavik.Login", Map.of("login-username", WebAppServer.ADMIN, "login-password", "wrong"));
    assertTrue(wrong.body().contains("data-status=\"failed\""), wrong.body());
    // Because a location is given, a right password ends in a 302 redirect rather than a page.
    HttpResponse<String> right = ps.post(client, "/servlet/com.obvavik.Login",
        Map.of("login-username", WebAppServer.ADMIN, "login-password", WebAppServer.ADMIN_PASSWORD, "location", "/ps/ui/home.html"));
    assertEquals(302, right.statusCode(), right.body());
    // Signing in gives the session a new ID
    assertTrue(right.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("JSESSIONID=")), right.headers().toString());
    // The same client is now signed in, so it holds the session cookie from the response above.
    assertTrue(ps.get(client, "/servlet/com.obvavik.Login").body().contains("data-status=\"logged_in\""));
    assertEquals(200, ps.get(client, "/api/self").statusCode());
    HttpResponse<String> out = ps.get(client, "/servlet/com.obvavik.Login?action=logout");
    assertTrue(out.body().contains("data-status=\"logout\""), out.body());
    // After logout the same client is refused again, which shows that the session no longer holds
    // the member.
    assertEquals(401, ps.get(client, "/api/self").statusCode());
    // Stay signed in: the remember-me cookie signs in a new session
    HttpClient remembered = ps.client();
    ps.get(remembered, "/servlet/com.obvavik.Login");
    HttpResponse<String> remember = ps.post(remembered, "/servlet/com.obvavik.Login",
        Map.of("login-username", WebAppServer.ADMIN, "login-password", WebAppServer.ADMIN_PASSWORD, "remember", "yes"));
    assertTrue(remember.body().contains("data-status=\"success\""), remember.body());
    // Takes the first Set-Cookie that is neither the session cookie nor a clearing one with
    // Max-Age=0, and cuts everything from the first ';', so "name=value; Path=/ps" gives
    // "name=value"; if there is none, the empty string makes the next assertion fail with an empty
    // message.
    String cookie = remember.headers().allValues("Set-Cookie").stream().filter(c -> !c.startsWith("JSESSIONID") && !c.contains("Max-Age=0"))
        .findFirst().orElse("").replaceAll(";.*", "");
    // Sent by a brand-new client that carries only this cookie, so no session exists and a 200 can
    // come only from the remember-me cookie.
    HttpRequest withCookie = HttpRequest.newBuilder(URI.create(ps.url("/api/self"))).header("Cookie", cookie).build();
    assertEquals(200, ps.client().send(withCookie, HttpResponse.BodyHandlers.ofString()).statusCode(), cookie);
    // Without a session (cookies off) no one signs in
    HttpResponse<String> noSession = ps.post(ps.client(), "/servlet/com.obvavik.Login",
        Map.of("login-username", WebAppServer.ADMIN, "login-password", WebAppServer.ADMIN_PASSWORD));
    assertTrue(noSession.body().contains("Cookies Must Be Enabled"), noSession.body());
  }

  @Test
  public void uiSignInPagesAndRouting() throws Exception {
    HttpClient client = ps.client();
    // Home pages need a member: the UI sends to the sign-in page
    HttpResponse<String> home = ps.get(client, "/ui/home.html");
    assertEquals(302, home.statusCode());
    // The redirect keeps the wanted page in a location parameter on the sign-in URL.
    assertTrue(home.headers().firstValue("Location").orElse("").contains("/ps/ui/signin.html?location="));
    HttpResponse<String> signin = ps.get(client, "/ui/signin.html");
    assertEquals(401, signin.statusCode());
    // an HTML page whose form carries the session's token (UIBerliozServlet checks it on POST)
    assertTrue(signin.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
    // The (?s) flag lets .* cross line breaks, and the greedy prefix picks the last csrf-token="…"
    // attribute; if the page has none, replaceAll returns the whole body, and the form check on
    // the next line then fails.
    String token = signin.body().replaceAll("(?s).*csrf-token=\"([^\"]*)\".*", "$1");
    assertTrue(signin.body().contains("<title>signin</title>") && signin.body().contains("data-status=\"new_login\"")
        && signin.body().contains("<form method=\"post\" action=\"/ps/ui/signin.html\"><input type=\"hidden\" name=\"csrf-token\" value=\"" + token + "\">"), signin.body());
    // The right password without the token is still rejected with 419, so the token check runs
    // before the credentials are checked.
    assertEquals(419, ps.post(client, "/ui/signin.html", Map.of("login-username", WebAppServer.ADMIN, "login-password", WebAppServer.ADMIN_PASSWORD)).statusCode());
    HttpResponse<String> in = ps.post(client, "/ui/signin.html",
        Map.of("login-username", WebAppServer.ADMIN, "login-password", WebAppServer.ADMIN_PASSWORD, "csrf-token", token));
    // Prepends the status to the failure message, because a wrong status would otherwise be hidden
    // behind the body.
    assertTrue(in.body().contains("data-status=\"success\""), in.statusCode() + in.body());
    // Site root and /ui go to the home pages (UIFilter, UIHomeFilter), with the context of the member
    HttpResponse<String> root = ps.get(client, "/");
    assertTrue(root.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
    assertTrue(root.body().contains("<title>home</title>") && root.body().contains("username=\"" + WebAppServer.ADMIN + "\""), root.body());
    assertEquals(ps.url("/ui/account/home.html"), ps.get(client, "/ui").headers().firstValue("Location").orElse(""));
    assertEquals(ps.url("/ui/g/" + GROUP + "/home.html"), ps.get(client, "/ui/g/" + GROUP).headers().firstValue("Location").orElse(""));
    assertEquals(200, ps.get(client, "/ui/g/" + GROUP + "/home.html").statusCode());
    // A generator of the services in a page (UIBerliozAdaptor)
    HttpResponse<String> adminPage = ps.get(client, "/ui/admin.html");
    assertTrue(adminPage.body().contains("<div class=\"about\"><ul><li>about<ul><li>database"), adminPage.body());
    // An unknown group name in the UI path gives 404 rather than a redirect.
    assertEquals(404, ps.get(client, "/ui/g/nosuchgroup/home.html").statusCode());
    HttpResponse<String> out = ps.get(client, "/ui/signout.html");
    assertTrue(out.body().contains("data-status=\"logout\""), out.body());
    assertEquals(302, ps.get(client, "/ui/home.html").statusCode());
    // Signing in from a page with a location goes there (ServletAdaptor passes Login's redirect on)
    assertFalse(signin.body().contains("name=\"location\""), signin.body());
    signin = ps.get(client, "/ui/signin.html?location=/ps/ui/home.html");
    assertTrue(signin.body().contains("<input type=\"hidden\" name=\"location\" value=\"/ps/ui/home.html\">"), signin.body());
    in = ps.post(client, "/ui/signin.html", Map.of("login-username", WebAppServer.ADMIN, "login-password", WebAppServer.ADMIN_PASSWORD,
        "location", "/ps/ui/home.html", "csrf-token", signin.body().replaceAll("(?s).*csrf-token\" value=\"([^\"]*)\".*", "$1")));
    assertEquals(302, in.statusCode());
    // The location parameter overrides the usual success page, so this POST redirects instead of
    // answering with data-status success.
    assertEquals(ps.url("/ui/home.html"), in.headers().firstValue("Location").orElse(""));
    assertTrue(ps.get(client, "/ui/home.html").body().contains("username=\"" + WebAppServer.ADMIN + "\""));
  }

  @Test
  public void uiErrorPageServerMessageAndSecurityHeaders() throws Exception {
    // An error of any servlet is shown by the UI error page with its details
    HttpResponse<String> missing = ps.get(admin, "/uri/99999");
    assertEquals(404, missing.statusCode());
    assertTrue(missing.body().contains("<title>error</title>") && missing.body().contains("<li>http-code 404</li>")
        && missing.body().contains("The uri id 99999 could not be found"), missing.body());
    // The frame and content-type headers are present even on an error response.
    assertEquals("SAMEORIGIN", missing.headers().firstValue("X-Frame-Options").orElse(""));
    assertEquals("nosniff", missing.headers().firstValue("X-Content-Type-Options").orElse(""));
    // An administrator broadcasts a message shown on every page
    HttpResponse<String> set = ps.get(admin, "/ui/home.html?ps-servermessage=Maintenance+at+noon");
    assertTrue(set.body().contains(" Maintenance at noon</li>"), set.body());
    assertTrue(ps.get(ps.client(), "/ui/signin.html").body().contains(" Maintenance at noon</li>"));
    // An empty value clears the message; without this step, pages fetched by later tests on the
    // shared server would still carry it.
    ps.get(admin, "/ui/home.html?ps-servermessage=");
    assertFalse(ps.get(ps.client(), "/ui/signin.html").body().contains("Maintenance at noon"));
  }

  @Test
  public void defaultServlet() throws Exception {
    HttpResponse<String> created = ps.post(admin, "/api/members/" + WebAppServer.ADMIN + "/groups/" + GROUP + "/documents",
        Map.of("name", "guide", "title", "Guide", "docid", "sysguide"));
    assertEquals(200, created.statusCode(), created.body());
    // The lazy .*? takes the first <uri id="digits"> in the response; if none is there, the whole
    // body becomes the id and the path checks below fail.
    String id = created.body().replaceAll("(?s).*?<uri id=\"(\\d+)\".*", "$1");
    // A document by id, by document id and by its path on the site, as PSML
    for (String path : new String[] {"/uri/" + id, "/docid/sysguide", "/sysproj/team/guide.psml"}) {
      HttpResponse<String> doc = ps.get(admin, path);
      assertEquals(200, doc.statusCode(), path);
      assertEquals("application/vnd.obvavik.psml+xml", doc.headers().firstValue("Content-Type").orElse(""), path);
      assertTrue(doc.body().contains("<heading level=\"1\">Guide</heading>"), doc.body());
    }
    // Anonymous access to the document is refused even though the administrator just read it.
    assertEquals(401, ps.get(ps.client(), "/uri/" + id).statusCode());
    // and in the document page of the UI
    HttpResponse<String> page = ps.get(admin, "/ui/g/" + GROUP + "/d/" + id + ".html");
    assertTrue(page.body().contains("<title>group-document</title>") && page.body().contains("<heading level=\"1\">Guide</heading>"), page.body());
    // the page of the legacy download servlet for an unknown URI
    assertTrue(ps.get(admin, "/servlet/com.obvavik.Download?uri=99999").body().contains("URI id 99999 could not be found"));
    assertEquals(404, ps.get(admin, "/docid/nosuchdoc").statusCode());
    assertEquals(404, ps.get(admin, "/nosuchfile.txt").statusCode());
    // A POST to /uri/ is refused with 405 whatever id it names, so the method is checked before
    // the URI is looked up.
    HttpResponse<String> post = ps.post(admin, "/uri/1", Map.of());
    assertEquals(405, post.statusCode());
    assertTrue(post.body().contains("Only GET, HEAD and OPTIONS are supported"), post.body());
  }

  @Test
  public void staticResourcesAndBundles() throws Exception {
    // The files go straight into the web application folder of the running server, are served
    // without sign-in and are not removed afterwards.
    Path dir = Files.createDirectories(ps.webapp().resolve("weborganic/sysit"));
    Files.writeString(dir.resolve("a.js"), "var a = 1;\n");
    Files.writeString(dir.resolve("b.js"), "var b = 2;\n");
    HttpResponse<String> file = ps.get(ps.client(), "/weborganic/sysit/a.js");
    assertEquals(200, file.statusCode());
    assertEquals("var a = 1;\n", file.body());
    // Sends the ETag back in If-None-Match, so an unchanged file must give 304 with no body.
    HttpRequest again = HttpRequest.newBuilder(URI.create(ps.url("/weborganic/sysit/a.js")))
        .header("If-None-Match", file.headers().firstValue("ETag").orElse("")).build();
    assertEquals(304, ps.client().send(again, HttpResponse.BodyHandlers.ofString()).statusCode());
    assertEquals(404, ps.get(ps.client(), "/weborganic/sysit/none.js").statusCode());
    // Files bundled in one script, kept under its name
    HttpResponse<String> bundle = ps.get(ps.client(), "/bundle/?file=/weborganic/sysit/a.js&file=/weborganic/sysit/b.js&as=sysit");
    assertEquals(200, bundle.statusCode(), bundle.body());
    assertTrue(bundle.body().contains("var a = 1;") && bundle.body().contains("var b = 2;"), bundle.body());
    // The Content-Location header holds the bundle's stored name relative to /bundle/, and
    // fetching it must give the same bytes as the first response.
    assertEquals(bundle.body(), ps.get(ps.client(), "/bundle/" + bundle.headers().firstValue("Content-Location").orElse("")).body());
    // A single missing file makes the whole bundle request fail with 400 rather than 404.
    assertEquals(400, ps.get(ps.client(), "/bundle/?file=/weborganic/sysit/none.js").statusCode());
  }

  @Test
  public void systemServices() throws Exception {
    HttpClient anonymous = ps.client();
    HttpResponse<String> version = ps.get(anonymous, "/api/version.json");
    assertEquals(200, version.statusCode());
    assertTrue(version.body().contains("\"major\""), version.body());
    HttpResponse<String> about = ps.get(anonymous, "/api/about");
    assertTrue(about.body().contains("<database tables-version=") && about.body().contains("<library"), about.body());
    // The interval given is echoed in the sample, so the service honours the query value.
    assertTrue(ps.get(admin, "/api/system/cputime?interval=50").body().contains("<sample interval=\"50\""));
    HttpResponse<String> stats = ps.get(admin, "/api/system/statistics.json");
    assertTrue(stats.body().contains("\"class\":\"com.obvavik.system.GetVersion\""), stats.body());
    assertTrue(ps.get(admin, "/api/system/statistics.json?reset=true").statusCode() == 200);
    // reset=true clears the counts, so the next read no longer lists GetVersion; the reset call
    // itself is not a GetVersion call.
    assertFalse(ps.get(admin, "/api/system/statistics.json").body().contains("GetVersion"));
    HttpResponse<String> props = ps.get(admin, "/api/system/properties.json");
    assertTrue(props.body().contains("\"sitePrefix\"") && props.body().contains("/ps"), props.body());
    assertTrue(ps.get(admin, "/api/system/diskspace").body().contains("<disk-space usable="));
    HttpResponse<String> projects = ps.get(admin, "/api/projects/all");
    assertTrue(projects.body().contains("sysproj"), projects.body());
    // System services are for administrators
    for (String path : new String[] {"/api/system/cputime", "/api/system/statistics", "/api/system/properties", "/api/system/diskspace",
        "/api/projects/all", "/api/system/logs/general", "/api/system/logs/recent", "/api/hosts", "/api/organization/security"}) {
      assertEquals(401, ps.get(anonymous, path).statusCode(), path);
    }
  }

  @Test
  public void serviceRules() throws Exception {
    HttpClient client = ps.client();
    // An unknown service name gives 404, while a known service with a method it lacks gives 405 on
    // the next line.
    assertEquals(404, ps.get(client, "/api/nosuchservice").statusCode());
    assertEquals(405, call("DELETE", "/api/version", Map.of()).statusCode());
    assertEquals(400, call("patch", "/api/hosts/localhost", Map.of()).statusCode());
    // The /service/ prefix reaches the same version service as /api/.
    assertEquals(200, ps.get(client, "/service/version").statusCode());
    // With no .json suffix, the Accept header alone makes the version come back as JSON.
    HttpRequest json = HttpRequest.newBuilder(URI.create(ps.url("/api/version"))).header("Accept", "application/json").build();
    assertTrue(client.send(json, HttpResponse.BodyHandlers.ofString()).body().startsWith("{"));
    HttpResponse<String> about = ps.get(client, "/api/about");
    // The ETag from the first response sent back in If-None-Match makes the about service answer
    // 304.
    HttpRequest cached = HttpRequest.newBuilder(URI.create(ps.url("/api/about"))).header("If-None-Match", about.headers().firstValue("ETag").orElse("")).build();
    assertEquals(304, client.send(cached, HttpResponse.BodyHandlers.ofString()).statusCode());
  }

  @Test
  public void systemLogs() throws Exception {
    HttpResponse<String> general = ps.get(admin, "/api/system/logs/general");
    assertEquals(200, general.statusCode());
    assertTrue(general.body().contains("<general-log") && general.body().contains("<entry"), general.body());
    HttpResponse<String> track = ps.get(admin, "/api/system/logs/general/track");
    assertTrue(track.body().contains("<general-log datetime="), track.body());
    assertEquals(400, ps.get(admin, "/api/system/logs/general/track?datetime=yesterday").statusCode());
    HttpResponse<String> recent = ps.get(admin, "/api/system/logs/recent");
    assertTrue(recent.body().contains("<recent-logs"), recent.body());
    assertEquals(400, ps.get(admin, "/api/system/logs/general?date=notadate").statusCode());
  }

  @Test
  public void accessLogs() throws Exception {
    // This call to the group service comes first so that the access logs hold an entry for the
    // group.
    ps.get(admin, "/api/groups/" + GROUP);
    // The ticket parameter is the administrator's username, and its log must list requests under
    // /ps/api/.
    HttpResponse<String> ticket = ps.get(admin, "/api/logs/access/ticket?ticket=" + WebAppServer.ADMIN);
    assertTrue(ticket.body().contains("<ticket-log") && ticket.body().contains("/ps/api/"), ticket.body());
    HttpResponse<String> daily = ps.get(admin, "/api/groups/" + GROUP + "/logs/access/daily");
    assertTrue(daily.body().contains("<component id=\"service:groups-group\" group=\"" + GROUP + "\""), daily.body());
    // Leaving the ticket out gives 400, while an anonymous caller gets 401 even with a valid
    // ticket.
    assertEquals(400, ps.get(admin, "/api/logs/access/ticket").statusCode());
    assertEquals(401, ps.get(ps.client(), "/api/logs/access/ticket?ticket=" + WebAppServer.ADMIN).statusCode());
  }

  @Test
  public void hostsAndAliases() throws Exception {
    // The name is given in mixed case and stored in lower case.
    HttpResponse<String> created = ps.post(admin, "/api/hosts", Map.of("name", "Docs.Example.org"));
    assertTrue(created.body().contains("<host-creation><host id=") && created.body().contains("name=\"docs.example.org\""), created.body());
    // The same name in lower case is refused with 400, so the duplicate check compares against the
    // stored lower-case name.
    assertEquals(400, ps.post(admin, "/api/hosts", Map.of("name", "docs.example.org")).statusCode());
    assertEquals(400, ps.post(admin, "/api/hosts", Map.of("name", "not a host")).statusCode());
    HttpResponse<String> alias = ps.post(admin, "/api/hosts/docs.example.org/aliases", Map.of("aliasname", "www.docs.example.org"));
    assertTrue(alias.body().contains("name=\"www.docs.example.org\""), alias.body());
    assertEquals(404, ps.post(admin, "/api/hosts/nohost.example.org/aliases", Map.of("aliasname", "x.example.org")).statusCode());
    // PATCH through call() renames the host and marks it external in one request.
    HttpResponse<String> edited = call("PATCH", "/api/hosts/docs.example.org", Map.of("new-name", "doc.example.org", "external", "true"));
    assertTrue(edited.body().contains("name=\"doc.example.org\" external=\"true\""), edited.body());
    assertTrue(call("PATCH", "/api/hostaliases/www.docs.example.org", Map.of("new-name", "w.example.org")).body().contains("name=\"w.example.org\""));
    HttpResponse<String> external = ps.get(admin, "/api/hosts/external.json");
    // The external list shows both the renamed host and the renamed alias.
    assertTrue(external.body().contains("\"doc.example.org\"") && external.body().contains("\"w.example.org\""), external.body());
    ps.post(admin, "/api/members/" + WebAppServer.ADMIN + "/groups/" + GROUP + "/urls", Map.of("url", "http://ext.example.org/page.html", "title", "Ext"));
    HttpResponse<String> ofGroup = ps.get(admin, "/api/groups/" + GROUP + "/hosts/external");
    assertTrue(ofGroup.body().contains("name=\"ext.example.org\""), ofGroup.body());
    assertTrue(ps.get(admin, "/api/hosts?external=false").body().contains("\"localhost\""));
    // The alias is deleted first and then the host; deleting the host a second time gives 404.
    assertEquals(200, call("DELETE", "/api/hostaliases/w.example.org", Map.of()).statusCode());
    assertEquals(200, call("DELETE", "/api/hosts/doc.example.org", Map.of()).statusCode());
    assertFalse(ps.get(admin, "/api/hosts").body().contains("doc.example.org"));
    assertEquals(404, call("DELETE", "/api/hosts/doc.example.org", Map.of()).statusCode());
  }

  @Test
  public void modifyURIsOfAHost() throws Exception {
    // The URL is added as plain http, so the count below starts at zero until the background
    // update runs.
    ps.post(admin, "/api/members/" + WebAppServer.ADMIN + "/groups/" + GROUP + "/urls", Map.of("url", "http://mod.example.org/page.html", "title", "Mod"));
    String count = "SELECT COUNT(*) FROM URI u JOIN HOST h ON u.HOSTID = h.HOSTID WHERE h.NAME = 'mod.example.org' AND u.SCHEME = 'https' AND u.PORT = 8443";
    assertEquals(0, ps.query(count));
    HttpResponse<String> started = ps.post(admin, "/api/members/" + WebAppServer.ADMIN + "/hosts/modify-uris",
        Map.of("host", "mod.example.org", "scheme", "https", "port", "8443"));
    // 202 means the update only started; the body names a thread, and the rows change later.
    assertEquals(202, started.statusCode(), started.body());
    assertTrue(started.body().contains("<host-update><thread"), started.body());
    // Polls up to 50 times at 100 ms, about five seconds, and stops as soon as the row appears;
    // the assertion after it fails if it never does.
    for (int i = 0; i < 50 && ps.query(count) == 0; i++) Thread.sleep(100);
    assertEquals(1, ps.query(count));
    // A port alone keeps the scheme
    String port = count.replace("8443", "8081");
    assertEquals(202, ps.post(admin, "/api/members/" + WebAppServer.ADMIN + "/hosts/modify-uris", Map.of("host", "mod.example.org", "port", "8081")).statusCode());
    for (int i = 0; i < 50 && ps.query(port) == 0; i++) Thread.sleep(100);
    assertEquals(1, ps.query(port));
    // A form with no host and no changes is refused with 400.
    assertEquals(400, ps.post(admin, "/api/members/" + WebAppServer.ADMIN + "/hosts/modify-uris", Map.of()).statusCode());
  }

  @Test
  public void organization() throws Exception {
    // The UI part of the organization settings is open to anonymous callers, unlike the security
    // part.
    assertTrue(ps.get(ps.client(), "/api/organization/ui").body().contains("<ui>"));
    HttpResponse<String> security = ps.get(admin, "/api/organization/security");
    assertTrue(security.body().contains("<token type=\"remember_me\""), security.body());
    HttpResponse<String> email = ps.get(admin, "/api/groups/" + GROUP + "/organization/email");
    assertTrue(email.body().contains("<email project=\"sysproj\">"), email.body());
    assertEquals(401, ps.get(ps.client(), "/api/groups/" + GROUP + "/organization/email").statusCode());
    HttpResponse<String> noFolder = ps.get(admin, "/api/organization/documents/terms");
    // This test expects the terms document to be unavailable, 400, while reloadedSettings serves
    // it once it has appended globalTemplate.
    assertEquals(400, noFolder.statusCode(), noFolder.body());
  }

  /** Settings changed on disk, read again by the server properties and the settings page */
  @Test
  public void reloadedSettings() throws Exception {
    Path global = ps.webapp().resolve("WEB-INF/config/global.properties");
    // The settings are read and written back as ISO-8859-1, the encoding of Java properties files,
    // so the restore step writes the same bytes back.
    String saved = Files.readString(global, StandardCharsets.ISO_8859_1);
    // The folder name sysit matches the globalTemplate value appended below, so that template
    // folder is where the terms document is looked up.
    Path terms = ps.webapp().resolve("WEB-INF/template/sysit/organization/terms.md");
    Files.createDirectories(terms.getParent());
    Files.writeString(terms, "# Terms\n\nBe *kind*.\n");
    try {
      // Appends a template folder, enforced CSP and a report address to the saved text.
      Files.writeString(global, saved + "\nglobalTemplate=sysit\ncspMode=enforce\nerrorReportAddress=ops@example.org\n", StandardCharsets.ISO_8859_1);
      // reload=true makes the server read the file again, and the reply already shows the new
      // address.
      HttpResponse<String> props = ps.get(admin, "/api/system/properties.json?reload=true");
      assertTrue(props.body().contains("ops@example.org"), props.body());
      HttpResponse<String> doc = ps.get(ps.client(), "/api/organization/documents/terms");
      assertEquals(200, doc.statusCode(), doc.body());
      assertTrue(doc.body().contains("Terms") && doc.body().contains("kind"), doc.body());
      assertEquals(404, ps.get(ps.client(), "/api/organization/documents/nosuchdoc").statusCode());
      // In enforce mode the UI pages carry a Content-Security-Policy with a per-response nonce.
      String csp = ps.get(ps.client(), "/ui/signin.html").headers().firstValue("Content-Security-Policy").orElse("");
      assertTrue(csp.contains("default-src 'self'") && csp.contains("'nonce-"), csp);
      HttpResponse<String> report = ps.post(ps.client(), "/api/system/error-report", Map.of("content", "The page broke"));
      assertEquals(200, report.statusCode(), report.body());
      java.io.ByteArrayOutputStream mail = new java.io.ByteArrayOutputStream();
      // ps.mailTo gives the message sent to that address, which is written to bytes here so its
      // text can be searched.
      ps.mailTo("ops@example.org").writeTo(mail);
      assertTrue(mail.toString(StandardCharsets.UTF_8).contains("The page broke"), mail.toString(StandardCharsets.UTF_8));
    } finally {
      // Runs even when an assertion above fails, putting the saved settings back and reloading
      // them through the legacy settings servlet so later tests see the original setup.
      Files.writeString(global, saved, StandardCharsets.ISO_8859_1);
      HttpResponse<String> settings = ps.get(admin, "/servlet/com.obvavik.ViewSettings?action=reload");
      assertTrue(settings.body().contains("data-type=\"global\" data-name=\"sitePrefix\""), settings.body());
      assertFalse(settings.body().contains("ops@example.org"));
    }
    // Once the settings are restored, the same kind of report fails with 500, while a report with
    // no content gives 400.
    assertEquals(500, ps.post(ps.client(), "/api/system/error-report", Map.of("content", "x")).statusCode());
    assertEquals(400, ps.post(ps.client(), "/api/system/error-report", Map.of()).statusCode());
    assertEquals(401, ps.get(ps.client(), "/servlet/com.obvavik.ViewSettings").statusCode());
  }

  @Test
  public void moveURIsForm() throws Exception {
    HttpResponse<String> form = ps.get(admin, "/servlet/com.obvavik.MoveURIs");
    assertTrue(form.body().contains("name=\"hostOld\""), form.body());
    // A target host that does not exist is refused with a message on the page, before any URI
    // moves.
    HttpResponse<String> noHost = ps.post(admin, "/servlet/com.obvavik.MoveURIs", Map.of("hostNew", "nohost.example.org"));
    assertTrue(noHost.body().contains("Host does not exist"), noHost.body());
    // Two URLs on the old host: /a/page.html sits under folder /a, while /ab/other.html only
    // shares its first characters.
    ps.post(admin, "/api/members/" + WebAppServer.ADMIN + "/groups/" + GROUP + "/urls", Map.of("url", "http://old.example.org/a/page.html", "title", "Old"));
    ps.post(admin, "/api/members/" + WebAppServer.ADMIN + "/groups/" + GROUP + "/urls", Map.of("url", "http://old.example.org/ab/other.html", "title", "Other"));
    ps.post(admin, "/api/hosts", Map.of("name", "moved.example.org"));
    HttpResponse<String> moved = ps.post(admin, "/servlet/com.obvavik.MoveURIs", Map.of("schemeOld", "http", "hostOld", "old.example.org",
        "portOld", "80", "pathOld", "/a", "schemeNew", "http", "hostNew", "moved.example.org", "portNew", "80", "pathNew", "/b"));
    // Only the folder prefix is replaced: /a/page.html becomes /b/page.html on the new host.
    assertTrue(moved.body().contains("URIs moved") && moved.body().contains("moved.example.org/b/page.html"), moved.body());
    assertEquals(1, ps.query("SELECT COUNT(*) FROM URI u JOIN HOST h ON u.HOSTID = h.HOSTID WHERE h.NAME = 'moved.example.org' AND u.PATH = '/b/page.html'"));
    // a sibling of the old folder stays where it is
    assertEquals(1, ps.query("SELECT COUNT(*) FROM URI u JOIN HOST h ON u.HOSTID = h.HOSTID WHERE h.NAME = 'old.example.org' AND u.PATH = '/ab/other.html'"));
  }

  @Test
  public void restartMailServer() throws Exception {
    HttpResponse<String> restart = ps.post(admin, "/api/system/mailserver/restart", Map.of());
    assertTrue(restart.body().contains("<mailserver-restart/>"), restart.body());
    // The incoming mail server (started in the background) answers on its port
    String settings = Files.readString(ps.webapp().resolve("WEB-INF/config/global.properties"), StandardCharsets.ISO_8859_1);
    // \b makes the pattern match only a whole mailPort key; if the key is absent, replaceAll
    // returns the whole file and parseInt throws.
    int port = Integer.parseInt(settings.replaceAll("(?s).*\\bmailPort=(\\d+).*", "$1"));
    String greeting = null;
    // The server starts in the background, so connecting is retried up to 100 times at 100 ms
    // each; only a refused connection is retried, and other I/O errors end the test.
    for (int i = 0; i < 100 && greeting == null; i++) {
      try (java.net.Socket smtp = new java.net.Socket("localhost", port)) {
        greeting = new java.io.BufferedReader(new java.io.InputStreamReader(smtp.getInputStream())).readLine();
      } catch (java.net.ConnectException ex) {
        Thread.sleep(100);
      }
    }
    // 220 is the SMTP ready reply, so the first line read must begin with it.
    assertTrue(greeting != null && greeting.startsWith("220"), greeting);
    // The restart service refuses anonymous callers with 401.
    assertEquals(401, ps.post(ps.client(), "/api/system/mailserver/restart", Map.of()).statusCode());
  }

}
