/*
 * Starts xref resolution over one group folder. The folder is chosen, in order of precedence, by
 * the guriid parameter, by the folder URI the request runs on, or by the group's default group
 * folder. The permission check forbids a guriid or URI outside the group and otherwise requires
 * edit rights on the group. process then picks the group folder and an optional sub-path. It
 * either starts a ResolveXRefsThread through ProcessManager and returns the thread's XML with
 * ACCEPTED, or, when start_thread is "false", only counts the URIs in scope.
 */
package com.obvavik.xref;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.groupfolder.GroupFolderErrorID;
import com.obvavik.thread.ResolveXRefsThread;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Back-end service that resolves XRefs (calculates the links between documents) across a group
 * or group folder.
 *
 * <p>Supported parameters:
 * <ul>
 * <li><code>guriid</code> : id of the group folder to resolve xrefs for, by default the group's default group folder</li>
 * <li><code>start_thread</code> : whether to start the thread or just return the total number of uris processed</li>
 * </ul>
 */
@Requires(group = true, member = true, database = true)
@PublicAPI
public final class ResolveXRefs implements Generator, SingleCheck {

  /**
   * Default constructor.
   */
  public ResolveXRefs() {
  }

  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(final GeneratorRequest req) throws DatabaseException {
    Long guriid = req.getParameter(StandardParameters.guriid, -1L);
    // Only positive ids select a group folder; a missing parameter falls back to -1 and skips this
    // branch.
    if (guriid > 0) {
      GroupURI guri = DatabaseQuery.getGroupURIById(req.getDatabase(), guriid);
      if (guri == null) {
        // An unknown group folder gets NoCheck here, so process is reached and answers with its
        // own INVALID_ID error.
        return new NoCheck();
      }
      if (!GroupURIRule.belongsToGroup(guri, req.getGroup().getName())) {
        return new ForbiddenCheck();
      }
    }
    // The request URI is optional, but when present it must belong to the group by name.
    if (req.getURI() != null && !URIRule.belongsToGroup(req.getDatabase(), req.getURI().getId(), req.getGroup().getName())) {
      return new ForbiddenCheck();
    }
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(final GeneratorRequest req, final GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    // Get the folder's URI if present
    URI uri = req.getURI();
    Group group = req.getGroup();
    GroupURI guri = null;
    String folderpath = null;
    // Check group folder id is valid
    Long guriid = req.getParameter(StandardParameters.guriid, -1L);
    if (guriid > 0) {
      guri = DatabaseQuery.getGroupURIById(req.getDatabase(), guriid);
      if (guri == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_ID);
        return;
      }
      Group defgroup = GroupURIRule.getDefaultGroup(req.getDatabase(), guri);
      // The comparison uses longValue because == on two boxed Long ids would compare references,
      // not values.
      if (defgroup != null && defgroup.getId().longValue() != group.getId().longValue()) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.IN_ANOTHER_DEFAULT_GROUP_FOLDER,
            "Group folder "+GroupURIs.truncatePath(guri.getPath())+" is in the default group folder for group "+defgroup.getName());
        return;
      }
    } else if (uri != null) {
      // Only folder URIs can be resolved; documents are refused.
      if (!"folder".equals(uri.getType())) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NOT_A_FOLDER);
        return;
      }
      // The trailing slash turns the folder path into a prefix, for example /docs becomes /docs/,
      // and it is passed on as the sub-path.
      folderpath = uri.getPath()+'/';
      Group defgroup = URIRule.getDefaultGroupForURI(req.getDatabase(), uri.getId());
      if (defgroup != null && defgroup.getId().longValue() != group.getId().longValue()) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.IN_ANOTHER_DEFAULT_GROUP_FOLDER,
            "Folder "+uri.getPath()+" is in the default group folder for group "+defgroup.getName());
        return;
      }
      // Find the group folder of the folder that belongs to our group
      for (GroupURI aguri : uri.getGroupURIsCol()) {
        // The first group folder whose groups include the current group wins; if none does, the
        // request ends with a server error.
        if (aguri.getGroupsCol().contains(group)) {
          guri = aguri;
          break;
        }
      }
      if (guri == null) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to find group folder for folder "+uri.getPath());
        return;
      }
    } else {
      // With neither a guriid nor a URI, folderpath stays null, so the sub-path and the count are
      // not narrowed to a folder.
      guri = GroupURIRule.getDefaultGroupURI(group);
      if (guri == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NO_DEFAULT_GROUPURI);
        return;
      }
    }

    // Any value other than exactly "false", including no parameter at all, starts the thread.
    if (!"false".equals(req.getParameter(StandardParameters.start_thread))) {
      // Start thread
      ResolveXRefsThread thread = ResolveXRefsThread.newInstance(req.getMember().getUsername(), group, guri.getId());
      thread.setSubPath(folderpath);
      ProcessManager manager = ProcessManager.getInstance();
      // The thread is started before its XML is written, and ACCEPTED signals that the work
      // continues after the response.
      manager.start(thread);
      XMLWriter xml = new XMLWriterImpl(res.getPrinter());
      xml.openElement("xref-resolution");
      thread.toXML(xml);
      xml.closeElement();
      res.setStatus(GeneratorStatus.ACCEPTED);
    } else {
      // The count is limited to the format list that ResolveXRefsThread declares, under the same
      // optional folder path.
      Long total = DatabaseQuery.getNumberURIsByGroupURIIgnoreArchiveFormatsCol(
          req.getDatabase(), guri, folderpath, ResolveXRefsThread.URI_FORMATS);
      // The total is written as a raw string element without an XMLWriter.
      res.getPrinter().write("<total-uris>"+total+"</total-uris>");
    }
  }

}
