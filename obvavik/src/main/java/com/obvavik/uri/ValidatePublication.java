/*
 * Starts a background schematron validation of the documents in one publication of a group.
 * getPermissionChecks always requires member view and URI edit rights on the group, plus group
 * edit rights when results are shared. process rejects projects and schemas not ending in ".sch",
 * and looks up the publication by its ID within the group. It adds to a ValidateThread only the
 * publication's URIs that belong to the group, naming an output file when shared. It errors when
 * no URI qualifies; otherwise it starts the thread and answers with XML and ACCEPTED.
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
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.group.GroupErrorID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Validate a publication.
 *
 */
@Requires(group = true, member = true, parameters = { "schema", "publicationid" })
@PublicAPI
public final class ValidatePublication implements Generator, MultipleCheck {

  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) {
    Group group = req.getGroup();
    List<PermissionCheck> checks = new ArrayList<>();
    checks.add(new ViewMemberCheck(req.getMember()));
    // Needs some edit access on the group
    checks.add(new EditURICheck(group));
    // Shared results need group edit rights in addition to the URI edit check above.
    if (req.getParameter(StandardParameters.shared, false)) {
      checks.add(new EditGroupCheck(group));
    }
    return checks;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Database db = req.getDatabase();
    Member member = req.getMember();
    Group group = req.getGroup();
    assert group != null && member != null;

    // Can't do anything for projects!
    if (GroupRule.isProject(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.IS_A_PROJECT, group.getName()+" is a project");
      return;
    }

    String schematron = req.getParameter(StandardParameters.schema);
    assert schematron != null;
    boolean shared = req.getParameter(StandardParameters.shared, false);

    // Check schematron
    if (!schematron.endsWith(".sch")) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_SCHEMA, "Schema must end with .sch");
      return;
    }

    // Find the publication
    String pubid = req.getParameter(StandardParameters.publicationid);
    assert pubid != null;
    // The lookup is scoped to this group, so an ID from another group yields null and a NOT_FOUND
    // reply.
    Publication pub = Publications.getPublicationByPublicationIDGroup(db, pubid, group);
    if (pub == null) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.PUBLICATION_NOT_FOUND, "Publication not found with ID: "+pubid);
      return;
    }
    // The publication's XLink is what getURIsForPublication needs to list the member documents
    // below.
    XLink pubXlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());

    // Build the thread
    ValidateThread thread = ValidateThread.newInstance(member.getUsername(), group, schematron);
    thread.setFailuresOnly(req.getParameter(StandardParameters.failuresonly, false));
    thread.setReportAttribute("publicationid", pubid);
    thread.setReportAttribute("publication-title",  pub.getTitle());
    thread.setReportAttribute("member-name", MemberRule.getFullName(member));
    if (shared) {
      // The substring removes ".sch". For example, publication ID "p1" with schema "rules.sch"
      // gives "publication_p1_rules.xml" before replaceNonFilenameChars is applied.
      thread.setOutputFilename(RuleUtils.replaceNonFilenameChars("publication_"+pubid+"_"+schematron.substring(0, schematron.length()-4)+".xml"));
    }

    try {
      // Check each uri
      Collection<URI> uris = DatabaseQuery.getURIsForPublication(db, pubXlink);
      boolean foundOne = false;
      for (URI uri : uris) {
        // Only in the group?
        if (URIRule.belongsToGroup(db, uri.getId(), group.getName())) {
          thread.addURIToValidate(uri.getId());
          foundOne = true;
        }
      }
      // When no URI passed the group filter, the request fails and no thread is started.
      if (!foundOne) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NO_URIS_TO_PROCESS, "No documents to validate!");
        return;
      }
    } catch (QueryFailedException ex) {
      // A query failure is reported as a server error, and the thread is never started.
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR, "Failed to load documents in publication: "+ex.getMessage());
      return;
    }

    // Start the thread
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    // Return thread info
    XMLWriter xml = res.getXMLWriter();
    // The response wraps the thread's own XML description in "publication-validation", so the
    // caller can follow the running process.
    xml.openElement("publication-validation");
    thread.toXML(xml);
    xml.closeElement();
    res.setStatus(GeneratorStatus.ACCEPTED);
  }
}
