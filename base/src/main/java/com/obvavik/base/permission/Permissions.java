package com.obvavik.base.permission;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The permissions of the member making a request.
 *
 * <p>Filled by the {@link PermissionManager} when a check is made: who the member is, and what the
 * member may do in the group the last check was about.
 */
public final class Permissions {

  /** Name of the group holding the administrators. */
  static final String ADMIN_GROUP = "admin";

  private @Nullable Long memberId;

  private @Nullable UserDetails userDetails;

  private @Nullable Boolean admin;

  private @Nullable String statusMessage;

  private boolean archivedGroups = false;

  // Rights in the group of the last check (false until worked out)
  private Boolean viewGroup = Boolean.FALSE;
  private Boolean viewMembers = Boolean.FALSE;
  private Boolean viewURI = Boolean.FALSE;
  private Boolean editGroup = Boolean.FALSE;
  private Boolean archiveGroup = Boolean.FALSE;
  private Boolean deleteGroup = Boolean.FALSE;
  private Boolean configProject = Boolean.FALSE;
  private Boolean editURI = Boolean.FALSE;
  private Boolean archiveURI = Boolean.FALSE;
  private Boolean deleteURI = Boolean.FALSE;
  private Boolean addURLs = Boolean.FALSE;
  private Boolean addXLinks = Boolean.FALSE;
  private Boolean addEditXLinks = Boolean.FALSE;
  private Boolean addWorkflowXLinks = Boolean.FALSE;
  private Boolean editXLinks = Boolean.FALSE;
  private Boolean archiveXLinks = Boolean.FALSE;
  private Boolean deleteXLinks = Boolean.FALSE;
  private Boolean editAllXLinks = Boolean.FALSE;
  private Boolean archiveAllXLinks = Boolean.FALSE;
  private Boolean deleteAllXLinks = Boolean.FALSE;
  private Boolean approveAllXLinks = Boolean.FALSE;
  private Boolean assignAllXLinks = Boolean.FALSE;
  private Boolean setGroups = Boolean.FALSE;

  public Permissions() {
  }

  /**
   * Sets the member the permissions are for; everything worked out for another member is cleared.
   */
  void setMember(@Nullable Long id, @Nullable UserDetails details) {
    if (id == null || !id.equals(this.memberId)) this.admin = null;
    this.memberId = id;
    this.userDetails = details;
    this.statusMessage = null;
  }

  /**
   * @param archived Whether archived groups are displayed
   */
  void setArchivedGroups(boolean archived) {
    this.archivedGroups = archived;
  }

  void setStatusMessage(@Nullable String message) {
    this.statusMessage = message;
  }

  /**
   * @return <code>true</code> if the member is in the admin group.
   */
  boolean isAdmin(Database db) throws DatabaseException {
    if (this.admin == null) {
      Group group = DatabaseQuery.getGroupByName(db, ADMIN_GROUP);
      this.admin = group != null && role(db, group) != null;
    }
    return this.admin;
  }

  /**
   * Returns the strongest role of the member in the group, directly or through a subgroup, among
   * memberships that are not disabled, invited or moderated (flag 'd').
   *
   * @return the role or <code>null</code> if the member is not an active member.
   */
  @Nullable Role role(Database db, @Nullable Group group) throws DatabaseException {
    if (this.memberId == null || group == null) return null;
    Collection<MemberForGroup> memberships = DatabaseQuery.getMemberForGroupsByGroupIdMemberId(db, group.getId(), this.memberId, true);
    Role best = null;
    for (MemberForGroup mfg : memberships) {
      String flags = mfg.getEditorFlags();
      if (flags != null && flags.indexOf('d') != -1) continue;
      boolean editor = Boolean.TRUE.equals(mfg.getEditor());
      Role role = Role.forFlagsEditorModerator(flags != null ? flags : "", editor, mfg.getModerator() != null);
      if (role == null) role = editor ? Role.CONTRIBUTOR : Role.REVIEWER;
      if (best == null || role.ordinal() > best.ordinal()) best = role;
    }
    return best;
  }

  /**
   * Works out the rights of the member in the specified group.
   *
   * <p>Administrators may do everything; otherwise rights follow the member's role in the group
   * ('e' manager, 'a' approver, editor for contributors, 'g' guest), the role in the project the
   * group belongs to, and the group flags ('p' public, 'd' archived, 'f' project).
   */
  void load(Database db, @Nullable Group group) throws DatabaseException {
    boolean isAdmin = isAdmin(db);
    boolean loggedIn = isLoggedIn();
    Role role = role(db, group);
    boolean isProject = group != null && group.hasFlag('f');
    Group project = group != null && !isProject ? project(db, group) : null;
    Role projectRole = project != null ? role(db, project) : null;
    boolean isPublic = group != null && group.hasFlag('p');
    boolean archived = group != null && group.hasFlag('d');
    boolean member = role != null;
    boolean guest = role == Role.GUEST;
    boolean editor = role != null && role.isEditor();
    boolean manager = role != null && role.hasFlag('e');
    boolean approver = role != null && role.hasFlag('a');
    boolean projectManager = isAdmin || (projectRole != null && projectRole.hasFlag('e'));
    this.viewGroup         = group != null && (isAdmin || member || isPublic);
    this.viewURI           = this.viewGroup;
    this.viewMembers       = group != null && (isAdmin || (member && !guest));
    this.editGroup         = group != null && (isAdmin || manager || projectManager);
    this.configProject     = group != null && (isAdmin || (isProject ? manager : projectManager));
    this.archiveGroup      = group != null && (isAdmin || (!isProject && projectManager));
    this.deleteGroup       = this.archiveGroup;
    this.addXLinks         = group != null && loggedIn && !archived && (isAdmin || (member && !guest) || isPublic);
    this.editXLinks        = this.addXLinks;
    this.archiveXLinks     = this.addXLinks;
    this.addEditXLinks     = group != null && !archived && (isAdmin || editor);
    this.addURLs           = this.addEditXLinks;
    this.editURI           = this.addEditXLinks;
    this.archiveURI        = this.addEditXLinks;
    this.setGroups         = this.addEditXLinks;
    this.addWorkflowXLinks = group != null && !archived && (isAdmin || manager || approver);
    this.deleteURI         = group != null && !archived && (isAdmin || manager);
    this.deleteXLinks      = group != null && (isAdmin || manager);
    this.editAllXLinks     = this.deleteXLinks;
    this.archiveAllXLinks  = this.deleteXLinks;
    this.deleteAllXLinks   = this.deleteXLinks;
    this.assignAllXLinks   = this.deleteXLinks;
    this.approveAllXLinks  = group != null && (isAdmin || approver);
  }

  /**
   * @return the project a group belongs to: the group named before its last '-'.
   */
  private static @Nullable Group project(Database db, Group group) throws DatabaseException {
    String name = group.getName();
    int dash = name.lastIndexOf('-');
    if (dash <= 0) return null;
    return DatabaseQuery.getGroupByName(db, name.substring(0, dash));
  }

  // Public getters
  // ----------------------------------------------------------------------------------------------

  /**
   * @return the ID of the authenticated member, <code>null</code> when not signed in.
   */
  public @Nullable Long getMemberId() {
    return this.memberId;
  }

  /**
   * @return the details of the authenticated member, <code>null</code> when not signed in.
   */
  public @Nullable UserDetails getUserDetails() {
    return this.userDetails;
  }

  /**
   * @return <code>true</code> if a member is signed in.
   */
  public boolean isLoggedIn() {
    return this.memberId != null;
  }

  /**
   * @return why the last check failed when it was not the member's rights, for example
   *         "webSiteAddress" when the host name is not the one the licence allows.
   */
  public @Nullable String getStatusMessage() {
    return this.statusMessage;
  }

  /**
   * @return the names of the groups the member belongs to, sorted; archived groups (renamed
   *         "archive-...") only when the member displays them.
   */
  public List<String> getDisplayGroups() {
    UserDetails details = this.userDetails;
    if (details == null) return Collections.emptyList();
    List<String> groups = new ArrayList<>(details.flags().keySet());
    if (!this.archivedGroups) groups.removeIf(name -> name.startsWith("archive-"));
    Collections.sort(groups);
    return groups;
  }

  public Boolean getAdminSystem() {
    return Boolean.valueOf(Boolean.TRUE.equals(this.admin));
  }

  public Boolean getAdminDatabase() {
    return Boolean.valueOf(Boolean.TRUE.equals(this.admin));
  }

  public Boolean getEditAllURLs() {
    return Boolean.valueOf(Boolean.TRUE.equals(this.admin));
  }

  public Boolean getViewGroup() {
    return this.viewGroup;
  }

  public Boolean getViewMembers() {
    return this.viewMembers;
  }

  public Boolean getViewURI() {
    return this.viewURI;
  }

  public Boolean getEditGroup() {
    return this.editGroup;
  }

  public Boolean getArchiveGroup() {
    return this.archiveGroup;
  }

  public Boolean getDeleteGroup() {
    return this.deleteGroup;
  }

  public Boolean getConfigProject() {
    return this.configProject;
  }

  public Boolean getEditURI() {
    return this.editURI;
  }

  public Boolean getArchiveURI() {
    return this.archiveURI;
  }

  public Boolean getDeleteURI() {
    return this.deleteURI;
  }

  public Boolean getAddURLs() {
    return this.addURLs;
  }

  public Boolean getAddXLinks() {
    return this.addXLinks;
  }

  public Boolean getAddEditXLinks() {
    return this.addEditXLinks;
  }

  public Boolean getAddWorkflowXLinks() {
    return this.addWorkflowXLinks;
  }

  public Boolean getEditXLinks() {
    return this.editXLinks;
  }

  public Boolean getArchiveXLinks() {
    return this.archiveXLinks;
  }

  public Boolean getDeleteXLinks() {
    return this.deleteXLinks;
  }

  public Boolean getEditAllXLinks() {
    return this.editAllXLinks;
  }

  public Boolean getArchiveAllXLinks() {
    return this.archiveAllXLinks;
  }

  public Boolean getDeleteAllXLinks() {
    return this.deleteAllXLinks;
  }

  public Boolean getApproveAllXLinks() {
    return this.approveAllXLinks;
  }

  public Boolean getAssignAllXLinks() {
    return this.assignAllXLinks;
  }

  public Boolean getSetGroups() {
    return this.setGroups;
  }

}
