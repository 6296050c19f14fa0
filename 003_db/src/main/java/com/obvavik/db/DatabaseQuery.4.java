package com.obvavik.db;

import com.obvavik.common.util.Strings;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

public final class DatabaseQuery{

  /** profiling: total time of querying the database */
  public static long profiling = 0;

  @SuppressWarnings("unchecked")
  public static List<MemberForGroup> getMembersForGroupByGroupIdAlphaCol(Database db, int page, int pagesize, Long groupid, boolean deleted, Collection<String> usernames, Collection<Long> memberids)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String clause = "this.group.id == gid";
      // A membership is treated as deleted when its editorFlags contain 'd'. Null flags count as
      // not deleted.
      if(!deleted) clause += " && (this.editorFlags == null || this.editorFlags.indexOf('d') == -1)";
      Map<String,Object> params = new HashMap<>();
      params.put("gid", groupid);
      String paramsDeclaration = "Long gid";
      // A null or empty username collection adds no filter, which means all usernames match, not
      // none.
      if (usernames != null && !usernames.isEmpty()) {
        clause += " && membernames.contains(this.member.username)";
        paramsDeclaration += ", Collection membernames";
        params.put("membernames", usernames);
      }
      if (memberids != null && !memberids.isEmpty()) {
        clause += " && memberids.contains(this.member.id)";
        paramsDeclaration += ", Collection memberids";
        params.put("memberids", memberids);
      }
      q = db.getPersistenceManager().newQuery(MemberForGroup.class, clause);
      q.declareParameters(paramsDeclaration);
      // These imports let the declared parameter types Long and Collection resolve.
      q.declareImports("import java.lang.Long; import java.util.Collection");
      q.setOrdering("this.member.surname ascending, this.member.firstName ascending");
      setPaging(q, page, pagesize);
      return new ArrayList<>((Collection<MemberForGroup>)q.executeWithMap(params));
    } catch(JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // closeAll releases the query results. The results were already copied into a new list, so
      // the returned list stays usable after closing.
      if(q != null) q.closeAll();
      q = null;
      profiling("getMembersForGroupByGroupIdAlpha", before);
    }
  }

  public static @Nullable GroupForGroup getGroupForGroupByMainGroupSubGroup(Database db, Long maingroupid, Long subgroupid)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(GroupForGroup.class, "this.group.id == maingroupid && this.memberGroup.id == subgroupid");
      q.declareParameters("Long maingroupid, Long subgroupid");
      // setUnique makes execute return a single object, or null when nothing matches. More than
      // one match raises a JDOException, which is rethrown as QueryFailedException.
      q.setUnique(true);
      return (GroupForGroup)q.execute(maingroupid, subgroupid);
    } catch(JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if(q != null) q.closeAll();
      q = null;
      profiling("getGroupForGroupByMainGroupSubGroup", before);
    }
  }

  /**
   * Get all relations between the specified group and
   * any other group.
   * <p>For instance, if the parameter groupid is the id of the group "temp"
   * and that this group is a member of "october", "november" and "december", the
   * following 3 group relations will be returned (as an list):
   * <ul>
   * <li>october /  temp</li>
   * <li>november / temp</li>
   * <li>december / temp</li>
   * </ul>
   *
   * @return collection of group relations for the specified subgroup
   *
   */
  public static Collection<GroupForGroup> getGroupForGroupsBySubGroup(Database db, Long subgroupid)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
     q = db.getPersistenceManager().newQuery(GroupForGroup.class, "this.memberGroup.id == subgroupid");
     q.declareParameters("Long subgroupid");
      return new ArrayList<>((Collection<GroupForGroup>)q.execute(subgroupid));
    } catch(JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if(q != null) q.closeAll();
      q = null;
      profiling("getGroupForGroupByMainGroupSubGroup", before);
    }
  }

  @SuppressWarnings("unchecked")
  public static List<MemberForGroup> getMembersForGroupByGroupIdSubgroups(Database db, int pagesize, Long groupid, boolean deleted)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder sql = new StringBuilder();
    Map<String,Object> params = new HashMap<>();
    String mfg_member_join = "SELECT MFG.MemberForGroupID, M.Surname sname, M.FirstName fname, M.MemberID mid FROM MEMBER_FOR_DGROUP MFG INNER JOIN MEMBER M ON MFG.MemberID = M.MemberID";
    String gfg_join = " INNER JOIN DGROUP_FOR_DGROUP GFG ON GFG.MemberGroupID = MFG.GroupID";

    try {
      sql.append("SELECT * FROM (");

      // membership
      sql.append("(");
      sql.append(mfg_member_join);
      sql.append(" WHERE MFG.GroupID = "+groupid);
      if(!deleted) sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      // UNION only drops rows that are identical. Each row carries its MemberForGroupID, so a
      // member who is both a direct member and a subgroup member appears once for each membership.
      sql.append(") UNION (");
      // subgroups
      sql.append(mfg_member_join);
      sql.append(gfg_join);
      sql.append(" WHERE GFG.GroupID = "+groupid);
      // The subgroup branch always leaves out deleted memberships, whatever the deleted argument
      // is. That argument only affects direct memberships.
      sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      sql.append(")");

      // Member id is the final sort key, so members with the same surname and first name still
      // come back in a fixed order across pages.
      sql.append(" ORDER BY sname, fname, mid");

      String dbtype = getDatabaseType();
      // Fetches one row more than the page size taken from getMaxPageSize, so a caller can tell
      // that more rows exist beyond this page.
      int pagesize1 = getMaxPageSize(pagesize)+1;
      // MySQL takes LIMIT. Every other database type gets the standard FETCH FIRST ... ROWS ONLY
      // form.
      if("mysql".equalsIgnoreCase(dbtype)) {
        sql.append(" LIMIT "+pagesize1);
      } else {
        sql.append(" FETCH FIRST "+pagesize1+" ROWS ONLY");
      }
      // The derived table needs an alias, because a subquery used in FROM must be named on
      // databases such as MySQL.
      sql.append(") x");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(MemberForGroup.class);
      return new ArrayList<>((Collection<MemberForGroup>)q.executeWithMap(params));

    } catch(JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if(q != null) q.closeAll();
      q = null;
      profiling("getMembersForGroupByGroupIdSubgroups", before);
    }
  }

  @SuppressWarnings("unchecked")
  public static Collection<MemberForGroup> getMembersForGroupByGroupIdDeletedAlphaCol(Database db, Long groupid)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Returns only memberships flagged as deleted, the opposite of the default filter.
      q = db.getPersistenceManager().newQuery(MemberForGroup.class, "this.group.id == gid && this.editorFlags.indexOf('d') != -1");
      q.declareParameters("java.lang.Long gid");
      q.declareImports("import java.lang.Long");
      q.setOrdering("this.member.surname ascending");
      return new ArrayList<>((Collection<MemberForGroup>)q.execute(groupid));
    } catch(JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if(q != null) q.closeAll();
      q = null;
      profiling("getMembersForGroupByGroupIdDeletedAlpha", before);
    }
  }


  /**
   * Get list of members that start with a particular prefix string and
   * belongs to a particular email domain.
   */
  @SuppressWarnings("unchecked")
  public static List<Member> getMembersByPrefixDomain(Database db, int page, int pagesize, @Nullable String prefix, @Nullable String domain, @Nullable String status, boolean oneMore)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder clause = new StringBuilder();
      if(prefix != null) {
        // The lowerCase() fragment is applied to each field, and the prefix parameter is
        // lowercased before execution, so the match does not depend on case.
        clause.append("(this.email"+lowerCase()+".startsWith(prefix) || this.firstName"+lowerCase()+".startsWith(prefix) || this.surname"+lowerCase()+".startsWith(prefix) || this.username"+lowerCase()+".startsWith(prefix))");
        // " && " is added only when another condition follows, so the clause never ends with a
        // dangling operator.
        if(domain != null || status != null) clause.append(" && ");
      }
      if(domain != null) {
        clause.append("(this.emailDomain"+lowerCase()+" == domain)");
        if(status != null) clause.append(" && ");
      }
      // The status values are exclusive. 'd' (disabled) takes priority over 'p' (set-password),
      // which takes priority over 'u' (unactivated). Activated means none of the three is present,
      // or submitPref is null.
      if("disabled".equals(status)) {
        clause.append("this.submitPref.indexOf('d') != -1");
      } else if("set-password".equals(status)) {
        clause.append("(this.submitPref.indexOf('p') != -1 && this.submitPref.indexOf('d') == -1)");
      } else if("unactivated".equals(status)) {
        clause.append("(this.submitPref.indexOf('u') != -1 && this.submitPref.indexOf('p') == -1 && this.submitPref.indexOf('d') == -1)");
      } else if("activated".equals(status)) {
        clause.append("(this.submitPref == null || (this.submitPref.indexOf('u') == -1 && this.submitPref.indexOf('p') == -1 && this.submitPref.indexOf('d') == -1))");
      } else if(status != null) {
        // An unknown status throws IllegalArgumentException before any query is built. It is not
        // wrapped in QueryFailedException.
        throw new IllegalArgumentException("Status invalid");
      }

      // When prefix, domain and status are all null, the filter is empty and every member matches.
      q = db.getPersistenceManager().newQuery(Member.class, clause.toString());
      q.setOrdering("surname ascending, firstName ascending, email ascending");
      setPaging(q, page, pagesize, oneMore);
      // Both parameters are always declared. Ones the clause does not use receive null.
      q.declareParameters("java.lang.String prefix, java.lang.String domain");
      return new ArrayList<>((Collection<Member>)q.execute(prefix != null ? prefix.toLowerCase() : null,
                                                               domain != null ? domain.toLowerCase() : null));
    } catch(JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if(q != null) q.closeAll();
      q = null;
      profiling("getMembersByPrefixDomain", before);
    }
  }

  @SuppressWarnings("unchecked")
  public static List<Member> getMembersByPrefixDomainProject(Database db, int page, int pagesize, @Nullable String prefix, @Nullable String domain, String projectname, boolean oneMore)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Example: project name "docs" gives the prefix "docs-", which matches groups such as
      // "docs-team".
      String projectprefix = projectname+"-";
      StringBuilder clause = new StringBuilder("SELECT DISTINCT mfg.member FROM com.obvavik.db.model.MemberForGroup mfg");
      clause.append(" WHERE ");
      clause.append("mfg.group.name.startsWith(projectprefix)");
      if(prefix != null || domain != null) clause.append(" && ");
      if(prefix != null) {
        clause.append("(mfg.member.email"+lowerCase()+".startsWith(prefix) || mfg.member.firstName"+lowerCase()+".startsWith(prefix) || mfg.member.surname"+lowerCase()+".startsWith(prefix) || mfg.member.username"+lowerCase()+".startsWith(prefix))");
        if(domain != null) clause.append(" && ");
      }
      if(domain != null) {
        // Unlike the prefix test, the domain field has no lowerCase() fragment applied. Only the
        // parameter is lowercased.
        clause.append("(mfg.member.emailDomain == domain)");
      }

      // This is a single-string JDOQL query. DISTINCT returns each member once even when several
      // of their groups match.
      q = db.getPersistenceManager().newQuery(clause.toString());
      q.setClass(MemberForGroup.class);
      q.setOrdering("mfg.member.surname ascending, mfg.member.firstName ascending, mfg.member.email ascending");
      setPaging(q, page, pagesize, oneMore);
      q.declareParameters("java.lang.String prefix, java.lang.String domain, java.lang.String projectprefix");
      return new ArrayList<>((Collection<Member>)q.execute(prefix != null ? prefix.toLowerCase() : null,
                                                               domain != null ? domain.toLowerCase() : null,
                                                                                  projectprefix));
    } catch(JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if(q != null) q.closeAll();
      q = null;
      profiling("getMembersByPrefixDomainProject", before);
    }
  }

  /**
   * Get list of members that are member of a particular group.
   */
  @SuppressWarnings("unchecked")
  public static Collection<Member> getMembersByGroupId(Database db, Long groupid)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder sql = new StringBuilder();
    String mfg_member_join = "SELECT M.MemberID memberid FROM MEMBER_FOR_DGROUP MFG INNER JOIN MEMBER M ON MFG.MemberID = M.MemberID";
    String gfg_join = " INNER JOIN DGROUP_FOR_DGROUP GFG ON GFG.MemberGroupID = MFG.GroupID";

    try {
      sql.append("SELECT * FROM (");

      // membership
      sql.append("(");
      sql.append(mfg_member_join);
      sql.append(" WHERE MFG.GroupID = "+groupid);
      sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      sql.append(") UNION (");
      // subgroups
      sql.append(mfg_member_join);
      sql.append(gfg_join);
      sql.append(" WHERE GFG.GroupID = "+groupid);
      sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      sql.append(")");

      sql.append(") x");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(Member.class);
      // The SQL selects only member ids, mapped through setClass to Member objects.
      return new ArrayList<>((Collection<Member>)q.execute());
    } catch(JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if(q != null) q.closeAll();
      q = null;
      profiling("getMembersByGroupId", before);
    }
  }

  /**
   * Get list of members that are member of a particular group.
   * This methods does not include subgroups.
   */
  @SuppressWarnings("unchecked")
  public static Collection<Member> getMembersByGroupIdNoSubgroups(Database db, Long groupid)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder clause = new StringBuilder("SELECT DISTINCT mfg.member FROM com.obvavik.db.model.MemberForGroup mfg");
      clause.append(" WHERE ");
      clause.append("mfg.group.id == "+groupid+" && ");
      clause.append("(mfg.editorFlags == null || mfg.editorFlags.indexOf('d') == -1)");
      q = db.getPersistenceManager().newQuery(clause.toString());
      q.setClass(MemberForGroup.class);
      return new ArrayList<>((Collection<Member>)q.execute());
    } catch(JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if(q != null) q.closeAll();
      q = null;
      profiling("getMembersByGroupIdNoSubgroups", before);
    }
  }

  /**
   * Get list of members for a notification that are member of a particular group.
   */
  @SuppressWarnings("unchecked")
  public static Collection<Member> getMembersByGroupIdNotification(Database db, Long groupid, String notify)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder sql = new StringBuilder();
    Map<String,Object> params = new HashMap<>();
    String mfg_member_join = "SELECT DISTINCT M.MemberID memberid FROM MEMBER_FOR_DGROUP MFG INNER JOIN MEMBER M ON MFG.MemberID = M.MemberID";
    // MFG2 is the member's own membership row in the parent group, if there is one. The LEFT OUTER
    // JOIN keeps members who have no such row, with MFG2 columns null.
    String gfg_join = " INNER JOIN DGROUP_FOR_DGROUP GFG ON GFG.MemberGroupID = MFG.GroupID LEFT OUTER JOIN MEMBER_FOR_DGROUP MFG2 ON MFG2.MemberID = M.MemberID AND MFG2.GroupID = "+groupid;

    try {
      sql.append("SELECT * FROM (");

      // membership - individual setting
      sql.append("(");
      sql.append(mfg_member_join);
      sql.append(" WHERE MFG.GroupID = "+groupid);
      sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      // :notify is a named parameter, bound from the params map at execution.
      sql.append(" AND MFG.Notification = :notify");
      sql.append(") UNION (");

      // subgroups - individual setting
      sql.append(mfg_member_join);
      sql.append(gfg_join);
      sql.append(" WHERE GFG.GroupID = "+groupid);
      sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      // The member's individual setting applies only when the subgroup link itself sets no
      // notification.
      sql.append(" AND GFG.Notification IS NULL AND MFG.Notification = :notify");
      // exclude subgroups for members that are deleted in super group or specify a notification setting
      sql.append(" AND (MFG2.MemberID IS NULL OR MFG2.EditorFlags LIKE '%d%')");

      sql.append(") UNION (");

      // membership - no individual setting
      sql.append(mfg_member_join);
      sql.append(gfg_join);
      sql.append(" WHERE GFG.GroupID = "+groupid);
      sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      // This branch covers a notification set on the subgroup link. It then applies to every live
      // member of the subgroup, whatever their own setting is.
      sql.append(" AND GFG.Notification = "+lowerCaseSQL(":notify"));
      // exclude subgroups for members that are deleted in super group or specify a notification setting
      sql.append(" AND (MFG2.MemberID IS NULL OR MFG2.EditorFlags LIKE '%d%')");

      sql.append(")");
      sql.append(") x");
      params.put("notify", notify);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(Member.class);
      return new ArrayList<>((Collection<Member>)q.executeWithMap(params));
    } catch(JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if(q != null) q.closeAll();
      q = null;
      profiling("getMembersByGroupIdNotification", before);
    }
  }

  /**
   * Get list of members with approver role in a particular group.
   */
  @SuppressWarnings("unchecked")
  public static Collection<Member> getMembersByGroupIdApprover(Database db, Long groupid)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder sql = new StringBuilder();
    String mfg_member_join = "SELECT M.MemberID memberid FROM MEMBER_FOR_DGROUP MFG INNER JOIN MEMBER M ON MFG.MemberID = M.MemberID";
    String gfg_join = " INNER JOIN DGROUP_FOR_DGROUP GFG ON GFG.MemberGroupID = MFG.GroupID";

    try {
      sql.append("SELECT * FROM (");

      // membership-individual approver role
      sql.append("(");
      sql.append(mfg_member_join);
      sql.append(" WHERE MFG.GroupID = "+groupid);
      sql.append(" AND MFG.EditorFlags LIKE '%a%' AND MFG.EditorFlags NOT LIKE '%d%'");
      sql.append(") UNION (");
      // subgroups-individual approver role, role flags is NULL
      sql.append(mfg_member_join);
      sql.append(gfg_join);
      sql.append(" WHERE GFG.GroupID = "+groupid);
      sql.append(" AND MFG.EditorFlags LIKE '%a%' AND MFG.EditorFlags NOT LIKE '%d%'");
      // A member's own approver flag in a subgroup counts only when the subgroup link sets no
      // roles.
      sql.append(" AND GFG.RoleFlags IS NULL");
      sql.append(") UNION (");
      // subgroup-approver role set on the subgroup
      sql.append(mfg_member_join);
      sql.append(gfg_join);
      sql.append(" WHERE GFG.GroupID = "+groupid);
      sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      // A role set on the subgroup link gives the approver role to every live member of that
      // subgroup.
      sql.append(" AND GFG.RoleFlags LIKE '%a%'");
      sql.append(")");

      sql.append(") x");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(Member.class);
      return new ArrayList<>((Collection<Member>)q.execute());
    } catch(JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if(q != null) q.closeAll();
      q = null;
      profiling("getMembersByGroupIdApprover", before);
    }
  }

  /**
   * Get the member group details of a member in a group with the given owner and details form.
   */
  public static @Nullable MemberGroupDetails getMemberGroupDetailsByMemberIdOwnerForm(Database db, Long memid, String owner, String form)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(MemberForGroup.class, "this.group.owner == theowner && this.group.detailsForm == theform && member.id == mid && this.memberGroupDetails != null");
      q.declareParameters("java.lang.String theowner, java.lang.String theform, java.lang.Long mid");
      q.declareImports("import java.lang.Long; import java.lang.String");
      q.setResult("this.memberGroupDetails");
      // The ordering by id together with a range of one keeps only the earliest matching row.
      // Because at most one row is left, setUnique cannot fail on duplicates.
      q.setRange(0, 1);
      // can be more than one, use one added first only
      q.setOrdering("this.id ascending");
      q.setUnique(true);
      return (MemberGroupDetails)q.execute(owner, form, memid);
    } catch(JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if(q != null) q.closeAll();
      q = null;
      profiling("getMemberGroupDetailsByMemberIdOwnerForm", before);
    }
  }

  /**
   * Get list of members matching all of the specified properties that are not empty.
   */
  @SuppressWarnings("unchecked")
  public static Collection<Member> getMembersByUsernameEmailNameList(Database db, int page, int pagesize, @Nullable String username, @Nullable String email, @Nullable String firstname, @Nullable String surname)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    // When every criterion is empty, an empty list is returned without a query, instead of listing
    // every member.
    if(Strings.isEmpty(username) && Strings.isEmpty(email) && Strings.isEmpty(firstname) && Strings.isEmpty(surname)) {
      return Collections.emptyList();
    }
    String queryString = "";
    String tolowercase = lowerCase();
    if(!Strings.isEmpty(username)) {
      queryString = "this.username"+tolowercase+".equals(theusername)";
      // Criteria are lowercased to match the lowercased fields in the filter.
      username = username.toLowerCase();
    }
    if(!Strings.isEmpty(email)) {
      if(queryString.length() != 0) {
        queryString += " && ";
      }
      queryString += "this.email"+tolowercase+".equals(theemail)";
      email = email.toLowerCase();
    }
    if(!Strings.isEmpty(firstname)) {
      if(queryString.length() != 0) {
        queryString += " && ";
      }
      queryString += "this.firstName"+tolowercase+".equals(thefirstname)";
      firstname = firstname.toLowerCase();
    }
    if(!Strings.isEmpty(surname)) {
      if(queryString.length() != 0) {
        queryString += " && ";
      }
      queryString += "this.surname"+tolowercase+".equals(thesurname)";
      surname = surname.toLowerCase();
    }
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class, queryString);
      q.declareImports("import java.lang.String");
      // All four parameters are always declared and passed in this order. Ones missing from the
      // filter are passed as null.
      q.declareParameters("java.lang.String theusername, java.lang.String theemail, java.lang.String thefirstname, java.lang.String thesurname");
      setPaging(q, page, pagesize);
      return new ArrayList<>((Collection<Member>)q.executeWithArray(new Object[] { username, email, firstname, surname }));
    } catch(JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if(q != null) q.closeAll();
      q = null;
      profiling("getMembersByUsernameEmailNameList", before);
    }
  }

  /**
   *
   * Get moderator of one group if any, excluding deleted memberships.
   *
   * @param groupid group id
   * @return the moderator, or null if none
   */
  public static MemberForGroup getModeratorByGroupId(Database db, Long groupid)
  throws QueryFailedException {
    // false leaves out deleted memberships, as described above.
    return getModeratorByGroupId(db, groupid, false);
  }
}
