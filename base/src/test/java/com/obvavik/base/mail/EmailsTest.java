package com.obvavik.base.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.logback.XLogConfigurator;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * A notification built from a template reaches an SMTP server with its subject and both parts.
 */
public final class EmailsTest {

  private static final String TEMPLATE = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
      + "<xsl:template match=\"/notification\"><email>"
      + "<subject>Report: <xsl:value-of select=\"content\"/></subject>"
      + "<html><body><p><xsl:value-of select=\"content\"/></p></body></html>"
      + "<text>Text: <xsl:value-of select=\"content\"/></text>"
      + "</email></xsl:template></xsl:stylesheet>";

  @Test
  public void sendErrorReport(@TempDir Path dir) throws Exception {
    File notification = dir.resolve("webapp/WEB-INF/template/default/Notification").toFile();
    notification.mkdirs();
    Files.write(new File(notification, "error-report.xsl").toPath(), TEMPLATE.getBytes(StandardCharsets.UTF_8));
    Settings.setContextPath(dir.resolve("webapp").toString() + File.separator);
    System.setProperty(XLogConfigurator.LOGS_PROPERTY, dir.resolve("logs").toString());
    List<String[]> received = new ArrayList<>();
    SMTPServer server = SMTPServer.port(0).simpleMessageListener(new SimpleMessageListener() {
      @Override
      public boolean accept(String from, String recipient) {
        return true;
      }

      @Override
      public void deliver(String from, String recipient, java.io.InputStream data) throws java.io.IOException {
        received.add(new String[] { recipient, new String(data.readAllBytes(), StandardCharsets.ISO_8859_1) });
      }
    }).build();
    server.start();
    try {
      Settings.set(SettingsFile.GLOBAL, "smtpServerAddress", "localhost");
      Settings.set(SettingsFile.GLOBAL, "smtpServerPort", String.valueOf(server.getPortAllocated()));
      Settings.set(SettingsFile.GLOBAL, "errorReportAddress", "admin@example.org");
      EmailSender.clearCache();

      Emails.sendErrorReport(null, null, "Disk full", false);

      assertEquals(1, received.size());
      assertEquals("admin@example.org", received.get(0)[0]);
      MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
          new ByteArrayInputStream(received.get(0)[1].getBytes(StandardCharsets.ISO_8859_1)));
      assertEquals("Report: Disk full", message.getSubject());
      Multipart parts = (Multipart) message.getContent();
      assertEquals(2, parts.getCount());
      assertTrue(parts.getBodyPart(0).isMimeType("text/plain"));
      assertEquals("Text: Disk full", parts.getBodyPart(0).getContent());
      assertTrue(parts.getBodyPart(1).isMimeType("text/html"));
      assertTrue(((String) parts.getBodyPart(1).getContent()).contains("<p>Disk full</p>"));
    } finally {
      server.stop();
    }
  }

}
