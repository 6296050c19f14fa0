package com.obvavik.db;

import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Rules;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A number of pre-defined database queries.
 */
public final class DatabaseQuery {

    /**
     * The time spent by the database for executing queries.
     */
    public static long profiling;

    // Members
    // -------------------------------------------------------------------------------

    public static @Nullable MemberForGroup getModeratorByGroupId(Database db, Long groupid, boolean includedeleted) throws QueryFailedException {
        // Timing is recorded in the finally block, so both failed and successful queries add to
        // profiling.
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            q = db.getPersistenceManager().newQuery(MemberForGroup.class,
                    "this.moderator != null" + " && " + "this.group.id == gid" + (includedeleted ? "" : " && (this.editorFlags == null || this.editorFlags.indexOf('d') == -1)"));
            q.declareParameters("java.lang.Long gid");
            q.declareImports("import java.lang.Long");
            Collection<MemberForGroup> c = (Collection<MemberForGroup>) q.execute(groupid);
            // Both a null and an empty result give null. If several moderators match, the first
            // one from the iterator is returned, and no order is imposed on it.
            return c == null || c.isEmpty() ? null : c.iterator().next();
        } catch (JDOException ex) {
            logDatabaseException(ex);
            // Only the message of the JDO exception is carried over; the full exception is passed
            // to logDatabaseException first.
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getModeratorByGroupId", before);
        }
    }

    // Replies
    // -------------------------------------------------------------------------------

    /**
     * Returns all replies to the root specified, with the groups specified, ordered by id, ascending.
     *
     * @param db      The database.
     * @param xl      The root post.
     * @param groups  The groups to consider.
     *
     * @return The list of replies.
     *
     * @throws QueryFailedException If the query failed.
     */
    public static List<XLink> getRepliesByGroups(Database db, XLink xl, Collection<String> groups) throws QueryFailedException {
        return getRepliesByGroupsArchivedAccepted(db, xl, groups, false, false);
    }

    /**
     * Returns all replies to the root specified, eventually with the groups specified, the result does not return the
     * archived replies and non-accepted replies if specified.
     *
     * @param db           The database.
     * @param xl           The root post.
     * @param groups       The groups to consider.
     * @param archived     Whether to include archived posts.
     * @param acceptedOnly Whether to consider only accepted posts.
     *
     * @return The list of replies.
     *
     * @throws QueryFailedException If the query failed.
     */
    public static List<XLink> getRepliesByGroupsArchivedAccepted(Database db, XLink xl, Collection<String> groups,
                                                                 boolean archived, boolean acceptedOnly) throws QueryFailedException {
        // Defaults to the first page with at most 1000 results, so any replies beyond 1000 are not
        // returned by this overload.
        return getRepliesByGroupsArchivedAccepted(db, xl, groups, archived, acceptedOnly, 1, 1000);
    }

    /**
     * Returns all replies to the root specified, regardless of groups, the result does not return the
     * archived replies and non-accepted replies if specified.
     *
     * @param db           The database.
     * @param xl           The root post.
     * @param archived     Whether to include archived posts.
     * @param acceptedOnly Whether to consider only accepted posts.
     *
     * @return The list of replies.
     *
     * @throws QueryFailedException If the query failed.
     */
    public static List<XLink> getRepliesByArchivedAcceptedAllGroups(Database db, XLink xl, boolean archived, boolean acceptedOnly) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            // DISTINCT is needed because a reply may be reached through several links. In the
            // group variants, a reply in several matching groups would otherwise appear once per
            // group.
            StringBuilder clause = new StringBuilder("SELECT DISTINCT(X.XLinkID) as XLinkID FROM XLINK_FOR_XLINK XX ");
            clause.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");

            // Ids are numeric values appended directly, while all string inputs go through named
            // parameters.
            clause.append("WHERE XX.ReplyToID = ").append(xl.getId()).append(' ');
            // A row linking the root to itself is excluded so that the root is never returned as
            // one of its own replies.
            clause.append("AND XX.ReplyID != ").append(xl.getId()).append(' ');

            if (acceptedOnly) {
                clause.append("AND X.Accepted = '1' ");
            }

            if (!archived) {
                // Replies count as archived when their content role starts with 'archive-' or
                // equals 'Archive'. Both forms must be excluded together.
                clause.append("AND X.ContentRole NOT LIKE 'archive-%' AND X.ContentRole != 'Archive' ");
            }
            clause.append(" ORDER BY X.XLinkID ASC");
            q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
            q.setClass(XLink.class);
            // The results are copied into a new list before the finally block runs closeAll, which
            // releases the query results; returning the live collection would leave the caller
            // holding a closed result.
            return new ArrayList<XLink>((Collection<XLink>)q.execute());
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getRepliesByArchivedAcceptedAllGroups", before);
        }
    }

    /**
     * Returns all replies to the root specified, with the groups specified, ordered by id, ascending.
     *
     * @param db           The database.
     * @param xl           The root post.
     * @param groups       The groups to consider.
     * @param archived     Whether to include archived posts.
     * @param acceptedOnly Whether to consider only accepted posts.
     * @param page         The page to return.
     * @param pagesize     The max number of results per page.
     *
     * @return The list of replies.
     *
     * @throws QueryFailedException If the query failed or the groups are null or empty.
     */
    public static List<XLink> getRepliesByGroupsArchivedAccepted(Database db, XLink xl, Collection<String> groups,
                                                                 boolean archived, boolean acceptedOnly,
                                                                 int page, int pagesize) throws QueryFailedException {
        // Checked before timing starts, so a rejected call is not added to profiling. An empty
        // group list would leave only the 'p' flag test, which is why empty is refused rather than
        // treated as "all groups".
        if (groups == null || groups.isEmpty()) throw new QueryFailedException("Groups must not be null or empty.");
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            StringBuilder clause = new StringBuilder("SELECT DISTINCT(X.XLinkID) as XLinkID FROM XLINK_FOR_XLINK XX ");
            clause.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");
            clause.append("INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X.XLinkID ");
            clause.append("INNER JOIN DGROUP  G ON G.GroupID = GFX.GroupID ");

            clause.append("WHERE XX.ReplyToID = ").append(xl.getId()).append(' ');
            clause.append("AND XX.ReplyID != ").append(xl.getId()).append(' ');

            if (acceptedOnly) {
                clause.append("AND X.Accepted = '1' ");
            }

            if (!archived) {
                clause.append("AND X.ContentRole NOT LIKE 'archive-%' AND X.ContentRole != 'Archive' ");
            }

            Map<String, String> parameters = new HashMap<String, String>();
            // Groups whose Flags contain 'p' match whatever names are given, and the listed group
            // names are ORed onto that. A reply is returned if it belongs to any flagged group or
            // any named group. The leading condition also keeps the clause valid SQL, since every
            // name is appended with " OR ".
            clause.append("AND (G.Flags LIKE '%p%'");
            for (String gname : groups) {
                // Each group name is bound as its own named parameter instead of being spliced
                // into the SQL. The name is derived from the prefix and the value so that each one
                // can be told apart in the parameter map.
                String unique = unique("groupname", gname);
                clause.append(" OR G.GroupName = :" + unique);
                parameters.put(unique, gname);
            }
            clause.append(')');

            clause.append(" ORDER BY X.XLinkID ASC");

            // Paging is appended after ORDER BY, so pages are cut from the list already sorted by
            // id. That ordering is what makes consecutive pages stable.
            setPaging(clause, page, pagesize);

            q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
            q.setClass(XLink.class);
            return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(parameters));
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getRepliesByGroupsArchivedAccepted", before);
        }
    }

    /**
     * Returns the first reply, the one with the lowest id.
     *
     * <p>The groups must not be null or empty.
     *
     * @param db           The database.
     * @param xl           The root post.
     * @param groups       The groups to consider.
     * @param archived     Whether to include archived post.
     * @param acceptedOnly Whether to consider only accepted posts.
     *
     * @return The first post or null.
     */
    public static @Nullable XLink getFirstReplyByGroupsArchivedAccepted(Database db, XLink xl, Collection<String> groups,
                                                                        boolean archived,
                                                                        boolean acceptedOnly) throws QueryFailedException {
        if (groups == null || groups.isEmpty())
            throw new QueryFailedException("Groups must not be null or empty.");
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            // MIN yields a single row, hence setUnique below, and the smallest id is taken as the
            // earliest reply. This relies on ids increasing with creation.
            StringBuilder clause = new StringBuilder("SELECT MIN(X.XLinkID) as XLinkID FROM XLINK_FOR_XLINK XX ");
            clause.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");
            if (groups != null && !groups.isEmpty()) {
                clause.append("INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X.XLinkID ");
                clause.append("INNER JOIN DGROUP  G ON G.GroupID = GFX.GroupID ");
            }

            clause.append("WHERE XX.ReplyToID = ").append(xl.getId()).append(' ');
            clause.append("AND XX.ReplyID != ").append(xl.getId()).append(' ');

            if (acceptedOnly) {
                clause.append("AND X.Accepted  = '1' ");
            }

            if (!archived) {
                clause.append("AND X.ContentRole NOT LIKE 'archive-%' AND X.ContentRole != 'Archive' ");
            }

            Map<String, String> parameters = new HashMap<String, String>();
            clause.append("AND (G.Flags LIKE '%p%'");
            for (String gname : groups) {
                String unique = unique("groupname", gname);
                clause.append(" OR G.GroupName = :" + unique);
                parameters.put(unique, gname);
            }
            clause.append(')');

            q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
            q.setClass(XLink.class);
            q.setUnique(true);
            return (XLink) q.executeWithMap(parameters);
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getFirstReplyByGroupsArchivedAccepted", before);
        }
    }

    /**
     * Returns the last reply, the one with the greatest id.
     *
     * @param db           The database.
     * @param xlinkid      The id of the root post.
     * @param groups       The groups to consider.
     * @param archived     Whether to include archived posts.
     * @param acceptedOnly Whether to consider only accepted posts.
     *
     * @return The last post or null.
     */
    public static @Nullable XLink getLastReplyByGroupsArchivedAccepted(Database db, Long xlinkid, Collection<String> groups,
                                                                       boolean archived,
                                                                       boolean acceptedOnly) throws QueryFailedException {
        if (groups == null || groups.isEmpty())
            throw new QueryFailedException("Groups must not be null or empty.");
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            // MAX yields a single row, and the greatest id is taken as the latest reply. Unlike
            // the first-reply method, this one takes the root id directly rather than an XLink.
            StringBuilder clause = new StringBuilder("SELECT MAX(X.XLinkID) as XLinkID FROM XLINK_FOR_XLINK XX ");
            clause.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");
            clause.append("INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X.XLinkID ");
            clause.append("INNER JOIN DGROUP  G ON G.GroupID = GFX.GroupID ");

            clause.append("WHERE XX.ReplyToID = ").append(xlinkid).append(' ');
            clause.append("AND XX.ReplyID != ").append(xlinkid).append(' ');

            if (acceptedOnly) {
                clause.append("AND X.Accepted = '1' ");
            }

            if (!archived) {
                clause.append("AND X.ContentRole NOT LIKE 'archive-%' AND X.ContentRole != 'Archive' ");
            }

            Map<String, String> parameters = new HashMap<String, String>();
            clause.append("AND (G.Flags LIKE '%p%'");
            for (String gname : groups) {
                String unique = unique("groupname", gname);
                clause.append(" OR G.GroupName = :" + unique);
                parameters.put(unique, gname);
            }
            clause.append(')');

            q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
            q.setClass(XLink.class);
            q.setUnique(true);
            return (XLink) q.executeWithMap(parameters);
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getLastReplyByGroupsArchivedAccepted", before);
        }
    }

    /**
     * Returns all accepted, non-archived replies to the root specified with status not null.
     *
     * @param db The database.
     * @param xl The root post.
     *
     * @return The list of replies.
     */
    public static List<XLink> getRepliesByStatusNotNull(Database db, XLink xl) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            StringBuilder clause = new StringBuilder("SELECT X.XLinkID as XLinkID FROM XLINK_FOR_XLINK XX ");
            clause.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");
            clause.append("WHERE XX.ReplyToID = ").append(xl.getId());
            clause.append(" AND XX.ReplyID != ").append(xl.getId());
            clause.append(" AND X.Status IS NOT NULL");
            clause.append(" AND X.Accepted  = '1'");
            clause.append(" AND X.ContentRole NOT LIKE 'archive-%' AND X.ContentRole != 'Archive'");
            q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString() +
                    " ORDER BY X.XLinkID ASC");
            q.setClass(XLink.class);

            return new ArrayList<XLink>((Collection<XLink>)q.execute());
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getRepliesByStatusNotNull", before);
        }
    }

    /**
     * Returns all replies to the root specified, authored (to either ObvaVik member or in editor) by 'authoremail', with creation
     * date after 'date'.
     *
     * @param db          The database.
     * @param xl          The root post.
     * @param authoremail The email of the author.
     * @param date        The creation date after which the replies must be created.
     *
     * @return The list of replies.
     */
    public static Collection<XLink> getRepliesByAuthorEmailDateAfter(Database db, XLink xl, String authoremail, Date date) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {

            StringBuilder clause = new StringBuilder("SELECT X.XLinkID as XLinkID FROM XLINK_FOR_XLINK XX ");
            clause.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");
            // The member table is joined only when an email is given, because only then is the M
            // alias referenced.
            if (authoremail != null && !authoremail.isEmpty()) {
                clause.append("INNER JOIN MEMBER M ON X.MemberID = M.MemberID ");
            }

            clause.append("WHERE XX.ReplyToID = ").append(xl.getId()).append(' ');
            clause.append("AND XX.ReplyID != ").append(xl.getId()).append(' ');

            Map<String, String> parameters = new HashMap<String, String>();
            // The member table is only joined for a non-empty email
            if (authoremail != null && !authoremail.isEmpty()) {
                // The same parameter is matched against the email stored on the reply and against
                // the linked member's email, so either authorship form qualifies. The inner join
                // means only replies with a matching member row are considered.
                clause.append("AND (X.AuthorEmail = :email OR M.Email = :email)");
                parameters.put("email", authoremail);
            }

            if (date != null) {
                // The comparison is strict, so replies created exactly at the given date are not
                // included. The date is written into the SQL as an ISO 8601 datetime literal
                // rather than bound as a parameter.
                clause.append("AND X.CreationDate" + " > '" + ISO8601.DATETIME.format(date.getTime()) + "'");
            }
            q = db.getPersistenceManager()
                    .newQuery("javax.jdo.query.SQL", clause.toString() + " ORDER BY X.XLinkID ASC");
            q.setClass(XLink.class);
            return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(parameters));
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getRepliesByAuthorEmailDateAfter", before);
        }
    }

    /**
     * Returns all the replies to the specified root post, with "include" content roles, not "exclude" roles. The
     * result is ordered by id, ascending.
     *
     * @param db           The database
     * @param xl           The root post.
     * @param includeRoles Only include replies with the content roles contained in this array.
     * @param excludeRoles Exclude replies with the content roles contained in this array.
     *
     * @return The list of replies.
     */
    public static List<XLink> getRepliesByContentRole(Database db, XLink xl, String[] includeRoles, String[] excludeRoles) throws QueryFailedException {
        // No group and no date limits apply, and status is not filtered.
        return getRepliesByGroupContentRoleDates(db, xl, null, includeRoles, excludeRoles, null, null);
    }

    /**
     * Returns all the replies to the specified root post, eventually belonging to the group described by the 'groupid',
     * with "include" content roles, not "exclude" roles, creation date >= 'creationFrom'. The result is ordered by
     * id, ascending.
     *
     * @param db           The database.
     * @param xl           The root post.
     * @param groupid      The ID of the group.
     * @param includeRoles Only include replies with the content roles contained in this array.
     * @param excludeRoles Exclude replies with the content roles contained in this array.
     * @param creationFrom Return replies created after this date (including).
     * @param creationTo   Return replies created before this date (including).
     *
     * @return The list of replies.
     */
    public static List<XLink> getRepliesByGroupContentRoleDates(Database db, XLink xl, Long groupid, String[] includeRoles, String[] excludeRoles, Date creationFrom, Date creationTo) throws QueryFailedException {
        return getRepliesByGroupContentRoleDates(db, xl, groupid, includeRoles, excludeRoles, creationFrom, creationTo, false);
    }

    /**
     * This is the general form used by the overloads above. The group id, role arrays and dates
     * may each be null to skip that filter. With nostatus set, only replies whose Status is null
     * are returned.
     */
    public static List<XLink> getRepliesByGroupContentRoleDates(Database db, XLink xl, Long groupid, String[] includeRoles, String[] excludeRoles, Date creationFrom, Date creationTo,
                                                                boolean nostatus) throws QueryFailedException {
        long start = System.currentTimeMillis();
        Query q = null;
        try {
            StringBuilder clause = new StringBuilder("SELECT X.XLinkID as XLinkID FROM XLINK_FOR_XLINK XX ");
            clause.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");

            if (groupid != null) {
                // The group join is added only when a group id is given, as an unfiltered join
                // would repeat a reply once per group it belongs to.
                clause.append("INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X.XLinkID ");
            }

            clause.append("WHERE XX.ReplyToID = ").append(xl.getId()).append(' ');
            clause.append("AND XX.ReplyID != ").append(xl.getId()).append(' ');

            if (groupid != null) {
                clause.append("AND GFX.GroupID = ").append(groupid).append(' ');
            }

            Map<String, Object> parameters = new HashMap<String, Object>();
            if (includeRoles != null && includeRoles.length > 0) {
                clause.append("AND (");
                for (int i = 0; i < includeRoles.length; i++) {
                    // Included roles are ORed together in one group, while excluded roles below
                    // are each ANDed. A reply must match one included role and none of the
                    // excluded ones.
                    if (i != 0) clause.append(" OR ");
                    String unique = unique("include", includeRoles[i]);
                    clause.append("X.ContentRole = :" + unique);
                    parameters.put(unique, includeRoles[i]);
                }
                clause.append(") ");
            }

            if (excludeRoles != null && excludeRoles.length > 0) {
                // Each excluded role gets its own parameter name through unique(), so several
                // excluded roles do not overwrite one another in the map.
                for (String excludeRole : excludeRoles) {
                    String unique = unique("exclude", excludeRole);
                    clause.append("AND X.ContentRole != :").append(unique).append(" ");
                    parameters.put(unique, excludeRole);
                }
            }

            if (creationFrom != null) {
                clause.append("AND X.CreationDate >= :creationFrom ");
                // Bound as a Timestamp rather than a Date so the time of day takes part in the
                // comparison. Both bounds are inclusive.
                parameters.put("creationFrom", new Timestamp(creationFrom.getTime()));
            }

            if (creationTo != null) {
                clause.append("AND X.CreationDate <= :creationTo ");
                parameters.put("creationTo", new Timestamp(creationTo.getTime()));
            }

            if (nostatus) {
                clause.append("AND X.Status IS NULL ");
            }

            q = db.getPersistenceManager()
                    .newQuery("javax.jdo.query.SQL", clause.toString() + " ORDER BY X.XLinkID ASC");
            q.setClass(XLink.class);
            return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(parameters));
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getRepliesByContentRoleDates", start);
        }
    }

    // URIs and Locators
    // ---------------------------------------------------------------------------

    /**
     * Retrieves the locator with the specified id.
     *
     * @param db The database.
     * @param id The id of the locator.
     *
     * @return The matching locator or null.
     */
    public static @Nullable Locator getLocatorById(Database db, Long id) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            q = db.getPersistenceManager().newQuery(Locator.class, "id == theid");
            q.declareParameters("java.lang.Long theid");
            q.declareImports("import java.lang.Long");
            // The id is expected to match at most one row. The result is a single object or null
            // rather than a collection.
            q.setUnique(true);
            return (Locator) q.execute(id);
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getLocatorById", before);
        }
    }

    /**
     * Retrieves the URI with the specified id.
     *
     * @param db The database.
     * @param id The <xref uri="com.obvavik.db.model.URI">id</xref> of the URI.
     * @return The matching URI or null.
     */
    public static @Nullable URI getURIById(Database db, Long id) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            q = db.getPersistenceManager().newQuery(URI.class, "id == theid");
            q.declareParameters("java.lang.Long theid");
            q.declareImports("import java.lang.Long");
            q.setUnique(true);
            return (URI) q.execute(id);
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getURIById", before);
        }
    }

    /** Retrieves the URI with the given host and document ID, ignoring paths in the archive. */
    public static @Nullable URI getUriByHostDocumentID(Database db, String host, String docid) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            q = db.getPersistenceManager().newQuery(URI.class, "this.docID == thedocid" +
                    " && this.host.name == thehost" +
                    " && this.path" + lowerCase() + ".indexOf('/archive/') == -1");
            q.declareParameters("java.lang.String thedocid, java.lang.String thehost");
            q.declareImports("import java.lang.String");
            q.setUnique(true);
            // Parameters are passed in declaration order, so the array order must follow the
            // declareParameters line: document id first, then host.
            return (URI) q.executeWithArray(new Object[]{docid, host});
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getUriByHostDateTime", before);
        }
    }

    /**
     * Retrieves the URI with the given properties.
     *
     * <p>It must be the case that:</p>
     * <ul>
     * <li>{@code scheme != null}</li>
     * <li>{@code hostid != null}</li>
     * <li>{@code port != null}</li>
     * <li>{@code path != null}</li>
     * </ul>
     *
     * @param db     The database.
     * @param scheme The scheme of the uri.
     * @param hostid The ID of the host of the uri.
     * @param port   The port of the uri.
     * @param path   The path of the uri.
     *
     * @return The result of the query.
     */
    public static @Nullable URI getURIBySchemeHostIDPortPathCase(Database db, final String scheme, final Long hostid,
                                                                 final Integer port, final String path) throws QueryFailedException {
        long before = System.currentTimeMillis();
        Query q = null;
        try {
            StringBuilder sql = new StringBuilder("SELECT URIID FROM URI U WHERE");
            sql.append(" U.Scheme" + " = :thescheme AND");
            sql.append(" U.Port" + " = :theport AND");
            sql.append(" U.HostID" + " = :thehost AND");
            // binarySQL() is placed before the path parameter so the path is compared exactly
            // rather than under the column's default collation. This makes it the case-sensitive
            // counterpart of getURIBySchemeHostIDPortPath, which lowers both sides instead.
            sql.append(" U.Path =" + binarySQL() + " :thepath");
            // A ConcurrentHashMap rejects null keys and values, so a null scheme, host id, port or
            // converted path throws NullPointerException here. That enforces the non-null
            // preconditions in the Javadoc before any SQL runs, and the exception is not converted
            // to QueryFailedException.
            Map<String, Object> params = new ConcurrentHashMap<>();
            params.put("thescheme", scheme);
            params.put("thehost", hostid);
            params.put("thepath", Rules.uriEncodedPathToDBPath(path));
            params.put("theport", port);
            q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
            q.setClass(URI.class);
            q.setUnique(true);
            return (URI) q.executeWithMap(params);
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getURIBySchemeHostIDPortPathCase", before);
        }
    }

    public static @Nullable URI getURIBySchemeHostIDPortPath(Database db, final String scheme, final Long hostid,
                                                             final Integer port, final String path) throws QueryFailedException {
        long before = System.currentTimeMillis();
        String tolowercase = lowerCase();
        Query q = null;
        try {
            q = db.getPersistenceManager().newQuery(URI.class, "scheme == thescheme" +
                    " && port == theport" +
                    " && path" + tolowercase + " == thepath" +
                    " && host.id == thehost");
            // The declared parameter order must match the array passed to executeWithArray:
            // scheme, port, path, host.
            q.declareParameters("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath, java.lang.Long thehost");
            q.declareImports("import java.lang.String; import java.lang.Integer; import java.lang.Long");
            q.setUnique(true);
            return (URI) q.executeWithArray(new Object[]{scheme, port,
                    Rules.uriEncodedPathToDBPath(path == null ? null : path.toLowerCase()), hostid});
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getURIBySchemeHostIDPortPath", before);
        }
    }

    public static @Nullable URI getURIBySchemeHostPortPath(Database db, final String scheme, final String host,
                                                           final Integer port, final String path) throws QueryFailedException {
        long before = System.currentTimeMillis();
        String tolowercase = lowerCase();
        Query q = null;
        try {
            q = db.getPersistenceManager().newQuery(URI.class, "scheme == thescheme" +
                    " && port == theport" +
                    " && path" + tolowercase + " == thepath" +
                    " && host.name == thehost");
            // Same ordering rule as the host-id variant, except that the host is matched by name
            // instead of by id.
            q.declareParameters("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath, java.lang.String thehost");
            q.declareImports("import java.lang.String; import java.lang.Integer");
            q.setUnique(true);
            return (URI) q.executeWithArray(new Object[]{scheme, port,
                    Rules.uriEncodedPathToDBPath(path == null ? null : path.toLowerCase()), host});
        } catch (JDOException ex) {
            logDatabaseException(ex);
            throw new QueryFailedException(ex.getMessage());
        } finally {
            if (q != null) {
                q.closeAll();
            }
            q = null;
            profiling("getURIBySchemeHostPortPath", before);
        }
    }

}
