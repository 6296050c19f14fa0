package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules for groups and projects.
 *
 * <p>A group is named after its project: "acme-docs" is the group "docs" of the project "acme",
 * and its documents are in the folder <code>acme/docs</code> of the documents folder.
 *
 * <p>Group flags (DGROUP.Flags), one letter each:
 * <ul>
 *   <li>'f' project, 'd' archived, 'p' public access, 'o' common group;</li>
 *   <li>'a' anyone may comment, 'l' logged-in users may comment (otherwise members only);</li>
 *   <li>'m' comments of reviewers are moderated, 'x' all comments are moderated;</li>
 *   <li>'c' registration needs confirmation, 'r' registration is moderated;</li>
 *   <li>'t' new members are contributors, 'g' new members are guests (otherwise reviewers);</li>
 *   <li>'y' daily, 'k' weekly, 'n' no default notification (otherwise immediate);</li>
 *   <li>'u' members may edit URLs, 'v' PSML only.</li>
 * </ul>
 */
public final class GroupRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(GroupRule.class);

  /** Names that cannot be used for projects. */
  public static final Set<String> RESERVED_PROJECT_NAMES =
      Collections.unmodifiableSet(new HashSet<>(Arrays.asList("public", "admin", "member", "archive")));

  /** A group name: words of letters, digits and underscores separated by hyphens. */
  private static final Pattern GROUP_NAME = Pattern.compile("[a-zA-Z0-9_]+(-[a-zA-Z0-9_]+)*");

  /** Folder of the template with the documents copied into new groups. */
  private static final String NEW_GROUP_FOLDER = "NewGroup";

  private GroupRule() {
  }

  // Names ----------------------------------------------------------------------------------------

  /**
   * @param name a full group name
   * @return true if the name is well-formed and does not use a reserved name or prefix
   */
  public static boolean isValidGroupName(@Nullable String name) {
    if (name == null || !GROUP_NAME.matcher(name).matches()) return false;
    String lower = name.toLowerCase();
    return !RESERVED_PROJECT_NAMES.contains(lower) && !lower.startsWith("member-") && !lower.startsWith("archive-");
  }

  /**
   * @param group the group
   * @return the name of the top-level project ("acme" for "acme-sub-docs")
   */
  public static String getTopProjectName(Group group) {
    String name = group.getName();
    int dash = name.indexOf('-');
    return dash == -1 ? name : name.substring(0, dash);
  }

  /**
   * @param name a group name
   * @return the name of the parent project ("acme-sub" for "acme-sub-docs"), the name itself if it
   *         has no parent
   */
  public static String getParentProjectName(String name) {
    int dash = name.lastIndexOf('-');
    return dash == -1 ? name : name.substring(0, dash);
  }

  public static boolean isPublicGroup(@Nullable String name) {
    return "public".equals(name);
  }

  public static boolean isAdminGroup(@Nullable String name) {
    return "admin".equals(name);
  }

  /**
   * @param name a group name
   * @return true for the personal groups of members ("member-12-home")
   */
  public static boolean isPersonalGroup(@Nullable String name) {
    return name != null && name.startsWith("member-") && name.indexOf('-', 7) != -1;
  }

  /**
   * @param memberid the member id
   * @return the name of the personal group of the member
   */
  public static String getMemberPersonalGroupname(Long memberid) {
    return getMemberPersonalProjectname(memberid) + "-home";
  }

  static String getMemberPersonalProjectname(Long memberid) {
    return "member-" + memberid;
  }

  // Flags ----------------------------------------------------------------------------------------

  static boolean hasFlag(@Nullable Group group, char flag) {
    return group != null && group.getFlags() != null && group.getFlags().indexOf(flag) != -1;
  }

  public static boolean isProject(@Nullable Group group) {
    return hasFlag(group, 'f');
  }

  public static boolean isArchived(@Nullable Group group) {
    return hasFlag(group, 'd');
  }

  public static boolean isCommonGroup(@Nullable Group group) {
    return hasFlag(group, 'o');
  }

  /**
   * @return true if comments posted to the group must be accepted by a moderator
   */
  public static boolean moderationRequired(@Nullable Group group) {
    return hasFlag(group, 'x');
  }

  /**
   * @return true if comments received by email for the group must be accepted by a moderator
   */
  public static boolean emailModerationRequired(@Nullable Group group) {
    return hasFlag(group, 'x') || hasFlag(group, 'm');
  }

  /**
   * @param group the group
   * @return the template (kit) of the group: its owner directory, "default" if it has none
   */
  public static String getTemplate(Group group) {
    String owner = group.getOwnerDirectory();
    return owner != null ? owner : "default";
  }

  /**
   * @return the CSS styles of the owners of the groups ("owner/default")
   */
  public static Collection<? extends String> getCSSOwnerStyles(Collection<Group> groups) {
    Set<String> styles = new LinkedHashSet<>();
    for (Group g : groups) {
      if (g.getOwnerDirectory() != null) styles.add(g.getOwnerDirectory() + "/default");
    }
    return styles;
  }

  // Access ---------------------------------------------------------------------------------------

  public static boolean userHasAccess(@Nullable Group group, @Nullable Permissions permissions) {
    return userHasAccess(group, permissions == null ? null : permissions.getUserDetails());
  }

  /**
   * @return true if the group is public or the user is a member or an administrator
   */
  public static boolean userHasAccess(@Nullable Group group, @Nullable UserDetails details) {
    if (group == null) return false;
    if (hasFlag(group, 'p') || isPublicGroup(group.getName())) return true;
    if (details == null) return false;
    Map<String, String> flags = details.flags();
    return flags != null && (flags.containsKey(group.getName()) || MemberRule.isAdministrator(flags));
  }

  /**
   * @return true if invitations to the group must be accepted (group property
   *         <code>acceptInvitationRequired</code>)
   */
  public static boolean acceptInvitationRequired(Database db, Group group) {
    try {
      return Boolean.parseBoolean(GroupProperties.get(db, group).getProperty("acceptInvitationRequired", "false"));
    } catch (IOException | QueryFailedException ex) {
      LOGGER.error("Unable to load properties of group {}", group.getName(), ex);
      return false;
    }
  }

  // Lookups --------------------------------------------------------------------------------------

  /**
   * @param db         the database
   * @param nameOrId   a group name or id (digits)
   * @return the group or null
   */
  public static @Nullable Group getGroup(Database db, @Nullable String nameOrId) throws QueryFailedException {
    if (nameOrId == null || nameOrId.isEmpty()) return null;
    if (nameOrId.matches("[1-9][0-9]{0,18}")) {
      try {
        Group g = DatabaseQuery.getGroupById(db, Long.valueOf(nameOrId));
        if (g != null) return g;
      } catch (NumberFormatException ex) {
        // Too large for an id: looked up by name
      }
    }
    return DatabaseQuery.getGroupByName(db, nameOrId);
  }

  public static @Nullable Group getPublicGroup(Database db) throws QueryFailedException {
    return DatabaseQuery.getGroupByName(db, "public");
  }

  public static @Nullable Group getMemberProject(Database db) {
    return getGroupQuietly(db, "member");
  }

  public static @Nullable Group getMemberPersonalProject(Database db, Member member) {
    return getGroupQuietly(db, getMemberPersonalProjectname(member.getId()));
  }

  public static @Nullable Group getMemberPersonalGroup(Database db, Member member) {
    return getGroupQuietly(db, getMemberPersonalGroupname(member.getId()));
  }

  static @Nullable Group getGroupQuietly(Database db, String name) {
    try {
      return DatabaseQuery.getGroupByName(db, name);
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load group {}", name, ex);
      return null;
    }
  }

  public static Collection<Group> getGroupsByNames(Database db, List<String> names) throws DatabaseException {
    return getGroupsByNames(db, (Collection<String>) names);
  }

  /**
   * @return the groups with these names, unknown names are ignored
   */
  public static Collection<Group> getGroupsByNames(Database db, @Nullable Collection<String> names) {
    List<Group> groups = new ArrayList<>();
    if (names == null) return groups;
    for (String name : names) {
      Group g = getGroupQuietly(db, name.trim());
      if (g != null && !groups.contains(g)) groups.add(g);
    }
    return groups;
  }

  /**
   * @param group a group or project
   * @return the project the group takes its templates from (its parent project)
   */
  public static @Nullable Group getTemplateProject(Database db, Group group) {
    if (isProject(group)) return group;
    return getGroupQuietly(db, getParentProjectName(group.getName()));
  }

  /**
   * @return the group URI of the folder of the group ("/ps/acme/docs/*"), null if it has none
   */
  public static @Nullable GroupURI getFolderGroupURI(Group group) {
    String path = getGroupPath(group.getName()) + "/*";
    for (GroupURI guri : group.getGroupURIsCol()) {
      if (path.equals(guri.getPath())) return guri;
    }
    return null;
  }

  /**
   * @return the path of the folder of a group in URIs, for example "/ps/acme/docs"
   */
  static String getGroupPath(String groupname) {
    return GlobalSettings.getSitePrefix() + '/' + groupname.replace('-', '/');
  }

  /**
   * @return the folder of the group in the documents folder
   */
  static File getGroupFolder(String groupname) {
    return new File(Settings.getDocumentPath(), groupname.replace('-', File.separatorChar));
  }

  /**
   * @return the group in which the edits of the URI are recorded: the default group of the URI, or
   *         the group given when the URI has none
   */
  public static Group getEditGroup(Database db, Group group, URI uri) {
    Group def = URIRule.getDefaultGroupForURI(uri);
    return def != null ? def : group;
  }

  /**
   * @return the groups that see the edits of the URI: the groups sharing it, with the edit group
   */
  public static Collection<Group> getEditGroups(Database db, Group group, URI uri) {
    List<Group> groups = new ArrayList<>();
    try {
      groups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to load groups of URI {}", uri.getId(), ex);
    }
    Group edit = getEditGroup(db, group, uri);
    if (!containsGroup(groups, edit)) groups.add(0, edit);
    return groups;
  }

  // Collections ----------------------------------------------------------------------------------

  public static Collection<String> getGroupNames(Collection<Group> groups) {
    List<String> names = new ArrayList<>(groups.size());
    for (Group g : groups) names.add(g.getName());
    return names;
  }

  public static boolean containsGroup(Collection<Group> groups, @Nullable Group group) {
    if (group == null) return false;
    for (Group g : groups) {
      if (g.getId().equals(group.getId())) return true;
    }
    return false;
  }

  /**
   * @return true unless both collections hold the same groups
   */
  public static boolean areGroupsDifferent(Collection<Group> groups1, Collection<Group> groups2) {
    for (Group g : groups1) if (!containsGroup(groups2, g)) return true;
    for (Group g : groups2) if (!containsGroup(groups1, g)) return true;
    return false;
  }

  public static Collection<Group> removeCommonGroups(Collection<Group> groups) {
    List<Group> kept = new ArrayList<>();
    for (Group g : groups) if (!isCommonGroup(g)) kept.add(g);
    return kept;
  }

  public static Collection<Group> removeAdminGroup(Collection<Group> groups) {
    List<Group> kept = new ArrayList<>();
    for (Group g : groups) if (!isAdminGroup(g.getName())) kept.add(g);
    return kept;
  }

  public static Collection<Group> removePublicGroup(Collection<Group> groups) {
    List<Group> kept = new ArrayList<>();
    for (Group g : groups) if (!isPublicGroup(g.getName())) kept.add(g);
    return kept;
  }

  /**
   * @param names   group names
   * @param project a project name
   * @return the names of the project and its groups
   */
  public static Collection<String> removeNonProjectGroupnames(Collection<String> names, String project) {
    List<String> kept = new ArrayList<>();
    for (String n : names) {
      if (n.equals(project) || n.startsWith(project + '-')) kept.add(n);
    }
    return kept;
  }

  /**
   * @return true if the group is a subgroup of one of the groups
   */
  public static boolean isSubGroup(Collection<Group> groups, Group group) {
    for (Group g : groups) {
      for (GroupForGroup gfg : g.getMemberGroups()) {
        if (gfg.getMemberGroup() != null && gfg.getMemberGroup().getId().equals(group.getId())) return true;
      }
    }
    return false;
  }

  /**
   * Keeps the groups that share the URI, their subgroups and the personal group of the member.
   *
   * @param groups    the groups to filter
   * @param uriGroups the groups of the URI
   * @param memberid  the member (may be null)
   * @return the groups kept
   */
  public static Collection<Group> removeNonURIGroupsSubgroups(Collection<Group> groups, Collection<Group> uriGroups,
      @Nullable Long memberid) {
    String personal = memberid == null ? null : getMemberPersonalGroupname(memberid);
    List<Group> kept = new ArrayList<>();
    for (Group g : groups) {
      if (containsGroup(uriGroups, g) || isSubGroup(uriGroups, g) || g.getName().equals(personal)) kept.add(g);
    }
    return kept;
  }

  // Changes --------------------------------------------------------------------------------------

  /**
   * Creates, inserts and links a group with its group URI, folder and the member as manager.
   */
  static Group createGroup(Database db, String name, String description, @Nullable String flags,
      @Nullable String ownerDirectory, @Nullable String host, @Nullable Member member) throws DatabaseException {
    Group group = Group.create(db);
    group.setName(name);
    group.setDescription(description);
    group.setFlags(flags);
    group.setOwnerDirectory(ownerDirectory);
    group = group.insert(db);
    // Group URI of the folder of the group
    GroupURI guri = GroupURIRule.getOrCreateGroupURI(db, Settings.getServerScheme(),
        host != null ? host : Settings.getServerHost(), Settings.getServerPort(), getGroupPath(name) + "/*");
    GroupURIForGroup gufg = GroupURIForGroup.create(db);
    gufg.setGroup(group);
    gufg.setGroupURI(guri);
    gufg.setEditURIs(hasFlag(group, 'u'));
    group.addGroupURIs(gufg);
    guri.addGroups(gufg);
    // Documents folder
    File folder = getGroupFolder(name);
    if (!folder.exists() && !folder.mkdirs()) LOGGER.warn("Unable to create folder {}", folder);
    if (member != null) addManager(db, group, member);
    return group;
  }

  /**
   * Adds the member to the group as manager.
   */
  static MemberForGroup addManager(Database db, Group group, Member member) throws DatabaseException {
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setGroup(group);
    mfg.setMember(member);
    mfg.setEditor(Role.MANAGER.isEditor());
    mfg.setEditorFlags(Role.MANAGER.updateFlags(null));
    mfg.setNotification(Notification.forFlags(group.getFlags()).type());
    mfg.setListed(Boolean.TRUE);
    mfg.setCreated(new Date());
    mfg.insert(db);
    group.addMembersForGroup(mfg);
    member.addGroupsForMember(mfg);
    return mfg;
  }

  /**
   * Creates the personal project of a member in the member project, unless it exists.
   *
   * @return the personal project, null if it could not be created
   */
  public static @Nullable Group createMemberPersonalProject(Database db, Member member, @Nullable Group memberProject) {
    Group project = getMemberPersonalProject(db, member);
    if (project != null) return project;
    try {
      String name = getMemberPersonalProjectname(member.getId());
      return createGroup(db, name, "Personal project of " + member.getUsername(), "f",
          memberProject != null ? memberProject.getOwnerDirectory() : null, null, null);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to create personal project of member {}", member.getId(), ex);
      return null;
    }
  }

  /**
   * Creates the personal group of a member in its personal project, with the member as manager.
   *
   * @return the personal group, null if it could not be created
   */
  public static @Nullable Group createMemberPersonalGroup(Database db, Member member, @Nullable Group personalProject) {
    Group group = getMemberPersonalGroup(db, member);
    if (group != null) return group;
    try {
      String name = getMemberPersonalGroupname(member.getId());
      return createGroup(db, name, "Personal group of " + member.getUsername(), "n",
          personalProject != null ? personalProject.getOwnerDirectory() : null, null, member);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to create personal group of member {}", member.getId(), ex);
      return null;
    }
  }

  /**
   * Copies the documents of the <code>NewGroup</code> folder of the group's template into the
   * folder of the group and creates their URIs.
   *
   * @return the URIs created
   * @throws FoundationException if a document could not be copied or registered
   */
  public static Collection<URI> createDefaultDocuments(Group group, Member member, Database db) throws FoundationException {
    List<URI> created = new ArrayList<>();
    File source = new KitResources(getTemplate(group)).findFile(NEW_GROUP_FOLDER);
    if (source == null || !source.isDirectory()) return created;
    GroupURI guri;
    try {
      guri = GroupURIRule.getDefaultGroupURI(group);
    } catch (GetCollectionException ex) {
      throw new FoundationException("Unable to load group URIs of " + group.getName(), ex);
    }
    if (guri == null) throw new FoundationException("Group " + group.getName() + " has no group URI");
    copyDefaultDocuments(source, getGroupFolder(group.getName()), GroupURIRule.getFolderPath(guri), guri, group, member, db, created);
    return created;
  }

  private static void copyDefaultDocuments(File from, File to, String path, GroupURI guri, Group group,
      Member member, Database db, List<URI> created) throws FoundationException {
    File[] files = from.listFiles();
    if (files == null) return;
    Arrays.sort(files);
    for (File f : files) {
      if (f.getName().startsWith(".")) continue;
      File target = new File(to, f.getName());
      String targetPath = path + '/' + URLCoder.encode(f.getName());
      if (f.isDirectory()) {
        copyDefaultDocuments(f, target, targetPath, guri, group, member, db, created);
        continue;
      }
      try {
        Files.createDirectories(to.toPath());
        Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        URI uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, null, guri.getScheme(),
            guri.getHost().getName(), guri.getPort(), targetPath, null, null, null, null, null, false);
        if (uri != null) {
          URIRule.addURIHistoryXLink(uri, member, new Date(), "File Creation", new String[] {}, db);
          created.add(uri);
        }
      } catch (IOException ex) {
        throw new FoundationException("Unable to copy default document " + f.getName(), ex);
      } catch (DatabaseException ex) {
        throw new FoundationException("Unable to create URI for default document " + f.getName(), ex);
      }
    }
  }

  /**
   * Deletes a group: its memberships, links to subgroups, parent groups, group URIs and XLinks.
   * The documents are left in place.
   *
   * @throws FoundationException if the group could not be deleted
   */
  public static void deleteGroup(Database db, Group group) throws FoundationException {
    try {
      for (MemberForGroup mfg : DatabaseQuery.getMemberForGroupsByGroupId(db, group.getId())) {
        MemberForGroupRule.deleteMemberForGroup(db, mfg);
      }
      for (GroupForGroup gfg : new ArrayList<>(group.getMemberGroups())) {
        group.removeGroupForGroup(gfg);
        gfg.delete(db);
      }
      for (GroupForGroup gfg : DatabaseQuery.getGroupForGroupsBySubGroup(db, group.getId())) {
        gfg.getGroup().removeGroupForGroup(gfg);
        gfg.delete(db);
      }
      for (GroupURIForGroup gufg : new ArrayList<>(group.getGroupURIForGroupsCol())) {
        gufg.getGroupURI().removeGroups(gufg);
        // Deletes the link (dependent element)
        group.removeGroupURIs(gufg);
      }
      for (GroupForXLink gfx : DatabaseQuery.getGroupForXLinksByGroup(db, group)) {
        gfx.delete(db);
      }
      group.delete(db);
    } catch (DatabaseException ex) {
      throw new FoundationException("Unable to delete group " + group.getName(), ex);
    }
  }


}
