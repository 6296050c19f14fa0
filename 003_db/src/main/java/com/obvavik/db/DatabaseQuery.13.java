package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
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

/**
 * Builds and runs the SQL queries for discussions and comments from filter parameters.
 */
public final class DatabaseQuery {

  public static long profiling = 0;


  /**
   * Returns the discussions in the given user group(s) that match the filter parameters.
   *
   * In order to be able to page through the results, the comments of a discussion are grouped
   * using the ThreadEndXLinkID field of the root comment.
   *
   * @param page            0 based
   * @return a list of discussions
   * @throws QueryFailedException     if something went wrong running the query
   */
  public static List<Discussion> getDiscussionsByFilterParams(final Database db,       // database, required
                                                              final int page,          final int pagesize, // paging, required
                                                              final Collection<Group> groups,   // list of groups, required
                                                              final Collection<String> paths,   // filter by paths
                                                              final String contenttitle,// filter by content title
                                                              final String datatype,    // filter by comment type (trailing * for prefix)
                                                              final Collection<String> type, // filter by comment types
                                                              final Member author,      // filter by author
                                                              final Member assignedto,  // filter by assigned to
                                                              final Date createdafter,  // filter by date
                                                              final Date createdbefore,// filter by date
                                                              final Collection<String> labels,  // filter by labels
                                                              final boolean general     // true to include the general folder
                                                            ) throws QueryFailedException {
    // No groups means nothing can match; an empty list is returned without touching the database.
    if (groups == null || groups.isEmpty()) return new ArrayList<>();

    final long before = System.currentTimeMillis();
    Query q = null;
    try {
      final Map<String, Object> params = new HashMap<>();
      final String dbtype = getDatabaseType();

      // On MySQL the Accepted index is ignored for the comment table; other databases get no hint.
      final String comment_hint = "mysql".equalsIgnoreCase(dbtype)? " IGNORE INDEX (Accepted_idx)": "";

      final String join = " INNER JOIN";

      // The URI tables are joined only when a path filter or the general-folder exclusion needs
      // U.Path; otherwise the query skips the three joins.
      final String includeURITable = ((paths != null && !paths.isEmpty()) || !general)?
              join + " LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XFX.ReplyToID" +
                     join + " LOCATOR L ON L.LocatorID = LFX.LocatorID" +
                     join + " URI U ON U.URIID = L.URIID" : "";

      // used to group comments into threads
      final StringBuilder qs = new StringBuilder(
              "SELECT DISTINCT Root.XLinkID AS ThreadID, Root.ThreadEndXLinkID " +
                " FROM XLINK Root" +
                "    INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyToID = Root.XLinkID" +
                "    INNER JOIN XLINK Comment" + comment_hint + " ON Comment.XLinkID = XFX.ReplyID" +
                "    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID" + includeURITable);

      // Only roots with a thread end id are grouped, since that id is the sort key for paging
      // threads.
      qs.append(" WHERE Root.ThreadEndXLinkID IS NOT NULL").append(" AND (");
      final StringBuilder gs = new StringBuilder();
      for (final Iterator<Group> grps = groups.iterator(); grps.hasNext(); ) {
        final Group group = grps.next();
        // Group ids are numbers from the model and are appended directly; the list is never empty
        // because of the early return.
        gs.append("GF.GroupID = ").append(group.getId());
        if (grps.hasNext()) gs.append(" OR ");
      }
      qs.append(gs.toString()).append(")");

      qs.append("  AND (Comment.ContentRole = 'Comment' OR Comment.ContentRole = 'File Attachment')");
      qs.append("  AND Comment.Accepted='1'");

      // filter by type(s), an empty type matches comments without a type
      if (type != null && !type.isEmpty()) {
        qs.append(" AND (");
        for (final Iterator<String> types = type.iterator(); types.hasNext(); ) {
          final String t = types.next();
          if (t.isEmpty()) {
            qs.append("Comment.Type IS NULL");
          } else {
            final String unique = unique("type", t);
            qs.append("Comment.Type = :").append(unique);
            params.put(unique, t);
          }
          if (types.hasNext()) qs.append(" OR ");
        }
        qs.append(")");
      }

      // filter by content title
      if (contenttitle != null) {
        // A literal "*" is written "**": the doubled star becomes "*" plus a newline so the value
        // no longer ends with "*" and is matched exactly; the newline is stripped again before
        // binding. For example "a**" binds "a*" with "=", while "a*" binds "a" with LIKE 'a%'.
        String ctitle = contenttitle.replace("**", "*\n"); // escape exception

        // The parameter name is taken before the trailing star is cut, so it reflects the raw
        // filter value.
        final String unique = unique("title", ctitle);
        if (ctitle.endsWith("*")) {
          ctitle = ctitle.substring(0, ctitle.length() - 1);
          qs.append(" AND Comment.ContentTitle LIKE CONCAT(:").append(unique).append(",'%')"); // use LEADING
        } else {
          qs.append(" AND Comment.ContentTitle = :").append(unique);
        }

        // Strips only the marker added above; any other newline already in the title was turned
        // into nothing as well.
        ctitle = ctitle.replace("\n", "");
        params.put(unique, ctitle);
      }

      if (datatype != null) {
        // Same doubled-star rule as the title filter: "**" matches a literal star, a single
        // trailing "*" means prefix match.
        String thetype = datatype.replace("**", "*\n"); // escape exception
        final String unique = unique("type", thetype);

        if (thetype.endsWith("*")) {
          thetype = thetype.substring(0, thetype.length() - 1);
          qs.append(" AND Comment.Type LIKE CONCAT(:").append(unique).append(",'%')"); // use LEADING
        } else {
          qs.append(" AND Comment.Type = :").append(unique);
        }
        thetype = thetype.replace("\n", "");
        params.put(unique, thetype);
      }

      if (author != null) {
        qs.append(" AND Comment.MemberID = ").append(author.getId());
      }

      // filter by assigned to user
      if (assignedto != null) {
        qs.append(" AND Comment.AssignedToID = ").append(assignedto.getId());
      }

      // filter by creation date
      if (createdafter != null) {
        final String unique = unique("createdafter", createdafter.toString());
        qs.append(" AND Comment.CreationDate > :").append(unique);
        params.put(unique, new Timestamp(createdafter.getTime()));
      }
      if (createdbefore != null) {
        final String unique = unique("createdbefore", createdbefore.toString());
        qs.append(" AND Comment.CreationDate < :").append(unique);
        params.put(unique, new Timestamp(createdbefore.getTime()));
      }

      if (labels != null && !labels.isEmpty()) {
        qs.append(" AND (");
        for (final Iterator<String> names = labels.iterator(); names.hasNext(); ) {
          final String label = names.next();
          final String unique = unique("label", label);
          qs.append("Comment.Properties LIKE :").append(unique);
          if (names.hasNext()) qs.append(" AND ");
          // Each label must appear as "label=<name>|" in the properties; labels are ANDed, so a
          // comment must carry every one. The name is escaped so LIKE wildcards in it match
          // literally.
          params.put(unique, "%label=" + escapeForLike(label) + "|%");
        }
        qs.append(")");
      }

      // (optional) filter against location
      if ((paths != null && !paths.isEmpty()) || !general) {
        // Keeps only locators with no role, so each comment is matched against one plain location.
        qs.append(" AND LFX.Role IS NULL");

        // filter out the general folder if not requested
        if (!general) {
          // The servlet prefix comes from global settings and is placed into the SQL text as it
          // is.
          qs.append(" AND U.Path NOT LIKE '")
            .append(GlobalSettings.get("servletPrefix"))
            .append("/com.obvavik.general/%'");
        }

        if (paths != null && !paths.isEmpty()) {
          qs.append(" AND (");

          for (Iterator<String> names = paths.iterator(); names.hasNext(); ) {
            String path = names.next();
            // Paths are lower-cased here and the column is lower-cased in SQL, so path matching
            // ignores case on every database type.
            path = Rules.uriEncodedPathToDBPath(path).toLowerCase();

            final String unique = unique("path", path);
            if (path.endsWith("*")) {
              qs.append(lowerCaseSQL("U.Path") + " LIKE :").append(unique);
              // Only the part before the trailing "*" is escaped, so "%" or "_" in the path match
              // literally and only the appended "%" acts as a wildcard.
              params.put(unique, escapeForLike(path.substring(0, path.length() - 1)) + "%"); // MUST be escaped
            } else {
              qs.append(lowerCaseSQL("U.Path") + " = :").append(unique);
              params.put(unique, path);
            }
            if (names.hasNext()) qs.append(" OR ");
          }

          qs.append(")");
        }
      }

      // Threads are ordered by their end comment, newest first, so paging walks threads by latest
      // activity.
      qs.append(" ORDER BY Root.ThreadEndXLinkID DESC");

      setPaging(qs, page, pagesize);

      // Named parameters in the SQL text are bound from params by name, so each name built by
      // unique must map to exactly one value.
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      final Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);

      final List<Discussion> discussions = new ArrayList<>();
      final Collection<String> groupnames = Groups.getGroupNames(groups);
      for (final Object[] result : results) {
        // Only the first column, the thread root id, is read; every discussion gets the full list
        // of group names.
        discussions.add(new Discussion(getLong(result[0]), groupnames));
      }

      return discussions;
    } catch (final JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // Closing the query in finally releases its results on both success and failure; the timing
      // is recorded in both cases too.
      if (q != null) q.closeAll();
      q = null;
      profiling("getDiscussionsByFilterParams", before);
    }
  }

  /**
   * Returns all the comments for a given list of group and a given URI
   *
   * @param page          0 based
   * @param pagesize
   * @param groupnames    filter by groups, required
   * @param uriid the URI to which the comments are associated (see URI table)
   * @return a list of comments
   * @throws QueryFailedException if something went wrong running the query
   */
  public static List<XLink> getCommentsByURIGroups(final Database db, // database, required
                                                   final int page, final int pagesize, // paging, required
                                                   final Collection<String> groupnames, // list of groups, required
                                                   final Long uriid // the id of the URI
                                                  ) throws QueryFailedException {

    if (groupnames == null || groupnames.isEmpty()) return new ArrayList<>();

    final long before = System.currentTimeMillis();
    Query q = null;
    try {
      final Map<String, Object> params = new HashMap<>();
      // The database type is not used in this query beyond this call.
      getDatabaseType();

      final String join = " INNER JOIN";

      // do the join
      final StringBuilder qs = new StringBuilder(
          "SELECT DISTINCT Comment.XLinkID as XLinkID " +
                  " FROM XLINK Comment" +
                  "    INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyID = Comment.XLinkID" +
                  "    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID" +
                  "    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(join + " LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XFX.ReplyToID" + join + " LOCATOR L ON L.LocatorID = LFX.LocatorID");

      // A null uriid is appended as the text "null", so the condition never matches and no rows
      // are returned.
      qs.append(" WHERE L.URIID = ").append(uriid);

      qs.append(" AND (");
      final StringBuilder gs = new StringBuilder();
      for (final Iterator<String> gnames = groupnames.iterator(); gnames.hasNext(); ) {
        final String gname = gnames.next();
        final String unique = unique("groupname", gname);
        params.put(unique, gname);
        gs.append("G.GROUPNAME = :").append(unique);
        if (gnames.hasNext()) gs.append(" OR ");
      }
      qs.append(gs.toString()).append(")");

      qs.append("  AND Comment.Accepted='1'");
      qs.append("  AND (Comment.ContentRole = 'Comment' OR Comment.ContentRole = 'File Attachment')");

      qs.append(" ORDER BY Comment.XLinkID DESC");
      setPaging(qs, page, pagesize);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      // Rows are mapped to XLink objects, which relies on the selected column being named XLinkID.
      q.setClass(XLink.class);

      // extract the results
      final List<XLink> comments = new ArrayList<>((Collection<XLink>) q.executeWithMap(params));

      return comments;
    } catch (final JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getCommentsByURIGroups", before);
    }
  }



  /**
   * Returns all the comments in the given user group(s) that match filter parameters.
   * We can filter by comment title and comment type (easy, we just add a clause).
   * Filtering by path joins with the LOCATOR_FOR_XLINK, LOCATOR and URI tables.
   *
   * @param page            0 based
   * @param groupnames      filter by groups, required
   * @param paths           filter by paths
   * @param datatype        filter by comment type (trailing * for prefix)
   * @param type            filter by comment types
   * @param archived        whether to also include archived comments
   * @param labels          filter by label(s)
   * @param first           sets whether to return only the first comment in a thread
   * @param general         whether to include comments made in the general section
   * @return a list of comments
   * @throws QueryFailedException     if something went wrong running the query
   */
  public static List<XLink> getCommentsByFilterParams(final Database db,    // database, required
                                                      final int page,       final int pagesize, // paging, required
                                                      final Collection<String> groupnames, // list of groups, required
                                                      final Collection<String> paths,   // filter by paths
                                                      final String contenttitle,// filter by content title
                                                      final String datatype,    // filter by comment type (trailing * for prefix)
                                                      final Collection<String> type, // filter by comment types
                                                      final Member author,      // filter by author
                                                      final Date createdafter,  // filter by date
                                                      final Date createdbefore,// filter by date
                                                      final boolean archived,   // set to true if also return archived comments
                                                      final boolean moderated,  // set to true when fetching moderated comments
                                                      final String labels,      // filter by comma delimited list of labels
                                                      final boolean first,       // set to true if we are fetching 1st comment per thread only
                                                      final Collection<String> statuses, // filter by statuses
                                                      final boolean general     // whether to include comments made in the general section
                                                    ) throws QueryFailedException {

    if (groupnames == null || groupnames.isEmpty()) return new ArrayList<>();

    final long before = System.currentTimeMillis();
    final List<XLink> comments;

    Query q = null;
    try {
      final Map<String, Object> params = new HashMap<>();
      final String dbtype = getDatabaseType();

      // On MySQL STRAIGHT_JOIN makes the tables join in the written order, starting from the group
      // table.
      final String join = "mysql".equalsIgnoreCase(dbtype)? " STRAIGHT_JOIN": " INNER JOIN";

      // With first set, the locator is joined to the comment itself rather than to the comment it
      // replies to, so only comments attached directly to a document are kept.
      final String includeURITable = ((paths != null && !paths.isEmpty()) || !general)?
            join + " LOCATOR_FOR_XLINK LFX ON LFX.XLinkID ="+(first?" Comment.XLinkID":" XFX.ReplyToID") +
                   join + " LOCATOR L ON L.LocatorID = LFX.LocatorID" +
                   join + " URI U ON U.URIID = L.URIID" : "";

      // do the join
      final StringBuilder qs = new StringBuilder(
          "SELECT DISTINCT Comment.XLinkID as XLinkID " +
                  " FROM DGROUP G" +
                  join+" DGROUP_FOR_XLINK GF ON G.GroupID = GF.GroupID" +
                  join+" XLINK Comment on GF.XLinkID = Comment.XLinkID" +
                                      ((!first && !includeURITable.isEmpty())?
                                       " INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyID = Comment.XLinkID": "")
      );
      qs.append(includeURITable);

      // list of groups
      qs.append(" WHERE (");
      final StringBuilder gs = new StringBuilder();
      for (final Iterator<String> gnames = groupnames.iterator(); gnames.hasNext();) {
        final String gname = gnames.next();
        final String unique = unique("groupname", gname);
        params.put(unique, gname);
        gs.append("G.GROUPNAME = :").append(unique);
        if (gnames.hasNext()) gs.append(" OR ");
      }
      qs.append(gs.toString()).append(")");

      // archived comments are included only when requested
      qs.append("  AND (Comment.ContentRole = 'Comment' OR Comment.ContentRole = 'File Attachment'");
      // Archived comments are stored with an "archive-" prefix on their role and are only added on
      // request.
      if (archived) qs.append(" OR Comment.ContentRole = 'archive-Comment' OR Comment.ContentRole = 'archive-File Attachment'");
      qs.append(')');

      // first comments only: keep thread roots
      if (first && includeURITable.isEmpty()) qs.append(" AND Comment.ThreadEndXLinkID is not NULL");
      // Moderated fetches include comments not yet accepted.
      if (!moderated) qs.append(" AND Comment.Accepted='1'");

      // filter by type(s), an empty type matches comments without a type
      if (type != null && !type.isEmpty()) {
        qs.append(" AND (");
        for (final Iterator<String> types = type.iterator(); types.hasNext();) {
          final String t = types.next();
          if (t.isEmpty()) {
            qs.append("Comment.Type IS NULL");
          } else {
            final String unique = unique("type", t);
            qs.append("Comment.Type = :").append(unique);
            params.put(unique, t);
          }
          if (types.hasNext()) qs.append(" OR ");
        }
        qs.append(")");
      }

      // filter by status(es)
      if (statuses != null && !statuses.isEmpty()) {
        qs.append(" AND (");
        for (final Iterator<String> values = statuses.iterator(); values.hasNext();) {
          final String status = values.next();
          final String unique = unique("status", status);
          qs.append("Comment.Status = :").append(unique);
          if (values.hasNext()) qs.append(" OR ");
          params.put(unique, status);
        }
        qs.append(")");
      }

      // filter by content title
      if (contenttitle != null) {
        // "**" stands for a literal star. Doubling it turns it into "*" plus a newline so a
        // trailing literal star is not read as a prefix wildcard; the newline is removed before
        // the value is bound.
        String ctitle = contenttitle.replace("**", "*\n"); // escape exception

        final String unique = unique("title", ctitle);
        if (ctitle.endsWith("*")) {
          ctitle = ctitle.substring(0, ctitle.length() - 1);
          qs.append(" AND Comment.ContentTitle LIKE CONCAT(:").append(unique).append(",'%')"); // use LEADING
        } else {
          qs.append(" AND Comment.ContentTitle = :").append(unique);
        }

        ctitle = ctitle.replace("\n", "");
        params.put(unique, ctitle);
      }

      if (datatype != null) {
        // Same doubled-star rule as the title filter: "**" matches a literal star, a single
        // trailing "*" means prefix match.
        String thetype = datatype.replace("**", "*\n"); // escape exception
        final String unique = unique("type", thetype);

        if (thetype.endsWith("*")) {
          thetype = thetype.substring(0, thetype.length() - 1);
          qs.append(" AND Comment.Type LIKE CONCAT(:").append(unique).append(",'%')");
        } else {
          qs.append(" AND Comment.Type = :").append(unique);
        }
        thetype = thetype.replace("\n", "");
        params.put(unique, thetype);
      }

      if (author != null) {
        qs.append(" AND Comment.MemberID = ").append(author.getId());
      }

      // filter by creation date
      if (createdafter != null) {
        final String unique = unique("createdafter", createdafter.toString());
        qs.append(" AND Comment.CreationDate > :").append(unique);
        params.put(unique, new Timestamp(createdafter.getTime()));
      }
      if (createdbefore != null) {
        final String unique = unique("createdbefore",createdbefore.toString());
        qs.append(" AND Comment.CreationDate < :").append(unique);
        params.put(unique, new Timestamp(createdbefore.getTime()));
      }

      // filter by label(s)
      if (labels != null && !labels.isEmpty()) {
        boolean start = true;
        qs.append(" AND (");
        // An input of only commas yields no parts, which would leave an empty "AND ()" clause.
        for (final String lab : labels.split(",")) {
          final String label = lab.trim();
          final String unique = unique("label", label);
          if (!start) {
            qs.append(" AND ");
          }
          qs.append("Comment.Properties LIKE :").append(unique);

          // Labels come from a comma separated string and are trimmed; every label must be
          // present, since the clauses are joined with AND.
          params.put(unique, "%label=" + escapeForLike(label) + "|%");
          start = false;
        }
        qs.append(")");
      }

      // filter against location
      if ((paths != null && !paths.isEmpty()) || !general) {
        qs.append(" AND LFX.Role IS NULL");

        // filter out the general folder if not requested
        if (!general) {
          qs.append(" AND U.Path NOT LIKE '")
            .append(GlobalSettings.get("servletPrefix"))
            .append("/com.obvavik.general/%'");
        }

        if (paths != null && !paths.isEmpty()) {
          qs.append(" AND (");

          for (Iterator<String> names = paths.iterator(); names.hasNext(); ) {
            String path = names.next();
            // Paths are lower-cased here and the column is lower-cased in SQL, so path matching
            // ignores case.
            path = Rules.uriEncodedPathToDBPath(path).toLowerCase();
  
            final String unique = unique("path", path);
            if (path.endsWith("*")) {
              qs.append(lowerCaseSQL("U.Path") + " LIKE :").append(unique);
              // Only the part before the trailing "*" is escaped, so "%" or "_" in the path match
              // literally and only the appended "%" acts as a wildcard.
              params.put(unique, escapeForLike(path.substring(0, path.length() - 1)) + "%"); // MUST be escaped
            } else {
              qs.append(lowerCaseSQL("U.Path") + " = :").append(unique);
              params.put(unique, path);
            }
            if (names.hasNext()) qs.append(" OR ");
          }

          qs.append(")");
        }
      }

      // The column alias is used so the order works with the DISTINCT select list.
      qs.append(" ORDER BY XLinkID DESC");
      setPaging(qs, page, pagesize);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);
      comments = new ArrayList<>((Collection<XLink>)q.executeWithMap(params));
    } catch (final JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getCommentsByFilterParams", before);
    }

    return comments;
  }
}
