/*
 * Starts a background job that creates a version for a whole publication. getPermissionCheck loads
 * the publication by publicationid on the host of the group's default group URI. It stores the
 * publication as a servlet request attribute and checks that the member may add versions to its
 * root URI. When no publication is found it grants access so that process can report the bad id.
 * process reuses the stored publication and reloads it only if the attribute is absent. It then
 * validates notify, starts a CreatePublicationVersionThread and replies 202 with the thread's
 * state.
 */
package com.obvavik.version;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddVersionCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.thread.CreatePublicationVersionThread;

import java.io.IOException;
import java.util.Date;

@Requires(group = true, database = true, member = true, parameters = {"name", "publicationid"})
public final class CreateVersionForPublication implements Generator, SingleCheck {

  // This is the request attribute key under which getPermissionCheck hands the loaded publication
  // to process, so the same request needs no second lookup.
  private static final String PUBLICATION_ATTRIBUTE = "com.obvavik.version.CreateVersionForPublication.publication";

  /**
   * Check the user has sufficient privileges to add version
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Publication pub = loadPublication(req);
    // NoCheck lets the request reach process, which repeats the lookup and returns a 400 for the
    // invalid publicationid.
    if (pub == null) return new NoCheck(); // Publication not found, give access to create a proper error

    // Set the publication for later
    req.getHttpServletRequest().setAttribute(PUBLICATION_ATTRIBUTE, pub);

    // We provide the appropriate check for the root URI of the publication
    return new ViewMemberCheck(req.getMember(), new AddVersionCheck(req.getGroup(), DatabaseQuery.getURIById(req.getDatabase(), pub.getRootURIId())));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // get environment
    Member member = req.getMember();
    Group group = req.getGroup();
    Database db = req.getDatabase();

    // get parameters
    String title = req.getParameter(StandardParameters.name);
    String content = req.getParameter(StandardParameters.description, null);
    String labels = req.getParameter(StandardParameters.labels, null);
    // Notify defaults to silent when the parameter is absent.
    String notify_param = req.getParameter(StandardParameters.notify, "silent");

    // check notification parameter
    final Notify notify = Notify.fromString(notify_param);
    // Notify is checked before the publication, so a bad notify value is reported even when
    // publicationid is also bad.
    if (notify == Notify.UNKNOWN || notify == Notify.MINIMAL) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid notify parameter.");
      return;
    }

    // Load the publication
    Publication publication = (Publication) req.getHttpServletRequest().getAttribute(PUBLICATION_ATTRIBUTE);
    // The publication is reloaded only when getPermissionCheck did not leave it in the request
    // attribute.
    if (publication == null) publication = loadPublication(req);
    if (publication == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid publicationid parameter.");
      return;
    }

    // Identifying that the user is a reviewer or not
    UserDetails userdetails = SecurityUtils.getUserDetails(db, false, req.getMember().getId());
    // Non-contributors for the group are treated as reviewers, and the flag is passed on to the
    // thread.
    boolean isReviewer = !MemberRule.isContributorForGroup(userdetails, req.getGroup().getName());

    // --------------------------------------------------------------------------------

    // Creating Version for a publication
    CreatePublicationVersionThread.Version version = new CreatePublicationVersionThread.Version(title, member, new Date(), isReviewer, group, content, labels == null ? null : Strings.split(labels, ','), notify);
    CreatePublicationVersionThread thread = new CreatePublicationVersionThread(member.getUsername(), group, publication, version);
    // The job runs asynchronously, so the response describes the started thread, hence ACCEPTED
    // rather than a created version.
    ProcessManager.getInstance().start(thread);

    // Output goes through the response's UniversalPrinter with startObject and endObject, rather
    // than through an XML writer as in CreateVersion.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("version-creation");
    thread.print(out);
    out.endObject();

    res.setStatus(GeneratorStatus.ACCEPTED);

  }

  private Publication loadPublication(GeneratorRequest req) throws DatabaseException {
    String publicationid = req.getParameter(StandardParameters.publicationid);
    // Publication ids are resolved on the host of the group's default group URI, since this
    // generator does not require a request URI.
    Host host = GroupURIRule.getDefaultGroupURI(req.getGroup()).getHost();
    return DatabaseQuery.getPublicationByPublicationIDHost(req.getDatabase(), publicationid, host);
  }

}
