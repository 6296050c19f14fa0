/*
 * Creates a folder both on the file system and as a "folder" URI in the database. The parent comes
 * from the request's URI, a parenturl, a parentfolder inside the group, or the part of a full url
 * before its last slash. getPermissionCheck and process both resolve the parent through
 * computeDestination; when that fails, the permission check falls back to NoCheck so that process
 * reports the error. process validates the parameters and an optional document id, sanitises the
 * name, and rejects an existing URI or file. It then makes the directories, ensures ancestor
 * folder URIs exist and creates the folder URI, deleting the new directory if that fails. Finally
 * it commits, notifies changes for every URI created, and writes a folder-creation object as XML
 * or JSON.
 */
package com.obvavik.uri;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

/**
 * Generator that can be used to create a folder in the file system and create a corresponding
 * URI in the database.
 *
 * <p>Any missing parent folder URIs are created as well.
 *
 * <p>An error is returned if the URI already exists in the database or if the folder
 * already exists on the file system.
 *
 * <p>Parameters:
 * <ul>
 *   <li>name is the name of the directory to be created (it will have been sanitised)</li>
 *   <li>parenturl is the url of the parent directory</li>
 *   <li>parentfolder is the parent directory relative to the group folder.</li>
 *   <li>url is the url of the folder to create.  In this case name, parenturl and
 * 		parentfolder should not be supplied.</li>
 * </ul>
 */
@Requires(database=true, group=true, member=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class CreateFolder implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    URI uri = req.getURI();
    String url = req.getParameter(StandardParameters.url);
    String dadurl = req.getParameter(StandardParameters.parenturl);
    String dadname = req.getParameter(StandardParameters.parentfolder);
    if (url != null) {
      int lastSlash = url.lastIndexOf('/');
      if (lastSlash == -1)
        return new NoCheck();           // to avoid errors in process
      dadurl = url.substring(0, lastSlash);
    }
    URL dest;
    try {
      dest = computeDestination(uri, dadurl, dadname, req.getGroup(), req.getDatabase());
    } catch (URIException e) {
      return new NoCheck();
    }
    // Edit permission is checked on the parent destination, not on the folder about to be created.
    if (dest != null)
      return new EditURICheck(req.getGroup(), dest.toString());
    else
      return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    URI uri = req.getURI();
    String name = req.getParameter(StandardParameters.name);
    String title = req.getParameter(StandardParameters.title);
    String documentid = req.getParameter(StandardParameters.docid);
    String description = req.getParameter(StandardParameters.description);
    String labels = req.getParameter(StandardParameters.labels);
    String url = req.getParameter(StandardParameters.url);
    String dadurl = req.getParameter(StandardParameters.parenturl);
    String dadname = req.getParameter(StandardParameters.parentfolder);
    // Must run before the url split below, which overwrites dadurl and name.
    if (!checkParameters(url, dadurl, name, dadname, res))
      return;
    // Split the url into the parent url and the folder name
    if (url != null) {
      int lastSlash = url.lastIndexOf('/');
      if (lastSlash == -1) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DESTINATION, "Invalid URL destination " + url);
        return;
      }
      dadurl = url.substring(0, lastSlash);
      // The last segment is URL-decoded to get the name, e.g. ".../my%20docs" gives "my docs".
      name = URLCoder.decode(url.substring(lastSlash + 1));
    }

    URL destination;
    try {
      destination = computeDestination(uri, dadurl, dadname, group, req.getDatabase());
    } catch (URIException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DESTINATION, ex.getMessage());
      return;
    }

    // A non-empty document id must be valid and not already used by any URI on the destination
    // host.
    if (!Strings.isEmpty(documentid)) {
      if (!URIRule.isValidDocumentID(documentid)) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DOCUMENT_ID);
        return;
      }
      URI turi = DatabaseQuery.getUriByHostDocumentID(db, destination.getHost(), documentid);
      if (turi != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.DOCUMENT_ID_EXISTING, "The document id " +
            documentid + " is already being used (" + turi.getDecodedPath() + ").");
        return;
      }
    }

    // The parent path is decoded, its non-folder characters are replaced (slashes kept) and it is
    // re-encoded. The name is sanitised separately, then encoded and appended.
    String escapedParentPath = RuleUtils.replaceNonFolderCharsKeepSlashes(URLCoder.decode(destination.getPath()));
    String encodedParentPath = RuleUtils.URLEncodeFilepath(escapedParentPath);
    String newName = RuleUtils.replaceNonFolderChars(name);
    String path = encodedParentPath + '/' + URLCoder.encode(newName);
    String realpath = URIRule.getRealPath(Settings.getContextPath(), path);
    // When sanitising changed the name and no title was given, the name as supplied becomes the
    // title.
    if (!newName.equals(name) && title == null)
      title = name;
    int port = destination.getPort();
    // java.net.URL gives -1 when the URL has no explicit port, so the scheme's default port is
    // used for the lookup and for the new URI.
    if (port == -1)
      port = Rules.getDefaultPort(destination.getProtocol());
    URI turi = DatabaseQuery.getURIBySchemeHostPortPath(db, destination.getProtocol(), destination.getHost(), port, path);
    if (turi != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EXISTING_URL, "The URI already exists.");
      return;
    }
    File f = new File(realpath);
    if (f.exists()) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EXISTING_URL, "The file already exists on the file system.");
      return;
    }
    // mkdirs also creates missing parent directories; its result is not used, and the exists check
    // below detects failure instead.
    f.mkdirs();
    if (!f.exists()) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Unable to create folder " + path + " on file system");
      return;
    }
    Collection<URI> created;
    try {
      created = URIRule.ensureFolderURIsExist(db, destination.getProtocol(),
          destination.getHost(), port, path);
    } catch (RuntimeException ex) {
      // The directory made above is deleted before the exception propagates.
      f.delete();
      throw ex;
    }
    try {
      String[] labs = Strings.isEmpty(labels) ? null : labels.split(",");
      turi = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, null,
        destination.getProtocol(), destination.getHost(),
        port, path, null,
        description, title, "folder", labs, true);
      // created now holds the new ancestor folder URIs plus this folder, and each one gets a
      // change notification after the commit.
      created.add(turi);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create URI in DB for" + path);
      f.delete();
      return;
    }
    if (turi == null) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create URI in DB for" + path);
      f.delete();
      return;
    }
    // The document id was checked for uniqueness above and is set before the commit that follows.
    if (!Strings.isEmpty(documentid))
      turi.setDocID(documentid);
    req.getTransaction().commitAndStart();
    for (URI u : created)
      ChangesManager.getInstance().createURI(db, u, DatabaseQuery.getGroupsByURIIdCol(db, u.getId()));

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("folder-creation");
    // renamed and original-name appear only when sanitising changed the name.
    if (!newName.equals(name)) {
      out.field("renamed", true);
      out.field("original-name", name);
    }
    out.writeURI(turi);
    out.endObject();
    out.flush();
  }

  /**
   * Checks that the parameters provided make sense
   * @return true if the parameters were fine
   */
  private boolean checkParameters(String url, String dadurl, String filename, String dadname, GeneratorResponse res) {
    // Exactly one of name and url is required. url excludes parenturl and parentfolder, and
    // parenturl excludes parentfolder, so at most one way of giving the parent reaches
    // computeDestination.
    if (filename != null && url != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, "Cannot specify both url and name parameters");
      return false;
    }
    if (filename == null && url == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, "One of url or name parameters must be specified");
      return false;
    }
    if (dadurl != null && url != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, "Cannot specify both url and parenturl parameters");
      return false;
    }
    if (dadurl != null && dadname != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, "Cannot specify both parentfolder and parenturl parameters");
      return false;
    }
    if (url != null && dadname != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, "Cannot specify both parentfolder and url parameters");
      return false;
    }
    return true;
  }

  /**
   * Computes the destination URL using the function parameters.
   */
  private URL computeDestination(URI uri, String dadurl, String dadname, Group group, Database db)
      throws DatabaseException, URIException {
    // A request URI takes precedence over parenturl, but it must have type "folder" or a
    // URIException is thrown.
    String parenturl = dadurl;
    if (uri != null) {
      if (!"folder".equals(uri.getType()))
        throw new URIException("Invalid parent URI specified (not a folder)");
      parenturl = URIRule.getURIString(uri);
    }
    // With no parent URL, the base is the group's folder URI when the group flags contain "f", and
    // its default group URI otherwise.
    if (parenturl == null) {
      GroupURI guri = null;
      if (group.getFlags() != null && group.getFlags().contains("f"))
        guri = GroupRule.getFolderGroupURI(group);
      else
        guri = GroupURIRule.getDefaultGroupURI(group);
      if (dadname != null) {
        // An empty parentfolder is rejected as an invalid destination. A non-empty one is given a
        // leading slash if it lacks one.
        if (dadname.isEmpty())
          throw new URIException("Invalid parent folder specified (empty)");
        if (dadname.charAt(0) != '/')
          dadname = '/' + dadname;
      } else {
        dadname = "";
      }
      // The path is sitePrefix, a slash, the group name with '-' replaced by '/', then the parent
      // folder, e.g. group "acme-docs" with parentfolder "reports" gives sitePrefix +
      // "/acme/docs/reports".
      parenturl = URIRule.getURIString(guri.getScheme(), guri.getHost().getName(),
          guri.getPort(), TemplateConstants.get("sitePrefix") + '/' + group.getName().replace('-', '/') + dadname);
    }
    // Strip ending slash
    parenturl = parenturl.replaceAll("/$", "");
    // A malformed parent URL becomes a URIException, which process turns into INVALID_DESTINATION.
    try {
      return RuleUtils.URLEncodeNormalize(parenturl);
    } catch (MalformedURLException ex) {
      throw new URIException("Invalid URL " + parenturl + ": " + ex.getMessage());
    }
  }

}
