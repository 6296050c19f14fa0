/*
 * Returns a group folder, found by id or by a path resolved against the requesting group's default
 * folder, with its sharing details unless sharing is false. getPermissionCheck repeats the id
 * lookup and requires member and URI view rights when the id matches a folder, applying no check
 * otherwise. process then repeats the lookup or resolves the path, and answers only when the
 * request's group owns the folder or is linked to it.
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
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

@Requires(database = true, member = true, group = true)
@Output(types = { OutputType.XML, OutputType.JSON})
public final class GetGroupFolder implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    long id = req.getParameter(StandardParameters.id, -1L);
    GroupURI guri = null;
    if (id > 0) {
      guri = DatabaseQuery.getGroupURIById(req.getDatabase(), id);
    }
    // No id, or an id matching no folder, gets no permission check here; process then resolves a
    // path or reports NOT_FOUND.
    if (guri == null) return new NoCheck();
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(guri));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    // Sharing details are written unless this parameter turns them off.
    boolean sharing = req.getParameter(StandardParameters.sharing, true);
    Database db = req.getDatabase();
    Group group = req.getGroup();
    long id = req.getParameter(StandardParameters.id, -1L);
    String pathString = req.getParameter(StandardParameters.path);
    // Check the parameters
    GroupURI guri = null;
    // A positive id takes precedence; the path is used only when id is absent or not positive.
    if (id > 0) {
      guri = DatabaseQuery.getGroupURIById(db, id);
    } else {
      if (pathString == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "One parameter of id or path is required");
        return;
      }
      GroupURI dguri = GroupURIRule.getDefaultGroupURI(group);
      if (dguri == null) {
        res.setError(GeneratorStatus.SERVER_ERROR, GroupFolderErrorID.DEFAULT_GROUP_FOLDER_MISSING, "There is no default group folder for the group "+group.getName());
        return;
      }
      Host host = dguri.getHost();
      pathString = pathString.toLowerCase();
      if (pathString.endsWith("/")) {
        pathString = pathString+"*";
      } else if (!pathString.endsWith("/*")) {
        pathString = pathString+"/*";
      }
      URL url;
      // Scheme, host and port come from the default group folder, so a path can only name a folder
      // under that scheme, host and port.
      try {
        // Normalize the URL
        url = RuleUtils.URLEncodeNormalize(dguri.getScheme()+"://"+host.getName()+":"+dguri.getPort()+pathString);
      } catch (MalformedURLException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_PATH, "Invalid path "+pathString+": "+ex.getMessage());
        return;
      }
      // The normalized URL is split back into scheme, host, port and file for the lookup.
      guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(req.getDatabase(), url.getProtocol(), url.getHost(), url.getPort(), url.getFile());
    }
    if (guri == null) {
      res.setError(GeneratorStatus.NOT_FOUND, GroupFolderErrorID.GROUP_FOLDER_NOT_FOUND);
      return;
    }
    GroupURIForGroup gurifg = DatabaseQuery.getGroupURIForGroupByGroupURI(db, guri, req.getGroup());
    Group owner = GroupURIRule.getDefaultGroup(db, guri);
    // Ownership is compared by group id; a linked group needs no ownership. Any other group gets
    // NOT_FOUND rather than a permission error.
    if ((owner != null && group.getId().equals(owner.getId())) || gurifg != null) {
      UniversalPrinter out = res.getUniversalWriter();
      out.writeGroupFolder(guri, false, db);
      if (sharing) {
        UserDetails userdetails = new UserDetailsManager().get(db, req.getMember().getId());
        out.writeGroupFolderSharingDetails(guri, userdetails, db);
      }
      out.endObject();
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, GroupFolderErrorID.GROUP_FOLDER_NOT_IN_GROUP);
    }
  }

}
