/*
 * Declares the callbacks that ChangesManager makes on the reporting thread, one listener after
 * another, for changes to groups, projects, members, memberships, group folders, versions,
 * workflows, comments, tasks, URIs and publications. The startBatch and completeBatch pair
 * brackets a named batch, and changes reported under that name in between receive the same
 * ChangesBatch object. The batch, member, membership and group folder callbacks default to doing
 * nothing, so an implementation only has to provide the others. A RuntimeException thrown from any
 * callback is logged by the manager, and the remaining listeners are still called.
 */
package com.obvavik.base.changes;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Receives the changes reported to the {@link ChangesManager}.
 *
 * <p>The batch is <code>null</code> for a change reported outside a batch.
 */
public interface ChangesListener {

  /**
   * Called once when a thread starts a batch name it has not already opened; a nested start of the
   * same name on that thread only deepens the batch and does not call this again.
   */
  default void startBatch(Database db, ChangesBatch batch) {
  }

  /**
   * Called once, when the nesting depth of the batch drops to zero. For example, start A, start A,
   * complete A makes no call, and the second complete A makes it. The batch has already left the
   * thread's open batches, so later changes under that name arrive with a null batch.
   */
  default void completeBatch(Database db, ChangesBatch batch) {
  }

  // Groups and projects

  void deleteGroup(Database db, @Nullable ChangesBatch batch, Long groupid, String name);

  /**
   * May receive a batch, because the manager has a batched variant of this report.
   */
  void createGroup(Database db, @Nullable ChangesBatch batch, Group group);

  /**
   * ChangesManager reports this and most other group and project changes without a batch name, so
   * the batch is null here.
   */
  void modifyGroup(Database db, @Nullable ChangesBatch batch, Group group);

  void modifyGroupProperties(Database db, @Nullable ChangesBatch batch, Group group);

  void archiveGroup(Database db, @Nullable ChangesBatch batch, Group group, String name);

  void renameGroup(Database db, @Nullable ChangesBatch batch, Group group, String name);

  void createProject(Database db, @Nullable ChangesBatch batch, Group project);

  /**
   * Receives only the id and the name rather than a Group.
   */
  void deleteProject(Database db, @Nullable ChangesBatch batch, Long projectid, String name);

  void modifyProject(Database db, @Nullable ChangesBatch batch, Group project);

  void archiveProject(Database db, @Nullable ChangesBatch batch, Group project, String name);

  void renameProject(Database db, @Nullable ChangesBatch batch, Group project, String name);

  // Members and memberships

  default void createMember(Database db, @Nullable ChangesBatch batch, Member member) {
  }

  /**
   * ChangesManager reports member changes with a null batch; only membership creation can carry a
   * batch.
   */
  default void modifyMember(Database db, @Nullable ChangesBatch batch, Member member) {
  }

  default void deleteMember(Database db, @Nullable ChangesBatch batch, Long memberid, String username, String email) {
  }

  default void createMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) {
  }

  default void modifyMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) {
  }

  default void deleteMembership(Database db, @Nullable ChangesBatch batch, Long membershipid, Group group) {
  }

  // Group folders

  default void createGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups) {
  }

  default void modifyGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups) {
  }

  /**
   * Receives the id and the path of the group folder together with the groups it belonged to.
   */
  default void deleteGroupfolder(Database db, @Nullable ChangesBatch batch, Long guriid, String path, Collection<Group> groups) {
  }

  // Versions, workflows, comments and tasks

  void createVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups);

  void archiveVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups);

  /**
   * ChangesManager's createWorkflow also accepts the URI, but only the workflow and the groups
   * reach this callback.
   */
  void createWorkflow(Database db, @Nullable ChangesBatch batch, XLink workflow, Collection<Group> groups);

  void deleteWorkflow(Database db, @Nullable ChangesBatch batch, Long workflow, Collection<Group> groups);

  void createComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  void modifyComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  void archiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  void unarchiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups);

  /**
   * Receives only the id of the comment.
   */
  void deleteComment(Database db, @Nullable ChangesBatch batch, Long commentid, Collection<Group> groups);

  void taskUpdated(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups);

  // URIs

  void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups);

  /**
   * The groups are those the URI changed for. When the reporter passes null, the manager loads all
   * the URI's groups from the database, and it passes an empty collection if that query fails.
   */
  void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups);

  void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups);

  /**
   * Reached through ChangesManager.deleteURI when URIRule.isFolder is false, or directly; docid
   * may be null.
   */
  void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid, String docid, String path, Collection<Group> groups);

  /**
   * Reached through ChangesManager.deleteURI when URIRule.isFolder is true.
   */
  void deleteFolder(Database db, @Nullable ChangesBatch batch, Long uriid, String docid, String path, Collection<Group> groups);

  void deleteURL(Database db, @Nullable ChangesBatch batch, Long uriid, String docid, String path, Collection<Group> groups);

  // Publications

  void createPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added);

  /**
   * Splits the publication's URIs into those added, modified and removed, and lists separately the
   * ids of URIs that were deleted.
   */
  void modifyPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added,
      Collection<URI> modified, Collection<URI> removed, Collection<Long> deletedUriids);

  void deletePublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> removed);

}
