/*
 * Older handler, limited to system administrators, that attaches the request's group to a folder
 * given as a full URL rather than a path. The URL is normalised to a wildcard form and its host is
 * resolved through aliases to a known host. The record is then reused or created and linked to the
 * group as read-only or editable. After a commit, a BatchIndexJob indexes the URIs under the
 * folder for that group, along with any folder URIs found. No containment check against a default
 * folder is made, and no sharing thread is started.
 */
package com.obvavik.groupfolder;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;
import com.obvavik.search.flint.BatchIndexJob;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;

@Deprecated
@Requires(group=true, database=true, parameters = { "url" })
@Output(types = { OutputType.JSON, OutputType.XML })
public final class CreateGroupFolderDeprecated implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    // The whole URL is lowercased, including the path, before it is normalised and looked up.
    String urlString = req.getParameter(StandardParameters.url).toLowerCase();
    // The folder is read-only unless "editable" is given as true.
    boolean editable = req.getParameter(StandardParameters.editable, false);
    if (urlString.endsWith("/")) {
      urlString = urlString + '*';
    } else if (!urlString.endsWith("/*")) {
      urlString = urlString + "/*";
    }
    URL url;
    try {
      url = RuleUtils.URLEncodeNormalize(urlString);
    } catch (MalformedURLException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_URL,
          "Invalid URL " + urlString + ": " + ex.getMessage());
      return;
    }
    Database db = req.getDatabase();
    // The host named in the URL may be an alias. The resolved name is used both for the host
    // lookup and for the record query.
    String hostName = HostRule.resolveAlias(db, url.getHost());
    Host host = DatabaseQuery.getHostByName(db, hostName);
    if (host == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.UNKNOWN_HOST, "Invalid Host " + url.getHost());
      return;
    }
    GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, url.getProtocol(), hostName, url.getPort(),
        url.getFile());
    Group group = req.getGroup();
    // A record already shared with other groups is reused. The request fails only if this group
    // already has it.
    if (guri != null) {
      if (GroupURIRule.belongsToGroup(guri, req.getGroup().getName())) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.GROUP_FOLDER_EXISTS,
            "Group folder " + urlString + " already exists in group (" + guri.getId() + ")");
        return;
      }
    } else {
      guri = GroupURI.create(db);
      guri.setScheme(url.getProtocol());
      guri.setHost(host);
      guri.setPath(url.getFile());
      guri.setPort(url.getPort());
      // updateURIs runs on the new record before it is inserted, in the same order
      // CreateGroupFolder uses.
      GroupURIRule.updateURIs(db, guri);
      guri = guri.insert(db);
    }
    GroupURIRule.addGroupURIToGroup(group, guri, editable, db);
    Collection<URI> furis = GroupURIRule.checkForFolderURIs(guri, db);
    // The commit happens before indexing, so the indexing queries run in a new transaction.
    req.getTransaction().commitAndStart();
    Collection<URI> uris = DatabaseQuery.getURIsByGroupURI(db, guri);
    BatchIndexJob batch = new BatchIndexJob("Adding Group Folder " + guri.getPath() + " to group " + group.getName());
    // URIs under the folder are indexed with only the request's group. The folder URIs below are
    // indexed with all their current groups.
    for (URI uri : uris) {
      batch.index(db, uri, Collections.singleton(group).iterator());
    }
    for (URI uri : furis) {
      batch.index(db, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()).iterator());
    }
    // complete closes the single batch that gathers both loops.
    batch.complete(db);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("groupfolder-creation");
    out.writeGroupFolder(guri, true, db);
    out.endObject();
    out.flush();
  }
}
