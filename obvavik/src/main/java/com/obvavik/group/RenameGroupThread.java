/*
 * Runs a group rename, archive or unarchive as a background process. Inside one database
 * transaction it renames the group record, moves its document folder, rewrites the paths of the
 * group's group URIs and URIs, and, for a project, renames each group whose name starts with the
 * old name plus a hyphen and moves the template, web and perspective folders. Every folder move
 * that succeeds is recorded as a new-to-old pair, so any exception can rename the folders back
 * before the transaction is aborted. The finally block closes the database, releases the folder
 * lock and calls complete; change logging runs only after the commit.
 */
package com.obvavik.group;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Flags;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.uri.URILocker;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rename a group.
 */
public final class RenameGroupThread extends ProcessThread {

  /**
   * RENAME alone recomputes the owner directory. ARCHIVE adds the 'd' flag and UNARCHIVE removes
   * it. ARCHIVE is logged as an archive, while RENAME and UNARCHIVE are both logged as renames.
   */
  public static enum RenameType {
    RENAME, ARCHIVE, UNARCHIVE
  }

  /**
   * The default logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(RenameGroupThread.class);

  /**
   * The new group name.
   */
  private final String newGroupName;

  /**
   * The type of renaming process.
   */
  private final RenameType type;

  /**
   * Used to track the progress.
   */
  private volatile int total = -1;

  /**
   * Used to track the progress.
   */
  private volatile int current = -1;

  /**
   * The new name is used exactly as given, so the caller must already have validated it.
   */
  public static RenameGroupThread rename(String username, Group gp, String newname) {
    return new RenameGroupThread(username, gp, newname, RenameType.RENAME);
  }

  public static RenameGroupThread archive(String username, Group gp, String newname) {
    return new RenameGroupThread(username, gp, newname, RenameType.ARCHIVE);
  }

  /**
   * Only a leading "archive-" is stripped, so "archive-acme-docs" becomes "acme-docs"; a name
   * without that prefix is left unchanged.
   */
  public static RenameGroupThread unarchive(String username, Group gp) {
    return new RenameGroupThread(username, gp, gp.getName().replaceFirst("^archive-", ""), RenameType.UNARCHIVE);
  }

  /**
   * The description and group are handed to ProcessThread; process later reads the group back
   * through getGroupID and getGroup.
   */
  private RenameGroupThread(String username, Group group, String newname, RenameType t) {
    super(username, "Renaming group " + group.getName() + " to " + newname, group);
    this.newGroupName = newname;
    this.type = t;
  }

  @Override
  public void process() {

    Database db;
    try {
      // If the database cannot be opened, the thread fails and completes before entering the try
      // block, so there is nothing to close or unlock.
      db = Database.open();
    } catch (DatabaseException e) {
      fail("Failed to open database: " + e.getMessage());
      complete("Fail");
      return;
    }

    // The lock path stays null until the lock is taken, so the finally block releases only a lock
    // this thread owns; the message is what complete receives.
    String movingFolder = null;
    String successMessage = null;

    Transaction tr = new Transaction(db);
    // Maps each folder's new location to its old one; revert walks this map when a later step
    // throws.
    Map<File, File> moved = new HashMap<File, File>();

    try {

      // Start transaction.
      tr.begin();

      // Retrieve group info
      Group group = DatabaseQuery.getGroupById(db, getGroupID());

      // Rename and/or change group as needed
      if (this.type == RenameType.ARCHIVE)
        group.setFlags(Flags.add(group.getFlags(), 'd'));
      else if (this.type == RenameType.UNARCHIVE)
        group.setFlags(Flags.remove(group.getFlags(), 'd'));
      // Retrieve default URI for that group
      GroupURI defGuri = GroupURIRule.getDefaultGroupURI(group);
      // The old name is captured before setName, because it is still needed for the old folder
      // paths, the child-name prefix and change logging.
      String existingName = group.getName();
      group.setName(this.newGroupName);
      if (this.type == RenameType.RENAME) {
        // A project becomes its own owner directory. Any other group uses the parent project name
        // derived from its new name.
        group.setOwnerDirectory(GroupRule.isProject(group) ? this.newGroupName : GroupRule.getParentProjectName(this.newGroupName));
      }
      // Only set the control group if current one is not public*
      String visibility = group.getControlGroupName();
      // A public control group is kept; otherwise the group stays its own control group under the
      // new name.
      if (!GroupRule.isPublicGroup(visibility))
        group.setControlGroupName(this.newGroupName);
      updateStatus(ProcessStage.Status.INPROGRESS, "DB Object has been renamed");

      // Move the folder
      File existingDocFolder = new File(Settings.getDocumentPath(), existingName.replace('-', '/'));
      File newDocFolder = new File(Settings.getDocumentPath(), this.newGroupName.replace('-', '/'));
      // The canonical path is used as the lock key, so different spellings of the same folder map
      // to one key.
      movingFolder = existingDocFolder.getCanonicalPath();
      // If another thread holds the lock, the path is cleared so the finally block does not
      // release that thread's lock. The return still passes through finally, which then completes
      // with "fail".
      String threadid = URILocker.getLocker(movingFolder);
      if (threadid != null) {
        movingFolder = null;
        fail("There are documents/folders currently being moved/shared");
        successMessage = "fail";
        tr.abort();
        return;
      }
      URILocker.lock(movingFolder, this.getThreadID());
      // A hyphen becomes a directory level, so "acme-docs" maps to acme/docs, and the acme parent
      // must exist before the rename.
      if (!newDocFolder.getParentFile().exists() && !newDocFolder.getParentFile().mkdirs())
        throw new IOException("Failed creating folder " + newDocFolder.getParentFile().getCanonicalPath());
      // renameTo signals failure by returning false, so it is turned into an IOException to reach
      // the revert path.
      if (!existingDocFolder.renameTo(newDocFolder))
        throw new IOException("Failed moving " + existingDocFolder.getCanonicalPath() + " to " + newDocFolder.getCanonicalPath());
      // The pair is recorded only after the move succeeds, so revert never tries to move back a
      // folder that was never moved.
      moved.put(newDocFolder, existingDocFolder);
      updateStatus(ProcessStage.Status.INPROGRESS, "Folder has been renamed");

      // Move the URIs
      if (defGuri != null) {
        // For example, with sitePrefix "/site" and new name "acme-docs", this becomes
        // "/site/acme/docs/".
        String newpathTruncated = TemplateConstants.get("sitePrefix") + '/'
            + this.newGroupName.replace('-', '/') + '/';
        // The trailing slash keeps prefix matches inside the folder: "/site/acme/docs/" does not
        // match "/site/acme/docs2/x".
        String defpathTruncated = GroupURIs.truncatePath(defGuri.getPath()) + '/';
        // Update the group URI paths
        Collection<GroupURI> guris = DatabaseQuery.getGroupURIsBySchemeHostPortSubpathCol(
            db, defGuri.getScheme(), defGuri.getHost().getName(), defGuri.getPort(), defpathTruncated);
        updateStatus(ProcessStage.Status.INPROGRESS, "Found " + guris.size() + " group folder" + (guris.size() == 1 ? "" : "s") + " to move");
        for (GroupURI guri : guris) {
          String path = guri.getPath();
          // Only the prefix is swapped: "/site/old/a/" becomes the new prefix followed by "a/".
          if (path != null && path.startsWith(defpathTruncated)) {
            guri.setPath(newpathTruncated + path.substring(defpathTruncated.length()));
          }
        }

        // The folder's own URI has no trailing slash, so it is fetched by exact path and given the
        // new prefix minus its final slash.
        URI defUri = DatabaseQuery.getURIBySchemeHostPortPath(
            db, defGuri.getScheme(), defGuri.getHost().getName(), defGuri.getPort(),
            defpathTruncated.substring(0, defpathTruncated.length() - 1));
        if (defUri != null) {
          defUri.setPath(newpathTruncated.substring(0, newpathTruncated.length() - 1));
        }

        String host = defGuri.getHost().getName();
        Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortSubpathCol(
            db, defGuri.getScheme(), host, defGuri.getPort(), defpathTruncated);
        updateStatus(ProcessStage.Status.INPROGRESS, "Found " + uris.size() + " folders/documents to move");
        // These volatile fields are read by the progress writers while this loop runs.
        this.total = uris.size();
        this.current = 0;

        // check it the group is being unarchived
        boolean unarchiving = getGroup().startsWith("archive-") && !this.newGroupName.startsWith("archive-");
        // Modification date set on every moved URI
        Date modified = new Date();
        for (URI uri : uris) {
          String path = uri.getPath();
          // The test is made on the lower-cased path, but the remainder appended to the new prefix
          // comes from the original path and keeps its case.
          if (path != null && path.toLowerCase().startsWith(defpathTruncated)) {
            // An exception thrown by these checks reaches the general catch, which reverts the
            // moved folders and aborts the transaction.
            if (unarchiving) {
              // previously archived, so big risk of duplicate download URI or publication!!!
              if (uri.getDocID() != null) {
                // might not be any problem, but we cannot fix it either
                URI otherOne = DatabaseQuery.getUriByHostDocumentID(db, host, uri.getDocID());
                if (otherOne != null)
                  // TODO: should we instead ensure the docID field is null?
                  throw new Exception("Cannot move URI " + uri.getId() + " because URI "
                      + otherOne.getId() + " already has the document ID " + uri.getDocID());
              }
              // Are there publications that already exist on this host
              List<Publication> publications = DatabaseQuery.getPublicationsByRootURIGroups(
                  db, uri.getId(), Collections.singletonList(getGroup()));
              // Each publication rooted at this URI is looked up by ID on the URI's host; an
              // existing one stops the whole process.
              if (publications != null && !publications.isEmpty()) {
                for (Publication publication : publications) {
                  Publication otherOne = DatabaseQuery.getPublicationByPublicationIDHost(
                      db, publication.getId(), uri.getHost());
                  if (otherOne != null)
                    throw new Exception("Cannot move URI " + uri.getId() + " because URI "
                        + otherOne.getRootURIId() + " already has the publication " + otherOne.getId());
                }
              }
            }

            // that can be done --- same group name does not matter
            uri.setPath(newpathTruncated + path.substring(defpathTruncated.length()));
            // Every moved URI gets the same timestamp, taken once before the loop.
            uri.setLastModified(modified);
            // URIs whose path does not match are skipped, so current can end below total.
            this.current++;
          }
        }
        // Setting total back to -1 hides the progress element once the URIs have been handled.
        total = -1;
        current = -1;
      }

      // If project, then rename the child groups and projects too
      Map<Group, String> renamed = new HashMap <Group, String>();
      // group already carries its new name at this point, so the project test applies to the
      // renamed record.
      if (GroupRule.isProject(group)) {
        // The hyphen stops a sibling such as "acmeco" from matching "acme". A child "acme-docs-a"
        // renamed from "acme" to "newco" becomes "newco" plus "-docs-a", which is "newco-docs-a".
        Collection<Group> children = DatabaseQuery.getGroupsByNameStartsWith(db, existingName + '-');
        for (Group child : children) {
          // Old names are kept per child so that each child's change can be logged against its
          // former name after the commit.
          renamed.put(child, child.getName());
          String newname = this.newGroupName + child.getName().substring(existingName.length());
          child.setName(newname);
          if (this.type == RenameType.ARCHIVE)
            child.setFlags(Flags.add(child.getFlags(), 'd'));
          else if (this.type == RenameType.UNARCHIVE)
            child.setFlags(Flags.remove(child.getFlags(), 'd'));
          // Children follow the same owner-directory and control-group rules as the group itself.
          if (this.type == RenameType.RENAME)
            child.setOwnerDirectory(GroupRule.isProject(child) ? newname : GroupRule.getParentProjectName(newname));
          // Only set the control group if current one is not public*
          visibility = child.getControlGroupName();
          if (!GroupRule.isPublicGroup(visibility))
            child.setControlGroupName(newname);
        }
        updateStatus(ProcessStage.Status.INPROGRESS, "Renamed " + children.size() + " groups/projects");

        // Move the template folder to the new project.
        File webapp = new File(Settings.getContextPath());
        // Kits are resolved from the old and new names to locate the old and new template and web
        // folders.
        Kit oldKit = KitFactory.getKit(existingName);
        Kit newKit = KitFactory.getKit(newGroupName);
        File oldtemplate = KitResources.getOwnerDirectory(oldKit, webapp);
        if (oldtemplate != null && oldtemplate.exists()) {
          File newtemplate = KitResources.getOwnerDirectory(newKit, webapp);
          if (!newtemplate.getParentFile().exists() && !newtemplate.getParentFile().mkdirs())
            throw new IOException("Failed creating folder " + newtemplate.getParentFile().getCanonicalPath());
          if (!oldtemplate.renameTo(newtemplate))
            throw new IOException("Failed moving " + oldtemplate.getCanonicalPath() + " to " + newtemplate.getCanonicalPath());
          moved.put(newtemplate, oldtemplate);
        }
        // Perspective folders sit beside the template folder and are named "<name>.<perspective>";
        // for example, "acme" with perspective "mobile" gives "acme.mobile".
        Collection<String> perspectives = KitResources.getPerspectives(existingName, webapp);
        for (String perspective : perspectives) {
          File oldpersp = new File(oldtemplate.getParentFile(), existingName + "." + perspective);
          if (oldpersp != null && oldpersp.exists()) {
            File newpersp = new File(KitResources.getOwnerDirectory(newKit, webapp).getParentFile(), newGroupName + "." + perspective);
            if (!newpersp.getParentFile().exists() && !newpersp.getParentFile().mkdirs())
              throw new IOException("Failed creating folder " + newpersp.getParentFile().getCanonicalPath());
            if (!oldpersp.renameTo(newpersp))
              throw new IOException("Failed moving " + oldpersp.getCanonicalPath() + " to " + newpersp.getCanonicalPath());
            moved.put(newpersp, oldpersp);
          }
        }

        // the web folder
        File oldweb = KitResources.getWebDirectory(oldKit, webapp);
        if (oldweb != null && oldweb.exists()) {
          File newweb = KitResources.getWebDirectory(newKit, webapp);
          if (!newweb.getParentFile().exists() && !newweb.getParentFile().mkdirs())
            throw new IOException("Failed creating folder " + newweb.getParentFile().getCanonicalPath());
          if (!oldweb.renameTo(newweb))
            throw new IOException("Failed moving " + oldweb.getCanonicalPath() + " to " + newweb.getCanonicalPath());
          moved.put(newweb, oldweb);
        }
        // The same perspective names are then looked for beside the web folder.
        for (String perspective : perspectives) {
          File oldpersp = new File(oldweb.getParentFile(), existingName + "." + perspective);
          if (oldpersp != null && oldpersp.exists()) {
            File newpersp = new File(KitResources.getWebDirectory(newKit, webapp).getParentFile(), newGroupName + "." + perspective);
            if (!newpersp.getParentFile().exists() && !newpersp.getParentFile().mkdirs())
              throw new IOException("Failed creating folder " + newpersp.getParentFile().getCanonicalPath());
            if (!oldpersp.renameTo(newpersp))
              throw new IOException("Failed moving " + oldpersp.getCanonicalPath() + " to " + newpersp.getCanonicalPath());
            moved.put(newpersp, oldpersp);
          }
        }
        updateStatus(ProcessStage.Status.INPROGRESS, "Moved template and web folders");
      }

      // The success message is set before the commit; if the commit throws, the catch overwrites
      // it with "fail".
      successMessage = "Successfully renamed group " + existingName + " to " + this.newGroupName;

      // reset the (new) user preferences on next login
      Member mem = DatabaseQuery.getMemberByUsername(db, getUsername());
      // Only the member who started the process has their cached details removed.
      if (mem != null) {
        UserDetailsManager user_manager = new UserDetailsManager();
        user_manager.remove(mem.getId());
      }

      // commit!
      tr.commit();

      // Log change for versioning
      try {
      // Changes are logged after the commit, so a logging failure leaves the rename in place and
      // only raises a warning.
      if (GroupRule.isProject(group)) {
        if (this.type == RenameType.ARCHIVE) {
          ChangesManager.getInstance().archiveProject(db, group, existingName);
          for (Group gp : renamed.keySet()) {
            if (GroupRule.isProject(gp))
              ChangesManager.getInstance().archiveProject(db, gp, renamed.get(gp));
            else
              ChangesManager.getInstance().archiveGroup(db, gp, renamed.get(gp));
          }
        } else {
          ChangesManager.getInstance().renameProject(db, group, existingName);
          for (Group gp : renamed.keySet()) {
            if (GroupRule.isProject(gp))
              ChangesManager.getInstance().renameProject(db, gp, renamed.get(gp));
            else
              ChangesManager.getInstance().renameGroup(db, gp, renamed.get(gp));
          }
        }
      } else {
        if (this.type == RenameType.ARCHIVE)
          ChangesManager.getInstance().archiveGroup(db, group, existingName);
        else
          ChangesManager.getInstance().renameGroup(db, group, existingName);
      }
      } catch (Exception ex) {
        LOGGER.error("Failed to log change:", ex);
        updateStatus(ProcessStage.Status.WARNING, "Failed to log change");
      }

    } catch (IOException ex) {
      // If file error, undo file renames.
      LOGGER.error("Failed to move folder:", ex);
      // Folders are moved back before the transaction is aborted, so files and database both
      // return to the old name.
      revert(moved);
      fail("Failed to move folder: " + ex.getMessage());
      successMessage = "fail";
      tr.abort();
      return;
    } catch (DatabaseException e) {
      revert(moved);
      fail("Failed to query database: " + e.getMessage());
      successMessage = "fail";
      tr.abort();
      return;
    } catch (Exception e) {
      revert(moved);
      fail("Failed error: " + e.getMessage());
      successMessage = "fail";
      tr.abort();
      return;
    } finally {
      // This block runs on every path out of the try, including the early return when the folder
      // is locked.
      db.close();
      db = null;
      if (movingFolder != null)
        URILocker.unlock(movingFolder);
      // complete receives either the success message or "fail".
      complete(successMessage);
    }
  }

  /**
   * Entries are undone in HashMap order, which is unspecified. A failed move back is logged and
   * flagged as a warning, and the remaining entries are still tried.
   */
  private void revert(Map<File, File> moved) {
    for (Map.Entry<File, File> m : moved.entrySet()) {
      File newone = m.getKey();
      File oldone = m.getValue();
      if (!newone.renameTo(oldone)) {
        LOGGER.error("Failed to move folder {} to {}", newone.getAbsolutePath(), oldone.getAbsoluteFile());
        this.updateStatus(ProcessStage.Status.WARNING, "Failed to move a folder back");
      }
    }
  }

  /**
   * Progress is written only while total is positive, that is during the URI loop when at least
   * one URI was found.
   */
  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
    if (this.total > 0) {
      xml.openElement("progress", false);
      xml.attribute("total", this.total);
      xml.attribute("current", this.current);
      xml.closeElement();
    }
  }

  /**
   * Writes the same progress data as addThreadElements, through an OutputPrinter instead of XML.
   */
  @Override
  public void writeThreadElements(OutputPrinter out) {
    if (this.total > 0) {
      out.startObject("progress");
      out.field("total", this.total);
      out.field("current", this.current);
      out.endObject();
    }
  }
}
