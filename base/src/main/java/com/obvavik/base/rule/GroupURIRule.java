package com.obvavik.base.rule;

import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules for group URIs: the folders ("/ps/acme/docs/*") whose documents a group holds.
 */
public final class GroupURIRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(GroupURIRule.class);

  private GroupURIRule() {
  }

  /**
   * @return the group URI for scheme, host, port and path, created if needed
   */
  static GroupURI getOrCreateGroupURI(Database db, String scheme, String host, Integer port, String path)
      throws DatabaseException {
    GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme, host, port, path);
    if (guri != null) return guri;
    Host h = HostRule.createHost(db, host, false);
    if (h == null) throw new DatabaseException("Unable to create host " + host);
    guri = GroupURI.create(db);
    guri.setScheme(scheme);
    guri.setHost(h);
    guri.setPort(port);
    guri.setPath(path);
    return guri.insert(db);
  }

  /**
   * Links a group URI to a group.
   *
   * @param group    the group
   * @param guri     the group URI
   * @param editURIs whether members of the group may edit the URIs
   * @param db       the database
   */
  public static void addGroupURIToGroup(Group group, GroupURI guri, boolean editURIs, Database db) {
    try {
      if (DatabaseQuery.getGroupURIForGroupByGroupURI(db, guri, group) != null) return;
      GroupURIForGroup gufg = GroupURIForGroup.create(db);
      gufg.setGroup(group);
      gufg.setGroupURI(guri);
      gufg.setEditURIs(editURIs);
      group.addGroupURIs(gufg);
      guri.addGroups(gufg);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to add group URI {} to group {}", guri.getPath(), group.getName(), ex);
    }
  }

  /**
   * Creates a group URI (or uses the existing one) and links it to the group, and to the public
   * group if requested.
   *
   * @return the group URI, null if it could not be created
   */
  public static @Nullable GroupURI addGroupURIForSchemeHostPortPath(Database db, @Nullable Group publicGroup,
      Collection<GroupURI> publicGuris, Group group, Collection<GroupURI> groupGuris, String scheme, String host,
      Integer port, String path, boolean isPublic, boolean editable) {
    String p = path.endsWith("/*") ? path : path.endsWith("/") ? path + '*' : path + "/*";
    try {
      GroupURI guri = getOrCreateGroupURI(db, scheme.toLowerCase(), HostRule.resolveAlias(db, host), port, p);
      if (!groupGuris.contains(guri)) {
        addGroupURIToGroup(group, guri, editable, db);
        groupGuris.add(guri);
      }
      if (isPublic && publicGroup != null && !publicGuris.contains(guri)) {
        addGroupURIToGroup(publicGroup, guri, false, db);
        publicGuris.add(guri);
      }
      updateURIs(db, guri);
      return guri;
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to create group URI {}", p, ex);
      return null;
    }
  }

  /**
   * Links every URI under the folder of the group URI to the group URI.
   */
  public static void updateURIs(Database db, GroupURI guri) {
    try {
      Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortSubpathCol(db, guri.getScheme(),
          guri.getHost().getName(), guri.getPort(), getFolderPath(guri));
      for (URI uri : uris) {
        if (!uri.getGroupURIsCol().contains(guri)) uri.addGroupURIs(guri);
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to update URIs of group URI {}", guri.getPath(), ex);
    }
  }

  /**
   * Makes sure the folders of the group URI have URIs.
   *
   * @return the folder URIs created from the root of the site to the folder of the group URI, the deepest first
   */
  public static Collection<URI> checkForFolderURIs(GroupURI guri, Database db) {
    return URIRule.ensureFolderURIsExist(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(),
        getFolderPath(guri) + "/");
  }

  /**
   * @return the path of the folder of the group URI, without the final "/*"
   */
  static String getFolderPath(GroupURI guri) {
    String path = guri.getPath();
    return path.endsWith("/*") ? path.substring(0, path.length() - 2) : path;
  }

  /**
   * @return the URL of the folder of the group URI, for example "http://localhost:8080/ps/acme/docs"
   */
  public static String getURIString(GroupURI guri) {
    return URIRule.getURIString(guri.getScheme(), guri.getHost().getName(), guri.getPort(), getFolderPath(guri));
  }

  /**
   * @return the group URI of the folder of the group, or its first group URI; null if it has none or there is no group
   */
  public static @Nullable GroupURI getDefaultGroupURI(@Nullable Group group) throws GetCollectionException {
    if (group == null) return null;
    GroupURI guri = GroupRule.getFolderGroupURI(group);
    if (guri != null) return guri;
    String general = DatabaseQuery.GENERAL_URI_PATH + group.getId();
    for (GroupURI g : group.getGroupURIsCol()) {
      if (!g.getPath().endsWith(general)) return g;
    }
    return null;
  }

  /**
   * @return the group the folder of the group URI belongs to (with a database, the group whose
   *         folder holds it), or its first group
   */
  public static @Nullable Group getDefaultGroup(Database db, GroupURI guri) {
    Collection<Group> groups = guri.getGroupsCol();
    for (Group g : groups) {
      if (isDefaultGroupURI(guri, g)) return g;
    }
    String prefix = GlobalSettings.getSitePrefix() + '/';
    if (db != null && guri.getPath().startsWith(prefix)) {
      // "/ps/acme/docs/shared/*" is in the folder of "acme-docs-shared", or else "acme-docs", ...
      String name = guri.getPath().substring(prefix.length()).replaceAll("/?\\*$", "").replace('/', '-');
      for (; !name.isEmpty(); name = name.lastIndexOf('-') > 0 ? name.substring(0, name.lastIndexOf('-')) : "") {
        try {
          Group g = DatabaseQuery.getGroupByName(db, name);
          if (g != null) return g;
        } catch (QueryFailedException ex) {
          LOGGER.error("Unable to load group {}", name, ex);
        }
      }
    }
    for (Group g : groups) {
      if (!GroupRule.isPublicGroup(g.getName())) return g;
    }
    return groups.isEmpty() ? null : groups.iterator().next();
  }

  /**
   * @return the default group of the group URI if the user may access it, otherwise another group
   *         of the group URI the user may access; null if none
   */
  public static @Nullable Group getGroupForGroupURI(Database db, Long id, UserDetails details) throws DatabaseException {
    GroupURI guri = DatabaseQuery.getGroupURIById(db, id);
    if (guri == null) return null;
    Group def = getDefaultGroup(db, guri);
    if (GroupRule.userHasAccess(def, details)) return def;
    for (Group g : guri.getGroupsCol()) {
      if (GroupRule.userHasAccess(g, details)) return g;
    }
    return null;
  }

  public static boolean belongsToGroup(GroupURI guri, String groupname) {
    for (Group g : guri.getGroupsCol()) {
      if (g.getName().equals(groupname)) return true;
    }
    return false;
  }

  /**
   * @return true if the group URI belongs to a group other than the group whose folder holds it,
   *         public aside (without such a group, to more than one group)
   */
  public static boolean isShared(Database db, GroupURI guri) throws QueryFailedException {
    List<Group> groups = new ArrayList<>(GroupRule.removePublicGroup(guri.getGroupsCol()));
    Group owner = getDefaultGroup(db, guri);
    if (owner == null) return groups.size() > 1;
    groups.removeIf(g -> g.getId().equals(owner.getId()));
    return !groups.isEmpty();
  }

  /**
   * @return true for the group URI of the general discussion of the group
   */
  public static boolean isGeneralGroupURI(GroupURI guri, Group group) {
    return guri.getPath().endsWith(DatabaseQuery.GENERAL_URI_PATH + group.getId());
  }

  /**
   * @return true for the group URI of the folder of the group
   */
  public static boolean isDefaultGroupURI(GroupURI guri, Group group) {
    return (GroupRule.getGroupPath(group.getName()) + "/*").equalsIgnoreCase(guri.getPath());
  }

}
