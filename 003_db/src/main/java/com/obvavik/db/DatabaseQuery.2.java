package com.obvavik.db;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatabaseQuery {

  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseQuery.class);

  public static long profiling = 0;

  /**
   * The Locators for a publication and version.
   *
   * @param db the underlying database
   * @param pub_xlink the XLink of the publication version
   *
   * @return the set of locators, or empty collection if none
   * @throws QueryFailedException if a query fails
   */
  public static Collection<Locator> getLocatorsForPublication(Database db, XLink pub_xlink)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT L.LocatorID as LocatorID, Fragment, Accepted, Behavior, URIID");
      sql.append(" FROM PUBLICATION_FOR_LOCATOR PFL, LOCATOR L");
      sql.append(" where L.LocatorID = PFL.LocatorID");
      sql.append(" and PFL.XLinkID=").append(pub_xlink.getId());
      // The publication XLink id is appended as a number straight into the SQL text; the query has
      // no bound parameters.
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      // Setting the candidate class makes the SQL rows map onto Locator objects, so the selected
      // column names must match the Locator fields.
      q.setClass(Locator.class);
      // The results are copied into a new list before the finally block runs closeAll, because
      // closeAll invalidates the result collection the query returned.
      return new ArrayList<>((List<Locator>)q.execute());
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      // This runs on success and on failure, so no query result stays open. It does not catch
      // anything, so a failure while closing would replace the original exception.
      if (q != null) q.closeAll();
      q = null;
      profiling("getLocatorsForPublication", before);
    }
  }

  /**
   * All URIs for a publication version
   *
   * @param db the database
   * @param pub_xlink a publication version
   *
   * @return the set of associated URIs
   * @throws QueryFailedException
   */
  public static Collection<URI> getURIsForPublication(Database db, XLink pub_xlink)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Columns that exist in more than one joined table (Behavior, URIID, XLinkID) are qualified
      // with U and aliased, so that they map onto URI fields and not onto LOCATOR columns.
      StringBuilder sql = new StringBuilder("SELECT DISTINCT ARCHIVED, U.BEHAVIOR AS Behavior, " +
              "DATEARCHIVED, DATECREATED, DESCRIPTION, DOCID, FOLDER, U.URIID AS URIID, " +
              "LABELS, LASTMODIFIED, PARENTPATH, PATH, PORT, SCHEME, SIZE, TYPE, " +
              "USERTITLE, HOSTID, U.XLINKID AS XLinkID, DRAFTEDITXLINKID, PATHHASH " +
              "FROM URI U");
      sql.append(" INNER JOIN LOCATOR L ON L.URIID = U.URIID");
      sql.append(" INNER JOIN PUBLICATION_FOR_LOCATOR PFL ON PFL.LocatorID = L.LocatorID");
      sql.append(" WHERE PFL.XLinkID=").append(pub_xlink.getId());
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);
      return new ArrayList<>((List<URI>)q.execute());
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getURIsForPublication", before);
    }
  }

  /**
   * @param db the database manager
   * @param host the host to find
   *
   * @return true if the host is referenced by any group URI or URI
   * @throws QueryFailedException if a query fails
   */
  public static boolean isHostReferenced(Database db, Host host) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q1 = null;
    Query q2 = null;
    try {
      q1 =
          db.getPersistenceManager().newQuery(GroupURI.class,
              "this.host.id == hid");
      q1.declareParameters("java.lang.Long hid");
      // Only the count is fetched, so no GroupURI objects are loaded just to test whether a
      // reference exists.
      q1.setResult("COUNT(this.id)");
      // A count of zero means no group URI uses the host, and the URI table is checked next.
      Long count = (Long) q1.execute(host.getId());
      if (count > 0) {
        return true;
      }

      // The second query only runs when the first count is zero. The method returns true as soon
      // as either table has a reference.
      q2 =
          db.getPersistenceManager().newQuery(URI.class,
              "this.host.id == hid");
      q2.declareParameters("java.lang.Long hid");
      q2.setResult("COUNT(this)");
      count = (Long) q2.execute(host.getId());
      if (count > 0) {
        return true;
      }
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // Either query may still be null if the first one returned early or if query creation
      // failed, so each is checked before it is closed.
      if (q1 != null) {
        q1.closeAll();
      }
      q1 = null;
      if (q2 != null) {
        q2.closeAll();
      }
      q2 = null;
      profiling("isHostReferenced", before);
    }
    // Reached only when both counts are zero.
    return false;
  }

  /**
   * @return all members as a collection
   * @throws QueryFailedException
   */
  public static Collection<Member> getAllMembersCol(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class);
      // This loads every Member into memory. getAllMembersListAlpha provides the paged form.
      return new ArrayList<Member>((Collection<Member>) q.execute());
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getAllMembersCol", before);
    }
  }

  /**
   * Execute a SQL query and return the result.
   *
   * Note that it doesn't validate or sterilise the query, so it's up to user to make sure they are
   * not doing something malicious.
   *
   * @param db the database connection
   * @param sql the SQL command to execute
   * @param out the writer to send result
   *
   * @throws QueryFailedException would be thrown when problem occurs when executing the query.
   */
  public static void executeSQLQuery(Database db, String sql, PrintWriter out)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // The SQL is run exactly as given. Whatever the caller passes is executed against the
      // database.
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
      Collection<Object> result = (Collection<Object>)q.execute();
      // For example, one row prints "Found 1 result:" and three rows print "Found 3 results:".
      out.println("Found " + result.size() + " result" + (result.size() == 1 ? "" : "s") + ":");
      for (Object object : result) {
        // Multi-column rows come back as Object arrays. Single-column rows come back as the bare
        // value.
        if (object instanceof Object[]) {
          // If an object is an array, we simply output the values separated by comma
          Object [] objs = (Object [])object;
          for (int i = 0; i < objs.length; i++) {
            if (i != 0) out.print(",");
            out.print(objs[i]);
          }
        } else if (object instanceof String || object instanceof Long) {
          // If it is String or Long, we print it as is
          out.print(object);
        } else {
          // Any row that is not an array, String or Long is shown only by its class name, not by
          // its value.
          out.print("Unknown class for result: " + object.getClass());
        }
        out.println();
      }
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      // The full SQL text is part of the profiling label, so every distinct statement gets its own
      // label.
      profiling("executeSQLQuery " + sql, before);
    }
  }

  /**
   * @param page the page to return
   * @param pagesize the number of members per page
   *
   * @return all members as a collection
   * @throws QueryFailedException
   */
  public static Collection<Member> getAllMembersListAlpha(Database db, int page, int pagesize)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class);
      // Ordering must be set before paging, so that a given page holds the same members on each
      // call.
      q.setOrdering("surname ascending");
      // How page is numbered and what a zero or negative pagesize does are decided by setPaging.
      setPaging(q, page, pagesize);
      return new ArrayList<Member>((Collection<Member>) q.execute());
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getAllMembersListAlpha", before);
    }
  }

  /**
   * Get group object by its ID
   *
   * @param db Database instance
   * @param id the ID of the group
   *
   * @return the group if it exists
   */
  public static @Nullable Group getGroupById(Database db, Long id) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager()
          .newQuery(Group.class, "id == theid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long theid");
      // With unique set, execute returns a single Group, or null if no row has this id, instead of
      // a collection.
      q.setUnique(true);
      return (Group) q.execute(id);
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getGroupById", before);
    }
  }

  /**
   * Get all non-archived projects as a collection
   *
   * @param db the DB instance
   *
   * @return the collection of projects
   * @throws QueryFailedException
   */
  public static Collection<com.obvavik.db.model.Group> getAllNonArchivedProjects(Database db)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q =
          db.getPersistenceManager()
              .newQuery(
                  com.obvavik.db.model.Group.class,
                  "flags.indexOf('f') != -1 && flags.indexOf('d') == -1 && "
                      + "this.name != 'member' && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')");
      return new ArrayList<com.obvavik.db.model.Group>(
          (Collection<com.obvavik.db.model.Group>) q.execute());
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getAllNonArchivedProjects", before);
    }
  }

  /**
   * Get all projects as a collection
   * @param db the DB instance
   *
   * @return the collection of projects
   * @throws QueryFailedException
   */
  public static Collection<Group> getAllProjects(Database db)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q =
          db.getPersistenceManager()
              .newQuery(
                  Group.class,
                  "flags.indexOf('f') != -1 && "
                      + "this.name != 'member' && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')");
      return new ArrayList<Group>((Collection<Group>) q.execute());
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getAllProjects", before);
    }
  }

  /**
   * Query for a group with a specified name / group name
   *
   * @param db Database instance
   * @param name Name of the group to be queried
   * @return the group found or NULL
   */
  public static @Nullable Group getGroupByName(Database db, String name) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager()
          .newQuery(Group.class, "this.name == thename");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      // The name is expected to match at most one group; with unique set, execute returns that
      // group or null.
      q.setUnique(true);
      return (Group) q.execute(name);
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getGroupByName", before);
    }
  }

  /**
   * Returns every group whose name starts with the prefix. Archived groups and member groups are
   * not filtered out.
   */
  public static Collection<Group> getGroupsByNameStartsWith(Database db, String prefix) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager()
          .newQuery(Group.class, "name.startsWith(thename)");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      // The prefix is bound as a parameter, not concatenated into the filter text.
      return new ArrayList<Group>((Collection<Group>)q.execute(prefix));
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getGroupsByNameStartsWith", before);
    }
  }

  /**
   * Query for groups with a specified control-group name
   *
   * @param db Database instance
   * @param groupname Name of the control-group to be queried
   * @param includeArchived Include archived
   * @return the set of groups found (empty if none)
   */
  public static Collection<Group> getGroupsByControlGroupNameCol(Database db, String groupname, boolean includeArchived)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // When archived groups are excluded, a null flags value is treated as not archived, because
      // the null test comes before indexOf.
      String clause = includeArchived ? "" : " && (flags == null || flags.indexOf('d') == -1)";
      q = db.getPersistenceManager()
          .newQuery(Group.class, "controlGroupName == thename"+clause);
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      return new ArrayList<Group>((Collection<Group>)q.execute(groupname));
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getGroupsByControlGroupNameCol", before);
    }
  }

  /**
   * Query for groups with a specified owner
   *
   * @param db Database instance
   * @param owner Owner of the group to be queried
   * @return The groups in the specified owner
   */
  public static Collection<Group> getGroupsByOwnerColAlpha(Database db, String owner) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q =
          db.getPersistenceManager()
              .newQuery(
                  Group.class,
                  "owner == thename && "
                      + "this.name != 'member' && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      q.setOrdering("name ascending");
      return new ArrayList<Group>((Collection<Group>) q.execute(owner));
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getGroupsByOwnerColAlpha", before);
    }
  }

  /**
   * Query for all non-archived groups that have the given owner directory
   *
   * @param db Database instance
   * @param ownerDir Owner directory of the group to be queried
   * @return The groups in the specified owner directory
   */
  public static Collection<Group> getGroupsByOwnerDirectoryNonArchivedCol(Database db, String ownerDir) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q =
          db.getPersistenceManager()
              .newQuery(
                  Group.class,
                  "this.ownerDirectory == thename && "
                      + "this.name != 'member' && !this.name.startsWith('member-') && (flags == null || flags.indexOf('d') == -1)");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      return new ArrayList<Group>((Collection<Group>) q.execute(ownerDir));
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      // The profiling label is different from the method name.
      profiling("getGroupsByOwnerDirectoryCol", before);
    }
  }

  /**
   * Return the group URI for group query
   *
   * @return the collection of GroupURIForGroup objects
   * @throws QueryFailedException
   */
  public static Collection<GroupURIForGroup> getGroupURIForGroupsByURI(Database db, URI uri)
      throws QueryFailedException {
    PSQuery<GroupURIForGroup> query = new PSQuery<GroupURIForGroup>(GroupURIForGroup.class, db);
    query.addClause("guris.contains(this.groupURI)");
    // The parameter value is the URI's own collection of group URIs. The query keeps the links
    // whose groupURI is in that collection.
    query.addParameter("java.util.Collection guris", uri.getGroupURIsCol());
    // DISTINCT stops the same link from being returned more than once.
    query.setResult("DISTINCT this");
    return query.execute();
  }

  /**
   * Get the group URIs of a URI for a group
   *
   * @param db database
   * @param uri The URI of the document to be queried
   * @param group The group
   * @return The collection of GroupURI objects
   * @throws QueryFailedException
   */
  public static Collection<GroupURI> getGroupURIsByURIGroup(Database db, URI uri, Group group)
      throws QueryFailedException {
    // The candidate class is GroupURIForGroup, while the result is set to its groupURI, which
    // matches the declared GroupURI element type.
    PSQuery<GroupURI> query = new PSQuery<GroupURI>(GroupURIForGroup.class, db);
    query.addClause("guris.contains(this.groupURI) && this.group.id == groupid");
    query.addParameter("java.util.Collection guris", uri.getGroupURIsCol());
    query.addParameter("Long groupid", group.getId());
    query.setResult("DISTINCT this.groupURI");
    return query.execute();
  }

  /**
   * Return the list of Groups for a given document's ID.
   *
   * @param db database
   * @param uriid The URI id of the document to be queried
   * @return The collection of Group objects
   * @throws QueryFailedException
   */
  public static Collection<Group> getGroupsByURIIdCol(Database db, Long uriid)
      throws QueryFailedException {
    // getURIById may return null for an unknown id. queryGroupsByURIIdCol then reads the group
    // URIs of that value without checking it first.
    return queryGroupsByURIIdCol(db, getURIById(db, uriid)).execute();
  }

  /**
   * Return the list of Groups for a given document's ID.
   *
   * @param db database
   * @param uriid The URI id of the document to be queried
   * @param names The names of the groups to exclude from results
   *
   * @return The collection of Group objects
   * @throws QueryFailedException
   */
  public static Collection<Group> getGroupsByURIIdColNameNotEquals(Database db, Long uriid,
      String[] names) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q1 = null;
    Query q2 = null;
    try {
      Collection<GroupURI> guris =  null;
      URI uri = getURIById(db, uriid);
      // An unknown uriid leaves guris null, and the method falls through to the empty list.
      if (null != uri) {
        guris = uri.getGroupURIsCol();
      }
      // A URI with no group URIs never runs a query and gets an empty list.
      if (guris != null && !guris.isEmpty()) {
        StringBuilder clause = new StringBuilder("guris.contains(this.groupURI)");
        StringBuilder paramsDeclaration = new StringBuilder("java.util.Collection guris");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("guris", guris);
        if (names != null) {
          for (String name : names) {
            // Each excluded name is bound to its own parameter, named by unique, so that several
            // names do not clash in the declaration or in the map.
            String unique = unique("name", name);
            // The appended text starts with "&&" with no leading space, directly after the
            // previous term.
            clause.append("&& this.group.name != ").append(unique);
            paramsDeclaration.append(", java.lang.String "+unique);
            params.put(unique, name);
          }
        }
        q1 = db.getPersistenceManager().newQuery(GroupURIForGroup.class, clause.toString());
        q1.declareParameters(paramsDeclaration.toString());
        q1.setResult("DISTINCT this.group");
        // This orders by the GroupURIForGroup link id while returning the distinct groups.
        // queryGroupsByURIIdCol orders by the group id.
        q1.setOrdering("this.id ascending");

        return new ArrayList<Group>((Collection<Group>)q1.executeWithMap(params));
      }
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q1)
        q1.closeAll();
      q1 = null;
      if (null != q2)
        q2.closeAll();
      q2 = null;
      // The profiling label is shared with getGroupsByURIIdCol.
      profiling("getGroupsByURIIdCol", before);
    }
    return Collections.emptyList();
  }

  /**
   * Returns the query without running it, so callers can execute it or adjust it first. Nothing is
   * opened until execute is called.
   */
  public static PSQuery<Group> queryGroupsByURIIdCol(Database db, URI uri) {
    PSQuery<Group> query = new PSQuery<Group>(GroupURIForGroup.class, db);
    query.addClause("guris.contains(this.groupURI)");
    query.addParameter("java.util.Collection guris", uri.getGroupURIsCol());
    query.setResult("DISTINCT this.group");
    // The groups come back in ascending group id order.
    query.setOrdering("this.group.id ascending");

    return query;
  }

  /**
   * Return the list of XLinks by a Group.
   *
   * @param db database
   * @param gp The group in which we are interested
   * @return The collection of GroupForXLinks objects
   * @throws QueryFailedException
   */
  public static Collection<GroupForXLink> getGroupForXLinksByGroup(Database db, Group gp)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(GroupForXLink.class, "this.group.id == gid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long gid");
      return new ArrayList<GroupForXLink>((Collection<GroupForXLink>) q.execute(gp.getId()));
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getGroupForXLinksByGroup", before);
    }
  }

  /**
   * Get group URI object by its ID
   *
   * @param db Database instance
   * @param id the ID of the group URI
   *
   * @return the group URI if it exists
   */
  public static @Nullable GroupURI getGroupURIById(Database db, Long id) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager()
          .newQuery(GroupURI.class, "id == theid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long theid");
      q.setUnique(true);
      return (GroupURI) q.execute(id);
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getGroupURIById", before);
    }
  }

  /**
   * Get the group-URI with its scheme, host, and path
   *
   * @param db Database instance
   * @param scheme the scheme of the URI
   * @param host the host of the URI
   * @param port the port of the URI
   * @param path the path of the URI
   *
   * @return the group-URI
   * @throws QueryFailedException if an error occurs
   */
  public static @Nullable GroupURI getGroupURIBySchemeHostPortPath(Database db, String scheme,
      String host, Integer port, String path) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q =
          db.getPersistenceManager().newQuery(GroupURI.class,
              "scheme == thescheme && port == theport && path" + lowerCase() + " == thepath && host.name == thehost");
      q.declareImports("import java.lang.String; import java.lang.Integer");
      q.declareParameters("java.lang.String thescheme, java.lang.Integer theport, "
          + "java.lang.String thepath, java.lang.String thehost");
      q.setUnique(true);
      // The array order must match the declared parameter order: scheme, port, path, host.
      return (GroupURI) q.executeWithArray(new Object[] {scheme, port, path.toLowerCase(), host});
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getGroupURIBySchemeHostPortPath", before);
    }
  }

  /**
   * Returns a GroupURI that points to the general discussion folder of the group.
   *
   * @param db database instance
   * @param group the group which will be used to create the URI and find associated
   *        Group - URI pair
   *
   * @return the GroupURI which points to the general discussion folder of the group.
   */
  public static @Nullable GroupURI getGeneralDiscussionGroupURI(Database db, Group group)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q =
          db.getPersistenceManager().newQuery(GroupURIForGroup.class,
              "this.groupURI.path.indexOf(path) > 1 && this.group.id == groupid");
      q.declareParameters("String path, Long groupid");
      q.setResult("this.groupURI");
      q.setUnique(true);
      // The search string is built from the group id, for example group 42 gives
      // "/com.obvavik.general/42". Ids such as 420 also contain this string.
      return (GroupURI) q.executeWithArray(new Object[] {"/com.obvavik.general/" + group.getId(), group.getId()});
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      // The profiling label is the one used by getGroupURIBySchemeHostPortPath.
      profiling("getGroupURIBySchemeHostPortPath", before);
    }
  }

  /**
   * @param db the database
   * @param guri a group URI
   * @param group
   *
   * @return the GroupURIForGroup for this combination, or null if none.
   * @throws QueryFailedException
   */
  public static @Nullable GroupURIForGroup getGroupURIForGroupByGroupURI(Database db, GroupURI guri, Group group)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q =
          db.getPersistenceManager().newQuery(GroupURIForGroup.class, "this.groupURI.id == guriid && this.group.id == groupid");
      q.declareParameters("Long guriid, Long groupid");
      // At most one link is expected for a given group URI and group; null means they are not
      // linked.
      q.setUnique(true);
      return (GroupURIForGroup)q.executeWithArray(new Object[] {guri.getId(), group.getId()});
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupURIForGroupByGroupURI", before);
    }
  }

  /**
   * Logs an error message with the message of the exception and of its cause, if any.
   * @param ex the exception to log
   */
  public static void logDatabaseException(Throwable ex) {
    // The cause's message is added to the log text when there is a cause, and the full exception
    // with its stack trace is logged as well.
    LOGGER.error(ex.getMessage()+(ex.getCause() != null ? ": "+ex.getCause().getMessage() : ""), ex);
  }

  /**
   * Get all group URIs by scheme, host, port and subpath.
   *
   * @param db database instance
   * @param scheme the scheme
   * @param host the host name
   * @param port the port
   * @param subpath the path to find
   *
   * @return the collection of group URIs
   * @throws QueryFailedException
   */
  public static Collection<GroupURI> getGroupURIsBySchemeHostPortSubpathCol(Database db,
      String scheme, String host, Integer port, String subpath) throws QueryFailedException {
    // Both boolean flags are passed as true.
    return getGroupURIsBySchemeHostPortSuperSubpathCol(db, scheme, host, port, subpath, true, true);
  }

}
