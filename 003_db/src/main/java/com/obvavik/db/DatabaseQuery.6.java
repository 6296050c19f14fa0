package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A series of methods to query the database.
 */
public final class DatabaseQuery {

  /**
   * Profiling variable.
   */
  public static long profiling = 0;

  /**
   * Return the number of URIs matching the scheme, host, port and path pattern.
   * <p>
   * The path is lower-cased and matched with LIKE.
   * <p>
   *
   * @param db       The database.
   * @param scheme   The scheme to match.
   * @param host     The hostname to match.
   * @param port     The port number to match.
   * @param path     The path.
   * @param behavior The behavior to match (can be null).
   *
   * @return The number of matching URIs.
   *
   * @throws QueryFailedException If the query failed.
   */
  public static int getURICountBySchemeHostPortPathLike(Database db, String scheme, String host, Integer port, String path, String behavior)
      throws QueryFailedException {
    long before = System.currentTimeMillis();

    // The path is converted to its database form first and then lower-cased. It is compared with a
    // lower-cased column through LIKE, so the match ignores case and any wildcards in the path
    // stay active.
    path = Rules.uriEncodedPathToDBPath(path).toLowerCase();

    javax.jdo.Query q = null;
    try {
      // The Behavior condition is added only when a behavior is given, and its parameter is added
      // under the same condition further down.
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "SELECT COUNT(U.URIID) FROM URI U WHERE U.Scheme = :ascheme AND U.Port = :aport AND "+lowerCaseSQL("U.Path")+" LIKE :apath AND U.HostID IN (SELECT H.HostID FROM HOST H WHERE H.Name = :ahost)"+(behavior == null ? "" : " AND U.Behavior = :abehavior" ));

      Map<String, Object> params = new HashMap<>();
      params.put("ascheme", scheme);
      params.put("aport", port);
      params.put("apath", path);
      params.put("ahost", host);
      // The parameter map must match the placeholders in the SQL, so "abehavior" is added only
      // when the clause uses it.
      if (behavior != null) params.put("abehavior", behavior);

      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
      // COUNT returns exactly one row, which is read as a Long and narrowed to an int.
      return ((Long)results.toArray()[0]).intValue();
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      // Records the elapsed time since "before", whether the method returned normally or threw.
      profiling("getURICountBySchemeHostPortPathLike", before);
    }
  }

  /**
   * Return the matching URI.
   * <p>
   * @param db     The database.
   * @param scheme The scheme to match.
   * @param port   The port number to match.
   * @param path   The path.
   *
   * @return The matching URI or null.
   *
   * @throws QueryFailedException If the query failed.
   */
  public static @Nullable URI getURIBySchemePortPath(Database db, String scheme, Integer port, String path)
      throws QueryFailedException {
    long before = System.currentTimeMillis();

    final String tolowercase = lowerCase();

    javax.jdo.Query q = null;
    try {
      // The lowerCase() suffix is applied to the path field so that it can be compared with the
      // already lower-cased parameter, making the equality ignore case.
      q = db.getPersistenceManager().newQuery(URI.class, "scheme == thescheme && port == theport && path"+tolowercase+" == thepath");
      q.declareParameters("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath");
      q.declareImports("import java.lang.String; import java.lang.Integer");
      // Here the path is lower-cased before conversion, unlike the count query, which converts
      // first. A null path is passed through as null.
      Collection<URI> uris = (Collection<URI>)q.executeWithArray(new Object[]{scheme, port, Rules.uriEncodedPathToDBPath(path == null? null : path.toLowerCase())});

      // When several URIs match, only the first one the query returns is used, and that order is
      // not specified.
      if (uris.isEmpty()) return null;
      return uris.iterator().next();

    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getURIBySchemePortPath", before);
    }
  }

  /**
   * Returns the URIs of the given group URI that also belong to a group URI of a group other than the given group.
   * <p>
   * Returns the empty list if the group URI is null, if it doesn't have an id, or if the group is null.
   * <p>
   * @param db          The database.
   * @param defaultGuri The groupURI object.
   * @param group       The group object.
   *
   * @return a collection of uri objects.
   *
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsByGroupURISharedPSML(Database db, GroupURI defaultGuri, Group group)
          throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      // Returning here leaves q null, so the finally block skips closeAll but still records the
      // timing.
      if (defaultGuri == null || defaultGuri.getId() == null || group == null) return new ArrayList<>();

      StringBuilder clause = new StringBuilder();
      // DISTINCT is needed because a URI shared with several other groups would otherwise appear
      // once per matching group URI.
      clause.append("SELECT DISTINCT U.URIID AS URIID FROM URI U");
      clause.append(" INNER JOIN URI_FOR_DGROUPURI UFG ON UFG.URIID = U.URIID");
      // A second join on the same link table lets each URI from the given group URI be paired with
      // every group URI it belongs to. The condition on GURIFG then keeps the pairs whose group is
      // a different one.
      clause.append(" INNER JOIN URI_FOR_DGROUPURI UFG2 ON UFG2.URIID = U.URIID");
      clause.append(" INNER JOIN DGROUPURI_FOR_DGROUP GURIFG ON GURIFG.GroupURIID = UFG2.GroupURIID");
      clause.append(" WHERE UFG.GroupURIID = ").append(defaultGuri.getId());
      clause.append(" AND GURIFG.GroupID != ").append(group.getId());
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      q.setClass(URI.class);

      return new ArrayList<>((Collection<URI>) q.execute());
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getURIsByGroupURISharedPSML", before);
    }
  }

  /**
   * Returns all the URIs in the database that share the given group URI.
   * <p>
   * IMPORTANT: The guri should have its id set otherwise no results are returned.
   * Returns the empty list if the guri is null, or if it doesn't have an id.
   * <p>
   * @param db      The database.
   * @param guri    The group URI object.
   *
   * @return a collection of uri objects.
   *
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsByGroupURI(Database db, GroupURI guri) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      if (guri == null || guri.getId() == null) return new ArrayList<>();

      // The group URI parameter is matched as an object, which is why a group URI without an id is
      // rejected before the query runs.
      q = db.getPersistenceManager().newQuery(URI.class, ("this.groupURIs.contains(guri)"));
      q.declareParameters("com.obvavik.db.model.GroupURI guri");

      return new ArrayList<>((Collection<URI>) q.execute(guri));
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getURIsByGroupURI", before);
    }
  }

  /**
   * Returns all the PSML documents URIs in the database that share the given group URI.
   * <p>
   * IMPORTANT: The guri should have its id set otherwise no results are returned.
   * Returns the empty list if the guri is null, or if it doesn't have an id.
   * <p>
   * @param db      The database.
   * @param guri    The group URI object.
   *
   * @return a collection of uri objects.
   *
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsByGroupURIPSML(Database db, GroupURI guri) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      if (guri == null || guri.getId() == null) return new ArrayList<URI>();

      // Only URIs whose behavior starts with "psml-" are kept. A URI with no behavior is never
      // returned.
      q = db.getPersistenceManager().newQuery(URI.class, ("this.groupURIs.contains(guri) && this.behavior.startsWith('psml-')"));
      q.declareParameters("com.obvavik.db.model.GroupURI guri");

      Collection<URI> matches = new ArrayList<>((Collection<URI>) q.execute(guri));

      return matches;
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getURIsByGroupURIPSML", before);
    }
  }

  /**
   * Return a list of the URIs directly within the folder which match the groupURI.
   * <p>
   * NB. The format of the results may change!!!
   * <p>
   * @param db           The database.
   * @param guri         The GroupURI object.
   * @param folderpath   The path of the folder.
   * @param onlyFolders  If true, only include URI of type 'folder'.
   * @param page         The page number (paging applies only if greater than 0).
   * @param pagesize     The page size.
   *
   * @return The filtered list of URIs.
   *
   * @throws QueryFailedException If the query failed.
   */
  @Deprecated public static List<URI> getURIsByGroupURIInFolder(Database db, GroupURI guri, String folderpath, boolean onlyFolders, int page, int pagesize) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;

    StringBuilder clause = new StringBuilder();

    try {
      clause.append("SELECT U.URIID AS URIID, U.Type, U.Path FROM URI U");
      clause.append(" INNER JOIN URI_FOR_DGROUPURI UFG ON UFG.URIID = U.URIID");
      // The guri must not be null, because getId is called here without the null guard used by the
      // other group URI queries.
      clause.append(" WHERE UFG.GroupURIID = ").append(guri.getId());
      clause.append(" AND U.Path != :thepath0");
      clause.append(" AND U.Path LIKE :thepath1");
      clause.append(" AND U.Path NOT LIKE :thepath2");

      if (onlyFolders)
        clause.append(" AND U.Type = 'folder'");

       // Fudge precedence: first order on (type=folder), second order on path
      clause.append(" ORDER BY U.Type!='folder', U.Path");

      Map<String, Object> params = new HashMap<>();

       // Match paths directly under the folder, excluding the folder itself and deeper paths
      String path = Rules.uriEncodedPathToDBPath(folderpath);

      // The three patterns together keep only direct children of the folder. For "/a/b", the value
      // "/a/b/" drops the folder's own entry and "/a/b/%" keeps "/a/b/c" and "/a/b/c/d". Then
      // "/a/b/%/%" removes "/a/b/c/d".
      params.put( "thepath0", path + "/" );
      // The folder path is escaped before the wildcard is added, so "%" or "_" inside a folder
      // name matches literally. The "!=" value on the line above is not escaped because it is an
      // exact comparison.
      params.put( "thepath1", escapeForLike(path) + "/%" );
      params.put( "thepath2", escapeForLike(path) + "/%/%" );

      // The requested size goes through getMaxPageSize before it is used, so the LIMIT is built
      // from the returned value rather than from the caller's size.
      int ps = getMaxPageSize(pagesize);

      // Paging is applied only when both the page number and the capped size are positive.
      // Otherwise every matching row is returned.
      if (page > 0 && ps > 0) {
        int start = (page - 1) * ps;
        // Fetches one row more than the page size so the caller can tell whether another page
        // follows. For example, page 3 with a page size of 20 gives a start of 40 and "LIMIT
        // 40,21".
        clause.append(" LIMIT " + start + "," + (ps + 1));
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      q.setClass(URI.class);

      return new ArrayList<>((Collection<URI>) q.executeWithMap(params));

    } catch (javax.jdo.JDOException ex) {
      // The query text is printed before logging so the failing SQL can be seen next to the
      // exception.
      System.out.println ((q != null)? q.toString() : "null");
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getURIsByGroupURIInFolder", clause.toString(), before);
    }
  }

  /**
   * Return URIs matching scheme, host, port and path EXACTLY, in a new collection.
   * <p>
   * If no URIs match, returns the empty collection.
   * If more than one URI matches, returns all of them.
   * <p>
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsBySchemeHostPortPathCol(Database db, String scheme, String host, Integer port, String path)
    throws QueryFailedException {
    long before = System.currentTimeMillis();

    final String tolowercase = lowerCase();

    javax.jdo.Query q = null;
    try {
      // The host is matched by name through the URI's host relation, and the path comparison
      // ignores case as in getURIBySchemePortPath.
      q = db.getPersistenceManager().newQuery(URI.class, "scheme == thescheme && port == theport && path"+tolowercase+" == thepath && host.name == thehost");
      q.declareParameters("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath, java.lang.String thehost");
      q.declareImports("import java.lang.String; import java.lang.Integer");

      return new ArrayList<>((Collection<URI>) q.executeWithArray(new Object[]{scheme, port, Rules.uriEncodedPathToDBPath(path == null? null : path.toLowerCase()), host}));
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getURIsBySchemeHostPortPathCol", before);
    }
  }

  /**
   * Returns the URIs matching on scheme, host, port and a _subpath_ of the fragment subpath.
   * <p>
   * For example: <tt>http://example.com/path/to-URI.xml LIKE http://example.com/path/%</tt>
   * <p>
   *
   * IMPORTANT: The results of the query are case-insensitive but whoever calls this method will have to
   * check for partial matches: e.g. page is example.xml and URI is example.xmls
   * <p>
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsBySchemeHostPortSubpathCol(Database db, String scheme, String host, Integer port, String subpath)
      throws QueryFailedException {
    return getURIsBySchemeHostPortSubpath(db, scheme, host, port, subpath, true);
  }

  /**
   * Returns the URIs matching on scheme, host, port and a _subpath_ of the fragment subpath.
   * <p>
   * For example: <tt>http://example.com/path/to-URI.xml LIKE http://example.com/path/%</tt>
   * <p>
   *
   * IMPORTANT: The results of the query are case-insensitive but whoever calls this method will have to
   * check for partial matches: e.g. page is example.xml and URI is example.xmls
   * <p>
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsBySchemeHostPortSubpath(Database db, String scheme, String host, Integer port, String subpath, boolean folders)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT URIID FROM URI U");
      sql.append(" INNER JOIN HOST H ON U.HostID = H.HostID WHERE");
      sql.append(" U.Scheme = :thescheme AND ");
      sql.append(" U.Port = :theport AND ");
      sql.append(" H.Name = :thehost AND ");
      sql.append(lowerCaseSQL("U.Path") + " LIKE :thepath");

      // A ConcurrentHashMap rejects null values, so a null scheme, host or port throws a
      // NullPointerException before the query runs. A null subpath also fails at the toLowerCase
      // call.
      Map<String, Object> params = new java.util.concurrent.ConcurrentHashMap<>();
      params.put("thescheme", scheme);
      params.put("thehost", host);
      // The subpath is lower-cased, converted to its database form and escaped, and only then
      // given a trailing "%". This makes it a case-insensitive prefix match, so "example.xml" also
      // matches "example.xmls".
      params.put("thepath", escapeForLike(Rules.uriEncodedPathToDBPath(subpath.toLowerCase())) + "%");
      params.put("theport", port);

      // When folders is false, URIs of type 'folder' are excluded. The Col variant always passes
      // true.
      if (!folders)
        sql.append(" AND U.Type != 'folder'");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);

      return new ArrayList<>((Collection<URI>)q.executeWithMap(params));

    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getURIsBySchemeHostPortSubpathCol", before);
    }
  }

  /**
   * Return all the URIs matching the given path in the database.
   * <p>
   * IMPORTANT: The results of the query are case-insensitive but whoever
   * calls this method will have to check for partial matches: e.g. page is
   * example.xml and URI is example.xmls
   * <p>
   * Restrict by Behavior if <code>documenttype</code> is not null:
   * <br>
   * - If null, DON'T restrict. <br>
   * - If "default", restrict to Behavior=psml-- <br>
   * - Otherwise restrict to Behavior=psml-[documenttype]- <br>
   * <p>
   * Restrict by Type if <code>mediatype</code> is not null.
   * <p>
   * @param db                  The database.
   * @param scheme              The scheme to match.
   * @param host                The hostname to match.
   * @param port                The port number to match.
   * @param subpath             The path to filter by.
   * @param mediatype           The type of the URI (can be null) or 'folder'
   * @param documenttype        The type of the PSML document, DocType Name (can be null).
   * <p>
   * @return The filtered list of URIs.
   * <p>
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsBySchemeHostPortSubpathMediaDocumentType(Database db, String scheme, String host, Integer port, String subpath, @Nullable String mediatype, @Nullable String documenttype)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT URIID FROM URI U");
      sql.append(" INNER JOIN HOST H ON U.HostID = H.HostID WHERE");
      sql.append(" U.Scheme = :thescheme AND ");
      sql.append(" U.Port = :theport AND ");
      sql.append(" H.Name = :thehost AND ");
      sql.append(lowerCaseSQL("U.Path") + " LIKE :thepath");

      Map<String, Object> params = new java.util.concurrent.ConcurrentHashMap<>();
      params.put("thescheme", scheme);
      params.put("thehost", host);
      // The subpath is handled as in getURIsBySchemeHostPortSubpath. It must not be null, and the
      // map will not accept null parameter values.
      params.put("thepath", escapeForLike(Rules.uriEncodedPathToDBPath(subpath.toLowerCase())) + "%");
      params.put("theport", port);

      if (documenttype != null) {
        // If the document type is "default", match the behavior "psml--"
        documenttype = "default".equalsIgnoreCase(documenttype) ? "" : documenttype;

        sql.append(" AND U.Behavior = :thebehavior");
        params.put("thebehavior", "psml-" + documenttype + "-");
      }

      if (mediatype != null) {
        // The media type is compared exactly, so passing 'folder' restricts the results to
        // folders.
        sql.append(" AND U.Type = :thetype");
        params.put("thetype", mediatype);
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);

      return new ArrayList<>((Collection<URI>)q.executeWithMap(params));

    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getURIsBySchemeHostPortSubpathCol", before);
    }
  }

  /**
   * Returns the URIs linked by xref to or from the given URI, in all groups.
   * <p>
   * Archived URIs are excluded unless their host is external.
   * <p>
   * @param db      The database.
   * @param uri     The URI object to lookup.
   * @param old     If true, include Documentation-Old docs, otherwise NO.
   *
   * @return The URIs linked by xrefs with this URI.
   *
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsByURIXRefsAllGroups(Database db, URI uri, boolean old) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      StringBuilder qs = new StringBuilder();

      qs.append("SELECT DISTINCT(L2.URIID) AS URIID FROM LOCATOR L1 ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX1 ON LFX1.LocatorID = L1.LocatorID");
      qs.append("  INNER JOIN XLINK X                ON X.XLinkID = LFX1.XLinkID ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX2 ON X.XLinkID = LFX2.XLinkID");
      qs.append("  INNER JOIN LOCATOR L2             ON LFX2.LocatorID = L2.LocatorID ");
      qs.append("  INNER JOIN URI U2                 ON L2.URIID = U2.URIID");
      qs.append("  INNER JOIN HOST H2                ON U2.HostID = H2.HostID");
      qs.append(" WHERE X.ContentRole LIKE 'XRef%'");

      // Without this filter, links whose status is "Documentation-Old" are returned as well. A
      // null status counts as not old.
      if (old == false ) qs.append("   AND (X.Status IS NULL OR X.Status != 'Documentation-Old')");

      // The two role pairs cover both directions of a cross-reference. Either L1 is the link end
      // and L2 any other end, or L2 is the link end and L1 is the manual source.
      qs.append("   AND ((LFX1.Role = 'xref-link' AND LFX2.Role != 'xref-link')");
      qs.append("     OR (LFX2.Role = 'xref-link' AND LFX1.Role = 'xref-source-manual-link'))");
      qs.append("   AND L1.URIID  = ").append(uri.getId());
      // Excludes the URI itself, which would otherwise match through its own locator on the same
      // XLink.
      qs.append("   AND L2.URIID != ").append(uri.getId());
      // Archived URIs are recognised by a path under the site prefix's "/archive/" folder. They
      // are kept only when their host is flagged external.
      qs.append("   AND (U2.Path NOT LIKE '"+GlobalSettings.getSitePrefix()+"/archive/%'");
      qs.append("     OR H2.ExternalFlag = '1')");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(URI.class);

      return new ArrayList<>((Collection<URI>) q.execute());
    } catch (javax.jdo.JDOException ex) {
      System.out.println((q != null)? q.toString() : "null");
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      profiling("getURIsByURIXRefsGroup", before);
    }
  }

  /**
   * Get the unique list of external URIs (of the given type) that are linked to from within the given group.
   * <p>
   * If the type is given,
   * it will match against URIs of the relevant Behavior type.
   * The keyword 'default' matches URIs without a Behavior.
   * <p>
   * @param db          The database.
   * @param groupid     The ID of the group.
   * @param urltype     The type of URL to lookup (link, footnote, etc).
   *
   * @return A list of uriids (Long).
   *
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<Long> getExternalURIsUsedInGroupByType(Database db, Long groupid, @Nullable String urltype)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {
      // A null group id returns an immutable empty list without querying, so callers must not add
      // to the result.
      if (groupid == null) return Collections.emptyList();

      Map<String, Object> params = new HashMap<>();
      params.put("psprefix", GlobalSettings.getSitePrefix() + "/%");

      StringBuilder clause = new StringBuilder("SELECT Distinct(U.URIID) FROM XLINK AS XL");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX      ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L                  ON LFX.LocatorID = L.LocatorID");
      clause.append("    INNER JOIN URI U                      ON L.URIID = U.URIID");
      clause.append("    INNER JOIN HOST H                     ON U.HostID = H.HostID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2     ON LFX2.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L2                 ON LFX2.LocatorID = L2.LocatorID");
      clause.append("    INNER JOIN URI_FOR_DGROUPURI UFGU     ON L2.URIID = UFGU.URIID");
      clause.append("    INNER JOIN DGROUPURI_FOR_DGROUP GUFG  ON GUFG.GroupURIID = UFGU.GroupURIID");
      clause.append("  WHERE (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      clause.append("    AND (U.Archived IS NULL OR U.Archived = '0')");
      clause.append("    AND (U.Folder IS NULL OR U.Folder = '0')");
      // The group id is a Long, so appending it produces a plain numeric literal in the SQL.
      clause.append("    AND GUFG.GroupID = ").append(groupid); // from DGROUPURI_FOR_DGROUP
      // A URI counts as external either when its host is flagged external or when its path lies
      // outside the site prefix.
      clause.append("    AND (H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)");
      clause.append("    AND XL.ContentRole LIKE 'XRef%'");
      // LFX is the link target and LFX2 the manual source on the same XLink. Only the source side
      // is tied to the group through its group URIs.
      clause.append("    AND LFX.Role = 'xref-link'");
      clause.append("    AND LFX2.Role = 'xref-source-manual-link'");

      // "default" is compared case-sensitively and selects URIs with no Behavior at all. Any other
      // non-null type, for example "link", is matched as "url-link-". A null type applies no
      // Behavior filter.
      if ("default".equals(urltype)) {
        clause.append("    AND U.Behavior IS NULL");
      } else if (urltype != null) {
        params.put("behavior", "url-" + urltype + "-");
        clause.append("    AND U.Behavior = :behavior");
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      ArrayList<Long> ids = new ArrayList<>();
      // Each row is a single column value, and getLong converts it to a Long.
      for (Object o1 : (Collection<Object>) q.executeWithMap(params)) ids.add(getLong(o1));

      return ids;
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getExternalURIsUsedInGroupByType", before);
    }
  }

  /**
   * Get the unique list of external URIs (of the given type) that are linked to with a comment or file attachment from within the given group.
   * <p>
   * If the type is given,
   * it will match against URIs of the relevant Behavior type.
   * The keyword 'default' matches URIs without a Behavior.
   * <p>
   * @param db          The database.
   * @param groupid     The ID of the group.
   * @param urltype     The type of URL to lookup (link, footnote, etc).
   *
   * @return A list of uriids (Long).
   *
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<Long> getExternalURIsCommentsInGroupByType(Database db, Long groupid, @Nullable String urltype)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {
      // Same early return as the "used" query: an immutable empty list when no group id is given.
      if (groupid == null) return Collections.emptyList();

      Map<String, Object> params = new HashMap<>();
      params.put("psprefix", GlobalSettings.getSitePrefix() + "/%");

      StringBuilder clause = new StringBuilder("SELECT Distinct(U.URIID) FROM XLINK AS XL");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX      ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L                  ON LFX.LocatorID = L.LocatorID");
      clause.append("    INNER JOIN URI U                      ON L.URIID = U.URIID");
      clause.append("    INNER JOIN HOST H                     ON U.HostID = H.HostID");
      // Here the group is tied directly to the XLink, not reached through the group URIs of a
      // source locator.
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GFX       ON GFX.XLinkID = XL.XLinkID");
      clause.append("  WHERE (XL.ContentRole = 'Comment' or XL.ContentRole = 'File Attachment')");
      // Only accepted comments and attachments are counted.
      clause.append("    AND XL.Accepted='1'");
      clause.append("    AND (U.Archived IS NULL OR U.Archived = '0')");
      clause.append("    AND (U.Folder IS NULL OR U.Folder = '0')");
      clause.append("    AND GFX.GroupID = ").append(groupid); // from DGROUP_FOR_XLINK
      clause.append("    AND (H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)");

      if ("default".equals(urltype)) {
        clause.append("    AND U.Behavior IS NULL");
      } else if (urltype != null) {
        params.put("behavior", "url-" + urltype + "-");
        clause.append("    AND U.Behavior = :behavior");
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      ArrayList<Long> ids = new ArrayList<>();
      for (Object o1 : (Collection<Object>) q.executeWithMap(params)) ids.add(getLong(o1));

      return ids;
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getExternalURIsCommentsInGroupByType", before);
    }
  }

  /**
   * Get the unique list of external URIs (of the given type) that are linked to from within the given group or have comments
   * or file attachments from within the given group.
   * <p>
   * If the type is given,
   * it will match against URIs of the relevant Behavior type.
   * The keyword 'default' matches URIs without a Behavior.
   * <p>
   * @param db          The database.
   * @param groupid     The ID of the group.
   * @param urltype     The type of URL to lookup (link, footnote, etc).
   *
   * @return A set of uriids (Long).
   *
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<Long> getExternalURIsUsedOrCommentsInGroupByType(Database db, Long groupid, @Nullable String urltype)
          throws QueryFailedException {
    // The HashSet removes ids that appear in both results, such as a URI that is both linked and
    // commented on. The order of the ids is not kept.
    Set<Long> uriids = new HashSet<>();
    uriids.addAll(getExternalURIsUsedInGroupByType(db, groupid, urltype));
    uriids.addAll(getExternalURIsCommentsInGroupByType(db, groupid, urltype));
    return uriids;
  }

  /**
   * Get the external URIs of the given type.
   * <p>
   * If the type is given,
   * it will match against URIs of the relevant Behavior type.
   * The keyword 'default' matches URIs without a Behavior.
   * <p>
   * @param db          The database.
   * @param type        The type of URL to lookup (link, footnote, etc).
   *
   * @return A collection of the URI.
   *
   * @throws QueryFailedException If the query failed.
   */
  public static List<URI> getExternalURIsByType(Database db, @Nullable String type) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {
      Map<String, Object> params = new HashMap<>();
      params.put("psprefix", GlobalSettings.getSitePrefix() + "/%");

      String sql = "SELECT U.URIID FROM URI U INNER JOIN HOST H ON U.HostID = H.HostID"
          + " WHERE (U.Archived IS NULL OR U.Archived = '0')"
          + " AND (U.Folder IS NULL OR U.Folder = '0')"
          + " AND ( H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)";

      // The same "default" rule as the group queries applies, but without any group restriction.
      // All archived URIs and folders are excluded.
      if ("default".equals(type)) {
        sql += " AND U.Behavior IS NULL";
      } else if (type != null) {
        params.put("behavior", "url-" + type + "-");
        sql += " AND U.Behavior = :behavior";
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
      q.setClass(URI.class);

      return new ArrayList<>((Collection<URI>)q.executeWithMap(params));
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getExternalURIsByType", before);
    }
  }


}
