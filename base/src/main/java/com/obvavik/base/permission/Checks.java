package com.obvavik.base.permission;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

/**
 * What the checks have in common: rights in a group, the groups of a URI or an XLink.
 */
final class Checks {

  private Checks() {
  }

  /**
   * @return the right of the member in the group, after working out the rights in that group.
   */
  static boolean right(Database db, Permissions p, @Nullable Group group, Function<Permissions, Boolean> right)
      throws DatabaseException {
    if (group == null) return false;
    p.load(db, group);
    return Boolean.TRUE.equals(right.apply(p));
  }

  /**
   * @return <code>true</code> if the member has the right in any of the groups.
   */
  static boolean anyGroup(Database db, Permissions p, Collection<Group> groups, Function<Permissions, Boolean> right)
      throws DatabaseException {
    for (Group group : groups) {
      if (right(db, p, group, right)) return true;
    }
    return false;
  }

  /**
   * @return the groups the URI belongs to.
   */
  static Collection<Group> groups(Database db, URI uri) throws DatabaseException {
    return DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
  }

  /**
   * @return <code>true</code> if the URI is external or belongs to the group.
   */
  static boolean inGroup(Database db, @Nullable URI uri, @Nullable Group group) throws DatabaseException {
    if (uri == null || group == null) return false;
    if (Boolean.TRUE.equals(uri.getExternal())) return true;
    for (Group g : groups(db, uri)) {
      if (g.getId().equals(group.getId())) return true;
    }
    return false;
  }

  /**
   * @return the groups of the XLink, or of its URI when the XLink has none.
   */
  static Collection<Group> groups(Database db, XLink xlink, @Nullable URI uri) throws DatabaseException {
    List<Group> groups = new ArrayList<>();
    for (GroupForXLink gfx : xlink.getGroupsForXLinkCol()) {
      if (gfx.getGroup() != null) groups.add(gfx.getGroup());
    }
    if (groups.isEmpty() && uri != null) groups.addAll(groups(db, uri));
    return groups;
  }

  /**
   * @return <code>true</code> if the signed-in member wrote the XLink.
   */
  static boolean isAuthor(Permissions p, @Nullable XLink xlink) {
    Member author = xlink != null ? xlink.getMember() : null;
    return author != null && p.getMemberId() != null && p.getMemberId().equals(author.getId());
  }

  /**
   * @return <code>true</code> if the signed-in member is the member or an administrator.
   */
  static boolean isSelfOrAdmin(Database db, Permissions p, @Nullable Member member) throws DatabaseException {
    if (member == null || !p.isLoggedIn()) return false;
    return member.getId().equals(p.getMemberId()) || p.isAdmin(db);
  }

  /**
   * @return the URI at this URL, <code>null</code> if there is none or the URL is malformed.
   */
  static @Nullable URI uri(Database db, @Nullable String url) throws DatabaseException {
    if (url == null) return null;
    try {
      return URIRule.getURIByURL(db, RuleUtils.URLEncodeNormalize(url));
    } catch (MalformedURLException ex) {
      return null;
    }
  }

  /**
   * @return the groups named in a list separated by commas or spaces; unknown names are ignored.
   */
  static List<Group> groups(Database db, String names) throws DatabaseException {
    List<Group> groups = new ArrayList<>();
    for (String name : names.split("[,\\s]+")) {
      if (name.isEmpty()) continue;
      Group group = DatabaseQuery.getGroupByName(db, name);
      if (group != null) groups.add(group);
    }
    return groups;
  }

  /**
   * Checks that the request is made on the web site address: administration is only available
   * there.
   *
   * @param host The host name of the request
   */
  static boolean isWebSiteAddress(@Nullable String host, Permissions p) {
    String address = GlobalSettings.get("webSiteAddress");
    if (host == null || address == null || host.equalsIgnoreCase(address)) return true;
    p.setStatusMessage(PermissionManager.WEBSITE_ADDRESS);
    return false;
  }

}
