/*
 * Builds the publishing configuration for a group as an XML string, for one URI, for every
 * document type, or for the group alone. The uri parameter picks the scope: "none" means all URIs,
 * an absent value means the request's own URI, and any other value is looked up by id.
 * getPermissionCheck and process read this parameter the same way, so the permission checked
 * matches the scope served. process finds the template folder and the member's role, then collects
 * raw configuration strings through the two private loaders before writing them all inside one
 * publish-config element.
 */
package com.obvavik.publish;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.psml.DocumentConfigHandler;
import com.obvavik.psml.PSML;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

@Requires(group=true)
public final class GetPublishConfig implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    boolean allUris = "none".equals(req.getParameter(StandardParameters.uri));
    long uriid = req.getParameter(StandardParameters.uri, -1L);
    URI uri = null;
    if (uriid == -1L && !allUris) uri = req.getURI();
    else if (!allUris) uri = DatabaseQuery.getURIById(req.getDatabase(), uriid);
    Group group = req.getGroup();
    Member member = req.getMember();
    if (group == null) return new ForbiddenCheck();
    // A member in the request wraps the URI or group check in a member check; with neither URI nor
    // member, viewing the group is enough.
    if (uri != null && member != null) return new ViewMemberCheck(member, new ViewURICheck(uri));
    else if (uri != null) return new ViewURICheck(uri);
    else if (member != null) return new  ViewMemberCheck(member, new ViewGroupCheck(group));
    else return new ViewGroupCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    boolean allUris = "none".equals(req.getParameter(StandardParameters.uri));
    long uriid = req.getParameter(StandardParameters.uri, -1L);
    URI uri = null;
    if (uriid < 0 && !allUris) uri = req.getURI();
    else if (!allUris) uri = DatabaseQuery.getURIById(db, uriid);
    String actiontypes = req.getParameter(StandardParameters.type);
    Group group = req.getGroup();
    // The template folder falls back from the group's owner directory to the customFolder
    // constant, then to "default".
    String template = group.getOwnerDirectory();
    if (template == null) template = TemplateConstants.get("customFolder");
    if (template == null) template = "default";

    boolean manager_in_project = false;

    Role role = null;
    if (req.getMember() != null) {
      UserDetailsManager user_manager = new UserDetailsManager();
      UserDetails userdetails = user_manager.get(db, req.getMember().getId());
      // Roles are tested from most to least privileged and the first match wins, so a member who
      // is both approver and manager gets APPROVER; a request with no member gets REVIEWER.
      if (MemberRule.isApproverForGroup(userdetails, group.getName()))       role = Role.APPROVER;
      else if (MemberRule.isManagerForGroup(userdetails, group.getName()))   role = Role.MANAGER;
      else if (MemberRule.isContributorForGroup(userdetails, group.getName())) role = Role.CONTRIBUTOR;
      else role = Role.REVIEWER;

      manager_in_project = MemberRule.isManagerForProject(userdetails.flags(), template);

    } else {
      role = Role.REVIEWER;
    }

    // The list of config files to list
    List<String> configFiles = new ArrayList<>();

    // A URI gets document plus group configuration, "none" gets one configuration per document
    // type plus a group one, and otherwise only the configuration for source type "group" is
    // loaded.
    try {
      if (uri != null) {
        loadURIConfig(configFiles, template, actiontypes, uri, role);

      } else if (allUris) {
        //List all possible configurations available: one for each document type, and one for the group/folder
        loadAllURIsConfig(configFiles, template, actiontypes, role);

      } else {
        configFiles.add(PSML.findGroupPublishConfig(template, actiontypes, "group", null, null, role, null));
      }

    } catch (FoundationException ex) {
      // The error is set before anything is written, so a failed lookup never produces a partial
      // publish-config element.
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
      return;
    }

    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("publish-config");
    xml.attribute("manager-in-project", Boolean.toString(manager_in_project));

    // Each configuration string is written unescaped as XML, so it must already be well-formed
    // markup.
    for (String config : configFiles) {
      // TODO: should we be writing these as a literal?
      xml.writeXML(config);
    }

    xml.closeElement();
  }

  /**
   * Only PSML URIs load a document configuration; if that text contains a publishing element with
   * override="true", the group configuration is skipped, and in every other case it is appended
   * after it.
   */
  private void loadURIConfig(List<String> configs, String template, String types, URI uri, Role role) throws FoundationException {
    String doctype = URIRule.getStyleConfig(uri);
    boolean checkGroupPSMLActions = true;

    // load doc handler to know if we should apply the same actions to all sibling group objects
    DocumentConfigHandler handler = new DocumentConfigHandler(null, doctype);

    // Load document config
    if (URIRule.isPSML(uri)) {
      // A missing doctype or the literal string "null" falls back to the "default" document type.
      String cfg = PSML.findDocumentPublishConfig(template, (doctype == null || "null".equals(doctype))? "default" : doctype, types, true, role, handler);
      if (!Strings.isEmpty(cfg)) {
        configs.add(cfg);
        checkGroupPSMLActions = cfg.indexOf("<publishing override=\"true\"") == -1;
      }
    }

    if (checkGroupPSMLActions) {
      // Load group config for the document source type and extension
      String sourcetype = "folder".equals(uri.getType()) ? "folder" : "document";
      String[] fn = URIRule.getFilename(uri);
      // The extension drops its first character, so ".xml" becomes "xml"; an empty or
      // one-character value gives null.
      String ext = !Strings.isEmpty(fn[1]) && fn[1].length() >= 2? fn[1].substring(1) : null;
      configs.add(PSML.findGroupPublishConfig(template, types, sourcetype, ext, doctype, role, handler.overrideTargets()));
    }
  }

  /**
   * Adds one document configuration per PSML type found in the template, then a single group
   * configuration covering both documents and folders.
   */
  private void loadAllURIsConfig(List<String> configs, String template, String types, Role role) throws FoundationException {
    for (String type : PSMLFiles.listAvailableTypes(template, "psml")) {
      // load doc handler to know if we should apply the same actions to all sibling group objects
      DocumentConfigHandler handler = new DocumentConfigHandler(null, type);

      // Get publish config for each document type
      configs.add(PSML.findDocumentPublishConfig(template, type, types, false, role, handler));
    }

    configs.add(PSML.findGroupPublishConfig(template, types, "document,folder", null, null, role, null));
  }


}
