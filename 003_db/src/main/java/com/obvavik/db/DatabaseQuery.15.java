package com.obvavik.db;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * <p>ObvaVik specific static queries here</p>
 */
public final class DatabaseQuery {

  /**
   * @see #profiling(String, long)
   */
  public static long profiling;

  // =========================================================================================

  /**
   * Get all the active groups (except {@code "admin"} and {@code "public"}) who can see any
   * XRefs that point towards the given URI.
   *
   * <p>This is used to restrict certain user/group information from those who should not see it. 
   * For example, a Review:Submit XRef that is reverse lookup pending in Bristol should not be seen
   * by those from Mumbai.
   * 
   * <p>The results of this query is not paged.
   * 
   * @param uriid The ID of the URI going to.
   * 
   * @return The list of groups who can see this.
   * @throws QueryFailedException 
   */
  public static List<Group> getGroupsByURIReverseXRefs(Database db, Long uriid) throws QueryFailedException {
    long start = System.currentTimeMillis();
    
    Query q = null;
    try {
      // The null check sits inside the try so the finally block still records profiling time for
      // this early return.
      if (uriid == null) return Collections.emptyList();

      StringBuilder qs = new StringBuilder();
      qs.append("SELECT DISTINCT(G.GroupID) AS GroupID FROM XLINK XL");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      // A second locator pair is joined on the same XLink. L (with role xref-link) is the target
      // matched against uriid, and L2 (with role xref-source-manual-link) is the source whose
      // groups are collected.
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      qs.append("    INNER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      qs.append("    INNER JOIN DGROUP G ON G.GroupID = GUFG.GroupID");
      qs.append("  WHERE L.URIID = " + uriid);
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");
      // XLinks with no status are kept; only the 'Documentation-Old' status is filtered out.
      qs.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");

      // Admin is special, will use the query to get that can see all.
      qs.append("  AND G.GroupName != 'admin'");
      // Public is also special, will use the query that sees everything classed as 'public'
      qs.append("  AND G.GroupName != 'public'");
      // Groups whose Flags contain 'd' are excluded. A NULL Flags value counts as not flagged.
      qs.append("  AND (G.Flags IS NULL OR G.Flags NOT LIKE '%d%')");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(Group.class);
      
      // The results are copied into a new list before the finally block calls closeAll, so the
      // returned list is still usable after the query is closed.
      return new ArrayList<Group>((Collection<Group>)q.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // closeAll releases the query's result set. It runs whether the query succeeded, failed or
      // returned early. The null check covers a return or failure that happens before the query is
      // created.
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupsByURIReverseXRefs", start);
    }
  }

  /**
   * <p>Gets all the XLinks / references pointing to the URI identifier by URIID.
   * The list can be restricted to those reference that can be seen by a certain
   * set of groups.
   * 
   * @param db       The database connection to run in.
   * @param uriid    The ID of the URI reference going to.
   * @param groups   The groups the user is in.
   *                   If empty, an empty list is returned.
   * @param page     The page to get.
   * @param pagesize The number of elements per page.
   * @param plusone  If true, will get pagesize + 1 to know if there's more to fetch.
   * 
   * @return All the reference pointing to this URI that matches the filter.
   * @throws QueryFailedException 
   */
  public static List<XLink> getReverseXRefsByURIGroups(Database db, Long uriid, Collection<Group> groups, int page, int pagesize, boolean plusone) throws QueryFailedException {
    // Both of these return an empty immutable list without touching the database. The group check
    // runs first, so a null groups collection fails here even when uriid is null.
    if (groups.isEmpty()) return Collections.emptyList();
    if (uriid == null) return Collections.emptyList();
    
    boolean admin = false;
    StringBuilder gs = new StringBuilder();
    // The loop leaves every group clause ending in " OR ", so the string is never complete by
    // itself. It is closed by the public clause appended on line 151. Once an "admin" group is
    // found the loop stops, because admin bypasses the group filter entirely and the partial
    // string is never used.
    for (Iterator<Group> groupi = groups.iterator(); groupi.hasNext(); ) {
      Group group = groupi.next();
      if ("admin".equals(group.getName())) { admin = true; break; }
      gs.append("GUFG.GroupID = ").append(group.getId());
      gs.append(" OR ");
    }

    long start = System.currentTimeMillis();
    Query q = null;
    try {
      // The public group is looked up on every call, because its ID is written into the join and
      // the filter.
      Group pub = getGroupByName(db, "public");
      
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT DISTINCT(XL.XLinkID) AS XLinkID FROM XLINK XL");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      qs.append("    LEFT OUTER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    LEFT OUTER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      // The join condition includes the public group ID, so GFX.GroupID is either the public
      // group's ID or NULL, never another group. The later tests on GFX.GroupID rely on that.
      qs.append("    LEFT OUTER JOIN DGROUP_FOR_XLINK GFX ON (GFX.XLinkID = XL.XLinkID AND GFX.GroupID = "+pub.getId()+")");
      if (admin) {
        // This inner join only happens for admin. It keeps only XRefs whose source URI belongs to
        // some group or that are tagged with the public group. The Flags test on line 149 then
        // runs against that joined group.
        qs.append("    INNER JOIN DGROUP G ON (G.GroupID = GUFG.GroupID OR G.GroupID = GFX.GroupID)");
      }
      qs.append("  WHERE L.URIID = " + uriid);
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");
      qs.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      if (admin) {
        qs.append("  AND (G.Flags IS NULL OR G.Flags NOT LIKE '%d%')");
      } else {
        // This completes the OR chain from the loop. For example, groups 4 and 7 give
        // "(GUFG.GroupID = 4 OR GUFG.GroupID = 7 OR GFX.GroupID = <public id>)". A non-admin user
        // therefore sees XRefs from their own groups' URIs plus any XRef tagged public.
        qs.append("  AND ("+gs+"GFX.GroupID = "+pub.getId()+")");
      }
      qs.append(" ORDER BY XLinkID DESC");
      // Paging is appended after ORDER BY. When plusone is true, the page holds one extra row so
      // the caller can tell whether more results follow.
      setPaging(qs, page, pagesize, plusone);
      
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);
      
      return new ArrayList<XLink>((Collection<XLink>)q.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getReverseXRefsByURIGroups", start);
    }
  }

  /**
   * Gets all locator XRefs  pointing to the URI identifier by URIID.
   * 
   * @param db       The database connection to run in.
   * @param uri      The URI to look up reverse xrefs for.
   * 
   * @return All the locator (link locators / first part of the XRef tuple)
   *        used as reference that match the URI
   * @throws QueryFailedException
   */
  public static List<LocatorForXLink> getLocatorForXLinksByURIReverseXRef(Database db, URI uri) throws QueryFailedException {
    long start = System.currentTimeMillis();

    Query q = null;
    StringBuilder qs = new StringBuilder();

    try {
      Group pub = getGroupByName(db, "public");

      qs.append("SELECT DISTINCT LFX.LocatorForXLinkID FROM XLINK XL");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      qs.append("    LEFT OUTER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    LEFT OUTER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      qs.append("    LEFT OUTER JOIN DGROUP_FOR_XLINK GFX ON (GFX.XLinkID = XL.XLinkID AND GFX.GroupID = "+pub.getId()+")");
      // Unlike the paged query, this join is unconditional, so every row must reach a group
      // through either the source URI or the public tag.
      qs.append("    INNER JOIN DGROUP G ON (G.GroupID = GUFG.GroupID OR G.GroupID = GFX.GroupID)");
      qs.append("  WHERE L.URIID = " + uri.getId());
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");
      qs.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      qs.append("  AND (G.Flags IS NULL OR G.Flags NOT LIKE '%d%')");
      
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(LocatorForXLink.class);

      return new ArrayList<LocatorForXLink>((Collection<LocatorForXLink>)q.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getLocatorForXLinksByURIReverseXRef", qs.toString(), start);
    }
  }

  /**
   * Counts the distinct XRefs pointing to the URI identified by URIID.
   *
   * @param uri      The uri to look up reverse xrefs for.
   *
   * @return The number of distinct XRefs pointing to the URI.
   * @throws QueryFailedException
   */
  public static int getReverseXRefCountByURI(final Database db, final URI uri) throws QueryFailedException {
    long start = System.currentTimeMillis();

    Query q = null;
    StringBuilder qs = new StringBuilder();

    try {
      Group pub = getGroupByName(db, "public");

      qs.append("SELECT COUNT(DISTINCT XL.XLinkID) FROM XLINK XL");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      qs.append("    LEFT OUTER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    LEFT OUTER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      qs.append("    LEFT OUTER JOIN DGROUP_FOR_XLINK GFX ON (GFX.XLinkID = XL.XLinkID AND GFX.GroupID = "+pub.getId()+")");
      qs.append("    INNER JOIN DGROUP G ON (G.GroupID = GUFG.GroupID OR G.GroupID = GFX.GroupID)");
      qs.append("  WHERE L.URIID = " + uri.getId());
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");
      qs.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      qs.append("  AND (G.Flags IS NULL OR G.Flags NOT LIKE '%d%')");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.execute();

      // COUNT always yields exactly one row, read here as a Long. intValue drops the high bits if
      // the count ever exceeds the int range.
      int r  = ((Long)results.toArray()[0]).intValue();
      return r;

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getReverseXRefCountByURI", qs.toString(), start);
    }
  }


  /**
   * Gets the groups who can see or comment on a resource.
   * 
   * @param uriid The ID of the URI of the resource.
   * @return The groups who can see the reverse XRefs or the comments.
   * @throws QueryFailedException
   */
  public static Set<Group> getGroupsByURIReverseXRefsComments(Database db, Long uriid) throws QueryFailedException {
    // The set removes groups found by both lookups. Removal depends on how Group defines equality.
    Set<Group> groups = new HashSet<Group>();
    groups.addAll(getGroupsByURIReverseXRefs(db, uriid));
    groups.addAll(getGroupsByURIComments(db, uriid));
    return groups;
  }
  
  
  /**
   * Get a list of XLinks matching the given criteria, restricted by (and belonging to) a particular group.
   * This is used to get a list of XRefs from "within" or pointing to a particular URI.
   * 
   * <p>The results are sorted in ascending order of XLink ID.
   * 
   * @param db      The Database to manage transaction against.
   * @param grpc    The collection of group names to filter by.
   * @param uri     The URI we are filtering on; could be from or to depending on whether we are doing transclusions or XRefs.
   * @param forward If true then we are looking for XRefs/transclusions that point *from* the URI
   * or false if we are looking for XRefs/transclusions that point *to* the URI.
   * @param includeTypes the link labels to include (only applied if forward)
   * @param excludeTypes the link labels to exclude (only applied if forward)
   * @param statusNotEquals if not null, the status the XLinks must not have
   * @param creationBefore if not null, the XLinks must have been created on or before this date
   * @param statusChangedAfter if not null, the XLinks must have no status change date or one on or after this date
   * @param page      The page number to fetch.
   * @param pagesize  The number of elements per page.
   * 
   */
  public static List<XLink> getXRefsByGroupsURIContentRoleStatusCreatedStatusChanged(final Database db, final Collection<String> grpc, final URI uri,
        final boolean forward, final Collection<String> includeTypes, final Collection<String> excludeTypes, final String statusNotEquals,
        final Date creationBefore, final Date statusChangedAfter, final int page, final int pagesize) throws QueryFailedException {
    // A null or empty group collection returns a new, mutable list. A null URI returns the
    // immutable empty list.
    if (grpc == null || grpc.isEmpty()) return new ArrayList<XLink>();
    
    long start = System.currentTimeMillis();
    Query q = null;
    try {
      if (uri == null) return Collections.emptyList();

      Map<String, Object> params = new HashMap<String, Object>();

      StringBuilder qs = new StringBuilder();
      qs.append("SELECT Distinct(X.XLinkID) AS XLinkID FROM XLINK X ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX ON X.XLinkID = LFX.XLinkID ");
      qs.append("  INNER JOIN LOCATOR L             ON LFX.LocatorID = L.LocatorID");
      qs.append("  INNER JOIN DGROUP_FOR_XLINK GFX  ON GFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G              ON GFX.GroupID = G.GroupID");
      qs.append(" WHERE X.ContentRole LIKE 'XRef%'");
      qs.append("  AND L.URIID  = ").append(uri.getId());
      qs.append("  AND (");

      boolean first = true;
      for (Iterator<String> i = grpc.iterator(); i.hasNext();) {
        if (!first) qs.append(" OR ");

        String gp = i.next();
        // The same generated name is used both as the SQL placeholder and as the parameter map
        // key, so the two must stay identical.
        String unique = unique("group", gp);
        qs.append("G.GroupName = :").append(unique);
        params.put(unique, gp);
        first = false;
      }
      qs.append(')');

      // A forward lookup matches locators whose role starts with 'xref-source', meaning the URI is
      // the source. Otherwise those locators are excluded, so the URI is matched as a target.
      qs.append("  AND LFX.Role ").append(forward ? "" : "NOT ").append("LIKE 'xref-source%'");

      // append exclude/include filters if Forward
      if (forward) {
        // append if include list not null
        if (includeTypes != null && !includeTypes.isEmpty()) {
          // The include labels form one OR group, so matching any single label is enough.
          qs.append("  AND (");
          boolean first1 = true;
          for (Iterator<String> i = includeTypes.iterator(); i.hasNext();) {
            if (!first1) qs.append(" OR ");
            String type = i.next();
            String unique = unique("ifl", type);
            qs.append("LFX.Label = :").append(unique);
            params.put(unique, type);
            first1 = false;
          }
          qs.append(")");
        }
        // append if exclude list not null
        if (excludeTypes != null && !excludeTypes.isEmpty()) {
          // Each excluded label adds its own AND clause, so a locator must differ from every one
          // of them.
          for (Iterator<String> i = excludeTypes.iterator(); i.hasNext();) {
            String type = i.next();
            String unique = unique("efl", type);
            qs.append(" AND LFX.Label != :").append(unique);
            params.put(unique, type);
          }
        }
      }

      // Status must not equal
      if (statusNotEquals != null) {
        // A NULL status passes this test, matching the status handling in the other queries.
        qs.append("  AND (X.Status IS NULL OR X.Status != :statusNotEquals)");
        params.put("statusNotEquals", statusNotEquals);
      }

      // XRef creation must be on or before creationBefore
      if (creationBefore != null) {
        qs.append("  AND X.CreationDate <= :creationBefore");
        // Dates are converted to Timestamp so the driver compares both date and time.
        params.put("creationBefore", new Timestamp(creationBefore.getTime()));
      }
      // XRef must have status changed on or after statusChangedAfter
      if (statusChangedAfter != null) {
        // A NULL status change date passes, as the parameter documentation describes.
        qs.append("  AND (X.StatusChangedDate IS null OR X.StatusChangedDate >= :statusChangedAfter)");
        params.put("statusChangedAfter", new Timestamp(statusChangedAfter.getTime()));

      }
      qs.append(" ORDER BY XLinkID ASC");

      // A page of 0 or less means no paging, so all matching rows are returned.
      if (page > 0) setPaging(qs, page, pagesize);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);

      return new ArrayList<XLink>((Collection<XLink>) q.executeWithMap(params));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      // The profiling key here differs from the method name, so timings are recorded under
      // "getXLinksByGroupsAndURI".
      profiling("getXLinksByGroupsAndURI", start);
    }
  }
  

  /**
   * Gets the Publication for this XLink / URI.
   * 
   * NOTE the archived flag.  PLEASE consider.
   * 
   * @param uri  The URI to get the publication for; note this is not the publication itself.
   * @param archived If false, URIs with an "/archive/" path return no publication.
   * @return The publication of this document/group/host/folder/resource/whatever.
   * @throws QueryFailedException 
   * 
   * Do not set archived to true unless you are doing an archive-related function.
   */
  public static @Nullable Publication getPublicationByRootURI(Database db, URI uri, boolean archived) throws QueryFailedException {
    // This path test skips the database entirely for archived URIs unless the caller asks for
    // them.
    if (! archived) {
      // check this against the URI directly, so we don't need to look up all the XRefs.
      if (uri.getPath().indexOf("/archive/") != -1) return null;
    }
    return getPublicationByRootURIID(db, uri.getId());
  }
  
  public static @Nullable Publication getPublicationByRootURIID(Database db, Long uriid) throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query q = null;
    try {

      StringBuilder sql = new StringBuilder("SELECT X2.XLinkID as XLinkID FROM XLINK X2");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID ");
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
      sql.append(" WHERE U.URIID = ").append(uriid);
      sql.append("  AND X2.ContentRole = 'publication'");
      sql.append("  ORDER BY XLinkID ASC");
      // The row-limit syntax depends on the database type. The ascending order means the
      // publication with the lowest XLink ID is returned when several match.
      if ("mysql".equalsIgnoreCase(getDatabaseType())) {
        sql.append(" LIMIT 1");
      } else {
        sql.append(" FETCH FIRST 1 ROWS ONLY");
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      
      // At the moment this should only be one of the set anyway.
      Collection<XLink> xlinks = (Collection<XLink>)q.execute();
      
      // Only the first row is read; an empty result yields null.
      return xlinks != null && !xlinks.isEmpty() ? publicationFromXLink(xlinks.iterator().next()) : null;
      
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationByRootURIGroup", start);
    }
  }
  
  public static @Nullable Publication getPublicationByVersion(Database db, Long versionid) throws QueryFailedException {
    long start = System.currentTimeMillis();
    try {

      // This method opens no Query, so only the profiling step needs the finally block.
      XLink release = getXLinkById(db, versionid);
      if (release == null) return null; 

      Collection<XLinkForAttachedXLink> att = release.getAttached();
      // A release with no attachments has no publication. Otherwise only the first attached XLink
      // is used.
      if (att.isEmpty()) return null;
    
      return publicationFromXLink(att.iterator().next().getAttachedXLink()); 
      
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      profiling("getPublicationByVersion", start);
    }
  }
   
  /**
   * Get the PUBLICATION object using the name and host.  This will be the root node only.
   * @param publicationId The name/title of the publication node element.
   * @param host The host context under which to lookup.
   * 
   * @return The publication object if one exists or <code>null</code> if none exists.
   * @throws DatabaseException If there's a database exception or the publication ID is used on more than one root URI
   */
  public static @Nullable Publication getPublicationByPublicationIDHost(Database db, String publicationId, Host host) throws DatabaseException {
    // This overload only unwraps the host ID, so a null host fails before any query runs.
    return getPublicationByPublicationIDHost(db, publicationId, host.getId());
  }
  
  
  /**
   * Get the PUBLICATION object using the name and host.  This will be the root node only.
   * @param publicationId The name/title of the publication node element.
   * @param hostid The host context under which to lookup.
   * 
   * @return The publication object if one exists or <code>null</code> if none exists.
   * @throws DatabaseException If there's a database exception or the publication ID is used on more than one root URI
   */
  public static @Nullable Publication getPublicationByPublicationIDHost(Database db, String publicationId, Long hostid) throws DatabaseException {
    long start = System.currentTimeMillis();

    Query q = null;
    try {
      
      StringBuilder sql = new StringBuilder("SELECT X2.XLinkID as XLinkID FROM XLINK X2");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID");
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
      // Publications are matched through the reply link, from the publication XLink X2 to the
      // XLink X1 that owns a URI on this host.
      sql.append(" WHERE U.HostID = ").append(hostid);  // Require the host ID
      // URIs under an archive folder are ignored, so a title reused in an archive does not count
      // as a duplicate.
      sql.append("  AND U.Path NOT LIKE '%/archive/%'");  // Exclude the 'archive' folders
      sql.append("  AND X2.ContentRole = 'publication'");  // Must be a publication
      // The title is bound as a parameter rather than concatenated into the SQL.
      sql.append("  AND X2.ContentTitle = :title");
      
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      
      // The publication title should be unique to the host.
      Collection<XLink> xlinks = (Collection<XLink>)q.executeWithMap(Collections.singletonMap("title", (Object)publicationId));
      
      // No such thing as a publication
      if (xlinks.isEmpty()) return null;

      // For this to be the case it means the same URIID is used to have the same name or that the
      // Query is failing to filter by host properly.
      if (xlinks.size() > 1) {
        // More than one match raises an error that lists the root URI ID of every match, rather
        // than picking one arbitrarily.
        StringBuilder msg = new StringBuilder("The publication ID ");
        msg.append(publicationId).append(" should only be on one root URI but is used on URI IDs ");

        for (Iterator<XLink> all = xlinks.iterator(); all.hasNext();) {
          msg.append(publicationFromXLink(all.next()).getRootURIId());
          if (all.hasNext()) msg.append(", ");
        }

        throw new DatabaseException(msg.toString());
      }

      // At the moment this should only be one of the set anyway.
      return publicationFromXLink(xlinks.iterator().next());
      
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationByPublicationIDHost", start);
    }

  }
  
  /**
   * Get the PUBLICATION object using the name independent of a host.  This will be the root node only.
   * 
   * <p>This finds the publications set against an XLink that is not attached to any URI, so they
   * are in no particular host context.
   * 
   * <p>Returning the publication object here uses the XLink for the properties; it returns a publication
   * but with the root URI ID set to -1 to indicate it's not real.
   * 
   * @param publicationId The name/title of the publication node element.
   * @return The publication object if one exists or <code>null</code> if none exists.
   * @throws DatabaseException If there's a database exception or the publication ID is used more than once
   */
  public static @Nullable Publication getPublicationByPublicationNoHost(Database db, String publicationId) throws DatabaseException {
    long start = System.currentTimeMillis();

    Query q = null;
    try {
      
      StringBuilder sql = new StringBuilder("SELECT X2.XLinkID as XLinkID FROM XLINK X2");
      // Outer joins keep publication XLinks that have no reply link or URI. The IS NULL test then
      // keeps only those with no URI at all.
      sql.append(" LEFT OUTER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID");
      sql.append(" LEFT OUTER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" LEFT OUTER JOIN URI U ON U.XLinkID = X1.XLinkID");
      sql.append(" WHERE U.URIID IS NULL");
      sql.append("  AND X2.ContentRole = 'publication'");  // Must be a publication
      sql.append("  AND X2.ContentTitle = :title");
      
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      
      // The publication title should be unique.
      Collection<XLink> xlinks = (Collection<XLink>)q.executeWithMap(Collections.singletonMap("title", (Object)publicationId));
      
      // No such thing as a publication
      if (xlinks.isEmpty()) return null;

      // For this to be the case it means the same name is used for more than one publication.
      if (xlinks.size() > 1) {
        StringBuilder msg = new StringBuilder("The publication ID ");
        // The message names URI IDs, but each rootless match is expected to have no URI.
        msg.append(publicationId).append(" should only be on one root URI but is used on URI IDs ");

        for (Iterator<XLink> all = xlinks.iterator(); all.hasNext();) {
          msg.append(publicationFromXLink(all.next()).getRootURIId());
          if (all.hasNext()) msg.append(", ");
        }

        throw new DatabaseException(msg.toString());
      }

      // At the moment this should only be one of the set anyway.
      XLink xl = xlinks.iterator().next();
      // A value of -1 marks the root URI, host and group as absent, since this publication has no
      // host context.
      return new Publication(xl.getContentTitle(), /*rootuid*/ -1L, /*hostid*/ -1L, null, null, xl.getId().longValue(), -1L /*groupid*/, xl.getType());
      
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationByPublicationNoHost", start);
    }

  }
  
  
}
