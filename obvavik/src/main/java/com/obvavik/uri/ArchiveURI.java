package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ArchiveURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;

/**
 * A generator to archive a URI resource or folder.
 *
 * <p>This generator allow a group administrator to archive a URI for the given group into
 * the group's archive folder.
 *
 * <p>It takes no parameters.
 *
 * <p>An Archive thread will be started with the URI ID of the folder to archive.
 *
 * <p>Result (success) is either the details of the archive thread within a
 * <code>uri-archive</code> element (for a folder), or:
 * <pre>
 * &lt;uri-archive&gt;
 *   &lt;uri id="1234" uriid="5678" type="file" scheme="http" server="example.org" port="80" path="/xxx/yyy.typ" filename="yyy.typ">
 *     &lt;created by="username" date="2013-01-01 12:01:01.002+0000"/&gt;
 *     &lt;modified by="username" date="2013-02-02 13:02:02.003+0000"/&gt;
 *     &lt;groupuri-status created="true" synced="true" deleted="true" archived="false"/&gt;
 *     &lt;group id="2468"/&gt;
 *   &lt;/uri&gt;
 * &lt;/uri-archive&gt;
 * </pre>
 *
 *
 */
@Requires(group=true, member=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class ArchiveURI implements Generator, SingleCheck {

  /** To set the maximum number of counters */
  private final static int MAX_COUNTER = 1000000000;

  @Override
  @ContentPermission(ArchiveURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    URI uri = req.getURI();
    // External URIs are always forbidden here.
    if (URIs.isExternal(uri)) return new ForbiddenCheck();
    else return new ArchiveURICheck(uri, req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {

    URI uri = req.getURI();
    Group grp = req.getGroup();
    Database db = req.getDatabase();

    // The archive folder follows the group name with '-' turned into '/'. For example, group
    // "team-web" gives sitePrefix + "/team/web/archive".
    String archivePath = TemplateConstants.get("sitePrefix") + '/' + grp.getName().replace('-','/') + "/archive";

    // The archive folder itself cannot be archived. This comparison ignores case.
    if (archivePath.equalsIgnoreCase(uri.getPath())) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ILLEGAL_ARCHIVE);
      return;
    }
    // The trailing '/' keeps a sibling such as ".../archive2" from matching. Anything already
    // inside the archive is refused.
    if (uri.getPath().startsWith(archivePath+'/')) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ALREADY_ARCHIVED);
      return;
    }

    // Get and check default group URI
    GroupURI guri;
    try {
      guri = GroupURIRule.getDefaultGroupURI(grp);
      // Without a default group URI there is no scheme, host or port to archive into.
      if (guri == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NO_DEFAULT_GROUPURI);
        return;
      }
    } catch (GetCollectionException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to compute default Group URI.");
      return;
    }

    // Ensure the architecture in place
    getFolderForSchemeHostPortPath(db, req.getTransaction(), guri.getScheme(), guri.getHost().getName(), guri.getPort(), archivePath);
    // Folders are ensured parent first, because folder creation makes only one directory level.
    // Calendar.MONTH is zero-based, so one is added.
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(System.currentTimeMillis());
    int month = now.get(Calendar.MONTH)+1;
    archivePath += "/"+now.get(Calendar.YEAR);
    getFolderForSchemeHostPortPath(db, req.getTransaction(), guri.getScheme(), guri.getHost().getName(), guri.getPort(), archivePath);
    // The month is zero-padded: 3 becomes "03" and 11 stays "11".
    archivePath += "/"+(month<10?"0":"")+month;
    getFolderForSchemeHostPortPath(db, req.getTransaction(), guri.getScheme(), guri.getHost().getName(), guri.getPort(), archivePath);

    // Get (unique) new name for resource (archive)
    String name;
    try {
      name = findArchiveName(db, uri, archivePath);
    } catch (QueryFailedException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to compute archive name.");
      return;
    }

    Long uriid = uri.getId();
    MoveURIThread thread = MoveURIThread.newInstance(true, req.getMember().getUsername(), grp);
    thread.addURIToMove(uriid, name);
    thread.setCommentGroups(Collections.singletonList(grp.getName()));
    thread.setDestinationDetails(guri.getScheme(), guri.getHost().getName(), guri.getPort(), archivePath);

    // If a folder only start a thread
    if ("folder".equals(uri.getType())) {
      // A folder is moved in the background. The reply is ACCEPTED with the thread details, not
      // the moved URI.
      ProcessManager manager = ProcessManager.getInstance();

      manager.start(thread);

      res.setStatus(GeneratorStatus.ACCEPTED);
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("uri-archive");
      thread.print(out);
      out.endObject();
      out.flush();

    } else {
      // archive reply
      ProcessManager manager = ProcessManager.getInstance();
      // A single file is moved synchronously inside the request's transaction.
      manager.prepareForStart(thread, true);

      if (!thread.run(db, req.getTransaction())) {
        // Abort so that the folders created above and any partial move are not committed.
        req.getTransaction().abort();
        res.setError(GeneratorStatus.BAD_REQUEST, thread.getCurrentStatus().getMessage());

      } else {
        // the URI only if it was moved
        UniversalPrinter out = res.getUniversalWriter();
        out.startObject("uri-archive");
        // The URI is reloaded by id so the reply shows its location after the move.
        out.writeURI(DatabaseQuery.getURIById(db, uriid));
        out.endObject();
        out.flush();
      }
      // Release the thread's entry in the process manager whether the move succeeded or failed.
      manager.clearIfFinished(thread.getThreadID());
    }
  }

  // The name is tried first as it is, then with "-1", "-2" and so on inserted before the suffix. A
  // candidate is taken when no URI exists at that path and, for non-external URIs, no file exists
  // on disk. With parts "report" and ".psml", the candidates are report.psml, report-1.psml,
  // report-2.psml.
  public static String findArchiveName(Database db, URI uri, String archiveRoot) throws QueryFailedException {
    String [] oldFilename = URIRule.getFilename(uri);
    boolean filter = URIs.isExternal(uri);
    String archiveFilename = oldFilename[0] + oldFilename[1];
    for (int i = 1; i < MAX_COUNTER; i++) {
      // check not already in dir
      boolean exists = false;

      // External URIs have no local file, so only the database is checked for them.
      if (!filter) {
        // check file
        String real_path = URIRule.getRealPath(Settings.getContextPath(), archiveRoot + '/' + archiveFilename);
        File file_check = new File(real_path);
        if (file_check.exists()) exists = true;
      }

      // we check the database
      if (!exists) {
        URI turi = DatabaseQuery.getURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), archiveRoot + '/' + archiveFilename);
        if (turi != null)
          exists = true;
      }

      if (!exists)
        break;
      archiveFilename = oldFilename[0] + '-' + i + oldFilename[1];
    }
    // The last '.' and everything after it are removed: "report-1.psml" becomes "report-1". A name
    // without a dot is unchanged.
    return archiveFilename.replaceAll("\\.[^\\.]*?$", "");
  }

  /**
   * Retrieves the folder URI for the provided scheme, host, port and path, creating the
   * URI and its directory if it does not exist.
   *
   * @param db      DB
   * @param tr      The transaction
   * @param scheme  The scheme of the URI
   * @param host    The server for the URI
   * @param port    The port for the host
   * @param path    The path of the URI
   *
   * @return the reference to the URI
   *
   * @throws DatabaseException if the URI or its directory could not be created
   */
  public static URI getFolderForSchemeHostPortPath(Database db, Transaction tr, String scheme, String host, Integer port, String path) throws DatabaseException {
    // An existing folder URI is reused, and the disk is not touched.
    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);
    if (uri == null) {
      // create folder and URI
      uri = URIRule.createURIForSchemeHostPortPathType(db, tr, scheme, host, port, path, "folder");
      if (uri == null)
        throw new DatabaseException("No group URI for: "+scheme+"://"+host+':'+port+'/'+path);

      String real_path;
      File folder;
      real_path = URIRule.getRealPath(Settings.getContextPath(), path);
      folder = new File (real_path);
      // mkdir creates only the last path segment, so the parent must already exist. It also fails
      // if the directory already exists on disk without a URI.
      if (!folder.mkdir())
        throw new DatabaseException("Unable to create directory for: "+scheme+"://"+host+':'+port+'/'+path);
    }
    return uri;
  }
}
