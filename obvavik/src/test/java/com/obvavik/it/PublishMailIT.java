package com.obvavik.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Publishing through the publish engine (/ps-publisher), and mail out (through the SMTP server
 * of the settings) and in (through the mail host on the mail port).
 */
public final class PublishMailIT {

  private static final String SELF = "/api/members/" + WebAppServer.ADMIN;

  private static WebAppServer ps;

  private static HttpClient admin;

  @BeforeAll
  public static void start() throws Exception {
    ps = WebAppServer.get();
    admin = ps.admin();
    ps.post(admin, SELF + "/groups", Map.of("project", "true", "shortname", "pubproj", "description", "Publish project"));
    ps.post(admin, SELF + "/groups", Map.of("projectname", "pubproj", "shortname", "team", "description", "Publish group"));
  }

  @Test
  public void publishCheckAndSessionFile() throws Exception {
    // The project's publish script for groups, action "publish"
    Path script = ps.webapp().resolve("WEB-INF/config/template/pubproj/group/publish/build.xml");
    Files.createDirectories(script.getParent());
    Files.writeString(script, "<project name='it' default='go'><target name='go'>"
        + "<echo file='${ps-webRoot}/session/${ps-sessionfolder}/result.txt' message='published ${ps-groupName} ${ps.param.color}'/>"
        + "<echo message='session=${ps-sessionfolder}'/></target></project>", StandardCharsets.UTF_8);

    HttpResponse<String> start = ps.post(admin, SELF + "/groups/pubproj-team/publish",
        Map.of("project", "pubproj", "type", "publish", "target", "go", "ps-param-color", "blue"));
    assertEquals(200, start.statusCode(), start.body());
    Matcher id = Pattern.compile("<publish id=\"([^\"]+)\"").matcher(start.body());
    assertTrue(id.find(), start.body());

    // The job, checked until complete, by its owner; listed for the administrator
    String log = "";
    for (int i = 0; i < 50 && !log.contains("<status>complete</status>"); i++) {
      Thread.sleep(200);
      HttpResponse<String> check = ps.get(admin, SELF + "/publish/" + id.group(1));
      assertEquals(200, check.statusCode(), check.body());
      log += check.body();
    }
    assertTrue(log.contains("<status>complete</status>"), log);

    // The file the script left in the session folder, relayed from the publish engine
    Matcher session = Pattern.compile("session=([^<\\s]+)").matcher(log);
    assertTrue(session.find(), log);
    HttpResponse<String> file = ps.get(admin, "/publish/session/" + session.group(1) + "/result.txt");
    assertEquals(200, file.statusCode(), file.body());
    assertEquals("published pubproj-team blue", file.body());
    assertEquals(404, ps.get(admin, "/publish/session/" + session.group(1) + "/none.txt").statusCode());

    // The publish log of the day has the job; the engine answers about itself
    assertTrue(ps.get(admin, "/api/publish/logs/daily?allgroups=true").body().contains(id.group(1)));
    String about = ps.get(admin, "/api/publish/about").body();
    assertTrue(about.contains("<publish-engine name=\"obvavik-publisher\""), about);
  }

  @Test
  public void publishListAndCancel() throws Exception {
    Path script = ps.webapp().resolve("WEB-INF/config/template/pubproj/group/slow/build.xml");
    Files.createDirectories(script.getParent());
    Files.writeString(script, "<project name='it' default='go'><target name='go'>"
        + "<sleep seconds='1'/>".repeat(30) + "</target></project>", StandardCharsets.UTF_8);
    HttpResponse<String> start = ps.post(admin, SELF + "/groups/pubproj-team/publish",
        Map.of("project", "pubproj", "type", "slow", "target", "go"));
    Matcher id = Pattern.compile("<publish id=\"([^\"]+)\"").matcher(start.body());
    assertTrue(id.find(), start.body());
    // Listed while it runs, also by the engine's status service (/ps-publisher/api/status); cancelled
    assertTrue(ps.get(admin, "/api/publish/jobs").body().contains(id.group(1)));
    HttpClient remembered = ps.client();
    ps.get(remembered, "/servlet/com.obvavik.Login");
    ps.post(remembered, "/servlet/com.obvavik.Login",
        Map.of("login-username", WebAppServer.ADMIN, "login-password", WebAppServer.ADMIN_PASSWORD, "remember", "yes"));
    String status = ps.get(remembered, "-publisher/api/status").body();
    assertTrue(status.contains(id.group(1)), status);
    HttpResponse<String> cancel = ps.post(admin, SELF + "/publish/" + id.group(1) + "/cancel", Map.of());
    assertEquals(200, cancel.statusCode(), cancel.body());
    String log = "";
    for (int i = 0; i < 50 && !log.contains("<status>cancel</status>"); i++) {
      Thread.sleep(200);
      log += ps.get(admin, SELF + "/publish/" + id.group(1)).body();
    }
    assertTrue(log.contains("<status>cancel</status>"), log);
  }

  @Test
  public void publishDocumentWithGroupLogs() throws Exception {
    ps.post(admin, SELF + "/groups/pubproj-team/documents", Map.of("title", "Guide", "name", "guide"));
    long uri = ps.query("SELECT URIID FROM URI WHERE PATH = '/ps/pubproj/team/guide.psml'");
    Path script = ps.webapp().resolve("WEB-INF/config/template/pubproj/document/psml/pdf/build.xml");
    Files.createDirectories(script.getParent());
    Files.writeString(script, "<project name='it' default='go'><target name='go'>"
        + "<echo message='file=${ps-uriFilename}'/></target></project>", StandardCharsets.UTF_8);
    HttpResponse<String> start = ps.post(admin, SELF + "/groups/pubproj-team/uris/" + uri + "/publish",
        Map.of("project", "pubproj", "type", "pdf", "target", "go"));
    Matcher id = Pattern.compile("<publish id=\"([^\"]+)\"").matcher(start.body());
    assertTrue(id.find(), start.body());
    String log = "";
    for (int i = 0; i < 50 && !log.contains("<status>complete</status>"); i++) {
      Thread.sleep(200);
      log += ps.get(admin, SELF + "/publish/" + id.group(1)).body();
    }
    assertTrue(log.contains("file=guide.psml"), log);

    // The publish logs of the group
    String daily = ps.get(admin, "/api/groups/pubproj-team/publish/logs/daily").body();
    Matcher ticket = Pattern.compile("<ticket id=\"([^\"]+)\"").matcher(daily);
    assertTrue(daily.contains(id.group(1)) && ticket.find(), daily);
    String events = ps.get(admin, "/api/groups/pubproj-team/publish/logs/ticket?ticket=" + ticket.group(1)).body();
    assertTrue(events.contains("<ticket-log"), events);
    String summary = ps.get(admin, "/api/groups/pubproj-team/publish/logs/summary").body();
    assertTrue(summary.contains("<summary-log"), summary);
  }

  @Test
  public void publisherRegistered() throws Exception {
    // At setup, and again once removed
    assertEquals(1, ps.query("SELECT COUNT(*) FROM CLIENT WHERE NAME = 'ps-publisher'"));
    ps.update("DELETE FROM CLIENT WHERE NAME = 'ps-publisher'");
    HttpResponse<String> setup = ps.post(admin, SELF + "/publish/setup", Map.of("setup", "true"));
    assertTrue(setup.body().contains("registered=\"true\""), setup.body());
    assertEquals(1, ps.query("SELECT COUNT(*) FROM CLIENT WHERE NAME = 'ps-publisher'"));
  }

  @Test
  public void publishErrors() throws Exception {
    // Required parameters, a script that does not exist, an unknown job, signed out
    assertEquals(400, ps.post(admin, SELF + "/groups/pubproj-team/publish", Map.of("type", "publish", "target", "go")).statusCode());
    HttpResponse<String> none = ps.post(admin, SELF + "/groups/pubproj-team/publish",
        Map.of("project", "pubproj", "type", "export", "target", "go"));
    assertTrue(none.body().contains("Publish Script Not Found"), none.body());
    assertEquals(404, ps.get(admin, SELF + "/publish/id-none").statusCode());
    assertEquals(401, ps.get(ps.client(), "/api/publish/jobs").statusCode());
    assertEquals(401, ps.post(ps.client(), SELF + "/groups/pubproj-team/publish",
        Map.of("project", "pubproj", "type", "publish", "target", "go")).statusCode());
  }

  @Test
  public void sendPreviewAndLogEmail() throws Exception {
    String content = "<subject>Team news</subject><p>Hello <b>team</b></p>";
    HttpResponse<String> sent = ps.post(admin, SELF + "/groups/pubproj-team/email",
        Map.of("template", "external", "content", content, "notify", "self"));
    assertEquals(200, sent.statusCode(), sent.body());
    MimeMessage mail = ps.mailTo(WebAppServer.ADMIN + "@example.org");
    assertEquals("Team news", mail.getSubject());

    HttpResponse<String> preview = ps.post(admin, "/api/groups/pubproj-team/email/preview",
        Map.of("template", "external", "content", "<notification>" + content + "</notification>"));
    assertEquals(200, preview.statusCode(), preview.body());
    assertTrue(preview.body().contains("team"), preview.body());

    String log = ps.get(admin, "/api/mail/logs/daily").body();
    assertTrue(log.contains("Team news"), log);
    HttpResponse<String> sample = ps.get(admin, "/api/email/samples/external");
    assertEquals(200, sample.statusCode(), sample.body());
    assertTrue(sample.body().contains("Meeting on Monday"), sample.body());

    // Unknown template or sample, recipients missing, not an administrator
    assertEquals(400, ps.post(admin, SELF + "/groups/pubproj-team/email", Map.of("template", "none", "content", "x")).statusCode());
    assertEquals(400, ps.post(admin, SELF + "/groups/pubproj-team/email",
        Map.of("template", "external", "content", "x", "notify", "recipients")).statusCode());
    assertEquals(404, ps.get(admin, "/api/email/samples/none").statusCode());
    assertEquals(400, ps.get(admin, "/api/mail/logs/daily?date=yesterday").statusCode());
    assertEquals(401, ps.get(ps.client(), "/api/mail/logs/daily").statusCode());
  }

  @Test
  public void emailPermalink() throws Exception {
    HttpResponse<String> link = ps.get(ps.client(), "/email/comment?group=pubproj-team&comment=12");
    assertEquals(302, link.statusCode());
    assertTrue(link.headers().firstValue("Location").orElse("").endsWith("/page/pubproj-team/comments/12"), link.headers().toString());
  }

  @Test
  public void incomingMailBecomesComment() throws Exception {
    // The mail host started with the application
    Path global = ps.webapp().resolve("WEB-INF/config/global.properties");
    int port = mailPort(global);
    assertEquals(1, sendToGroup(port, "Comment by mail", null));
    // automatic replies are not posted
    assertEquals(0, sendToGroup(port, "Auto reply", "auto-replied"));
    // each suffix has its own mailet: announce, announce and preserve, preserve, silent
    for (String suffix : new String[] {"--announce", "--announce--preserve", "--preserve", "--silent"}) {
      assertEquals(1, send(port, null, WebAppServer.ADMIN + "@example.org", "pubproj-team" + suffix + "@localhost", "Mail to" + suffix, null), suffix);
    }

    // Once the mail settings change, the embedded mail server alone listens, on the new port
    int next;
    try (ServerSocket socket = new ServerSocket(0)) {
      next = socket.getLocalPort();
    }
    Files.writeString(global, Files.readString(global, StandardCharsets.ISO_8859_1)
        .replaceAll("(?m)^mailPort=.*$", "mailPort=" + next), StandardCharsets.ISO_8859_1);
    assertEquals(200, ps.get(admin, "/api/system/properties?reload=true").statusCode());
    assertEquals(1, sendToGroup(next, "Second comment by mail", null));
    assertThrows(MessagingException.class, () -> sendToGroup(port, "Not received", null));
  }

  @Test
  public void incomingMailNotifiesMembers() throws Exception {
    // A member notified at once gets the comment, its values on their own lines
    ps.post(admin, "/api/groups/pubproj-team/members", Map.of("member-username", "mailann", "email", "mailann@example.org",
        "firstname", "Ann", "surname", "Root", "notification", "immediate", "welcome-email", "false"));
    int port = mailPort(ps.webapp().resolve("WEB-INF/config/global.properties"));
    assertEquals(1, sendToGroup(port, "Notified by mail", null));
    MimeMessage mail = ps.mailTo("mailann@example.org");
    String text = String.valueOf(((Multipart) mail.getContent()).getBodyPart(0).getContent()).replace("\r", "");
    assertTrue(text.contains("From: Ada Admin\n\nPosted by email"), text);
  }

  @Test
  public void incomingMailFromNonMemberIsRejected() throws Exception {
    // From someone who is not a member, or a bounce (no sender): the author is told of the rejection
    int port = mailPort(ps.webapp().resolve("WEB-INF/config/global.properties"));
    for (String sender : new String[] {"stranger@example.org", "<>"}) {
      String from = sender.equals("<>") ? "mailer-daemon@example.org" : sender;
      assertEquals(0, send(port, sender, from, "pubproj-team@localhost", "Not a member", null));
      assertEquals("[pubproj-team] Rejected: Not a member", ps.mailTo(from).getSubject());
    }
  }

  @Test
  public void publishSchedule() throws Exception {
    // A daily event of project pubproj and its schedule script, which leaves a file
    Path config = ps.webapp().resolve("WEB-INF/template/pubproj/Publish/schedule-config.xml");
    Files.createDirectories(config.getParent());
    Files.writeString(config, "<schedule><event><description>Nightly</description><target name='go'/>"
        + "<start datetime='2099-01-01T01:00:00Z'/><repeat days='1'/><param name='color' value='red'/></event>"
        + "<event><description>Thursdays</description><target name='go'/><start datetime='2099-01-01T12:00:00Z'/><repeat days='1' daysofweek='thu'/></event></schedule>", StandardCharsets.UTF_8);
    Path script = ps.webapp().resolve("WEB-INF/config/template/pubproj/schedule/build.xml");
    Files.createDirectories(script.getParent());
    Path out = ps.webapp().resolve("WEB-INF/state/publish/scheduled.txt");
    Files.writeString(script, "<project name='it' default='go'><target name='go'>"
        + "<echo file='${ps-webRoot}/scheduled.txt' message='${ps-groupName} ${ps.param.color}'/></target></project>", StandardCharsets.UTF_8);

    String schedule = ps.get(admin, "/api/publish/schedule?reload-schedule=true").body();
    Matcher id = Pattern.compile("<event id=\"([^\"]+)\"").matcher(schedule);
    assertTrue(id.find() && schedule.contains("Nightly"), schedule);
    // An event kept to some days of the week first runs on its start date, a Thursday
    String weekly = schedule.substring(schedule.lastIndexOf("<event ", schedule.indexOf("Thursdays")));
    Matcher dates = Pattern.compile("<start>([^<]+)</start>\\s*<next>([^<]+)</next>").matcher(weekly);
    assertTrue(dates.find() && dates.group(1).equals(dates.group(2)), weekly);
    HttpResponse<String> pause = ps.post(admin, "/api/publish/schedule/" + id.group(1), Map.of("action", "pause"));
    assertTrue(pause.body().contains("paused=\"true\""), pause.body());
    assertEquals(200, ps.post(admin, "/api/publish/schedule/" + id.group(1), Map.of("action", "start")).statusCode());
    for (int i = 0; i < 50 && !Files.exists(out); i++) Thread.sleep(200);
    assertEquals("pubproj red", Files.readString(out));

    assertEquals(400, ps.post(admin, "/api/publish/schedule/" + id.group(1), Map.of("action", "run")).statusCode());
    assertEquals(404, ps.post(admin, "/api/publish/schedule/none", Map.of("action", "start")).statusCode());
  }

  @Test
  public void memberConfigs() throws Exception {
    long me = ps.query("SELECT MEMBERID FROM MEMBER WHERE USERNAME = '" + WebAppServer.ADMIN + "'");
    Path config = ps.webapp().resolve("WEB-INF/config/template/pubproj/member/" + me + "/pdf-export-config.xml");
    Files.createDirectories(config.getParent());
    Files.writeString(config, "<config/>", StandardCharsets.UTF_8);
    HttpResponse<String> configs = ps.get(admin, SELF + "/groups/pubproj/configs");
    assertEquals(200, configs.statusCode(), configs.body());
    assertTrue(configs.body().contains("pdf-export-config.xml"), configs.body());
    // Projects only
    assertEquals(403, ps.get(admin, SELF + "/groups/pubproj-team/configs").statusCode());
  }

  private static int mailPort(Path global) throws Exception {
    Properties settings = new Properties();
    try (var in = Files.newBufferedReader(global, StandardCharsets.ISO_8859_1)) {
      settings.load(in);
    }
    return Integer.parseInt(settings.getProperty("mailPort"));
  }

  private static long sendToGroup(int port, String title, String autoSubmitted) throws Exception {
    return send(port, null, WebAppServer.ADMIN + "@example.org", "pubproj-team@localhost", title, autoSubmitted);
  }

  /**
   * @param sender the envelope sender ("<>" for none), null for the From address
   * @return the number of comments with the title, once the mail is processed
   */
  private static long send(int port, String sender, String from, String to, String title, String autoSubmitted) throws Exception {
    Properties props = new Properties();
    props.setProperty("mail.smtp.host", "localhost");
    props.setProperty("mail.smtp.port", String.valueOf(port));
    if (sender != null) props.setProperty("mail.smtp.from", sender);
    MimeMessage message = new MimeMessage(Session.getInstance(props));
    message.setFrom(new InternetAddress(from));
    message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
    message.setSubject(title);
    message.setText("Posted by email");
    if (autoSubmitted != null) message.setHeader("Auto-Submitted", autoSubmitted);
    // the mail is processed before the server accepts it
    Transport.send(message);
    return ps.query("SELECT COUNT(*) FROM XLINK WHERE CONTENTTITLE = '" + title + "'");
  }

}
