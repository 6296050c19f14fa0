/*
 * Archives a group by renaming it to an "archive-" name in a background thread. process refuses
 * groups that are already archived and picks a free name with findGroupName. It then creates any
 * missing parent project groups named by the dash-separated prefixes of that name, starts a
 * RenameGroupThread and returns the thread's state with status 202. validateGroupNameLength caps
 * every candidate at 55 characters and keeps any suffix after the last underscore when trimming.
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
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.IOException;

/**
 * Archive a Group.
 *
 */
@Requires(group=true, member=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class ArchiveGroup implements Generator, SingleCheck {

  /**
   * Maximum length
   */
  private static final int MAX_GROUP_LENGTH = 55;

  /**
   * Maximum attempt to rename post-archival from newname to newname_x
   */
  private static final int MAX_RENAME_ATTEMPTS = 10000;

  @Override
  @ContentPermission(ArchiveGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ArchiveGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Group group = req.getGroup();
    if (GroupRule.isArchived(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.GROUP_ARCHIVED, "Group is already archived");
      return;
    }

    // rename the group
    String newname = findGroupName(group, req.getDatabase());
    // A null name means every candidate name was already taken by an existing group.
    if (newname == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Failed to find valid archived name for group "+ group.getName());
      return;
    }

    // verify if it has parent project, if not create them
    ensureParentProjectsExist(newname, req.getDatabase());

    // setup the thread
    RenameGroupThread thread = RenameGroupThread.archive(req.getMember().getUsername(), group, newname);

    // start the thread
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("group-archive");
    thread.print(out);
    out.endObject();

    res.setStatus(GeneratorStatus.ACCEPTED);
  }

  // For a name without the prefix it looks up "archive-NAME", then "archive-NAME_1" up to
  // "archive-NAME_9999" (10000 lookups), and returns the first that no group uses. A name already
  // starting with "archive-" is returned unchanged without any lookup.
  private String findGroupName(Group group, Database db) throws QueryFailedException {
    String originalName = group.getName();
    // The group may already be named archive-, allowed
    if (!originalName.startsWith("archive-")) {
      String group_name = validateGroupNameLength("archive-"+originalName);
      Group match = null;
      for (int j = 1; j <= MAX_RENAME_ATTEMPTS; j++) {
        match = DatabaseQuery.getGroupByName(db, group_name);
        if (match == null) break;

        group_name = validateGroupNameLength("archive-"+originalName+"_"+j);
      }

      // If the last lookup still found a group, the candidate built after it is never checked, so
      // null is returned.
      if (match != null)
        // Aborting the process, no valid name
        return null;
      else
        return group_name;
    } else {
      return originalName;
    }
  }

  // Cuts from just before the last underscore so a suffix survives: for a 60-character name ending
  // in "_12" (underscore at 57), 5 characters are too many, so substring(0,52) plus "_12" gives
  // 55. With no underscore it simply truncates to 55; an underscore inside the original name is
  // treated the same way as a suffix.
  private String validateGroupNameLength(String name) {
    if (name == null) return null;
    if (name.length() > MAX_GROUP_LENGTH) {
      int lastUnderscore = name.lastIndexOf('_');
      if (lastUnderscore == -1) {
        return name.substring(0, MAX_GROUP_LENGTH);
      } else {
        return name.substring(0, lastUnderscore-(name.length()-MAX_GROUP_LENGTH))+name.substring(lastUnderscore);
      }
    } else
      return name;
  }

  // For "archive-proj-doc" the split gives [archive, proj, doc], and it checks "archive" and then
  // "archive-proj". Each one that is missing is created with description "Archived Project" and
  // flags "df". The last segment, which is the group itself, is left to the rename thread.
  private void ensureParentProjectsExist(String newname, Database db) throws DatabaseException {
    if (newname.indexOf('-') != -1) {
      String[] projects = Strings.split(newname, '-');
      for (int i = 0; i < projects.length-1; i++) {
        StringBuilder pname = new StringBuilder();
        for (int j = 0; j <= i; j++) {
          pname.append(j == 0 ? "" : "-").append(projects[j]);
        }
        // Prefixes are visited from shortest to longest, so each parent exists before the next
        // deeper project is looked up.
        Group project = DatabaseQuery.getGroupByName(db, pname.toString());
        if (project == null) {
          project = Group.create(db);
          project.setName(pname.toString());
          project.setDescription("Archived Project");
          project.setFlags("df");
          project.insert(db);
        }
      }
    }
  }

}
