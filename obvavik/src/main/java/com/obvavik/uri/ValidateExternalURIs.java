/*
 * Starts a background schematron validation of external URLs, either those used or commented in
 * the group or every matching URL on the server. getPermissionChecks derives the required rights
 * from the "for" and "shared" parameters. process rejects projects and schema names not ending in
 * ".sch", and configures a ValidateThread with report attributes and, when shared, an output
 * filename. It then adds each matching URL id to the thread. If none match or the query fails, an
 * error is returned without starting the thread; otherwise the thread starts and its details are
 * written as XML with ACCEPTED.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.URIErrorID;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.group.GroupErrorID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Validate external URIs (URLs) in the group or on the server.
 *
 */
@Requires(group = true, member = true, parameters = "schema")
@PublicAPI
public final class ValidateExternalURIs implements Generator, MultipleCheck {

  /**
   * Server-wide validation needs EditAllURLsCheck. Sharing adds group edit rights in both modes,
   * and unshared group validation needs only URI edit rights on the group.
   */
  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) {
    Group group = req.getGroup();
    List<PermissionCheck> checks = new ArrayList<>();
    checks.add(new ViewMemberCheck(req.getMember()));
    boolean shared = req.getParameter(StandardParameters.shared, false);
    if ("server".equals(req.getParameter(StandardParameters.for_))) {
      checks.add(new EditAllURLsCheck());
      // Also need an EditGroupCheck if shared on server
      if (shared)
        checks.add(new EditGroupCheck(group));
    } else {
      if (shared)
        checks.add(new EditGroupCheck(group));
      else
        checks.add(new EditURICheck(group));
    }
    return checks;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    Member member = req.getMember();
    String schematron = req.getParameter(StandardParameters.schema);
    // urltype stays null when the parameter is missing or empty, and is passed that way to both
    // URL queries below.
    String urltype = req.getNonEmptyParameter(StandardParameters.urltype);

    boolean server = "server".equals(req.getParameter(StandardParameters.for_));
    boolean shared = req.getParameter(StandardParameters.shared, false);

    // Can't do anything for projects!
    if (GroupRule.isProject(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.IS_A_PROJECT, group.getName()+" is a project");
      return;
    }

    if (!schematron.endsWith(".sch")) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_SCHEMA, "Schema must end with .sch");
      return;
    }

    // Build the thread
    ValidateThread thread = ValidateThread.newInstance(member.getUsername(), group, schematron);
    thread.setFailuresOnly(req.getParameter(StandardParameters.failuresonly, false));
    // The report always carries a urltype attribute, empty when no type was requested.
    thread.setReportAttribute("urltype", urltype != null ? urltype : "");
    thread.setReportAttribute("member-name", MemberRule.getFullName(member));
    if (server) {
      thread.setReportAttribute("for", "server");
    }
    if (shared) {
      // Stripping the last four characters drops ".sch", which the check above guarantees. For
      // example, urltype "http", schema "links.sch" and server mode give
      // "url_http_links_global.xml", and group mode with no type gives "url_links.xml".
      thread.setOutputFilename(RuleUtils.replaceNonFilenameChars("url"+(urltype != null ? "_"+urltype : "")+"_"+schematron.substring(0, schematron.length() - 4)+(server ? "_global.xml" : ".xml")));
    }

    try {
      // foundOne turns an empty result into a NO_URIS_TO_PROCESS error instead of starting a
      // thread with nothing to validate.
      boolean foundOne = false;
      // Look at whether in group or server
      if (server) {
        Collection<URI> uris = DatabaseQuery.getExternalURIsByType(db, urltype);
        for (URI uri : uris) {
          thread.addURIToValidate(uri.getId());
          foundOne = true;
        }
      } else {
        Collection<Long> uriids = DatabaseQuery.getExternalURIsUsedOrCommentsInGroupByType(db, group.getId(), urltype);
        for (Long uriid : uriids) {
          thread.addURIToValidate(uriid);
          foundOne = true;
        }
      }
      if (!foundOne) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NO_URIS_TO_PROCESS, "No URLs to validate!");
        return;
      }
    } catch (QueryFailedException ex) {
      // A query failure is reported as a server error, and the thread is never started.
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR, "Failed to load URLs: "+ex.getMessage());
      return;
    }
    // Start the thread
    ProcessManager manager = ProcessManager.getInstance();
    // The thread starts only after every id has been added, and its description is then written
    // inside "url-validation".
    manager.start(thread);

    // Return thread info
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("url-validation");
    thread.toXML(xml);
    xml.closeElement();
    res.setStatus(GeneratorStatus.ACCEPTED);
  }
}
