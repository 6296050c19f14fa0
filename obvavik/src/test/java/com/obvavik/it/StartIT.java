package com.obvavik.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The program starts: set up through the setup page, the administrator signs in, reads his own
 * details and creates a project and a group in it.
 */
public final class StartIT {

  @Test
  public void setupSignInAndFirstProject() throws Exception {
    WebAppServer ps = WebAppServer.get();

    // The setup page has created the tables and the administrator
    assertTrue(ps.query("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE()") > 20);
    assertEquals(1, ps.query("SELECT COUNT(*) FROM MEMBER WHERE USERNAME = '" + WebAppServer.ADMIN + "'"));
    // Once set up, the form is for administrators only
    assertFalse(ps.get(ps.client(), "/api/setup").body().contains("name=\"AdminUsername\""));

    HttpClient admin = ps.admin();
    HttpResponse<String> form = ps.get(admin, "/api/setup");
    assertEquals(200, form.statusCode());
    assertTrue(form.body().contains("name=\"AdminUsername\""), form.body());

    // The version of the build
    assertEquals("{\"major\":5,\"build\":96,\"string\":\"5.96\"}", ps.get(admin, "/api/version.json").body());

    // Own details, as XML and as JSON
    HttpResponse<String> xml = ps.get(admin, "/api/self");
    assertEquals(200, xml.statusCode(), xml.body());
    assertTrue(xml.headers().firstValue("Content-Type").orElse("").startsWith("application/xml"));
    assertTrue(xml.body().contains("<member") && xml.body().contains("\"" + WebAppServer.ADMIN + "\""), xml.body());
    HttpResponse<String> json = ps.get(admin, "/api/self.json");
    assertEquals(200, json.statusCode(), json.body());
    assertTrue(json.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
    assertTrue(json.body().trim().startsWith("{") && json.body().contains("\"" + WebAppServer.ADMIN + "\""), json.body());

    // A project and a group in it, listed back
    String groups = "/api/members/" + WebAppServer.ADMIN + "/groups";
    HttpResponse<String> project = ps.post(admin, groups,
        Map.of("project", "true", "shortname", "itproj", "description", "Integration test project"));
    assertEquals(200, project.statusCode(), project.body());
    HttpResponse<String> group = ps.post(admin, groups,
        Map.of("projectname", "itproj", "shortname", "team", "description", "Integration test group"));
    assertEquals(200, group.statusCode(), group.body());
    HttpResponse<String> projects = ps.get(admin, "/api/members/" + WebAppServer.ADMIN + "/projects");
    assertTrue(projects.body().contains("\"itproj\""), projects.body());
    HttpResponse<String> memberships = ps.get(admin, "/api/members/" + WebAppServer.ADMIN + "/memberships");
    assertTrue(memberships.body().contains("\"itproj-team\""), memberships.body());
  }

}
