package com.obvavik.db;

import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.XLinks;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The query methods for a {@link com.obvavik.db.Database} instance, around threads and XLinks.
 *
 */
public final class DatabaseQuery {

  /** For profiling purposes. */
  public static long profiling = 0;

  /**
   * Returns the number of approved replies to a thread viewable by specified groups.
   *
   * <p>Uses a direct SQL request.
   *
   * @param db           The database to search.
   * @param discussionid The id of the discussion.
   * @param groups       List of groups the reply visibility must match.
   *
   * @return The number of replies.
   *
   * @throws QueryFailedException If the query fails.
   */
  public static int getReplyCount(Database db, Long discussionid, Collection<String> groups) throws QueryFailedException {
    // An empty list would leave the WHERE clause as "(  )", which is not valid SQL, so at least
    // one group is required.
    if (groups == null || groups.isEmpty())
      throw new QueryFailedException("Groups must not be null or empty.");

    // Generate SQL, DERBY and MySQL
    Map<String, Object> params = new HashMap<String, Object>();
    StringBuilder gs = new StringBuilder();
    for (Iterator<String> gnames = groups.iterator(); gnames.hasNext();) {
      String gname = gnames.next();
      // Each group name gets its own named parameter so values are bound rather than spliced into
      // the SQL text. Two names must not map to the same key, or the later value would overwrite
      // the earlier one in params.
      String unique = unique("groupname", gname);
      params.put(unique, gname);
      // The conditions are joined with OR inside the parentheses of the WHERE clause. For groups
      // "a" and "b" this gives "G.GROUPNAME = :x OR G.GROUPNAME = :y", so a reply visible to
      // either group is counted.
      gs.append("G.GROUPNAME = :").append(unique);
      if (gnames.hasNext())
        gs.append(" OR ");
    }
    getDatabaseType();
    // COUNT(DISTINCT) counts each reply once, even when it is shared with several of the listed
    // groups.
    String sql =  // SQL works for DERBY and MySQL
        "SELECT count(DISTINCT Reply.XLinkID) "
            + "FROM XLINK Reply "
            // must join to obtain the token ID
            + " INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyID = Reply.XLinkID"
            // must join to obtain the group ID
            + "  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XFX.ReplyID"
            + "  INNER JOIN DGROUP G on G.GroupID = GF.GroupID"
            // where the group is in a list and we have the ID of the thread
            + "  WHERE (" + gs.toString() + "  ) AND XFX.ReplyToID = "
            // the main criteria  and the specific roles to count
            + discussionid.toString() + "    AND XFX.ReplyID != " + discussionid.toString()
            + "    AND (Reply.ContentRole = 'Comment' "
            + "OR Reply.ContentRole = 'File Attachment' OR "
            + "        Reply.ContentRole = 'Documentation-Release' "
            + "OR Reply.ContentRole = 'Workflow')" + "    AND Accepted='1'";

    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
      List<Object> results = (List<Object>) q.executeWithMap(params);
      // the count may be returned as an Integer or a Long
      Object o = results.iterator().next();
      // The numeric type of the count depends on the driver. A Long is narrowed with intValue(),
      // so counts above Integer.MAX_VALUE would wrap.
      return o instanceof Integer ? ((Integer) o).intValue() : ((Long) o).intValue();
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // closeAll releases the result sets opened by this query. It runs in finally so they are
      // freed whether the query succeeds or throws.
      if (q != null) {
        q.closeAll();
        q = null;
      }
      // Timing is recorded on both success and failure, because this call is in finally.
      profiling("getReplyCount", before);
    }
  }


  /**
   * Returns the discussion for the thread containing the specified comment, with the specified groups.
   *
   * <p>Returns null if the XLink does not exist, is not a comment or has no thread root.
   *
   * @param db           The database to search.
   * @param discussionid The id of the discussion.
   * @param groups       List of groups for the discussion.
   *
   * @return The discussion
   *
   * @throws QueryFailedException If the query fails.
   */
  public static @Nullable Discussion getDiscussionByGroups(Database db, Long discussionid, Collection<Group> groups) throws QueryFailedException {
    // A missing XLink, one that is not a comment, or one with no thread root each give null rather
    // than an exception.
    XLink xl = getXLinkById(db, discussionid);
    if (xl == null || !XLinks.isComment(xl)) return null;
    XLink root = XLinks.getThreadRoot(xl);
    if (root == null) return null;
    // The discussion is built from the thread root, not from the XLink passed in, so any comment
    // in a thread resolves to the same discussion.
    return new Discussion(root, Groups.getGroupNames(groups));
  }

  /**
   * Returns the accepted comments and file attachments of a group.
   *
   * @param db      The database to use.
   * @param groupid The id of the group.
   *
   * @return the XLinks of the comments
   *
   * @throws QueryFailedException If the query fails.
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getCommentsByGroupId(Database db, Long groupid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // The group ID is bound through the declared parameter "gid". The content roles are fixed
      // literals in the JDOQL filter.
      String clause     = "this.group.id == gid && this.xlink.accepted && (this.xlink.contentRole == 'Comment' || this.xlink.contentRole == 'File Attachment')";
      String pDeclare   = "java.lang.Long gid";
      String iDeclare   = "import java.lang.Long";
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("gid", groupid);
      q = db.getPersistenceManager().newQuery(GroupForXLink.class, clause);
      q.setFilter(clause);
      q.declareImports(iDeclare);
      q.declareParameters(pDeclare);
      // The query runs against GroupForXLink but projects to its xlink, so the result elements are
      // XLink objects.
      q.setResult("this.xlink");
      // The results are copied into an ArrayList before closeAll runs in finally. Query results
      // are not usable once the query is closed.
      return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getCommentsByGroupId", before);
    }
  }

  /**
   * Returns the accepted comments and file attachments of a group.
   *
   * <p>If a date is provided, this method returns only the XLinks dated after it.
   *
   * @param db    The database to use.
   * @param groupid The id of the group.
   * @param date  The cutoff date.
   *
   * @return the XLinks of the comments
   *
   * @throws QueryFailedException If the query fails.
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getCommentsByGroupIdDateAfter(Database db, Long groupid, Date date) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String clause     = "this.group.id == gid && this.xlink.accepted && (this.xlink.contentRole == 'Comment' || this.xlink.contentRole == 'File Attachment')";
      String pDeclare   = "java.lang.Long gid";
      String iDeclare   = "import java.lang.Long";
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("gid", groupid);
      // The filter given here is replaced by setFilter below, once the optional date condition has
      // been appended.
      q = db.getPersistenceManager().newQuery(GroupForXLink.class, clause);
      // A null date adds no cutoff, so the result is then the same as getCommentsByGroupId.
      if (date != null) {
        // The comparison is strict, so links dated exactly at the cutoff are excluded.
        clause   += " && this.xlink.date > thedate";
        // The date parameter type must be both imported and declared, or the JDOQL parameter
        // "thedate" would not resolve.
        iDeclare += "; import java.util.Date";
        pDeclare += ", java.util.Date thedate";
        // The value is passed as a java.sql.Timestamp so the time of day is kept in the
        // comparison, not just the date.
        params.put("thedate", new Timestamp(date.getTime()));
      }
      // The filter, imports and parameters must be set after the date branch, so that all three
      // include the extra condition.
      q.setFilter(clause);
      q.declareImports(iDeclare);
      q.declareParameters(pDeclare);
      q.setResult("this.xlink");
      return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getCommentsByGroupIdDateAfter", before);
    }
  }

  /**
   * Returns the documentation edit XLinks of a fragment of a URI in a group.
   *
   * @param db        The database to use.
   * @param uri       The resource being edited.
   * @param group     The documentation group.
   * @param fragment  The fragment being edited.
   * @param ascending Whether to sort the list in ascending ID order; otherwise descending.
   *
   * @return the list of XLinks matching the URI
   *
   * @throws QueryFailedException If the query fails.
   */
  public static List<XLink> getXLinksByURIGroupEditsFragment(Database db, URI uri, Group group, String fragment, boolean ascending) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;

    // The alias "AS XLinkID" gives the column the name used when setClass maps each row to an
    // XLink below.
    StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID FROM XLINK X");
    try {
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR LOC         ON LFX.LocatorID = LOC.LocatorID");
      qs.append("  INNER JOIN URI U               ON U.URIID = LOC.URIID");
      qs.append(" WHERE G.GROUPID = ").append(group.getId());
      qs.append("  AND U.URIID = ").append(uri.getId());
      qs.append("  AND (X.ContentRole = 'Documentation' OR X.ContentRole = 'Documentation-Hidden'");
      qs.append("    OR X.ContentRole = 'Documentation-Original')");
      // The fragment is the only value bound as a parameter. The group and URI IDs are numeric
      // values appended into the text.
      qs.append("  AND LOC.Fragment = :thefragment");
      // The sort direction is picked from a fixed pair of keywords, so only "ASC" or "DESC" can
      // reach the SQL.
      qs.append(" ORDER BY XLINKID " + (ascending ? "ASC" : "DESC"));
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      // setClass makes the SQL query return XLink objects built from the selected ID column,
      // rather than raw values.
      q.setClass(XLink.class);
      return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(Collections.singletonMap("thefragment", fragment)));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinksByURIGroupEditsFragment", before);
    }
  }

  /**
   * Returns the IDs of the documentation edit XLinks of a fragment of a URI in a group.
   *
   * @param db The database to use.
   * @param uri      The resource which we want to retrieve the edit links
   * @param group    The documentation group
   * @param fragment The fragment being edited
   *
   * @return A list of XLink IDs matching the URI, in ascending order.
   *
   * @throws QueryFailedException If the query fails.
   */
  @SuppressWarnings("unchecked")
  public static List<Long> getXLinkIDsByURIGroupEditsFragment(Database db, URI uri, Group group, String fragment) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;

    // No alias and no setClass are used here, so rows come back as raw ID values and are converted
    // with getLong.
    StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID FROM XLINK X");
    try {
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR LOC         ON LFX.LocatorID = LOC.LocatorID");
      qs.append("  INNER JOIN URI U               ON U.URIID = LOC.URIID");
      qs.append(" WHERE G.GROUPID = ").append(group.getId());
      qs.append("  AND U.URIID = ").append(uri.getId());
      qs.append("  AND (X.ContentRole = 'Documentation' OR X.ContentRole = 'Documentation-Hidden'");
      qs.append("    OR X.ContentRole = 'Documentation-Original')");
      qs.append("  AND LOC.Fragment = :thefragment");
      qs.append(" ORDER BY XLINKID ASC");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      // getLong normalises whatever numeric type the driver returns into a Long.
      return ((Collection<Object>)q.executeWithMap(Collections.singletonMap("thefragment", fragment))).stream().
              map(DatabaseQuery::getLong).
              collect(Collectors.toList());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinkIDsByURIGroupEditsFragment", before);
    }
  }

  /**
   * Returns the structure XLinks of the URI in the group, restricted to the "default" fragment, in
   * ascending ID order.
   */
  @SuppressWarnings("unchecked")
  public static List<XLink> getXLinksURIStructure(Database db, URI uri, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;

    StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID FROM XLINK X");
    try {
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR LOC         ON LFX.LocatorID = LOC.LocatorID");
      qs.append("  INNER JOIN URI U               ON U.URIID = LOC.URIID");
      qs.append(" WHERE G.GROUPID = ").append(group.getId());
      qs.append("  AND U.URIID = ").append(uri.getId());
      qs.append("  AND X.ContentRole = 'Documentation-Structure'");
      qs.append("  AND LOC.Fragment = 'default'");
      qs.append(" ORDER BY XLinkID ASC");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);
      return new ArrayList<XLink>((Collection<XLink>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinksURIStructure", before);
    }
  }

  /**
   * Returns the last documentation edit for a given fragment.
   *
   * @param db                         The database to use.
   * @param uri                        The URI being edited.
   * @param group                      The documentation group.
   * @param fragment                   The fragment being edited.
   * @param includeOriginal            Whether the query should include Documentation-Original links.
   * @param includeAnyDraft            Whether the query should include any Documentation-Draft links, or only the ones by the same author.
   * @param includeArchive             Whether the query should include Documentation-Hidden links.
   * @param draftMemberId              The ID of the user for which to include Documentation-Draft links. Relevant only if includeAnyDraft is false.
   * @param creationBefore             If given, return only links created before the given date
   * @param statusChangedAfter         If given, return only links whose status changed after the given date
   *
   * @return The most recent edit XLink, or <code>null</code>.
   *
   * @throws QueryFailedException If the query fails.
   *
   */
  public static @Nullable XLink getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(Database db,
      URI uri, Group group, String fragment, boolean includeOriginal, boolean includeAnyDraft, boolean includeArchive, @Nullable Long draftMemberId,
      @Nullable Date creationBefore, @Nullable Date statusChangedAfter) throws QueryFailedException {

    long before = System.currentTimeMillis();
    Query query = null;
    // MAX yields one row holding the newest matching ID, or a single null when nothing matches.
    // Both cases are handled after execution.
    StringBuilder clause = new StringBuilder("SELECT MAX(XL.XLinkID) FROM XLINK AS XL");
    try {
      Map<String, Object> params = new HashMap<String, Object>();

      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");

      clause.append("  WHERE L.URIID = " + uri.getId());
      clause.append("  AND GF.GroupID = " + group.getId());
      clause.append("  AND (XL.ContentRole = 'Documentation'");
      if (includeOriginal) clause.append("  OR XL.ContentRole = 'Documentation-Original'");
      if (includeArchive)  clause.append("  OR XL.ContentRole = 'Documentation-Hidden'");
      // Deleted edits always match, whatever the include flags, so a deletion can be the most
      // recent edit.
      clause.append("  OR XL.ContentRole = 'Documentation-Deleted')");
      if (!includeAnyDraft) {
        // The "IS NULL" test is needed because "Status != ..." is unknown for a null status in
        // SQL, which would otherwise drop links that have no status.
        clause.append(" AND ((XL.Status IS NULL OR XL.Status != 'Documentation-Draft')");
        if (draftMemberId != null)
          clause.append(" OR XL.MemberID = " + draftMemberId);
        clause.append(')');
      }

      // A null fragment adds no fragment condition, so edits on any fragment of the URI match.
      if (fragment != null) {
        params.put("thefrag", fragment);
        clause.append(" AND L.Fragment = :thefrag");
      }
      if (creationBefore != null) {
        clause.append(" AND (XL.CreationDate <= :creationBeforeDate");
        // Original links are exempt from the creation cutoff when includeOriginal is set. Without
        // this exemption, an original created after the date would be filtered out.
        if (includeOriginal) {
          clause.append(" OR XL.ContentRole = 'Documentation-Original')");
        } else {
          clause.append(")");
        }
        params.put("creationBeforeDate", new Timestamp(creationBefore.getTime()));
      }
      if (statusChangedAfter != null) {
        // Links whose status change date is null always pass this condition.
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfterDate)");
        params.put("statusChangedAfterDate", new Timestamp(statusChangedAfter.getTime()));
      }

      query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      @SuppressWarnings("unchecked")
      Collection<Object> results = (Collection<Object>)query.executeWithMap(params);
      // The result is resolved to a full XLink through a second lookup by ID.
      Object id = results.isEmpty()? null : results.iterator().next();
      return id == null? null : getXLinkById(db, getLong(id));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (query != null) {
        query.closeAll();
        query = null;
      }
      // The SQL text is logged with the timing because the clause varies with the flags.
      profiling("getXLinksByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter", clause.toString(), before);
    }
  }

  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, Group group, Date creationBefore) throws QueryFailedException {
    return getXLinkURIStructure(db, uri, group, creationBefore, false);
  }

  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, Group group, Date creationBefore, boolean includeNew) throws QueryFailedException {
    // -1 disables the ID cutoff, since only positive values of idBefore are applied.
    return getXLinkURIStructure(db, uri, group, creationBefore, -1L, includeNew);
  }

  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, Group group, Date creationBefore, long idBefore, boolean includeNew) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;

    try {
      StringBuilder sql = new StringBuilder("SELECT MAX(XL.XLINKID) from XLINK XL");
      sql.append("  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      sql.append("  INNER JOIN URI U ON U.URIID = L.URIID");
      sql.append("  WHERE XL.ContentRole = 'Documentation-Structure'");
      sql.append("  AND L.Fragment = 'default'");
      sql.append("  AND U.URIID = ").append(uri.getId());
      sql.append("  AND GF.GroupID = ").append(group.getId());

      // By default, exclude new structure links
      if (!includeNew)
        sql.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-New')");

      Map<String, Object> params = new HashMap<String, Object>();
      // Only one cutoff applies, in this order: creation date first, then ID. For example, with a
      // date given, an idBefore of 50 is ignored. An idBefore of 0 counts as unset.
      if (creationBefore != null) {
        sql.append(" AND XL.CreationDate <= :before");
        params.put("before", new Timestamp(creationBefore.getTime()));
      } else if (idBefore > 0) {
        sql.append(" AND XL.XLINKID <= :beforeid");
        params.put("beforeid", idBefore);
      } else {
        // exclude structure links marked as old
        sql.append(" AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      @SuppressWarnings("unchecked")
      Collection<Object> results = (Collection<Object>)q.executeWithMap(params);

      // MAX normally returns one row. The null ID check below covers the case where no row
      // matches.
      if (results == null || results.isEmpty()) return  null;
      Object id = results.iterator().next();
      if (id == null) return null;
      return getXLinkById(db, getLong(id));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinkURIStructure", before);
    }
  }

  /**
   * Returns the latest structure XLink with the Documentation-New status.
   */
  @SuppressWarnings("unchecked")
  public static @Nullable XLink getXLinkURIStructureNew(Database db, URI uri, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;

    try {
      StringBuilder sql = new StringBuilder("SELECT MAX(XL.XLINKID) from XLINK XL");
      sql.append("  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      sql.append("  INNER JOIN URI U ON U.URIID = L.URIID");
      sql.append("  WHERE XL.ContentRole = 'Documentation-Structure'");
      // Unlike getXLinkURIStructure, this matches only the Documentation-New status, so it returns
      // the link that the default lookup excludes.
      sql.append("  AND XL.Status = 'Documentation-New'");
      sql.append("  AND L.Fragment = 'default'");
      sql.append("  AND U.URIID = ").append(uri.getId());
      sql.append("  AND GF.GroupID = ").append(group.getId());

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      Collection<Object> results = (Collection<Object>)q.execute();

      if (results == null || results.isEmpty()) return  null;
      Object id = results.iterator().next();
      if (id == null) return null;
      return getXLinkById(db, getLong(id));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      // The timing is recorded under the same label as getXLinkURIStructure, so the two cannot be
      // told apart in profiling.
      profiling("getXLinkURIStructure", before);
    }
  }

  /**
   * Returns the latest structure XLink with the Documentation-Old status.
   */
  public static @Nullable XLink getXLinkPreviousURIStructure(Database db, URI uri, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;

    try {
      StringBuilder sql = new StringBuilder("SELECT MAX(XL.XLinkID) from XLINK XL");
      sql.append("  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      sql.append("  INNER JOIN URI U ON U.URIID = L.URIID");
      sql.append("  WHERE XL.ContentRole = 'Documentation-Structure'");
      sql.append("  AND L.Fragment = 'default'");
      sql.append("  AND U.URIID = ").append(uri.getId());
      sql.append("  AND GF.GroupID = ").append(group.getId());
      // Among links marked old, MAX returns the most recently created one.
      sql.append("  AND XL.Status = 'Documentation-Old'");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      @SuppressWarnings("unchecked")
      Collection<Object> results = (Collection<Object>)q.execute();

      if (results == null || results.isEmpty()) return  null;
      Long id = getLong(results.iterator().next());
      return getXLinkById(db, id);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinkPreviousURIStructure", before);
    }
  }

}
