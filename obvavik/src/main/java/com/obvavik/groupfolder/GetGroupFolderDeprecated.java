/*
 * Returns a group folder linked to the requesting group, found either by id or by a full URL.
 * getPermissionCheck requires view rights on the folder when the id matches one and applies no
 * check otherwise, leaving process to report the error. process reads the url parameter only when
 * no positive id is given.
 */
package com.obvavik.groupfolder;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

@Requires(database = true, group = true)
@Output(types = { OutputType.JSON, OutputType.XML})
@Deprecated
public final class GetGroupFolderDeprecated implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    long id = req.getParameter(StandardParameters.id, -1L);
    GroupURI guri = null;
    if (id > 0) {
      guri = DatabaseQuery.getGroupURIById(req.getDatabase(), id);
    }
    if (guri == null) return new NoCheck();
    return new ViewURICheck(guri);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    long id = req.getParameter(StandardParameters.id, -1L);
    // Check the parameters
    GroupURI guri = null;
    if (id > 0) {
      guri = DatabaseQuery.getGroupURIById(db, id);
    } else {
      String urlString = req.getParameter(StandardParameters.url);
      if (urlString == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "One parameter of id or url is required");
        return;
      }
      urlString = urlString.toLowerCase();
      if (urlString.endsWith("/")) {
        urlString = urlString+"*";
      } else if (!urlString.endsWith("/*")) {
        urlString = urlString+"/*";
      }
      URL url;
      try {
        // Normalize the URL
        url = RuleUtils.URLEncodeNormalize(urlString);
      } catch (MalformedURLException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_URL, "Invalid URL "+urlString+": "+ex.getMessage());
        return;
      }
      // The host is passed through HostRule.resolveAlias before the lookup, so the stored folder
      // is matched on its result rather than on the host as typed.
      guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(req.getDatabase(), url.getProtocol(), HostRule.resolveAlias(db, url.getHost()), url.getPort(), url.getFile());
    }
    if (guri == null) {
      res.setError(GeneratorStatus.NOT_FOUND, GroupFolderErrorID.GROUP_FOLDER_NOT_FOUND);
      return;
    }
    // Ownership alone is not enough here: only a folder linked to the request's group is returned.
    GroupURIForGroup gurifg = DatabaseQuery.getGroupURIForGroupByGroupURI(db, guri, req.getGroup());
    if (gurifg == null) {
      res.setError(GeneratorStatus.NOT_FOUND, GroupFolderErrorID.GROUP_FOLDER_NOT_IN_GROUP);
      return;
    }
    UniversalPrinter out = res.getUniversalWriter();
    // The folder is written from the link with no enclosing object and flushed.
    out.writeGroupFolder(gurifg.getGroupURI(), true, db);
    out.flush();
  }

}
