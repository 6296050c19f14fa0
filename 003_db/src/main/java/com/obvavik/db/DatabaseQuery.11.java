package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

public final class DatabaseQuery {
	/**
	 * This is a shared mutable static that every caller in the process sees.
	 */
	public static long profiling;

	/**
	 * Retrieve all the xref-source-manual-link links, that are in the given group,
	 * and that also point to a string of fragments at the given URI
	 * External XLinks may also be retrieved if an external link is in a public group.
	 *
	 * @param db       Database in which to perform the query.
	 * @param uri      The URI of the target for which to retrieve the cross-references and link fragments.
	 * @param fragment The Fragment of the target for which to retrieve the cross-reference and link fragments.
	 * @param group    The group in which the links ought to be to be returned.
	 *
	 * @return A (possibly empty) collection of the links.
	 * @throws QueryFailedException If the database query has failed.
	 */
	public static Collection<XLink> getReverseXRefsByURIFragmentGroup(Database db, URI uri, String fragment, Group group)
			throws QueryFailedException {
		long before = System.currentTimeMillis();
		boolean external = uri.getExternal();
		StringBuilder clause;
		Query q = null;
		clause = new StringBuilder("SELECT DISTINCT XL.XLinkID AS XLinkID FROM XLINK AS XL");
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
			clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
			clause.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
			// LOCATOR_FOR_XLINK is joined a second time to reach the other end of the same link. L
			// is the target locator and L2 is the source locator, whose URI and host decide the
			// archive filter.
			clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
			clause.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
			clause.append("    INNER JOIN URI U2 ON L2.URIID = U2.URIID");
			clause.append("    INNER JOIN HOST H2 ON U2.HostID = H2.HostID");
			if (external) {
				// These group-URI joins are added only for external URIs, so GUFG may be
				// referenced only inside the external branch below. Because they are inner joins,
				// an external source with no group-URI mapping yields no row.
				clause.append("    INNER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
				clause.append("    INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
			}

			clause.append("  WHERE L.URIID = " + uri.getId());
			// The fragment is bound as a parameter, while the numeric ids are inlined into the
			// SQL.
			clause.append("  AND L.Fragment = :fragment");
			params.put("fragment", fragment);
			// For an external target, a link matches if it is in the public group or if its source
			// URI belongs to the given group through group URIs. An internal target needs a direct
			// group membership.
			if (external) {
				// external links are matched through the public group or the group's URIs
				Group pgroup = getGroupByName(db, "public");
				clause.append("  AND (GF.GroupID = " + pgroup.getId());
				clause.append("  OR GUFG.GroupID = " + group.getId() + ")");
			} else {
				clause.append("  AND GF.GroupID = " + group.getId());
			}

			clause.append("  AND XL.ContentRole LIKE 'XRef%'");
			clause.append("  AND LFX.Role = 'xref-link'");
			clause.append("  AND LFX2.Role = 'xref-source-manual-link'");
			// archived sources are excluded unless they are on an external host
			clause.append("  AND (U2.Path NOT LIKE '" + GlobalSettings.getSitePrefix() + "/archive/%'");
			clause.append("    OR H2.ExternalFlag = '1')");
			clause.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");

			q = db.getPersistenceManager().newQuery(Query.SQL, clause.toString());
			q.setClass(XLink.class);
			// The rows are copied into a new list before the finally block runs closeAll, because
			// closing a JDO query also closes the result collection it returned.
			return new ArrayList<XLink>((Collection<XLink>) q.executeWithMap(params));
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			// This runs after the return value has been built, so the copied list survives. Timing
			// is logged whether the query succeeds or fails.
			if (q != null) q.closeAll(); q = null;
			profiling("getReverseXRefsByURIFragmentGroup", clause.toString(), before);
		}
	}

	/**
	 * Retrieve all the links in the given group, pointing to the given URI,
	 * optionnaly created before the cut-off date and with a status-changed date
	 * after the date.
	 *
	 * @param db           Database in which to perform the query.
	 * @param uri          The URI of the target for which to retrieve the cross-references.
	 * @param group        The group in which the links ought to be to be returned.
	 * @param creationBefore   Only links created before this date shall be returned. May be null
	 * @param statusChangedAfter Only links with a status changed date after this date shall be returned. May be null
	 * @param forward      Flag (true) to include the forward cross-links
	 * @param reverse      Flag (true) to include the reverse cross-links
	 * @param page         The page number to retrieve
	 * @param pagesize     The number of links to return per page.
	 *
	 * @return A (possibly empty) collection of the links.
	 * @throws QueryFailedException If the database query has failed.
	 */
	public static List<XLink> getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter(Database db, URI uri,
			Group group, Date creationBefore, Date statusChangedAfter,
			boolean forward, boolean reverse, int page, int pagesize)
					throws QueryFailedException {
		// With neither direction requested, the OR block below would be empty. The method returns
		// an empty list without querying.
		if (!forward && !reverse) {
			return new ArrayList<>();
		}
		long before = System.currentTimeMillis();
		StringBuilder clause = new StringBuilder(
				"SELECT DISTINCT XL.XLinkID AS XLinkID FROM XLINK AS XL");
		Query q = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
			clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
			clause.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
			clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
			clause.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
			clause.append("    INNER JOIN URI U2 ON L2.URIID = U2.URIID");
			clause.append("    INNER JOIN HOST H2 ON U2.HostID = H2.HostID");

			clause.append("  WHERE GF.GroupID = " + group.getId());
			clause.append("  AND XL.ContentRole LIKE 'XRef%'");
			clause.append("  AND L.URIID = " + uri.getId());

			// Both branches sit inside one parenthesised OR. The early return guarantees at least
			// one branch, so the brackets never enclose nothing.
			clause.append("  AND (");
			if (forward) {
				// Forward: the given URI is on the non-target end of the link and the other end is
				// the target. Reverse: the given URI is the target and the other end is a manual
				// source that is not archived.
				clause.append("  (LFX.Role != 'xref-link'");
				clause.append("  AND LFX2.Role = 'xref-link')");
			}
			if (reverse) {
				if (forward) {
					clause.append(" OR");
				}
				clause.append("  (LFX.Role = 'xref-link'");
				clause.append("  AND LFX2.Role = 'xref-source-manual-link'");
				clause.append("  AND (U2.Path NOT LIKE '" + GlobalSettings.getSitePrefix() + "/archive/%'");
				clause.append("    OR H2.ExternalFlag = '1'))");
			}
			clause.append(")");

			// add creation seeding parameters
			if (creationBefore != null) {
				clause.append(" AND XL.CreationDate <= :creationBefore");
				params.put("creationBefore", new Timestamp(creationBefore.getTime()));
			}

			// add change seeding parameters
			if (statusChangedAfter != null) {
				// A link whose status never changed passes the status-changed bound.
				clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfter)");
				params.put("statusChangedAfter", new Timestamp(statusChangedAfter.getTime()));
			}

			// Obsolete links are hidden only when no date bounds are given. With either date set,
			// old links are still returned so changes within the period stay visible.
			if (creationBefore == null && statusChangedAfter == null) {
				clause.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
			}
			clause.append(" ORDER BY XLinkID DESC");

			// Paging applies only for a positive page. Page 0 or below returns every row, newest
			// id first.
			if (page > 0) setPaging(clause, page, pagesize);
			q = db.getPersistenceManager().newQuery(Query.SQL, clause.toString());
			q.setClass(XLink.class);
			return new ArrayList<>((Collection<XLink>) q.executeWithMap(params));
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) q.closeAll(); q = null;
			profiling("getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter", clause.toString(), before);
		}
	}

	/**
	 * Retrieve the destination URIs that used by a particular source, with the metadata
	 *
	 * @param db       Database in which to perform the query.
	 * @param loc      The locator of the source for which to retrieve the cross-references.
	 * @param group    The group in which the links ought to be to be returned.
	 * @param xrefdate The date after which the links ought o have been created or changed.
	 * @param forward  Flag (true) to include the forward cross-links
	 * @param reverse  Flag (true) to include the reverse cross-links
	 * @param embedtrans Flag (true) to include embed and transclusions
	 * @param page     The page number to retrieve
	 * @param pagesize The number of links to return per page.
	 *
	 * @return A (possibly empty) collection of URIs.
	 * @throws QueryFailedException If the database query has failed.
	 */
	public static List<URI> getURIsByLocatorGroupXRefsCreatedStatusChangedAfter(Database db, Locator loc,
			Group group, Date xrefdate, boolean forward, boolean reverse, boolean embedtrans,
			int page, int pagesize) throws QueryFailedException {
		// This returns early without querying for the same reason as the method above: the OR
		// block needs at least one direction.
		if (!forward && !reverse) {
			return new ArrayList<URI>();
		}

		long before = System.currentTimeMillis();
		// Only the other end's URI is selected, so several links to the same document collapse
		// into one URI.
		StringBuilder clause = new StringBuilder("SELECT DISTINCT(L2.URIID) AS URIID FROM XLINK AS XL");
		Query q = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
			clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
			clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
			clause.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
			clause.append("  WHERE GF.GroupID = " + group.getId());
			clause.append("  AND XL.ContentRole LIKE 'XRef%'");
			clause.append("  AND LFX.LocatorID = " + loc.getId());
			// Without this, a locator would pair with its own association row, and the given
			// document could list itself.
			clause.append("  AND LFX.LocatorForXLinkID != LFX2.LocatorForXLinkID");
			clause.append("  AND (");
			if (forward) {
				clause.append("  (LFX2.Role = 'xref-link'");
				// The embed/transclude restriction narrows only the forward branch. Reverse
				// matches are unaffected.
				if (embedtrans) {
					clause.append("  AND (LFX.Label = 'embed' or LFX.Label = 'transclude')");
				}
				clause.append("  AND LFX.Role = 'xref-source-manual-link')");
			}
			if (reverse) {
				if (forward) {
					clause.append(" OR");
				}
				clause.append("  (LFX.Role = 'xref-link'");
				clause.append("  AND LFX2.Role = 'xref-source-manual-link')");
			}
			clause.append(")");

			// Include creation dataset
			if (xrefdate != null) {
				// The same named parameter is used twice. A link counts if it was either created
				// or had its status changed after the date.
				clause.append(" AND (XL.CreationDate > :xrefDate OR XL.StatusChangedDate > :xrefDate)");
				params.put("xrefDate", new Timestamp(xrefdate.getTime()));
			}

			// Paging is applied on every call here, whatever the page value.
			setPaging(clause, page, pagesize);
			q = db.getPersistenceManager().newQuery(Query.SQL, clause.toString());
			q.setClass(URI.class);
			return new ArrayList<URI>((Collection<URI>) q.executeWithMap(params));
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) q.closeAll(); q = null;
			profiling("getXLinksByLocatorGroupXRefsCreationBeforeStatusChangedAfter", clause.toString(), before);
		}
	}

	/**
	 * Retrieve all the URLs of the forward xlinks
	 *
	 * @param db        Database in which to perform the query.
	 * @param uriid     The no of URI of a doc for which to retrieve the cross-references.
	 * @param xrefdate  The start date after which to list the documents
	 * @param forwardtype The label of the forward xlink
	 *
	 * @return A (possibly empty) collection of the links.
	 * @throws QueryFailedException If the database query has failed.
	 */
	public static List<URI> getURIsByURIForwardXRefsCreatedStatusChangedAfter(Database db, Long uriid, Date xrefdate, String forwardtype) throws QueryFailedException {
		long before = System.currentTimeMillis();
		StringBuilder clause = new StringBuilder(
				"SELECT DISTINCT(L2.URIID) AS URIID FROM LOCATOR L");
		Query q = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.LocatorID = L.LocatorID");
			clause.append("    INNER JOIN XLINK XL ON XL.XLinkID = LFX.XLinkID");
			clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
			clause.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
			clause.append("  WHERE XL.ContentRole LIKE 'XRef%'");

			// target is a)the forward xlink
			clause.append("  AND L.URIID = " + uriid);
			// This excludes pairing a locator row with itself, as in the locator-based query.
			clause.append("  AND LFX.LocatorForXLinkID != LFX2.LocatorForXLinkID");
			clause.append("  AND LFX2.Role = 'xref-link'");
			clause.append("  AND LFX.Role = 'xref-source-manual-link'");
			// Without a forward type, every label of a manual source link is accepted.
			if (forwardtype != null) {
				clause.append("  AND LFX.Label = :forwardType");
				params.put("forwardType", forwardtype);
			}
			if (xrefdate != null) {
				clause.append(" AND (XL.CreationDate > :xrefDate OR XL.StatusChangedDate > :xrefDate)");
				params.put("xrefDate", new Timestamp(xrefdate.getTime()));
			}

			q = db.getPersistenceManager().newQuery(Query.SQL, clause.toString());
			q.setClass(URI.class);
			return new ArrayList<URI>((Collection<URI>) q.executeWithMap(params));
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) q.closeAll(); q = null;
			profiling("getURIsByURIForwardXRefsCreatedStatusChangedAfter", clause.toString(), before);
		}
	}

	/**
	 * Retrieve the URIs that transclude the given locator, or the default fragment of its URI,
	 * across all groups.
	 *
	 * @param db       Database in which to perform the query.
	 * @param loc      The locator of the target for which to retrieve the transclusions.
	 *
	 * @return A (possibly empty) collection of the URIs.
	 * @throws QueryFailedException If the database query has failed.
	 */
	public static List<URI> getURIsByLocatorTranscludedAllGroups(Database db, Locator loc) throws QueryFailedException {
		long before = System.currentTimeMillis();
		StringBuilder clause = new StringBuilder(
				"SELECT DISTINCT(L2.URIID) AS URIID FROM LOCATOR L");
		Query q = null;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			// L3 is the 'default' fragment locator of the same URI. The OR join makes links to
			// either the given locator or the whole document count as transclusions.
			clause.append("    INNER JOIN LOCATOR L3 ON L3.URIID = L.URIID");
			clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON (LFX.LocatorID = L.LocatorID OR LFX.LocatorID = L3.LocatorID)");
			clause.append("    INNER JOIN XLINK XL ON LFX.XLinkID = XL.XLinkID");
			clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
			clause.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");

			clause.append("  WHERE XL.ContentRole LIKE 'XRef%'");
			clause.append("  AND L.LocatorID = " + loc.getId());
			clause.append("  AND L3.Fragment = 'default'");
			clause.append("  AND LFX.Role = 'xref-link'");
			// The far end must be the source side, and it must be labelled transclude.
			clause.append("  AND LFX2.Role != 'xref-link'");
			clause.append("  AND LFX2.Label = 'transclude'");
			clause.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
			q = db.getPersistenceManager().newQuery(Query.SQL, clause.toString());
			q.setClass(URI.class);
			return new ArrayList<URI>((Collection<URI>) q.executeWithMap(params));
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) q.closeAll(); q = null;
			profiling("getURIsByLocatorTranscludedAllGroups", clause.toString(), before);
		}
	}

	/**
	 * Retrieve the latest workflow XLinks of the threads in the given group.
	 *
	 * @param db      Database in which to perform the query.
	 * @param groupid The Id of the group for which to retrieve the workflows.
	 *
	 * @return A (possibly empty) collection of the XLink.
	 * @throws QueryFailedException If the database query has failed.
	 */
	public static List<XLink> getWorkflowsByGroupId(Database db, Long groupid) throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			String clause = "SELECT DISTINCT Latest.XLinkID"
					+ " FROM XLINK Latest "
					+ " INNER JOIN XLINK Root ON Root.ThreadEndXLinkID = Latest.XLinkID "
					+ " INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Latest.XLinkID"
					+ " WHERE Latest.ContentRole = 'Workflow'"
					+ " AND GF.GroupID = " + groupid;

			q = db.getPersistenceManager().newQuery(Query.SQL, clause);
			q.setClass(XLink.class);
			return new ArrayList<XLink>((Collection<XLink>) q.execute());
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) q.closeAll(); q = null;
			profiling("getWorkflowsByGroupId", before);
		}
	}

	/**
	 * Retrieve the most recent {@code com.obvavik.db.model.XLink} for the given locator
	 * whose content role matches one of the given roles or starts with one of the given prefixes.
	 *
	 * @param db   Database in which to perform the query.
	 * @param crolesEquals The Content Role to be matched
	 * @param crolesStartsWith   To start with another role label
	 * @param locId The id of a given locator.
	 *
	 * @return the {@code com.obvavik.db.model.XLink}
	 * @throws QueryFailedException If the database query has failed.
	 */
	public static @Nullable XLink getXLinkByContentRoleLocatorLastChange(Database db,
			String[] crolesEquals, String[] crolesStartsWith, Long locId) throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q1 = null;
		Query q2 = null;
		try {
			// The clause always starts with the locator test, so it is never empty. Each role
			// group below is therefore always joined with " && ".
			StringBuilder clause = new StringBuilder("this.locator.id == ").append(locId);

			// Add the list of content roles
			if (crolesEquals != null && crolesEquals.length > 0) {
				StringBuilder sclause = new StringBuilder();
				for (int i = 0; i < crolesEquals.length; i++) {
					if (i != 0) {
						sclause.append(" || ");
					}
					// Role strings are inserted as literals. The equality group and the startsWith
					// group are combined with AND, so a link must satisfy both when both are
					// given.
					sclause.append("this.xlink.contentRole == '").append(crolesEquals[i]).append("'");
				}
				if (sclause.length() > 0) {
					if (clause.length() > 0) {
						clause.append(" && ");
					}
					clause.append('(').append(sclause.toString()).append(')');
				}
			}
			// Add the list of content roles starting with
			if (crolesStartsWith != null && crolesStartsWith.length > 0) {
				StringBuilder sclause = new StringBuilder();
				for (int i = 0; i < crolesStartsWith.length; i++) {
					if (i != 0) {
						sclause.append(" || ");
					}
					sclause.append("this.xlink.contentRole.startsWith(\"").append(crolesStartsWith[i]).append("\")");
				}
				if (sclause.length() > 0) {
					if (clause.length() > 0) {
						clause.append(" && ");
					}
					clause.append('(').append(sclause.toString()).append(')');
				}
			}

			// The last event that references a given locator Id.
			q1 = db.getPersistenceManager().newQuery(LocatorForXLink.class, clause.toString());
			q1.declareImports("import java.lang.Long");
			q1.declareParameters("java.lang.Long locid");
			// The subquery yields the highest XLink id among the matching associations. The outer
			// query loads that XLink.
			q1.setResult("MAX(this.xlink.id)");

			// Now load the latest XLink
			q2 = db.getPersistenceManager().newQuery(XLink.class, "this.id == maxid");
			q2.declareVariables("java.lang.Long maxid");

			// Now the subquery
			q2.addSubquery(q1, "java.lang.Long maxid", null);
			// A unique result returns the single XLink, or null when no association matches.
			q2.setUnique(true);

			return (XLink) q2.execute();
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q1 != null) q1.closeAll(); q1 = null;
			if (q2 != null) q2.closeAll(); q2 = null;
			profiling("getXLinkByContentRoleLocatorLastChange", before);
		}
	}

	/**
	 * Retrieve the last (most recent) reply (XLink) in the thread started by the given XLink
	 * that has the content role uri-properties and, when an upper limit is given, an id
	 * lower than that limit.
	 * <p/>
	 * The given XLink itself is not accepted as a reply.
	 *
	 * @param db   Database in which to perform the query.
	 * @param xl       The XLink being tested.
	 * @param beforeId   The upper limit (exclusive) for the reply's id; when null, old replies are excluded instead.
	 *
	 * @return XLink satisfying the criteria, or the given XLink if none found.
	 * @throws QueryFailedException If the database query has failed.
	 */
	public static @Nullable XLink getXLinkByLastReplyBefore(Database db, XLink xl, @Nullable Long beforeId)
			throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			// Return the most recent reply that is not the XLink itself
			String sql = "SELECT MAX(X.XLinkID) AS XLinkID FROM XLINK X ";
			sql += "INNER JOIN XLINK_FOR_XLINK XX ON X.XLinkID = XX.ReplyID ";
			// A thread's root can be listed as its own reply, so it is excluded explicitly.
			sql += "WHERE XX.ReplyToID = " + xl.getId() + " AND ";
			sql += "XX.ReplyID != " + xl.getId() + " AND ";
			sql += "X.ContentRole = 'uri-properties' AND ";
			// With an upper bound, obsolete replies are allowed. Without one, they are filtered
			// out instead.
			if (beforeId != null) {
				sql += "X.XLinkID < " + beforeId;
			} else {
				sql += "(X.Status IS NULL OR X.Status != 'Documentation-Old')";
			}

			q = db.getPersistenceManager().newQuery(Query.SQL, sql);
			q.setClass(XLink.class);
			q.setUnique(true);

			// MAX yields at most one row. When no reply qualifies, the given XLink is returned, so
			// a non-null input is returned rather than null.
			XLink reply = (XLink) q.execute();
			if (reply != null) {
				return reply;
			} else {
				return xl;
			}
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) q.closeAll(); q = null;
			profiling("getXLinkByLastReplyBefore", before);
		}
	}

	/**
	 * Retrieve the XLinks that tell when a URI's root file gets a new release.
	 *
	 * These may not be for the current group.
	 *
	 * @see #getXLinksByURIRootWorkflowAllGroups
	 *
	 * @param db   Database in which to perform the query.
	 * @param uri  The URI whose release notes we are to retrieve.
	 * @param page The 1-based page number of results to return.
	 *                 Pages are useful for over-view displays, but not for full
	 *                 explorations.
	 * @param pagesize The maximum number of objects to return in one call. May
	 *                     be zero to indicate all.
	 * @param plusone Whether to return one extra object, to indicate whether more
	 *                    objects remain to be retrieved.
	 *
	 * @return All XLinks that represent a release of the document.
	 * @throws QueryFailedException If the database query has failed.
	 */
	public static List<XLink> getXLinksByURIRootReleaseAllGroups(Database db, URI uri, int page, int pagesize,
			boolean plusone) throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			if (uri == null) {
				return new ArrayList<>();
			}

			// Only the first 'default' locator of the URI is used. A URI without one has no
			// releases and returns an empty list.
			Iterator<Locator> loci = uri.getLocators(Predicates.predicateLocatorFragment(db, "default"));
			if (loci.hasNext() == false) {
				return new ArrayList<>();
			}
			q = db.getPersistenceManager().newQuery(LocatorForXLink.class, "this.locator.id == locid"
					+ " && (this.xlink.contentRole == 'Documentation-Version' || this.xlink.contentRole == 'Documentation-Release' || this.xlink.contentRole == 'archive-Documentation-Release')");
			q.declareImports("import java.lang.Long");
			q.declareParameters("java.lang.Long locid");
			// DISTINCT removes duplicates when one link holds several associations to the locator.
			// Ordering by descending id puts the newest release first.
			q.setResult("DISTINCT this.xlink");
			q.setOrdering("this.xlink.id descending");

			// A page size of zero or below returns all releases and ignores the page and plusone
			// settings.
			if (pagesize > 0) {
				setPaging(q, page, pagesize, plusone);
			}
			return new ArrayList<>((Collection<XLink>) q.execute(loci.next().getId()));
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) q.closeAll(); q = null;
			profiling("getXLinksByURIRootReleaseAllGroups", before);
		}
	}

	/**
	 * Retrieve the XLinks that tell the most recent status of a document.
	 *
	 * These may not be for the current group.
	 *
	 * @see #getXLinksByURIRootReleaseAllGroups
	 *
	 * @param db   Database in which to perform the query.
	 * @param uri  The URI whose workflows we are to retrieve.
	 *
	 * @return All XLinks that represent workflows for the document.
	 * @throws QueryFailedException If the database query has failed.
	 */
	public static List<XLink> getXLinksByURIRootWorkflowAllGroups(Database db, URI uri) throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			if (uri == null) {
				return new ArrayList<>();
			}

			StringBuilder qs = new StringBuilder();
			qs.append("SELECT X.XLinkID AS XLinkID FROM XLINK X ");

			qs.append(" INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
			qs.append(" INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");

			qs.append(" WHERE L.Fragment = 'default'");
			qs.append("   AND (X.ContentRole = 'Workflow' OR X.ContentRole = 'archive-Workflow' OR");
			qs.append("        X.ContentRole = 'Documentation-Release' OR X.ContentRole = 'archive-Documentation-Release')");
			qs.append("   AND L.URIID = ").append(uri.getId());

			// Ascending id gives oldest first, so the last element is the most recent status.
			qs.append(" ORDER BY XLinkID ASC");

			q = db.getPersistenceManager().newQuery(Query.SQL, qs.toString());
			q.setClass(XLink.class);

			return new ArrayList<>((Collection<XLink>) q.execute());
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) q.closeAll(); q = null;
			profiling("getXLinksByURIRootWorkflowAllGroups", before);
		}
	}
}
