package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.ReverseXRefs;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Query methods that build SQL for XLink, locator, group and discussion lookups
 * and run them through JDO.
 */
public final class DatabaseQuery {

  public static long profiling = 0;

  /**
   * For a given file, it retrieves the notes that are attached to anything specified in groupid.
   * A map is returned where the notes are grouped by the attachment fragment (e.g.
   * frag999) and the keys of the map are the fragment values.
   *
   * @param db            The database instance
   * @param uri           The uri
   * @param groupid       The group id to filter on
   * @param creationFrom  Notes created on or after this value (optional)
   * @param creationTo    Notes created on or before this value (optional)
   *
   * @return a list of XLinks matching the criteria in a map indexed by the attachment fragment
   * @throws QueryFailedException The SQL failed
   */
  public static Map<String, List<XLink>> getXLinksByURIGroupNotesCreationBeforeAfter(final Database db, final URI uri, Long groupid, @Nullable Date creationFrom, @Nullable Date creationTo) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Retrieve all pairs of XLinkID+Fragment corresponding to the query.
      // Pair is used because a note can be anchored to multiple fragments.
      StringBuilder sql = new StringBuilder("SELECT L.Fragment, X.XLinkID FROM XLINK X");
      sql.append(" INNER JOIN XLINK_FOR_XLINK   XX ON  X.XLinkID    = XX.ReplyID");
      sql.append(" INNER JOIN XLINK             EX ON XX.ReplyToID  = EX.XLinkID");
      sql.append(" INNER JOIN DGROUP_FOR_XLINK  GX ON  X.XLinkID    = GX.XLinkID");
      // Locators are reached through the reply target, so the fragment is where the annotated item
      // is anchored; a note whose target has several locators appears once per fragment.
      sql.append(" INNER JOIN LOCATOR_FOR_XLINK LX ON XX.ReplyToID  = LX.XLinkID");
      sql.append(" INNER JOIN LOCATOR            L ON LX.LocatorID  =  L.LocatorID");
      sql.append(" INNER JOIN URI                U ON  L.URIID      =  U.URIID");
      sql.append(" WHERE GX.GroupID = ").append(groupid);
      sql.append("   AND  U.URIID = ").append(uri.getId());
      sql.append("   AND  X.ContentRole = 'Documentation-Note'");
      Map<String, Object> params = new HashMap<>();
      if (creationFrom != null) {
        sql.append(" AND EX.CreationDate >= :creationFrom");
        params.put("creationFrom", new Timestamp(creationFrom.getTime()));
      }
      if (creationTo != null) {
        sql.append(" AND EX.CreationDate <= :creationTo");
        params.put("creationTo", new Timestamp(creationTo.getTime()));
      }
      sql.append(" ORDER BY X.XLinkID ASC");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      @SuppressWarnings("unchecked")
      Collection<Object[]> result = (Collection<Object[]>) q.executeWithMap(params);
      // Convert the results into a map that can be consumed by the caller.
      Map<String, List<XLink>> notes = new HashMap<>();
      for (Object[] row : result) {
        String frag = (String) row[0];
        List<XLink> alreadyThere = notes.get(frag);
        if (alreadyThere == null) {
          alreadyThere = new ArrayList<>();
          notes.put(frag, alreadyThere);
        }
        // Each XLink is loaded by a separate lookup, so the cost grows with the number of rows; an
        // ID anchored to several fragments is loaded once per fragment.
        alreadyThere.add(DatabaseQuery.getXLinkById(db, DatabaseQuery.getLong(row[1])));
      }
      return notes;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      // Only the message is carried into QueryFailedException, after the full exception has been
      // logged.
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        // closeAll releases the result set; it runs on both the success and failure paths, and the
        // profiling call after it also runs even when the query throws.
        q.closeAll();
      }
      q = null;
      profiling("getXLinksByURIGroupNotesCreationBeforeAfter", before);
    }
  }

  /**
   * Return the outgoing xrefs for the specified URI within the specified group, excluding
   * locators with an xref-link role, optionally filtered by creation and status change dates.
   *
   * @param db                  The database instance
   * @param uri                 The uri
   * @param group               The group to filter
   * @param creationBefore      Xrefs created on or before this date (nullable)
   * @param statusChangedAfter  Xrefs for which the status changed on or after this date (nullable)
   *
   * @return                    The xref IDs corresponding to the parameters, indexed by fragment.
   * @throws QueryFailedException If the query failed
   */
  public static Map<String, Collection<Long>>
    getXLinksByURIGroupOutgoingXRefsFragmentCreationBeforeStatusChangedAfter(final Database db, final URI uri,
            final Group group, Date creationBefore, Date statusChangedAfter) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT XL.XLinkID AS XLinkID, L.Fragment FROM XLINK AS XL");
    try {
      Map<String, Object> params = new HashMap<>();
      // Construct the 'where' part of the SQL query.
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("  WHERE L.URIID = " + uri.getId()); // the file URI
      clause.append("  AND GF.GroupID = " + group.getId()); // the document group
      clause.append("  AND XL.ContentRole LIKE 'XRef%'"); // to check the ContentRole
      // Locators whose role starts with xref-link are the target ends of the xref, so excluding
      // them leaves the source side of this URI.
      clause.append(" AND LFX.Role NOT LIKE 'xref-link%'"); // to check the Role
      if (creationBefore != null) {
        clause.append(" AND XL.CreationDate <= :creationBefore");
        params.put("creationBefore", new Timestamp(creationBefore.getTime()));
      }
      if (statusChangedAfter != null) {
        // An xref whose status never changed has a null date and is still kept, since a null
        // comparison alone would drop it.
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfter)");
        params.put("statusChangedAfter", new Timestamp(statusChangedAfter.getTime()));
      }
      // With neither date given only xrefs with no status are returned; as soon as either date is
      // given, status is no longer filtered.
      if (creationBefore == null && statusChangedAfter == null) {
        clause.append(" AND XL.Status IS NULL");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      // Execute it
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
      Map<String, Collection<Long>> reverseXrefs = new HashMap<>();
      // Collect the IDs of the XLinks
      for (Object[] result : results) {
        // Results are grouped by fragment in a HashMap, so key order is not defined, while IDs
        // keep the query order within each fragment.
        String frag = (String) result[1];
        Collection<Long> ids = reverseXrefs.get(frag);
        if (ids == null) {
          ids = new ArrayList<>();
          reverseXrefs.put(frag, ids);
        }
        ids.add(DatabaseQuery.getLong(result[0]));
      }
      return reverseXrefs;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getXLinksByURIGroupOutgoingXRefsFragmentCreationBeforeStatusChangedAfter", clause.toString(), before);
    }
  }

  /**
   * Returns the number of accepted comments and file attachments attached to the given URI
   * (locator with a role), excluding the admin and archive groups.
   *
   * @param db                  The database instance
   * @param uri                 The uri
   * @return The number of attached comments and file attachments
   * @throws QueryFailedException If the query failed
   */
  public static int getAttachedToCountByURI(final Database db, final URI uri) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT COUNT(DISTINCT XL.XLinkID) FROM XLINK AS XL");
    try {
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      clause.append("  WHERE L.URIID = " + uri.getId());
      // The only difference from getDiscussionCountByURI is this role test: a non-null role counts
      // items attached to the document, a null role counts discussions.
      clause.append("  AND LFX.Role IS NOT NULL");
      clause.append("  AND (XL.ContentRole = 'Comment' OR XL.ContentRole = 'File Attachment')");
      clause.append("  AND XL.Accepted  = '1'");
      clause.append("  AND G.GroupName  != 'admin' AND G.GroupName NOT LIKE 'archive-%'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      // Execute it
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.execute();
      // COUNT always returns exactly one row, so reading the first element is sound; the value is
      // narrowed from long to int.
      return ((Long) results.toArray()[0]).intValue();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getAttachedToCountByURI", clause.toString(), before);
    }
  }

  /**
   * For the specified URI, it returns the number of discussions available for it,
   * excluding the admin and archive groups.
   *
   * @param db        The database instance
   * @param uri       The uri
   * @return the number of discussions matching the criteria
   * @throws QueryFailedException If the query failed
   */
  public static int getDiscussionCountByURI(final Database db, final URI uri) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT COUNT(DISTINCT XL.XLinkID) FROM XLINK AS XL");
    try {
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      clause.append("  WHERE L.URIID = " + uri.getId());
      // A null locator role marks a discussion, as opposed to an attachment, and keeps this count
      // disjoint from getAttachedToCountByURI.
      clause.append("  AND LFX.Role IS NULL");
      clause.append("  AND (XL.ContentRole = 'Comment' OR XL.ContentRole = 'File Attachment')");
      clause.append("  AND XL.Accepted  = '1'");
      clause.append("  AND G.GroupName  != 'admin' AND G.GroupName NOT LIKE 'archive-%'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      // Execute it
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.execute();
      return ((Long) results.toArray()[0]).intValue();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getDiscussionCountByURI", clause.toString(), before);
    }
  }

  /**
   * Return the locators of all accepted comments and file attachments for the specified URI,
   * excluding the admin and archive groups.
   *
   * @param db       The database instance
   * @param uri      The uri
   * @return The list of locators for the specified URI
   * @throws QueryFailedException If the query failed
   */
  public static List<LocatorForXLink> getLocatorForXLinksByURIDiscussion(final Database db, final URI uri) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT DISTINCT LFX.LocatorForXLinkID FROM XLINK AS XL");
    try {
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      clause.append("  WHERE L.URIID = " + uri.getId());
      clause.append("  AND (XL.ContentRole = 'Comment' OR XL.ContentRole = 'File Attachment')");
      clause.append("  AND XL.Accepted  = '1'");
      clause.append("  AND G.GroupName  != 'admin' AND G.GroupName NOT LIKE 'archive-%'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      // Execute it
      q.setClass(LocatorForXLink.class);
      @SuppressWarnings("unchecked")
      Collection<LocatorForXLink> results = (Collection<LocatorForXLink>) q.execute();
      // The results are copied into a list so that they remain usable after closeAll runs in the
      // finally block.
      return new ArrayList<>(results);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getLocatorForXLinksByURIDiscussion", clause.toString(), before);
    }
  }

  /**
   * For the specified URI and groups, it returns a list of discussions available for it.
   *
   * @param db        The database instance
   * @param uri       The uri
   * @param groups    The subscribed groups
   * @param fragment  Optional fragment reference
   * @param attachedto Indicates if discussions attached to the document are included as well
   * @param maxresults The number of results to return
   *
   * @return the discussions matching the criteria, indexed by fragment
   * @throws QueryFailedException If the query failed
   */
  public static Map<String, List<Discussion>> getDiscussionsFragmentsByURIGroups(final Database db, final URI uri,
          final Collection<String> groups, @Nullable String fragment, boolean attachedto,
          int maxresults) throws QueryFailedException {
    if (groups.isEmpty())
      return new LinkedHashMap<>();
    long before = System.currentTimeMillis();
    Query q = null;
    // The selected role is only tested for null to set the attached flag, so including it can make
    // DISTINCT keep two rows for one XLink on a fragment when it has both a null and a non-null
    // role locator.
    StringBuilder clause = new StringBuilder("SELECT DISTINCT XL.XLinkID AS XLinkID, L.Fragment FRAG, LFX.Role FROM XLINK AS XL");
    try {
      Map<String, Object> params = new HashMap<>();
      // Groups flagged with 'p' always match, so the OR list starts with that flag test and each
      // name is appended as an alternative; an empty collection returns early above because the
      // loop alone would not form a valid condition.
      StringBuilder gs = new StringBuilder("G.Flags LIKE '%p%' OR ");
      for (Iterator<String> gnames = groups.iterator(); gnames.hasNext();) {
        String gname = gnames.next();
        // Each group name gets its own parameter key so that several names can be bound in one map
        // without overwriting each other.
        String unique = unique("groupname", gname);
        params.put(unique, gname);
        gs.append("G.GROUPNAME = :").append(unique);
        if (gnames.hasNext()) gs.append(" OR ");
      }
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("  WHERE L.URIID = " + uri.getId());
      if (fragment != null) {
        params.put("fragment", fragment);
        // A fragment also matches its discussion form, so for fragment "frag5" both "frag5" and
        // "frag5//Discussion" are accepted.
        params.put("discfragment", fragment + "//Discussion");
        clause.append("  AND (L.Fragment = :fragment OR L.Fragment = :discfragment)");
      }
      clause.append("  AND (" + gs.toString() + ")");
      clause.append("  AND XL.Accepted  = '1'");
      clause.append("  AND (XL.ContentRole = 'Comment' OR XL.ContentRole = 'File Attachment'");
      clause.append("    OR XL.ContentRole = 'archive-Comment' OR XL.ContentRole = 'archive-File Attachment')");
      if (!attachedto)
        clause.append(" AND LFX.Role IS NULL");
      // Ordering by fragment then ID, together with the LinkedHashMap below, keeps the returned
      // keys and lists in database order, and makes the row limit cut off a stable set.
      clause.append(" ORDER BY FRAG, XLINKID");

      String dbtype = getDatabaseType();
      // The requested size passes through getMaxPageSize before it is written into the SQL, so the
      // limit actually applied may differ from the argument.
      maxresults = getMaxPageSize(maxresults);
      // Row limiting syntax differs by database: only MySQL takes LIMIT, every other type gets the
      // FETCH FIRST form.
      if ("mysql".equalsIgnoreCase(dbtype)) {
        clause.append(" LIMIT " + maxresults);
      } else {
        clause.append(" FETCH FIRST " + maxresults + " ROWS ONLY");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      // Execute it
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
      Map<String, List<Discussion>> discussions = new LinkedHashMap<>();
      // Collect the IDs of the XLinks
      for (Object[] result : results) {
        String frag = (String) result[1];
        List<Discussion> ids = discussions.get(frag);
        if (ids == null) {
          ids = new ArrayList<>();
          discussions.put(frag, ids);
        }
        // Each discussion keeps the full collection of requested groups, not just the group that
        // matched its row.
        Discussion d = new Discussion(DatabaseQuery.getLong(result[0]), groups);
        // A non-null locator role marks the discussion as attached to the document rather than
        // placed in it.
        d.setAttached(result[2] != null);
        ids.add(d);
      }
      return discussions;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getDiscussionsFragmentsByURIGroups", clause.toString(), before);
    }
  }

  /**
   * Return the IDs of document edits for the specified URI in the specified group.
   *
   * @param db         The database
   * @param uri        The uri
   * @param groupname The name of the group to filter on
   * @param fragment   Optional fragment
   * @param maxresults The number of results to return
   *
   * @return The IDs of the edits
   * @throws QueryFailedException If the query failed
   */
  public static Map<String, List<Long>> getEditIDsFragmentsByURIGroup(final Database db, final URI uri,
          final String groupname, @Nullable String fragment,
          int maxresults) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT DISTINCT XL.XLinkID AS XLinkID, L.Fragment FRAG FROM XLINK AS XL");
    try {
      Map<String, Object> params = new HashMap<>();
      params.put("groupname", groupname);
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("  WHERE L.URIID = ").append(uri.getId());
      if (fragment != null) {
        params.put("fragment", fragment);
        params.put("discfragment", fragment + "//Discussion");
        clause.append("  AND (L.Fragment = :fragment OR L.Fragment = :discfragment)");
      }
      clause.append("  AND G.GROUPNAME = :groupname");
      clause.append("  AND XL.Accepted  = '1'");
      // This keeps every Documentation role except the four listed, so any new Documentation role
      // is included as an edit unless it is added to the exclusions.
      clause.append("  AND XL.ContentRole LIKE 'Documentation%'");
      clause.append("  AND XL.ContentRole != 'Documentation-Version'");
      clause.append("  AND XL.ContentRole != 'Documentation-Release'");
      clause.append("  AND XL.ContentRole != 'Documentation-Structure'");
      clause.append("  AND XL.ContentRole != 'Documentation-Note'");
      clause.append(" ORDER BY FRAG, XLINKID");

      String dbtype = getDatabaseType();
      maxresults = getMaxPageSize(maxresults);
      if ("mysql".equalsIgnoreCase(dbtype)) {
        clause.append(" LIMIT ").append(maxresults);
      } else {
        clause.append(" FETCH FIRST ").append(maxresults).append(" ROWS ONLY");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      // Execute it
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
      Map<String, List<Long>> edits = new LinkedHashMap<>();
      // Collect the IDs of the XLinks
      for (Object[] result : results) {
        String frag = (String) result[1];
        List<Long> ids = edits.computeIfAbsent(frag, s -> new ArrayList<>());
        ids.add(DatabaseQuery.getLong(result[0]));
      }
      return edits;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getEditIDsFragmentsByURIGroup", clause.toString(), before);
    }
  }

  /**
   * Return one page of the reverse xrefs pointing to the specified URI within the specified group
   * (or, for external URIs, from the public group or the groups subscribed to the source URI).
   *
   * @param db                  The database instance
   * @param uri                 The target uri
   * @param group               The group to filter
   * @param creationBefore      Xrefs created on or before this date (nullable)
   * @param statusChangedAfter  Xrefs for which the status changed on or after this date (nullable)
   * @param page                The page
   * @param pagesize            The page size
   *
   * @return The reverse xrefs for the page
   * @throws QueryFailedException If the query failed
   */
  public static @Nullable ReverseXRefs getXLinksByURIGroupReverseXRefsCreationBeforeStatusChangedAfter(final Database db,
          final URI uri, final Group group, Date creationBefore, Date statusChangedAfter,
          int page, int pagesize) throws QueryFailedException {
    long before = System.currentTimeMillis();
    // External URIs are matched through the groups that subscribe to the source URI and through
    // the public group, rather than only through the document group.
    boolean external = uri.getExternal();
    StringBuilder clause = new StringBuilder("SELECT DISTINCT XL.XLinkID AS XLinkID, L.Fragment FROM XLINK AS XL");
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();
      // Construct the 'where' part of the SQL query.
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      // A second locator join on the same XLink reaches the source end, role
      // xref-source-manual-link, while LFX is the target end on this URI.
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      clause.append("    INNER JOIN URI U2 ON L2.URIID = U2.URIID");
      clause.append("    INNER JOIN HOST H2 ON U2.HostID = H2.HostID");
      if (external) {
        clause.append("    INNER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
        clause.append("    INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      }
      clause.append("  WHERE L.URIID = " + uri.getId()); // the file URI
      if (external) {
        // The public group is looked up on every external call, and its ID is written straight
        // into the SQL.
        Group pgroup = getGroupByName(db, "public");
        // retrieve the list of reverse xref coming from the public group
        clause.append("  AND (GF.GroupID = " + pgroup.getId());
        // or the reverse URIs subscribed by the current group
        clause.append("  OR GUFG.GroupID = " + group.getId() + ")");
      } else {
        clause.append("  AND GF.GroupID = " + group.getId()); // the document group
      }
      clause.append("  AND XL.ContentRole LIKE 'XRef%'"); // to check the ContentRole
      clause.append("  AND LFX.Role = 'xref-link'"); // to check the Role
      clause.append("  AND LFX2.Role = 'xref-source-manual-link'"); // to check the Role
      // Sources under the site archive path are skipped unless their host is flagged external.
      clause.append("  AND (U2.Path NOT LIKE '" + GlobalSettings.getSitePrefix() + "/archive/%'"); // skip archived sources unless external
      clause.append("    OR H2.ExternalFlag = '1')");
      if (creationBefore != null) {
        clause.append(" AND XL.CreationDate <= :creationBefore");
        params.put("creationBefore", new Timestamp(creationBefore.getTime()));
      }
      if (statusChangedAfter != null) {
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfter)");
        params.put("statusChangedAfter", new Timestamp(statusChangedAfter.getTime()));
      }
      if (creationBefore == null && statusChangedAfter == null) {
        // Without dates, xrefs marked Documentation-Old are hidden; once either date is given,
        // status is not filtered.
        clause.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      }
      // Paging is appended last so that it follows every WHERE condition.
      setPaging(clause, page, pagesize);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());

      // Execute it
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
      // The result count is passed in as the number of xrefs on this page, not the total across
      // pages.
      ReverseXRefs xrefs = new ReverseXRefs(results.size());
      // Collect the IDs of the XLinks
      for (Object[] result : results)
        xrefs.addReverseXRef((String) result[1], DatabaseQuery.getLong(result[0]));
      return xrefs;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getXLinksByURIGroupReverseXRefsCreationBeforeStatusChangedAfter", clause.toString(), before);
    }
  }

}
