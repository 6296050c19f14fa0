package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.CreateGroupCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupMediator;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.psml.Structure;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the creation of a group (or project) with the following parameters:
 *
 * <ul>
 *   <li><code>shortname</code> the short name of the group or project;</li>
 *   <li><code>project</code> whether to create a project (default: <em>N</em>);</li>
 *   <li><code>projectname</code> the name of the project (required when creating a group);</li>
 *   <li><code>description</code> for the group or project;</li>
 *   <li><code>title</code> of the group or project (optional);</li>
 *   <li><code>addmember</code> indicates whether the current member should be added (default: <em>Y</em>);</li>
 *   <li><code>owner</code> username of the owner (optional);</li>
 *   <li><code>template</code> the UID of the folder that includes default skeletons (optional);</li>
 *   <li><code>detailstype</code> the type of details documents to be generated for the group (optional);</li>
 *   <li><code>relatedurl</code> a URL associated with the group or project (optional);</li>
 *   <li><code>access</code> how the group can be accessed (optional, default <em>member</em>);</li>
 *   <li><code>commenting</code> who can add comments (optional, default <em>public</em>);</li>
 *   <li><code>moderation</code> who moderates the comments (optional, default <em>reviewer</em>);</li>
 *   <li><code>registration</code> how members are added to the group (optional, default <em>normal</em>);</li>
 *   <li><code>defaultrole</code> the default role for newly-added members (optional, default <em>reviewer</em>);</li>
 *   <li><code>defaultnotify</code> the default notification level for members (optional, default <em>immediate</em>);</li>
 *   <li><code>common</code> whether it is a common project (optional, default <em>false</em>);</li>
 *   <li><code>visibility</code> the visibility of the group in the project (optional);</li>
 *   <li><code>property.x</code> defines a new property with name <code>x</code> to be set to the value;</li>
 * </ul>
 */
@Requires(member = true, parameters = { "shortname", "description" })
@Output(types = { OutputType.XML, OutputType.JSON })
public final class CreateGroup implements Generator, SingleCheck {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateGroup.class);

  /**
   * Returns a permission check that varies according to whether a project or group is being
   * created:
   *
   * <ol>
   *   <li>creating a project requires the <i>AdminSystem</i> permission;</li>
   *   <li>creating a group requires knowing the name of the parent project.</li>
   * </ol>
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The project flag defaults to false, so a request without it is treated as a request to
    // create a group.
    boolean project        = req.getParameter(StandardParameters.project, false);
    String  projectname    = req.getParameter(StandardParameters.projectname);
    PermissionCheck check  = null;
    if (project) {
      check = new AdminSystemCheck(req.getHttpServletRequest());
    } else if (projectname != null) {
      // A group's permission is checked against its parent project, which is looked up by the
      // projectname parameter.
      check = new CreateGroupCheck(DatabaseQuery.getGroupByName(req.getDatabase(), projectname));
    } else {
      check = new NoCheck();
    }
    return check;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    String  projectname     = req.getParameter(StandardParameters.projectname);
    String  shortname       = req.getParameter(StandardParameters.shortname);
    String  description     = req.getParameter(StandardParameters.description);
    String  title           = req.getParameter(StandardParameters.title);
    boolean project         = req.getParameter(StandardParameters.project, false);
    boolean addmember       = req.getParameter(StandardParameters.addmember, true);
    boolean createdocuments = req.getParameter(StandardParameters.createdocuments, true);
    String  owner           = req.getParameter(StandardParameters.owner);
    String  visibility      = req.getParameter(StandardParameters.visibility);
    String  template        = req.getParameter(StandardParameters.template);
    String  detailstype     = req.getParameter(StandardParameters.detailstype);
    String  relatedurl      = req.getParameter(StandardParameters.relatedurl);
    String  hosturl         = req.getParameter(StandardParameters.hosturl);
    String  host            = req.getParameter(StandardParameters.host);
    String  message         = req.getParameter(StandardParameters.message);
    String  access          = req.getParameter(StandardParameters.access, "member");
    String  commenting      = req.getParameter(StandardParameters.commenting, "public");
    String  moderation      = req.getParameter(StandardParameters.moderation, "reviewer");
    String  registration    = req.getParameter(StandardParameters.registration, "normal");
    String  defaultrole     = req.getParameter(StandardParameters.defaultrole, "reviewer");
    String  defaultnotify   = req.getParameter(StandardParameters.defaultnotify, "immediate");
    boolean common          = req.getParameter(StandardParameters.common, false);
    boolean editurls        = req.getParameter(StandardParameters.editurls, false);

    // Import the host URL into the host field
    if (host == null && hosturl != null) {
      // An explicit host parameter wins, and hosturl is only parsed when host is absent. Only the
      // host part of the URL is kept; the scheme, port and path are dropped.
      try {
        host = new URL(hosturl).getHost();
      } catch (MalformedURLException e) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_SETTING_PARAMETER, "The hosturl is not a valid URL.");
        return;
      }
    }

    // A group must name its parent project. getPermissionCheck returns NoCheck for this
    // combination, so it is refused here before anything is created.
    if (!project && projectname == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_SETTING_PARAMETER, "The projectname must be specified if creating a group");
      return;
    }

    Database db = req.getDatabase();
    Member mem = req.getMember();
    boolean admin = MemberRule.isAdministrator(db, mem);

    Group group;
    try {
      // When addmember is false, null is passed, so the current member is not made a member of the
      // new group.
      GroupMediator mediator = new GroupMediator(db, projectname, shortname, description, host, addmember? req.getMember() : null);
      mediator.setProject(project);
      mediator.setTitle(title);
      mediator.setOwner(owner);
      mediator.setVisibility(visibility);
      mediator.setTemplate(template);
      mediator.setDetailstype(detailstype);
      mediator.setRelatedurl(relatedurl);
      mediator.setMessage(message);
      mediator.setAccess(access);
      mediator.setCommenting(commenting);
      mediator.setModeration(moderation);
      mediator.setRegistration(registration);
      mediator.setDefaultrole(defaultrole);
      mediator.setDefaultnotify(defaultnotify);
      mediator.setCommon(common);
      mediator.setEditURLs(editurls);

      // New groups don't support the standard format unless set by a property
      mediator.setProperty("supportStandardFormat", "false");

      // Handle property.x
      Set<String> pnames = req.getParameters().keySet();
      for (String pname : pnames) {
        if (!pname.startsWith("property.")) continue;
        // 9 is the length of "property.", so "property.x" gives the name "x". This loop runs after
        // the supportStandardFormat default, so "property.supportStandardFormat" overrides that
        // default.
        String propName = pname.substring(9);
        String propValue = req.getParameter(pname);
        mediator.setProperty(propName, propValue);
      }

      // Any validation failure raises FoundationException and is reported as a bad request. In
      // that case no output or change events are produced.
      group = mediator.create(admin);

    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_SETTING_PARAMETER, ex.getMessage());
      return;
    }

    // This starts empty so that a project, which gets no folder URIs or documents, still ends up
    // with an empty collection to report.
    Collection<URI> uris = new ArrayList<URI>();

    // Main URI
    GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
    // Only groups get folder URIs, and the checked list replaces the empty one.
    if (guri != null && !project) {
      uris = GroupURIRule.checkForFolderURIs(guri, db);
    }

    // Default documents
    if (!project && createdocuments) {
      Collection<URI> created = null;
      try {
        // A failure here is only logged. The group has already been created and is still committed
        // and reported.
        created = GroupRule.createDefaultDocuments(group, req.getMember(), db);
      } catch (FoundationException ex) {
        LOGGER.error("Failed to create default documents: {}", ex);
      }
      if (created != null) {
        for (URI uri : created) {
          String[] fn = URIRule.getFilename(uri);
          // fn[1] is the extension, including the dot. Only XML and PSML documents go through xref
          // mediation and structure creation.
          if (".xml".equals(fn[1]) || ".psml".equals(fn[1])) {
            XRefMediator mediator = new XRefMediator(group, uri, req.getMember(), null, uri.getDateCreated(), db);
            mediator.setCreateEdit(true);
            // All xref errors are collected instead of stopping at the first one.
            mediator.setFailOnFirstError(false);
            mediator.setBuildStructure(true);
            try {
              DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
              mediator.mediateNewDocument(resolver.getContent(db));
            } catch (URIException ex) {
              LOGGER.error("Unable to resolve document", ex);
            } catch (XRefException ex) {
              LOGGER.error("Unable to resolve xrefs", ex);
            }
            // Create in Database
            try {
              // This runs even if resolving the content or mediating the xrefs failed above. It
              // then uses whatever structure the mediator holds.
              Structure.createStructureXLink(mediator.getStructureXML(), uri, group, req.getMember(), uri.getDateCreated(), "Document Create", db);
            } catch (DatabaseException ex) {
              LOGGER.error("Failed to create structure in DB", ex);
            }
          }
        }
        // Output the changes separately
        uris.addAll(created);
      }
    }

    // Everything created so far is committed before the change events are recorded. A new
    // transaction is then started for the database work that follows.
    req.getTransaction().commitAndStart();

    ChangesManager changes = ChangesManager.getInstance();
    // For example, "Create group acme-docs". The same string identifies the batch in every call up
    // to completeBatch.
    String batch = "Create "+(project? "project " : "group ")+group.getName();
    changes.startBatch(db, batch);
    if (project) {
      changes.createProject(db, batch, group);
    } else {
      changes.createGroup(db, batch, group);
    }
    if (uris != null && !uris.isEmpty()) {
      for (URI uri : uris) {
        // Each URI is recorded together with every group that currently holds it.
        changes.createURI(db, batch, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
      }
    }
    // The membership is recorded only when the current member was passed to the mediator as a
    // member.
    if (addmember) {
      // Record the new membership
      changes.createMembership(db, batch, DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), req.getMember().getId()));
      // Clear the cached user details of the member
      UserDetailsManager user_manager = new UserDetailsManager();
      // The member's cached details are dropped so the next lookup sees the new group.
      user_manager.remove(req.getMember().getId());
    }
    changes.completeBatch(db, batch);

    // Output
    UniversalPrinter out = res.getUniversalWriter();
    // The root object name tells the client whether a project or a group was created.
    out.startObject(project? "project-creation" : "group-creation");
    out.writeGroup(group, true, true, false);
    out.endObject();
    out.flush();

  }
}
