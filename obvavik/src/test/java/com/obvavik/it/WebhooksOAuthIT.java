/*
 * Drives the running web application over HTTP. A receiver is started once before all tests, and
 * it records every webhook post in a shared list. Tests poll that list until the expected ping or
 * event arrives. Each test first inserts an OAuth client bound to the administrator straight into
 * the database, then creates webhooks or asks for tokens through the API, either as the
 * administrator or anonymously. The receiver echoes the ping secret header and answers non-ping
 * posts to /fail with a status the tests can change, which lets one test make deliveries fail and
 * then succeed. Results are checked by status code and by JSON or XML fragments picked out with
 * regular expressions.
 */
package com.obvavik.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obvavik.common.oauth.Passwords;
import com.sun.net.httpserver.HttpServer;

/**
 * Webhooks (created, pinged and posted to by the webhook manager, failed jobs retried) and OAuth
 * (tokens from the token endpoint accepted as bearer tokens, listed and revoked), on the running
 * web application. The webhook posts are received by a local HTTP server.
 */
public final class WebhooksOAuthIT {

  /**
   * Webhook secret stored on every inserted client; the ping check uses it as the HMAC-SHA256 key
   * to recompute the signature header.
   */
  private static final String SECRET = "hook-secret";

  /**
   * Shared handle on the running application, used both for HTTP calls and for direct SQL against
   * its database.
   */
  private static WebAppServer ps;

  /**
   * Listens on loopback on a port the system picks, because port 0 is asked for; hook() reads the
   * actual port back when building webhook URLs.
   */
  private static HttpServer receiver;

  /** Bodies posted to the receiver with their signature header */
  private static final List<String[]> POSTS = new CopyOnWriteArrayList<>();

  /** The HTTP status the receiver answers with on /fail */
  private static volatile int failStatus = 500;

  /**
   * Runs once before any test, so the receiver is listening before a webhook is created and before
   * any test starts waiting for posts.
   */
  @BeforeAll
  public static void start() throws Exception {
    ps = WebAppServer.get();
    // A backlog of 0 lets the platform use its default queue length.
    receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A single handler for every path reads the whole body, records the path, body and
    // X-PS-Signature header (null when absent), then answers with no body.
    receiver.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // A request carrying X-PS-Secret counts as a ping, and the header is echoed back; the tests
      // expect a webhook to turn active once its ping comes back with this secret.
      String ping = exchange.getRequestHeaders().getFirst("X-PS-Secret");
      if (ping != null) exchange.getResponseHeaders().set("X-PS-Secret", ping);
      POSTS.add(new String[] { exchange.getRequestURI().getPath(), body,
          exchange.getRequestHeaders().getFirst("X-PS-Signature") });
      // Only non-ping posts to /fail get failStatus. Pings to /fail always get 200, so a failing
      // webhook can still become active: with failStatus 500, a project event to /fail gets 500
      // while its ping gets 200.
      int status = exchange.getRequestURI().getPath().equals("/fail") && ping == null ? failStatus : 200;
      // A length of -1 sends the status with no response body.
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    receiver.start();
  }

  @AfterAll
  public static void stop() {
    // The null check covers the case where start() failed before the receiver was created; 0 stops
    // it without waiting for open exchanges.
    if (receiver != null) receiver.stop(0);
  }

  /** Adds an OAuth client bound to the administrator; returns its ID */
  private static long client(String identifier, String grant, String secret) throws Exception {
    // Copies MEMBERID from the administrator's MEMBER row. It stores the Passwords.hash of the
    // secret, not the secret itself, gives access tokens 3600 seconds and refresh tokens 86400
    // seconds, and leaves the scope null. The values are joined into the SQL text, so identifiers
    // and secrets must not contain a quote.
    ps.update("INSERT INTO CLIENT (IDENTIFIER, NAME, GRANTTYPE, SECRETHASH, WEBHOOKSECRET, MEMBERID, SCOPE,"
        + " ACCESSTOKENMAXAGE, REFRESHTOKENMAXAGE, DATECREATED) SELECT '" + identifier + "', '" + identifier + "', '"
        + grant + "', '" + Passwords.hash(secret.toCharArray()) + "', '" + SECRET + "', MEMBERID, NULL, 3600, 86400, NOW()"
        + " FROM MEMBER WHERE USERNAME = '" + WebAppServer.ADMIN + "'");
    // Reads the new ID back by identifier, so each test uses its own identifier.
    return ps.query("SELECT CLIENTID FROM CLIENT WHERE IDENTIFIER = '" + identifier + "'");
  }

  /**
   * Sends any method with a form-encoded body through the given client; the tests use it for PATCH
   * and DELETE, passing an empty body and putting parameters in the query string.
   */
  private static HttpResponse<String> send(HttpClient client, String method, String path, String body) throws Exception {
    return client.send(HttpRequest.newBuilder(URI.create(ps.url(path)))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Goes through the plain anonymous client, so only the bearer token can authenticate the
   * request, never a session.
   */
  private static HttpResponse<String> bearer(String token, String path) throws Exception {
    return ps.client().send(HttpRequest.newBuilder(URI.create(ps.url(path))).header("Authorization", "Bearer " + token)
        .GET().build(), HttpResponse.BodyHandlers.ofString());
  }

  /** Waits up to a minute for a post to the receiver that matches */
  private static String[] awaitPost(Predicate<String[]> match) throws InterruptedException {
    // 600 rounds of 100 ms give the one-minute limit. Each round rescans POSTS from the start, so
    // a post recorded before the call was made also matches.
    for (int i = 0; i < 600; i++) {
      // The copy-on-write list lets this loop run while the receiver thread adds posts, without a
      // ConcurrentModificationException.
      for (String[] post : POSTS) if (match.test(post)) return post;
      Thread.sleep(100);
    }
    throw new AssertionError("No matching post to the webhook receiver among " + POSTS.size());
  }

  /**
   * Returns the first capture group of the first match; when nothing matches, the test fails with
   * the pattern and the searched text.
   */
  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), regex + " in " + text);
    return m.group(1);
  }

  private String hook(String path) {
    return "http://127.0.0.1:" + receiver.getAddress().getPort() + path;
  }

  /**
   * Covers the whole life of one JSON webhook: creation, ping, activation, listing, renaming, an
   * event, a ping on request, and deletion.
   */
  @Test
  public void webhookCreatedPingedAndPostedTo() throws Exception {
    HttpClient admin = ps.admin();
    long client = client("it-hooks", "client_credentials", "client-secret");

    // Created pending, then active once the ping came back with its secret
    HttpResponse<String> created = ps.post(admin, "/api/webhooks.json",
        Map.of("newclient", String.valueOf(client), "url", hook("/ok"), "name", "it-hook", "format", "json"));
    assertEquals(201, created.statusCode(), created.body());
    assertTrue(created.body().contains("\"pending\""), created.body());
    // Takes the numeric webhook ID from JSON such as "id": 42, which gives "42".
    String id = find("\"id\"\\s*:\\s*(\\d+)", created.body());
    // The ping is told apart from event posts only by its body containing "ping".
    String[] ping = awaitPost(p -> p[0].equals("/ok") && p[1].contains("ping"));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    // The signature is the Base64 of the HMAC-SHA256 of the UTF-8 body, keyed with SECRET.
    assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(ping[1].getBytes(StandardCharsets.UTF_8))), ping[2]);
    String webhook = "/api/webhooks/" + id + ".json?client=" + client;
    // Polls at most 50 times at 100 ms, about five seconds, and ends early once the status reads
    // active; the assertion after it then reports the body if activation never happened.
    for (int i = 0; i < 50 && !ps.get(admin, webhook).body().contains("active"); i++) Thread.sleep(100);
    assertTrue(ps.get(admin, webhook).body().contains("\"active\""), ps.get(admin, webhook).body());

    // Listed, for all and for the client; renamed
    assertTrue(ps.get(admin, "/api/webhooks.json?statuses=active").body().contains("it-hook"));
    // The same webhook must be missing from the disabled listing, so the statuses filter really
    // narrows the list.
    assertTrue(!ps.get(admin, "/api/webhooks.json?statuses=disabled").body().contains("it-hook"));
    assertTrue(ps.get(admin, "/api/oauth/clients/" + client + "/webhooks.json").body().contains("it-hook"));
    // The new name goes in the query string, and the PATCH body stays empty.
    HttpResponse<String> updated = send(admin, "PATCH", "/api/webhooks/" + id + ".json?client=" + client + "&name=it-hook2", "");
    assertEquals(200, updated.statusCode(), updated.body());
    assertTrue(ps.get(admin, webhook).body().contains("it-hook2"));

    // A new project is an event posted to the webhook, and kept in the events cache
    assertEquals(200, ps.post(admin, "/api/members/" + WebAppServer.ADMIN + "/groups",
        Map.of("project", "true", "shortname", "hookproj", "description", "Webhook project")).statusCode());
    String[] event = awaitPost(p -> p[0].equals("/ok") && p[1].contains("hookproj"));
    // Event IDs are quoted strings in the posted JSON, unlike the numeric webhook ID.
    String eventId = find("\"id\"\\s*:\\s*\"([^\"]+)\"", event[1]);
    HttpResponse<String> cached = ps.get(admin, "/api/webhooks/events/" + eventId + ".json");
    assertEquals(200, cached.statusCode(), cached.body());
    assertTrue(cached.body().contains("hookproj"), cached.body());

    // A ping on request
    int before = POSTS.size();
    assertEquals(200, ps.post(admin, "/api/webhooks/" + id + "/ping", Map.of("client", String.valueOf(client))).statusCode());
    // Compared right after the call returns, without waiting, so the ping must reach the receiver
    // before the ping request is answered.
    assertTrue(POSTS.size() > before);

    // Deleted
    assertEquals(200, send(admin, "DELETE", "/api/webhooks/" + id + "?client=" + client, "").statusCode());
    // After deletion, the same lookup URL gives 404.
    assertEquals(404, ps.get(admin, webhook).statusCode());
  }

  /** A new version is a uri.modified event of the groups of the document, posted to a webhook of its project */
  @Test
  public void versionEventOfAProject() throws Exception {
    HttpClient admin = ps.admin();
    long client = client("it-hooks-ver", "client_credentials", "client-secret");
    String groups = "/api/members/" + WebAppServer.ADMIN + "/groups";
    ps.post(admin, groups, Map.of("project", "true", "shortname", "verproj", "description", "Versions"));
    // Passing projectname creates a group inside the project, which is then addressed as
    // verproj-docs.
    ps.post(admin, groups, Map.of("projectname", "verproj", "shortname", "docs", "description", "Docs"));
    // Restricted to uri.modified events of the verproj project only.
    HttpResponse<String> created = ps.post(admin, "/api/webhooks.json", Map.of("newclient", String.valueOf(client), "url", hook("/ver"),
        "name", "it-ver", "events", "uri.modified", "projects", "verproj"));
    String webhook = "/api/webhooks/" + find("\"id\"\\s*:\\s*(\\d+)", created.body()) + ".json?client=" + client;
    // Waits up to about five seconds for activation without asserting it; the final awaitPost
    // fails if no event arrives.
    for (int i = 0; i < 50 && !ps.get(admin, webhook).body().contains("\"active\""); i++) Thread.sleep(100);
    // The document's ID comes from the XML response, in an attribute like <uri id="7">.
    String doc = find("<uri id=\"(\\d+)\"", ps.post(admin, groups + "/verproj-docs/documents", Map.of("name", "v", "title", "V")).body());
    assertEquals(200, ps.post(admin, groups + "/verproj-docs/uris/" + doc + "/versions", Map.of("name", "1.0")).statusCode());
    awaitPost(p -> p[0].equals("/ver") && p[1].contains("v.psml"));
  }

  /**
   * Makes the receiver refuse an event so it is kept as a failed job, then lets it succeed and
   * expects a retry.
   */
  @Test
  public void failedJobIsKeptAndRetried() throws Exception {
    HttpClient admin = ps.admin();
    long client = client("it-hooks-fail", "client_credentials", "client-secret");
    HttpResponse<String> created = ps.post(admin, "/api/webhooks.json",
        Map.of("newclient", String.valueOf(client), "url", hook("/fail"), "name", "it-fail", "events", "project.created"));
    assertEquals(201, created.statusCode(), created.body());
    String id = find("\"id\"\\s*:\\s*(\\d+)", created.body());
    // Only the ping is answered with 200 here; later events to /fail get failStatus, 500 at this
    // point.
    awaitPost(p -> p[0].equals("/fail") && p[1].contains("ping"));
    Thread.sleep(500);

    ps.post(admin, "/api/members/" + WebAppServer.ADMIN + "/groups",
        Map.of("project", "true", "shortname", "failproj", "description", "Failing webhook project"));
    // Posted as XML, the default format; refused by the receiver, so kept as a failed job
    assertTrue(awaitPost(p -> p[0].equals("/fail") && p[1].contains("failproj"))[1].contains("<webevents"));
    Thread.sleep(500);
    String job = null;
    // Probes job IDs 0 to 19 with failed=true and keeps the first 200 response whose body contains
    // the webhook ID in quotes.
    for (int i = 0; i < 20 && job == null; i++) {
      HttpResponse<String> r = ps.get(admin, "/api/webhooks/jobs/" + i + ".json?failed=true");
      if (r.statusCode() == 200 && r.body().contains("\"" + id + "\"")) job = r.body();
    }
    assertTrue(job != null, "a failed job for webhook " + id);
    // A webhook with a failed delivery is expected to show a warning status.
    assertTrue(ps.get(admin, "/api/webhooks/" + id + ".json?client=" + client).body().contains("warning"));

    // Retried once the receiver answers again
    failStatus = 200;
    long posts = POSTS.stream().filter(p -> p[1].contains("failproj")).count();
    // The post argument only gates the match. The whole list is recounted each round, so this
    // returns once a failproj post beyond the count taken before is recorded, which means the
    // retry must come within a minute.
    awaitPost(p -> p[1].contains("failproj") && POSTS.stream().filter(q -> q[1].contains("failproj")).count() > posts);
    for (int i = 0; i < 50 && !ps.get(admin, "/api/webhooks/" + id + ".json?client=" + client).body().contains("\"active\""); i++)
      Thread.sleep(100);
    assertTrue(ps.get(admin, "/api/webhooks/" + id + ".json?client=" + client).body().contains("\"active\""));
  }

  @Test
  public void webhookErrors() throws Exception {
    HttpClient admin = ps.admin();
    long client = client("it-hooks-err", "client_credentials", "client-secret");
    String c = String.valueOf(client);
    // Missing URL, bad URL, unknown client, bad event, bad format
    assertEquals(400, ps.post(admin, "/api/webhooks", Map.of("newclient", c)).statusCode());
    assertEquals(400, ps.post(admin, "/api/webhooks", Map.of("newclient", c, "url", "not a url")).statusCode());
    // 999999 is taken to be a client ID that does not exist, giving 404 rather than 400.
    assertEquals(404, ps.post(admin, "/api/webhooks", Map.of("newclient", "999999", "url", hook("/x"))).statusCode());
    // An event name without its action part, such as "uri", is refused.
    assertEquals(400, ps.post(admin, "/api/webhooks", Map.of("newclient", c, "url", hook("/x"), "events", "uri")).statusCode());
    assertEquals(400, ps.post(admin, "/api/webhooks", Map.of("newclient", c, "url", hook("/x"), "format", "csv")).statusCode());
    assertEquals(404, ps.get(admin, "/api/webhooks/events/nosuchevent").statusCode());
    // Not signed in
    assertEquals(401, ps.get(ps.client(), "/api/webhooks").statusCode());
  }

  /**
   * Registers one client-credentials client and one password client; only the password client gets
   * a scope, so it can ask for openid.
   */
  @Test
  public void tokensIssuedAcceptedListedAndRevoked() throws Exception {
    HttpClient admin = ps.admin();
    client("it-cc", "client_credentials", "cc-secret");
    client("it-pw", "password", "pw-secret");
    ps.update("UPDATE CLIENT SET SCOPE = 'openid email' WHERE IDENTIFIER = 'it-pw'");

    // Client credentials: a bearer token of the member bound to the client
    HttpResponse<String> cc = ps.post(ps.client(), "/oauth/token",
        Map.of("grant_type", "client_credentials", "client_id", "it-cc", "client_secret", "cc-secret"));
    assertEquals(200, cc.statusCode(), cc.body());
    String token = find("\"access_token\"\\s*:\\s*\"([^\"]+)\"", cc.body());
    // The client-credentials grant gives no refresh token.
    assertTrue(!cc.body().contains("refresh_token"), cc.body());
    HttpResponse<String> self = bearer(token, "/api/self.json");
    assertEquals(200, self.statusCode(), self.body());
    assertTrue(self.body().contains(WebAppServer.ADMIN), self.body());

    // Password (the member named by email), narrowed to OpenID (an ID token), with a refresh token that gives another access token
    HttpResponse<String> pw = ps.post(ps.client(), "/oauth/token", Map.of("grant_type", "password", "client_id", "it-pw",
        "client_secret", "pw-secret", "username", WebAppServer.ADMIN + "@example.org", "password", WebAppServer.ADMIN_PASSWORD, "scope", "openid"));
    assertEquals(200, pw.statusCode(), pw.body());
    assertTrue(pw.body().contains("\"id_token\""), pw.body());
    String refresh = find("\"refresh_token\"\\s*:\\s*\"([^\"]+)\"", pw.body());
    HttpResponse<String> refreshed = ps.post(ps.client(), "/oauth/token",
        Map.of("grant_type", "refresh_token", "client_id", "it-pw", "client_secret", "pw-secret", "refresh_token", refresh));
    assertEquals(200, refreshed.statusCode(), refreshed.body());
    // The access token from the refresh grant is accepted too, here on the path without .json.
    assertEquals(200, bearer(find("\"access_token\"\\s*:\\s*\"([^\"]+)\"", refreshed.body()), "/api/self").statusCode());

    // Listed, then revoked: no longer accepted
    HttpResponse<String> list = ps.get(admin, "/api/oauth/tokens.json");
    assertEquals(200, list.statusCode(), list.body());
    assertTrue(list.body().contains("it-cc"), list.body());
    // Revokes the client-credentials access token by its value.
    assertEquals(200, send(admin, "DELETE", "/api/oauth/tokens/" + token + ".json", "").statusCode());
    HttpResponse<String> refused = bearer(token, "/api/self");
    assertEquals(401, refused.statusCode());
    // A refused bearer request must carry a WWW-Authenticate header of exactly "Bearer".
    assertEquals("Bearer", refused.headers().firstValue("WWW-Authenticate").orElse(""));
    // A second revocation of the same token finds nothing and gives 404.
    assertEquals(404, send(admin, "DELETE", "/api/oauth/tokens/" + token, "").statusCode());

    // The refresh token revoked: refused afterwards
    long tokenId = ps.query("SELECT MAX(PERSISTENTTOKENID) FROM PERSISTENT_TOKEN");
    HttpResponse<String> revoked = send(admin, "DELETE", "/api/oauth/persistenttokens/" + tokenId + ".json", "");
    assertEquals(200, revoked.statusCode(), revoked.body());
    // The row is gone from the table after the DELETE, not just marked.
    assertEquals(0, ps.query("SELECT COUNT(*) FROM PERSISTENT_TOKEN WHERE PERSISTENTTOKENID = " + tokenId));
  }

  /**
   * The three clients each allow a single grant type, so using one with another grant must be
   * refused.
   */
  @Test
  public void tokenErrors() throws Exception {
    client("it-cc-err", "client_credentials", "cc-secret");
    client("it-code", "authorization_code", "code-secret");
    client("it-pw-err", "password", "pw-secret");
    HttpClient anonymous = ps.client();
    // Wrong secret, unknown client, grant type the client is not registered for, missing grant type
    HttpResponse<String> wrong = ps.post(anonymous, "/oauth/token",
        Map.of("grant_type", "client_credentials", "client_id", "it-cc-err", "client_secret", "bad"));
    assertEquals(400, wrong.statusCode());
    // A wrong secret gives 400 with unauthorized_client.
    assertTrue(wrong.body().contains("unauthorized_client"), wrong.body());
    assertEquals(400, ps.post(anonymous, "/oauth/token",
        Map.of("grant_type", "client_credentials", "client_id", "nobody", "client_secret", "bad")).statusCode());
    HttpResponse<String> grant = ps.post(anonymous, "/oauth/token", Map.of("grant_type", "password", "client_id", "it-cc-err",
        "client_secret", "cc-secret", "username", WebAppServer.ADMIN, "password", WebAppServer.ADMIN_PASSWORD));
    // Only the body's error code is checked here, not the status.
    assertTrue(grant.body().contains("unauthorized_client"), grant.body());
    // A request with no grant_type is refused with 400.
    assertEquals(400, ps.post(anonymous, "/oauth/token", Map.of("client_id", "it-cc-err", "client_secret", "cc-secret")).statusCode());
    // An authorization code no one issued, an unknown member
    HttpResponse<String> code = ps.post(anonymous, "/oauth/token",
        Map.of("grant_type", "authorization_code", "client_id", "it-code", "client_secret", "code-secret", "code", "nosuchcode"));
    assertTrue(code.statusCode() == 400 && code.body().contains("invalid_grant"), code.body());
    HttpResponse<String> password = ps.post(anonymous, "/oauth/token", Map.of("grant_type", "password", "client_id", "it-pw-err",
        "client_secret", "pw-secret", "username", "nosuchmember", "password", "wrong"));
    assertTrue(password.statusCode() == 400 && password.body().contains("invalid_grant"), password.body());
    // A bad bearer token is no one; listing tokens needs an administrator
    assertEquals(401, bearer("nosuchtoken", "/api/self").statusCode());
    assertEquals(401, ps.get(anonymous, "/api/oauth/tokens").statusCode());
  }

}
