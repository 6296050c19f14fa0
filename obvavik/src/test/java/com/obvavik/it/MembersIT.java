package com.obvavik.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Members and memberships: the services under /api/members, /api/self, /api/administrators and
 * /api/groups/{group}/members, the QR code servlet and the legacy servlets, with the emails they send.
 */
public final class MembersIT {

  private static final String DOMAIN = "@members.example.org";
  private static final String GROUP = "memproj-team";

  private static WebAppServer ps;
  private static HttpClient admin;

  @BeforeAll
  public static void start() throws Exception {
    ps = WebAppServer.get();
    admin = ps.admin();
    call(admin, "POST", "/api/members/" + WebAppServer.ADMIN + "/groups", "project", "true", "shortname", "memproj", "description", "Members");
    call(admin, "POST", "/api/members/" + WebAppServer.ADMIN + "/groups", "projectname", "memproj", "shortname", "team", "description", "Team");
  }

  /** A service call; PATCH and DELETE are posted with X-HTTP-Method-Override, as the user interface does */
  private static HttpResponse<String> call(HttpClient client, String method, String path, String... form) throws Exception {
    Map<String, String> values = new LinkedHashMap<>();
    for (int i = 0; i < form.length; i += 2) values.put(form[i], form[i + 1]);
    String body = values.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + '='
        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
    HttpRequest.Builder request = "GET".equals(method)
        ? HttpRequest.newBuilder(URI.create(ps.url(path) + (body.isEmpty() ? "" : "?" + body)))
        : HttpRequest.newBuilder(URI.create(ps.url(path))).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body));
    if (!"GET".equals(method) && !"POST".equals(method)) request.header("X-HTTP-Method-Override", method);
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String ok(HttpResponse<String> response) {
    assertEquals(200, response.statusCode(), response.body());
    return response.body();
  }

  /** @return the text of the last email to the address */
  private static String mail(String to) throws Exception {
    MimeMessage message = ps.mailTo(to);
    return message.getSubject() + "\n" + ((Multipart) message.getContent()).getBodyPart(0).getContent();
  }

  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  private static HttpClient signIn(String username, String password) throws Exception {
    HttpClient client = ps.client();
    call(client, "GET", "/servlet/com.obvavik.Login");
    assertTrue(call(client, "POST", "/servlet/com.obvavik.Login", "login-username", username, "login-password", password).body().contains("success"));
    return client;
  }

  private static String createMember(String username, String... more) throws Exception {
    String[] form = new String[] {"member-username", username, "email", username + DOMAIN, "firstname", "M", "surname", username};
    String[] all = new String[form.length + more.length];
    System.arraycopy(form, 0, all, 0, form.length);
    System.arraycopy(more, 0, all, form.length, more.length);
    return ok(call(admin, "POST", "/api/members.json", all));
  }

  @Test
  public void createFindAndActivateMembers() throws Exception {
    assertTrue(createMember("mann").contains("\"status\":\"unactivated\""));
    String welcome = mail("mann" + DOMAIN);
    assertTrue(welcome.startsWith("Welcome to ObvaVik") && welcome.contains("Username: mann"), welcome);
    assertTrue(ok(call(admin, "GET", "/api/members/mann.json")).contains("\"email\":\"mann" + DOMAIN + "\""));
    assertTrue(ok(call(admin, "GET", "/api/members/find.json", "prefix", "man")).contains("\"username\":\"mann\""));
    assertTrue(ok(call(admin, "GET", "/api/members/" + WebAppServer.ADMIN + "/check-username.json", "username", "mann")).contains("\"usedby\":\"other\""));
    // The activation email again, then activation with its token, without signing in
    ok(call(ps.client(), "POST", "/api/members/activation.json", "email", "mann" + DOMAIN));
    String token = find("Activation token: (\\S+)", mail("mann" + DOMAIN));
    assertTrue(ok(call(ps.client(), "POST", "/api/members/mann/key-activate.json", "token", token)).contains("\"status\":\"activated\""));
    // An administrator activates another member
    createMember("mbob", "welcome-email", "false");
    assertTrue(ok(call(admin, "POST", "/api/members/mbob/activate.json")).contains("\"status\":\"activated\""));
    // Refused: the same username again, a bad token, anyone but an administrator
    assertEquals(400, call(admin, "POST", "/api/members.json", "member-username", "mann", "email", "x" + DOMAIN).statusCode());
    assertEquals(400, call(ps.client(), "POST", "/api/members/mbob/key-activate.json", "token", "bad").statusCode());
    assertEquals(401, call(ps.client(), "POST", "/api/members.json", "member-username", "mx", "email", "mx" + DOMAIN).statusCode());
  }

  @Test
  public void editPasswordAndEmail() throws Exception {
    createMember("mcat", "member-password", "Cat-Passw0rd-2026!", "auto-activate", "true", "welcome-email", "false");
    assertTrue(ok(call(admin, "PATCH", "/api/members/mcat.json", "firstname", "Cathy", "member-password", "Cat-Passw0rd-2027!")).contains("\"firstname\":\"Cathy\""));
    assertTrue(mail("mcat" + DOMAIN).startsWith("Your password was changed"));
    HttpClient cat = signIn("mcat", "Cat-Passw0rd-2027!");
    assertTrue(ok(call(cat, "POST", "/api/members/mcat/personal-group.json")).contains("-home\""));
    assertEquals(400, call(cat, "PATCH", "/api/members/mcat.json", "member-password", "Cat-Passw0rd-2028!", "current-password", "wrong").statusCode());
    // A new address is confirmed with the token sent to it
    ok(call(cat, "PATCH", "/api/members/mcat.json", "email", "cathy" + DOMAIN));
    String token = find("use this token: (\\S+)", mail("cathy" + DOMAIN));
    assertTrue(ok(call(ps.client(), "POST", "/api/members/email.json", "member", "mcat", "token", token)).contains("\"email\":\"cathy" + DOMAIN + "\""));
    assertEquals(400, call(ps.client(), "POST", "/api/members/email.json", "member", "mcat", "token", token).statusCode());
  }

  @Test
  public void resetPassword() throws Exception {
    createMember("mdan", "member-password", "Dan-Passw0rd-2026!", "auto-activate", "true", "welcome-email", "false");
    ok(call(ps.client(), "POST", "/api/members/reset-password.json", "email", "mdan" + DOMAIN));
    String token = find("use this token: (\\S+)", mail("mdan" + DOMAIN));
    HttpResponse<String> bad = call(ps.client(), "POST", "/api/members/reset-password.json", "member-username", "mdan", "token", "bad", "member-password", "Dan-Passw0rd-2027!");
    assertEquals(400, bad.statusCode(), bad.body());
    assertNotEquals(find("\"id\":\"(\\w+)\"", bad.body()), find("\"id\":\"(\\w+)\"", call(ps.client(), "POST", "/api/members/email.json", "member", "nobody", "token", "bad").body()));
    ok(call(ps.client(), "POST", "/api/members/reset-password.json", "member-username", "mdan", "token", token, "member-password", "Dan-Passw0rd-2027!"));
    assertTrue(mail("mdan" + DOMAIN).startsWith("Your password was changed"));
    signIn("mdan", "Dan-Passw0rd-2027!");
    assertEquals(400, call(admin, "POST", "/api/members/reset-password.json", "admin", "true", "email", "nobody" + DOMAIN).statusCode());
  }

  @Test
  public void unlockSessionStrengthPersonalGroupAndDelete() throws Exception {
    createMember("meve", "welcome-email", "false");
    ok(call(admin, "POST", "/api/members/meve/unlock.json"));
    assertTrue(ok(call(admin, "POST", "/api/members/meve/personal-group.json")).contains("-home\""));
    ok(call(admin, "POST", "/api/self/reset-session.json", "displayarchived", "true"));
    assertTrue(ok(call(ps.client(), "POST", "/api/password-strength.json", "member-password", "abc")).contains("\"level\":\"VERY_WEAK\""));
    assertEquals(400, call(ps.client(), "POST", "/api/password-strength.json").statusCode());
    ok(call(admin, "DELETE", "/api/members/meve.json"));
    assertEquals(0, ps.query("SELECT COUNT(*) FROM MEMBER WHERE USERNAME = 'meve'"));
    assertEquals(0, ps.query("SELECT COUNT(*) FROM DGROUP WHERE GROUPNAME LIKE 'member-%-home' AND DESCRIPTION LIKE '%meve'"));
    assertEquals(404, call(admin, "DELETE", "/api/members/meve.json").statusCode());
  }

  @Test
  public void administrators() throws Exception {
    ok(call(admin, "POST", "/api/administrators.json", "member-username", "mfay", "email", "mfay" + DOMAIN, "firstname", "Fay", "surname", "Admin"));
    assertTrue(mail("mfay" + DOMAIN).contains("Username: mfay"));
    assertTrue(ok(call(admin, "GET", "/api/administrators.json")).contains("\"username\":\"mfay\""));
    ok(call(admin, "DELETE", "/api/administrators/mfay.json"));
    assertTrue(!ok(call(admin, "GET", "/api/administrators.json")).contains("\"username\":\"mfay\""));
    // With no email sent, the given password is the one to sign in with
    ok(call(admin, "POST", "/api/administrators.json", "member-username", "mhal", "email", "mhal" + DOMAIN, "firstname", "Hal", "surname", "Admin",
        "member-password", "Hal-Passw0rd-2026!", "auto-activate", "true", "send-email", "false"));
    signIn("mhal", "Hal-Passw0rd-2026!");
    assertEquals(401, call(ps.client(), "GET", "/api/administrators.json").statusCode());
  }

  @Test
  public void register() throws Exception {
    String[] form = {"member-username", "mgus", "email", "mgus" + DOMAIN, "firstname", "Gus", "surname", "Self", "member-password", "Gus-Passw0rd-2026!"};
    assertEquals(401, call(ps.client(), "POST", "/api/members/register.json", form).statusCode());
    Path global = ps.webapp().resolve("WEB-INF/config/global.properties");
    Files.writeString(global, Files.readString(global, StandardCharsets.ISO_8859_1) + "\npublicEnable=self-register\n", StandardCharsets.ISO_8859_1);
    ok(call(admin, "GET", "/api/system/properties.json", "reload", "true"));
    assertTrue(ok(call(ps.client(), "POST", "/api/members/register.json", form)).contains("\"username\":\"mgus\""));
    assertTrue(mail("mgus" + DOMAIN).contains("Activation token: "));
  }

  @Test
  public void authenticators() throws Exception {
    createMember("mhal", "member-password", "Hal-Passw0rd-2026!", "auto-activate", "true", "welcome-email", "false");
    byte[] secret = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    ps.update("INSERT INTO AUTHENTICATOR (MEMBERID, NAME, PUBLICID, TYPE, CONFIDENTIALDATA, SIGNCOUNT, VERIFIED, CREATED)"
        + " SELECT MEMBERID, 'app', 'mhal-totp', 'totp', x'3132333435363738393031323334353637383930', 0, 0, NOW() FROM MEMBER WHERE USERNAME = 'mhal'");
    HttpClient hal = signIn("mhal", "Hal-Passw0rd-2026!");
    assertTrue(ok(call(hal, "GET", "/qr.txt", "authenticator", "mhal-totp")).contains("secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"));
    HttpResponse<String> png = call(hal, "GET", "/qr.png", "authenticator", "mhal-totp");
    assertEquals("image/png", png.headers().firstValue("Content-Type").orElse(""));
    assertEquals(400, call(hal, "GET", "/qr.txt", "authenticator", "other").statusCode());
    assertTrue(ok(call(hal, "POST", "/api/self/authenticators/verify.json", "authenticator", "mhal-totp", "challenge", "totp", "code", "000000")).contains("\"verified\":false"));
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(secret, "HmacSHA1"));
    byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
    int offset = hash[19] & 0xF;
    String code = String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1000000);
    assertTrue(ok(call(hal, "POST", "/api/self/authenticators/verify.json", "authenticator", "mhal-totp", "challenge", "totp", "code", code)).contains("\"verified\":true"));
    assertTrue(ok(call(hal, "PATCH", "/api/self/authenticators.json", "authenticator", "mhal-totp", "name", "Phone")).contains("Phone"));
    assertEquals(400, call(hal, "PATCH", "/api/self/authenticators.json", "authenticator", "other", "name", "Phone").statusCode());
    assertEquals(401, call(ps.client(), "GET", "/qr.txt", "authenticator", "mhal-totp").statusCode());
  }

  @Test
  public void memberships() throws Exception {
    String members = "/api/groups/" + GROUP + "/members";
    ok(call(admin, "POST", members + ".json", "member-username", "mivy", "email", "mivy" + DOMAIN, "firstname", "Ivy", "surname", "Team",
        "member-password", "Ivy-Passw0rd-2026!", "auto-activate", "true"));
    assertTrue(mail("mivy" + DOMAIN).contains("You have been added to the group " + GROUP));
    assertTrue(ok(call(admin, "GET", members + ".json")).contains("\"username\":\"mivy\""));
    assertTrue(ok(call(admin, "GET", members + ".csv")).contains(",mivy,"));
    assertTrue(ok(call(admin, "GET", members + "/find.json", "email", "mivy" + DOMAIN)).contains("\"count\":1"));
    assertTrue(ok(call(admin, "GET", members + "/find.json", "email", "mivy" + DOMAIN, "subgroups", "false", "countonly", "true", "page", "2")).contains("\"count\":1"));
    assertTrue(ok(call(admin, "GET", members + "/mivy.json")).contains("\"role\":\"reviewer\""));
    assertTrue(ok(call(admin, "PATCH", members + "/mivy.json", "listed", "true")).contains("\"listed\":true"));
    assertTrue(ok(call(admin, "POST", members + "/mivy/manage.json", "role", "contributor", "notification", "daily")).contains("\"notification\":\"Daily\""));
    assertEquals(400, call(admin, "POST", members + "/mivy/manage.json", "role", "emperor").statusCode());
    assertTrue(ok(call(admin, "GET", "/api/members/mivy/memberships.json")).contains("\"name\":\"" + GROUP + "\""));
    HttpClient ivy = signIn("mivy", "Ivy-Passw0rd-2026!");
    assertTrue(ok(call(ivy, "GET", "/api/self.json")).contains("\"username\":\"mivy\""));
    assertTrue(ok(call(ivy, "GET", "/api/self/memberships.json")).contains("\"name\":\"" + GROUP + "\""));
    assertEquals(403, call(ivy, "DELETE", members + "/" + WebAppServer.ADMIN + ".json").statusCode());
    ok(call(admin, "DELETE", members + "/mivy.json"));
    assertTrue(!ok(call(admin, "GET", members + ".json")).contains("\"username\":\"mivy\""));
  }

  @Test
  public void invitations() throws Exception {
    String invite = "/api/groups/" + GROUP + "/members/invite.json";
    String invited = ok(call(admin, "POST", invite, "member-username", "mjay", "email", "mjay" + DOMAIN, "firstname", "Jay", "surname", "Guest", "invitation", "true"));
    assertTrue(invited.contains("\"status\":\"invited\""), invited);
    assertTrue(mail("mjay" + DOMAIN).contains("Password: "));
    String invitations = ok(call(admin, "GET", "/api/members/mjay/invitations.json"));
    String id = find("\"invitations\":\\[\\{\"id\":(\\d+)", invitations);
    ok(call(admin, "POST", "/api/members/mjay/invitations/" + id + "/decline.json"));
    assertTrue(!ok(call(admin, "GET", "/api/members/mjay/invitations.json")).contains(GROUP));
    assertEquals(400, call(admin, "POST", "/api/members/mjay/invitations/999999/decline.json").statusCode());
    // An existing member is welcomed at once
    createMember("mkim", "welcome-email", "false");
    ok(call(admin, "POST", invite, "email", "mkim" + DOMAIN));
    MimeMessage welcome = ps.mailTo("mkim" + DOMAIN);
    assertEquals("[" + GROUP + "] Welcome to " + GROUP, welcome.getSubject());
    assertEquals(400, call(admin, "POST", invite, "email", "mkim" + DOMAIN).statusCode());
    // Unsubscribe with the token of the email, as the page of its link posts it
    String token = find("[?&]token=([^&>]+)", welcome.getHeader("List-Unsubscribe")[0]);
    assertEquals(400, call(ps.client(), "POST", "/api/groups/" + GROUP + "/unsubscribe.json", "token", "bad").statusCode());
    assertTrue(ok(call(ps.client(), "POST", "/email/unsubscribe", "group", GROUP, "token", token, "notification", "None")).contains("\"notification\":\"None\""));
  }

  @Test
  public void joinAndImport() throws Exception {
    createMember("mlee", "member-password", "Lee-Passw0rd-2026!", "auto-activate", "true", "welcome-email", "false");
    HttpClient lee = signIn("mlee", "Lee-Passw0rd-2026!");
    assertTrue(ok(call(lee, "POST", "/api/groups/memproj/members/self.json")).contains("\"name\":\"memproj\""));
    String imported = ok(call(admin, "POST", "/api/groups/" + GROUP + "/members/import.json", "data", "Max,Import,mmax" + DOMAIN + ",mmax,Max-Passw0rd-2026!\n"));
    assertTrue(imported.contains("\"status\":\"created\"") && imported.contains("mmax" + DOMAIN), imported);
    // A line with neither email nor username is refused
    String neither = ok(call(admin, "POST", "/api/groups/" + GROUP + "/members/import.json", "data", "Nia,Import,null,,Nia-Passw0rd-2026!\n"));
    assertTrue(neither.contains("\"status\":\"error\"") && !neither.contains("\"status\":\"created\""), neither);
    assertEquals(400, call(admin, "POST", "/api/groups/" + GROUP + "/members/import.json").statusCode());
  }

  @Test
  public void legacyServlets() throws Exception {
    createMember("mmia", "member-password", "Mia-Passw0rd-2026!", "auto-activate", "true", "welcome-email", "false");
    ok(call(admin, "POST", "/api/administrators.json", "member-username", "mzed", "email", "mzed" + DOMAIN, "send-email", "false"));
    assertTrue(ok(call(admin, "GET", "/servlet/com.obvavik.EditAdmin")).contains(">mzed<"));
    long zed = ps.query("SELECT f.MEMBERFORGROUPID FROM MEMBER_FOR_DGROUP f JOIN MEMBER m ON f.MEMBERID = m.MEMBERID"
        + " JOIN DGROUP g ON f.GROUPID = g.GROUPID WHERE m.USERNAME = 'mzed' AND g.GROUPNAME = 'admin'");
    String admins = ok(call(admin, "POST", "/servlet/com.obvavik.EditAdmin", "delete" + zed, "yes"));
    assertTrue(admins.contains(">" + WebAppServer.ADMIN + "<") && !admins.contains(">mzed<"), admins);
    assertTrue(ok(call(admin, "GET", "/servlet/com.obvavik.ChooseMember", "username", "mmia")).contains("value=\"mmia\""));
    String add = "/servlet/com.obvavik.AddMemberToGroup";
    assertTrue(ok(call(admin, "GET", add, "groupname", GROUP)).contains("name=\"findValue\""));
    long group = ps.query("SELECT GROUPID FROM DGROUP WHERE GROUPNAME = '" + GROUP + "'");
    assertTrue(ok(call(admin, "POST", add, "grp", "" + group, "action", "Find", "findType", "username", "findValue", "mmia",
        "role", "Reviewer", "notification", "Immediate", "listed", "Yes", "confirm", "No")).contains("value=\"mmia\""));
    assertTrue(ok(call(admin, "POST", add, "grp", "" + group, "action", "Add", "mem_username", "mmia",
        "role", "Reviewer", "notification", "Immediate", "listed", "Yes", "confirm", "No")).contains("Member added successfully"));
    assertEquals(1, ps.query("SELECT COUNT(*) FROM MEMBER_FOR_DGROUP f JOIN MEMBER m ON f.MEMBERID = m.MEMBERID WHERE m.USERNAME = 'mmia' AND f.GROUPID = " + group));
    // "New Member" only keeps the group details for the next form: no error
    ok(call(admin, "POST", add, "grp", "" + group, "action", "New Member", "role", "Reviewer", "notification", "Immediate", "listed", "Yes", "confirm", "No"));
    String imported = ok(call(admin, "POST", "/servlet/com.obvavik.ImportMembers", "group", GROUP, "data", "Ned,Legacy,mned" + DOMAIN + ",mned,Ned-Passw0rd-2026!"));
    assertTrue(imported.contains("class=\"created\">mned<"), imported);
    HttpClient mia = signIn("mmia", "Mia-Passw0rd-2026!");
    assertTrue(ok(call(mia, "GET", "/servlet/com.obvavik.SubscriptionForm")).contains("data-group=\"" + GROUP + "\""));
    assertTrue(ok(call(mia, "POST", "/servlet/com.obvavik.SubscriptionForm", "action", "notifyList", "grp" + group, "yes", "notify" + group, "Daily")).contains("Changes saved"));
    assertEquals(1, ps.query("SELECT COUNT(*) FROM MEMBER_FOR_DGROUP f JOIN MEMBER m ON f.MEMBERID = m.MEMBERID WHERE m.USERNAME = 'mmia' AND f.NOTIFICATION = 'Daily'"));
    assertTrue(ok(call(mia, "POST", "/servlet/com.obvavik.Options", "action", "save", "onVacation", "true")).contains("Changes saved"));
    assertEquals(1, ps.query("SELECT COUNT(*) FROM MEMBER WHERE USERNAME = 'mmia' AND SUBMITPREF LIKE '%v%'"));
    long id = ps.query("SELECT MEMBERID FROM MEMBER WHERE USERNAME = 'mned'");
    assertTrue(ok(call(admin, "POST", "/servlet/com.obvavik.DeleteMember", "mem", "" + id)).contains("Member Deleted"));
    assertEquals(0, ps.query("SELECT COUNT(*) FROM MEMBER WHERE USERNAME = 'mned'"));
    assertEquals(401, call(ps.client(), "GET", "/servlet/com.obvavik.EditAdmin").statusCode());
  }

}
