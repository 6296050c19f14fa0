package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Static query helpers. Each method opens one JDO query, copies or reads its result, and closes
 * the query in a finally block. Any JDOException is logged and rethrown as a QueryFailedException
 * that carries only the message.
 */
public final class DatabaseQuery {

  /**
   * Profiling statistics.
   */
  public static long profiling = 0;

  /**
   * Returns the URIs of external files for the specified host name.
   *
   * @param db           The database object.
   * @param host         The host name.
   * @param archivedOnly Whether to return only archived URIs.
   * @param page         The page requested.
   * @param pagesize     The number of items per page.
   * @param plusone      The plusone flag used for paging.
   *
   * @return The list of external URIs; never <code>null</code>.
   */
  public static List<URI> getExternalURIsByHost(Database db, String host, boolean archivedOnly, int page,
                                                int pagesize, boolean plusone) throws QueryFailedException {
    // The start time is taken before the try, and profiling runs in finally, so failed queries and
    // early returns are timed too.
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // invalid parameters? return empty list
      if (host == null || host.isEmpty()) {
        // The empty list returned here is immutable, unlike the ArrayList returned after a query,
        // so callers must not add to the result.
        return Collections.emptyList();
      }
      Map<String, Object> params = new HashMap<>();
      params.put("host", host);
      // The prefix pattern selects paths inside the site prefix. Through NOT LIKE, a URI counts as
      // external when its host is flagged external or its path lies outside that prefix.
      params.put("psprefix", GlobalSettings.getSitePrefix()+"/%");

      // build the query
      StringBuilder qs = new StringBuilder("SELECT U.URIID FROM URI U INNER JOIN HOST H ON U.HostID = H.HostID WHERE H.Name = :host AND ( H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)");
      // Archived results are ordered by archive date and live results by creation date, newest
      // first in both cases, before paging is applied.
      if (archivedOnly) {
        qs.append(" AND U.Archived = '1' ORDER BY U.DATEARCHIVED DESC");
      } else {
        qs.append(" AND (U.Archived IS NULL OR U.Archived = '0') ORDER BY U.DATECREATED DESC");
      }

      // paging
      setPaging(qs, page, pagesize, plusone);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(URI.class);
      // The result is copied into an ArrayList before the finally block runs. closeAll releases
      // the query's results, so the copy is what keeps the list usable afterwards.
      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getExternalURIsByHost", before);
    }
  }

  /**
   * Returns the URIs of external files, for the specified host names, and the specified mediatypes.
   * 
   * @param db         The database object.
   * @param hosts      The list of hosts.
   * @param mediatypes The list of mediatypes.
   * 
   * @return The list of external URIs, in the requested format; never <code>null</code>.
   */
  public static List<URI> getExternalURIsByHostsMediatypes(Database db, Collection<String> hosts, Collection<String> mediatypes)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      java.util.Map<String, Object> params = new java.util.HashMap<String, Object>();
      params.put("psprefix", GlobalSettings.getSitePrefix()+"/%");

      // build the query
      String sql = "SELECT U.URIID FROM URI U INNER JOIN HOST H ON U.HostID = H.HostID WHERE ( H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)";

      // A null or empty hosts collection adds no host filter, so external URIs from every host are
      // returned. The same holds for mediatypes below.
      if (hosts != null && !hosts.isEmpty()) {
        sql += " AND (";
        boolean first = true;
        for (String host : hosts) {
          // Each host gets its own parameter name, so values are bound rather than written into
          // the SQL text. The hosts are joined with OR inside one bracket.
          String unique = unique("host",host);
          params.put(unique, host);
          if (!first) {
            sql += " OR ";
          }
          sql += "H.name = :" + unique;
          first = false;
        }
        sql += ")";
      }

      if (mediatypes != null && !mediatypes.isEmpty()) {
        sql += " AND (";
        boolean first = true;
        for (String mediatype : mediatypes) {
          String unique = unique("mediatype", mediatype);
          params.put(unique, mediatype);
          if (!first) {
            sql += " OR ";
          }
          sql += "U.type = :" + unique;
          first = false;
        }
        sql += ")";
      }
      sql += " AND (U.Archived IS NULL OR U.Archived = '0') ORDER BY U.DATECREATED DESC";
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
      q.setClass(URI.class);
      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getExternalURIsByHostsMediatypes", before);
    }
  }

  /**
   * Returns the URIs of external files and/or folders in the specified host and directory.
   * The <code>relationship</code> parameters defines what type of URI to find:
   * <ul>
   *   <li>ancestors: Returns all the URIs that are ancestors to the dir.</li>
   *   <li>descendants: Returns all the URIs under the directory dir.</li>
   *   <li>ancestors-siblings: Returns ancestors and siblings.</li>
   *   <li>direct-children: Returns only URIs that are direct children of dir.</li>
   * </ul>
   * <br/>
   * Excludes the directory called <code>exclude</code>
   *
   * @param db           The database object.
   * @param groupid      The ID of the group to which the URIs belong.
   * @param scheme       The URI scheme.
   * @param host         The URI host.
   * @param port         The URI port.
   * @param dir          The directory in which to search.
   * @param includeFiles Whether to include files in the results.
   * @param includeFolders Whether to include folders in the results.
   * @param relationship The type of URIs to find.
   * @param exclude      The directory or file name to exclude from the results, if any.
   * @param page         The page requested.
   * @param pagesize     The number of items per page.
   * @param plusone      The plusone flag used for paging.
   *
   * @return The list of external URIs, in the requested format, never <code>null</code>.
   */
  public static List<URI> getURIsBySchemeHostPortDirectoryType(Database db, Long groupid, String scheme, String host, Integer port, String dir, boolean includeFiles,
                                                               boolean includeFolders, String relationship, @Nullable String exclude,
                                                               int page, int pagesize, boolean plusone)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // invalid parameters? return empty list
      if (dir == null || dir.isEmpty()) {
        return Collections.emptyList();
      }
      // get rid of trailing '/' if any
      String thepath = Rules.uriEncodedPathToDBPath((dir.endsWith("/") ? dir.substring(0, dir.length()-1) : dir).toLowerCase());
      Map<String, Object> params = new HashMap<>();

      StringBuilder sql = new StringBuilder("SELECT DISTINCT ARCHIVED, BEHAVIOR, DATEARCHIVED, DATECREATED, DESCRIPTION, DOCID, FOLDER, U.URIID AS URIID, LABELS, LASTMODIFIED, PARENTPATH, PATH, PORT, SCHEME, SIZE, TYPE, USERTITLE, U.HOSTID AS HostID, XLINKID, DRAFTEDITXLINKID, PATHHASH FROM URI U")
      .append(" INNER JOIN HOST H ON U.HostID = H.HostID")
      .append(" INNER JOIN URI_FOR_DGROUPURI UFGURI ON UFGURI.URIID = U.URIID")
      .append(" INNER JOIN DGROUPURI_FOR_DGROUP GURIFG ON GURIFG.GroupURIID = UFGURI.GroupURIID")
      .append(" WHERE U.Scheme = :thescheme")
      .append(" AND U.Port = :theport")
      .append(" AND H.Name = :thehost")
      .append(" AND GURIFG.GroupID = :thegroupid");

      boolean orderByPath = false;
      if ("ancestors-siblings".equalsIgnoreCase(relationship)) {
        // For thepath "/a/b/c", the non-empty segments give parent paths "/a", "/a/b" and
        // "/a/b/c". That returns the children of every ancestor, which includes the siblings of
        // each ancestor and the entries of dir itself.
        String[] folders = Strings.split(thepath, '/');
        String thefolder = "";
        sql.append(" AND (");
        for (int i = 0; i < folders.length; i++) {
          // Empty segments, such as the one before a leading '/', are skipped. Parameter names
          // then keep the array index, so they may start at thepath1; names only need to be
          // unique.
          if (!folders[i].isEmpty()) {
            if (thefolder.length() > 0) {
              sql.append(" OR ");
            }
            thefolder += "/" + folders[i];
            sql.append(lowerCaseSQL("U.ParentPath") + " = :thepath" + i);
            params.put("thepath" + i, thefolder);
          }
        }
        sql.append(")");
        orderByPath = true; // need an explicit ordering or there's no guarantee that the ancestors appear in the right order

      } else if ("ancestors".equalsIgnoreCase(relationship)) {
        String[] folders = Strings.split(thepath, '/');
        String thefolder = "";
        for (int i = 0; i < folders.length; i++) {
          if (!folders[i].isEmpty()) {
            // The opening bracket is written only when the first non-empty segment is met, so
            // thefolder being empty is what marks the first term. Paths "/a", "/a/b" and "/a/b/c"
            // are matched, so dir itself is one of the results.
            if ("".equals(thefolder)) {
              sql.append(" AND (");
            } else {
              sql.append(" OR ");
            }
            thefolder += "/" + folders[i];
            sql.append(lowerCaseSQL("U.Path") + " = :thepath" + i);
            params.put("thepath" + i, thefolder);
          }
        }
        sql.append(")");
        orderByPath = true; // need an explicit ordering or there's no guarantee that the ancestors appear in the right order

      } else if ("descendants".equalsIgnoreCase(relationship)) {
        // match descendants on the path
        sql.append(" AND " + lowerCaseSQL("U.Path") + " LIKE :thepath");
        // The pattern gets "/%" appended, so only entries strictly below the directory match,
        // never the directory itself. For example, dir "/a/b/" becomes thepath "/a/b" and the
        // pattern "/a/b/%", which matches "/a/b/c" but not "/a/b" or "/a/bc". Here thepath,
        // already lowercased and converted at the start, goes through uriEncodedPathToDBPath a
        // second time.
        params.put("thepath", escapeForLike(Rules.uriEncodedPathToDBPath(thepath.toLowerCase())) + "/%");
        if (exclude != null) {
          sql.append(" AND " + lowerCaseSQL("U.Path") + " NOT LIKE :exclude");
          // The exclusion is built from the same base path plus the lowercased exclude name, also
          // followed by "/%". So for thepath "/a/b" and exclude "x", everything under "/a/b/x/" is
          // dropped.
          params.put("exclude", escapeForLike(Rules.uriEncodedPathToDBPath(thepath.toLowerCase() + "/" + exclude.toLowerCase())) + "/%");
        }
        orderByPath = true;
      } else {
        // Default: 'direct-children'
        sql.append(" AND " + lowerCaseSQL("U.ParentPath") +" = :theparentpath");
        params.put("theparentpath", thepath);
      }
      // The common parameters are added after the relationship branch. Every branch's SQL uses
      // :thescheme, :thehost, :theport and :thegroupid, so these must always be present.
      params.put("thescheme", scheme);
      params.put("thehost", host);
      params.put("theport", port);
      params.put("thegroupid", groupid);

      // If both includeFolders and includeFiles are false, the two type conditions contradict each
      // other and no rows are returned.
      if (!includeFolders) {
        sql.append(" AND U.Type != 'folder'");
      }

      if (!includeFiles) {
        sql.append(" AND U.Type = 'folder'");
      }

      // order by path to get the parents in the right order
      if (orderByPath) {
        // ascending so ancestors come before descendants
        sql.append(" ORDER BY PATH ASC");
      } else {
        // This ordering applies only to the direct-children case, and paging is applied after it.
        // The trailing PATH ASC keeps the order fixed between pages when two entries share a
        // folder flag and a title.
        sql.append(" ORDER BY FOLDER DESC, USERTITLE ASC, PATH ASC");
      }

      // paging
      setPaging(sql, page, pagesize, plusone);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);
      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getURIsBySchemeHostPortDirectoryType", before);
    }
  }

  /**
   * Returns all the URIs of documents with the specified scheme, host, port, and directory.
   * 
   * @param db       The database object.
   * @param scheme   The URI scheme.
   * @param host     The URI host.
   * @param port     The URI port.
   * @param dir      The directory in which to search.
   * @param mediatype  The requested mediatype (null for all types)
   * @param documenttype The requested behavior (null for all behaviors)
   * @param sort     Whether to sort the results in ascending order by path
   * 
   * @return The list of external URIs, in the requested format; never <code>null</code>.
   */
  @SuppressWarnings({ "unchecked" })
  public static Collection<URI> getURIsBySchemeHostPortDirectoryMediaDocumentType(Database db, String scheme, String host, Integer port, String dir,
                                                                    String mediatype, String documenttype,
                                                                                  boolean sort) throws QueryFailedException {
    long before = System.currentTimeMillis();
    String tolowercase = lowerCase();
    javax.jdo.Query q = null;
    try {
      // invalid parameters? return empty list
      if (dir == null || dir.isEmpty()) {
        return Collections.emptyList();
      }
      // Only one trailing '/' is removed before the path is lowercased and converted.
      if (dir.endsWith("/")) {
        dir = dir.substring(0, dir.length()-1);
      }

      String thepath = Rules.uriEncodedPathToDBPath(dir.toLowerCase());
      // Every name placed in the parameter map must also be declared here with its type. When a
      // clause is added below, the declaration, the map entry and the clause text are extended
      // together.
      StringBuilder paramsDecl = new StringBuilder("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath, java.lang.String thehost");
      java.util.Map<String, Object> parameters = new java.util.HashMap<String, Object>();
      parameters.put("thescheme", scheme);
      parameters.put("theport", port);
      parameters.put("thepath", thepath);
      parameters.put("thehost", host);

      // build the query
      StringBuilder clause = new StringBuilder("scheme == thescheme" + " && port == theport");
      // The parent path column is passed through the expression from lowerCase(), so it is
      // compared against the lowercased thepath.
      clause.append(" && parentPath"+tolowercase+".equals(thepath)");
      clause.append(" && host.name == thehost");

      if (mediatype != null) {
        clause.append(" && type == thetype");
        paramsDecl.append(", java.lang.String thetype");
        parameters.put("thetype", mediatype);
      }

      if (documenttype != null) {
        // The special value "default" maps to an empty document type, so the behavior compared is
        // "psml--". Any other value, such as "x", gives "psml-x-", and the comparison is exact
        // equality.
        if ("default".equalsIgnoreCase(documenttype)) documenttype = ""; // special value "default"
        clause.append(" && behavior == thebehavior");
        paramsDecl.append(", java.lang.String thebehavior");
        parameters.put("thebehavior", "psml-"+documenttype+"-");
      }
      q = db.getPersistenceManager().newQuery(URI.class, clause.toString());
      q.declareParameters(paramsDecl.toString());
      q.declareImports("import java.lang.String; import java.lang.Integer");

      // Without sort, no ordering is set, so the result order is whatever the store returns.
      if (sort)
        q.setOrdering("path ascending");

      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(parameters));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getURIsBySchemeHostPortDirectoryCol", before);
    }
  }

  /**
   * Return a query to retrieve the list of URIs from the specified group and optional sub-path.
   *
   * @param db            the persistence manager
   * @param guri          the GroupURI object
   * @param subpath       the sub-path to use, null if all paths
   * @param ignoreArchive whether to ignore archived URIs
   * @param parameters    the parameters to set for the query
   *
   * @return the query to execute
   */
  private static Query getQueryURIsByGroupURIIgnoreArchiveCol(Database db, GroupURI guri, String subpath,
                                                              boolean ignoreArchive, Map<String, Object> parameters) {
    // The subpath is converted before the null check. A null subpath means no path restriction,
    // and the clause is then left out.
    subpath = Rules.uriEncodedPathToDBPath(subpath);
    StringBuilder clause = new StringBuilder("this.groupURIs.contains(guri) && this.type != 'folder'");

    StringBuilder paramsDecl = new StringBuilder("com.obvavik.db.model.GroupURI guri");
    if (ignoreArchive) {
      clause.append(" && !this.path.startsWith(archivepath)");
      // The archive path ends with '/' so that startsWith matches only entries inside the archive
      // folder, not a sibling whose name merely begins with "archive".
      parameters.put("archivepath", GroupURIs.truncatePath(guri.getPath())+"/archive/");
      paramsDecl.append(", String archivepath");
    }
    // The guri parameter is declared in every case. archivepath and subpath are declared only when
    // their clause is present, so the declaration and the map stay in step.
    parameters.put("guri", guri);
    if (subpath != null) {
      clause.append(" && this.path.startsWith(subpath)");
      parameters.put("subpath", subpath);
      paramsDecl.append(", String subpath");
    }
    Query q = db.getPersistenceManager().newQuery(URI.class, clause.toString());
    q.declareParameters(paramsDecl.toString());
    return q;
  }

  /**
   * Return a query to retrieve the list of URIs in the archive folder of the specified group with the given formats.
   *
   * @param db            the persistence manager
   * @param guri          the GroupURI object
   * @param formats       the formats (excluding the archive- prefix)
   * @param parameters    the parameters to set for the query
   *
   * @return the query to execute
   */
  private static Query getQueryURIsByGroupURIArchivedFormatsCol(Database db, GroupURI guri, String[] formats,
                                                               Map<String, Object> parameters) {
    // Unlike the ignore-archive query, this one keeps only entries under the group's archive
    // folder and does not exclude folders.
    StringBuilder clause = new StringBuilder("this.groupURIs.contains(guri) && this.path.startsWith(archivepath)");
    parameters.put("guri", guri);
    parameters.put("archivepath", GroupURIs.truncatePath(guri.getPath())+"/archive/");

    StringBuilder paramsDecl = new StringBuilder("com.obvavik.db.model.GroupURI guri, String archivepath");
    // A null or empty formats array adds no behavior filter, so every entry in the archive folder
    // is counted.
    if (formats != null && formats.length > 0) {
        clause.append(" && (");
        for (int i = 0; i < formats.length; i++) {
          String unique = unique("format", formats[i]);
          if (i != 0) clause.append(" || ");
          clause.append("this.behavior.startsWith(").append(unique).append(')');
          // The "-" appended to each format keeps one format from matching another that merely
          // shares its start. For example, the format "x" matches behavior "x-..." but not
          // "xy-...".
          parameters.put(unique, formats[i]+"-");
          paramsDecl.append(", String " + unique);
        }
        clause.append(')');
      }
    javax.jdo.Query q = db.getPersistenceManager().newQuery(URI.class, clause.toString());
    q.declareParameters(paramsDecl.toString());
    return q;
  }

  /**
   * Returns all the URIs from the specified group and optional sub-path.
   * Can optionally filter the results for archive folder.
   *
   * @param db            The database object.
   * @param guri          The groupURI object
   * @param subpath       The sub-path to use, null if all paths
   * @param ignoreArchive Whether to ignore "archive" folders
   *
   * @return The list of URI IDs; never <code>null</code>.
   */
  public static Collection<Long> getURIsByGroupURIIgnoreArchiveCol(Database db, GroupURI guri, String subpath,
                                                                   boolean ignoreArchive) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      Map<String, Object> parameters = new HashMap<String, Object>();
      q = getQueryURIsByGroupURIIgnoreArchiveCol(db, guri, subpath, ignoreArchive, parameters);
      // Only the id column is selected, so the caller receives URI IDs rather than loaded objects.
      q.setResult("this.id");
      return new ArrayList<Long>((Collection<Long>)q.executeWithMap(parameters));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getURIsByGroupURIIgnoreArchiveFormatsCol", before);
    }
  }

  /**
   * Returns the number of URIs from the specified group and optional sub-path.
   * Can optionally filter the results for archive folder.
   * 
   * @param db            The database object.
   * @param guri          The groupURI object
   * @param subpath       The sub-path to use, null if all paths
   * @param ignoreArchive Whether to ignore "archive" folders
   * 
   * @return The number of URIs.
   */
  public static Long getNumberURIsByGroupURIIgnoreArchiveCol(Database db, GroupURI guri, String subpath,
                                                                   boolean ignoreArchive) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      Map<String, Object> parameters = new HashMap<String, Object>();
      q = getQueryURIsByGroupURIIgnoreArchiveCol(db, guri, subpath, ignoreArchive, parameters);
      // This reuses the same filter as the ID listing, so the count and the list always agree for
      // the same arguments.
      q.setResult("COUNT(this)");
      return (Long)q.executeWithMap(parameters);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getNumberURIsByGroupURIIgnoreArchiveCol", before);
    }
  }

  /**
   * Returns the number of files whose parent path is the specified path.
   *
   * @param db   The database object.
   * @param path The path of the parent.
   *
   * @return The number of files with that parent path.
   */
  public static int getNumberURIFilesByParentPath(Database db, String path) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {

      Map<String, Object> params = new HashMap<String, Object>();

      StringBuilder qs = new StringBuilder();
      qs.append("SELECT COUNT(U.URIID) FROM URI U");
      qs.append("  WHERE " + lowerCaseSQL("U.ParentPath") + " = :theparentpath");
      // The parent path is lowercased and converted like the path arguments of the other methods,
      // so it matches the lowercased column.
      params.put("theparentpath", Rules.uriEncodedPathToDBPath(path.toLowerCase()));
      qs.append("  AND U.Type != 'folder'");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      // get the results
      Collection<Object[]> results = (Collection<Object[]>)q.executeWithMap(params);
      // A COUNT query returns exactly one row. Its single value is read as a Long and narrowed to
      // an int.
      return ((Long)results.toArray()[0]).intValue();

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getNumberURIFilesByParentPath", before);
    }
  }

  /**
   * Returns the number of distinct groups which contain the specified URI.
   *
   * @param db   The database object.
   * @param uriid The URI identifying the resource.
   *
   * @return The number of groups which contain the URI.
   */
  public static int getNumberGroupsByURIId(Database db, Long uriid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT COUNT(DISTINCT GUFG.GroupID) FROM URI_FOR_DGROUPURI UFGU");
      qs.append("  INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      // The count is of distinct group IDs, so a URI reached through several group URIs of the
      // same group counts once.
      qs.append("  WHERE UFGU.URIID = " + uriid);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      // get the results
      Collection<Object[]> results = (Collection<Object[]>)q.execute();
      return ((Long)results.toArray()[0]).intValue();

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getNumberGroupsByURIId", before);
    }
  }

  /**
   * Returns the number of xrefs pointing to the specified resource.
   * <p>The resource is considered to be pointed by an xref if the xlink path points to the URI and the xlink group is:<ul>
   * <li>A parent group to the specified group</li>
   * <li>A parent group to any groupuri which points to the same URI</li>
   * </ul>
   *
   * 
   * @param db    The database object.
   * @param uriid The URI identifying the resource.
   * @param group The specified group.
   * @param pgroup The master group.
   * 
   * @return The number of xrefs belonging to the specified group pointing to the specified resource.
   */
  public static int getNumberXRefsByURIGroup(Database db, Long uriid, Group group, Group pgroup) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT COUNT(XL.XLinkID) FROM XLINK XL");
      qs.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      // The XLINK is joined to its locators twice. One join requires the link target to be this
      // URI, the other the manual source locator through which the group membership is checked.
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      qs.append("    INNER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");

      qs.append("  WHERE L.URIID = " + uriid);
      // The xref is counted if it belongs to the master group or its source is in the specified
      // group. The OR is bracketed so that the role conditions below apply to both alternatives.
      qs.append("  AND (GF.GroupID = " + pgroup.getId());
      qs.append("  OR GUFG.GroupID = " + group.getId() + ")");
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      // get the results
      Collection<Object[]> results = (Collection<Object[]>)q.execute();
      return ((Long)results.toArray()[0]).intValue();

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getNumberXRefsByURIGroup", before);
    }
  }

  /**
   * Return the number of non-member groups in the system.
   * <p>A group is considered to be a non-member group if at the same time:<UL>
   * <LI>The group name is not "member"</LI>
   * <LI>The group name does not start with "member-"</LI>
   * <LI>The group name does not start with "archive-member-"</LI>
   * <LI>The group does not contain an 'f' character in its flags.</LI>
   * </UL>
   * <p>This count gives the number of groups used for content, excluding the projects and
   * the memberships.
   * 
   * @return The number of non-member groups (master groups).
   */
  public static Long getNumberNonMemberGroups(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Group.class, "this.name != 'member' " +
        "&& !this.name.startsWith(\"member-\") && !this.name.startsWith(\"archive-member-\")" +
        " && (this.flags == null || this.flags.indexOf('f') == -1)");
      q.setResult("COUNT(this)");
      return (Long)q.execute();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getNumberNonMemberGroups", before);
    }
  }

  /**
   * Return the number of members in the system.
   *
   * @param db The database object.
   *
   * @return The number of members in the system.
   */
  @SuppressWarnings("unchecked")
  public static Long getNumberMembers(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class);
      q.setResult("COUNT(this)");
      return (Long)q.execute();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getNumberOfMembers", before);
    }
  }

  /**
   * Return the number of non-archived project groups in the system.
   * <p>A group is considered to be a non-archived project if at the same time:<UL>
   * <LI>The group flags contain an 'f' character.</LI>
   * <LI>The group flags do not contain a 'd' character.</LI>
   * <LI>The group name is not "member"</LI>
   * <LI>The group name does not start with "member-"</LI>
   * <LI>The group name does not start with "archive-member-"</LI>
   * </UL>
   * @return The number of non-archived project groups.
   */
  @SuppressWarnings("unchecked")
  public static Long getNumberNonArchivedProjects(Database db) throws QueryFailedException  {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      // These conditions require flags to contain 'f' and not 'd'. Apart from that, the name
      // exclusions are the same as for non-member groups.
      q = db.getPersistenceManager().newQuery(Group.class, "flags.indexOf('f') != -1 " +
        "&& flags.indexOf('d') == -1 && this.name != 'member' " +
        "&& !this.name.startsWith(\"member-\") && !this.name.startsWith(\"archive-member-\")");
      q.setResult("COUNT(this)");
      return (Long)q.execute();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getNumberNonArchivedProjects", before);
    }
  }

  /**
   * Return the number of URIs in the archive folder with a specified set of formats
   *
   * @param db            The database object.
   * @param guri          The groupURI object
   * @param formats       The formats of the URIs
   *
   * @return The number of URIs.
   */
  public static Long getNumberURIsByGroupURIArchivedFormatsCol(Database db, GroupURI guri, String[] formats)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      Map<String, Object> parameters = new HashMap<String, Object>();
      q = getQueryURIsByGroupURIArchivedFormatsCol(db, guri, formats, parameters);
      q.setResult("COUNT(this)");
      return (Long)q.executeWithMap(parameters);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getNumberURIsByGroupURIArchivedFormatsCol", before);
    }
  }
}
