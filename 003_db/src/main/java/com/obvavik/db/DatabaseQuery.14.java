package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

public final class DatabaseQuery {

  public static long profiling = 0;

  /**
   * A utility class which is a URIID, FragmentString pair.
   */
  public static class URIFragmentPair {
    private final Long uri;
    private final String fragment;

    public URIFragmentPair(Long u, String f) {
      this.uri = u;
      this.fragment = f;
    }

    public Long getUri() {
      return this.uri;
    }

    public String getFragment() {
      return this.fragment;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof URIFragmentPair) {
        URIFragmentPair other = (URIFragmentPair)obj;
        // Fragments are equal when both are null or both hold equal strings.
        return other.uri.longValue() == this.uri.longValue()
           && ((this.fragment == null && other.fragment == null)
            || (this.fragment != null && this.fragment.equals(other.fragment)));
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
    	// The hash is consistent with equals, which compares uri by value and treats two null
    	// fragments as equal. A null uri throws in both methods.
    	return this.uri.hashCode() * 13 + (this.fragment == null? 0: this.fragment.hashCode() * 7);
    }
  }

  /**
   * Returns the history xlinks for the given uri, or for the uris in a folder or in the group,
   * that are a member or are visible to the given group.
   * If group is null or event types are empty then it returns an empty list.
   *
   * @param group  the user's group object.
   * @param uriid  the uriid to search comments for, or null for all uris in the group folder.
   * @param folder if uriid is null, then all uris from the URI's Path starting with this string
   *               will be matched, if this string is null or empty then the current group's
   *               folder is searched.
   * @param eventTypes the list of event types that should be returned.
   * @param createdafter the earliest date that comments can have. (may be null)
   * @param createdbefore the latest date that comments can have. (may be null)
   * @return the list of matching xlinks, never null.
   */
  @SuppressWarnings("unchecked")
  public static List<XLink> getXLinksByURIHistory(Database db, int page, int pagesize, boolean plusone,
          Member author,
          String label,
          Group group,
          @Nullable final Long uriid,
          final String folder,
          final String documenttype,
          final List<String> eventTypes,
          final Date createdafter,
          final Date createdbefore,
          final XLink pub_xlink) throws QueryFailedException {
    // Returning early here avoids building a query with no event clauses, and it makes a null
    // group a no-result case rather than an error.
    if (group == null || eventTypes == null || eventTypes.isEmpty()) return new ArrayList<>();
    // Start profiling
    final long before = System.currentTimeMillis();
    Query q = null;
    try {
      DatabaseQuery.getDatabaseType();

      // the parameters for the jdo query
      Map<String, Object> params = new HashMap<>();
      params.put("groupid", group.getId());

      // create the where clause
      StringBuilder where_qs = new StringBuilder();
      // This where clause is copied into both union branches, so every condition here applies to
      // both.
      where_qs.append(" WHERE Comment.Accepted = '1'"); // Only return accepted comments
      if (uriid != null) {
        where_qs.append(" AND U.URIID = ").append(uriid);
      } else {
        // support for a publication xlink
        if (pub_xlink != null) {
          where_qs.append(" AND PFL.XLinkID = " + pub_xlink.getId());
        }
        // filter out the group's folder uri
        where_qs.append(" AND U.Path != '" + GlobalSettings.get("servletPrefix") + "/com.obvavik.general/" + group.getId() + "'");
        if (folder != null && !folder.isEmpty()) {
          String s = folder;
          if (!s.endsWith("/")) s += "/";
          // The parameter name comes from unique(), so each bound value gets its own placeholder.
          // The same names are reused when where_qs is copied into both union branches, and the
          // params map binds both copies.
          String unique = unique("folder", s); // unique enough
          // The match is a case-insensitive prefix. The folder is lower-cased and forced to end
          // with "/", so "/a/b" matches "/a/b/x" but not "/a/bc".
          where_qs.append(" AND " + lowerCaseSQL("U.Path") + " LIKE :").append(unique);
          params.put(unique, DatabaseQuery.escapeForLike(Rules.uriEncodedPathToDBPath(s.toLowerCase())) + "%");
        } else {
          where_qs.append(" AND GF.GroupID = :groupid");
        }
        if (documenttype != null) {
          String unique = unique("documenttype", documenttype.toString()); // unique enough
          where_qs.append(" AND U.Behavior = :").append(unique);
          // Behavior values are built as "psml-<type>-". The type "default" maps to "psml--".
          params.put(unique, "psml-" + ("default".equals(documenttype) ? "" : documenttype) + "-");
        }
      }

      // if necessary add the date constraints
      if (createdafter != null) {
        String unique = unique("createdafter", createdafter.toString()); // unique enough
        where_qs.append(" AND Comment.CreationDate > :").append(unique);
        params.put(unique, new Timestamp(createdafter.getTime()));
      }
      if (createdbefore != null) {
        String unique = unique("createdbefore", createdbefore.toString()); // unique enough
        where_qs.append(" AND Comment.CreationDate < :").append(unique);
        params.put(unique, new Timestamp(createdbefore.getTime()));
      }

      // Add the author and label constraints
      if (author != null) {
        String unique = unique("author", String.valueOf(author.getId())); // unique enough
        where_qs.append(" AND Comment.MemberID = :").append(unique);
        params.put(unique, author.getId());
      }
      if (label != null) {
        String unique = unique("label", label);
        where_qs.append(" AND Comment.Properties LIKE :").append(unique);
        // Labels are stored in Properties as "label=<value>|", and the value is escaped so that %
        // or _ inside it match literally.
        params.put(unique, "%label=" + DatabaseQuery.escapeForLike(label) + "|%");
      }

      // set up the commonly used OR clauses
      final List<String> clauses = new ArrayList<>();
      if (eventTypes.contains("upload")) clauses.add("Comment.ContentRole = 'File Upload'");
      if (eventTypes.contains("creation")) clauses.add("Comment.ContentRole = 'File Creation'");
      if (eventTypes.contains("structure")) clauses.add("Comment.ContentRole = 'Documentation-Structure' AND (Comment.ContentTitle = 'Fragment Move' OR Comment.ContentTitle = 'Structure Edit')");
      if (eventTypes.contains("workflow")) {
        clauses.add("Comment.ContentRole = 'Workflow'");
        clauses.add("Comment.ContentRole = 'Documentation-Release' AND Comment.Status IS NOT NULL");
      }
      if (eventTypes.contains("version")) {
        clauses.add("Comment.ContentRole = 'Documentation-Version'");
        clauses.add("Comment.ContentRole = 'Documentation-Release'");
      }
      if (eventTypes.contains("edit")) {
        // A Documentation row with a NULL Status is still an edit. Without the IS NULL test, SQL
        // would exclude it.
        clauses.add("Comment.ContentRole = 'Documentation' AND (Comment.Status IS NULL OR Comment.Status != 'Documentation-Draft')");
        clauses.add("Comment.ContentRole = 'Documentation-Hidden'");
      }
      if (eventTypes.contains("draft")) clauses.add("Comment.Status = 'Documentation-Draft' AND Comment.ContentRole = 'Documentation'");
      if (eventTypes.contains("note")) clauses.add("Comment.ContentRole = 'Documentation-Note'");
      if (eventTypes.contains("xref")) {
        // Two separate clauses are needed because "Label != 'image'" is false for a NULL label in
        // SQL, so xrefs without a label need their own test.
        clauses.add("Comment.ContentRole LIKE 'XRef%' AND LFX.Role LIKE 'xref-source%' AND LFX.Label IS NULL");
        clauses.add("Comment.ContentRole LIKE 'XRef%' AND LFX.Role LIKE 'xref-source%' AND LFX.Label != 'image'");
      }
      if (eventTypes.contains("image")) {
          clauses.add("Comment.ContentRole LIKE 'XRef%' AND LFX.Role LIKE 'xref-source%' AND LFX.Label = 'image'");
      }
      if (eventTypes.contains("comment")) {
        // Comments and tasks differ only in whether Status is set. Both require the reply to be
        // shared with this group.
        clauses.add("LFX.Role IS NULL AND Comment.Status IS NULL AND Comment.ContentRole = 'Comment' AND GF.GroupID = :groupid");
        clauses.add("LFX.Role IS NULL AND Comment.Status IS NULL AND Comment.ContentRole = 'File Attachment' AND GF.GroupID = :groupid");
      }
      if (eventTypes.contains("task")) {
        clauses.add("LFX.Role IS NULL AND Comment.Status IS NOT NULL AND Comment.ContentRole = 'Comment' AND GF.GroupID = :groupid");
        clauses.add("LFX.Role IS NULL AND Comment.Status IS NOT NULL AND Comment.ContentRole = 'File Attachment' AND GF.GroupID = :groupid");
      }

      // select for the replies
      final String select_reply_sql = "SELECT DISTINCT Comment.XLinkID as XLinkID FROM URI U";

      StringBuilder qs = new StringBuilder();
      qs.append("SELECT * FROM (");

      boolean hasModification = eventTypes.contains("modification");
      boolean hasCreation = eventTypes.contains("creation");
      boolean hasUpload = eventTypes.contains("upload");
      boolean hasRevert = eventTypes.contains("revert");
      boolean hasMove = eventTypes.contains("move");

      // using the fragment 'default' is a special case for publications:
      // we want to return all the comments for the entire publication if
      // the searched fragments is 'default'. We also need to return all
      // the comment to the fragment that the comment is on if the search
      // only includes the fragment the comment is on.
      String publication_uri_join = " INNER JOIN LOCATOR L ON L.URIID = U.URIID" +
                                    " INNER JOIN PUBLICATION_FOR_LOCATOR PFL " +
                                    " ON PFL.LocatorID = L.LocatorID";
      // This join links L2 to the same PFL alias used by the shared where clause's PFL.XLinkID
      // filter. It compares against the outer L, so it must come after the LOCATOR L join in the
      // clause branch.
      String publication_locator_join = " INNER JOIN LOCATOR L2 ON L2.URIID = U.URIID" +
                                        " INNER JOIN PUBLICATION_FOR_LOCATOR PFL " +
                                        " ON PFL.LocatorID = L2.LocatorID" +
                                        "    AND (L2.Fragment = 'default' OR L.Fragment = 'default' OR L2.LocatorID = L.LocatorID)";

      // Add to the query the uri property events (a special case)
      String join = " INNER JOIN";
      // The uri-properties branch hangs replies off the URI's own XLink rather than off a locator
      // link, so it cannot share the locator-based clauses and is built as a separate select that
      // is unioned with them.
      if (hasModification || hasCreation || hasUpload || hasRevert || hasMove) {
        qs.append("(");
        qs.append(select_reply_sql);
        qs.append(join + " XLINK_FOR_XLINK XFX1 ON U.XLinkID = XFX1.ReplyToID");
        qs.append(join + " XLINK Comment ON XFX1.ReplyID = Comment.XLinkID");
        qs.append(" INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID");
        if (pub_xlink != null) {
          // The uri-properties branch joins PFL through the URI's locators, because this select
          // has no LOCATOR L of its own.
          qs.append(publication_uri_join);
        }
        qs.append(where_qs.toString());
        qs.append(" AND Comment.ContentRole = 'uri-properties'");
        qs.append(" AND (");
        // Each Type test appends " OR " only when a later flag is also set, so the group never
        // ends in a dangling OR. With only "upload" and "modification" set, the group becomes
        // "Comment.Type = 'upload' OR Comment.Type IS NULL".
        if (hasCreation) qs.append("Comment.Type = 'creation'").append(hasUpload || hasRevert || hasMove || hasModification? " OR " : "");
        if (hasUpload) qs.append("Comment.Type = 'upload'").append(hasRevert || hasMove || hasModification? " OR " : "");
        if (hasRevert) qs.append("Comment.Type = 'revert'").append(hasMove || hasModification? " OR " : "");
        if (hasMove) qs.append("Comment.Type = 'move'").append(hasModification? " OR " : "");
        // "modification" matches uri-properties replies that have no Type at all, which is why
        // this test is always placed last with no trailing OR.
        if (hasModification) qs.append("Comment.Type IS NULL");
        qs.append("))");
      }

      // Add the union
      if ((hasModification || hasCreation || hasUpload || hasRevert || hasMove) && !clauses.isEmpty())
        qs.append(" UNION ");

      // So now wrap up and return the list
      if (!clauses.isEmpty()) {
        qs.append("(");
        qs.append(select_reply_sql);
        qs.append(" INNER JOIN LOCATOR L ON U.URIID = L.URIID");
        qs.append(" INNER JOIN LOCATOR_FOR_XLINK LFX ON L.LocatorID = LFX.LocatorID");
        qs.append(join + " XLINK_FOR_XLINK XFX1 ON LFX.XLinkID = XFX1.ReplyToID");
        qs.append(join + " XLINK Comment ON XFX1.ReplyID = Comment.XLinkID");
        qs.append(" INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID");
        if (pub_xlink != null) {
          qs.append(publication_locator_join);
        }
        qs.append(where_qs.toString());
        // Comment and attachment rows must be visible to this group; any other content role passes
        // whatever group it was shared in.
        qs.append(" AND (GF.GroupID = :groupid OR Comment.ContentRole != 'Comment' OR Comment.ContentRole != 'File Attachment')");
        qs.append(" AND (");
        for (int i = 0; i < clauses.size(); i++) {
          if (i > 0) qs.append(" OR ");
          qs.append('(').append(clauses.get(i)).append(')');
        } qs.append(')');
        // also can't be for a different document if part of a task/comment
        qs.append(" AND (LFX.Role IS NULL OR LFX.XLinkID = Comment.XLinkID OR (Comment.ContentRole != 'Comment' AND Comment.ContentRole != 'File Attachment'))");
        qs.append(")");
      }

      // Construct the full query
      qs.append(" ORDER BY XLinkID DESC");
      // Paging is applied inside the outer "SELECT * FROM (" wrapper and after the ORDER BY, so
      // the limit acts on the merged, newest-first union rather than on either branch alone.
      DatabaseQuery.setPaging(qs, page, pagesize, plusone);
      qs.append(") x");

      // execute the query
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);
      return new ArrayList<>((Collection<XLink>)q.executeWithMap(params));

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByURIHistory", before);
    }
  }

  /**
   * Returns the list of xrefs made in this group from this uri and fragment.
   * @param db the database.
   * @param uri the uri of the document.
   * @param group the group visiting the document.
   * @param sourcefrag the fragment to look for, may be null or an empty string to get all.
   * @return a never null list of xlinks.
   */
  @SuppressWarnings("unchecked")
  public static List<XLink> getXRefsForwardURIGroupFragment(Database db, URI uri, Group group, @Nullable String sourcefrag) throws QueryFailedException {
    // Start profiling
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // A null uri gives an empty list, but group is used without a null check and must not be
      // null.
      if (uri == null) return Collections.emptyList();

      Map<String, Object> params = new HashMap<>();
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT Distinct(X.XLinkID) AS XLinkID FROM XLINK X ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX  ON X.XLinkID = LFX.XLinkID ");
      qs.append("  INNER JOIN LOCATOR L              ON LFX.LocatorID = L.LocatorID");
      qs.append("  INNER JOIN DGROUP_FOR_XLINK GFX   ON GFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G               ON GFX.GroupID = G.GroupID");

      qs.append(" WHERE X.ContentRole LIKE 'XRef%'"); // only looking for XRef's
      qs.append("  AND G.GroupID = ").append(group.getId()); // that were made in this group
      qs.append("  AND L.URIID  = ").append(uri.getId());     // from this uri
      qs.append("  AND LFX.Role LIKE 'xref-source%'"); // link source role
      qs.append("  AND (X.Status IS NULL OR X.Status != 'Documentation-Old')");
      // A null or empty fragment leaves out the fragment filter, so every fragment of the URI is
      // matched.
      if (sourcefrag != null && !sourcefrag.isEmpty()) {
        // and the correct source fragment if provided
        String unique = unique("fragment",sourcefrag);
        qs.append("  AND L.Fragment = :").append(unique);
        params.put(unique, sourcefrag);
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);
      return new ArrayList<>((Collection<XLink>)q.executeWithMap(params));
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXRefsForwardURIGroupFragmentTypes", before);
    }
  }

  /**
   * Returns the uri and fragment pairs of the sources of the xrefs to this URIID and Fragment, in all groups.
   * @param db the database.
   * @return the list of uri and fragment pairs
   */
  @SuppressWarnings("unchecked")
  public static List<URIFragmentPair> getXLinksByReverseXRefsURITypeAllGroups(Database db, Long uriid, String fragment, boolean includeDefault, @Nullable List<String> types) throws QueryFailedException {
    // Start profiling
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      if (uriid == null) return Collections.emptyList();

      Map<String, Object> params = new HashMap<>();
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT L2.URIID, L2.Fragment FROM XLINK X ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX  ON X.XLinkID = LFX.XLinkID ");
      qs.append("  INNER JOIN LOCATOR L              ON LFX.LocatorID = L.LocatorID");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR L2             ON LFX2.LocatorID = L2.LocatorID");

      qs.append(" WHERE X.ContentRole LIKE 'XRef%'"); // only looking for XRef's
      qs.append("  AND L.URIID  = ").append(uriid);   // pointing to IT
      // L is the xref's target locator, and L2, through LFX2, is every other locator on the same
      // xref. Each source location is returned once per matching row, and duplicates can occur
      // because no DISTINCT is used.
      qs.append("  AND LFX.Role = 'xref-link'"); // link target role
      qs.append("  AND LFX2.Role != 'xref-link'");  // we only need the source urifragments
      qs.append("  AND (X.Status IS NULL OR X.Status != 'Documentation-Old')");
      if (fragment != null) {
        String unique = unique("fragment", fragment); // unique enough
        qs.append(" AND (");
        // With includeDefault set, links that target the whole document through the 'default'
        // fragment also count as pointing at the given fragment.
        if (includeDefault) qs.append(" L.Fragment = 'default' OR");
        qs.append(" L.Fragment = :").append(unique).append(')');
        params.put(unique, fragment); // must match the fragment
      }

      // IF types is set then we filter for it
      if (types != null && !types.isEmpty()) {
        qs.append("  AND (");
        boolean first = true;
        for (String type : types) {
          if (!first) qs.append(" OR ");
          String unique = unique("type", type);
          qs.append("LFX2.Label = :").append(unique);
          params.put(unique, type);
          first = false;
        } qs.append(")");
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      Collection<Object[]> results = (Collection<Object[]>)q.executeWithMap(params);
      List<URIFragmentPair> pairs = new ArrayList<>();
      for (Object[] result : results) {
        // Numeric driver types for the URI column differ, so getLong is used to normalise the
        // value.
        pairs.add(new URIFragmentPair(DatabaseQuery.getLong(result[0]), (String)result[1]));
      }
      return pairs;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByReverseXRefsURITypeAllGroups", before);
    }
  }

  @SuppressWarnings("unchecked")
  public static Integer getXLinksCountByReverseXRefsURIAllGroups(Database db, Long uriid) throws QueryFailedException {
    // Start profiling
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // A null id gives a count of 0 without running the query.
      if (uriid == null) return 0;

      Map<String, Object> params = new HashMap<>();
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT COUNT(DISTINCT X.XLinkID) FROM XLINK X ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX  ON X.XLinkID = LFX.XLinkID ");
      qs.append("  INNER JOIN LOCATOR L              ON LFX.LocatorID = L.LocatorID");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX2 ON X.XLinkID = LFX2.XLinkID");
      qs.append("  INNER JOIN LOCATOR L2             ON LFX2.LocatorID = L2.LocatorID");
      qs.append("  INNER JOIN URI U2                 ON L2.URIID = U2.URIID");
      qs.append("  INNER JOIN HOST H2                ON U2.HostID = H2.HostID");

      qs.append(" WHERE X.ContentRole LIKE 'XRef%'"); // only looking for XRef's
      qs.append("  AND L.URIID  = ").append(uriid);   // pointing to IT
      qs.append("  AND LFX.Role = 'xref-link'"); // link target role
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'"); // the xref is actually used by the source
      // Sources under the site's archive path are excluded unless the source URI is on an external
      // host.
      qs.append("  AND (U2.Path NOT LIKE '" + GlobalSettings.getSitePrefix() + "/archive/%'"); // not archived, unless on an external host
      qs.append("    OR H2.ExternalFlag = '1')");
      qs.append("  AND (X.Status IS NULL OR X.Status != 'Documentation-Old')");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      Collection<Object[]> results = (Collection<Object[]>)q.executeWithMap(params);
      // COUNT always yields exactly one row; that row is read here as a Long.
      return ((Long)results.toArray()[0]).intValue();
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksCountByReverseXRefsURIAllGroups", before);
    }
  }

  /**
   * Returns the list of groups that comment on this uri.
   */
  @SuppressWarnings("unchecked")
  public static List<Group> getGroupsByURIComments(Database db, Long uriid) throws QueryFailedException {
    // Start profiling
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      if (uriid == null) return Collections.emptyList();
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT DISTINCT(G.GroupID) AS GroupID FROM XLINK XL");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      qs.append("    INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN DGROUP G ON G.GroupID = GFX.GroupID");
      qs.append("  WHERE L.URIID = "+uriid);
      qs.append("  AND (XL.ContentRole = 'Comment' or XL.ContentRole = 'File Attachment')");
      // Only accepted comments are counted.
      qs.append("  AND XL.Accepted = '1'");
      qs.append("  AND G.GroupName != 'admin'");
      qs.append("  AND G.GroupName != 'public'");
      // Groups whose Flags contain 'd' are excluded, along with the admin and public groups.
      qs.append("  AND (G.Flags IS NULL OR G.Flags NOT LIKE '%d%')");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(Group.class);
      return new ArrayList<>((Collection<Group>)q.execute());
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupsByURIComments", before);
    }
  }

}
