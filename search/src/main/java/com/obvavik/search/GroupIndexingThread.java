/*
 * Background job that gathers a group's comments, versions and documents or folders, and adds them
 * to one IndexBatch through helpers inherited from IndexingThreadBase. process works inside a
 * single Transaction: it computes the objects, sets the batch total and optionally clears the
 * group index first. It then indexes comments, then versions, then each file or folder, committing
 * and restarting the transaction before the file loop. setClearFirst, setFolderID and
 * addTypeToindex must be called before the job runs, because process reads clearFirst, folderid
 * and typesToIndex. writeThreadElements reports progress (alreadyDone of total) and the selected
 * types.
 */
package com.obvavik.search;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.utils.IndexingThreadBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.obvavik.flint.indexing.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GroupIndexingThread extends IndexingThreadBase {
  private static final Logger LOGGER = LoggerFactory.getLogger(GroupIndexingThread.class);

  private boolean clearFirst = false;

  /**
   * Null means the whole group; a value limits the run to that folder and skips the index-version
   * update at the end.
   */
  private Long folderid = null;

  private GroupIndexingThread(String username, String name, Group group) {
    super(username, name, group);
  }

  void setFolderID(Long folderID) {
    this.folderid = folderID;
  }

  void setClearFirst(boolean clear) {
    this.clearFirst = clear;
  }

  public void addTypeToindex( INDEXTYPE type) {
    typesToIndex.add(type);
  }

  @Override
  public void process() {
    // With no types requested, the job completes without opening the database.
    if (typesToIndex.isEmpty()) {
      complete("Nothing to Index!");
      return;
    }

    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database connection", ex);
      fail("Unable to open database connection: " + ex.getMessage());
      return;
    }

    Transaction tr = new Transaction(db);
    IndexBatch batch = null;
    try {
      tr.begin();
      Group group = DatabaseQuery.getGroupById(db, this.getGroupID());
      Member member = DatabaseQuery.getMemberByUsername(db, this.getUsername());

      batch = new IndexBatch(group.getId() + "/" + group.getName() + "/Indexing group " +
          group.getName()).withClearJob();

      // get all comments
      updateStatus(ProcessStage.Status.INPROGRESS, "Computing objects to index");
      Collection<XLink> comments = findComments(db, group);
      if (wasCancelled())
        return;

      // get all documents and folders
      List<URIToIndex> filefolders = findFileFolders(group, db);
      // A null list means findFileFolders has already called fail; complete is still called here.
      if (filefolders == null || wasCancelled()) {
        tr.abort();
        complete("Could not compute documents");
        return;
      }

      // Versions are derived from the file list, which is why documents are gathered even when
      // DOCUMENT was not requested; the list is only emptied afterwards.
      Map<Long, URI> versions = findVersions(db, group, filefolders);

      if (wasCancelled()) {
        tr.abort();
        return;
      }

      if (!typesToIndex.contains(INDEXTYPE.DOCUMENT)) {
        filefolders = new ArrayList<>();
      }

      // Each comment counts twice. Example: 3 comments, 5 versions and 10 files give 3*2+5+10 =
      // 21.
      total = comments.size() * 2 + versions.size() + filefolders.size();
      batch.increaseTotal(total);
      batch.setComputed();

      updateStatus(ProcessStage.Status.INPROGRESS, "Found " + total + " objects to index");


      // An empty run commits and finishes without clearing anything.
      if (total == 0) {
        tr.commit();
        complete("Nothing to index!");
        return;
      }

      if (clearFirst) {
        // If clearIndex throws, the group's index files are removed directly instead.
        GroupIndexReindexing.startReindexing(group.getId(), batch.getID(), false);
        try {
          IndexMaster.getInstance().clearIndex(batch, db, group, requester, false);
        } catch (Exception ex) {
          IndexMaster.removeIndexFiles(group.getId());
        }
      }

      // When a step returns false, work so far is committed and the finally block decides whether
      // to cancel and complete.
      if (!indexComments(comments, group, batch, db)) {
        tr.commit();
        return;
      }

      if (!indexVersions(versions, group, batch, db)) {
        tr.commit();
        return;
      }

      // Commits the comment and version work and opens a fresh transaction before the per-file
      // loop.
      tr.commitAndStart();

      for (URIToIndex dir : filefolders) {
        if (!indexFileFolder(dir, group, member, batch, db, tr)) {
          tr.commit();
          return;
        }
      }

      // The group's index version is recorded only for whole-group runs that cover both comments
      // and documents.
      if (folderid == null && typesToIndex.contains(INDEXTYPE.COMMENT) && typesToIndex.contains(INDEXTYPE.DOCUMENT))
        group.setIndexVersion(Settings.CURRENT_INDEX_VERSION);

      tr.commit();
    } catch (StartTransactionException ex) {
      fail("Failed to open transaction: " + ex.getMessage());
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to connect to the database", ex);
      fail("Failed to connect to the database: " + ex.getMessage());
      tr.abort();
    } catch (Exception ex) {
      LOGGER.error("Failed to index", ex);
      fail("Failed to index: " + ex.getMessage());
      tr.abort();
    } finally {
      // A cancel at any point aborts the transaction and cancels the batch with the count reached
      // so far; complete is still called afterwards, unless the job has already ended.
      if (wasCancelled()) {
        tr.abort();
        if (batch != null) {
          batch.cancel(alreadyDone);
        }
      }

      // The database is closed on every path after a successful open.
      db.close();
      // Skipped when fail or complete has already ended the job, so the job is not completed
      // twice.
      if (!isFinished()) complete("Finished adding objects to the indexing queue");
    }
  }

  public static GroupIndexingThread newInstance(String username, String title, Group group) {
    return new GroupIndexingThread(username, title, group);
  }

  /**
   * Returns an empty list when neither documents nor versions are wanted. In folder mode it
   * returns null after calling fail if the folder is missing, is not a folder, or is rejected by
   * addFolder. Otherwise it adds every group URI.
   */
  private List<URIToIndex> findFileFolders(Group group, Database db) throws DatabaseException, IOException {
    List<URIToIndex> filefolders = new ArrayList<URIToIndex>();

    if (!typesToIndex.contains(INDEXTYPE.DOCUMENT) && !typesToIndex.contains(INDEXTYPE.VERSION)) {
      return filefolders;
    }

    if (folderid != null) {
      URI folderuri = DatabaseQuery.getURIById(db, folderid);
      if(folderuri == null) {
        fail("Folder with uri " + folderid + " not found.");
        return null;
      }

      if(!URIRule.isFolder(folderuri)) {
        fail("URI with ID " + folderid +" is not a folder.");
        return null;
      }

      if (!addFolder(filefolders, folderuri, db)) {
        fail("Folder with URI ID " + folderid +" was ignored due to group properties or because archived.");
        return null;
      }
    } else {
      Collection<GroupURI> groupUris = group.getGroupURIsCol();

      for (GroupURI guri : groupUris) {
        addGroupURI(filefolders, guri, db);
      }
    }
    updateStatus(ProcessStage.Status.INPROGRESS, "Found " + filefolders.size() + " documents/folders to index");
    return filefolders;
  }

  /**
   * Types are written in lower case (DOCUMENT becomes "document"), and the types collection is
   * printed for JSON only.
   */
  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("indexing");

    out.startObject("progress");
    out.field("current", this.alreadyDone);
    out.field("total", this.total);
    out.endObject();

    out.startCollection("types", OutputPrinter.CollectionOption.JSON_ONLY);
    for (INDEXTYPE type : this.typesToIndex) {
      out.startObject("type");
      out.field("name", type.toString().toLowerCase());
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

}
