package com.obvavik.db;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.Role;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The central class for querying the database.
 */
public final class DatabaseQuery {
  
  /**
   * Milliseconds used for queries.
   */
  public static long profiling = 0;

  /**
   * Returns the GroupURIs on the given scheme, host and port whose path pattern covers an ancestor of the path
   * (or the path itself when includeSelf is set), or, when descendants is set, whose path lies below the path.
   * A trailing "/" or "/*" on the path is ignored.
   * @param db          The database to query.
   * @param scheme      Scheme of the look up.
   * @param host        Host name of the look up.
   * @param port        Port of the look up.
   * @param path        Path of the look up.
   * @param descendants true to look for the paths below the path rather than above it.
   * @param includeSelf true to include the path itself.
   * @return The list of matching GroupURIs.
   */
  public static Collection<GroupURI> getGroupURIsBySchemeHostPortSuperSubpathCol(Database db, String scheme, String host, Integer port, String path, boolean descendants, boolean includeSelf) throws QueryFailedException  {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();
      String clause = "SELECT GURI.GroupURIID AS GroupURIID FROM DGROUPURI GURI INNER JOIN HOST H ON GURI.HostID = H.HostID WHERE H.Name = :thehost AND GURI.Port = :theport AND GURI.Scheme = :thescheme AND ";
      params.put("thescheme", scheme);
      params.put("theport", port);
      params.put("thehost", host);
      String subpath = path.replaceFirst("/\\*?$", "").toLowerCase();
      if (!descendants) {
        List<String> conditions = new ArrayList<>();
        // Without includeSelf the walk starts one level up: "/example/folder" starts at
        // "/example", "/example/folder/doc" at "/example/folder".
        String ancestor = includeSelf ? subpath : subpath.replaceFirst("/[^/]+$", "");
        while (ancestor.indexOf('/', 1) != -1) { // until there is one "/" left, e.g. "/example"
          // Parameter names come from the ancestor's length; this gives unique names only because
          // each ancestor is strictly shorter than the one before.
          conditions.add(lowerCaseSQL("GURI.path") + " = :p" + ancestor.length());
          params.put("p" + ancestor.length(), ancestor + "/*"); // :pN :: "/example/folder/*"
          ancestor = ancestor.replaceFirst("/[^/]+$", ""); 
        }
        // No ancestor with two or more segments means no condition can hold, so the query is
        // skipped instead of producing an empty "()" in the SQL.
        if (conditions.isEmpty()) {
          return Collections.emptyList();
        } else clause += "(" + String.join(" OR " , conditions) + ")";
      } else {
        if (includeSelf) {
          clause += lowerCaseSQL("GURI.path") + " like :thepath";
          params.put("thepath", subpath + "/%");
        }
        else {
          clause += "(" + lowerCaseSQL("GURI.path") + " like :thepath AND " + lowerCaseSQL("GURI.path") + " != :thepath2)";
          params.put("thepath", subpath + "/%");
          params.put("thepath2", subpath + "/*");
        }
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause);
      q.setClass(GroupURI.class);     
      return new ArrayList<>((Collection<GroupURI>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // Closing in finally releases query results on both the success and the exception path; the
      // list above was copied before this runs.
      if (q != null) q.closeAll();
      profiling("getGroupURIsBySchemeHostPortSuperSubpathCol", before);
    }
  }
  
  /**
   * Returns GroupURIs under the given scheme, host, port and subpath, plus every GroupURI linked
   * to the group; DISTINCT removes duplicates from the join on DGROUPURI_FOR_DGROUP.
   */
  public static List<GroupURI> getGroupURIsBySchemeHostPortSubpathGroup(Database db, String scheme, String host, Integer port, String subpath, Long groupid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL",
              "SELECT DISTINCT GURI.GroupURIID AS GroupURIID FROM DGROUPURI GURI INNER JOIN DGROUPURI_FOR_DGROUP GURIFG ON GURI.GroupURIID = GURIFG.GroupURIID INNER JOIN HOST H ON GURI.HostID = H.HostID " +
              "WHERE (H.Name = :thehost AND GURI.Port = :theport AND GURI.Scheme = :thescheme AND "+lowerCaseSQL("GURI.path")+" like :thepath)  OR GURIFG.GroupID = :thegroupid");
      // "/docs" becomes "/docs/%" and "/docs/" becomes "/docs/%", so both forms match only entries
      // below the subpath, never the bare "/docs".
      String path = subpath;
      if (!path.endsWith("/")) path += "/%";
      else path = path += "%";
      Map<String, Object> params = new HashMap<>();
      params.put("thescheme", scheme);
      params.put("theport", port);
      params.put("thepath", path.toLowerCase());
      params.put("thehost", host);
      params.put("thegroupid", groupid);    
      q.setClass(GroupURI.class);
      // Rows are copied into a new list so the result stays usable after closeAll in the finally
      // block.
      return new ArrayList<>((Collection<GroupURI>)q.executeWithMap(params)); 
      
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {q.closeAll(); q = null;}
      profiling("getGroupURIsBySchemeHostPortSubpathGroup", before);
    }
  }

  public static @Nullable Host getHostByName(Database db, String name) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Host.class, "name == thename");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      Collection<Host> hosts = (Collection<Host>)q.execute(name);
      // A name that matches nothing returns null; with several matches the first one returned by
      // the query is used.
      if (hosts == null || hosts.isEmpty()) return null;
      return hosts.iterator().next();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getHostByName", before);
    }
  }

  public static @Nullable Host getHostById(Database db, long id) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Host.class, "id == theid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long theid");
      Collection<Host> hosts = (Collection<Host>)q.execute(id);
      if (hosts == null || hosts.isEmpty()) return null;
      return hosts.iterator().next();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getHostById", before);
    }
  }
  
  public static @Nullable HostAlias getHostAliasByName(Database db, String name) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(HostAlias.class, "name == thename");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      // With setUnique the query returns one object or null, and more than one match raises a
      // JDOException, reported as QueryFailedException.
      q.setUnique(true);  
      return (HostAlias)q.execute(name);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getHostAliasByName", before);
    }
  }
  
  public static @Nullable Member getMemberByEmail(Database db, String email) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // The email column is compared after lowerCase() is applied, and the argument is lowercased
      // below, so the lookup ignores case on both sides.
      q = db.getPersistenceManager().newQuery(Member.class, "email"+lowerCase()+" == theemail");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String theemail");
      q.setUnique(true);
      return (Member)q.execute(email.toLowerCase());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberByEmail", before);
    }
  }
  
  public static @Nullable Member getMemberById(Database db, Long id) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class, "id == theid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long theid");
      q.setUnique(true);  
      return (Member)q.execute(id);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberById", before);
    }
  }
 
  public static @Nullable Member getMemberByUsername(Database db, String username) throws QueryFailedException {
    // A null username returns null at once, before any timing or query; an empty string is still
    // queried.
    if (username == null) return null;
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Case-insensitive in the same way as getMemberByEmail: the column goes through lowerCase()
      // and the argument is lowercased.
      q = db.getPersistenceManager().newQuery(Member.class, "username"+lowerCase()+" == theusername");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String theusername");
      q.setUnique(true);
      return (Member)q.execute(username.toLowerCase());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberByUsername", before);
    }
  }
  
  public static @Nullable MemberForGroup getMemberForGroupByGroupIdMemberId(Database db, Long groupid , Long memberid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String clause = "(this.member.id == mid && this.group.id == gid)";
      q = db.getPersistenceManager().newQuery(MemberForGroup.class, clause);
      // Parameter declaration order (gid, mid) sets the positional order of execute(groupid,
      // memberid) below.
      q.declareParameters("Long gid, Long mid");
      q.setUnique(true);
      return (MemberForGroup)q.execute(groupid, memberid);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberForGroupByGroupIdMemberId", before);
    }
  }

  public static Collection<MemberForGroup> getMemberForGroupsByGroupId(Database db, Long groupid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder();
    try {
      clause.append("SELECT DISTINCT MFG.MemberForGroupID AS MemberForGroupID FROM MEMBER_FOR_DGROUP MFG");
      clause.append("  WHERE MFG.GroupID = ").append(groupid);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      q.setClass(MemberForGroup.class);
      return new ArrayList<>((Collection<MemberForGroup>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberForGroupsByGroupId", before);
    }
  }
  
  public static Collection<MemberForGroup> getMemberForGroupsByGroupIdMemberId(Database db, Long groupid, Long memberid, boolean includeSubgroups) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder();
    try {
      clause.append("SELECT DISTINCT MFG.MemberForGroupID AS MemberForGroupID FROM MEMBER_FOR_DGROUP MFG");
      if (includeSubgroups)
        clause.append(" LEFT OUTER JOIN DGROUP_FOR_DGROUP GFG ON MFG.GroupID = GFG.MemberGroupID");
      // With includeSubgroups the left join adds rows whose group is a member group of groupid, so
      // memberships in direct subgroups match too.
      clause.append("  WHERE MFG.MemberID = " + memberid + " AND (MFG.GroupID = " + groupid);
      if (includeSubgroups)
        clause.append(" OR GFG.GroupID = " + groupid);
      clause.append(")");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      q.setClass(MemberForGroup.class);
      return new ArrayList<>((Collection<MemberForGroup>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberForGroupsByGroupIdMemberId", before);
    }
  }
  
  /**
   * Appends the case-insensitive conditions on the member details to the SQL and adds their parameters.
   */
  private static void sqlMemberDetails(String prefix, String username, String firstname, String surname, String email, StringBuilder sql, Map<String, Object> params) {
    // Each non-null filter adds one AND condition; a null argument leaves that column unfiltered.
    // Both column and value are lowercased, so matching ignores case.
    if (username != null) {
      sql.append(" AND "+lowerCaseSQL("M.Username")+" = :theusername");
      params.put("theusername", username.toLowerCase());
    }
    if (firstname != null) {
      sql.append(" AND "+lowerCaseSQL("M.FirstName")+" = :thefirstname");
      params.put("thefirstname", firstname.toLowerCase());
    }
    if (surname != null) {
      sql.append(" AND "+lowerCaseSQL("M.Surname")+" = :thesurname");
      params.put("thesurname", surname.toLowerCase());
    }
    if (email != null) {
      sql.append(" AND "+lowerCaseSQL("M.Email")+" = :theemail");
      params.put("theemail", email.toLowerCase());
    }
    // The prefix is escaped for LIKE before "%" is appended, so "%" or "_" in user input are
    // matched literally, for example "jo_" becomes a search for names starting with "jo_". An
    // empty prefix adds no condition.
    if (!Strings.isEmpty(prefix)) {
      sql.append(" AND ("+lowerCaseSQL("M.Username") + " LIKE :prefix OR " + lowerCaseSQL("M.FirstName")+" LIKE :prefix OR " + lowerCaseSQL("M.Surname")+" LIKE :prefix OR " + lowerCaseSQL("M.Email")+" LIKE :prefix)");
      params.put("prefix", escapeForLike(prefix.toLowerCase()) + "%");
    }
  }
  private static void sqlMemberGroupDetails(List<MemberForGroupStatus> status, Map<String, String> fields, StringBuilder sql, Map<String, Object> params) {
    // Statuses are joined with OR inside a single AND group; an empty list adds no status filter
    // at all.
    if (!status.isEmpty()) {
      sql.append(" AND (");
      for (int i=0; i<status.size(); i++) {
        MemberForGroupStatus s = status.get(i);
        if (i!=0)
          sql.append(" OR ");
        if (s == MemberForGroupStatus.NORMAL) {
          // NORMAL means the 'd' flag is absent; a NULL EditorFlags also counts as normal because
          // NOT LIKE on NULL is not true in SQL.
          sql.append("(MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
        }
        else if (s == MemberForGroupStatus.DISABLED) {
          // DISABLED needs 'd' and none of 'n', 's' or 'm', so an invited, self-invited or
          // moderated row that also carries 'd' falls under those statuses instead.
          sql.append("(MFG.EditorFlags LIKE '%d%' AND MFG.EditorFlags NOT LIKE '%n%' AND MFG.EditorFlags NOT LIKE '%s%' AND MFG.EditorFlags NOT LIKE '%m%')");
        }
        else if (s == MemberForGroupStatus.INVITED) {
          sql.append("MFG.EditorFlags LIKE '%n%'");
        }
        else if (s == MemberForGroupStatus.SELF_INVITED) {
          sql.append("MFG.EditorFlags LIKE '%s%'");
        }
        else if (s == MemberForGroupStatus.MODERATED) {
          sql.append("MFG.EditorFlags LIKE '%m%'");
        }
      }
      sql.append(")");
    }
    if (fields != null && !fields.isEmpty()) {      
      // Only keys "field1" to "field15" are read; any other key in the map is ignored.
      for (int i=1; i<=15; i++) {
        String value = fields.get("field"+i);
        if (value != null) {
          // An empty string means the field must be NULL; a missing key means no filter on that
          // field.
          if (value.isEmpty()) sql.append(" AND D.Field"+i+" IS NULL");
          else {
            sql.append(" AND D.Field"+i+" = :thefield"+i);
            params.put("thefield" + i, value);
          }
        }
      }
    }
  }
  
  /**
   * Returns the list of MemberForGroup for the details provided.
   * If subgroups is set, the members of the subgroups are also retrieved.
   * Results are paginated, ordered by members' surname, first name and member id.
   * A null value indicates that the parameter is not used as a filter.
   * @param groupid    the group id to check for
   * @param prefix     the prefix that the username, first name, surname or email should start with
   * @param username   the username for which to retrieve the MemberForGroup
   * @param firstname  the first name
   * @param surname    the surname for which to retrieve the MemberForGroup
   * @param email      the email for which to retrieve the MemberForGroup
   * @param role       the role to match for the MemberForGroup
   * @param status     the statuses to match for the MemberForGroup
   * @param fields     the detail fields to match
   * @param subgroups  true for queries that should include the subgroups members
   * @param page       the page of results to retrieve
   * @param pagesize   the number of results returned per page
   * @return the corresponding MemberForGroup objects
   */
  public static List<MemberForGroup> getMemberForGroupByGroupIDDetailsSubgroups(Database db, Long groupid,
          String prefix, String username, String firstname, String surname, String email, Role role, List<MemberForGroupStatus> status,
          Map<String, String> fields, boolean subgroups, int page, int pagesize) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder sql = new StringBuilder();
    Map<String, Object> params = new HashMap<String, Object>();
    try {
      sql.append("SELECT * FROM (");
      sqlMemberForGroupByGroupIDDetailsSubgroups(groupid, prefix, username, firstname, surname, email, role, status, fields, subgroups, sql, params);
      // mid is the last sort key so rows with the same surname and first name still come in a
      // fixed order, which keeps pages from overlapping.
      sql.append(" ORDER BY sname, fname, mid");
      // Paging is added inside the wrapping "SELECT * FROM (...) x", after ORDER BY, so it limits
      // the ordered union.
      setPaging(sql, page, pagesize, true);
      sql.append(") x");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(MemberForGroup.class);
      return new ArrayList<>((Collection<MemberForGroup>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberForGroupByGroupIDDetailsSubgroups", before);
    }
  }
  /** Returns the count of MemberForGroup for the details provided. */
  public static int getMemberForGroupByGroupIDDetailsSubgroupsCount(Database db, Long groupid, 
            String prefix, String username, String firstname, String surname, String email, Role role,
            List<MemberForGroupStatus> status, Map<String, String> fields, boolean subgroups)
            throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder sql = new StringBuilder();
    Map<String, Object> params = new HashMap<String, Object>();
    try {
      // Counts distinct member ids instead of rows, because the UNION can return the same member
      // from the group and from a subgroup under different MemberForGroupIDs.
      sql.append("SELECT COUNT(DISTINCT mid) FROM (");
      sqlMemberForGroupByGroupIDDetailsSubgroups(groupid, prefix, username, firstname, surname, email, role, status, fields, subgroups, sql, params);
      sql.append(") x");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      Collection<Object[]> results = (Collection<Object[]>)q.executeWithMap(params);
      // COUNT returns one row; its value is read as a Long and cut down to an int.
      return ((Long)results.toArray()[0]).intValue();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberForGroupByGroupIDDetailsSubgroupsCount", before);
    }
  }
  public static void sqlMemberForGroupByGroupIDDetailsSubgroups(Long groupid, 
            String prefix, String username, String firstname, String surname, String email, Role role,
            List<MemberForGroupStatus> status, Map<String, String> fields, boolean subgroups, StringBuilder sql, 
            Map<String, Object> params) {
    String mfg_member_join = "SELECT MFG.MemberForGroupID, M.Surname sname, M.FirstName fname, M.MemberID mid FROM MEMBER_FOR_DGROUP MFG INNER JOIN MEMBER M ON MFG.MemberID = M.MemberID";
    String mgd_join = " LEFT OUTER JOIN MEMBER_GROUP_DETAILS D ON D.MemberGroupDetailsID = MFG.MemberGroupDetailsID";
    String gfg_join = " INNER JOIN DGROUP_FOR_DGROUP GFG ON GFG.MemberGroupID = MFG.GroupID";
    sql.append("(");
    sql.append(mfg_member_join);
    // The details table is joined only when field filters are given, because sqlMemberGroupDetails
    // refers to alias D only in that case.
    if (fields != null && !fields.isEmpty()) {
      sql.append(mgd_join);
    }
    sql.append(" WHERE MFG.GroupID = " + groupid);
    sqlMemberDetails(prefix, username, firstname, surname, email, sql, params);
    sqlMemberGroupDetails(status, fields, sql, params);
    if (role != null) {
      // A role filter is exact: each attribute the role lacks is required to be absent too, so an
      // editor row does not match a non-editor role.
      if (role.isEditor()) sql.append(" AND MFG.Editor = '1'");
      else sql.append(" AND MFG.Editor = '0'");
      if (role.isModerator()) sql.append(" AND MFG.ModeratorID IS NOT NULL");
      else sql.append(" AND MFG.ModeratorID IS NULL");
      if (role.hasFlag('g')) sql.append(" AND MFG.EditorFlags LIKE '%g%'");
      else sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%g%')");
      if (role.hasFlag('e')) sql.append(" AND MFG.EditorFlags LIKE '%e%'");
      else sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%e%')");
      if (role.hasFlag('a')) sql.append(" AND MFG.EditorFlags LIKE '%a%'");
      else sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%a%')");
    }
    // Subgroup members are added only when the request can include NORMAL status; the subgroup
    // branch always filters on NORMAL and never applies role or field filters.
    if (subgroups && (status.isEmpty() || status.contains(MemberForGroupStatus.NORMAL))) {
      sql.append(") UNION (");
      sql.append(mfg_member_join);
      sql.append(gfg_join);
      sql.append(" WHERE GFG.GroupID = " + groupid);
      sqlMemberDetails(prefix, username, firstname, surname, email, sql, params);
      // Fields are passed as null here because this branch does not join the details table (alias
      // D).
      sqlMemberGroupDetails(Collections.singletonList(MemberForGroupStatus.NORMAL), null, sql, params);
      sql.append(")");
    } else sql.append(")");    
  }
  
  public static @Nullable MemberForGroup getMemberForGroupById(Database db, Long id) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(MemberForGroup.class, "id == theid");
      q.declareParameters("java.lang.Long theid");
      q.declareImports("import java.lang.Long");
      q.setUnique(true);
      return (MemberForGroup)q.execute(id);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberForGroupById", before);
    }
  }
  
  /**
   * Returns an iterator over the same list that getMembersForGroupByGroupIdAlphaCol returns.
   */
  public static Iterator<MemberForGroup> getMembersForGroupByGroupIdAlpha(Database db, int page, int pagesize, Long groupid) throws QueryFailedException {
    return getMembersForGroupByGroupIdAlphaCol(db, page, pagesize, groupid).iterator();
  }  
  public static List<MemberForGroup> getMembersForGroupByGroupIdAlphaCol(Database db, int page, int pagesize, Long groupid) throws QueryFailedException {
    return getMembersForGroupByGroupIdAlphaCol(db, page, pagesize, groupid, false, null, null);
  }  

}
