package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.model.Discussion;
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

public final class DatabaseQuery {

  /**
   * Profiling
   */
  public static long profiling = 0;

  /**
   * Returns the 'uri-properties' comments made in reply to the XLink of the URI.
   *
   * @param db     The database to use
   * @param uriid  The URI ID
   * @param creation_upload Only return the comments of type 'creation' or 'upload'
   *
   * @return a list of XLINKs
   *
   * @throws QueryFailedException If some error occurred with the persistence layer
   */
  public static List<com.obvavik.db.model.XLink> getXLinksByURIModification(Database db, Long uriid, boolean creation_upload)
      throws QueryFailedException {

    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // A null URI id returns an empty list without touching the database.
      if (uriid == null) return new ArrayList<>();
      getDatabaseType();
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT Comment.XLinkID as XLinkID FROM XLINK Comment ")
          .append("   INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyID = Comment.XLinkID ")
          .append("   INNER JOIN URI U ON U.XLinkID = XFX.ReplyToID");
      // The URI id is a Long, so appending it directly cannot inject text.
      qs.append(" WHERE U.URIID = ").append(uriid);
      qs.append(" AND Comment.ContentRole = 'uri-properties'");

      // Without the flag, all 'uri-properties' replies are returned whatever their type.
      if (creation_upload) qs.append(" AND (Comment.Type = 'creation' OR Comment.Type = 'upload')");
      qs.append(" ORDER BY Comment.XLinkID ASC");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(com.obvavik.db.model.XLink.class);
      // Copied into a new list because the query results are released by closeAll in the finally
      // block.
      return new ArrayList<>((Collection<com.obvavik.db.model.XLink>) q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // Closing in finally releases the query's results even when execution fails; profiling
      // records the elapsed time either way.
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByURIModification", before);
    }
  }

  /**
   * Returns the number of members in the community.
   *
   * @param db The database to use
   *
   * @return the number of members in the community
   *
   * @throws QueryFailedException If some error occurred with the persistence layer
   */
  public static Long getTotalNumberOfMembers(Database db) throws QueryFailedException {

    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(com.obvavik.db.model.Member.class);
      // Returns the count as a single Long instead of loading every member.
      q.setResult("COUNT(this)");
      return (Long) q.execute();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getTotalNumberOfMembers", before);
    }
  }

  /**
   * Returns the number of non-member groups in the community.
   *
   * @param db The database to use
   *
   * @return the number of non-member groups in the community
   *
   * @throws QueryFailedException If some error occurred with the persistence layer
   */
  public static Long getTotalNumberOfNonMemberGroups(Database db) throws QueryFailedException {

    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Excludes member groups by name and any group whose flags contain 'f'; a null flags value
      // counts as not flagged.
      q = db.getPersistenceManager().newQuery(com.obvavik.db.model.Group.class, "this.name != 'member' && !this.name.startsWith(\"member-\")"
          + " && !this.name.startsWith(\"archive-member-\")"
          + " && (this.flags == null || this.flags.indexOf('f') == -1)");
      q.setResult("COUNT(this)");
      return (Long) q.execute();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getTotalNumberOfNonMemberGroups", before);
    }
  }

  /**
   * Returns the number of non-archived projects in the community.
   *
   * @param db The database to use
   *
   * @return the number of non-archived projects in the community
   *
   * @throws QueryFailedException If some error occurred with the persistence layer
   */
  public static Long getTotalNumberOfNonArchivedProjects(Database db) throws QueryFailedException {

    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Counts groups flagged 'f' but not 'd', excluding member groups.
      q = db.getPersistenceManager().newQuery(com.obvavik.db.model.Group.class,
          "flags.indexOf('f') != -1"
              + " && flags.indexOf('d') == -1"
              + " && this.name != 'member'"
              + " && !this.name.startsWith(\"member-\")"
              + " && !this.name.startsWith(\"archive-member-\")");
      q.setResult("COUNT(this)");
      return (Long) q.execute();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getTotalNumberOfNonArchivedProjects", before);
    }
  }

  /**
   * Returns the tasks that have a due date within a given interval
   * and have one of the given statuses.
   *
   * @param db The database to use
   * @param page The page to return
   * @param pagesize the size to use
   * @param dueafter lowerbound
   * @param duebefore upperbound
   * @param statuses The list of statuses, when empty any non-null status matches
   * @param plusone The plusone flag used for paging
   *
   * @return the list of tasks with this due date and status
   *
   * @throws QueryFailedException If some error occurred with the persistence layer
   */
  public static List<com.obvavik.db.model.XLink> getTasksByDuedateStatus(Database db, int page, int pagesize,
      Date dueafter, Date duebefore, Collection<String> statuses, boolean plusone) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();
      StringBuilder qs = new StringBuilder("SELECT DISTINCT Latest.XLinkID as XLinkID, Latest.DueDate FROM XLINK Root ");
      qs.append(" INNER JOIN XLINK Latest ON Root.ThreadEndXLinkID = Latest.XLinkID");

      qs.append(" WHERE Root.ThreadEndXLinkID IS NOT NULL");
      qs.append(" AND (Latest.ContentRole = 'Comment'");
      qs.append(" OR Latest.ContentRole = 'File Attachment'");
      qs.append("    OR Latest.ContentRole = 'Documentation-Release'");
      qs.append(" OR Latest.ContentRole = 'Workflow')");
      qs.append(" AND Latest.Accepted='1' AND Latest.AssignedToID IS NOT NULL");
      // Add statuses
      if (!statuses.isEmpty()) {
        Iterator<String> statusesIt = statuses.iterator();
        qs.append(" AND (");
        while (statusesIt.hasNext()) {
          String status = statusesIt.next();
          // Parameter names come from unique() so that repeated filters such as several statuses
          // each get their own placeholder.
          String __key = unique("status", status);
          qs.append("Latest.Status = :").append(__key);
          if (statusesIt.hasNext())
            qs.append(" OR ");
          params.put(__key, status);
        }
        qs.append(")");
      } else
        qs.append(" AND Latest.STATUS IS NOT NULL");
      // Duedate
      String __key = unique("dueafter", dueafter.toString());
      qs.append(" AND Latest.DueDate >= :").append(__key);
      params.put(__key, new Timestamp(dueafter.getTime()));
      __key = unique("duebefore", duebefore.toString());
      qs.append(" AND Latest.DueDate < :").append(__key);
      params.put(__key, new Timestamp(duebefore.getTime()));
      qs.append(" ORDER BY Latest.DueDate ASC");
      // Paging
      setPaging(qs, page, pagesize, plusone);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(com.obvavik.db.model.XLink.class);
      return new ArrayList<>((Collection<com.obvavik.db.model.XLink>) q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getTasksByDuedateStatus", before);
    }
  }

  /**
   * Returns all the tasks that match the given parameters.
   *
   * @param db The database to use
   * @param page The page to return
   * @param pagesize the size to use
   * @param groups The groups to search in
   * @param paths the paths of the search URIs (including *)
   * @param contenttitle The title of the Discussion Thread (including *)
   * @param type The type
   * @param types The types to include (an empty type matches tasks without type)
   * @param author The creator
   * @param assignedto The assigned user (0 for unassigned tasks)
   * @param createdafter Include only tasks that are created after this date
   * @param createdbefore Include only tasks that are created before this date
   * @param modifiedafter Include only tasks that were modified after this date
   * @param dueafter Include only tasks whose due date is after this date
   * @param duebefore Include only tasks whose due date is before this date
   * @param assignedafter Include only tasks whose assigned date is after this date
   * @param assignedbefore Include only tasks whose assigned date is before this date
   * @param priorities The list of priorities to take into account
   * @param statuses The list of statuses to take into account
   * @param labels The list of labels to search for
   * @param general Indicates where conversations on the general area should be included too
   * @param contentrole The content role to use:
   * <br/>    comment = only support the "Comment" and "File Attachment" roles
   * <br/>    workflow = only support the "Workflow" and "Documentation-Release" role
   * <br/>    any other value = support all of these roles
   * <br/>
   * @param pub_xlink The actual XLink of the publication group
   *
   * @return the list of tasks with these properties
   *
   * @throws QueryFailedException If some error occurred with the persistence layer
   */
  public static List<Discussion> getTasksByFilterParams(Database db, int page, int pagesize, Collection<com.obvavik.db.model.Group> groups,
      Collection<String> paths, String contenttitle, String type, Collection<String> types, com.obvavik.db.model.Member author, Long assignedto,
      Date createdafter, Date createdbefore, Date modifiedafter, Date dueafter, Date duebefore,
      Date assignedafter, Date assignedbefore,
      Collection<String> priorities, Collection<String> statuses,
      Collection<String> labels, boolean general, String contentrole, com.obvavik.db.model.XLink pub_xlink)
      throws QueryFailedException {

    // Without groups the group filter would render as an empty "()", so the query is skipped and
    // an empty list returned.
    if (groups == null || groups.isEmpty())
      return new ArrayList<>();

    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();
      String dbtype = getDatabaseType();

      boolean mysql = "mysql".equalsIgnoreCase(dbtype);
      // On MySQL the Accepted index is ignored for the Latest join; the hint only applies there
      // and is empty elsewhere.
      String latest_hint = mysql ? " IGNORE INDEX (Accepted_idx)" : "";

      // Join the locator and URI tables when needed
      String includeURITable = ""; String join = " INNER JOIN";
      // The URI tables are needed for path filters, for excluding the general area and for the
      // publication join, which refers to U and L; without them those clauses would name unknown
      // tables.
      if ((paths != null && !paths.isEmpty())
          || !general || pub_xlink != null)
        includeURITable = join + " LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = Root.XLinkID"
            + join + " LOCATOR L ON L.LocatorID = LFX.LocatorID"
            + join + " URI U ON U.URIID = L.URIID";

      // Join the publication through the locators of the same URI
      String publicationLocatorJoin = ""
          + " INNER JOIN LOCATOR L2 ON L2.URIID = U.URIID"
          + " INNER JOIN PUBLICATION_FOR_LOCATOR PFL "
          + " ON PFL.LocatorID = L2.LocatorID"
          + "    AND (L2.Fragment = 'default' OR L.Fragment = 'default' OR L2.LocatorID = L.LocatorID)";

      // Main query
      StringBuilder qs = new StringBuilder("SELECT DISTINCT Root.XLinkID AS ThreadID, "
          + "   Latest.XLinkID, Latest.CreationDate FROM XLINK Root "
          + " INNER JOIN XLINK Latest" + latest_hint + " ON Root.ThreadEndXLinkID = Latest.XLinkID "
          + " INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Latest.XLinkID");
      qs.append(includeURITable);
      // Must follow includeURITable, since this join refers to U and L; pub_xlink being set always
      // brings those tables in.
      if (pub_xlink != null) qs.append(publicationLocatorJoin);
      qs.append(" WHERE Root.ThreadEndXLinkID IS NOT NULL AND (");
      StringBuilder gs = new StringBuilder();
      Iterator<com.obvavik.db.model.Group> grps = groups.iterator();
      while (grps.hasNext()) {
        com.obvavik.db.model.Group group = grps.next();
        // Group, author and publication ids are numeric and appended directly; only user-entered
        // strings and dates are bound as parameters.
        gs.append("GF.GroupID = ").append(group.getId());
        if (grps.hasNext()) gs.append(" OR ");
      }
      qs.append(gs.toString());
      qs.append(")");
      // Specify the publication (if any)
      if (pub_xlink != null) qs.append(" AND PFL.XLinkID = " + pub_xlink.getId());
      qs.append("  AND (");
      // For which content role should we return?
      if (!"workflow".equals(contentrole))
        qs.append("Latest.ContentRole = 'Comment' OR Latest.ContentRole = 'File Attachment'");
      if (!"workflow".equals(contentrole) && !"comment".equals(contentrole))
        qs.append(" OR ");
      if (!"comment".equals(contentrole))
        qs.append("Latest.ContentRole = 'Documentation-Release' OR Latest.ContentRole = 'Workflow'");
      qs.append(")");
      qs.append(" AND Latest.Accepted='1'");
      // Add types
      if (types != null && !types.isEmpty()) {
        Iterator<String> typesIt = types.iterator();
        qs.append(" AND (");
        while (typesIt.hasNext()) {
          String t = typesIt.next();
          // An empty string in types selects tasks with no type, so it adds "IS NULL" and binds no
          // parameter.
          if (t.isEmpty())
            qs.append("Latest.Type IS NULL");
          else {
            String __key = unique("type", t);
            qs.append("Latest.Type = :").append(__key);
            params.put(__key.toString(), t);
          }
          if (typesIt.hasNext()) qs.append(" OR ");
        }
        qs.append(")");
      }
      // Add statuses
      if (statuses != null && !statuses.isEmpty()) {
        Iterator<String> statusesIt = statuses.iterator();
        qs.append(" AND (");
        while (statusesIt.hasNext()) {
          String status = statusesIt.next();
          String __key = unique("status", status);
          qs.append("Latest.Status = :").append(__key);
          if (statusesIt.hasNext())
            qs.append(" OR ");
          params.put(__key, status);
        }
        qs.append(")");
      } else
        qs.append(" AND Latest.STATUS IS NOT NULL");
      if (contenttitle != null) {
        // A doubled "**" stands for a literal '*': it becomes "*\n" so the trailing-wildcard test
        // below sees no final '*' (e.g. "a**" stays an exact match on "a*"); the "\n" marker is
        // stripped only after the test.
        String ctitle = contenttitle.replace("**", "*\n");
        // The key is derived from the marked title before the trailing '*' is cut, so the same
        // input always yields the same parameter name.
        String __key = unique("title", ctitle);
        if (ctitle.endsWith("*")) {
          ctitle = ctitle.substring(0, ctitle.length() - 1);
          qs.append(" AND Latest.ContentTitle LIKE CONCAT(:").append(__key).append(",'%')");
        } else
          qs.append(" AND Latest.ContentTitle = :").append(__key);
        // Removes the escape markers only after the LIKE or equality choice has been made, leaving
        // the bound value free of "\n".
        ctitle = ctitle.replace("\n", "");
        params.put(__key, ctitle);
      }
      if (type != null) {
        // Same "**" escape rule as for the content title: only a single unescaped trailing '*'
        // turns the filter into a prefix match.
        String thetype = type.replace("**", "*\n");
        String __key = unique("type", thetype);
        if (thetype.endsWith("*")) {
          thetype = thetype.substring(0, thetype.length() - 1);
          qs.append(" AND Latest.Type LIKE CONCAT(:").append(__key).append(",'%')");
        } else
          qs.append(" AND Latest.Type = :").append(__key);
        thetype = thetype.replace("\n", "");
        params.put(__key, thetype);
      }
      if (author != null)
        qs.append(" AND Latest.MemberID = ").append(author.getId());
      // An assignee id of 0 means unassigned tasks rather than a member with id 0.
      if (assignedto != null && assignedto.equals(0L))
        qs.append(" AND Latest.AssignedToID IS NULL");
      else if (assignedto != null)
        qs.append(" AND Latest.AssignedToID = ").append(assignedto);

      // Creation date
      if (createdafter != null) {
        String __key = unique("createdafter", createdafter.toString());
        qs.append(" AND Latest.CreationDate > :").append(__key);
        params.put(__key, new Timestamp(createdafter.getTime()));
      }
      if (createdbefore != null) {
        String __key = unique("createdbefore", createdbefore.toString());
        qs.append(" AND Latest.CreationDate < :").append(__key);
        params.put(__key, new Timestamp(createdbefore.getTime()));
      }
      // Modified date
      if (modifiedafter != null) {
        String __key = unique("modifiedafter", modifiedafter.toString());
        // The same parameter is bound twice, so threads never modified still match when their
        // creation date is after the bound.
        qs.append(" AND (Latest.ModifiedDate > :").append(__key)
            .append(" OR (Latest.ModifiedDate IS NULL AND Latest.CreationDate > :").append(__key).append("))");
        params.put(__key, new Timestamp(modifiedafter.getTime()));
      }

      // Duedate
      if (dueafter != null) {
        String __key = unique("dueafter", dueafter.toString());
        qs.append(" AND Latest.DueDate > :").append(__key);
        params.put(__key, new Timestamp(dueafter.getTime()));
      }
      if (duebefore != null) {
        String __key = unique("duebefore", duebefore.toString());
        qs.append(" AND Latest.DueDate < :").append(__key);
        params.put(__key, new Timestamp(duebefore.getTime()));
      }
      // AssignedDate
      if (assignedafter != null) {
        String __key = unique("assignedafter", assignedafter.toString());
        qs.append(" AND Latest.AssignedDate > :").append(__key);
        params.put(__key, new Timestamp(assignedafter.getTime()));
      }
      if (assignedbefore != null) {
        String __key = unique("assignedbefore", assignedbefore.toString());
        qs.append(" AND Latest.AssignedDate < :").append(__key);
        params.put(__key, new Timestamp(assignedbefore.getTime()));
      }

      // Priorities
      if (priorities != null && !priorities.isEmpty()) {
        Iterator<String> prioritiesIt = priorities.iterator();
        qs.append(" AND (");
        while (prioritiesIt.hasNext()) {
          String priority = prioritiesIt.next();
          String __key = unique("priority", priority);
          qs.append("Latest.Priority = :").append(__key);
          if (prioritiesIt.hasNext())
            qs.append(" OR ");
          params.put(__key, priority);
        }
        qs.append(")");
      }
      // Labels
      if (labels != null && !labels.isEmpty()) {
        Iterator<String> labelsIt = labels.iterator();
        qs.append(" AND (");
        while (labelsIt.hasNext()) {
          String label = labelsIt.next();
          String __key = unique("label", label);
          qs.append("Latest.Properties LIKE :").append(__key);
          if (labelsIt.hasNext())
            qs.append(" AND ");
          // Labels are matched inside the pipe-delimited Properties text as "label=<value>|"; the
          // value is escaped so '%' or '_' in a label match literally. Unlike the other lists,
          // labels are joined with AND, so every label must be present.
          params.put(__key, "%label=" + escapeForLike(label) + "|%");
        }
        qs.append(")");
      }
      // the paths
      if ((paths != null && !paths.isEmpty()) || !general) {
        // This URI ROLE should be null, otherwise, it is not a message on that URI!
        qs.append(" AND LFX.Role IS NULL");
        if (!general)
          // Do not include the general area
          qs.append(" AND U.Path NOT LIKE '" + GlobalSettings.get("servletPrefix") + "/com.obvavik.general/%'");
        // Specify the directories to include otherwise
        if (paths != null && !paths.isEmpty()) {
          qs.append(" AND (");
          Iterator<String> pathsIt = paths.iterator();
          while (pathsIt.hasNext()) {
            String path = Rules.uriEncodedPathToDBPath(pathsIt.next()).toLowerCase();
            String __key = unique("path", path);
            if (path.endsWith("*")) {
              qs.append(lowerCaseSQL("U.Path") + " LIKE :").append(__key);
              params.put(__key, escapeForLike(path.substring(0, path.length() - 1)) + "%");
            } else {
              qs.append(lowerCaseSQL("U.Path") + " = :").append(__key);
              params.put(__key, path);
            }
            if (pathsIt.hasNext()) qs.append(" OR ");
          }
          qs.append(")");
        }
      }
      qs.append(" ORDER BY Latest.XLinkID DESC");
      // Paging
      setPaging(qs, page, pagesize);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      // Fetches all the Discussions
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
      List<Discussion> discussions = new ArrayList<>();
      // Get all the groups names for the groups in this query
      Collection<String> groupnames = Groups.getGroupNames(groups);
      // 0: ThreadID, 1: LatestMessage, 2: CreationDate
      for (Object[] result : results)
        discussions.add(new Discussion(getLong(result[0]), null, getLong(result[1]), getDate(result[2]),
            groupnames));
      return discussions;

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getTasksByFilterParams", before);
    }
  }

}
