package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB-JDO Queries.
 *
 * <p>Follows the pattern::
 *
 * <pre><code>
 *    public static Collection&lt;Object&gt; getBlah(Database db,..) throws QueryFailedException {
 *      long before = System.currentTimeMillis();
 *      Query q = null;
 *      try {
 *        q = db.getPersistenceManager().newQuery(..);
 *        q.declareParameters(..);
 *        // etc
 *        return q.execute(..);
 *      } catch (JDOException ex) {
 *        logDatabaseException(ex);
 *        throw new QueryFailedException(ex.getMessage());
 *      } finally {
 *        if (q != null) q.closeAll();
 *        q = null;
 *        profiling("getBlah", before);
 *      }
 *    }
 * </code></pre>
 *
 */
@SuppressWarnings("deprecation")
public final class DatabaseQuery {

  /**
   * Database type
   */
  private static String databaseType = null;
  private static boolean isSQLServer = false;
  /**
   * The regex to escape strings used in a LIKE comparator
   */
  private static final Pattern ESCAPE_LIKE_PATTERN = Pattern.compile("[%_\\\\]");

  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseQuery.class);

  public final static long DEFAULT_PROFILING_THRESHOLD = 5000;
  public static final int DEFAULT_MAX_PAGE_SIZE = 10000;

  /**
   * The path used for the General URI
   */
  public static final String GENERAL_URI_PATH = "/com.obvavik.general/";

  /**
   * Time that is considered fast enough for a method to be executed.
   *
   * <p>This threshold can be overriden with the <code>profiling</code>
   * setting.
   */
  static public long profiling = DEFAULT_PROFILING_THRESHOLD;

  private static String binarySQL() {
    // This adds a BINARY keyword only on MySQL, and returns an empty string on other backends.
    return "mysql".equalsIgnoreCase(getDatabaseType()) ? " BINARY" : "";
  }

  static {
    String profilingMs = GlobalSettings.get("profiling");
    if (profilingMs != null)
      try {
        // A "profiling" setting that is not a number falls back to the default of 5000 ms. A
        // missing setting leaves the default in place.
        profiling = Long.parseLong(profilingMs);
      } catch (NumberFormatException ex) {
        profiling = DEFAULT_PROFILING_THRESHOLD;
      }
  }

  /**
   * Log method execution time if it is longer than {@link #profiling}
   *
   * @param method method name
   * @param before when method was entered
   */
  private static void profiling(String method, long before) {
    profiling(method, null, before);
  }

  /**
   * Log method execution time if it is longer than {@link #profiling}
   *
   * @param method method name
   * @param sql    the SQL executed, if any
   * @param before when method was entered
   */
  private static void profiling(String method, @Nullable String sql, long before) {
    long after = System.currentTimeMillis();
    long diff = (after - before);
    // Only durations strictly above the threshold are logged, and they are logged as warnings.
    if (diff > profiling) {
      if (sql != null)
        LOGGER.warn("DB-JDO: {} ---> {}ms. \nSQL:{}", method, Long.valueOf(diff), sql);
      else
        LOGGER.warn("DB-JDO: {} ---> {}ms.", method, Long.valueOf(diff));
    }
  }

  private DatabaseQuery() { /* this is never used */ }


  /**
   * Escape the specified value to be used in a "like" operator.
   *
   * @param value The value to escape
   * @return The escaped value
   */
  protected static String escapeForLike(String value) {
    // Each %, _ or backslash gets a preceding backslash. For example, "a_b%" becomes "a\_b\%".
    return ESCAPE_LIKE_PATTERN.matcher(value).replaceAll("\\\\$0");
  }

  /**
   * Returns a call to 'toLowerCase' if the database backend is Postgresql,
   * to be used in JDO filters.
   *
   * @return '.toLowerCase()' or an empty string
   */
  protected static String lowerCase() {
    String type = getDatabaseType();
    return "postgresql".equalsIgnoreCase(type) ? ".toLowerCase()" : "";
  }

  /**
   * Returns a call to SQL 'lower' if the database backend is Postgresql
   *
   * @return the whole field name wrapped in 'lower'
   */
  protected static String lowerCaseSQL(String fieldname) {
    String type = getDatabaseType();
    return "postgresql".equalsIgnoreCase(type) ? "LOWER(" + fieldname + ")" : fieldname;
  }

  public static Integer[] getPersonalGroupsIndexVersionNumbers(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Personal groups are those whose name starts with 'member-'. Groups flagged 'f' or 'd' are
      // left out, and a null flags value counts as unflagged.
      String filter = "this.name.startsWith('member-') && this.name.indexOf('-') > 0";
      filter += " && (this.flags == null || (this.flags.indexOf('f') == -1 && this.flags.indexOf('d') == -1))";
      String declParams = "java.lang.Integer current,java.lang.Integer major";
      Map<String, Object> params = new HashMap<>();
      params.put("current", Settings.CURRENT_INDEX_VERSION);
      // Example: a CURRENT_INDEX_VERSION of 52013 gives (52013 / 10000) * 1000 = 5000, using
      // integer division. Versions at or above this floor count as "old", and anything below it
      // counts as "obsolete".
      params.put("major", (Settings.CURRENT_INDEX_VERSION.intValue() / 10000) * 1000);
      q = db.getPersistenceManager().newQuery(Group.class, filter + " && this.indexVersion == current");
      q.setResult("count(this.id)");
      q.declareParameters(declParams);
      Long current = (Long)q.executeWithMap(params);

      // Each filter reuses the same query, parameter declaration and map, so all three counts run
      // with the same "current" and "major" values. The three filters split groups by
      // indexVersion: equal to current, in [major, current), and null or below major.
      q.setFilter(filter + " && this.indexVersion < current && this.indexVersion >= major");
      Long old = (Long)q.executeWithMap(params);

      // includes indexVersion = null ..
      q.setFilter(filter + " && (this.indexVersion == null || this.indexVersion < major)");
      // A null indexVersion fails both comparisons in the first two filters, so only this branch
      // counts it. Dropping the null test would leave such groups out of all three totals.
      Long obsolete = (Long)q.executeWithMap(params);

      // The order of the result is fixed: current, old, obsolete. A null count is reported as
      // zero.
      return new Integer[]{
                current == null ? 0 : current.intValue(),
                old == null ? 0: old.intValue(),
                obsolete == null ? 0: obsolete.intValue()};
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPersonalGroupsIndexVersionNumbers", before);
    }
  }

  public static Integer[] getIndexVersionNumbers(Database db, @Nullable String groupPrefix) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Reserved group names and the member and archive families are excluded. The indexOf('-') >
      // 0 test keeps only names that contain a hyphen after the first character.
      String filter = "this.name != 'public' && this.name != 'admin' && this.name != 'member'" +
                      " && this.name != 'archive' && !this.name.startsWith('member-') && !this.name.startsWith('archive-')" +
                      " && this.name.indexOf('-') > 0";
      filter += " && (this.flags == null || (this.flags.indexOf('f') == -1 && this.flags.indexOf('d') == -1))";
      String declParams = "java.lang.Integer current,java.lang.Integer major";
      Map<String, Object> params = new HashMap<>();
      params.put("current", Settings.CURRENT_INDEX_VERSION);
      params.put("major", (Settings.CURRENT_INDEX_VERSION.intValue() / 10000) * 1000);
      // A null or empty prefix adds no name restriction. The prefix parameter is declared only
      // when it is used.
      if (!Strings.isEmpty(groupPrefix)) {
        declParams += ",java.lang.String prefix";
        filter += " && this.name.startsWith(prefix)";
        params.put("prefix", groupPrefix);
      }
      // This uses the same three-way split by indexVersion as
      // getPersonalGroupsIndexVersionNumbers. The counts follow the same order and use the same
      // null-to-zero rule.
      q = db.getPersistenceManager().newQuery(Group.class, filter + " && this.indexVersion == current");
      q.setResult("count(this.id)");
      q.declareParameters(declParams);
      Long current = (Long)q.executeWithMap(params);

      q.setFilter(filter + " && this.indexVersion < current && this.indexVersion >= major");
      Long old = (Long)q.executeWithMap(params);

      // includes indexVersion = null ..
      q.setFilter(filter + " && (this.indexVersion == null || this.indexVersion < major)");
      Long obsolete = (Long)q.executeWithMap(params);

      return new Integer[]{
                current == null ? 0 : current.intValue(),
                old == null ? 0: old.intValue(),
                obsolete == null ? 0: obsolete.intValue()};
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getIndexVersionNumbers", before);
    }
  }

  public static Collection<Group> getPersonalGroups(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder filter = new StringBuilder("this.name.startsWith('member-') && this.name.indexOf('-') > 0");
      filter.append(" && (this.flags == null || (this.flags.indexOf('f') == -1 && this.flags.indexOf('d') == -1))");
      q = db.getPersistenceManager().newQuery(Group.class, filter.toString());
      return new ArrayList<>((Collection<Group>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPersonalGroups", before);
    }
  }

  public static Collection<Group> getGroupsByPrefix(Database db, @Nullable String groupPrefix) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder filter = new StringBuilder("this.name != 'public' && this.name != 'admin' && this.name != 'member'" +
                      " && this.name != 'archive' && !this.name.startsWith('archive-') && !this.name.startsWith('member-')" +
                      " && this.name.indexOf('-') > 0 && (this.flags == null || (this.flags.indexOf('f') == -1 && this.flags.indexOf('d') == -1))");
      String declParams = null;
      Map<String, Object> params = new HashMap<>();
      if (!Strings.isEmpty(groupPrefix)) {
        declParams = "java.lang.String prefix";
        filter.append(" && this.name.startsWith(prefix)");
        params.put("prefix", groupPrefix);
      }
      q = db.getPersistenceManager().newQuery(Group.class, filter.toString());
      // With no prefix nothing is declared, and executeWithMap receives an empty map.
      if (declParams != null) q.declareParameters(declParams);
      return new ArrayList<>((Collection<Group>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupsByPrefix", before);
    }
  }

  public static String getTablesVersion(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Query.SQL, "SELECT count(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'DATABASE_METADATA'");
      List<String> nb = (List<String>)q.execute();
      // The information schema returns the count as its first row. A count of "0" means the
      // metadata table does not exist yet.
      if (nb.isEmpty())
        return "unknown";
      else if ("0".equals(nb.get(0))) {
        return "pre 4.04";
      } else {
        // This reassigns q, so the finally block closes only this second query.
        q = db.getPersistenceManager().newQuery(Query.SQL, "SELECT Version FROM DATABASE_METADATA");
        List<String> v = (List<String>)q.execute();
        return v.isEmpty() ? "unknown" : v.get(0);
      }
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getTablesVersion", before);
    }
  }

  public static boolean updateTablesVersion(Database db, String version) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Query.SQL, "UPDATE DATABASE_METADATA SET VERSION=?");
      Long nb = (Long)q.execute(version);
      // Success means exactly one row was updated. A metadata table with zero rows or several rows
      // returns false.
      if (nb.longValue() != 1) return false;
      return true;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("updateTablesVersion", before);
    }
  }

  //=================================================================================================
  // DB queries
  //=================================================================================================
  public static Collection<? extends DBObject> getCollection(Database db, Class<? extends DBObject> cl, Predicate p)
          throws QueryFailedException {

    long before = System.currentTimeMillis();
    PSQuery<? extends DBObject> pq = null;
    try {
      PSQuery<? extends DBObject> result;
      // For groups, the base filter excludes reserved and member groups, including archived member
      // groups. Other classes are only required to have a non-null id.
      result = new PSQuery<>(cl, cl.equals(Group.class) ?
                        "this.name != 'admin' && this.name != 'public' && this.name != 'member'" +
                        " && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')" :
                        "this.id != null",
                      p);
      return result.execute();
    } catch (QueryFailedException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      pq = null;
      // This calls p.toString() and cl.toString() even when nothing is logged, so neither p nor cl
      // may be null.
      profiling("getCollection of "+cl.toString()+" with predicate "+p.toString(), before);
    }
  }

  /**
   * Retrieves a "simple" collection of non-archived Groups (admin, public and member groups excluded).
   * A "simple" collection is a collection that is only used once, iterated,
   * and not meant to be kept around.
   *
   * @param db          the Database
   * @return a collection of 'simple' Groups obtained by querying the database table
   */
  public static Collection<Group> getAllNonArchivedGroupsCol(Database db) throws QueryFailedException {
    return getAllNonArchivedGroupsCol(db, false);
  }

  public static Collection<Group> getAllNonArchivedGroupsCol(Database db, boolean excludeProjects) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String filter = "this.name != 'admin' && this.name != 'public' && this.name != 'member'" +
                      " && !this.name.startsWith('member-') && (flags == null || flags.indexOf('d') == -1)";
      // Projects carry the 'f' flag, and this option excludes them as well.
      if (excludeProjects) filter += " && (flags == null || flags.indexOf('f') == -1)";
      q = db.getPersistenceManager().newQuery(Group.class, filter);
      return new ArrayList<>((Collection<Group>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getAllNonArchivedGroupsCol", before);
    }
  }


  public static List<Group> getGroupsByNameTitleprefix(Database db, int page, int pagesize, String nameprefix,
                                        String titleprefix, boolean archivedOnly, boolean oneMore) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String clause = "this.name != 'admin' && this.name != 'public' && this.name != 'member'" +
                      " && !this.name.startsWith('member-') && this.name != 'archive-member'" +
                      " && !this.name.startsWith('archive-member-')";
      // When both prefixes are given, the group matches if either one applies. When neither is
      // given, no prefix clause is added.
      if (nameprefix != null ||
              titleprefix != null) {
        clause += " && (";
        if (nameprefix != null) clause += "this.name.startsWith(nameprefix)" + (
                (titleprefix != null) ? " || " : "");
        if (titleprefix != null) {
          // The title prefix is lower-cased before binding. On PostgreSQL the title is also
          // lower-cased in the filter, which makes the match case-insensitive there. On other
          // backends the match depends on the database's own collation.
          clause += "this.title" + lowerCase() + ".startsWith(titleprefix)";
        }
        clause += ")";
      }
      if (archivedOnly)
        clause += " && flags.indexOf('d') != -1";
      else
        clause += " && (flags == null || flags.indexOf('d') == -1)";
      q = db.getPersistenceManager().newQuery(Group.class, clause);
      q.setOrdering("name ascending");
      setPaging(q, page, pagesize, oneMore);
      // Both parameters are always declared and passed, even when the filter uses neither of them
      // or only one.
      q.declareParameters("java.lang.String nameprefix, java.lang.String titleprefix");
      return new ArrayList<>((Collection<Group>)q.execute(nameprefix, titleprefix != null ? titleprefix.toLowerCase()
              : titleprefix));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupsByNameTitleprefix", before);
    }
  }


  public static List<Group> getGroupsByNameprefix(Database db, int page, int pagesize, String nameprefix,
                                                  boolean archivedOnly, boolean descendants, boolean groups, boolean oneMore) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String clause = "this.name != 'admin' && this.name != 'public' && this.name != 'member' && !this.name.startsWith('member-')" +
                      " && this.name != 'archive-member' && !this.name.startsWith('archive-member-')";

      if (!descendants) {
        // Without descendants, a name matches only if it has no further hyphen after the prefix.
        // For example, the prefix "acme-" matches "acme-docs" but not "acme-docs-old". With no
        // prefix, only names without any hyphen match.
        if (nameprefix != null)
          clause += " && this.name.startsWith(nameprefix) && this.name.substring(nameprefix.length()).indexOf('-') == -1";
        else
          clause += " && this.name.indexOf('-') == -1";
      }
      else {
        if (nameprefix != null) clause += " && this.name.startsWith(nameprefix)";
      }
      if (archivedOnly)
        clause += " && flags.indexOf('d') != -1";
      else
        clause += " && (flags == null || flags.indexOf('d') == -1)";
      // When groups is false, only entries flagged 'f' (projects) are returned. In that case a
      // null flags value is not matched.
      if (!groups) clause += " && flags.indexOf('f') != -1";
      q = db.getPersistenceManager().newQuery(Group.class, clause);
      q.setOrdering("name ascending");
      setPaging(q, page, pagesize, oneMore);
      if (nameprefix != null) {
        q.declareParameters("java.lang.String nameprefix");
        return new ArrayList<>((Collection<Group>)q.execute(nameprefix));
      } else
        return new ArrayList<>((Collection<Group>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupsByNameprefix", before);
    }
  }


  public static List<Host> getAllHostsAlpha(Database db, boolean external, int page, int pagesize, boolean plusone) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Host.class);
      if (external)
        q.setFilter("this.external");
      else
        q.setFilter("this.external == null || !this.external");
      q.setOrdering("name ascending");
      // The paging behaviour, including oneMore/plusone, comes from setPaging. The ordering is set
      // before paging so that pages follow name order.
      setPaging(q, page, pagesize, plusone);

      return new ArrayList<>((Collection<Host>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getAllHostsAlpha", before);
    }
  }

  /**
   * This currently loads all the GroupURIs in memory without paging.
   */
  public static Collection<GroupURI> getGroupURIsByHostNotSchemeOrNotPort(Database db, Host host, @Nullable String scheme,@Nullable  Integer port)
          throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String clause = "this.host.id == hid";
      String paramsDeclaration = "java.lang.Long hid";
      Map<String, Object> params = new HashMap<>();
      params.put("hid", host.getId());
      // When both scheme and port are given, a URI is returned if either one differs. Giving only
      // one of them tests that one alone, and giving neither returns every GroupURI on the host.
      if (scheme != null) {
        if (port != null) {
          clause += " && (this.scheme != thescheme || this.port != theport)";
          params.put("theport", port);
          // The port is declared as java.lang.Long, while the value put in the map is an Integer.
          paramsDeclaration += ", java.lang.Long theport";
        }
        else {
          clause += " && this.scheme != thescheme";
        }
        params.put("thescheme", scheme);
        paramsDeclaration += ", java.lang.String thescheme";
      }
      else if (port != null) {
        clause += " && this.port != theport";
        params.put("theport", port);
        paramsDeclaration += ", java.lang.Long theport";
      }
      q = db.getPersistenceManager().newQuery(GroupURI.class, clause);
      q.declareParameters(paramsDeclaration);
      return new ArrayList<>((Collection<GroupURI>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupURIsByHostNotSchemeOrNotPort", before);
    }
  }

  /**
   * This currently loads all the URIs in memory without paging.
   */
  public static Collection<URI> getURIsByHost(Database db, Host host)
          throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(URI.class, "this.host.id == hid");
      q.declareParameters("java.lang.Long hid");
      return new ArrayList<>((Collection<URI>)q.execute(host.getId()));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getURIsByHost", before);
    }
  }

  /**
   * This currently loads all the URIs in memory without paging.
   */
  public static Collection<URI> getURIsByHostNotSchemeOrNotPort(Database db, Host host, @Nullable String scheme , @Nullable Integer port)
          throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String clause = "this.host.id == hid";
      String paramsDeclaration = "java.lang.Long hid";
      Map<String, Object> params = new HashMap<>();
      params.put("hid", host.getId());
      // This uses the same scheme/port logic as getGroupURIsByHostNotSchemeOrNotPort, but applies
      // it to URI rows.
      if (scheme != null) {
        if (port != null) {
          clause += " && (this.scheme != thescheme || this.port != theport)";
          params.put("theport", port);
          paramsDeclaration += ", java.lang.Long theport";
        }
        else {
          clause += " && this.scheme != thescheme";
        }
        params.put("thescheme", scheme);
        paramsDeclaration += ", java.lang.String thescheme";
      }
      else if (port != null) {
        clause += " && this.port != theport";
        params.put("theport", port);
        paramsDeclaration += ", java.lang.Long theport";
      }
      q = db.getPersistenceManager().newQuery(URI.class, clause);
      q.declareParameters(paramsDeclaration);
      return new ArrayList<>((Collection<URI>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getURIsByHostNotSchemeOrNotPort", before);
    }
  }


  public static Collection<Locator> getLocatorsForPublicationByURI(Database db, long uriid, XLink pub_xlink) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT L.LocatorID as LocatorID, Fragment, Accepted, Behavior, URIID");
      sql.append(" FROM PUBLICATION_FOR_LOCATOR PFL, LOCATOR L");
      sql.append(" where L.LocatorID = PFL.LocatorID");
      // The ids are concatenated directly into the SQL. They are numeric: uriid is a long, and
      // pub_xlink.getId() supplies the XLink id.
      sql.append(" and PFL.XLinkID=" + pub_xlink.getId() + " and L.URIID=" + uriid);

      q = db.getPersistenceManager().newQuery(Query.SQL, sql.toString());
      // Setting the candidate class maps each result row to a Locator. The selected columns must
      // therefore match Locator's fields.
      q.setClass(Locator.class);
      return new ArrayList<>((List<Locator>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getLocatorsForPublicationByURI", before);
    }
  }

}
