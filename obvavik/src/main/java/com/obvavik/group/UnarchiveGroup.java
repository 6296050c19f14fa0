/*
 * Restores an archived group by stripping a leading "archive-" from its name, checking that each
 * hyphen-separated ancestor name is an existing project, and then renaming the group on a
 * background thread. Access is decided by an ArchiveGroupCheck built from the request's group. Any
 * failed lookup or check writes an error to the response and returns before the thread is started.
 * On success the response holds the thread's printed state and has status ACCEPTED, because the
 * rename may still be running when the response is sent.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ArchiveGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.IOException;

@Requires(group=true, database=true, member=true)
@Output(types = { OutputType.XML, OutputType.JSON })
@PublicAPI
public final class UnarchiveGroup implements Generator, SingleCheck {

  @Override
  @ContentPermission(ArchiveGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ArchiveGroupCheck(req.getGroup());
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();

    // Only a prefix at the start of the name is removed, so "archive-acme-docs" becomes
    // "acme-docs". A name without the prefix is left as it is.
    String newname = group.getName().replaceFirst("^archive-", "");

    // Check that its parent project exists and is a project
    boolean hasParent = (newname.indexOf('-') != -1);
    // A name with no hyphen has no parent and skips the loop. Otherwise every ancestor is checked,
    // not just the nearest one: "acme-web-docs" checks "acme-web" and then "acme".
    if (hasParent) {
      String name = (newname.substring(0, newname.lastIndexOf('-')));
      while (true) {
        Group project;
        try {
          project = DatabaseQuery.getGroupByName(db, name);
        } catch (QueryFailedException ex) {
          // A query failure is reported as a server error, while a missing or wrong parent below
          // is reported as a bad request.
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load parent project from DB: " + ex.getMessage());
          return;
        }
        if (project == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.PROJECT_MISSING, "Parent project " + name + " is missing");
          return;
        }
        // An ancestor that exists but is a plain group fails just like a missing one, with the
        // same error id.
        if (!GroupRule.isProject(project)) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.PROJECT_MISSING, "Parent project " + name + " is a group");
          return;
        }
        // The loop ends once the name just checked has no hyphen, so the top-level project is the
        // last one checked.
        if (name.indexOf('-') == -1) break;
        name = name.substring(0, name.lastIndexOf('-'));
      }
    }

    // All ok, update name within a new thread
    RenameGroupThread thread = RenameGroupThread.unarchive(req.getMember().getUsername(), req.getGroup());
    ProcessManager manager = ProcessManager.getInstance();
    // The thread is started before the response is written, so its printed state may show it
    // already running.
    manager.start(thread);

    // And return status
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("group-unarchive");
    thread.print(out);
    out.endObject();
    out.flush();

    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
