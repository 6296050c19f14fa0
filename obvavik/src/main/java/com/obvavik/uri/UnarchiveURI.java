/*
 * Moves a URI from the group's archive folder back to the location it had before archiving.
 * getPermissionCheck refuses external URIs and otherwise requires the member view check wrapped
 * around an archive check on the URI and group. process confirms the URI is inside the archive
 * path and recovers its earlier path through getPreviousPath, which reads "path" properties from
 * the URI's XLink and its replies. It then confirms the destination folder exists and is editable,
 * and configures a MoveURIThread. Folders are moved in the background with an ACCEPTED reply
 * describing the thread, while documents are moved inside the request's transaction and the moved
 * URI is written back.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.URIErrorID;
import com.obvavik.base.permission.ArchiveURICheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Move a URI back to its previous location from within the archive folder.
 *
 */
@Output(types = { OutputType.XML, OutputType.JSON })
@Requires(group = true, member = true, uri = true)
@PublicAPI
public final class UnarchiveURI implements Generator, SingleCheck {

  @Override
  @ContentPermission(ArchiveURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    URI uri = req.getURI();
    // An external URI has no archive folder to come out of, so it is refused outright rather than
    // checked for archive rights.
    if (URIs.isExternal(uri)) return new ForbiddenCheck();
    else return new ViewMemberCheck(req.getMember(), new ArchiveURICheck(uri, req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    URI uri = req.getURI();
    Group grp = req.getGroup();
    Member member = req.getMember();
    Database db = req.getDatabase();
    // Check we have a URI, a group and a member (should be guaranteed by annotation but just in case)
    assert uri != null && grp != null && member != null;

    boolean resolve = req.getParameter(StandardParameters.resolve, false);

    // Dashes in the group name become path levels: with site prefix "/ps", group "acme-docs" gives
    // "/ps/acme/docs/archive".
    String archivePath = GlobalSettings.getSitePrefix() + "/" + grp.getName().replace('-', '/') + "/archive";

    boolean isFolder = URIRule.isFolder(uri);
    // The appended slash demands the URI sit strictly inside the archive. "/ps/acme/docs/archive"
    // itself fails the test, and so does a sibling such as "/ps/acme/docs/archive2/a.xml".
    if (!uri.getPath().startsWith(archivePath + "/")) {
      // Not inside the archive folder
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NOT_ARCHIVED);
      return;
    } else {
      // A null result means no recorded path outside the archive was found, so there is nowhere to
      // send the URI.
      String previousPath = this.getPreviousPath(db, uri, archivePath);
      if (previousPath == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.PREVIOUS_LOCATION_UNKNOWN,
            "The previous location is unknown. Drag the " + (isFolder ? "folder" : "document") + " out of the archive folder instead.");
        return;
      }
      // View URI for folder to move the URI to
      URI folder = null;
      // The destination folder is the previous path up to its last slash, so
      // "/ps/acme/docs/report.xml" gives "/ps/acme/docs". A path with no slash leaves folder null
      // and ends in FOLDER_MISSING. The lookup reuses the archived URI's scheme, host and port.
      int i = previousPath.lastIndexOf('/');
      if (i != -1) {
        folder = DatabaseQuery.getURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), previousPath.substring(0, i));
      }
      if (folder == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.FOLDER_MISSING,
            "The folder for previous location "+previousPath+" is missing. Create it or drag the " + (isFolder ? "folder" : "document") + " out of the archive folder instead.");
        return;
      }
      // This checks edit rights on the destination with a fresh Permissions object, separately
      // from the request-level check, which covered only archive rights on the source.
      if (!PermissionManager.check(req.getHttpServletRequest(), db, new Permissions(), new EditURICheck(folder))) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.FOLDER_INVALID,
            "You do not have edit access to the folder for previous location "+previousPath+" . Move the " + (isFolder ? "folder" : "document") + " out of the archive folder instead.");
        return;
      }

      Long uriid = uri.getId();

      // Set up the move thread
      MoveURIThread thread = MoveURIThread.newInstance(false, member.getUsername(), grp);
      thread.addURIToMove(uriid, null);
      thread.setCommentGroups(Collections.singletonList(grp.getName()));
      thread.setDestinationDetails(folder.getScheme(), folder.getHost().getName(), folder.getPort(), folder.getPath());
      // The resolve parameter defaults to false when absent.
      thread.setResolveXRefs(resolve);

      // Folders are started as a background process and answered with ACCEPTED, while single
      // documents run to completion before the response is written.
      if (isFolder) {
        ProcessManager manager = ProcessManager.getInstance();
        manager.start(thread);

        res.setStatus(GeneratorStatus.ACCEPTED);
        UniversalPrinter out = res.getUniversalWriter();
        out.startObject("uri-unarchive");
        thread.print(out);
        out.endObject();
        out.flush();
      } else {
        ProcessManager manager = ProcessManager.getInstance();
        // runNow executes the move with the request's own database and transaction. On failure the
        // transaction is aborted so partial changes are not kept, and the thread's current status
        // message becomes the error text.
        if (!manager.runNow(thread, () -> thread.run(db, req.getTransaction()))) {
          req.getTransaction().abort();
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.PROCESS_FAILED, thread.getCurrentStatus().getMessage());
        } else {
          UniversalPrinter out = res.getUniversalWriter();
          out.startObject("uri-unarchive");
          out.field("threadid", thread.getThreadID());
          if (thread.hasWarning()) {
            out.field("warning", true);
          }
          // The URI is reloaded by id so the output shows its state after the move rather than the
          // stale object read at the start.
          out.writeURI(DatabaseQuery.getURIById(db, uriid));
          out.endObject();
          out.flush();
        }
      }
    }
  }

  /**
   * Finds the previous path of a URI.
   * @param db the database
   * @param uri the URI object
   * @param archivePath the path
   * @return the previous path
   * @throws QueryFailedException if query fails
   */
  private @Nullable String getPreviousPath(Database db, URI uri, String archivePath) throws QueryFailedException {
    String previousPath = null;
    // Get paths from commented URI(s)
    XLink rootxl = uri.getXLink();
    if (rootxl != null) {
      // Try getting from replies (in that order)
      List<XLink> reps = DatabaseQuery.getRepliesByGroupContentRoleDates(db, rootxl, null, new String[] {"uri-properties"}, null, null, null);
      // After reversing, the loop checks replies from the end of the query's order first, and the
      // first path found outside the archive wins.
      Collections.reverse(reps);
      for (XLink rep : reps) {
        Map<String, List<String>> props = ObjectProperties.toMap(rep.getProperties());
        List<String> paths = props.get("path");
        // Only the first value of "path" counts. A missing or empty list is treated as no path.
        String path = paths == null || paths.isEmpty() ? null : paths.get(0);
        if (path != null) {
          // A path still inside the archive only records an earlier archive position, so it is
          // skipped.
          if (!path.startsWith(archivePath + "/")) {
            previousPath = path;
            break;
          }
        }
      }
      // Not found? Try from the root
      // If not found, can't retrieve the original location
      if (previousPath == null) {
        // Check in actual assigned properties
        Map<String, List<String>> props = ObjectProperties.toMap(rootxl.getProperties());
        List<String> paths = props.get("path");
        String path = paths == null || paths.isEmpty() ? null : paths.get(0);
        if (path != null) {
          if (!path.startsWith(archivePath + "/")) {
            previousPath = path;
          }
        }
      }
    }
    // The result is null when the URI has no XLink, or when neither the replies nor the root hold
    // a path outside the archive.
    return previousPath;
  }

}
