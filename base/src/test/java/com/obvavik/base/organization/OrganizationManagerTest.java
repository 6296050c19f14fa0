package com.obvavik.base.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OrganizationManagerTest {

  @Test
  void configIsReadFromItsFileWhenPresent(@TempDir Path webapp) throws IOException {
    Settings.setContextPath(webapp.toString() + "/");
    Settings.set(SettingsFile.GLOBAL, "productKey", "dev");
    OrganizationManager manager = OrganizationManager.instance().load();
    UserDetails.Builder outsider = new UserDetails.Builder();
    outsider.setFlags("other", "");
    assertTrue(manager.canLogin(outsider.build()));
    assertTrue(manager.getEmailConfigTemplates().isEmpty());

    Path config = webapp.resolve("WEB-INF/config/organization-config.xml");
    Files.createDirectories(config.getParent());
    Files.writeString(config, "<organization-config><security><login projects=\"acme\"/>"
        + "<token type=\"reset_password\" expiration=\"PT2H\"/></security>"
        + "<email project=\"acme\" domain=\"acme.org\"><dkim selector=\"ps\"/></email></organization-config>");
    manager.load();
    assertFalse(manager.hasError());
    assertFalse(manager.canLogin(outsider.build()));
    UserDetails.Builder member = new UserDetails.Builder();
    member.setFlags("acme-docs", "");
    assertTrue(manager.canLogin(member.build()));
    assertEquals(List.of("acme"), manager.getSecurityConfig().getLoginProjects());
    assertEquals(Duration.ofHours(2), manager.getSecurityConfig().getTokenExpirations().get(SecurityConfig.TokenType.reset_password));
    assertEquals("ps", manager.getEmailConfig("acme").getDKIMSelector());
    Settings.remove(SettingsFile.GLOBAL, "productKey");
  }

}
