package com.obvavik.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Groups, projects, subgroups, group folders, and the files and resources of projects, as the
 * administrator (and an anonymous user) reach them over HTTP.
 */
public final class GroupsIT {

  private static final String MEMBER = "/api/members/" + WebAppServer.ADMIN;

  /** The template folder of the project "gp" */
  private static final String KIT = "/WEB-INF/config/template/gp";

  private static WebAppServer ps;

  private static HttpClient admin;

  @BeforeAll
  public static void start() throws Exception {
    ps = WebAppServer.get();
    admin = ps.admin();
    created(ps.post(admin, MEMBER + "/groups", Map.of("project", "true", "shortname", "gp", "description", "Groups project")));
    created(ps.post(admin, MEMBER + "/groups", Map.of("projectname", "gp", "shortname", "team", "description", "Team")));
    created(ps.post(admin, MEMBER + "/groups", Map.of("projectname", "gp", "shortname", "sub", "description", "Sub")));
  }

  @Test
  public void createGetEditGroup() throws Exception {
    String body = created(ps.post(admin, MEMBER + "/groups.json", Map.of("projectname", "gp", "shortname", "edit",
        "description", "To edit", "title", "Edit me", "property.colour", "blue")));
    assertTrue(body.contains("\"name\":\"gp-edit\"") && body.contains("\"title\":\"Edit me\""), body);
    assertTrue(ok(ps.get(admin, "/api/groups/gp-edit.json")).contains("\"description\":\"To edit\""));
    // PATCH through the method override, as a form
    body = ok(send("PATCH", MEMBER + "/groups/gp-edit?description=Edited&property.colour=red"));
    assertTrue(body.contains("<group-modification>") && body.contains("description=\"Edited\""), body);
    body = ok(ps.get(admin, "/api/groups/gp-edit/properties"));
    assertTrue(body.contains("name=\"colour\" value=\"red\""), body);
    body = ok(ps.get(admin, "/api/groups/gp-edit/properties.json"));
    assertTrue(body.matches("\\{\"group\":\"gp-edit\",\"properties\":\\[\\{\"name\":.*\\]\\}"), body);
    assertTrue(ok(ps.get(admin, "/api/groups/gp-edit/moderator")).contains("<no-moderator/>"));
  }

  @Test
  public void subgroups() throws Exception {
    String body = ok(ps.post(admin, "/api/groups/gp-team/subgroups", Map.of("subgroup", "gp-sub", "role", "reviewer")));
    assertTrue(body.contains("<subgroup-addition>") && body.contains("role=\"reviewer\""), body);
    assertTrue(ok(ps.get(admin, "/api/groups/gp-team/subgroups.json")).contains("\"name\":\"gp-sub\""));
    body = ok(send("PATCH", "/api/groups/gp-team/subgroups/gp-sub?notification=none&listed=true&role=inherit"));
    assertTrue(body.contains("notification=\"none\"") && body.contains("listed=\"true\"") && !body.contains("role="), body);
    // Twice, or a group in itself, or an unknown role
    assertEquals(400, ps.post(admin, "/api/groups/gp-team/subgroups", Map.of("subgroup", "gp-sub")).statusCode());
    assertEquals(400, ps.post(admin, "/api/groups/gp-team/subgroups", Map.of("subgroup", "gp-team")).statusCode());
    ok(send("DELETE", "/api/groups/gp-team/subgroups/gp-sub"));
    assertEquals("<subgroups/>", ok(ps.get(admin, "/api/groups/gp-team/subgroups")).trim());
  }

  @Test
  public void projectListsAndVisibleGroups() throws Exception {
    created(ps.post(admin, MEMBER + "/groups", Map.of("projectname", "gp", "shortname", "open", "description", "Open",
        "visibility", "public", "addmember", "false")));
    assertTrue(ok(ps.get(admin, MEMBER + "/visiblegroups")).contains("name=\"gp-open\""));
    assertTrue(ok(ps.get(admin, MEMBER + "/projects.json")).contains("\"name\":\"gp\""));
    String tree = ok(ps.get(admin, MEMBER + "/projects/tree"));
    assertTrue(tree.matches("(?s).*<project [^>]*name=\"gp\".*<group [^>]*name=\"gp-team\".*"), tree);
    String found = ok(ps.get(admin, MEMBER + "/projects/find?nameprefix=gp-t"));
    assertTrue(found.contains("name=\"gp-team\"") && !found.contains("name=\"gp-sub\""), found);
  }

  @Test
  public void archiveUnarchiveRenameDelete() throws Exception {
    created(ps.post(admin, MEMBER + "/groups", Map.of("projectname", "gp", "shortname", "old", "description", "Old")));
    finish(ps.post(admin, MEMBER + "/groups/gp-old/archive", Map.of()));
    assertTrue(ok(ps.get(admin, "/api/groups/archive-gp-old")).contains("flags=\"amd\""));
    // Archived once only
    assertEquals(400, ps.post(admin, MEMBER + "/groups/archive-gp-old/archive", Map.of()).statusCode());
    finish(ps.post(admin, MEMBER + "/groups/archive-gp-old/unarchive", Map.of()));
    finish(ps.post(admin, MEMBER + "/groups/gp-old/rename", Map.of("name", "gp-new")));
    assertEquals(1, ps.query("SELECT COUNT(*) FROM DGROUP WHERE GROUPNAME = 'gp-new'"));
    assertTrue(ok(send("DELETE", "/api/groups/gp-new")).contains("<group-delete>"));
    assertEquals(0, ps.query("SELECT COUNT(*) FROM DGROUP WHERE GROUPNAME LIKE 'gp-new%'"));
    // A project with groups stays
    assertEquals(400, send("DELETE", "/api/groups/gp").statusCode());
  }

  @Test
  public void convertToPSMLAndApplySharing() throws Exception {
    assertTrue(finish(ps.post(admin, MEMBER + "/groups/gp-team/convert-to-psml", Map.of("validateonly", "true")))
        .contains("Found 0 documents to convert"));
    assertTrue(finish(ps.post(admin, MEMBER + "/groups/gp-team/apply-sharing", Map.of()))
        .contains("Successfully applied sharing options"));
  }

  @Test
  public void groupFolders() throws Exception {
    finish(ps.post(admin, MEMBER + "/groups/gp-team/groupfolders", Map.of("path", "/ps/gp/team/shared", "groups", "gp-sub")));
    String created = ok(ps.get(admin, MEMBER + "/groups/gp-team/groupfolder?path=/ps/gp/team/shared/"));
    assertTrue(created.contains("path=\"/ps/gp/team/shared/*\"") && created.contains("shared=\"true\"") && created.contains("name=\"gp-sub\""), created);
    String id = find("<groupfolder id=\"(\\d+)\"", created);
    // Shared with gp-sub: listed (with the sharing the member sees) and found there
    String list = ok(ps.get(admin, MEMBER + "/groups/gp-sub/groupfolders?owned=false"));
    assertTrue(list.matches("(?s).*path=\"/ps/gp/team/shared/\\*\"[^>]*><sharing .*"), list);
    assertTrue(ok(ps.get(admin, MEMBER + "/groups/gp-sub/groupfolder?id=" + id)).contains("/ps/gp/team/shared/*"));
    String body = ok(send("PATCH", MEMBER + "/groups/gp-team/groupfolders/" + id + "?editgroups=gp-sub"));
    assertTrue(body.contains("<groupfolder-modification>"), body);
    finish(send("DELETE", MEMBER + "/groups/gp-team/groupfolders/" + id + "?groups=gp-sub"));
    assertTrue(!ok(ps.get(admin, "/api/groups/gp-sub/groupfolders?owned=false")).contains("/ps/gp/team/shared/*"));
    // Not in the group, outside the group's folder
    assertEquals(404, ps.get(admin, MEMBER + "/groups/gp-sub/groupfolder?path=/ps/gp/team/").statusCode());
    assertEquals(400, ps.post(admin, MEMBER + "/groups/gp-team/groupfolders", Map.of("path", "/ps/gp/sub/x", "groups", "gp-sub")).statusCode());
    // Deprecated forms: by full URL, by id, the editable flag
    body = ok(ps.post(admin, "/api/groups/gp-team/groupfolders", Map.of("url", ps.url("/gp/team/old/"))));
    id = find("<groupfolder id=\"(\\d+)\"", body);
    assertTrue(ok(ps.get(admin, "/api/groups/gp-team/groupfolder?id=" + id)).contains("/ps/gp/team/old/*"));
    ok(send("PATCH", "/api/groups/gp-team/groupfolders/" + id + "?editable=true"));
    assertEquals(1, ps.query("SELECT EDITURIS FROM DGROUPURI_FOR_DGROUP WHERE GROUPURIID = " + id));
  }

  @Test
  public void editGroupURIsServlet() throws Exception {
    String form = ok(ps.get(admin, "/servlet/com.obvavik.EditGroupURIs?group=gp-sub"));
    assertTrue(form.contains("value=\"/ps/gp/sub/*\""), form);
    String saved = ok(ps.post(admin, "/servlet/com.obvavik.EditGroupURIs", Map.of("group", "gp-sub",
        "schemeNew", "http", "hostNew", "localhost", "portNew", "8181", "pathNew", "/ps/gp/sub/extra/*")));
    assertTrue(saved.contains("Changes saved") && saved.contains("value=\"/ps/gp/sub/extra/*\""), saved);
  }

  @Test
  public void projectFiles() throws Exception {
    String file = KIT + "/psml/config/test.xml";
    assertEquals(201, send("PUT", "/api/groups/gp/projectfile?location=" + file, "<a>hello</a>").statusCode());
    assertTrue(ok(ps.get(admin, "/api/groups/gp/projectfile?location=" + file)).contains("&lt;a&gt;hello&lt;/a&gt;"));
    assertTrue(ok(send("PUT", "/api/groups/gp/projectfile?overwrite=true&location=" + file, "<a>again</a>")).contains("test.xml"));
    assertTrue(ok(ps.get(admin, "/api/groups/gp/projectfile/history?location=" + file)).contains("<history>"));
    assertTrue(ok(ps.get(admin, "/api/groups/gp/projectfiles")).contains("path=\"" + file + "\""));
    assertEquals(201, ps.post(admin, "/api/groups/gp/projectfile", Map.of("location", KIT + "/psml/config/new.xml")).statusCode());
    assertTrue(ok(ps.post(admin, "/api/groups/gp/projectfile/move", Map.of("location", KIT + "/psml/config/new.xml",
        "to", KIT + "/psml/config/moved.xml"))).contains("status=\"moved\""));
    assertTrue(ok(send("DELETE", "/api/groups/gp/projectfile?location=" + KIT + "/psml/config/moved.xml")).contains("status=\"deleted\""));
    // Moved into a folder that has a file of that name: refused without overwrite, the file stays
    send("PUT", "/api/groups/gp/projectfile?location=" + KIT + "/psml/config/sub/same.xml", "<a>kept</a>");
    send("PUT", "/api/groups/gp/projectfile?location=" + KIT + "/psml/config/same.xml", "<a>other</a>");
    assertEquals(400, ps.post(admin, "/api/groups/gp/projectfile/move", Map.of("location", KIT + "/psml/config/same.xml",
        "to", KIT + "/psml/config/sub")).statusCode());
    assertTrue(ok(ps.get(admin, "/api/groups/gp/projectfile?location=" + KIT + "/psml/config/sub/same.xml")).contains("kept"));
    // There already, outside the project, invalid
    assertEquals(400, send("PUT", "/api/groups/gp/projectfile?location=" + file, "<a/>").statusCode());
    assertEquals(403, send("PUT", "/api/groups/gp/projectfile?location=/WEB-INF/config/global.xml", "<a/>").statusCode());
    assertEquals(400, send("PUT", "/api/groups/gp/projectfile?location=" + KIT + "/psml/config/document-config.xml", "<wrong/>").statusCode());
    // The default template
    assertTrue(ok(ps.get(admin, "/api/defaultfiles")).contains("/WEB-INF/template/default/Service/services.xml"));
    assertTrue(ok(ps.get(admin, "/api/defaultfile?location=/WEB-INF/template/default/psml/default/document-template.psml")).contains("&lt;document"));
  }

  @Test
  public void memberDetails() throws Exception {
    send("PUT", "/api/groups/gp/projectfile?location=" + KIT + "/Member/basic.xml",
        "<details><field index=\"1\" name=\"company\" title=\"Company\"/></details>");
    assertTrue(ok(ps.get(admin, "/api/groups/gp-team/memberdetails")).contains("name=\"basic\""));
    assertTrue(ok(ps.get(admin, MEMBER + "/memberdetails?group=gp-sub")).contains("<details/>"));
    ok(send("PATCH", MEMBER + "/groups/gp-team?detailstype=basic"));
    String details = ok(ps.get(admin, MEMBER + "/memberdetails?group=gp-team"));
    assertTrue(details.contains("name=\"company\"") && details.contains("title=\"Company\""), details);
    details = ok(ps.get(admin, MEMBER + "/memberdetails.json?group=gp-team"));
    assertTrue(details.startsWith("{\"fields\":[{\"position\":1,"), details);
  }

  @Test
  public void exportImportValidateConvertBundles() throws Exception {
    send("PUT", "/api/groups/gp/projectfile?location=" + KIT + "/psml/report/document-config.xml", "<document-config/>");
    String export = created(ps.get(admin, MEMBER + "/groups/gp/projectfiles/export"));
    String pack = KIT + "/.export/" + find("file=\"([^\"]+)\"", export);
    String check = ok(ps.post(admin, "/api/groups/gp/projectfiles/import", Map.of("pack", pack, "check-only", "true")));
    assertTrue(check.contains("check=\"true\"") && check.contains("name=\"document-config.xml\""), check);
    assertTrue(ok(ps.post(admin, "/api/groups/gp/projectfiles/import", Map.of("pack", pack))).contains("<import"));
    assertTrue(ok(ps.get(admin, "/api/groups/gp/configs/validate")).contains("document-config.xml"));
    // A standard editor config becomes a PSML one
    send("PUT", "/api/groups/gp/projectfile?location=" + KIT + "/format-standard/Document/noteEditorConfig.json",
        "{\"fields\":\"PSLabelValuesConfig\"}");
    ok(send("PATCH", MEMBER + "/groups/gp?property.supportStandardFormat=true"));
    assertTrue(ok(ps.get(admin, "/api/projects/nonpsml")).contains("format-standard/Document/noteEditorConfig.json"));
    assertTrue(ok(ps.post(admin, "/api/groups/gp/configs/convert", Map.of())).contains("<document type=\"note\"/>"));
    assertTrue(ok(ps.get(admin, "/api/groups/gp/projectfile?location=" + KIT + "/psml/note/editor-config.json"))
        .contains("PSMLPropertiesConfig"));
    assertTrue(ok(ps.get(admin, "/api/groups/gp/bundles?type=psml-document")).contains("<bundle name=\"report\""));
    assertTrue(ok(ps.get(admin, "/api/groups/gp/bundles/report?type=psml-document")).contains("role=\"Document Config\""));
    // By the location of one of its files, a document bundle
    assertTrue(ok(ps.get(admin, "/api/groups/gp/bundles/memo?location=" + KIT + "/document/memo/editor-config.xml")).contains("type=\"document\""));
    assertTrue(finish(ps.post(admin, MEMBER + "/groups/gp-team/metadata", Map.of("extension", "psml"))).contains("<thread"));
  }

  @Test
  public void resourceServlets() throws Exception {
    send("PUT", "/api/groups/gp/projectfile?location=" + KIT + "/psml/config/res.xml", "<r/>");
    HttpResponse<String> res = ps.get(admin, "/servlet/com.obvavik.developer.ResourceServlet?group=gp&location=" + KIT + "/psml/config/res.xml");
    assertEquals("<r/>", ok(res));
    String upload = "/servlet/com.obvavik.developer.UploadResourceServlet";
    String put = ok(send("PUT", upload + "?group=gp", "body{}", "X-File-Name", "site.css"));
    assertTrue(put.contains("status=\"uploaded\"") && put.contains(".dropbox/site.css"), put);
    String post = ok(send("POST", upload + "?location=/woconfig/gp/psml/", "p{}", "X-File-Name", "doc.css"));
    assertTrue(post.contains("<file>doc.css</file>"), post);
    // Once only, and for administrators only
    assertEquals(409, send("PUT", upload + "?group=gp", "body{}", "X-File-Name", "site.css").statusCode());
    HttpResponse<String> anonymous = ps.client().send(HttpRequest.newBuilder(URI.create(ps.url(upload + "?group=gp")))
        .header("X-File-Name", "x.css").PUT(HttpRequest.BodyPublishers.ofString("x")).build(), HttpResponse.BodyHandlers.ofString());
    assertTrue(anonymous.statusCode() == 401 || anonymous.statusCode() == 403, anonymous.body());
  }

  @Test
  public void query() throws Exception {
    assertTrue(ok(ps.get(admin, "/servlet/com.obvavik.Query")).contains("name=\"sql\""));
    assertTrue(ok(ps.post(admin, "/servlet/com.obvavik.Query", Map.of("sql", "SELECT GROUPNAME FROM DGROUP"))).contains("gp-team"));
    assertTrue(ps.post(ps.client(), "/servlet/com.obvavik.Query", Map.of("sql", "SELECT GROUPNAME FROM DGROUP")).statusCode() >= 400);
  }

  @Test
  public void refused() throws Exception {
    // Missing or bad settings
    assertEquals(400, ps.post(admin, MEMBER + "/groups", Map.of("shortname", "x")).statusCode());
    assertEquals(400, ps.post(admin, MEMBER + "/groups", Map.of("shortname", "x", "description", "No project")).statusCode());
    assertEquals(400, ps.post(admin, MEMBER + "/groups", Map.of("projectname", "gp", "shortname", "team", "description", "Twice")).statusCode());
    assertEquals(400, ps.post(admin, MEMBER + "/groups/gp-team/rename", Map.of()).statusCode());
    assertEquals(400, ps.post(admin, "/api/groups/gp-team/subgroups", Map.of("subgroup", "nosuchgroup")).statusCode());
    // Not signed in
    HttpResponse<String> anonymous = ps.post(ps.client(), MEMBER + "/groups", Map.of("project", "true", "shortname", "x", "description", "X"));
    assertEquals(401, anonymous.statusCode());
    assertEquals(401, ps.get(ps.client(), "/api/groups/gp/projectfiles").statusCode());
  }

  /**
   * @return the body of a response 200 (or 202)
   */
  private static String ok(HttpResponse<String> res) {
    assertTrue(res.statusCode() == 200 || res.statusCode() == 202, res.statusCode() + " " + res.body());
    return res.body();
  }

  private static String created(HttpResponse<String> res) {
    assertTrue(res.statusCode() == 200 || res.statusCode() == 201, res.statusCode() + " " + res.body());
    return res.body();
  }

  /**
   * Waits for the thread started by the response to finish.
   *
   * @return the last state of the thread
   */
  private static String finish(HttpResponse<String> res) throws Exception {
    assertEquals(202, res.statusCode(), res.body());
    String id = find("<thread id=\"([^\"]+)\"", res.body());
    String thread = "";
    for (int i = 0; i < 100 && !thread.contains("finished=\"true\""); i++) {
      Thread.sleep(100);
      thread = ps.get(admin, "/api/threads/" + id).body();
    }
    assertTrue(thread.contains("status=\"completed\""), thread);
    return thread;
  }

  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), regex + " not in " + text);
    return m.group(1);
  }

  /**
   * @param method  PUT, DELETE, PATCH (through the method override) or POST
   * @param content the body (none if null)
   * @param headers pairs of header names and values
   */
  private static HttpResponse<String> send(String method, String path, String content, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(ps.url(path)));
    HttpRequest.BodyPublisher body = content != null ? HttpRequest.BodyPublishers.ofString(content) : HttpRequest.BodyPublishers.noBody();
    if ("PATCH".equals(method)) request.header("X-HTTP-Method-Override", "PATCH").POST(body);
    else request.method(method, body);
    request.header("Content-Type", content != null && content.startsWith("<") ? "application/xml" : "text/plain");
    for (int i = 0; i + 1 < headers.length; i += 2) request.header(headers[i], headers[i + 1]);
    return admin.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static HttpResponse<String> send(String method, String path) throws Exception {
    return send(method, path, null);
  }

}
