package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Change a group name.
 */
@Requires(member = true, group = true, parameters = { "name" })
@PublicAPI
public final class RenameGroup implements Generator, SingleCheck {

  /**
   * The default logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(RenameGroup.class);

  // Renaming needs the system administrator check rather than a group-level permission.
  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    // Retrieve group name
    String newname = req.getParameter(StandardParameters.name);

    //Validate the new group name
    if (!isNewNameValid(newname, req.getGroup(), req.getDatabase(), res))
      return;

    // Rename group in separate thread.
    RenameGroupThread thread = RenameGroupThread.rename(req.getMember().getUsername(), req.getGroup(), newname);
    // The rename runs in the background. The response only shows the thread's initial state, which
    // is why the status is ACCEPTED.
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    // Use Universal printer to write XML
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("group-renaming");
    thread.print(out);
    out.endObject();

    // This is an async process
    res.setStatus(GeneratorStatus.ACCEPTED);

  }

  /**
   * Checks whether the new group name is available.
   *
   * @param newname The new name (as the path to be renamed to)
   * @param current The group being renamed
   * @param db      Database connection
   * @param res     The response object to write error message to
   *
   * @return <code>true</code> if valid; <code>false</code> otherwise
   */
  private boolean isNewNameValid(String newname, Group current, Database db, GeneratorResponse res) {
    // Ensure group name is valid
    if (!GroupRule.isValidGroupName(newname)) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.ILLEGAL_GROUPNAME);
      return false;
    }

    // Limit the length of the group name
    if (newname.length() > 60) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.ILLEGAL_GROUPNAME,
          "The group name must not be more than 60 characters.");
      return false;
    }

    // Ensure this group does not already exist
    Group newGroup;
    try {
      newGroup = DatabaseQuery.getGroupByName(db, newname);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load group from DB: {}", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load group from DB: " + ex.getMessage());
      return false;
    }

    // A non-null result means the name is taken, even when it is the current group's own name.
    if (newGroup != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.GROUPNAME_EXISTS);
      return false;
    }

    // Ensure the document folder for this group does not exist
    File docFolder = new File(Settings.getDocumentPath(), newname.replace('-', '/'));
    if (docFolder.exists()) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.FOLDER_EXISTS);
      return false;
    }
    boolean hasParent = newname.indexOf('-') != -1;

    // A name without a hyphen is a top-level project name, so only a group that is already a
    // project may be renamed to one.
    if (!GroupRule.isProject(current) && !hasParent) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.GROUP_TO_PROJECT,
          "Cannot turn a group into a project");
      return false;
    }

    // If the group is a project, its new template and web folders must not exist yet
    File webapp = new File(Settings.getContextPath());
    // Only projects own template and web folders. Both target folders must be free because the
    // rename thread moves the old ones into them.
    if (GroupRule.isProject(current)) {
      Kit newKit = KitFactory.getKit(newname);
      File template = KitResources.getOwnerDirectory(newKit, webapp);
      if (template.exists()) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.CONFIG_FOLDER_EXISTS,
            "Template folder " + newname + " already exists");
        return false;
      }
      File web = KitResources.getWebDirectory(newKit, webapp);
      if (web.exists()) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.CONFIG_FOLDER_EXISTS,
            "Woconfig folder " + newname + " already exists");
        return false;
      }
    }
    // If group is part of a project, then the project has to exist
    if (hasParent) {
      // Every ancestor must exist and be a project: for "a-b-c" this checks "a-b", then "a", and
      // stops at the first name without a hyphen.
      String name = newname.substring(0, newname.lastIndexOf('-'));
      while (true) {
        Group project;
        try {
          project = DatabaseQuery.getGroupByName(db, name);
        } catch (QueryFailedException ex) {
          LOGGER.error("Failed to load parent project from DB: {}", ex);
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load parent project from DB: " + ex.getMessage());
          return false;
        }
        if (project == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.PROJECT_MISSING,
              "Parent project " + name + " is missing");
          return false;
        }
        if (!GroupRule.isProject(project)) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.PROJECT_MISSING,
              "Parent project " + name + " is a group");
          return false;
        }
        if (name.indexOf('-') == -1)
          break;
        name = name.substring(0, name.lastIndexOf('-'));
      }
    }

    return true;
  }
}
