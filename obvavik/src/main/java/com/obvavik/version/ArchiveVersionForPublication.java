/*
 * Handles a request to archive one version of a publication. The permission step loads the
 * publication from the publicationid parameter and the group's default host, stores it as a
 * servlet request attribute, and builds a check on the publication's root URI. process reuses that
 * attribute or loads the publication again. It then checks that the versionid link is not
 * archived, has a release or version content role, and is attached to this publication's link. The
 * archiving itself runs in a background thread started through the process manager, and the
 * response reports that thread with status ACCEPTED.
 */
package com.obvavik.version;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.URIErrorID;
import com.obvavik.base.permission.AddVersionCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.comment.CommentErrorID;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Archive a version of a publication.
 *
 * <h3>Accepted parameters</h3>
 * <table>
 *   <thead>
 *    <tr><th>Parameter</th><th>Default</th><th>Description</th></tr>
 *   </thead>
 *   <tbody>
 *     <tr><td><code>versionid</code></td><td></td><td>Required - The version being archived.</td></tr>
 *     <tr><td><code>publicationid</code></td><td></td><td>Required - The publication on which we are archiving.</td></tr>
 *    </tbody>
 *  </table>
 *
 * <h3>Output</h3>
 * <h4>Where there was a issue with one of the parameters or data</h4>
 * [as error response]
 *
 */
@Requires(group=true, database=true, member=true, parameters = {"versionid", "publicationid"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class ArchiveVersionForPublication implements Generator, SingleCheck {

  // Request attribute key under which getPermissionCheck leaves the loaded publication, so process
  // can skip a second database lookup within the same request.
  private static final String PUBLICATION_ATTRIBUTE = "com.obvavik.version.ArchiveVersionForPublication.publication";

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Publication pub = loadPublication(req);
    // An unknown publication gets no permission check here, which leaves the missing publication
    // for process to report as PUBLICATION_NOT_FOUND.
    if (pub == null) return new NoCheck();
    req.getHttpServletRequest().setAttribute(PUBLICATION_ATTRIBUTE, pub);
    // Permission is judged against the publication's root URI, looked up by its id, and the
    // add-version check is wrapped so the member must also pass the view-member check.
    return new ViewMemberCheck(req.getMember(), new AddVersionCheck(req.getGroup(),
        DatabaseQuery.getURIById(req.getDatabase(), Long.valueOf(pub.getRootURIId()))));
  }

  /**
   * @param req The HTTP request object
   * @param res The servlet response
   *
   * @throws DatabaseException Should a database problem a occur
   * @throws IOException Should an I/O problem a occur
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Member member = req.getMember();
    Group group = req.getGroup();
    Database db = req.getDatabase();
    assert group != null && member != null;

    Publication publication = (Publication) req.getHttpServletRequest().getAttribute(PUBLICATION_ATTRIBUTE);
    // The attribute is absent when getPermissionCheck did not store one, for example because no
    // publication matched, so the lookup is repeated here before failing.
    if (publication == null)
      publication = loadPublication(req);
    if (publication == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.PUBLICATION_NOT_FOUND, "Invalid publicationid parameter.");
      return;
    }

    // A missing versionid parameter becomes -1 and is passed straight to the lookup.
    XLink xl = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.versionid, -1L));

    // Check that the version isn't already archived
    if (XLinks.isArchived(xl)) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.COMMENT_ARCHIVED);
      return;
    }

    // Only links whose content role is exactly Documentation-Release or Documentation-Version
    // count as versions, and a null link also ends here with NOT_A_VERSION.
    if (xl == null || !("Documentation-Release".equals(xl.getContentRole()) || "Documentation-Version".equals(xl.getContentRole()))) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_A_VERSION);
      return;
    }

    // Check that the version is for this publication
    Collection<XLinkForAttachedXLink> att = xl.getAttached();
    // A version with no attached links cannot belong to any publication, so it is rejected before
    // the ownership comparison.
    if (att.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.VERSION_ON_DIFFERENT_URI, "The version is not attached to a publication.");
      return;
    }
    // Only the first attached link is compared, so a version attached to several links passes only
    // if the first one returned is this publication's link.
    XLink pubXlink = att.iterator().next().getAttachedXLink();
    if (pubXlink == null || !pubXlink.getId().equals(publication.getXLinkId())) {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.VERSION_ON_DIFFERENT_URI, "The version is not attached to this publication.");
      return;
    }

    // Archiving is handed to a background thread identified by the member's username, the group,
    // the publication and the version id, so the request does not wait for it.
    ArchivePublicationVersionThread thread = new ArchivePublicationVersionThread(member.getUsername(), group, publication, xl.getId());
    ProcessManager.getInstance().start(thread);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("version-archive");

      // The thread is printed straight after it starts, so the output describes its state at that
      // moment rather than the archiving result.
      thread.print(out);

    out.endObject();
    out.flush();
    // ACCEPTED tells the client that the work continues after this response has been sent.
    res.setStatus(GeneratorStatus.ACCEPTED);

  }

  // Looks up the publication by the publicationid parameter within the host of the group's default
  // URI, so the same id on another host is not found and null is returned.
  private @Nullable Publication loadPublication(GeneratorRequest req) throws DatabaseException {
    String publicationid = req.getParameter(StandardParameters.publicationid);
    Group group = req.getGroup();
    assert publicationid != null && group != null;
    Host host = GroupURIRule.getDefaultGroupURI(group).getHost();
    return DatabaseQuery.getPublicationByPublicationIDHost(req.getDatabase(), publicationid, host);
  }
}
