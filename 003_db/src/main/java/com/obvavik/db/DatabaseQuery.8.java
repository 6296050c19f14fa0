package com.obvavik.db;

import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Provides low-level queries to the database for getting the required content.
 *
 */
public final class DatabaseQuery {

	/**
	 * Shared static counter written by profiling(). It is not synchronised, so concurrent calls
	 * can interleave their updates.
	 */
	public static long profiling;

	public static @Nullable XLink getXLinkById(Database db, Long id) throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			q = db.getPersistenceManager().newQuery(XLink.class, "id == theid");
			q.declareParameters("java.lang.Long theid");
			q.declareImports("import java.lang.Long");
			// With setUnique, execute returns a single object, or null when no row matches. More
			// than one match raises a JDOException, which is reported as QueryFailedException.
			q.setUnique(true);
			@SuppressWarnings("unchecked")
			XLink xlink = (XLink)q.execute(id);
			return xlink;

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			profiling("getXLinkById", before);
		}
	}

	public static List<XLink> getXLinkMemberDataByTypeList(Database db, Long memberid, String type)
	          throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			String where = "member.id == memberid && contentRole == 'member-data' && type == thetype";
			q = db.getPersistenceManager().newQuery(XLink.class, where);
			q.declareParameters("java.lang.Long memberid, java.lang.String thetype");
			q.declareImports("import java.lang.Long; import java.lang.String");
			q.setOrdering("this.id descending");

			// Newest first, because ids are ordered descending. The copy into a list lets the
			// results outlive closeAll in finally.
			return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid, type));

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());

		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			profiling("getXLinkMemberDataByTypeList", before);
		}
	}

	public static List<XLink> getXLinkMemberDataList(Database db, Long memberid)
	          throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			String where = "member.id == memberid && contentRole == 'member-data'";
			q = db.getPersistenceManager().newQuery(XLink.class, where);
			q.declareParameters("java.lang.Long memberid");
			return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid));

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());

		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			profiling("getXLinkMemberDataList", before);
		}
	}

	public static Long getXLinkMemberDataCount(Database db, Long memberid)
	          throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			String where = "member.id == memberid && contentRole == 'member-data'";
			q = db.getPersistenceManager().newQuery(XLink.class, where);
			q.setResult("COUNT(this)");
			q.declareParameters("java.lang.Long memberid");
			q.declareImports("import java.lang.Long");

			// COUNT gives a single Long, returning 0 rather than null when nothing matches.
			return (Long)q.execute(memberid);

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());

		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			profiling("getXLinkMemberDataCount", before);
		}
	}

	public static Collection<XLink> getXLinksByMember(Database db, Long memberid)
	          throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			q = db.getPersistenceManager().newQuery(XLink.class, "this.member.id == memberid");
			q.declareParameters("java.lang.Long memberid");
			return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid));

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			profiling("getXLinksByMember", before);
		}
	}

	public static List<XLink> getCommentDraftsByMember(Database db, int page, int pagesize, Long memberid, boolean oneMore)
	                  throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			q = db.getPersistenceManager().newQuery(XLink.class, "this.member.id == memberid && this.authorOnly"
                    + " && (this.contentRole == 'Comment' || this.contentRole == 'File Attachment'"
                    + "|| this.contentRole == 'Workflow')");
			q.declareParameters("java.lang.Long memberid");
			q.setOrdering("this.id descending");

			// When oneMore is set, paging is asked to fetch one extra row, which lets the caller
			// tell whether a further page exists.
			setPaging(q, page, pagesize, oneMore);

			return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid));

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			profiling("getCommentDraftsByMember", before);
		}
	}

	public static List<XLink> getCommentDraftsByMemberReplyTo(Database db, Long memberid, Long replytoid)
                  throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		getDatabaseType();
    	try {
	    	// Only XLinkID is selected. setClass below maps each row to an XLink through that id
	    	// column.
	    	StringBuilder clause = new StringBuilder("SELECT X.XLinkID as XLinkID FROM XLINK_FOR_XLINK XX");
	    	clause.append(" INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");
	    	// The ids are concatenated directly into the SQL, so a null replytoid or memberid
	    	// becomes the literal "null" in the query text.
	    	clause.append(" WHERE X.ContentRole NOT LIKE 'archive-%' AND XX.ReplyToID = ").append(replytoid);
	    	// This leaves out the item itself when it appears as a reply to itself.
	    	clause.append(" AND XX.ReplyID != ").append(replytoid);
	    	clause.append(" AND X.MemberID = ").append(memberid);
	    	clause.append(" AND X.AuthorOnly='1'");

	    	q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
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
			profiling("getCommentDraftsByMemberReplyTo", before);
		}
	}

	public static Collection<XLink> getXLinksByModifiedBy(Database db, Long memberid)
	          throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			q = db.getPersistenceManager().newQuery(XLink.class, "this.modifiedBy.id == memberid");
			q.declareParameters("java.lang.Long memberid");
			return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid));

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			profiling("getXLinksByModifiedBy", before);
		}
	}

	public static Collection<XLink> getXLinksByStatusChangedBy(Database db, Long memberid)
	          throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			q = db.getPersistenceManager().newQuery(XLink.class, "this.statusChangedBy.id == memberid");
			q.declareParameters("java.lang.Long memberid");
			return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid));

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			profiling("getXLinksByStatusChangedBy", before);
		}
	}

	public static Collection<XLink> getXLinksByAttachedTo(Database db, Long xlinkid)
	          throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			q = db.getPersistenceManager().newQuery(XLinkForAttachedXLink.class, "this.attachedXLink.id == xlid");
			q.declareParameters("java.lang.Long xlid");
			// Projects the attaching XLink, so the caller gets XLinks rather than the link rows.
			q.setResult("this.xlink");
			return new ArrayList<XLink>((Collection<XLink>)q.execute(xlinkid));

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			profiling("getXLinksByAttachedTo", before);
		}
	}

	public static Collection<XLinkForAttachedXLink> getXLinksForAttachedByAttachedTo(Database db, Long xlinkid)
	          throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			q = db.getPersistenceManager().newQuery(XLinkForAttachedXLink.class, "this.attachedXLink.id == xlid");
			q.declareParameters("java.lang.Long xlid");
			return new ArrayList<XLinkForAttachedXLink>((Collection<XLinkForAttachedXLink>)q.execute(xlinkid));

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			profiling("getXLinksForAttachedByAttachedTo", before);
		}
	}

	public static Collection<XLinkForAttachedXLink> getXLinksForAttachedByAttachedToTitleCreated(Database db, Long xlinkid, String title, Date created)
	          throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			q = db.getPersistenceManager().newQuery(XLinkForAttachedXLink.class,
					"this.attachedXLink.id == xlid && this.xlink.contentTitle.equals(title) && this.xlink.date == created");
			q.declareParameters("java.lang.Long xlid, java.lang.String title, java.util.Date created");
			return new ArrayList<XLinkForAttachedXLink>((Collection<XLinkForAttachedXLink>)q.execute(xlinkid, title, created));

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			profiling("getXLinksForAttachedByAttachedToTitleCreated", before);
		}
	}

	public static Collection<XLink> getXLinksByAssignedTo(Database db, Long memberid)
	                  throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			q = db.getPersistenceManager().newQuery(XLink.class, "this.assignedTo.id == memberid");
			q.declareParameters("java.lang.Long memberid");
			return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid));

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			profiling("getXLinksByAssignedTo", before);
		}
	}

	public static Collection<String> getUniqueReleaseTitlesByGroup(Database db, Group group)
                  throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			String sql = "SELECT DISTINCT X.ContentTitle"
				+" FROM XLINK X"
				+ "   INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID"
				+ "  WHERE GF.GroupID = :groupid AND "
				+ "(X.ContentRole = 'Documentation-Version' OR X.ContentRole = 'Documentation-Release')"
				+ "  ORDER BY X.ContentTitle";
			q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
			// The id is bound as a named parameter, so a null group throws before the query runs.
			return new ArrayList<String>((Collection<String>)q.executeWithMap(Collections.singletonMap("groupid", group.getId())));

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			profiling("getUniqueReleaseTitlesByGroup", before);
		}
	}

	public static Collection<XLink> getReleaseXLinksByDateAllGroups(Database db, URI uri, Date date)
                  throws QueryFailedException {
		// Results are limited to the "default" fragment locator of the URI. A null URI, or one
		// without that fragment, returns an empty list.
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			if (uri == null) return new ArrayList<XLink>();
			// Get DEFAULT Fragment
			Iterator<Locator> loci = uri.getLocators(Predicates.predicateLocatorFragment(db, "default"));
			if (!loci.hasNext()) return new ArrayList<XLink>();

			q = db.getPersistenceManager().newQuery(LocatorForXLink.class,
					"this.locator.id == locid && this.xlink.contentRole == 'Documentation-Version' && this.xlink.date == date");
			q.declareImports("import java.lang.Long; import java.util.Date");
			q.declareParameters("java.lang.Long locid, java.util.Date date");
			// DISTINCT removes duplicates where one XLink is linked to the locator more than once.
			q.setResult("DISTINCT this.xlink");
			q.setOrdering("this.xlink.id ascending");

			// Only the first matching default locator is used.
			return new ArrayList<XLink>((Collection<XLink>)q.execute(loci.next().getId(), date));

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			profiling("getReleaseXLinksByDateAllGroups", before);
		}
	}

	/**
	 * Returns the drafts for one locator in one group that come after the newest accepted
	 * non-draft Documentation edit. When memberid is null the member filter is left off; otherwise
	 * memberEquals picks whether only that member's drafts or only other members' drafts are
	 * returned.
	 */
	public static Iterator<XLink> getXLinksByDraftGroupLocatorMember(Database db, Long groupid, Long locid, Long memberid, boolean memberEquals)
                  throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		Query q0 = null;
		try {
			// Find the latest accepted non-draft edit, then the drafts made after it
			Map<String, Object> params0 = new HashMap<String, Object>();
			params0.put("groupid", groupid);
			params0.put("locid", locid);
			String clause0 = "this.locator.id == locid && (this.xlink.status == null || this.xlink.status != 'Documentation-Draft')"
				+" && this.xlink.accepted"
				+" && this.xlink.contentRole.startsWith(\"Documentation\")"
				+" && this.xlink.groupsForXLink.contains(gfx) && gfx.group.id == groupid";
			q0 = db.getPersistenceManager().newQuery(LocatorForXLink.class, clause0);
			q0.declareImports("import java.lang.Long; import com.obvavik.db.model.GroupForXLink");
			q0.declareParameters("java.lang.Long locid, java.lang.Long groupid");
			q0.declareVariables("com.obvavik.db.model.GroupForXLink gfx");
			// The result is the highest id, not a row. Ids are compared as a sequence, so this
			// works only while a later edit always has a larger id than an earlier one.
			q0.setResult("MAX(this.xlink.id)");

			Long lastedit = (Long)q0.executeWithMap(params0);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("groupid", groupid);
			params.put("locid", locid);
			// With no accepted edit, MAX gives null, and -1 stands in so that "id > lastid" keeps
			// every draft. The parameter is declared as primitive long, so a null here could not
			// be bound.
			params.put("lastid", lastedit == null ? Long.valueOf(-1L) : lastedit);
			String clause = "this.locator.id == locid && this.xlink.status == 'Documentation-Draft'"
				+" && this.xlink.contentRole.startsWith(\"Documentation\") && (this.xlink.id > lastid)"
				+" && this.xlink.groupsForXLink.contains(gfx2) && gfx2.group.id == groupid";
			String paramString = "java.lang.Long locid, java.lang.Long groupid, long lastid";

			if (memberid != null) {
				// Each appended condition starts with "&&" straight after the closing text, so the
				// parameter name and the declared parameter string below must be kept in step with
				// this clause.
				clause += (memberEquals ? "&& this.xlink.member.id == thememid" : "&& this.xlink.member.id != thememid");
				params.put("thememid", memberid);
				paramString += ", java.lang.Long thememid";
			}

			q = db.getPersistenceManager().newQuery(LocatorForXLink.class, clause);
			q.declareImports("import java.lang.Long; import com.obvavik.db.model.GroupForXLink");
			q.declareParameters(paramString);
			q.declareVariables("com.obvavik.db.model.GroupForXLink gfx2");
			q.setResult("this.xlink");

			return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(params)).iterator();

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			// Both queries are closed here because either one may still be open when the second
			// query fails.
			if (q0 != null) {
				q0.closeAll();
				q0 = null;
			}
			profiling("getXLinksByDraftGroupLocatorMember", before);
		}
	}

	public static List<XLink> getXLinksByDraftEditMember(Database db, int page, int pagesize, Long memberid, boolean oneMore)
	                  throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			q = db.getPersistenceManager().newQuery(XLink.class, "this.member.id == memberid"
				+ " && this.status == 'Documentation-Draft' && this.contentRole.startsWith(\"Documentation\")");
			q.declareParameters("java.lang.Long memberid");
			q.setOrdering("this.id descending");
			setPaging(q, page, pagesize, oneMore);

			return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid));

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			profiling("getXLinksByDraftEditMember", before);
		}
	}

	public static Collection<Discussion> getDiscussionsByGroups(Database db, Collection<String> groupnames, @Nullable Group group, int page, int pagesize, @Nullable Date createdafter, boolean archived)
	                  throws QueryFailedException {
		// Returns an empty list without touching the database when there is neither a group nor
		// any group names.
		if (group == null && (groupnames == null || groupnames.isEmpty())) return Collections.emptyList();

		Map<String, Object> params = new HashMap<String, Object>();
		StringBuilder gs = new StringBuilder();
		// When a group is given, its id goes into the SQL and the DGROUP join is skipped. The
		// returned discussions then carry only that group's name, whatever groupnames held.
		if (group != null) {
			gs.append("GF.GroupID = ").append(group.getId());
			groupnames = Collections.singleton(group.getName());

		} else {
			Iterator<String> gnames = groupnames.iterator();
			while (gnames.hasNext()) {
				String gname = gnames.next();
				// Each name gets its own named parameter, so a list of n names becomes n OR-ed
				// conditions. For example, two names give "G.GROUPNAME = :a OR G.GROUPNAME = :b".
				String unique = DatabaseQuery.unique("groupname", gname);
				params.put(unique, gname);
				gs.append("G.GROUPNAME = :").append(unique);
				if (gnames.hasNext()) gs.append(" OR ");
			}
		}

		getDatabaseType();
		StringBuilder qs = new StringBuilder();
		qs.append("SELECT DISTINCT Root.XLinkID AS ThreadID,"
            + "    Latest.XLinkID, Latest.CreationDate"
            + " FROM XLINK Root"
            + "  INNER JOIN XLINK Latest ON Root.ThreadEndXLinkID = Latest.XLinkID"
            + "  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Latest.XLinkID"+(group != null ? "" : "  INNER JOIN DGROUP G on G.GroupID = GF.GroupID")
            + " WHERE ("+gs.toString()+")"
            + " AND Root.ThreadEndXLinkID IS NOT NULL "
            + "AND (Latest.ContentRole = 'Comment' OR Latest.ContentRole = 'File Attachment'"
			+ (archived ? " OR Latest.ContentRole = 'archive-Comment' OR Latest.ContentRole = 'archive-File Attachment'" : "")
			+ ") AND Latest.Accepted='1'");
		if (createdafter != null) {
			String unique = DatabaseQuery.unique("createdafter", createdafter.toString());
			qs.append(" AND Latest.CreationDate > :").append(unique);
			// The filter value is bound as a Timestamp so that the SQL comparison keeps the time
			// of day and not just the date.
			params.put(unique, new Timestamp(createdafter.getTime()));
		}
		qs.append(" ORDER BY Latest.XLinkID DESC");
		// Paging is written into the SQL text itself, so it has to be appended after ORDER BY.
		setPaging(qs, page, pagesize);

		// Timing starts here, so building the SQL string is not counted in the profile.
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
			Collection<Discussion> discussions = new ArrayList<Discussion>();
			Collection<Object[]> results = (Collection<Object[]>)q.executeWithMap(params);
			for (Object[] result : results) {
				// Each row holds the thread root id, the latest XLink id and its creation date, in
				// that order. getLong and getDate convert the driver's column types.
				Discussion disc = new Discussion(getLong(result[0]), null, getLong(result[1]), getDate(result[2]), groupnames);
				discussions.add(disc);
			}
			return discussions;

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			q = null;
			profiling("getDiscussionsByGroup", before);
		}
	}

	public static long getGroupForURICount(Database db, Long uriid)
                  throws QueryFailedException {
		// This throws NullPointerException if uriid is null, and it does so before the timer and
		// the try block are reached.
		String sql = "SELECT count(*) FROM DGROUP_FOR_URI WHERE URIID = "+uriid.toString();

		long before = System.currentTimeMillis();
		Query q = null;
		try {
			q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
			List<Object> results = (List<Object>)q.execute();
			// COUNT always returns exactly one row, so next() does not run past the end here.
			Object result = results.iterator().next();
			return getLong(result);

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			q = null;
			profiling("getGroupForURICount", before);
		}
	}

	public static Date getCommentLastmodifiedDate(Database db, Long groupid)
	                  throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			getDatabaseType();

			// The shared FROM/WHERE tail keeps both queries below on exactly the same set of rows.
			String sql = " FROM XLINK AS XL INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID WHERE GF.GroupID = "+groupid.toString()+" AND (XL.ContentRole = 'Comment' or XL.ContentRole = 'File Attachment') AND XL.Accepted='1'";
			q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "SELECT MAX(XL.CreationDate)"+sql);
			List<Object> results = (List<Object>)q.execute();
			Object result = results.iterator().next();
			Date created = getDate(result);
			// The first query is closed by hand because q is reassigned next, and the finally
			// block closes only the last one.
			q.closeAll();

			q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "SELECT MAX(XL.ModifiedDate)"+sql);
			results = (List<Object>)q.execute();
			result = results.iterator().next();
			Date modified = getDate(result);

			// Returns the later of the newest creation date and the newest modification date. When
			// both are null, the result is null, meaning the group has no accepted comments.
			if (created != null && (modified == null || created.after(modified))) {
				return created;

			} else {
				return modified;
			}

		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null) {
				q.closeAll();
				q = null;
			}
			q = null;
			profiling("getCommentLastmodifiedDate", before);
		}
	}

}
