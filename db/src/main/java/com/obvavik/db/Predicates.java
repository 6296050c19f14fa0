package com.obvavik.db;

import com.obvavik.common.util.Rules;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.GroupURI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * <p>This class provides several common prebuilt predicates.
 */
public final class Predicates {

  /**
   * Order by ID ascending
   */
  private static final String ORDER_BY_ID = "this.id ascending";

  /**
   * Private constructor.
   */
  private Predicates() {
  }

  /**
   * Creates the predicate for URI by groups.
   *
   * @param db     the database
   * @param groups the groups that the URI is associated with
   *
   * @return the Predicate
   */
  public static Predicate predicateURIsByGroups(Database db, Collection<String> groups) {
    // The subquery gives the ids of GroupURI rows linked to a group that is either named 'public'
    // or listed in groupnames. The outer predicate then keeps each object whose groupURIs holds
    // one of those ids.
    PSQuery<DBObject> subq = new PSQuery<>(GroupURI.class,"this.groups.contains(grp) && (grp.name == 'public' || " +
        "groupnames.contains(grp.name))", new Predicate(db));
    subq.addParameter("java.util.Collection groupnames", groups);
    subq.addVariable("com.obvavik.db.model.Group grp");
    subq.setResult("this.id");
    Predicate pred = new Predicate(db);
    pred.setClause("guriids.contains(aguri.id) && this.groupURIs.contains(aguri)");
    pred.addSubQuery(subq, "java.util.Collection guriids");
    pred.addVariable("com.obvavik.db.model.GroupURI aguri");
    // groupnames is declared on the outer predicate as well, so the name the subquery uses is also
    // bound at the outer level.
    pred.addParam("java.util.Collection groupnames", groups);
    // DISTINCT is needed because an object that matches through several GroupURI rows would
    // otherwise come back once for each match.
    pred.setResult("DISTINCT this");
    return pred;
  }

  /**
   * Creates a predicate for groups that are in the collection.
   *
   * @param db     the database
   * @param groups the groups
   *
   * @return the predicate
   */
  public static Predicate predicateGroupsByGroups(Database db, Collection<String> groups) {
    // A null collection is replaced with an empty list, so the clause is still valid and matches
    // no group by name.
    if (groups == null) {
      groups = Collections.emptyList();
    }
    Predicate p = new Predicate(db);
    // The parameter name comes from the collection's hash, so predicates built from different
    // group sets can be combined without a name clash.
    String unique = unique("groups", groups);
    p.setClause(unique + ".contains(this.name)");
    p.addParam("java.util.Collection " + unique, groups);
    return p;
  }

  /**
   * Creates a predicate for groups that contains a string.
   *
   * @param db         the database
   * @param contains   the string
   * @param doesContain whether the name should contain the string
   *
   * @return the predicate
   */
  @Deprecated
  public static Predicate predicateGroupsByNameContains(Database db, String contains, boolean doesContain) {
    Predicate p = new Predicate(db);
    String unique = unique("namecontains", contains);
    // This builds "!= -1" when doesContain is true and "== -1" when it is false. A null name makes
    // the indexOf call fail in the query instead of counting as "does not contain".
    p.setClause("this.name.indexOf(" + unique + ") " + (doesContain ? "!" : "=") + "= -1");
    p.addParam("java.lang.String " + unique, contains);
    return p;
  }

  /**
   * Creates a predicate for flags that contains a string.
   *
   * @param db          the database
   * @param contains    the flags string
   * @param doesContain whether the flags should contain the string
   *
   * @return the predicate
   */
  @Deprecated
  public static Predicate predicateGroupsByFlagContains(Database db,
                                                        String contains, boolean doesContain) {
    Predicate p = new Predicate(db);
    String unique = unique("flag", contains);
    if (doesContain) {
      p.setClause("this.flags.indexOf(" + unique + ") != -1");
    } else {
      // In the "does not contain" case a null flags value counts as a match. The "contains" branch
      // above has no null guard.
      p.setClause("this.flags == null || this.flags.indexOf(" + unique + ") == -1");
    }
    p.addParam("java.lang.String " + unique, contains);
    return p;
  }

  /**
   * Creates a predicate for groups that start with a string
   *
   * @param db     the database
   * @param start  the string
   *
   * @return the Predicate
   */
  @Deprecated
  public static Predicate predicateGroupsByNameStartsWith(Database db, String start) {
    Predicate p = new Predicate(db);
    String unique = unique("start", start);
    p.setClause("this.name.startsWith(" + unique + ")");
    p.addParam("java.lang.String " + unique, start);
    return p;
  }

  /**
   * @param db       the database
   * @param username the username/email address of the member in the predicate
   */
  @Deprecated
  public static Predicate predicateMemberByUsername(Database db, String username) {
    Predicate p = new Predicate(db);
    String unique = unique("username", username);
    p.setClause("this.username == " + unique);
    p.addParam("java.lang.String " + unique, username);
    return p;
  }

  /**
   * Creates the predicate MembersForGroup by groups.
   *
   * @param db     the database.
   * @param groups the groups to use.
   *
   * @return the predicate
   */
  public static Predicate predicateMemberForGroupByGroups(Database db, Collection<String> groups) {
    Predicate p = new Predicate(db);
    // With no groups the predicate has no clause and restricts nothing. It does not match nothing.
    if (groups == null || groups.isEmpty()) {
      return p;
    }
    StringBuilder clause = new StringBuilder();
    boolean first = true;
    for (String gn : groups) {
      String unique = unique("gns", gn);
      // Each group name gets its own parameter, so the clause becomes an OR chain, for example
      // "gns1 == this.group.name || gns2 == this.group.name". The type is declared as "String",
      // not "java.lang.String" as elsewhere.
      p.addParam("String " + unique, gn);
      if (!first) {
        clause.append(" || ");
      }
      clause.append(unique + " == this.group.name");
      first = false;
    }
    p.setClause(clause.toString());
    return p;
  }

  /**
   * Predicate for retrieving all groups the user can access.
   * If the groups collection is null, only public groups match.
   *
   * @param db     the database
   * @param groups the groups of the user
   *
   * @return the predicate
   */
  public static Predicate predicateGroupsForXLinkByGroups(Database db, Collection<String> groups) {
    // Null is turned into an empty list, so only groups flagged 'p' match, as the Javadoc says.
    if (groups == null) {
      groups = Collections.emptyList();
    }
    Predicate p = new Predicate(db);
    String unique = unique("gns", groups);
    p.setClause(unique + ".contains(this.group.name) || this.group.flags.indexOf('p') != -1");
    p.addParam("java.util.Collection " + unique, groups);
    return p;
  }

  /**
   * Predicate for xlinks created or modified within the period.
   *
   * @param db      the database
   * @param history the number of days in the past to check.
   *
   * @return the predicate xlinks by history
   */
  @Deprecated
  public static Predicate predicateXLinksByHistory(Database db, int history) {
    Predicate p = new Predicate(db);
    // A history of zero or less means no clause, so every xlink applies.
    if (history <= 0) return p;
    long dayInMillis = 24L * 60L * 60L * 1000L;
    Date after = new Date();
    // history is an int, but dayInMillis is a long, so the product is done in long and does not
    // overflow. For example, 30 days is 2,592,000,000 ms, which is more than Integer.MAX_VALUE.
    after.setTime(System.currentTimeMillis() - (history * dayInMillis));
    String unique = unique("after", after.getTime());
    p.addParam("java.util.Date " + unique, after);
    // When an xlink has never been modified, its creation date is used instead of the modification
    // date.
    p.setClause("(this.modifiedDate > " + unique + " || (this.modifiedDate == null && this.date > " + unique + "))");
    return p;

  }

  /**
   * Predicate for all xlinks that are labelled, i.e. have a 'label' property.
   *
   * @param db            the database
   * @param mustBeLabelled true, must be labelled, false, no filter is applied
   *
   * @return the predicate xlinks labelled
   */
  @Deprecated
  public static Predicate predicateXLinksLabelled(Database db, boolean mustBeLabelled) {
    Predicate p = new Predicate(db);
    if (!mustBeLabelled) return p;
    // This matches 'label=' either as the first property or after a '|' separator, so a key that
    // only ends in "label=" does not match.
    p.setClause("(this.properties.startsWith('label=') || this.properties.indexOf('|label=') != -1)");
    return p;
  }

  /**
   * Predicate for all xlinks that were created or modified by the member specified.
   * If the memberid is 0 or null, the predicate has no clause (all xlinks apply).
   *
   * @param db the database
   * @param memberid the id of the member
   *
   * @return the predicate for all xlinks that were created or modified by the member specified
   */
  @Deprecated
  public static Predicate predicateXLinksByCreatedByOrModifiedBy(Database db, Long memberid) {
    Predicate p = new Predicate(db);
    // A member id of zero or less is treated like null and adds no clause.
    if (memberid == null || memberid <= 0L) return p;
    String unique = unique("mid", memberid);
    p.setClause("(this.member.id == " + unique + " || this.modifiedBy.id == " + unique + ")");
    p.addParam("java.lang.Long " + unique, memberid);
    return p;
  }

  /**
   * Predicate to compare the IDs of xlinks, so it can only return some limited results.
   * If the xlinkid specified is 0 or null, no clause is added.
   *
   * @param db the database
   * @param biggerThan whether the IDs must be bigger (true) or smaller (false) than the one specified
   * @param xlinkid the id of the XLink to compare the lots with
   *
   * @return the predicate to compare xlink id ranks
   */
  @Deprecated
  public static Predicate predicateXLinksByCompareId(Database db, boolean biggerThan, Long xlinkid) {
    Predicate p = new Predicate(db);
    if (xlinkid == null || xlinkid <= 0L) return p;
    // The "mid" prefix is shared with the member-id predicate. Combining both with the same id
    // would declare the same parameter name twice.
    String unique = unique("mid", xlinkid);
    p.setClause("this.id " + (biggerThan ? "> " : "< ") + unique);
    p.addParam("java.lang.Long " + unique, xlinkid);
    return p;
  }

  /**
   * Predicate to order the results from the database query.
   *
   * @param db the database instance
   * @param orderBy the order by clause (see PSQuery class for values)
   * @return the predicate with the ordering
   */
  public static Predicate predicateOrderBy(Database db, String orderBy) {
    Predicate p = new Predicate(db);
    // orderBy is added as raw text after "this.", not bound as a parameter, so it must already be
    // a valid ordering such as "id descending".
    p.setOrdering("this."+orderBy);
    return p;
  }

  @Deprecated
  public static Predicate predicateLocatorForXLinksByContentTitle(
      Database db, String title, boolean equals) {
    Predicate pred = new Predicate(db);
    // A null title adds no clause, so every row applies.
    if (title == null) return pred;
    String unique = unique("title", title);
    pred.setClause("this.xlink.contentTitle" + (equals ? " == " : " != ") + unique);
    pred.addParam("java.lang.String " + unique, title);
    return pred;
  }

  /**
   * Predicate for xlinks where the content title is as specified.
   * If the title is null, no clause is added.
   *
   * @param db the database instance
   * @param title the title of the XLink (or string to compare against)
   * @param equals whether they must be the same or different
   *
   * @return the predicate for xlinks by content title
   */
  @Deprecated
  public static Predicate predicateXLinksByContentTitle(
      Database db, String title, boolean equals) {
    Predicate pred = new Predicate(db);
    if (title == null) return pred;
    String unique = unique("title", title);
    pred.setClause("this.contentTitle" + (equals ? " == " : " != ") + unique);
    pred.addParam("java.lang.String " + unique, title);
    return pred;
  }

  /**
   * Predicate for all xlinks that are asigned to the member specified.
   * If the memberid is null, the predicate has no clause (all xlinks apply).
   *
   * @param db the database
   * @param memberid the id of the member
   *
   * @return the predicate for XLinks assigned to a member
   */
  @Deprecated
  public static Predicate predicateXLinksByAssignedTo(Database db, Long memberid) {
    Predicate pred = new Predicate(db);
    // Only null adds no clause. Unlike the created/modified predicate, a zero id is still
    // filtered.
    if (memberid == null) return pred;
    String unique = unique("memberid", memberid);
    pred.setClause("this.assignedTo.id == " + unique);
    pred.addParam("java.lang.Long " + unique, memberid);
    return pred;
  }

  @Deprecated
  public static Predicate predicateXLinksByContentRole(
      Database db, String[] includeRoles, String[] excludeRoles) {
    return predicateXLinksByContentRoleDates(db, includeRoles, excludeRoles, null, null);
  }

  public static Predicate predicateXLinksByContentRoleDates(
      Database db, String[] includeRoles, String[] excludeRoles, Date before, Date after) {
    Predicate pred = new Predicate(db);
    // An empty includeRoles array produces "()", which is not a valid clause. Only null skips the
    // role filter.
    String clause = "";
    // filter the roles first
    if (includeRoles != null) {
      // Include roles are ORed, and a trailing '%' turns that role into a prefix match. For
      // example, "archive-%" becomes a startsWith test against "archive-".
      clause += "(";
      for (int i = 0; i < includeRoles.length; i++) {
        if (i != 0) clause += " || ";
        String unique = unique("inc", includeRoles, i);
        if (includeRoles[i].endsWith("%")) {
          clause += "this.contentRole.startsWith(" + unique + ")";
        } else {
          clause += "this.contentRole == " + unique;
        }
        // Only one trailing '%' is removed ("%$"). A '%' anywhere else is kept and compared
        // literally.
        pred.addParam("java.lang.String " + unique, includeRoles[i].replaceFirst("%$", ""));
      }
      clause += ")";
    }
    if (excludeRoles != null) {
      if (clause.length() > 0) clause += " && ";
      // Exclude roles are ANDed under a null guard, so an xlink with no content role is never
      // excluded.
      clause += "(this.contentRole == null || (";
      for (int i = 0; i < excludeRoles.length; i++) {
        if (i > 0) clause += " && ";
        String unique = unique("exc", excludeRoles, i);
        if (excludeRoles[i].endsWith("%")) {
          clause += "!this.contentRole.startsWith(" + unique + ")";
        } else {
          clause += "this.contentRole != " + unique;
        }
        pred.addParam("java.lang.String " + unique, excludeRoles[i].replaceFirst("%$", ""));
      }
      clause += "))";
    }
    // filter by date
    if (before != null) {
      String unique = unique("before", before.getTime());
      // Each filter adds " && " only when something was already written, so the clause never
      // starts with an operator.
      if (clause.length() > 0) clause += " && ";
      clause += "this.date < " + unique;
      pred.addParam("java.util.Date " + unique, before);
    }
    if (after != null) {
      String unique = unique("after", after.getTime());
      if (clause.length() > 0) clause += " && ";
      clause += "this.date > " + unique;
      pred.addParam("java.util.Date " + unique, after);
    }
    // When no filter applies, the clause is left unset, so the predicate does not restrict
    // anything.
    if (clause.length() == 0) return pred;
    pred.setClause(clause);
    return pred;
  }

  @Deprecated
  public static Predicate predicateXLinksByGroupContentRoleDates(
      Database db, Long groupid, String[] includeRoles, String[] excludeRoles, Date before, Date after) {
    Predicate pred = new Predicate(db);
    String unique = unique("groupid", groupid);
    // The group join is always present, so the later filters can append " && " without checking
    // whether the clause is empty. groupid is bound even when it is null.
    String clause = "this.groupsForXLink.contains(gfx) && gfx.group.id == " + unique;
    pred.addVariable("com.obvavik.db.model.GroupForXLink gfx");
    pred.addParam("java.lang.Long " + unique, groupid);
    // filter the roles first
    if (includeRoles != null) {
      clause += " && (";
      for (int i = 0; i < includeRoles.length; i++) {
        if (i != 0) clause += " || ";
        unique = unique("inc", includeRoles, i);
        if (includeRoles[i].endsWith("%")) clause += "this.contentRole.startsWith(" + unique + ")";
        else                               clause += "this.contentRole == " + unique;
        pred.addParam("java.lang.String " + unique, includeRoles[i].replaceFirst("%$", ""));
      }
      clause += ")";
    }
    if (excludeRoles != null) {
      clause += " && (this.contentRole == null || (";
      for (int i = 0; i < excludeRoles.length; i++) {
        if (i > 0) clause += " && ";
        unique = unique("exc", excludeRoles, i);
        if (excludeRoles[i].endsWith("%")) clause += "!this.contentRole.startsWith(" + unique + ")";
        else                               clause += "this.contentRole != " + unique;
        pred.addParam("java.lang.String " + unique, excludeRoles[i].replaceFirst("%$", ""));
      }
      clause += "))";
    }
    // filter by date
    if (before != null) {
      unique = unique("before", before.getTime());
      clause += " && this.date < " + unique;
      pred.addParam("java.util.Date " + unique, before);
    }
    if (after != null) {
      unique = unique("after", after.getTime());
      clause += " && this.date > " + unique;
      pred.addParam("java.util.Date " + unique, after);
    }
    pred.setClause(clause);
    return pred;
  }

  @Deprecated
  public static Predicate predicateXLinksAcceptedNotArchivedOrdered(Database db) {
    Predicate pred = new Predicate(db);
    pred.setClause("this.accepted && " +
        "!this.contentRole.startsWith('archive-') && " +
        "this.contentRole != 'Archive'");
    pred.setOrdering(ORDER_BY_ID);
    return pred;
  }

  @Deprecated
  public static Predicate predicateXLinksByStatus(
      Database db, String[] includeStatuses, String[] excludeStatuses) {
    Predicate pred = new Predicate(db);
    String clause = "";
    // filter the statuses first
    if (includeStatuses != null) {
      // a single empty string means no filter
      if (includeStatuses.length != 1 || includeStatuses[0].length() != 0) {
        clause += "(";
        for (int i = 0; i < includeStatuses.length; i++) {
          if (i != 0) clause += " || ";
          String unique = unique("inc", includeStatuses, i);
          if (includeStatuses[i].endsWith("%")) {
            clause += "this.status.startsWith(" + unique + ")";
          } else {
            clause += "this.status == " + unique;
          }
          pred.addParam("java.lang.String " + unique, includeStatuses[i].replaceFirst("%$", ""));
        }
        clause += ")";
      }
    }
    if (excludeStatuses != null) {
      // a single empty string means no filter
      if (excludeStatuses.length != 1 || excludeStatuses[0].length() != 0) {
        if (clause.length() > 0) clause += " && ";
        clause += "(this.status == null || (";
        for (int i = 0; i < excludeStatuses.length; i++) {
          // The name is computed before the separator is added. This order does not change the
          // clause that is produced.
          String unique = unique("exc", excludeStatuses, i);
          if (i > 0) clause += " && ";
          if (excludeStatuses[i].endsWith("%")) {
            clause += "!this.status.startsWith(" + unique + ")";
          } else {
            clause += "this.status != " + unique;
          }
          pred.addParam("java.lang.String " + unique, excludeStatuses[i].replaceFirst("%$", ""));
        }
        clause += "))";
      }
    }
    if (clause.length() == 0) return pred;
    pred.setClause(clause);
    return pred;
  }

  @Deprecated
  public static Predicate predicateXLinksForLocatorByGroups(Database db, Collection<String> groups) {
    return predicateXLinksForLocatorByGroupsArchived(db, groups, false);
  }

  public static Predicate predicateXLinksForLocatorByGroupsArchived(Database db, Collection<String> groups, boolean archived) {
    return predicateXLinkForLocatorByGroups(db, groups, archived);
  }

  @Deprecated
  public static Predicate predicateIsApprover(Database db) {
    Predicate pred = new Predicate(db);
    // Approvers need flag 'a' without flag 'd'. A null editorFlags value is not guarded here.
    pred.setClause("this.editor && this.editorFlags.indexOf('a') != -1 && this.editorFlags.indexOf('d') == -1");
    return pred;
  }

  @Deprecated
  public static Predicate predicateIsManager(Database db) {
    Predicate pred = new Predicate(db);
    pred.setClause("this.editor && this.editorFlags.indexOf('e') != -1 && this.editorFlags.indexOf('d') == -1");
    return pred;
  }

  //
  // LOCATOR METHODS
  //

  /**
   * Predicate for all Locators where the fragment starts with a specific value.
   *
   * @param db the database instance
   * @param locfrag the base of the path (should always end with a "/")
   *
   * @return the predicate for individual path
   */
  public static Predicate predicateLocatorFragmentStartsWith(Database db, String locfrag) {
    Predicate p = new Predicate(db);
    String unique = unique("frag", locfrag);
    p.setClause("this.fragment.startsWith(" + unique + ")");
    p.addParam("java.lang.String " + unique, locfrag);
    return p;
  }

  /**
   * Predicate for Locators with a specific fragment, ignoring case.
   *
   * @param db the database instance
   * @param locfrag the exact path to look for (not ended by a '/')
   *
   * @return the predicate for one locator path
   */
  public static Predicate predicateLocatorFragment(Database db, String locfrag) {
    Predicate p = new Predicate(db);
    String unique = unique("frag", locfrag);
    // Only the column is lower-cased through DatabaseQuery.lowerCase(), so the bound value must be
    // lower-cased too, as the addParam below does. A null locfrag fails there with a
    // NullPointerException.
    p.setClause("this.fragment" + DatabaseQuery.lowerCase()+ " == " + unique);
    p.addParam("java.lang.String " +unique, locfrag.toLowerCase());
    return p;
  }

  /**
   * Predicate for Locators with a specific fragment, and the same path plus //Discussion
   *
   * @param db The database instance
   * @param locfrag the locator fragment to match
   * @return the predicate ordered by fragment
   */
  public static Predicate predicateLocatorFragmentDiscussion(Database db, String locfrag) {
    Predicate p = new Predicate(db);
    String unique = unique("frag", locfrag);
    // The second parameter has its own prefix, so it never clashes with the first one even if the
    // two hashes were equal.
    String unique2 = unique("frag2", locfrag + "//Discussion");
    p.setClause("this.fragment == " + unique + " || this.fragment == " + unique2);
    p.addParam("java.lang.String " + unique, locfrag);
    p.addParam("java.lang.String " + unique2, locfrag + "//Discussion");
    // Ascending order places the plain fragment ahead of its "//Discussion" variant, because the
    // second is the first plus a suffix.
    p.setOrdering("this.fragment ascending");
    return p;
  }

  /**
   * @param db the database instance
   * @param ctype the content type
   */
  public static Predicate predicateContentByContentType(Database db, String ctype) {
    Predicate p = new Predicate(db);
    String unique = unique("ctype", ctype);
    p.setClause("this.type == " + unique);
    p.addParam("java.lang.String " + unique, ctype);
    return p;
  }

  /**
   * Predicate for Locators where the fragment is exactly one of the specified ones,
   * or starts with one of the specified ones.
   *
   * @param db the database instance
   * @param frag a single fragment that must be matched
   * @param frags multiple fragments that must be matched (at least one)
   * @param fragstart multiple path bases that the fragment must start with (at least one)
   *
   * @return the created predicate
   */
  public static Predicate predicateLocatorFragmentFragmentStart(
      Database db, String frag, String[] frags, String[] fragstart) {
    // just create a new predicate
    Predicate p = new Predicate(db);
    List<String> ors = new ArrayList<>();
    // An empty frag is skipped, since it would otherwise need an exact match on an empty fragment.
    if (frag != null && !frag.isEmpty())  {
      String unique = unique("frag", frag);
      p.addParam("java.lang.String " + unique, frag);
      ors.add("this.fragment == " + unique);
    }
    if (frags != null) {
      for (int i = 0; i < frags.length; i++) {
        String unique = unique("frags", frags, i);
        p.addParam("java.lang.String " + unique, frags[i]);
        ors.add("this.fragment == " + unique);
      }
    }
    if (fragstart != null) {
      for (int i = 0; i < fragstart.length; i++) {
        String unique = unique("fragstart", fragstart, i);
        // Path bases are trimmed, but exact fragments are not.
        p.addParam("java.lang.String " + unique, fragstart[i].trim());
        ors.add("this.fragment.startsWith(" + unique + ")");
      }
    }
    // build the clause
    StringBuilder clause = new StringBuilder();
    // The OR list is drained from the front, which keeps the parameters in the order they were
    // added.
    while (!ors.isEmpty()) {
      clause.append(ors.remove(0));
      if (!ors.isEmpty()) clause.append(" || ");
    }
    if (clause.length() > 0) {
      // The whole OR chain is wrapped in parentheses, so it stays grouped when the clause is later
      // ANDed with another predicate.
      clause.insert(0, '(').append(')');
      p.setClause(clause.toString());
    }
    return p;
  }

  /**
   * Predicate for Locators not matching the specified fragment.
   *
   * @param db       the database instance
   * @param locfrag the locator fragment to match
   *
   * @return the predicate to use
   */
  @Deprecated
  public static Predicate predicateNotLocatorFragment(Database db, String locfrag) {
    Predicate p = new Predicate(db);
    String unique = unique("frag", locfrag);
    p.setClause("this.fragment != " + unique);
    p.addParam("java.lang.String " + unique, locfrag);
    return p;
  }

  //
  // MEMBER FOR GROUP PREDICATE METHODS
  //

  @Deprecated
  public static Predicate predicateMFGAlphaSurname(Database db) {
    Predicate pred = new Predicate(db);
    pred.setOrdering("this.member.surname ascending");
    return pred;
  }

  public static Predicate predicateMemberForGroupRegistered(Database db) {
    return predicateMemberForGroupRegistered(db, false);
  }

  public static Predicate predicateMemberForGroupRegistered(Database db, boolean archived) {
    Predicate pred = new Predicate(db);
    pred.setClause("(this.editorFlags == null || this.editorFlags.indexOf('d') == -1)" +
        (archived ? "" : "  && (this.group.flags == null || this.group.flags.indexOf('d') == -1)"));
    return pred;
  }

  public static Predicate predicateMemberForGroupEditorFlagsContain(
      Database db, String containValue, boolean contain) {
    Predicate pred = new Predicate(db);
    String unique = unique("contains", containValue);
    if (contain) {
      pred.setClause("(this.editorFlags != null && this.editorFlags.indexOf(" + unique + ") != -1)");
    } else {
      pred.setClause("(this.editorFlags == null || this.editorFlags.indexOf(" + unique + ") == -1)");
    }
    pred.addParam("java.lang.String " + unique, containValue);
    return pred;
  }

  @Deprecated
  public static Predicate predicateMemberForGroupRegisteredProject(Database db) {
    Predicate pred = new Predicate(db);
    pred.setClause("(this.editorFlags == null || this.editorFlags.indexOf('d') == -1) " +
            "&& (this.group.flags != null && this.group.flags.indexOf('f') != -1)");
    return pred;
  }

  @Deprecated
  public static Predicate predicateMemberForGroupNameStartsWith(Database db, String prefix) {
    Predicate pred = new Predicate(db);
    String unique = unique("gname", prefix);
    pred.setClause("this.group.name.startsWith(" + unique + ")");
    pred.addParam("java.lang.String " + unique, prefix);
    return pred;
  }

  public static Predicate predicateMemberForGroupNotNewToProjectGroupNameStartsWith(
      Database db, String prefix) {
    Predicate pred = new Predicate(db);
    String unique = unique("gname", prefix);
    // A null editorFlags value is not guarded here, unlike the other editorFlags predicates.
    pred.setClause("this.editorFlags.indexOf('n') == -1 && this.group.name.startsWith(" + unique + ")");
    pred.addParam("java.lang.String " + unique, prefix);
    return pred;
  }

  /**
   * Predicate to return all URIs whose path string contains a certain value.
   *
   * @param db the database instance (not null)
   * @param path the string to search for
   *
   * @return the predicate instance
   */
  public static Predicate predicateURIByPathContains(Database db, String path) {
    Predicate pred = new Predicate(db);
    String unique = unique("thepath", path);
    pred.setClause("this.path.indexOf(" + unique + ") != -1");
    // The value is converted with Rules.uriEncodedPathToDBPath, while the name is hashed from the
    // raw path. The search runs against the stored form of the path.
    pred.addParam("java.lang.String " + unique, Rules.uriEncodedPathToDBPath(path));
    // DISTINCT stops the same URI from being returned more than once for one query.
    pred.setResult("DISTINCT this");
    return pred;
  }

  @Deprecated
  public static Predicate predicateXLinkForLocatorByStatusContentRole(
      Database db, String status, boolean statusEquals, String[] cRoles) {
    Predicate p = new Predicate(db);
    String unique = unique("status", status);
    String clause;
    if (statusEquals) {
      clause = "(this.xlink.status == " + unique + ")";
    } else {
      // The "not equal" form also accepts a null status, which an inequality alone would drop.
      clause = "(this.xlink.status == null || this.xlink.status != " + unique + ")";
    }
    p.addParam("java.lang.String " + unique, status);
    // content roles
    if (cRoles != null) {
      clause += " && (";
      for (int i = 0; i < cRoles.length; i++) {
        if (i != 0) clause += " || ";
        unique = unique("role", cRoles, i);
        clause += "this.xlink.contentRole == " + unique;
        p.addParam("java.lang.String " + unique, cRoles[i]);
      }
      clause += ")";
    }
    p.setClause(clause);
    return p;
  }

  /** This method returns an XLink predicate
   *  with a specified date and email address.
   *
   * @param db the database instance (not null)
   * @param authemail the email of the author
   * @param date the first date of the XLinks unless it's null
   *
   * @return predicate
   */
  @Deprecated
  public static Predicate predicateXLinkAuthorEmailDateAfter(Database db, String authemail, Date date) {
    Predicate p = new Predicate(db);
    String unique = unique("email", authemail);
    p.setClause("this.date > date && (this.authorEmail == " + unique + " || this.member.email == " +
        unique + ")");
    p.addParam("java.lang.String " + unique, authemail);
    // the date parameter must not be null, so default to the epoch
    if (date == null) {
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(0L);
      date = c.getTime();
    }
    p.addParam("java.util.Date date", date);
    return p;
  }
  

  @Deprecated
  public static Predicate predicateXLinkArchived(Database db, boolean archived) {
    Predicate p = new Predicate(db);
    p.setClause("this.accepted" +
        (archived ? "" :
          " && !this.contentRole.startsWith('archive-') && this.contentRole != 'Archive'"));
    return p;
  }

  public static Predicate predicateXLinkForLocatorAuthorEmailDateAfter(
      Database db, String authemail, Date date) {
    Predicate p = new Predicate(db);
    p.setClause("(this.xlink.authorEmail == theemail || this.xlink.member.email == theemail)" +
        (date == null ? "" : " && this.xlink.date > thedate"));
    p.addParam("java.lang.String theemail", authemail);
    if (date != null) p.addParam("java.util.Date thedate", date);
    return p;
  }

  @Deprecated
  public static Predicate predicateXLinkByGroups(Database db, Collection<String> grpc) {
    return predicateXLinkByGroups(db, grpc, true);
  }

  public static Predicate predicateXLinkByGroups(Database db, Collection<String> grpc, boolean archived) {
    Predicate p = new Predicate(db, "predicateXLinkByGroups");
    // The gfx variable joins each xlink to its groups, so an xlink matches if any one of its
    // groups is public ('p') or listed. DISTINCT below removes the duplicates this creates.
    StringBuilder clause = new StringBuilder("this.accepted && this.groupsForXLink.contains(gfx)");
    clause.append(" && (gfx.group.flags.indexOf('p') != -1 || groups.contains(gfx.group.name))");
    if (!archived) {
      clause.append(" && !this.contentRole.startsWith('archive-')");
      clause.append(" && this.contentRole != 'Archive'");
    }
    p.addParam("java.util.Collection groups", grpc);
    // archived is bound as a parameter even though the clause never uses it, and it only decides
    // which text is appended.
    p.addParam("java.lang.Boolean archived", archived);
    p.addVariable("com.obvavik.db.model.GroupForXLink gfx");
    p.setClause(clause.toString());
    p.setResult("DISTINCT this");
    p.setOrdering(ORDER_BY_ID);
    return p;
  }

  public static Predicate predicateXLinkForLocatorByGroups(
      Database db, Collection<String> grpc, boolean archived) {
    return predicateXLinkForLocatorByGroups(db, grpc, archived, true);
  }

  @Deprecated
  public static Predicate predicateXLinkForLocatorByGroups(Database db, Collection<String> grpc) {
    return predicateXLinkForLocatorByGroups(db, grpc, true);
  }

  public static Predicate predicateXLinkForLocatorByGroups(
      Database db, Collection<String> grpc, boolean archived, boolean docchange) {
    return predicateXLinkForLocatorByGroups(db, grpc, archived, docchange, true);
  }
  public static Predicate predicateXLinkForLocatorByGroups(
      Database db, Collection<String> grpc, boolean archived, boolean docchange,
      boolean olddoc) {
    // This overload always passes docrelease as false and fileupload as true.
    return predicateXLinkForLocatorByGroups(db, grpc, archived, docchange, false, olddoc, true);
  }

  public static Predicate predicateXLinkForLocatorByGroups(
      Database db, Collection<String> grpc, boolean archived, boolean docchange,
      boolean docrelease, boolean olddoc, boolean fileupload) {
    Predicate pred = new Predicate(db);
    String qs = "this.xlink.groupsForXLink.contains(gfx) && " +
        "(gfx.group.flags.indexOf('p') != -1 || groupnames.contains(gfx.group.name))" +
        " && this.xlink.accepted";
    if (!archived) qs += " && this.xlink.contentRole != 'Archive' && " +
        "!this.xlink.contentRole.startsWith('archive-')";
    if (!docchange) {
      qs += " && this.xlink.contentRole.indexOf('Xref') == -1 && ";
      // When docrelease is true, Documentation roles are still left out, except for
      // Documentation-Release and Documentation-Version.
      qs += (docrelease ? "(!this.xlink.contentRole.startsWith('Documentation') || "+
          "this.xlink.contentRole == 'Documentation-Release' || this.xlink.contentRole == 'Documentation-Version')" :
          "!this.xlink.contentRole.startsWith('Documentation')");
    }
    if (!fileupload) qs += " && this.xlink.contentRole != 'File Upload'";
    // when old docs should be excluded, docs with a null status are still included
    if (!olddoc) qs += " && (this.xlink.status == null || this.xlink.status != 'Documentation-Old')";
    pred.setClause(qs);
    pred.addParam("java.util.Collection groupnames", grpc);
    pred.addVariable("com.obvavik.db.model.GroupForXLink gfx");
    pred.setResult("DISTINCT this");
    pred.setOrdering(ORDER_BY_ID);
    return pred;
  }

  public static Predicate predicateXLinkForLocatorCommentsByGroups(
      Database db, Collection<String> grpc, boolean archived) {
    Predicate p = new Predicate(db);
    String qs = "this.xlink.groupsForXLink.contains(gfx) && " +
    "(gfx.group.flags.indexOf('p') != -1 || groupnames.contains(gfx.group.name))" +
    " && this.xlink.accepted && " +
    "(this.xlink.contentRole == 'Comment' || this.xlink.contentRole == 'File Attachment'";
    // The archived variants are added inside the open parenthesis. The line after closes it for
    // both cases.
    if (archived) qs += " || this.xlink.contentRole == 'archive-Comment' || " +
        "this.xlink.contentRole == 'archive-File Attachment'";
    qs +=")";
    p.addVariable("com.obvavik.db.model.GroupForXLink gfx");
    p.addParam("java.util.Collection groupnames", grpc);
    p.setClause(qs);
    p.setResult("DISTINCT this");
    p.setOrdering(ORDER_BY_ID);
    return p;
  }

  /**
   * Predicate for Locators by XLink contentrole and XLink statuses (or status is null).
   *
   * @param db the database instance
   * @param croles the contentroles
   * @param notstatuses the statuses that must not be matched
   *
   * @return the created predicate
   *
   * @throws QueryFailedException When an error occurs constructing the query
   */
  public static Predicate predicateLocatorForXLinkByContentrolesAndNotStatuses(
      Database db, String[] croles, String[] notstatuses) throws QueryFailedException {
    Predicate p = new Predicate(db);
    // build clause
    String clause = "";
    // An empty array is treated like null here, so no "()" is produced. When both filters are
    // empty, the clause set is empty.
    if (croles != null && croles.length > 0) {
      clause += "(";
      for (int i = 0; i < croles.length; i++) {
        // The name is hashed from the element value rather than its position, so two equal roles
        // give the same parameter name twice.
        String unique = unique("crole", croles[i]);
        if (i > 0) clause += " || ";
        clause += "this.xlink.contentRole == " + unique;
        p.addParam("java.lang.String " + unique, croles[i]);
      }
      clause += ")";
    }
    if (notstatuses != null && notstatuses.length > 0) {
      clause += (clause.isEmpty() ? "" : " && ") + "(this.xlink.status == null || (";
      for (int i = 0; i < notstatuses.length; i++) {
        String unique = unique("notstatuses", notstatuses[i]);
        if (i > 0) clause += " && ";
        clause += "this.xlink.status != " + unique;
        p.addParam("java.lang.String " + unique, notstatuses[i]);
      }
      clause += "))";
    }
    p.setClause(clause);
    return p;
  }

  /**
   * Predicate for Locators by a Group, XLink contentrole and XLink statuses (or status is null).
   *
   * @param db the database instance
   * @param groupid the id of the Group
   * @param croles the contentroles
   * @param notstatuses the statuses that must not be matched
   *
   * @return the created predicate
   *
   * @throws QueryFailedException When an error occurs constructing the query
   */
  public static Predicate predicateLocatorForXLinkByGroupContentrolesAndNotStatuses(
      Database db, Long groupid, String[] croles, String[] notstatuses) throws QueryFailedException {
    Predicate p = new Predicate(db);
    String unique = unique("groupid", groupid);
    String clause = "this.xlink.groupsForXLink.contains(gfx) && gfx.group.id == " + unique +
    " && !this.xlink.contentTitle.startsWith('Share')";
    p.addVariable("com.obvavik.db.model.GroupForXLink gfx");
    p.addParam("java.lang.Long " + unique, groupid);
    // build clause
    if (croles != null && croles.length > 0) {
      clause += " && (";
      for (int i = 0; i < croles.length; i++) {
        unique = unique("crole", croles[i]);
        if (i > 0) clause += " || ";
        clause += "this.xlink.contentRole == " + unique;
        p.addParam("java.lang.String " + unique, croles[i]);
      }
      clause += ")";
    }
    if (notstatuses != null && notstatuses.length > 0) {
      clause += " && (this.xlink.status == null || (";
      for (int i = 0; i < notstatuses.length; i++) {
        unique = unique("notstatuses", notstatuses[i]);
        if (i > 0) clause += " && ";
        clause += "this.xlink.status != " + unique;
        p.addParam("java.lang.String " + unique, notstatuses[i]);
      }
      clause += "))";
    }
    p.setClause(clause);
    return p;
  }

  /** This method returns a Locator and XLink predicate with a specified username.
   *
   * @param db the database instance
   * @param username the username
   *
   * @return the predicate
   */
  @Deprecated
  public static Predicate predicateLocatorForXLinkAuthorUsername(Database db, String username) {
    Predicate p = new Predicate(db);
    p.setClause("this.xlink.member.username == theusername");
    p.addParam("java.lang.String theusername", username);
    return p;
  }

  /**
   * <p>Predicate for Locators by Contentrole and specified ordering (descending ID).
   *
   * @param db the database instance
   * @param croles the content roles
   *
   * @return  Query with predicate "...order by this.id descending"
   *
   * @throws QueryFailedException When an error occurs constructing the query
   */
  public static Predicate predicateLocatorForXLinkByContentrolesDescending(
      Database db, String[] croles) throws QueryFailedException {
    Predicate p = new Predicate(db);
    String clause = "";
    // The OR chain is not wrapped in parentheses, so ANDing this clause with another predicate can
    // change how it groups.
    if (croles != null && croles.length > 0) {
      for (int i = 0; i < croles.length; i++) {
        String unique = unique("crole", croles[i]);
        if (i > 0) {
          clause += " || ";
        }
        clause += "this.xlink.contentRole == " + unique;
        p.addParam("java.lang.String " + unique, croles[i]);
      }
    }
    p.setClause(clause);
    p.setOrdering("this.id descending");
    return p;
  }

  public static Predicate predicateLocatorForXLinkByContentRole(Database db, String contentRole) {
    return predicateLocatorForXLinkByContentRoleEquals(db, contentRole, true);
  }

  public static Predicate predicateLocatorForXLinkByContentRoleEquals(
      Database db, String contentRole, boolean eq) {
    Predicate p = new Predicate(db);
    String unique = unique("role", contentRole);
    // eq chooses between "==" and "!=". Xlinks that have a 'version=' property are always left
    // out.
    p.setClause("this.xlink.contentRole " + (eq ? '=' : '!') + "= " + unique + " && " +
            "(this.xlink.properties == null || this.xlink.properties.indexOf('version=') == -1)");
    p.addParam("java.lang.String " + unique, contentRole);
    p.setOrdering("this.id descending");
    return p;
  }

  @Deprecated
  public static Predicate predicateXLinkForLocatorByContentRole(Database db, String contentrole) {
    return predicateLocatorForXLinkByContentRole(db, contentrole);
  }

  @Deprecated
  public static Predicate predicateXLinkByContentRole(Database db, String contentrole) {
    Predicate p = new Predicate(db);
    String unique = unique("role", contentrole);
    p.setClause("this.contentRole == " + unique + " && " +
            "(this.properties == null || this.properties.indexOf('version=') == -1)");
    p.addParam("java.lang.String " + unique, contentrole);
    return p;
  }

  @Deprecated
  public static Predicate predicateXLinkForLocatorByPropertiesContains(
      Database db, String properties) {
    Predicate p = new Predicate(db);
    String unique = unique("prop", properties);
    p.setClause("this.xlink.properties.indexOf(" + unique + ") != -1");
    p.addParam("java.lang.String " + unique, properties);
    p.setOrdering("this.id descending");
    return p;
  }

  public static Predicate predicateXLinkForLocatorContentRoleLike(Database db, String[] contentrole) {
    return predicateXLinkForLocatorStatusContentRoleLike(db, null, false, contentrole);
  }

  public static Predicate predicateXLinkForLocatorEdits(
      Database db, String groupname, boolean olddoc) {
    Predicate p = new Predicate(db);
    String qs = "this.xlink.groupsForXLink.contains(gfx) && " +
            "(gfx.group.flags.indexOf('p') != -1 || gfx.group.name == gname) && " +
            "this.xlink.accepted && " +
            "(this.xlink.contentRole.startsWith('Documentation') || " +
            "this.xlink.contentRole == 'Workflow' || this.xlink.contentRole.indexOf('Xref') != -1)";
    // when old docs should be excluded, docs with a null status are still included
    if (!olddoc) qs += " && (this.xlink.status == null || this.xlink.status != 'Documentation-Old')";
    p.setClause(qs);
    p.addVariable("com.obvavik.db.model.GroupForXLink gfx");
    p.addParam("java.lang.String gname", groupname);
    p.setResult("DISTINCT this");
    p.setOrdering(ORDER_BY_ID);
    return p;
  }

  public static Predicate predicateXLinkForLocatorStatusContentRoleLike(
      Database db, String status, boolean statusEquals, String[] contentrole) {
    return predicateXLinkForLocatorStatusContentRoleLikeDates(db, status, statusEquals,
        contentrole, null, null);
  }

  public static Predicate predicateXLinkForLocatorStatusContentRoleLikeDates(
      Database db, String status, boolean statusEquals, String[] contentrole, Date before,
      Date after) {
    Predicate p = new Predicate(db);
    String clause = "";
    // add the status option
    if (status != null) {
      String unique = unique("status", status);
      p.addParam("java.lang.String " + unique, status);
      clause += "(" + (statusEquals ? "this.xlink.status == " + unique :
        "this.xlink.status == null || this.xlink.status != " + unique) + ")";
    }
    if (contentrole != null && contentrole.length > 0) {
      String sclause = "";
      for (int i = 0; i < contentrole.length; i++) {
        if (i != 0) sclause += " || ";
        String unique = unique("role", contentrole, i);
        if (!contentrole[i].endsWith("%")) {
          sclause += "this.xlink.contentRole == " + unique;
          p.addParam("java.lang.String " + unique, contentrole[i]);
        } else {
          String value = contentrole[i].replaceFirst("%$", "");
          p.addParam("java.lang.String " + unique, value);
          // A '%' role is matched with a substring of the prefix length. For example, "Doc%" gives
          // "substring(0, 3) == role". A role shorter than the prefix may fail in the query
          // instead of just not matching.
          sclause += "this.xlink.contentRole.substring(0, " + value.length() + ") == " + unique;
        }
      }
      if (sclause.length() > 0) {
        if (clause.length() > 0) clause += " && ";
        clause += "(" + sclause + ")";
      }
    }
    if (before != null) {
      String unique = unique("before", before.getTime());
      if (clause.length() > 0) clause += " && ";
      clause += "this.xlink.date < " + unique;
      p.addParam("java.util.Date " + unique, before);
    }
    if (after != null) {
      String unique = unique("after", after.getTime());
      if (clause.length() > 0) clause += " && ";
      clause += "this.xlink.date > " + unique;
      p.addParam("java.util.Date " + unique, after);
    }
    if (clause.length() > 0) {
      p.setClause(clause);
    }
    return p;
  }

  public static Predicate predicateXLinkForLocatorByGroupStatusContentRoleLike(
      Database db, Long groupid, String status, boolean statusEquals, String... contentrole) {
    return predicateXLinkForLocatorByGroupStatusContentRoleLikeDates(db, groupid, status,
        statusEquals, contentrole, null, null);
  }
  
  public static Predicate predicateXLinkForLocatorByGroupStatusContentRoleLikeDates(
      Database db, Long groupid, String status, boolean statusEquals, String[] contentrole,
      Date before, Date after) {
    Predicate p = new Predicate(db);
    String unique = unique("groupid", groupid);
    String clause = "this.xlink.groupsForXLink.contains(gfx) && gfx.group.id == " + unique;
    p.addVariable("com.obvavik.db.model.GroupForXLink gfx");
    p.addParam("java.lang.Long " + unique, groupid);
    // add the status option
    if (status != null) {
      unique = unique("status", status);
      p.addParam("java.lang.String " + unique, status);
      clause += " && (" + (statusEquals ? "this.xlink.status == " + unique :
        "this.xlink.status == null || this.xlink.status != " + unique) + ")";
    }
    if (contentrole != null && contentrole.length > 0) {
      String sclause = "";
      for (int i = 0; i < contentrole.length; i++) {
        if (i != 0) sclause += " || ";
        unique = unique("role", contentrole, i);
        if (!contentrole[i].endsWith("%")) {
          sclause += "this.xlink.contentRole == " + unique;
          p.addParam("java.lang.String " + unique, contentrole[i]);
        } else {
          String value = contentrole[i].replaceFirst("%$", "");
          p.addParam("java.lang.String " + unique, value);
          sclause += "this.xlink.contentRole.substring(0, " + value.length() + ") == " + unique;
        }
      }
      // The group clause is never empty, so the filters are always joined with " && ".
      if (sclause.length() > 0) clause += " && (" + sclause + ")";
    }
    if (before != null) {
      unique = unique("before", before.getTime());
      clause += " && this.xlink.date < " + unique;
      p.addParam("java.util.Date " + unique, before);
    }
    if (after != null) {
      unique = unique("after", after.getTime());
      clause += " && this.xlink.date > " + unique;
      p.addParam("java.util.Date " + unique, after);
    }
    p.setClause(clause);
    return p;
  }

  public static Predicate predicateXLinkForLocatorNotContentRoleStartsWith(
      Database db, String[] contentrole) {
    Predicate p = new Predicate(db);
    // Prefixes are ANDed, so a role is kept only if it starts with none of them. With null or
    // empty input, no clause is added.
    if (contentrole != null && contentrole.length > 0) {
      String clause = "";
      for (int i = 0; i < contentrole.length; i++) {
        if (i != 0) clause += " && ";
        String unique = unique("role", contentrole, i);
        clause += "!this.xlink.contentRole.startsWith(" + unique + ")";
        p.addParam("java.lang.String " + unique, contentrole[i]);
      }
      p.setClause("(" + clause + ")");
    }
    return p;
  }

  public static Predicate predicateXLinkForLocatorRoleContains(Database db, String role) {
    Predicate p = new Predicate(db);
    String unique = unique("role", role);
    p.setClause("this.role.indexOf(" + unique + ") != -1");
    p.addParam("java.lang.String " + unique, role);
    return p;
  }

  public static Predicate predicateXLinkForLocatorRoleContains(Database db, String[] roles) {
    Predicate p = new Predicate(db);
    String clause = "";
    // A null roles array throws here. An empty one produces "()".
    for (int i = 0; i < roles.length; i++) {
      if (i != 0) clause += " || ";
      String unique = unique("role", roles, i);
      clause += "this.role.indexOf(" + unique + ") != -1";
      p.addParam("java.lang.String " + unique, roles[i]);
    }
    p.setClause("(" + clause + ")");
    return p;
  }

  public static Predicate predicateXLinkForLocatorRoleContainsNoFileUpload(Database db, String[] roles) {
    Predicate p = new Predicate(db);
    String clause = "(";
    for (int i = 0; i < roles.length; i++) {
      if (i != 0) clause += " || ";
      String unique = unique("role", roles, i);
      clause += "this.role.indexOf(" + unique + ") != -1";
      p.addParam("java.lang.String " + unique, roles[i]);
    }
    p.setClause(clause + ") && this.xlink.contentRole != 'File Upload'");
    return p;
  }

  @Deprecated
  public static Predicate predicateXLinkForLocatorNotRoleContains(Database db, String[] roles) {
    Predicate p = new Predicate(db);
    // A null role keeps the locator, because nothing is excluded from it.
    String clause = "(this.role == null || (";
    for (int i = 0; i < roles.length; i++) {
      if (i != 0) clause += " && ";
      String unique = unique("role", roles, i);
      clause += "this.role.indexOf(" + unique + ") == -1";
      p.addParam("java.lang.String " + unique, roles[i]);
    }
    p.setClause(clause + "))");
    return p;
  }
  
  /**
   * Creates a unique parameter name for a long value.
   *
   * @param prefix the prefix of the name
   * @param i      the value
   *
   * @return the unique
   */
  private static String unique(String prefix, long i) {
    // Long.MIN_VALUE is mapped to 0 because Math.abs of it stays negative, which would put a '-'
    // into the parameter name and make it an invalid identifier in the query. The name is derived
    // from the value, so two calls with the same prefix and value give the same name, e.g.
    // unique("after", 1000L) gives "after1000".
    return prefix + Math.abs(i == Long.MIN_VALUE ? 0 : i);
  }

  /**
   * Creates a unique parameter name for a String value.
   *
   * @param prefix the prefix of the name
   * @param s      the value
   *
   * @return the unique
   */
  private static String unique(String prefix, String s) {
    // A null value still yields a usable name, "prefix0", so the parameter can be declared and
    // bound to null.
    if (s == null) return prefix + "0";
    int hash = s.hashCode();
    // Integer.MIN_VALUE is mapped to 0 because Math.abs of it stays negative. Names come from the
    // hash, so two different strings with the same hash, or a null and a string whose hash is 0,
    // give the same parameter name. Callers that add two such parameters with one prefix to a
    // single predicate would declare the same name twice.
    return prefix + Math.abs(hash == Integer.MIN_VALUE ? 0 : hash);
  }

  /**
   * Creates a unique parameter name for a collection value.
   *
   * @param prefix     the prefix of the name
   * @param collection the value
   *
   * @return the unique
   */
  private static String unique(String prefix, Collection<String> collection) {
    if (collection == null) return prefix + "0";
    int hash = collection.hashCode();
    // Integer.MIN_VALUE is mapped to 0 so the name never gets a minus sign. Equal collections
    // share a name, because the name comes from the collection's hash.
    return prefix + Math.abs(hash == Integer.MIN_VALUE ? 0 : hash);
  }

  /**
   * Creates a unique parameter name for an array element.
   *
   * @param prefix   the prefix of the name
   * @param array    the array
   * @param position the position of the element in the array
   *
   * @return the unique
   */
  private static String unique(String prefix, String[] array, int position) {
    // Arrays.hashCode reads the element values, so a null array gives 0 here, while a null element
    // is hashed rather than dereferenced.
    int hash =  Arrays.hashCode(array);
    // The position is placed before the hash and after an underscore, so elements of one array
    // always get distinct names. For example, position 2 of an array with hash -57 gives
    // "inc_257". Array elements with equal values still get separate parameters.
    return prefix + "_" + position + Math.abs(hash == Integer.MIN_VALUE ? 0 : hash);
  }
}
