package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

@SuppressWarnings("unchecked")
public final class DatabaseQuery {

  public static long profiling;

  /**
   * Returns every non-archived publication. A publication is an XLink with role 'publication' that
   * replies to an XLink carrying a URI. The archive test matches any path containing "/archive/".
   */
  public static List<Publication> getAllPublications(Database db) throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object>params = new HashMap<String, Object>();
      StringBuilder sql = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID FROM XLINK X");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X.XLinkID") ;
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID") ;
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID") ;
      sql.append(" WHERE X.ContentRole = 'publication'");
      sql.append("  AND U.Path NOT LIKE '%/archive/%'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params)) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // The query is always closed in finally, even on failure, to release the result set.
      // Profiling likewise records the elapsed time whether the query succeeded or not.
      if (q != null) q.closeAll();
      q = null;
      profiling("getAllPublications", before);
    }
  }

  /**
   * Get all publications a group has access to.
   *
   * @param db       The database.
   * @param groups   The groups (or profile names).
   * @param page     The offset that indicates the page to return.
   * @param pagesize The number of results per page.
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  public static List<Publication> getPublicationsByGroups(Database db, Collection<String>groups,
                                                          int page, int pagesize) throws QueryFailedException {
    return getPublicationsByGroups(db, groups, false, page, pagesize);
  }

  /**
   * Get all publications a group has access to.
   *
   * @param db       The database.
   * @param groups   The groups (or profile names).
   * @param archive  Whether to include publications in archived folders.
   * @param page     The offset that indicates the page to return.
   * @param pagesize The number of results per page.
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  public static List<Publication> getPublicationsByGroups(Database db, Collection<String>groups,
                                                          boolean archive,
                                                          int page, int pagesize) throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object>params = new HashMap<String, Object>();
      StringBuilder sql = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID, U.UserTitle, U.Path FROM XLINK X");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X.XLinkID") ;
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID") ;
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID") ;
      sql.append(" INNER JOIN URI_FOR_DGROUPURI UFGU ON UFGU.URIID = U.URIID");
      sql.append(" INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      sql.append(" INNER JOIN DGROUP G ON GUFG.GroupID = G.GroupID");
      sql.append(" WHERE X.ContentRole = 'publication'");
      if (!archive) {
        sql.append("  AND U.Path NOT LIKE '%/archive/%'");
      }
      sql.append("  AND (");
      // Every group name becomes a named parameter joined with OR. An empty collection leaves "AND
      // ()", which is not valid SQL, so callers must pass at least one group.
      Iterator<String> gnames = groups.iterator();
      while (gnames.hasNext()) {
        String gname = gnames.next();
        String unique = unique("groupname", gname);
        params.put(unique, gname);
        sql.append("G.GroupName = :").append(unique);
        if (gnames.hasNext()) {
          sql.append(" OR ");
        }
      }
      sql.append(")");
      // A stable order (title, then path) is needed so that OFFSET paging returns consistent,
      // non-overlapping pages.
      sql.append(" ORDER BY U.UserTitle ASC, U.Path ASC");
      setPaging(sql, page, pagesize);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params)) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByGroups", before);
    }
  }

  /**
   * Get all publications using a URI
   *
   * @param db  The database.
   * @param loc The locator to look for.
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  public static List<Publication> getPublicationsByLocator(Database db, Locator loc) throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    URI uri = loc.getURI();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM PUBLICATION_FOR_LOCATOR PFL");
      sql.append(" INNER JOIN LOCATOR L ON PFL.LocatorID = L.LocatorID ");
      // A locator with the "default" fragment stands for the whole document, so every locator on
      // the URI matches. A specific fragment matches that locator, plus any publication that uses
      // the whole document.
      if ("default".equals(loc.getFragment())) {
        sql.append(" WHERE L.URIID = ").append(uri.getId());
      } else {
        sql.append(" WHERE L.LocatorID = ").append(loc.getId());
        sql.append("  OR (L.Fragment = 'default' AND L.URIID = ").append(uri.getId()).append(")");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.execute()) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByLocator", before);
    }
  }

  /**
   * Get all publications using a URI
   *
   * @param db    The database.
   * @param uriid The URIID of document the Id is looked for.
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  public static List<Publication> getPublicationsByURI(Database db, Long uriid) throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM PUBLICATION_FOR_LOCATOR PFL");
      sql.append(" INNER JOIN LOCATOR L ON PFL.LocatorID = L.LocatorID ");
      sql.append(" WHERE L.URIID = ").append(uriid);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.execute()) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByURI", before);
    }
  }

  /**
   * Get all publications containing a document
   *
   * @param db    The database.
   * @param uriid The URIID of document to check for.
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  public static List<Publication> getPublicationsByURIEmbeded(Database db, Long uriid) throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Walks backwards from the document: XRef XLinks that target it, then the 'embed' locators
      // of those XLinks, then the publications that use them. XLinks with status
      // 'Documentation-Old' are ignored.
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM LOCATOR L");
      sql.append(" INNER JOIN LOCATOR_FOR_XLINK LFX ON L.LocatorID = LFX.LocatorID ");
      sql.append(" INNER JOIN XLINK X ON LFX.XLinkID = X.XLinkID ");
      sql.append(" INNER JOIN LOCATOR_FOR_XLINK LFX2 ON X.XLinkID = LFX2.XLinkID ");
      sql.append(" INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID ");
      sql.append(" INNER JOIN LOCATOR L3 ON L2.URIID = L3.URIID ");
      // Matches publications that point either at the embedding locator itself or at the default
      // locator of the same document, so embeds of a fragment are also found through the whole
      // document.
      sql.append(" INNER JOIN PUBLICATION_FOR_LOCATOR PFL ON (PFL.LocatorID = L3.LocatorID OR PFL.LocatorID = L2.LocatorID)");
      sql.append(" WHERE X.ContentRole LIKE 'XRef%'");
      sql.append("  AND L.URIID  = ").append(uriid);
      sql.append("  AND L.Fragment = 'default'");
      sql.append("  AND L3.Fragment = 'default'");
      sql.append("  AND LFX.Role = 'xref-link'");
      sql.append("  AND LFX2.Role != 'xref-link'");
      sql.append("  AND LFX2.Label = 'embed'");
      sql.append("  AND (X.Status IS NULL OR X.Status != 'Documentation-Old')");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.execute()) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByURIEmbeded", before);
    }
  }

  /**
   * Get all publications a group has access to and which include the specified URI.
   *
   * @param db      The database.
   * @param uriid   The URIID for which publications are looked for.
   * @param groups  The authorised groups
   * @param archive Whether to include archived publications.
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  public static List<Publication> getPublicationsByRootURIGroups(Database db, Long uriid, Collection<String>groups,
                                                                 boolean archive) throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object>params = new HashMap<String, Object>();
      StringBuilder sql = new StringBuilder("SELECT Distinct(X2.XLinkID) as XLinkID FROM XLINK X2");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID ") ;
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID") ;
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID") ;
      sql.append(" INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X2.XLinkID") ;
      sql.append(" INNER JOIN DGROUP G ON GFX.GroupID = G.GroupID");
      sql.append(" WHERE (X2.ContentRole = 'publication'");
      if (archive) sql.append("  OR X2.ContentRole = 'archive-publication'");
      sql.append("  )");
      sql.append("  AND U.URIID = ").append(uriid);
      sql.append("  AND (") ;
      // Groups whose flags contain 'p' grant access to everyone. Because these names are ORed
      // after that test, an empty group collection still gives a valid query.
      sql.append("G.flags LIKE '%p%'");
      for (String gname : groups) {
        String unique = unique("groupname", gname);
        params.put(unique, gname);
        sql.append(" OR G.GroupName = :").append(unique);
      }
      sql.append(") ORDER BY XLinkID DESC");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params)) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByRootURIGroups", before);
    }
  }


  /**
   * Get all publications a group has access to.
   *
   * @param db     The database.
   * @param uriid  The URIID for which publications are looked for.
   * @param groups The authorised groups
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  public static List<Publication> getPublicationsByURIGroups(Database db, Long uriid, Collection<String>groups)
                                                             throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object>params = new HashMap<String, Object>();
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM PUBLICATION_FOR_LOCATOR PFL");
      sql.append(" INNER JOIN LOCATOR L ON PFL.LocatorID = L.LocatorID ");
      // Membership in "admin" skips the group joins, so every publication using the URI is
      // returned.
      if (groups.contains("admin")) {
        sql.append(" WHERE L.URIID = ").append(uriid);
      } else {
        sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = PFL.XLinkID") ;
        sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID") ;
        sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID") ;
        sql.append(" INNER JOIN URI_FOR_DGROUPURI UFGU ON UFGU.URIID = U.URIID");
        sql.append(" INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
        sql.append(" INNER JOIN DGROUP G ON GUFG.GroupID = G.GroupID");
        sql.append(" WHERE L.URIID = ").append(uriid);
        sql.append("  AND (") ;
        sql.append("G.flags LIKE '%p%'");
        for (String gname : groups) {
          String unique = unique("groupname", gname);
          params.put(unique, gname);
          sql.append(" OR G.GroupName = :").append(unique);
        }
        sql.append(")");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params)) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByURIGroups", before);
    }
  }

  /**
   * Get all publications from a project (PID) with a specific type.
   *
   * @param db      The database.
   * @param project The PID.
   * @param type    The type to look for.
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  @SuppressWarnings("unchecked")
  public static List<Publication> getPublicationsByProjectType(Database db, String project, String type)
                                                               throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object>params = new HashMap<String, Object>();
      StringBuilder sql = new StringBuilder("SELECT X2.XLinkID as XLinkID FROM XLINK X2");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID") ;
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID") ;
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID") ;
      sql.append(" INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X2.XLinkID") ;
      sql.append(" INNER JOIN DGROUP G ON GFX.GroupID = G.GroupID");
      sql.append(" WHERE X2.ContentRole = 'publication'");
      sql.append("  AND U.Path NOT LIKE '%/archive/%'");
      // A null type leaves the query unfiltered by type.
      if (type != null) {
        String unique = unique("type", type);
        sql.append(" AND X2.Type = :").append(unique);
        params.put(unique, type);
      }
      // Matches groups whose name starts with the project followed by a hyphen. For project "acme"
      // this is the pattern "acme-%". A '%' or '_' inside the project name also acts as a
      // wildcard.
      String unique = unique("groupname", project);
      sql.append("  AND G.GroupName LIKE :").append(unique);
      params.put(unique, project + "-%");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params)) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByProjectType", before);
    }
  }

  /**
   * Resolves a publication XLink to its root document and display group. The root is the first
   * XLink that this one replies to, or the XLink itself when it has none. A root without a URI is
   * an error rather than a publication with no document.
   */
  private static Publication publicationFromXLink(XLink xlink) throws ObjectStateException {
    XLink root = xlink;
    Iterator<XLink> thread = xlink.getReplyTos();
    if (thread.hasNext()) root = thread.next();
    URI uri = root.getUri();
    if (uri == null) throw new ObjectStateException("Publication "+xlink.getContentTitle()+
                                                    " has no root document");
    Group defaultGroup = null;
    for (GroupURI guri : uri.getGroupURIsCol()) {
      for (Group group : guri.getGroupsCol()) {
        String defaultPath = GlobalSettings.getSitePrefix() + '/' + group.getName().replace('-', '/') + "/*";
        if (defaultPath.equals(guri.getPath())) {
          // Prefer the group with the longest name
          if (defaultGroup == null || defaultGroup.getName().length() < group.getName().length()) {
            defaultGroup = group;
          }
        }
      }
    }
    Group first = null;
    boolean found = false;
    for (GroupForXLink gfx : xlink.getGroupsForXLinkCol()) {
      Group grp = gfx.getGroup();
      // Falls back to the first group linked to the XLink other than "admin" when the default
      // group is not among the XLink's groups. If no such group exists, the publication gets a
      // null group.
      if (first == null && !"admin".equals(grp.getName())) first = grp;
      // This compares the ids with != and not equals. That is only a value comparison if getId
      // returns a primitive.
      if (defaultGroup == null || gfx.getGroup().getId() != defaultGroup.getId()) continue;
      found = true; break;
    }
    return new Publication(xlink, uri, found? defaultGroup : first);
  }

  public static void setPaging(Query query, int page, int pagesize) {
    setPaging(query, page, pagesize, false);
  }

  /**
   * Paging with a JDO range: the start index is inclusive and the end exclusive, so page 3 with
   * pagesize 20 asks for rows 40 to 59 (range 40..60). With plusone the end grows to 61, so one
   * extra row tells the caller whether a further page exists.
   */
  public static void setPaging(Query query, int page, int pagesize, boolean plusone) {
    pagesize = getMaxPageSize(pagesize);
    if (page < 1) page = 1;
    query.setRange(pagesize * (page - 1), pagesize * page + (plusone? 1 : 0));
  }

  private static void setPaging(StringBuilder sql, int page, int pagesize) {
    setPaging(sql, page, pagesize, false);
  }

  /**
   * Appends the database-specific paging clause to a finished SQL string, so it must be called
   * after ORDER BY. Page 3 of 20 gives "LIMIT 20 OFFSET 40" on MySQL and "OFFSET 40 ROWS FETCH
   * FIRST 20 ROWS ONLY" otherwise.
   */
  private static void setPaging(StringBuilder sql, int page, int pagesize, boolean plusone) {
    String type = getDatabaseType();
    pagesize = getMaxPageSize(pagesize);
    // Pages are numbered from 1; zero or a negative page is treated as the first page so the skip
    // count is never negative.
    if (page < 1) page = 1;
    int skip = pagesize * (page - 1);
    pagesize = pagesize + (plusone? 1 : 0);
    // The two dialects order the clauses differently: MySQL wants LIMIT before OFFSET, while the
    // standard form puts OFFSET before FETCH FIRST. An OFFSET of zero is left out altogether.
    if ("mysql".equalsIgnoreCase(type)) {
      if (pagesize >= 0) sql.append(" LIMIT "+pagesize);
      if (skip > 0) sql.append(" OFFSET "+skip);
    } else {
      if (skip > 0) sql.append(" OFFSET "+skip + " ROWS");
      if (pagesize >= 0) sql.append(" FETCH FIRST "+pagesize+" ROWS ONLY");
    }
  }

  /**
   * A negative page size means "no limit" to callers, but it is capped at the "maxPageSize"
   * setting (10000 when unset), and so is any size above that cap.
   */
  public static int getMaxPageSize(int pagesize) {
    int max = GlobalSettings.getInt("maxPageSize", 10000);
    if (pagesize < 0 || pagesize > max) pagesize = max;
    return pagesize;
  }

  /**
   * Builds a named-parameter key from a value's hash, so the same value always maps to the same
   * key. For example "editors" gives "groupname" followed by the absolute hash. Two different
   * values with the same hash would share a key, and the later put would replace the earlier
   * value. Integer.MIN_VALUE is mapped to 0 because Math.abs would return it unchanged as a
   * negative number. A null value uses the suffix "0".
   */
  private static String unique(String prefix, String s) {
    if (s == null) return prefix+"0";
    int hash = s.hashCode();
    return prefix + (Math.abs(hash == Integer.MIN_VALUE? 0 : hash));
  }

  public static String getDatabaseType() {
    return Settings.get(SettingsFile.DATABASE, "DatabaseType");
  }

  private static Long getLong(Object value) {
    if (value == null) return null;
    // Drivers may return the id column as either Long or Integer, so both are converted to Long.
    // Any other type fails the cast.
    return value instanceof Long? ((Long)value).longValue() : Long.valueOf(((Integer)value).intValue());
  }

  /**
   * Some drivers return timestamps as LocalDateTime. These are read in the JVM's default time
   * zone, so the resulting instant depends on the server's zone setting.
   */
  private static Date getDate(Object value) {
    if (value == null) return null;
    return value instanceof Date? (Date)value :
               Date.from(((LocalDateTime)value).atZone(ZoneId.systemDefault()).toInstant());
  }

  /**
   * Convenience datatype.
   */
  public static class URIFragmentPair {
    private final Long   uri;
    private final String fragment;
    public URIFragmentPair(Long u, String f) {
      this.uri      = u;
      this.fragment = f;
    }
    public Long getUri() {
      return this.uri;
    }
    public String getFragment() {
      return this.fragment;
    }
    /**
     * Two pairs are equal when the URI values match and the fragments are both null or equal. A
     * null uri on either side throws NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj instanceof URIFragmentPair) {
        URIFragmentPair other = (URIFragmentPair)obj;
        return other.uri.longValue() == uri.longValue()
            && (fragment == null && other.fragment == null
             || fragment != null && fragment.equals(other.fragment));
      }
      return false;
    }
    @Override
    public int hashCode() {
      // This hash is consistent with equals: a null fragment adds 0.
      return uri.hashCode() * 13 + (fragment == null? 0 : fragment.hashCode() * 7);
    }
  }
}
