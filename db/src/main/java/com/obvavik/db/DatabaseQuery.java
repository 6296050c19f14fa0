package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.ReverseXRefs;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.XLinks;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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
@SuppressWarnings({"deprecation", "unchecked"})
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
    return "postgresql".equalsIgnoreCase(getDatabaseType()) ? ".toLowerCase()" : "";
  }

  /**
   * Returns a call to SQL 'lower' if the database backend is Postgresql
   *
   * @return the whole field name wrapped in 'lower'
   */
  protected static String lowerCaseSQL(String fieldname) {
    return "postgresql".equalsIgnoreCase(getDatabaseType()) ? "LOWER(" + fieldname + ")" : fieldname;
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
      PSQuery<? extends DBObject> query;
      // For groups, the base filter excludes reserved and member groups, including archived member
      // groups. Other classes are only required to have a non-null id.
      query = new PSQuery<>(cl, cl.equals(Group.class) ?
                        "this.name != 'admin' && this.name != 'public' && this.name != 'member'" +
                        " && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')" :
                        "this.id != null",
                      p);
      return query.execute();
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
                                                  boolean archivedOnly, boolean descendants, boolean groups) throws QueryFailedException {
    return getGroupsByNameprefix(db, page, pagesize, nameprefix, archivedOnly, descendants, groups, false);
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


  public static List<Host> getAllHostsAlpha(Database db, boolean external, int page, int pagesize) throws QueryFailedException {
    return getAllHostsAlpha(db, external, page, pagesize, false);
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

  /**
   * The Locators for a publication and version.
   *
   * @param db the underlying database
   * @param pub_xlink the XLink of the publication version
   *
   * @return the set of locators, or empty collection if none
   * @throws QueryFailedException if a query fails
   */
  public static Collection<Locator> getLocatorsForPublication(Database db, XLink pub_xlink)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT L.LocatorID as LocatorID, Fragment, Accepted, Behavior, URIID");
      sql.append(" FROM PUBLICATION_FOR_LOCATOR PFL, LOCATOR L");
      sql.append(" where L.LocatorID = PFL.LocatorID");
      sql.append(" and PFL.XLinkID=").append(pub_xlink.getId());
      // The publication XLink id is appended as a number straight into the SQL text; the query has
      // no bound parameters.
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      // Setting the candidate class makes the SQL rows map onto Locator objects, so the selected
      // column names must match the Locator fields.
      q.setClass(Locator.class);
      // The results are copied into a new list before the finally block runs closeAll, because
      // closeAll invalidates the result collection the query returned.
      return new ArrayList<>((List<Locator>)q.execute());
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      // This runs on success and on failure, so no query result stays open. It does not catch
      // anything, so a failure while closing would replace the original exception.
      if (q != null) q.closeAll();
      q = null;
      profiling("getLocatorsForPublication", before);
    }
  }

  /**
   * All URIs for a publication version
   *
   * @param db the database
   * @param pub_xlink a publication version
   *
   * @return the set of associated URIs
   * @throws QueryFailedException
   */
  public static Collection<URI> getURIsForPublication(Database db, XLink pub_xlink)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Columns that exist in more than one joined table (Behavior, URIID, XLinkID) are qualified
      // with U and aliased, so that they map onto URI fields and not onto LOCATOR columns.
      StringBuilder sql = new StringBuilder("SELECT DISTINCT ARCHIVED, U.BEHAVIOR AS Behavior, " +
              "DATEARCHIVED, DATECREATED, DESCRIPTION, DOCID, FOLDER, U.URIID AS URIID, " +
              "LABELS, LASTMODIFIED, PARENTPATH, PATH, PORT, SCHEME, SIZE, TYPE, " +
              "USERTITLE, HOSTID, U.XLINKID AS XLinkID, DRAFTEDITXLINKID, PATHHASH " +
              "FROM URI U");
      sql.append(" INNER JOIN LOCATOR L ON L.URIID = U.URIID");
      sql.append(" INNER JOIN PUBLICATION_FOR_LOCATOR PFL ON PFL.LocatorID = L.LocatorID");
      sql.append(" WHERE PFL.XLinkID=").append(pub_xlink.getId());
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);
      return new ArrayList<>((List<URI>)q.execute());
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getURIsForPublication", before);
    }
  }

  /**
   * @param db the database manager
   * @param host the host to find
   *
   * @return true if the host is referenced by any group URI or URI
   * @throws QueryFailedException if a query fails
   */
  public static boolean isHostReferenced(Database db, Host host) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q1 = null;
    Query q2 = null;
    try {
      q1 =
          db.getPersistenceManager().newQuery(GroupURI.class,
              "this.host.id == hid");
      q1.declareParameters("java.lang.Long hid");
      // Only the count is fetched, so no GroupURI objects are loaded just to test whether a
      // reference exists.
      q1.setResult("COUNT(this.id)");
      // A count of zero means no group URI uses the host, and the URI table is checked next.
      Long count = (Long) q1.execute(host.getId());
      if (count > 0) {
        return true;
      }

      // The second query only runs when the first count is zero. The method returns true as soon
      // as either table has a reference.
      q2 =
          db.getPersistenceManager().newQuery(URI.class,
              "this.host.id == hid");
      q2.declareParameters("java.lang.Long hid");
      q2.setResult("COUNT(this)");
      count = (Long) q2.execute(host.getId());
      if (count > 0) {
        return true;
      }
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // Either query may still be null if the first one returned early or if query creation
      // failed, so each is checked before it is closed.
      if (q1 != null) {
        q1.closeAll();
      }
      q1 = null;
      if (q2 != null) {
        q2.closeAll();
      }
      q2 = null;
      profiling("isHostReferenced", before);
    }
    // Reached only when both counts are zero.
    return false;
  }

  /**
   * @return all members as a collection
   * @throws QueryFailedException
   */
  public static Collection<Member> getAllMembersCol(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class);
      // This loads every Member into memory. getAllMembersListAlpha provides the paged form.
      return new ArrayList<Member>((Collection<Member>) q.execute());
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getAllMembersCol", before);
    }
  }

  /**
   * Execute a SQL query and return the result.
   *
   * Note that it doesn't validate or sterilise the query, so it's up to user to make sure they are
   * not doing something malicious.
   *
   * @param db the database connection
   * @param sql the SQL command to execute
   * @param out the writer to send result
   *
   * @throws QueryFailedException would be thrown when problem occurs when executing the query.
   */
  public static void executeSQLQuery(Database db, String sql, PrintWriter out)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // The SQL is run exactly as given. Whatever the caller passes is executed against the
      // database.
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
      Collection<Object> result = (Collection<Object>)q.execute();
      // For example, one row prints "Found 1 result:" and three rows print "Found 3 results:".
      out.println("Found " + result.size() + " result" + (result.size() == 1 ? "" : "s") + ":");
      for (Object object : result) {
        // Multi-column rows come back as Object arrays. Single-column rows come back as the bare
        // value.
        if (object instanceof Object[]) {
          // If an object is an array, we simply output the values separated by comma
          Object [] objs = (Object [])object;
          for (int i = 0; i < objs.length; i++) {
            if (i != 0) out.print(",");
            out.print(objs[i]);
          }
        } else if (object instanceof String || object instanceof Long) {
          // If it is String or Long, we print it as is
          out.print(object);
        } else {
          // Any row that is not an array, String or Long is shown only by its class name, not by
          // its value.
          out.print("Unknown class for result: " + object.getClass());
        }
        out.println();
      }
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      // The full SQL text is part of the profiling label, so every distinct statement gets its own
      // label.
      profiling("executeSQLQuery " + sql, before);
    }
  }

  /**
   * @param page the page to return
   * @param pagesize the number of members per page
   *
   * @return all members as a collection
   * @throws QueryFailedException
   */
  public static Collection<Member> getAllMembersListAlpha(Database db, int page, int pagesize)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class);
      // Ordering must be set before paging, so that a given page holds the same members on each
      // call.
      q.setOrdering("surname ascending");
      // How page is numbered and what a zero or negative pagesize does are decided by setPaging.
      setPaging(q, page, pagesize);
      return new ArrayList<Member>((Collection<Member>) q.execute());
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getAllMembersListAlpha", before);
    }
  }

  /**
   * Get group object by its ID
   *
   * @param db Database instance
   * @param id the ID of the group
   *
   * @return the group if it exists
   */
  public static @Nullable Group getGroupById(Database db, Long id) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager()
          .newQuery(Group.class, "id == theid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long theid");
      // With unique set, execute returns a single Group, or null if no row has this id, instead of
      // a collection.
      q.setUnique(true);
      return (Group) q.execute(id);
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getGroupById", before);
    }
  }

  /**
   * Get all non-archived projects as a collection
   *
   * @param db the DB instance
   *
   * @return the collection of projects
   * @throws QueryFailedException
   */
  public static Collection<com.obvavik.db.model.Group> getAllNonArchivedProjects(Database db)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q =
          db.getPersistenceManager()
              .newQuery(
                  com.obvavik.db.model.Group.class,
                  "flags.indexOf('f') != -1 && flags.indexOf('d') == -1 && "
                      + "this.name != 'member' && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')");
      return new ArrayList<com.obvavik.db.model.Group>(
          (Collection<com.obvavik.db.model.Group>) q.execute());
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getAllNonArchivedProjects", before);
    }
  }

  /**
   * Get all projects as a collection
   * @param db the DB instance
   *
   * @return the collection of projects
   * @throws QueryFailedException
   */
  public static Collection<Group> getAllProjects(Database db)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q =
          db.getPersistenceManager()
              .newQuery(
                  Group.class,
                  "flags.indexOf('f') != -1 && "
                      + "this.name != 'member' && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')");
      return new ArrayList<Group>((Collection<Group>) q.execute());
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getAllProjects", before);
    }
  }

  /**
   * Query for a group with a specified name / group name
   *
   * @param db Database instance
   * @param name Name of the group to be queried
   * @return the group found or NULL
   */
  public static @Nullable Group getGroupByName(Database db, String name) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager()
          .newQuery(Group.class, "this.name == thename");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      // The name is expected to match at most one group; with unique set, execute returns that
      // group or null.
      q.setUnique(true);
      return (Group) q.execute(name);
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getGroupByName", before);
    }
  }

  /**
   * Returns every group whose name starts with the prefix. Archived groups and member groups are
   * not filtered out.
   */
  public static Collection<Group> getGroupsByNameStartsWith(Database db, String prefix) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager()
          .newQuery(Group.class, "name.startsWith(thename)");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      // The prefix is bound as a parameter, not concatenated into the filter text.
      return new ArrayList<Group>((Collection<Group>)q.execute(prefix));
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getGroupsByNameStartsWith", before);
    }
  }

  /**
   * Query for groups with a specified control-group name
   *
   * @param db Database instance
   * @param groupname Name of the control-group to be queried
   * @param includeArchived Include archived
   * @return the set of groups found (empty if none)
   */
  public static Collection<Group> getGroupsByControlGroupNameCol(Database db, String groupname, boolean includeArchived)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // When archived groups are excluded, a null flags value is treated as not archived, because
      // the null test comes before indexOf.
      String clause = includeArchived ? "" : " && (flags == null || flags.indexOf('d') == -1)";
      q = db.getPersistenceManager()
          .newQuery(Group.class, "controlGroupName == thename"+clause);
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      return new ArrayList<Group>((Collection<Group>)q.execute(groupname));
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getGroupsByControlGroupNameCol", before);
    }
  }

  /**
   * Query for groups with a specified owner
   *
   * @param db Database instance
   * @param owner Owner of the group to be queried
   * @return The groups in the specified owner
   */
  public static Collection<Group> getGroupsByOwnerColAlpha(Database db, String owner) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q =
          db.getPersistenceManager()
              .newQuery(
                  Group.class,
                  "owner == thename && "
                      + "this.name != 'member' && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      q.setOrdering("name ascending");
      return new ArrayList<Group>((Collection<Group>) q.execute(owner));
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getGroupsByOwnerColAlpha", before);
    }
  }

  /**
   * Query for all non-archived groups that have the given owner directory
   *
   * @param db Database instance
   * @param ownerDir Owner directory of the group to be queried
   * @return The groups in the specified owner directory
   */
  public static Collection<Group> getGroupsByOwnerDirectoryNonArchivedCol(Database db, String ownerDir) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q =
          db.getPersistenceManager()
              .newQuery(
                  Group.class,
                  "this.ownerDirectory == thename && "
                      + "this.name != 'member' && !this.name.startsWith('member-') && (flags == null || flags.indexOf('d') == -1)");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      return new ArrayList<Group>((Collection<Group>) q.execute(ownerDir));
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      // The profiling label is different from the method name.
      profiling("getGroupsByOwnerDirectoryCol", before);
    }
  }

  /**
   * Return the group URI for group query
   *
   * @return the collection of GroupURIForGroup objects
   * @throws QueryFailedException
   */
  public static Collection<GroupURIForGroup> getGroupURIForGroupsByURI(Database db, URI uri)
      throws QueryFailedException {
    PSQuery<GroupURIForGroup> query = new PSQuery<GroupURIForGroup>(GroupURIForGroup.class, db);
    query.addClause("guris.contains(this.groupURI)");
    // The parameter value is the URI's own collection of group URIs. The query keeps the links
    // whose groupURI is in that collection.
    query.addParameter("java.util.Collection guris", uri.getGroupURIsCol());
    // DISTINCT stops the same link from being returned more than once.
    query.setResult("DISTINCT this");
    return query.execute();
  }

  /**
   * Get the group URIs of a URI for a group
   *
   * @param db database
   * @param uri The URI of the document to be queried
   * @param group The group
   * @return The collection of GroupURI objects
   * @throws QueryFailedException
   */
  public static Collection<GroupURI> getGroupURIsByURIGroup(Database db, URI uri, Group group)
      throws QueryFailedException {
    // The candidate class is GroupURIForGroup, while the result is set to its groupURI, which
    // matches the declared GroupURI element type.
    PSQuery<GroupURI> query = new PSQuery<GroupURI>(GroupURIForGroup.class, db);
    query.addClause("guris.contains(this.groupURI) && this.group.id == groupid");
    query.addParameter("java.util.Collection guris", uri.getGroupURIsCol());
    query.addParameter("Long groupid", group.getId());
    query.setResult("DISTINCT this.groupURI");
    return query.execute();
  }

  /**
   * Return the list of Groups for a given document's ID.
   *
   * @param db database
   * @param uriid The URI id of the document to be queried
   * @return The collection of Group objects
   * @throws QueryFailedException
   */
  public static Collection<Group> getGroupsByURIIdCol(Database db, Long uriid)
      throws QueryFailedException {
    // getURIById may return null for an unknown id. queryGroupsByURIIdCol then reads the group
    // URIs of that value without checking it first.
    return queryGroupsByURIIdCol(db, getURIById(db, uriid)).execute();
  }

  /**
   * Return the list of Groups for a given document's ID.
   *
   * @param db database
   * @param uriid The URI id of the document to be queried
   * @param names The names of the groups to exclude from results
   *
   * @return The collection of Group objects
   * @throws QueryFailedException
   */
  public static Collection<Group> getGroupsByURIIdColNameNotEquals(Database db, Long uriid,
      String[] names) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q1 = null;
    Query q2 = null;
    try {
      Collection<GroupURI> guris =  null;
      URI uri = getURIById(db, uriid);
      // An unknown uriid leaves guris null, and the method falls through to the empty list.
      if (null != uri) {
        guris = uri.getGroupURIsCol();
      }
      // A URI with no group URIs never runs a query and gets an empty list.
      if (guris != null && !guris.isEmpty()) {
        StringBuilder clause = new StringBuilder("guris.contains(this.groupURI)");
        StringBuilder paramsDeclaration = new StringBuilder("java.util.Collection guris");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("guris", guris);
        if (names != null) {
          for (String name : names) {
            // Each excluded name is bound to its own parameter, named by unique, so that several
            // names do not clash in the declaration or in the map.
            String unique = unique("name", name);
            // The appended text starts with "&&" with no leading space, directly after the
            // previous term.
            clause.append("&& this.group.name != ").append(unique);
            paramsDeclaration.append(", java.lang.String "+unique);
            params.put(unique, name);
          }
        }
        q1 = db.getPersistenceManager().newQuery(GroupURIForGroup.class, clause.toString());
        q1.declareParameters(paramsDeclaration.toString());
        q1.setResult("DISTINCT this.group");
        // This orders by the GroupURIForGroup link id while returning the distinct groups.
        // queryGroupsByURIIdCol orders by the group id.
        q1.setOrdering("this.id ascending");

        return new ArrayList<Group>((Collection<Group>)q1.executeWithMap(params));
      }
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q1)
        q1.closeAll();
      q1 = null;
      if (null != q2)
        q2.closeAll();
      q2 = null;
      // The profiling label is shared with getGroupsByURIIdCol.
      profiling("getGroupsByURIIdCol", before);
    }
    return Collections.emptyList();
  }

  /**
   * Returns the query without running it, so callers can execute it or adjust it first. Nothing is
   * opened until execute is called.
   */
  public static PSQuery<Group> queryGroupsByURIIdCol(Database db, URI uri) {
    PSQuery<Group> query = new PSQuery<Group>(GroupURIForGroup.class, db);
    query.addClause("guris.contains(this.groupURI)");
    query.addParameter("java.util.Collection guris", uri.getGroupURIsCol());
    query.setResult("DISTINCT this.group");
    // The groups come back in ascending group id order.
    query.setOrdering("this.group.id ascending");

    return query;
  }

  /**
   * Return the list of XLinks by a Group.
   *
   * @param db database
   * @param gp The group in which we are interested
   * @return The collection of GroupForXLinks objects
   * @throws QueryFailedException
   */
  public static Collection<GroupForXLink> getGroupForXLinksByGroup(Database db, Group gp)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(GroupForXLink.class, "this.group.id == gid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long gid");
      return new ArrayList<GroupForXLink>((Collection<GroupForXLink>) q.execute(gp.getId()));
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getGroupForXLinksByGroup", before);
    }
  }

  /**
   * Get group URI object by its ID
   *
   * @param db Database instance
   * @param id the ID of the group URI
   *
   * @return the group URI if it exists
   */
  public static @Nullable GroupURI getGroupURIById(Database db, Long id) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager()
          .newQuery(GroupURI.class, "id == theid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long theid");
      q.setUnique(true);
      return (GroupURI) q.execute(id);
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getGroupURIById", before);
    }
  }

  /**
   * Get the group-URI with its scheme, host, and path
   *
   * @param db Database instance
   * @param scheme the scheme of the URI
   * @param host the host of the URI
   * @param port the port of the URI
   * @param path the path of the URI
   *
   * @return the group-URI
   * @throws QueryFailedException if an error occurs
   */
  public static @Nullable GroupURI getGroupURIBySchemeHostPortPath(Database db, String scheme,
      String host, Integer port, String path) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q =
          db.getPersistenceManager().newQuery(GroupURI.class,
              "scheme == thescheme && port == theport && path" + lowerCase() + " == thepath && host.name == thehost");
      q.declareImports("import java.lang.String; import java.lang.Integer");
      q.declareParameters("java.lang.String thescheme, java.lang.Integer theport, "
          + "java.lang.String thepath, java.lang.String thehost");
      q.setUnique(true);
      // The array order must match the declared parameter order: scheme, port, path, host.
      return (GroupURI) q.executeWithArray(new Object[] {scheme, port, path.toLowerCase(), host});
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (null != q)
        q.closeAll();
      q = null;
      profiling("getGroupURIBySchemeHostPortPath", before);
    }
  }

  /**
   * Returns a GroupURI that points to the general discussion folder of the group.
   *
   * @param db database instance
   * @param group the group which will be used to create the URI and find associated
   *        Group - URI pair
   *
   * @return the GroupURI which points to the general discussion folder of the group.
   */
  public static @Nullable GroupURI getGeneralDiscussionGroupURI(Database db, Group group)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q =
          db.getPersistenceManager().newQuery(GroupURIForGroup.class,
              "this.groupURI.path.indexOf(path) > 1 && this.group.id == groupid");
      q.declareParameters("String path, Long groupid");
      q.setResult("this.groupURI");
      q.setUnique(true);
      // The search string is built from the group id, for example group 42 gives
      // "/com.obvavik.general/42". Ids such as 420 also contain this string.
      return (GroupURI) q.executeWithArray(new Object[] {"/com.obvavik.general/" + group.getId(), group.getId()});
    } catch (JDOException ex) {
        DatabaseQuery.logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      // The profiling label is the one used by getGroupURIBySchemeHostPortPath.
      profiling("getGroupURIBySchemeHostPortPath", before);
    }
  }

  /**
   * @param db the database
   * @param guri a group URI
   * @param group
   *
   * @return the GroupURIForGroup for this combination, or null if none.
   * @throws QueryFailedException
   */
  public static @Nullable GroupURIForGroup getGroupURIForGroupByGroupURI(Database db, GroupURI guri, Group group)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q =
          db.getPersistenceManager().newQuery(GroupURIForGroup.class, "this.groupURI.id == guriid && this.group.id == groupid");
      q.declareParameters("Long guriid, Long groupid");
      // At most one link is expected for a given group URI and group; null means they are not
      // linked.
      q.setUnique(true);
      return (GroupURIForGroup)q.executeWithArray(new Object[] {guri.getId(), group.getId()});
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupURIForGroupByGroupURI", before);
    }
  }

  /**
   * Logs an error message with the message of the exception and of its cause, if any.
   * @param ex the exception to log
   */
  public static void logDatabaseException(Throwable ex) {
    // The cause's message is added to the log text when there is a cause, and the full exception
    // with its stack trace is logged as well.
    LOGGER.error(ex.getMessage()+(ex.getCause() != null ? ": "+ex.getCause().getMessage() : ""), ex);
  }

  /**
   * Get all group URIs by scheme, host, port and subpath.
   *
   * @param db database instance
   * @param scheme the scheme
   * @param host the host name
   * @param port the port
   * @param subpath the path to find
   *
   * @return the collection of group URIs
   * @throws QueryFailedException
   */
  public static Collection<GroupURI> getGroupURIsBySchemeHostPortSubpathCol(Database db,
      String scheme, String host, Integer port, String subpath) throws QueryFailedException {
    // Both boolean flags are passed as true.
    return getGroupURIsBySchemeHostPortSuperSubpathCol(db, scheme, host, port, subpath, true, true);
  }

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
  
  /**
   * @return the member with this email (case ignored) whose first name and surname, joined by a
   *         space, are the full name (case ignored); null if there is none
   */
  @SuppressWarnings("unchecked")
  public static @Nullable Member getMemberByFullNameEmail(Database db, @Nullable String fullname, String email) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class, "email"+lowerCase()+" == theemail");
      q.declareParameters("java.lang.String theemail");
      for (Member m : (Collection<Member>)q.execute(email.toLowerCase())) {
        if (fullname != null && fullname.equalsIgnoreCase(m.getFirstName()+" "+m.getSurname())) return m;
      }
      return null;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberByFullNameEmail", before);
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
      q = db.getPersistenceManager().newQuery(MemberForGroup.class, "(this.member.id == mid && this.group.id == gid)");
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
   * Returns a query for the MemberForGroup of the group (without its subgroups) matching the
   * details provided, ordered by members' surname, first name and member id. A null value is not
   * used as a filter; as in {@link #sqlMemberForGroupByGroupIDDetailsSubgroups}, an empty field
   * value matches a field that is not set.
   */
  public static PSQuery<MemberForGroup> queryMemberForGroupByGroupIDDetails(Database db, Long groupid, @Nullable String username,
      @Nullable String firstname, @Nullable String surname, @Nullable String email, @Nullable Role role,
      @Nullable MemberForGroupStatus status, @Nullable Map<String, String> fields, int page, int pagesize) {
    Predicate pred = new Predicate(db);
    StringBuilder clause = new StringBuilder("this.group.id == thegroupid");
    pred.addParam("java.lang.Long thegroupid", groupid);
    String[] names = {"username", "firstName", "surname", "email"};
    String[] values = {username, firstname, surname, email};
    for (int i = 0; i < names.length; i++) {
      if (values[i] == null) continue;
      clause.append(" && this.member.").append(names[i]).append(lowerCase()).append(" == the").append(names[i]);
      pred.addParam("java.lang.String the"+names[i], values[i].toLowerCase());
    }
    if (role != null) {
      clause.append(" && this.editor == ").append(role.isEditor());
      clause.append(role.isModerator() ? " && this.moderator != null" : " && this.moderator == null");
      for (char flag : new char[] {'g', 'e', 'a'}) {
        clause.append(role.hasFlag(flag) ? " && this.editorFlags.indexOf('"+flag+"') != -1"
            : " && (this.editorFlags == null || this.editorFlags.indexOf('"+flag+"') == -1)");
      }
    }
    if (status == MemberForGroupStatus.NORMAL) {
      clause.append(" && (this.editorFlags == null || this.editorFlags.indexOf('d') == -1)");
    } else if (status == MemberForGroupStatus.DISABLED) {
      clause.append(" && this.editorFlags.indexOf('d') != -1 && this.editorFlags.indexOf('n') == -1"
          + " && this.editorFlags.indexOf('s') == -1 && this.editorFlags.indexOf('m') == -1");
    } else if (status == MemberForGroupStatus.INVITED) {
      clause.append(" && this.editorFlags.indexOf('n') != -1");
    } else if (status == MemberForGroupStatus.SELF_INVITED) {
      clause.append(" && this.editorFlags.indexOf('s') != -1");
    } else if (status == MemberForGroupStatus.MODERATED) {
      clause.append(" && this.editorFlags.indexOf('m') != -1");
    }
    for (int i = 1; fields != null && i <= 15; i++) {
      String value = fields.get("field"+i);
      if (value == null) continue;
      if (value.isEmpty()) clause.append(" && this.memberGroupDetails.field").append(i).append(" == null");
      else {
        clause.append(" && this.memberGroupDetails.field").append(i).append(" == thefield").append(i);
        pred.addParam("java.lang.String thefield"+i, value);
      }
    }
    pred.setClause(clause.toString());
    pred.setOrdering("this.member.surname ascending, this.member.firstName ascending, this.member.id ascending");
    PSQuery<MemberForGroup> query = new PSQuery<>(MemberForGroup.class, null, pred);
    query.setPaging(page, pagesize);
    return query;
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
  public static List<MemberForGroup> getMemberForGroupByGroupIDDetailsSubgroups(Database db, Long groupid, String username,
      String firstname, String surname, String email, Role role, @Nullable MemberForGroupStatus status, Map<String, String> fields,
      int pagesize) throws QueryFailedException {
    return getMemberForGroupByGroupIDDetailsSubgroups(db, groupid, null, username, firstname, surname, email, role,
        status == null ? Collections.emptyList() : Collections.singletonList(status), fields, true, 1, pagesize);
  }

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


  public static List<Member> getMembersByPrefixDomain(Database db, int page, int pagesize, @Nullable String prefix, @Nullable String domain, boolean oneMore)
      throws QueryFailedException {
    return getMembersByPrefixDomain(db, page, pagesize, prefix, domain, null, oneMore);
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
   * Get list of members whose properties contain all of the specified values that are not empty;
   * with a project name, only members of the groups of that project ("project-...").
   */
  @SuppressWarnings("unchecked")
  public static Collection<Member> getMembersByUsernameEmailNameContainsProjectNameList(Database db, int page, int pagesize,
      @Nullable String username, @Nullable String email, @Nullable String firstname, @Nullable String surname,
      @Nullable String projectname) throws QueryFailedException {
    String[] names = {"username", "email", "firstName", "surname"};
    String[] values = {username, email, firstname, surname};
    String member = projectname != null ? "mfg.member." : "this.";
    StringBuilder clause = new StringBuilder(projectname != null ? "mfg.group.name.startsWith(projectprefix)" : "");
    Map<String, Object> params = new HashMap<>();
    StringBuilder paramsDecl = new StringBuilder(projectname != null ? "java.lang.String projectprefix" : "");
    if (projectname != null) params.put("projectprefix", projectname+"-");
    for (int i = 0; i < names.length; i++) {
      if (Strings.isEmpty(values[i])) continue;
      if (clause.length() > 0) clause.append(" && ");
      clause.append(member).append(names[i]).append(lowerCase()).append(".indexOf(the").append(names[i]).append(") != -1");
      if (paramsDecl.length() > 0) paramsDecl.append(", ");
      paramsDecl.append("java.lang.String the").append(names[i]);
      params.put("the"+names[i], values[i].toLowerCase());
    }
    // Without any value to look for, no member is listed
    if (params.size() == (projectname != null ? 1 : 0)) return Collections.emptyList();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      if (projectname != null) {
        q = db.getPersistenceManager().newQuery("SELECT DISTINCT mfg.member FROM com.obvavik.db.model.MemberForGroup mfg WHERE "+clause);
        q.setClass(MemberForGroup.class);
        q.setOrdering("mfg.member.surname ascending, mfg.member.firstName ascending");
      } else {
        q = db.getPersistenceManager().newQuery(Member.class, clause.toString());
        q.setOrdering("this.surname ascending, this.firstName ascending");
      }
      q.declareParameters(paramsDecl.toString());
      setPaging(q, page, pagesize);
      return new ArrayList<>((Collection<Member>)q.executeWithMap(params));
    } catch(JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if(q != null) q.closeAll();
      q = null;
      profiling("getMembersByUsernameEmailNameContainsProjectNameList", before);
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

  /**
   * Return the number of URIs matching the scheme, host, port and path pattern.
   * <p>
   * The path is lower-cased and matched with LIKE.
   * <p>
   *
   * @param db       The database.
   * @param scheme   The scheme to match.
   * @param host     The hostname to match.
   * @param port     The port number to match.
   * @param path     The path.
   * @param behavior The behavior to match (can be null).
   *
   * @return The number of matching URIs.
   *
   * @throws QueryFailedException If the query failed.
   */
  public static int getURICountBySchemeHostPortPathLike(Database db, String scheme, String host, Integer port, String path, String behavior)
      throws QueryFailedException {
    long before = System.currentTimeMillis();

    // The path is converted to its database form first and then lower-cased. It is compared with a
    // lower-cased column through LIKE, so the match ignores case and any wildcards in the path
    // stay active.
    path = Rules.uriEncodedPathToDBPath(path).toLowerCase();

    javax.jdo.Query q = null;
    try {
      // The Behavior condition is added only when a behavior is given, and its parameter is added
      // under the same condition further down.
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "SELECT COUNT(U.URIID) FROM URI U WHERE U.Scheme = :ascheme AND U.Port = :aport AND "+lowerCaseSQL("U.Path")+" LIKE :apath AND U.HostID IN (SELECT H.HostID FROM HOST H WHERE H.Name = :ahost)"+(behavior == null ? "" : " AND U.Behavior = :abehavior" ));

      Map<String, Object> params = new HashMap<>();
      params.put("ascheme", scheme);
      params.put("aport", port);
      params.put("apath", path);
      params.put("ahost", host);
      // The parameter map must match the placeholders in the SQL, so "abehavior" is added only
      // when the clause uses it.
      if (behavior != null) params.put("abehavior", behavior);

      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
      // COUNT returns exactly one row, which is read as a Long and narrowed to an int.
      return ((Long)results.toArray()[0]).intValue();
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      // Records the elapsed time since "before", whether the method returned normally or threw.
      profiling("getURICountBySchemeHostPortPathLike", before);
    }
  }

  /**
   * Return the matching URI.
   * <p>
   * @param db     The database.
   * @param scheme The scheme to match.
   * @param port   The port number to match.
   * @param path   The path.
   *
   * @return The matching URI or null.
   *
   * @throws QueryFailedException If the query failed.
   */
  public static @Nullable URI getURIBySchemePortPath(Database db, String scheme, Integer port, String path)
      throws QueryFailedException {
    long before = System.currentTimeMillis();

    final String tolowercase = lowerCase();

    javax.jdo.Query q = null;
    try {
      // The lowerCase() suffix is applied to the path field so that it can be compared with the
      // already lower-cased parameter, making the equality ignore case.
      q = db.getPersistenceManager().newQuery(URI.class, "scheme == thescheme && port == theport && path"+tolowercase+" == thepath");
      q.declareParameters("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath");
      q.declareImports("import java.lang.String; import java.lang.Integer");
      // Here the path is lower-cased before conversion, unlike the count query, which converts
      // first. A null path is passed through as null.
      Collection<URI> uris = (Collection<URI>)q.executeWithArray(new Object[]{scheme, port, Rules.uriEncodedPathToDBPath(path == null? null : path.toLowerCase())});

      // When several URIs match, only the first one the query returns is used, and that order is
      // not specified.
      if (uris.isEmpty()) return null;
      return uris.iterator().next();

    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getURIBySchemePortPath", before);
    }
  }

  /**
   * Returns the URIs of the given group URI that also belong to a group URI of a group other than the given group.
   * <p>
   * Returns the empty list if the group URI is null, if it doesn't have an id, or if the group is null.
   * <p>
   * @param db          The database.
   * @param defaultGuri The groupURI object.
   * @param group       The group object.
   *
   * @return a collection of uri objects.
   *
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsByGroupURISharedPSML(Database db, GroupURI defaultGuri, Group group)
          throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      // Returning here leaves q null, so the finally block skips closeAll but still records the
      // timing.
      if (defaultGuri == null || defaultGuri.getId() == null || group == null) return new ArrayList<>();

      StringBuilder clause = new StringBuilder();
      // DISTINCT is needed because a URI shared with several other groups would otherwise appear
      // once per matching group URI.
      clause.append("SELECT DISTINCT U.URIID AS URIID FROM URI U");
      clause.append(" INNER JOIN URI_FOR_DGROUPURI UFG ON UFG.URIID = U.URIID");
      // A second join on the same link table lets each URI from the given group URI be paired with
      // every group URI it belongs to. The condition on GURIFG then keeps the pairs whose group is
      // a different one.
      clause.append(" INNER JOIN URI_FOR_DGROUPURI UFG2 ON UFG2.URIID = U.URIID");
      clause.append(" INNER JOIN DGROUPURI_FOR_DGROUP GURIFG ON GURIFG.GroupURIID = UFG2.GroupURIID");
      clause.append(" WHERE UFG.GroupURIID = ").append(defaultGuri.getId());
      clause.append(" AND GURIFG.GroupID != ").append(group.getId());
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      q.setClass(URI.class);

      return new ArrayList<>((Collection<URI>) q.execute());
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getURIsByGroupURISharedPSML", before);
    }
  }

  /**
   * Returns all the URIs in the database that share the given group URI.
   * <p>
   * IMPORTANT: The guri should have its id set otherwise no results are returned.
   * Returns the empty list if the guri is null, or if it doesn't have an id.
   * <p>
   * @param db      The database.
   * @param guri    The group URI object.
   *
   * @return a collection of uri objects.
   *
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsByGroupURI(Database db, GroupURI guri) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      if (guri == null || guri.getId() == null) return new ArrayList<>();

      // The group URI parameter is matched as an object, which is why a group URI without an id is
      // rejected before the query runs.
      q = db.getPersistenceManager().newQuery(URI.class, ("this.groupURIs.contains(guri)"));
      q.declareParameters("com.obvavik.db.model.GroupURI guri");

      return new ArrayList<>((Collection<URI>) q.execute(guri));
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getURIsByGroupURI", before);
    }
  }

  /**
   * Returns all the PSML documents URIs in the database that share the given group URI.
   * <p>
   * IMPORTANT: The guri should have its id set otherwise no results are returned.
   * Returns the empty list if the guri is null, or if it doesn't have an id.
   * <p>
   * @param db      The database.
   * @param guri    The group URI object.
   *
   * @return a collection of uri objects.
   *
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsByGroupURIPSML(Database db, GroupURI guri) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      if (guri == null || guri.getId() == null) return new ArrayList<URI>();

      // Only URIs whose behavior starts with "psml-" are kept. A URI with no behavior is never
      // returned.
      q = db.getPersistenceManager().newQuery(URI.class, ("this.groupURIs.contains(guri) && this.behavior.startsWith('psml-')"));
      q.declareParameters("com.obvavik.db.model.GroupURI guri");

      return new ArrayList<>((Collection<URI>) q.execute(guri));
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getURIsByGroupURIPSML", before);
    }
  }

  /**
   * Return a list of the URIs directly within the folder which match the groupURI.
   * <p>
   * NB. The format of the results may change!!!
   * <p>
   * @param db           The database.
   * @param guri         The GroupURI object.
   * @param folderpath   The path of the folder.
   * @param onlyFolders  If true, only include URI of type 'folder'.
   * @param page         The page number (paging applies only if greater than 0).
   * @param pagesize     The page size.
   *
   * @return The filtered list of URIs.
   *
   * @throws QueryFailedException If the query failed.
   */
  @Deprecated public static List<URI> getURIsByGroupURIInFolder(Database db, GroupURI guri, String folderpath, boolean onlyFolders, int page, int pagesize) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;

    StringBuilder clause = new StringBuilder();

    try {
      clause.append("SELECT U.URIID AS URIID, U.Type, U.Path FROM URI U");
      clause.append(" INNER JOIN URI_FOR_DGROUPURI UFG ON UFG.URIID = U.URIID");
      // The guri must not be null, because getId is called here without the null guard used by the
      // other group URI queries.
      clause.append(" WHERE UFG.GroupURIID = ").append(guri.getId());
      clause.append(" AND U.Path != :thepath0");
      clause.append(" AND U.Path LIKE :thepath1");
      clause.append(" AND U.Path NOT LIKE :thepath2");

      if (onlyFolders)
        clause.append(" AND U.Type = 'folder'");

       // Fudge precedence: first order on (type=folder), second order on path
      clause.append(" ORDER BY U.Type!='folder', U.Path");

      Map<String, Object> params = new HashMap<>();

       // Match paths directly under the folder, excluding the folder itself and deeper paths
      String path = Rules.uriEncodedPathToDBPath(folderpath);

      // The three patterns together keep only direct children of the folder. For "/a/b", the value
      // "/a/b/" drops the folder's own entry and "/a/b/%" keeps "/a/b/c" and "/a/b/c/d". Then
      // "/a/b/%/%" removes "/a/b/c/d".
      params.put( "thepath0", path + "/" );
      // The folder path is escaped before the wildcard is added, so "%" or "_" inside a folder
      // name matches literally. The "!=" value on the line above is not escaped because it is an
      // exact comparison.
      params.put( "thepath1", escapeForLike(path) + "/%" );
      params.put( "thepath2", escapeForLike(path) + "/%/%" );

      // The requested size goes through getMaxPageSize before it is used, so the LIMIT is built
      // from the returned value rather than from the caller's size.
      int ps = getMaxPageSize(pagesize);

      // Paging is applied only when both the page number and the capped size are positive.
      // Otherwise every matching row is returned.
      if (page > 0 && ps > 0) {
        int start = (page - 1) * ps;
        // Fetches one row more than the page size so the caller can tell whether another page
        // follows. For example, page 3 with a page size of 20 gives a start of 40 and "LIMIT
        // 40,21".
        clause.append(" LIMIT " + start + "," + (ps + 1));
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      q.setClass(URI.class);

      return new ArrayList<>((Collection<URI>) q.executeWithMap(params));

    } catch (javax.jdo.JDOException ex) {
      // The query text is printed before logging so the failing SQL can be seen next to the
      // exception.
      System.out.println ((q != null)? q.toString() : "null");
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getURIsByGroupURIInFolder", clause.toString(), before);
    }
  }

  /**
   * Return URIs matching scheme, host, port and path EXACTLY, in a new collection.
   * <p>
   * If no URIs match, returns the empty collection.
   * If more than one URI matches, returns all of them.
   * <p>
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsBySchemeHostPortPathCol(Database db, String scheme, String host, Integer port, String path)
    throws QueryFailedException {
    long before = System.currentTimeMillis();

    final String tolowercase = lowerCase();

    javax.jdo.Query q = null;
    try {
      // The host is matched by name through the URI's host relation, and the path comparison
      // ignores case as in getURIBySchemePortPath.
      q = db.getPersistenceManager().newQuery(URI.class, "scheme == thescheme && port == theport && path"+tolowercase+" == thepath && host.name == thehost");
      q.declareParameters("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath, java.lang.String thehost");
      q.declareImports("import java.lang.String; import java.lang.Integer");

      return new ArrayList<>((Collection<URI>) q.executeWithArray(new Object[]{scheme, port, Rules.uriEncodedPathToDBPath(path == null? null : path.toLowerCase()), host}));
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getURIsBySchemeHostPortPathCol", before);
    }
  }

  /**
   * Returns the URIs matching on scheme, host, port and a _subpath_ of the fragment subpath.
   * <p>
   * For example: <tt>http://example.com/path/to-URI.xml LIKE http://example.com/path/%</tt>
   * <p>
   *
   * IMPORTANT: The results of the query are case-insensitive but whoever calls this method will have to
   * check for partial matches: e.g. page is example.xml and URI is example.xmls
   * <p>
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsBySchemeHostPortSubpathCol(Database db, String scheme, String host, Integer port, String subpath)
      throws QueryFailedException {
    return getURIsBySchemeHostPortSubpath(db, scheme, host, port, subpath, true);
  }

  /**
   * Returns the URIs matching on scheme, host, port and a _subpath_ of the fragment subpath.
   * <p>
   * For example: <tt>http://example.com/path/to-URI.xml LIKE http://example.com/path/%</tt>
   * <p>
   *
   * IMPORTANT: The results of the query are case-insensitive but whoever calls this method will have to
   * check for partial matches: e.g. page is example.xml and URI is example.xmls
   * <p>
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsBySchemeHostPortSubpath(Database db, String scheme, String host, Integer port, String subpath, boolean folders)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT URIID FROM URI U");
      sql.append(" INNER JOIN HOST H ON U.HostID = H.HostID WHERE");
      sql.append(" U.Scheme = :thescheme AND ");
      sql.append(" U.Port = :theport AND ");
      sql.append(" H.Name = :thehost AND ");
      sql.append(lowerCaseSQL("U.Path") + " LIKE :thepath");

      // A ConcurrentHashMap rejects null values, so a null scheme, host or port throws a
      // NullPointerException before the query runs. A null subpath also fails at the toLowerCase
      // call.
      Map<String, Object> params = new java.util.concurrent.ConcurrentHashMap<>();
      params.put("thescheme", scheme);
      params.put("thehost", host);
      // The subpath is lower-cased, converted to its database form and escaped, and only then
      // given a trailing "%". This makes it a case-insensitive prefix match, so "example.xml" also
      // matches "example.xmls".
      params.put("thepath", escapeForLike(Rules.uriEncodedPathToDBPath(subpath.toLowerCase())) + "%");
      params.put("theport", port);

      // When folders is false, URIs of type 'folder' are excluded. The Col variant always passes
      // true.
      if (!folders)
        sql.append(" AND U.Type != 'folder'");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);

      return new ArrayList<>((Collection<URI>)q.executeWithMap(params));

    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getURIsBySchemeHostPortSubpathCol", before);
    }
  }

  /**
   * Return all the URIs matching the given path in the database.
   * <p>
   * IMPORTANT: The results of the query are case-insensitive but whoever
   * calls this method will have to check for partial matches: e.g. page is
   * example.xml and URI is example.xmls
   * <p>
   * Restrict by Behavior if <code>documenttype</code> is not null:
   * <br>
   * - If null, DON'T restrict. <br>
   * - If "default", restrict to Behavior=psml-- <br>
   * - Otherwise restrict to Behavior=psml-[documenttype]- <br>
   * <p>
   * Restrict by Type if <code>mediatype</code> is not null.
   * <p>
   * @param db                  The database.
   * @param scheme              The scheme to match.
   * @param host                The hostname to match.
   * @param port                The port number to match.
   * @param subpath             The path to filter by.
   * @param mediatype           The type of the URI (can be null) or 'folder'
   * @param documenttype        The type of the PSML document, DocType Name (can be null).
   * <p>
   * @return The filtered list of URIs.
   * <p>
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsBySchemeHostPortSubpathMediaDocumentType(Database db, String scheme, String host, Integer port, String subpath, @Nullable String mediatype, @Nullable String documenttype)
  throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT URIID FROM URI U");
      sql.append(" INNER JOIN HOST H ON U.HostID = H.HostID WHERE");
      sql.append(" U.Scheme = :thescheme AND ");
      sql.append(" U.Port = :theport AND ");
      sql.append(" H.Name = :thehost AND ");
      sql.append(lowerCaseSQL("U.Path") + " LIKE :thepath");

      Map<String, Object> params = new java.util.concurrent.ConcurrentHashMap<>();
      params.put("thescheme", scheme);
      params.put("thehost", host);
      // The subpath is handled as in getURIsBySchemeHostPortSubpath. It must not be null, and the
      // map will not accept null parameter values.
      params.put("thepath", escapeForLike(Rules.uriEncodedPathToDBPath(subpath.toLowerCase())) + "%");
      params.put("theport", port);

      if (documenttype != null) {
        // If the document type is "default", match the behavior "psml--"
        documenttype = "default".equalsIgnoreCase(documenttype) ? "" : documenttype;

        sql.append(" AND U.Behavior = :thebehavior");
        params.put("thebehavior", "psml-" + documenttype + "-");
      }

      if (mediatype != null) {
        // The media type is compared exactly, so passing 'folder' restricts the results to
        // folders.
        sql.append(" AND U.Type = :thetype");
        params.put("thetype", mediatype);
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);

      return new ArrayList<>((Collection<URI>)q.executeWithMap(params));

    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getURIsBySchemeHostPortSubpathCol", before);
    }
  }

  public static Collection<URI> getURIsByURIXRefsAllGroups(Database db, URI uri) throws QueryFailedException {
    return getURIsByURIXRefsAllGroups(db, uri, false);
  }

  /**
   * Returns the URIs linked by xref to or from the given URI, in all groups.
   * <p>
   * Archived URIs are excluded unless their host is external.
   * <p>
   * @param db      The database.
   * @param uri     The URI object to lookup.
   * @param old     If true, include Documentation-Old docs, otherwise NO.
   *
   * @return The URIs linked by xrefs with this URI.
   *
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<URI> getURIsByURIXRefsAllGroups(Database db, URI uri, boolean old) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      StringBuilder qs = new StringBuilder();

      qs.append("SELECT DISTINCT(L2.URIID) AS URIID FROM LOCATOR L1 ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX1 ON LFX1.LocatorID = L1.LocatorID");
      qs.append("  INNER JOIN XLINK X                ON X.XLinkID = LFX1.XLinkID ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX2 ON X.XLinkID = LFX2.XLinkID");
      qs.append("  INNER JOIN LOCATOR L2             ON LFX2.LocatorID = L2.LocatorID ");
      qs.append("  INNER JOIN URI U2                 ON L2.URIID = U2.URIID");
      qs.append("  INNER JOIN HOST H2                ON U2.HostID = H2.HostID");
      qs.append(" WHERE X.ContentRole LIKE 'XRef%'");

      // Without this filter, links whose status is "Documentation-Old" are returned as well. A
      // null status counts as not old.
      if (old == false ) qs.append("   AND (X.Status IS NULL OR X.Status != 'Documentation-Old')");

      // The two role pairs cover both directions of a cross-reference. Either L1 is the link end
      // and L2 any other end, or L2 is the link end and L1 is the manual source.
      qs.append("   AND ((LFX1.Role = 'xref-link' AND LFX2.Role != 'xref-link')");
      qs.append("     OR (LFX2.Role = 'xref-link' AND LFX1.Role = 'xref-source-manual-link'))");
      qs.append("   AND L1.URIID  = ").append(uri.getId());
      // Excludes the URI itself, which would otherwise match through its own locator on the same
      // XLink.
      qs.append("   AND L2.URIID != ").append(uri.getId());
      // Archived URIs are recognised by a path under the site prefix's "/archive/" folder. They
      // are kept only when their host is flagged external.
      qs.append("   AND (U2.Path NOT LIKE '"+GlobalSettings.getSitePrefix()+"/archive/%'");
      qs.append("     OR H2.ExternalFlag = '1')");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(URI.class);

      return new ArrayList<>((Collection<URI>) q.execute());
    } catch (javax.jdo.JDOException ex) {
      System.out.println((q != null)? q.toString() : "null");
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      profiling("getURIsByURIXRefsGroup", before);
    }
  }

  /**
   * Get the unique list of external URIs (of the given type) that are linked to from within the given group.
   * <p>
   * If the type is given,
   * it will match against URIs of the relevant Behavior type.
   * The keyword 'default' matches URIs without a Behavior.
   * <p>
   * @param db          The database.
   * @param groupid     The ID of the group.
   * @param urltype     The type of URL to lookup (link, footnote, etc).
   *
   * @return A list of uriids (Long).
   *
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<Long> getExternalURIsUsedInGroupByType(Database db, Long groupid, @Nullable String urltype)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {
      // A null group id returns an immutable empty list without querying, so callers must not add
      // to the result.
      if (groupid == null) return Collections.emptyList();

      Map<String, Object> params = new HashMap<>();
      params.put("psprefix", GlobalSettings.getSitePrefix() + "/%");

      StringBuilder clause = new StringBuilder("SELECT Distinct(U.URIID) FROM XLINK AS XL");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX      ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L                  ON LFX.LocatorID = L.LocatorID");
      clause.append("    INNER JOIN URI U                      ON L.URIID = U.URIID");
      clause.append("    INNER JOIN HOST H                     ON U.HostID = H.HostID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2     ON LFX2.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L2                 ON LFX2.LocatorID = L2.LocatorID");
      clause.append("    INNER JOIN URI_FOR_DGROUPURI UFGU     ON L2.URIID = UFGU.URIID");
      clause.append("    INNER JOIN DGROUPURI_FOR_DGROUP GUFG  ON GUFG.GroupURIID = UFGU.GroupURIID");
      clause.append("  WHERE (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      clause.append("    AND (U.Archived IS NULL OR U.Archived = '0')");
      clause.append("    AND (U.Folder IS NULL OR U.Folder = '0')");
      // The group id is a Long, so appending it produces a plain numeric literal in the SQL.
      clause.append("    AND GUFG.GroupID = ").append(groupid); // from DGROUPURI_FOR_DGROUP
      // A URI counts as external either when its host is flagged external or when its path lies
      // outside the site prefix.
      clause.append("    AND (H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)");
      clause.append("    AND XL.ContentRole LIKE 'XRef%'");
      // LFX is the link target and LFX2 the manual source on the same XLink. Only the source side
      // is tied to the group through its group URIs.
      clause.append("    AND LFX.Role = 'xref-link'");
      clause.append("    AND LFX2.Role = 'xref-source-manual-link'");

      // "default" is compared case-sensitively and selects URIs with no Behavior at all. Any other
      // non-null type, for example "link", is matched as "url-link-". A null type applies no
      // Behavior filter.
      if ("default".equals(urltype)) {
        clause.append("    AND U.Behavior IS NULL");
      } else if (urltype != null) {
        params.put("behavior", "url-" + urltype + "-");
        clause.append("    AND U.Behavior = :behavior");
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      ArrayList<Long> ids = new ArrayList<>();
      // Each row is a single column value, and getLong converts it to a Long.
      for (Object row : (Collection<Object>) q.executeWithMap(params)) ids.add(getLong(row));

      return ids;
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getExternalURIsUsedInGroupByType", before);
    }
  }

  /**
   * Get the unique list of external URIs (of the given type) that are linked to with a comment or file attachment from within the given group.
   * <p>
   * If the type is given,
   * it will match against URIs of the relevant Behavior type.
   * The keyword 'default' matches URIs without a Behavior.
   * <p>
   * @param db          The database.
   * @param groupid     The ID of the group.
   * @param urltype     The type of URL to lookup (link, footnote, etc).
   *
   * @return A list of uriids (Long).
   *
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<Long> getExternalURIsCommentsInGroupByType(Database db, Long groupid, @Nullable String urltype)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {
      // Same early return as the "used" query: an immutable empty list when no group id is given.
      if (groupid == null) return Collections.emptyList();

      Map<String, Object> params = new HashMap<>();
      params.put("psprefix", GlobalSettings.getSitePrefix() + "/%");

      StringBuilder clause = new StringBuilder("SELECT Distinct(U.URIID) FROM XLINK AS XL");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX      ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L                  ON LFX.LocatorID = L.LocatorID");
      clause.append("    INNER JOIN URI U                      ON L.URIID = U.URIID");
      clause.append("    INNER JOIN HOST H                     ON U.HostID = H.HostID");
      // Here the group is tied directly to the XLink, not reached through the group URIs of a
      // source locator.
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GFX       ON GFX.XLinkID = XL.XLinkID");
      clause.append("  WHERE (XL.ContentRole = 'Comment' or XL.ContentRole = 'File Attachment')");
      // Only accepted comments and attachments are counted.
      clause.append("    AND XL.Accepted='1'");
      clause.append("    AND (U.Archived IS NULL OR U.Archived = '0')");
      clause.append("    AND (U.Folder IS NULL OR U.Folder = '0')");
      clause.append("    AND GFX.GroupID = ").append(groupid); // from DGROUP_FOR_XLINK
      clause.append("    AND (H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)");

      if ("default".equals(urltype)) {
        clause.append("    AND U.Behavior IS NULL");
      } else if (urltype != null) {
        params.put("behavior", "url-" + urltype + "-");
        clause.append("    AND U.Behavior = :behavior");
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      ArrayList<Long> ids = new ArrayList<>();
      for (Object row : (Collection<Object>) q.executeWithMap(params)) ids.add(getLong(row));

      return ids;
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getExternalURIsCommentsInGroupByType", before);
    }
  }

  /**
   * Get the unique list of external URIs (of the given type) that are linked to from within the given group or have comments
   * or file attachments from within the given group.
   * <p>
   * If the type is given,
   * it will match against URIs of the relevant Behavior type.
   * The keyword 'default' matches URIs without a Behavior.
   * <p>
   * @param db          The database.
   * @param groupid     The ID of the group.
   * @param urltype     The type of URL to lookup (link, footnote, etc).
   *
   * @return A set of uriids (Long).
   *
   * @throws QueryFailedException If the query failed.
   */
  public static Collection<Long> getExternalURIsUsedOrCommentsInGroupByType(Database db, Long groupid, @Nullable String urltype)
          throws QueryFailedException {
    // The HashSet removes ids that appear in both results, such as a URI that is both linked and
    // commented on. The order of the ids is not kept.
    Set<Long> uriids = new HashSet<>();
    uriids.addAll(getExternalURIsUsedInGroupByType(db, groupid, urltype));
    uriids.addAll(getExternalURIsCommentsInGroupByType(db, groupid, urltype));
    return uriids;
  }

  /**
   * Get the external URIs of the given type.
   * <p>
   * If the type is given,
   * it will match against URIs of the relevant Behavior type.
   * The keyword 'default' matches URIs without a Behavior.
   * <p>
   * @param db          The database.
   * @param type        The type of URL to lookup (link, footnote, etc).
   *
   * @return A collection of the URI.
   *
   * @throws QueryFailedException If the query failed.
   */
  public static List<URI> getExternalURIsByType(Database db, @Nullable String type) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {
      Map<String, Object> params = new HashMap<>();
      params.put("psprefix", GlobalSettings.getSitePrefix() + "/%");

      String sql = "SELECT U.URIID FROM URI U INNER JOIN HOST H ON U.HostID = H.HostID"
          + " WHERE (U.Archived IS NULL OR U.Archived = '0')"
          + " AND (U.Folder IS NULL OR U.Folder = '0')"
          + " AND ( H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)";

      // The same "default" rule as the group queries applies, but without any group restriction.
      // All archived URIs and folders are excluded.
      if ("default".equals(type)) {
        sql += " AND U.Behavior IS NULL";
      } else if (type != null) {
        params.put("behavior", "url-" + type + "-");
        sql += " AND U.Behavior = :behavior";
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
      q.setClass(URI.class);

      return new ArrayList<>((Collection<URI>)q.executeWithMap(params));
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      profiling("getExternalURIsByType", before);
    }
  }

  /**
   * Returns the URIs of external files for the specified host name.
   *
   * @param db           The database object.
   * @param host         The host name.
   * @param archivedOnly Whether to return only archived URIs.
   * @param page         The page requested.
   * @param pagesize     The number of items per page.
   * @param plusone      The plusone flag used for paging.
   *
   * @return The list of external URIs; never <code>null</code>.
   */
  public static List<URI> getExternalURIsByHost(Database db, String host, boolean archivedOnly, int page,
                                                int pagesize, boolean plusone) throws QueryFailedException {
    // The start time is taken before the try, and profiling runs in finally, so failed queries and
    // early returns are timed too.
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // invalid parameters? return empty list
      if (host == null || host.isEmpty()) {
        // The empty list returned here is immutable, unlike the ArrayList returned after a query,
        // so callers must not add to the result.
        return Collections.emptyList();
      }
      Map<String, Object> params = new HashMap<>();
      params.put("host", host);
      // The prefix pattern selects paths inside the site prefix. Through NOT LIKE, a URI counts as
      // external when its host is flagged external or its path lies outside that prefix.
      params.put("psprefix", GlobalSettings.getSitePrefix()+"/%");

      // build the query
      StringBuilder qs = new StringBuilder("SELECT U.URIID FROM URI U INNER JOIN HOST H ON U.HostID = H.HostID WHERE H.Name = :host AND ( H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)");
      // Archived results are ordered by archive date and live results by creation date, newest
      // first in both cases, before paging is applied.
      if (archivedOnly) {
        qs.append(" AND U.Archived = '1' ORDER BY U.DATEARCHIVED DESC");
      } else {
        qs.append(" AND (U.Archived IS NULL OR U.Archived = '0') ORDER BY U.DATECREATED DESC");
      }

      // paging
      setPaging(qs, page, pagesize, plusone);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(URI.class);
      // The result is copied into an ArrayList before the finally block runs. closeAll releases
      // the query's results, so the copy is what keeps the list usable afterwards.
      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getExternalURIsByHost", before);
    }
  }

  /**
   * Returns the URIs of external files, for the specified host names, and the specified mediatypes.
   * 
   * @param db         The database object.
   * @param hosts      The list of hosts.
   * @param mediatypes The list of mediatypes.
   * 
   * @return The list of external URIs, in the requested format; never <code>null</code>.
   */
  public static List<URI> getExternalURIsByHostsMediatypes(Database db, Collection<String> hosts, Collection<String> mediatypes)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      java.util.Map<String, Object> params = new java.util.HashMap<String, Object>();
      params.put("psprefix", GlobalSettings.getSitePrefix()+"/%");

      // build the query
      String sql = "SELECT U.URIID FROM URI U INNER JOIN HOST H ON U.HostID = H.HostID WHERE ( H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)";

      // A null or empty hosts collection adds no host filter, so external URIs from every host are
      // returned. The same holds for mediatypes below.
      if (hosts != null && !hosts.isEmpty()) {
        sql += " AND (";
        boolean first = true;
        for (String host : hosts) {
          // Each host gets its own parameter name, so values are bound rather than written into
          // the SQL text. The hosts are joined with OR inside one bracket.
          String unique = unique("host",host);
          params.put(unique, host);
          if (!first) {
            sql += " OR ";
          }
          sql += "H.name = :" + unique;
          first = false;
        }
        sql += ")";
      }

      if (mediatypes != null && !mediatypes.isEmpty()) {
        sql += " AND (";
        boolean first = true;
        for (String mediatype : mediatypes) {
          String unique = unique("mediatype", mediatype);
          params.put(unique, mediatype);
          if (!first) {
            sql += " OR ";
          }
          sql += "U.type = :" + unique;
          first = false;
        }
        sql += ")";
      }
      sql += " AND (U.Archived IS NULL OR U.Archived = '0') ORDER BY U.DATECREATED DESC";
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
      q.setClass(URI.class);
      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getExternalURIsByHostsMediatypes", before);
    }
  }

  /**
   * Returns the URIs of external files and/or folders in the specified host and directory.
   * The <code>relationship</code> parameters defines what type of URI to find:
   * <ul>
   *   <li>ancestors: Returns all the URIs that are ancestors to the dir.</li>
   *   <li>descendants: Returns all the URIs under the directory dir.</li>
   *   <li>ancestors-siblings: Returns ancestors and siblings.</li>
   *   <li>direct-children: Returns only URIs that are direct children of dir.</li>
   * </ul>
   * <br/>
   * Excludes the directory called <code>exclude</code>
   *
   * @param db           The database object.
   * @param groupid      The ID of the group to which the URIs belong.
   * @param scheme       The URI scheme.
   * @param host         The URI host.
   * @param port         The URI port.
   * @param dir          The directory in which to search.
   * @param includeFiles Whether to include files in the results.
   * @param includeFolders Whether to include folders in the results.
   * @param relationship The type of URIs to find.
   * @param exclude      The directory or file name to exclude from the results, if any.
   * @param page         The page requested.
   * @param pagesize     The number of items per page.
   * @param plusone      The plusone flag used for paging.
   *
   * @return The list of external URIs, in the requested format, never <code>null</code>.
   */
  public static List<URI> getURIsBySchemeHostPortDirectoryType(Database db, Long groupid, String scheme, String host, Integer port, String dir, boolean includeFiles,
                                                               boolean includeFolders, String relationship, @Nullable String exclude,
                                                               int page, int pagesize, boolean plusone)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // invalid parameters? return empty list
      if (dir == null || dir.isEmpty()) {
        return Collections.emptyList();
      }
      // get rid of trailing '/' if any
      String thepath = Rules.uriEncodedPathToDBPath((dir.endsWith("/") ? dir.substring(0, dir.length()-1) : dir).toLowerCase());
      Map<String, Object> params = new HashMap<>();

      StringBuilder sql = new StringBuilder("SELECT DISTINCT ARCHIVED, BEHAVIOR, DATEARCHIVED, DATECREATED, DESCRIPTION, DOCID, FOLDER, U.URIID AS URIID, LABELS, LASTMODIFIED, PARENTPATH, PATH, PORT, SCHEME, SIZE, TYPE, USERTITLE, U.HOSTID AS HostID, XLINKID, DRAFTEDITXLINKID, PATHHASH FROM URI U")
      .append(" INNER JOIN HOST H ON U.HostID = H.HostID")
      .append(" INNER JOIN URI_FOR_DGROUPURI UFGURI ON UFGURI.URIID = U.URIID")
      .append(" INNER JOIN DGROUPURI_FOR_DGROUP GURIFG ON GURIFG.GroupURIID = UFGURI.GroupURIID")
      .append(" WHERE U.Scheme = :thescheme")
      .append(" AND U.Port = :theport")
      .append(" AND H.Name = :thehost")
      .append(" AND GURIFG.GroupID = :thegroupid");

      boolean orderByPath = false;
      if ("ancestors-siblings".equalsIgnoreCase(relationship)) {
        // For thepath "/a/b/c", the non-empty segments give parent paths "/a", "/a/b" and
        // "/a/b/c". That returns the children of every ancestor, which includes the siblings of
        // each ancestor and the entries of dir itself.
        String[] folders = Strings.split(thepath, '/');
        String thefolder = "";
        sql.append(" AND (");
        for (int i = 0; i < folders.length; i++) {
          // Empty segments, such as the one before a leading '/', are skipped. Parameter names
          // then keep the array index, so they may start at thepath1; names only need to be
          // unique.
          if (!folders[i].isEmpty()) {
            if (thefolder.length() > 0) {
              sql.append(" OR ");
            }
            thefolder += "/" + folders[i];
            sql.append(lowerCaseSQL("U.ParentPath") + " = :thepath" + i);
            params.put("thepath" + i, thefolder);
          }
        }
        sql.append(")");
        orderByPath = true; // need an explicit ordering or there's no guarantee that the ancestors appear in the right order

      } else if ("ancestors".equalsIgnoreCase(relationship)) {
        String[] folders = Strings.split(thepath, '/');
        String thefolder = "";
        for (int i = 0; i < folders.length; i++) {
          if (!folders[i].isEmpty()) {
            // The opening bracket is written only when the first non-empty segment is met, so
            // thefolder being empty is what marks the first term. Paths "/a", "/a/b" and "/a/b/c"
            // are matched, so dir itself is one of the results.
            if ("".equals(thefolder)) {
              sql.append(" AND (");
            } else {
              sql.append(" OR ");
            }
            thefolder += "/" + folders[i];
            sql.append(lowerCaseSQL("U.Path") + " = :thepath" + i);
            params.put("thepath" + i, thefolder);
          }
        }
        sql.append(")");
        orderByPath = true; // need an explicit ordering or there's no guarantee that the ancestors appear in the right order

      } else if ("descendants".equalsIgnoreCase(relationship)) {
        // match descendants on the path
        sql.append(" AND " + lowerCaseSQL("U.Path") + " LIKE :thepath");
        // The pattern gets "/%" appended, so only entries strictly below the directory match,
        // never the directory itself. For example, dir "/a/b/" becomes thepath "/a/b" and the
        // pattern "/a/b/%", which matches "/a/b/c" but not "/a/b" or "/a/bc". Here thepath,
        // already lowercased and converted at the start, goes through uriEncodedPathToDBPath a
        // second time.
        params.put("thepath", escapeForLike(Rules.uriEncodedPathToDBPath(thepath.toLowerCase())) + "/%");
        if (exclude != null) {
          sql.append(" AND " + lowerCaseSQL("U.Path") + " NOT LIKE :exclude");
          // The exclusion is built from the same base path plus the lowercased exclude name, also
          // followed by "/%". So for thepath "/a/b" and exclude "x", everything under "/a/b/x/" is
          // dropped.
          params.put("exclude", escapeForLike(Rules.uriEncodedPathToDBPath(thepath.toLowerCase() + "/" + exclude.toLowerCase())) + "/%");
        }
        orderByPath = true;
      } else {
        // Default: 'direct-children'
        sql.append(" AND " + lowerCaseSQL("U.ParentPath") +" = :theparentpath");
        params.put("theparentpath", thepath);
      }
      // The common parameters are added after the relationship branch. Every branch's SQL uses
      // :thescheme, :thehost, :theport and :thegroupid, so these must always be present.
      params.put("thescheme", scheme);
      params.put("thehost", host);
      params.put("theport", port);
      params.put("thegroupid", groupid);

      // If both includeFolders and includeFiles are false, the two type conditions contradict each
      // other and no rows are returned.
      if (!includeFolders) {
        sql.append(" AND U.Type != 'folder'");
      }

      if (!includeFiles) {
        sql.append(" AND U.Type = 'folder'");
      }

      // order by path to get the parents in the right order
      if (orderByPath) {
        // ascending so ancestors come before descendants
        sql.append(" ORDER BY PATH ASC");
      } else {
        // This ordering applies only to the direct-children case, and paging is applied after it.
        // The trailing PATH ASC keeps the order fixed between pages when two entries share a
        // folder flag and a title.
        sql.append(" ORDER BY FOLDER DESC, USERTITLE ASC, PATH ASC");
      }

      // paging
      setPaging(sql, page, pagesize, plusone);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);
      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getURIsBySchemeHostPortDirectoryType", before);
    }
  }

  public static Collection<URI> getURIsBySchemeHostPortDirectoryMediaDocumentType(Database db, String scheme, String host, Integer port, String dir,
      String mediatype, String documenttype) throws QueryFailedException {
    return getURIsBySchemeHostPortDirectoryMediaDocumentType(db, scheme, host, port, dir, mediatype, documenttype, false);
  }

  /**
   * Returns all the URIs of documents with the specified scheme, host, port, and directory.
   * 
   * @param db       The database object.
   * @param scheme   The URI scheme.
   * @param host     The URI host.
   * @param port     The URI port.
   * @param dir      The directory in which to search.
   * @param mediatype  The requested mediatype (null for all types)
   * @param documenttype The requested behavior (null for all behaviors)
   * @param sort     Whether to sort the results in ascending order by path
   * 
   * @return The list of external URIs, in the requested format; never <code>null</code>.
   */
  @SuppressWarnings({ "unchecked" })
  public static Collection<URI> getURIsBySchemeHostPortDirectoryMediaDocumentType(Database db, String scheme, String host, Integer port, String dir,
                                                                    String mediatype, String documenttype,
                                                                                  boolean sort) throws QueryFailedException {
    long before = System.currentTimeMillis();
    String tolowercase = lowerCase();
    javax.jdo.Query q = null;
    try {
      // invalid parameters? return empty list
      if (dir == null || dir.isEmpty()) {
        return Collections.emptyList();
      }
      // Only one trailing '/' is removed before the path is lowercased and converted.
      if (dir.endsWith("/")) {
        dir = dir.substring(0, dir.length()-1);
      }

      String thepath = Rules.uriEncodedPathToDBPath(dir.toLowerCase());
      // Every name placed in the parameter map must also be declared here with its type. When a
      // clause is added below, the declaration, the map entry and the clause text are extended
      // together.
      StringBuilder paramsDecl = new StringBuilder("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath, java.lang.String thehost");
      java.util.Map<String, Object> parameters = new java.util.HashMap<String, Object>();
      parameters.put("thescheme", scheme);
      parameters.put("theport", port);
      parameters.put("thepath", thepath);
      parameters.put("thehost", host);

      // build the query
      StringBuilder clause = new StringBuilder("scheme == thescheme" + " && port == theport");
      // The parent path column is passed through the expression from lowerCase(), so it is
      // compared against the lowercased thepath.
      clause.append(" && parentPath"+tolowercase+".equals(thepath)");
      clause.append(" && host.name == thehost");

      if (mediatype != null) {
        clause.append(" && type == thetype");
        paramsDecl.append(", java.lang.String thetype");
        parameters.put("thetype", mediatype);
      }

      if (documenttype != null) {
        // The special value "default" maps to an empty document type, so the behavior compared is
        // "psml--". Any other value, such as "x", gives "psml-x-", and the comparison is exact
        // equality.
        if ("default".equalsIgnoreCase(documenttype)) documenttype = ""; // special value "default"
        clause.append(" && behavior == thebehavior");
        paramsDecl.append(", java.lang.String thebehavior");
        parameters.put("thebehavior", "psml-"+documenttype+"-");
      }
      q = db.getPersistenceManager().newQuery(URI.class, clause.toString());
      q.declareParameters(paramsDecl.toString());
      q.declareImports("import java.lang.String; import java.lang.Integer");

      // Without sort, no ordering is set, so the result order is whatever the store returns.
      if (sort)
        q.setOrdering("path ascending");

      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(parameters));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getURIsBySchemeHostPortDirectoryCol", before);
    }
  }

  /**
   * Return a query to retrieve the list of URIs from the specified group and optional sub-path.
   *
   * @param db            the persistence manager
   * @param guri          the GroupURI object
   * @param subpath       the sub-path to use, null if all paths
   * @param ignoreArchive whether to ignore archived URIs
   * @param formats       the formats of the URIs, null for all
   * @param parameters    the parameters to set for the query
   *
   * @return the query to execute
   */
  private static Query getQueryURIsByGroupURIIgnoreArchiveCol(Database db, GroupURI guri, String subpath,
                                                              boolean ignoreArchive, String[] formats, Map<String, Object> parameters) {
    // The subpath is converted before the null check. A null subpath means no path restriction,
    // and the clause is then left out.
    subpath = Rules.uriEncodedPathToDBPath(subpath);
    StringBuilder clause = new StringBuilder("this.groupURIs.contains(guri) && this.type != 'folder'");

    StringBuilder paramsDecl = new StringBuilder("com.obvavik.db.model.GroupURI guri");
    if (ignoreArchive) {
      clause.append(" && !this.path.startsWith(archivepath)");
      // The archive path ends with '/' so that startsWith matches only entries inside the archive
      // folder, not a sibling whose name merely begins with "archive".
      parameters.put("archivepath", GroupURIs.truncatePath(guri.getPath())+"/archive/");
      paramsDecl.append(", String archivepath");
    }
    // The guri parameter is declared in every case. archivepath and subpath are declared only when
    // their clause is present, so the declaration and the map stay in step.
    parameters.put("guri", guri);
    if (subpath != null) {
      clause.append(" && this.path.startsWith(subpath)");
      parameters.put("subpath", subpath);
      paramsDecl.append(", String subpath");
    }
    appendFormats(clause, paramsDecl, formats, parameters);
    Query q = db.getPersistenceManager().newQuery(URI.class, clause.toString());
    q.declareParameters(paramsDecl.toString());
    return q;
  }

  /**
   * Return a query to retrieve the list of URIs in the archive folder of the specified group with the given formats.
   *
   * @param db            the persistence manager
   * @param guri          the GroupURI object
   * @param formats       the formats (excluding the archive- prefix)
   * @param parameters    the parameters to set for the query
   *
   * @return the query to execute
   */
  private static Query getQueryURIsByGroupURIArchivedFormatsCol(Database db, GroupURI guri, String[] formats,
                                                               Map<String, Object> parameters) {
    // Unlike the ignore-archive query, this one keeps only entries under the group's archive
    // folder and does not exclude folders.
    StringBuilder clause = new StringBuilder("this.groupURIs.contains(guri) && this.path.startsWith(archivepath)");
    parameters.put("guri", guri);
    parameters.put("archivepath", GroupURIs.truncatePath(guri.getPath())+"/archive/");

    StringBuilder paramsDecl = new StringBuilder("com.obvavik.db.model.GroupURI guri, String archivepath");
    // A null or empty formats array adds no behavior filter, so every entry in the archive folder
    // is counted.
    appendFormats(clause, paramsDecl, formats, parameters);
    javax.jdo.Query q = db.getPersistenceManager().newQuery(URI.class, clause.toString());
    q.declareParameters(paramsDecl.toString());
    return q;
  }

  /**
   * Restricts a URI query to the behaviors starting with one of the formats, if any.
   */
  private static void appendFormats(StringBuilder clause, StringBuilder paramsDecl, String[] formats,
                                    Map<String, Object> parameters) {
    if (formats != null && formats.length > 0) {
        clause.append(" && (");
        for (int i = 0; i < formats.length; i++) {
          String unique = unique("format", formats[i]);
          if (i != 0) clause.append(" || ");
          clause.append("this.behavior.startsWith(").append(unique).append(')');
          // The "-" appended to each format keeps one format from matching another that merely
          // shares its start. For example, the format "x" matches behavior "x-..." but not
          // "xy-...".
          parameters.put(unique, formats[i]+"-");
          paramsDecl.append(", String " + unique);
        }
        clause.append(')');
      }
  }

  /**
   * Returns all the URIs from the specified group and optional sub-path.
   * Can optionally filter the results for archive folder.
   *
   * @param db            The database object.
   * @param guri          The groupURI object
   * @param subpath       The sub-path to use, null if all paths
   * @param formats       The formats of the URIs, null for all
   *
   * @return The list of URI IDs; never <code>null</code>.
   */
  public static Collection<Long> getURIsByGroupURIIgnoreArchiveFormatsCol(Database db, GroupURI guri, String subpath,
                                                                   String[] formats) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      Map<String, Object> parameters = new HashMap<String, Object>();
      q = getQueryURIsByGroupURIIgnoreArchiveCol(db, guri, subpath, true, formats, parameters);
      // Only the id column is selected, so the caller receives URI IDs rather than loaded objects.
      q.setResult("this.id");
      return new ArrayList<Long>((Collection<Long>)q.executeWithMap(parameters));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getURIsByGroupURIIgnoreArchiveFormatsCol", before);
    }
  }

  /**
   * Returns the number of URIs from the specified group and optional sub-path.
   * Can optionally filter the results for archive folder.
   * 
   * @param db            The database object.
   * @param guri          The groupURI object
   * @param subpath       The sub-path to use, null if all paths
   * @param formats       The formats of the URIs, null for all
   * 
   * @return The number of URIs.
   */
  public static Long getNumberURIsByGroupURIIgnoreArchiveFormatsCol(Database db, GroupURI guri, String subpath,
                                                                   String[] formats) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      Map<String, Object> parameters = new HashMap<String, Object>();
      q = getQueryURIsByGroupURIIgnoreArchiveCol(db, guri, subpath, true, formats, parameters);
      // This reuses the same filter as the ID listing, so the count and the list always agree for
      // the same arguments.
      q.setResult("COUNT(this)");
      return (Long)q.executeWithMap(parameters);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getNumberURIsByGroupURIIgnoreArchiveFormatsCol", before);
    }
  }

  /**
   * Returns the number of files whose parent path is the specified path.
   *
   * @param db   The database object.
   * @param path The path of the parent.
   *
   * @return The number of files with that parent path.
   */
  public static int getNumberURIFilesByParentPath(Database db, String path) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {

      Map<String, Object> params = new HashMap<String, Object>();

      StringBuilder qs = new StringBuilder();
      qs.append("SELECT COUNT(U.URIID) FROM URI U");
      qs.append("  WHERE " + lowerCaseSQL("U.ParentPath") + " = :theparentpath");
      // The parent path is lowercased and converted like the path arguments of the other methods,
      // so it matches the lowercased column.
      params.put("theparentpath", Rules.uriEncodedPathToDBPath(path.toLowerCase()));
      qs.append("  AND U.Type != 'folder'");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      // get the results
      Collection<Object[]> results = (Collection<Object[]>)q.executeWithMap(params);
      // A COUNT query returns exactly one row. Its single value is read as a Long and narrowed to
      // an int.
      return ((Long)results.toArray()[0]).intValue();

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getNumberURIFilesByParentPath", before);
    }
  }

  /**
   * Returns the number of distinct groups which contain the specified URI.
   *
   * @param db   The database object.
   * @param uriid The URI identifying the resource.
   *
   * @return The number of groups which contain the URI.
   */
  public static int getNumberGroupsByURIId(Database db, Long uriid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT COUNT(DISTINCT GUFG.GroupID) FROM URI_FOR_DGROUPURI UFGU");
      qs.append("  INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      // The count is of distinct group IDs, so a URI reached through several group URIs of the
      // same group counts once.
      qs.append("  WHERE UFGU.URIID = " + uriid);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      // get the results
      Collection<Object[]> results = (Collection<Object[]>)q.execute();
      return ((Long)results.toArray()[0]).intValue();

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getNumberGroupsByURIId", before);
    }
  }

  /**
   * Returns the number of xrefs pointing to the specified resource.
   * <p>The resource is considered to be pointed by an xref if the xlink path points to the URI and the xlink group is:<ul>
   * <li>A parent group to the specified group</li>
   * <li>A parent group to any groupuri which points to the same URI</li>
   * </ul>
   *
   * 
   * @param db    The database object.
   * @param uriid The URI identifying the resource.
   * @param group The specified group.
   * @param pgroup The master group.
   * 
   * @return The number of xrefs belonging to the specified group pointing to the specified resource.
   */
  public static int getNumberXRefsByURIGroup(Database db, Long uriid, Group group, Group pgroup) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT COUNT(XL.XLinkID) FROM XLINK XL");
      qs.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      // The XLINK is joined to its locators twice. One join requires the link target to be this
      // URI, the other the manual source locator through which the group membership is checked.
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      qs.append("    INNER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");

      qs.append("  WHERE L.URIID = " + uriid);
      // The xref is counted if it belongs to the master group or its source is in the specified
      // group. The OR is bracketed so that the role conditions below apply to both alternatives.
      qs.append("  AND (GF.GroupID = " + pgroup.getId());
      qs.append("  OR GUFG.GroupID = " + group.getId() + ")");
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      // get the results
      Collection<Object[]> results = (Collection<Object[]>)q.execute();
      return ((Long)results.toArray()[0]).intValue();

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getNumberXRefsByURIGroup", before);
    }
  }

  /**
   * Return the number of non-member groups in the system.
   * <p>A group is considered to be a non-member group if at the same time:<UL>
   * <LI>The group name is not "member"</LI>
   * <LI>The group name does not start with "member-"</LI>
   * <LI>The group name does not start with "archive-member-"</LI>
   * <LI>The group does not contain an 'f' character in its flags.</LI>
   * </UL>
   * <p>This count gives the number of groups used for content, excluding the projects and
   * the memberships.
   * 
   * @return The number of non-member groups (master groups).
   */
  public static Long getNumberNonMemberGroups(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Group.class, "this.name != 'member' " +
        "&& !this.name.startsWith(\"member-\") && !this.name.startsWith(\"archive-member-\")" +
        " && (this.flags == null || this.flags.indexOf('f') == -1)");
      q.setResult("COUNT(this)");
      return (Long)q.execute();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getNumberNonMemberGroups", before);
    }
  }

  /**
   * Return the number of members in the system.
   *
   * @param db The database object.
   *
   * @return The number of members in the system.
   */
  @SuppressWarnings("unchecked")
  public static Long getNumberMembers(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class);
      q.setResult("COUNT(this)");
      return (Long)q.execute();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getNumberOfMembers", before);
    }
  }

  /**
   * Return the number of non-archived project groups in the system.
   * <p>A group is considered to be a non-archived project if at the same time:<UL>
   * <LI>The group flags contain an 'f' character.</LI>
   * <LI>The group flags do not contain a 'd' character.</LI>
   * <LI>The group name is not "member"</LI>
   * <LI>The group name does not start with "member-"</LI>
   * <LI>The group name does not start with "archive-member-"</LI>
   * </UL>
   * @return The number of non-archived project groups.
   */
  @SuppressWarnings("unchecked")
  public static Long getNumberNonArchivedProjects(Database db) throws QueryFailedException  {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      // These conditions require flags to contain 'f' and not 'd'. Apart from that, the name
      // exclusions are the same as for non-member groups.
      q = db.getPersistenceManager().newQuery(Group.class, "flags.indexOf('f') != -1 " +
        "&& flags.indexOf('d') == -1 && this.name != 'member' " +
        "&& !this.name.startsWith(\"member-\") && !this.name.startsWith(\"archive-member-\")");
      q.setResult("COUNT(this)");
      return (Long)q.execute();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getNumberNonArchivedProjects", before);
    }
  }

  /**
   * Return the IDs of the URIs in the archive folder with a specified set of formats
   *
   * @param db            The database object.
   * @param guri          The groupURI object
   * @param formats       The formats of the URIs
   *
   * @return The list of URI IDs.
   */
  @SuppressWarnings("unchecked")
  public static Collection<Long> getURIsByGroupURIArchivedFormatsCol(Database db, GroupURI guri, String[] formats)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      Map<String, Object> parameters = new HashMap<String, Object>();
      q = getQueryURIsByGroupURIArchivedFormatsCol(db, guri, formats, parameters);
      q.setResult("this.id");
      return new ArrayList<Long>((Collection<Long>)q.executeWithMap(parameters));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getURIsByGroupURIArchivedFormatsCol", before);
    }
  }

  /**
   * Return the number of URIs in the archive folder with a specified set of formats
   *
   * @param db            The database object.
   * @param guri          The groupURI object
   * @param formats       The formats of the URIs
   *
   * @return The number of URIs.
   */
  public static Long getNumberURIsByGroupURIArchivedFormatsCol(Database db, GroupURI guri, String[] formats)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;
    try {
      Map<String, Object> parameters = new HashMap<String, Object>();
      q = getQueryURIsByGroupURIArchivedFormatsCol(db, guri, formats, parameters);
      q.setResult("COUNT(this)");
      return (Long)q.executeWithMap(parameters);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getNumberURIsByGroupURIArchivedFormatsCol", before);
    }
  }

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
			return (XLink)q.execute(id);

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
			q = db.getPersistenceManager().newQuery(XLink.class, "member.id == memberid && contentRole == 'member-data' && type == thetype");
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
			q = db.getPersistenceManager().newQuery(XLink.class, "member.id == memberid && contentRole == 'member-data'");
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
			q = db.getPersistenceManager().newQuery(XLink.class, "member.id == memberid && contentRole == 'member-data'");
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

	public static List<XLink> getCommentDraftsByMember(Database db, int page, int pagesize, Long memberid) throws QueryFailedException {
		return getCommentDraftsByMember(db, page, pagesize, memberid, false);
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

	public static Collection<Discussion> getDiscussionsByGroup(Database db, String groupname, int page, int pagesize)
	                  throws QueryFailedException {
		return getDiscussionsByGroups(db, Collections.singleton(groupname), null, page, pagesize, null, false);
	}

	public static Collection<Discussion> getDiscussionsByGroups(Database db, Collection<String> groupnames, int page, int pagesize, @Nullable Date createdafter)
	                  throws QueryFailedException {
		return getDiscussionsByGroups(db, groupnames, null, page, pagesize, createdafter, false);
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

  /**
   * Returns the number of approved replies to a thread viewable by specified groups.
   *
   * <p>Uses a direct SQL request.
   *
   * @param db           The database to search.
   * @param discussionid The id of the discussion.
   * @param groups       List of groups the reply visibility must match.
   *
   * @return The number of replies.
   *
   * @throws QueryFailedException If the query fails.
   */
  public static int getReplyCount(Database db, Long discussionid, Collection<String> groups) throws QueryFailedException {
    // An empty list would leave the WHERE clause as "(  )", which is not valid SQL, so at least
    // one group is required.
    if (groups == null || groups.isEmpty())
      throw new QueryFailedException("Groups must not be null or empty.");

    // Generate SQL, DERBY and MySQL
    Map<String, Object> params = new HashMap<String, Object>();
    StringBuilder gs = new StringBuilder();
    for (Iterator<String> gnames = groups.iterator(); gnames.hasNext();) {
      String gname = gnames.next();
      // Each group name gets its own named parameter so values are bound rather than spliced into
      // the SQL text. Two names must not map to the same key, or the later value would overwrite
      // the earlier one in params.
      String unique = unique("groupname", gname);
      params.put(unique, gname);
      // The conditions are joined with OR inside the parentheses of the WHERE clause. For groups
      // "a" and "b" this gives "G.GROUPNAME = :x OR G.GROUPNAME = :y", so a reply visible to
      // either group is counted.
      gs.append("G.GROUPNAME = :").append(unique);
      if (gnames.hasNext())
        gs.append(" OR ");
    }
    getDatabaseType();
    // COUNT(DISTINCT) counts each reply once, even when it is shared with several of the listed
    // groups.
    String sql =  // SQL works for DERBY and MySQL
        "SELECT count(DISTINCT Reply.XLinkID) "
            + "FROM XLINK Reply "
            // must join to obtain the token ID
            + " INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyID = Reply.XLinkID"
            // must join to obtain the group ID
            + "  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XFX.ReplyID"
            + "  INNER JOIN DGROUP G on G.GroupID = GF.GroupID"
            // where the group is in a list and we have the ID of the thread
            + "  WHERE (" + gs.toString() + "  ) AND XFX.ReplyToID = "
            // the main criteria  and the specific roles to count
            + discussionid.toString() + "    AND XFX.ReplyID != " + discussionid.toString()
            + "    AND (Reply.ContentRole = 'Comment' "
            + "OR Reply.ContentRole = 'File Attachment' OR "
            + "        Reply.ContentRole = 'Documentation-Release' "
            + "OR Reply.ContentRole = 'Workflow')" + "    AND Accepted='1'";

    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
      List<Object> results = (List<Object>) q.executeWithMap(params);
      // the count may be returned as an Integer or a Long
      Object o = results.iterator().next();
      // The numeric type of the count depends on the driver. A Long is narrowed with intValue(),
      // so counts above Integer.MAX_VALUE would wrap.
      return o instanceof Integer ? ((Integer) o).intValue() : ((Long) o).intValue();
    } catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // closeAll releases the result sets opened by this query. It runs in finally so they are
      // freed whether the query succeeds or throws.
      if (q != null) {
        q.closeAll();
        q = null;
      }
      // Timing is recorded on both success and failure, because this call is in finally.
      profiling("getReplyCount", before);
    }
  }


  /**
   * Returns the discussion for the thread containing the specified comment, with the specified groups.
   *
   * <p>Returns null if the XLink does not exist, is not a comment or has no thread root.
   *
   * @param db           The database to search.
   * @param discussionid The id of the discussion.
   * @param groups       List of groups for the discussion.
   *
   * @return The discussion
   *
   * @throws QueryFailedException If the query fails.
   */
  public static @Nullable Discussion getDiscussionByGroups(Database db, Long discussionid, Collection<Group> groups) throws QueryFailedException {
    // A missing XLink, one that is not a comment, or one with no thread root each give null rather
    // than an exception.
    XLink xl = getXLinkById(db, discussionid);
    if (xl == null || !XLinks.isComment(xl)) return null;
    XLink root = XLinks.getThreadRoot(xl);
    if (root == null) return null;
    // The discussion is built from the thread root, not from the XLink passed in, so any comment
    // in a thread resolves to the same discussion.
    return new Discussion(root, Groups.getGroupNames(groups));
  }

  /**
   * Returns the accepted comments and file attachments of a group.
   *
   * @param db      The database to use.
   * @param groupid The id of the group.
   *
   * @return the XLinks of the comments
   *
   * @throws QueryFailedException If the query fails.
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getCommentsByGroupId(Database db, Long groupid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // The group ID is bound through the declared parameter "gid". The content roles are fixed
      // literals in the JDOQL filter.
      String clause     = "this.group.id == gid && this.xlink.accepted && (this.xlink.contentRole == 'Comment' || this.xlink.contentRole == 'File Attachment')";
      String pDeclare   = "java.lang.Long gid";
      String iDeclare   = "import java.lang.Long";
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("gid", groupid);
      q = db.getPersistenceManager().newQuery(GroupForXLink.class, clause);
      q.setFilter(clause);
      q.declareImports(iDeclare);
      q.declareParameters(pDeclare);
      // The query runs against GroupForXLink but projects to its xlink, so the result elements are
      // XLink objects.
      q.setResult("this.xlink");
      // The results are copied into an ArrayList before closeAll runs in finally. Query results
      // are not usable once the query is closed.
      return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getCommentsByGroupId", before);
    }
  }

  /**
   * Returns the accepted comments and file attachments of a group.
   *
   * <p>If a date is provided, this method returns only the XLinks dated after it.
   *
   * @param db    The database to use.
   * @param groupid The id of the group.
   * @param date  The cutoff date.
   *
   * @return the XLinks of the comments
   *
   * @throws QueryFailedException If the query fails.
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getCommentsByGroupIdDateAfter(Database db, Long groupid, Date date) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String clause     = "this.group.id == gid && this.xlink.accepted && (this.xlink.contentRole == 'Comment' || this.xlink.contentRole == 'File Attachment')";
      String pDeclare   = "java.lang.Long gid";
      String iDeclare   = "import java.lang.Long";
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("gid", groupid);
      // The filter given here is replaced by setFilter below, once the optional date condition has
      // been appended.
      q = db.getPersistenceManager().newQuery(GroupForXLink.class, clause);
      // A null date adds no cutoff, so the result is then the same as getCommentsByGroupId.
      if (date != null) {
        // The comparison is strict, so links dated exactly at the cutoff are excluded.
        clause   += " && this.xlink.date > thedate";
        // The date parameter type must be both imported and declared, or the JDOQL parameter
        // "thedate" would not resolve.
        iDeclare += "; import java.util.Date";
        pDeclare += ", java.util.Date thedate";
        // The value is passed as a java.sql.Timestamp so the time of day is kept in the
        // comparison, not just the date.
        params.put("thedate", new Timestamp(date.getTime()));
      }
      // The filter, imports and parameters must be set after the date branch, so that all three
      // include the extra condition.
      q.setFilter(clause);
      q.declareImports(iDeclare);
      q.declareParameters(pDeclare);
      q.setResult("this.xlink");
      return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getCommentsByGroupIdDateAfter", before);
    }
  }

  public static List<XLink> getXLinksByURIGroupEditsFragment(Database db, URI uri, Group group, String fragment) throws QueryFailedException {
    return getXLinksByURIGroupEditsFragment(db, uri, group, fragment, false);
  }

  /**
   * Returns the documentation edit XLinks of a fragment of a URI in a group.
   *
   * @param db        The database to use.
   * @param uri       The resource being edited.
   * @param group     The documentation group.
   * @param fragment  The fragment being edited.
   * @param ascending Whether to sort the list in ascending ID order; otherwise descending.
   *
   * @return the list of XLinks matching the URI
   *
   * @throws QueryFailedException If the query fails.
   */
  public static List<XLink> getXLinksByURIGroupEditsFragment(Database db, URI uri, Group group, String fragment, boolean ascending) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;

    // The alias "AS XLinkID" gives the column the name used when setClass maps each row to an
    // XLink below.
    StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID FROM XLINK X");
    try {
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR LOC         ON LFX.LocatorID = LOC.LocatorID");
      qs.append("  INNER JOIN URI U               ON U.URIID = LOC.URIID");
      qs.append(" WHERE G.GROUPID = ").append(group.getId());
      qs.append("  AND U.URIID = ").append(uri.getId());
      qs.append("  AND (X.ContentRole = 'Documentation' OR X.ContentRole = 'Documentation-Hidden'");
      qs.append("    OR X.ContentRole = 'Documentation-Original')");
      // The fragment is the only value bound as a parameter. The group and URI IDs are numeric
      // values appended into the text.
      qs.append("  AND LOC.Fragment = :thefragment");
      // The sort direction is picked from a fixed pair of keywords, so only "ASC" or "DESC" can
      // reach the SQL.
      qs.append(" ORDER BY XLINKID " + (ascending ? "ASC" : "DESC"));
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      // setClass makes the SQL query return XLink objects built from the selected ID column,
      // rather than raw values.
      q.setClass(XLink.class);
      return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(Collections.singletonMap("thefragment", fragment)));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinksByURIGroupEditsFragment", before);
    }
  }

  /**
   * Returns the IDs of the documentation edit XLinks of a fragment of a URI in a group.
   *
   * @param db The database to use.
   * @param uri      The resource which we want to retrieve the edit links
   * @param group    The documentation group
   * @param fragment The fragment being edited
   *
   * @return A list of XLink IDs matching the URI, in ascending order.
   *
   * @throws QueryFailedException If the query fails.
   */
  @SuppressWarnings("unchecked")
  public static List<Long> getXLinkIDsByURIGroupEditsFragment(Database db, URI uri, Group group, String fragment) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;

    // No alias and no setClass are used here, so rows come back as raw ID values and are converted
    // with getLong.
    StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID FROM XLINK X");
    try {
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR LOC         ON LFX.LocatorID = LOC.LocatorID");
      qs.append("  INNER JOIN URI U               ON U.URIID = LOC.URIID");
      qs.append(" WHERE G.GROUPID = ").append(group.getId());
      qs.append("  AND U.URIID = ").append(uri.getId());
      qs.append("  AND (X.ContentRole = 'Documentation' OR X.ContentRole = 'Documentation-Hidden'");
      qs.append("    OR X.ContentRole = 'Documentation-Original')");
      qs.append("  AND LOC.Fragment = :thefragment");
      qs.append(" ORDER BY XLINKID ASC");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      // getLong normalises whatever numeric type the driver returns into a Long.
      return ((Collection<Object>)q.executeWithMap(Collections.singletonMap("thefragment", fragment))).stream().
              map(DatabaseQuery::getLong).
              collect(Collectors.toList());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinkIDsByURIGroupEditsFragment", before);
    }
  }

  /**
   * Returns the structure XLinks of the URI in the group, restricted to the "default" fragment, in
   * ascending ID order.
   */
  @SuppressWarnings("unchecked")
  public static List<XLink> getXLinksURIStructure(Database db, URI uri, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;

    StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID FROM XLINK X");
    try {
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR LOC         ON LFX.LocatorID = LOC.LocatorID");
      qs.append("  INNER JOIN URI U               ON U.URIID = LOC.URIID");
      qs.append(" WHERE G.GROUPID = ").append(group.getId());
      qs.append("  AND U.URIID = ").append(uri.getId());
      qs.append("  AND X.ContentRole = 'Documentation-Structure'");
      qs.append("  AND LOC.Fragment = 'default'");
      qs.append(" ORDER BY XLinkID ASC");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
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
      profiling("getXLinksURIStructure", before);
    }
  }

  public static @Nullable XLink getXLinksByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(Database db,
      URI uri, Group group, String fragment, boolean includeOriginal, boolean includeAnyDraft, @Nullable Long draftMemberId,
      @Nullable Date creationBefore, @Nullable Date statusChangedAfter) throws QueryFailedException {
    return getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(db, uri, group, fragment, includeOriginal,
        includeAnyDraft, false, draftMemberId, creationBefore, statusChangedAfter);
  }

  /**
   * Returns the last documentation edit for a given fragment.
   *
   * @param db                         The database to use.
   * @param uri                        The URI being edited.
   * @param group                      The documentation group.
   * @param fragment                   The fragment being edited.
   * @param includeOriginal            Whether the query should include Documentation-Original links.
   * @param includeAnyDraft            Whether the query should include any Documentation-Draft links, or only the ones by the same author.
   * @param includeArchive             Whether the query should include Documentation-Hidden links.
   * @param draftMemberId              The ID of the user for which to include Documentation-Draft links. Relevant only if includeAnyDraft is false.
   * @param creationBefore             If given, return only links created before the given date
   * @param statusChangedAfter         If given, return only links whose status changed after the given date
   *
   * @return The most recent edit XLink, or <code>null</code>.
   *
   * @throws QueryFailedException If the query fails.
   *
   */
  public static @Nullable XLink getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(Database db,
      URI uri, Group group, String fragment, boolean includeOriginal, boolean includeAnyDraft, boolean includeArchive, @Nullable Long draftMemberId,
      @Nullable Date creationBefore, @Nullable Date statusChangedAfter) throws QueryFailedException {

    long before = System.currentTimeMillis();
    Query query = null;
    // MAX yields one row holding the newest matching ID, or a single null when nothing matches.
    // Both cases are handled after execution.
    StringBuilder clause = new StringBuilder("SELECT MAX(XL.XLinkID) FROM XLINK AS XL");
    try {
      Map<String, Object> params = new HashMap<String, Object>();

      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");

      clause.append("  WHERE L.URIID = " + uri.getId());
      clause.append("  AND GF.GroupID = " + group.getId());
      clause.append("  AND (XL.ContentRole = 'Documentation'");
      if (includeOriginal) clause.append("  OR XL.ContentRole = 'Documentation-Original'");
      if (includeArchive)  clause.append("  OR XL.ContentRole = 'Documentation-Hidden'");
      // Deleted edits always match, whatever the include flags, so a deletion can be the most
      // recent edit.
      clause.append("  OR XL.ContentRole = 'Documentation-Deleted')");
      if (!includeAnyDraft) {
        // The "IS NULL" test is needed because "Status != ..." is unknown for a null status in
        // SQL, which would otherwise drop links that have no status.
        clause.append(" AND ((XL.Status IS NULL OR XL.Status != 'Documentation-Draft')");
        if (draftMemberId != null)
          clause.append(" OR XL.MemberID = " + draftMemberId);
        clause.append(')');
      }

      // A null fragment adds no fragment condition, so edits on any fragment of the URI match.
      if (fragment != null) {
        params.put("thefrag", fragment);
        clause.append(" AND L.Fragment = :thefrag");
      }
      if (creationBefore != null) {
        clause.append(" AND (XL.CreationDate <= :creationBeforeDate");
        // Original links are exempt from the creation cutoff when includeOriginal is set. Without
        // this exemption, an original created after the date would be filtered out.
        if (includeOriginal) {
          clause.append(" OR XL.ContentRole = 'Documentation-Original')");
        } else {
          clause.append(")");
        }
        params.put("creationBeforeDate", new Timestamp(creationBefore.getTime()));
      }
      if (statusChangedAfter != null) {
        // Links whose status change date is null always pass this condition.
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfterDate)");
        params.put("statusChangedAfterDate", new Timestamp(statusChangedAfter.getTime()));
      }

      query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      @SuppressWarnings("unchecked")
      Collection<Object> results = (Collection<Object>)query.executeWithMap(params);
      // The result is resolved to a full XLink through a second lookup by ID.
      Object id = results.isEmpty()? null : results.iterator().next();
      return id == null? null : getXLinkById(db, getLong(id));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (query != null) {
        query.closeAll();
        query = null;
      }
      // The SQL text is logged with the timing because the clause varies with the flags.
      profiling("getXLinksByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter", clause.toString(), before);
    }
  }

  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, Group group, Date creationBefore) throws QueryFailedException {
    return getXLinkURIStructure(db, uri, group, creationBefore, false);
  }

  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, Group group, Date creationBefore, boolean includeNew) throws QueryFailedException {
    // -1 disables the ID cutoff, since only positive values of idBefore are applied.
    return getXLinkURIStructure(db, uri, group, creationBefore, -1L, includeNew);
  }

  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, Group group, Date creationBefore, long idBefore, boolean includeNew) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;

    try {
      StringBuilder sql = new StringBuilder("SELECT MAX(XL.XLINKID) from XLINK XL");
      sql.append("  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      sql.append("  INNER JOIN URI U ON U.URIID = L.URIID");
      sql.append("  WHERE XL.ContentRole = 'Documentation-Structure'");
      sql.append("  AND L.Fragment = 'default'");
      sql.append("  AND U.URIID = ").append(uri.getId());
      sql.append("  AND GF.GroupID = ").append(group.getId());

      // By default, exclude new structure links
      if (!includeNew)
        sql.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-New')");

      Map<String, Object> params = new HashMap<String, Object>();
      // Only one cutoff applies, in this order: creation date first, then ID. For example, with a
      // date given, an idBefore of 50 is ignored. An idBefore of 0 counts as unset.
      if (creationBefore != null) {
        sql.append(" AND XL.CreationDate <= :before");
        params.put("before", new Timestamp(creationBefore.getTime()));
      } else if (idBefore > 0) {
        sql.append(" AND XL.XLINKID <= :beforeid");
        params.put("beforeid", idBefore);
      } else {
        // exclude structure links marked as old
        sql.append(" AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      @SuppressWarnings("unchecked")
      Collection<Object> results = (Collection<Object>)q.executeWithMap(params);

      // MAX normally returns one row. The null ID check below covers the case where no row
      // matches.
      if (results == null || results.isEmpty()) return  null;
      Object id = results.iterator().next();
      if (id == null) return null;
      return getXLinkById(db, getLong(id));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinkURIStructure", before);
    }
  }

  /**
   * Returns the latest structure XLink with the Documentation-New status.
   */
  @SuppressWarnings("unchecked")
  public static @Nullable XLink getXLinkURIStructureNew(Database db, URI uri, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;

    try {
      StringBuilder sql = new StringBuilder("SELECT MAX(XL.XLINKID) from XLINK XL");
      sql.append("  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      sql.append("  INNER JOIN URI U ON U.URIID = L.URIID");
      sql.append("  WHERE XL.ContentRole = 'Documentation-Structure'");
      // Unlike getXLinkURIStructure, this matches only the Documentation-New status, so it returns
      // the link that the default lookup excludes.
      sql.append("  AND XL.Status = 'Documentation-New'");
      sql.append("  AND L.Fragment = 'default'");
      sql.append("  AND U.URIID = ").append(uri.getId());
      sql.append("  AND GF.GroupID = ").append(group.getId());

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      Collection<Object> results = (Collection<Object>)q.execute();

      if (results == null || results.isEmpty()) return  null;
      Object id = results.iterator().next();
      if (id == null) return null;
      return getXLinkById(db, getLong(id));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      // The timing is recorded under the same label as getXLinkURIStructure, so the two cannot be
      // told apart in profiling.
      profiling("getXLinkURIStructure", before);
    }
  }

  /**
   * Returns the latest structure XLink with the Documentation-Old status.
   */
  public static @Nullable XLink getXLinkPreviousURIStructure(Database db, URI uri, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;

    try {
      StringBuilder sql = new StringBuilder("SELECT MAX(XL.XLinkID) from XLINK XL");
      sql.append("  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      sql.append("  INNER JOIN URI U ON U.URIID = L.URIID");
      sql.append("  WHERE XL.ContentRole = 'Documentation-Structure'");
      sql.append("  AND L.Fragment = 'default'");
      sql.append("  AND U.URIID = ").append(uri.getId());
      sql.append("  AND GF.GroupID = ").append(group.getId());
      // Among links marked old, MAX returns the most recently created one.
      sql.append("  AND XL.Status = 'Documentation-Old'");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      @SuppressWarnings("unchecked")
      Collection<Object> results = (Collection<Object>)q.execute();

      if (results == null || results.isEmpty()) return  null;
      return getXLinkById(db, getLong(results.iterator().next()));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinkPreviousURIStructure", before);
    }
  }

  /**
   * For a given file, it retrieves the notes that are attached to anything specified in groupid.
   * A map is returned where the notes are grouped by the attachment fragment (e.g.
   * frag999) and the keys of the map are the fragment values.
   *
   * @param db            The database instance
   * @param uri           The uri
   * @param groupid       The group id to filter on
   * @param creationFrom  Notes created on or after this value (optional)
   * @param creationTo    Notes created on or before this value (optional)
   *
   * @return a list of XLinks matching the criteria in a map indexed by the attachment fragment
   * @throws QueryFailedException The SQL failed
   */
  public static Map<String, List<XLink>> getXLinksByURIGroupNotesCreationBeforeAfter(final Database db, final URI uri, Long groupid, @Nullable Date creationFrom, @Nullable Date creationTo) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Retrieve all pairs of XLinkID+Fragment corresponding to the query.
      // Pair is used because a note can be anchored to multiple fragments.
      StringBuilder sql = new StringBuilder("SELECT L.Fragment, X.XLinkID FROM XLINK X");
      sql.append(" INNER JOIN XLINK_FOR_XLINK   XX ON  X.XLinkID    = XX.ReplyID");
      sql.append(" INNER JOIN XLINK             EX ON XX.ReplyToID  = EX.XLinkID");
      sql.append(" INNER JOIN DGROUP_FOR_XLINK  GX ON  X.XLinkID    = GX.XLinkID");
      // Locators are reached through the reply target, so the fragment is where the annotated item
      // is anchored; a note whose target has several locators appears once per fragment.
      sql.append(" INNER JOIN LOCATOR_FOR_XLINK LX ON XX.ReplyToID  = LX.XLinkID");
      sql.append(" INNER JOIN LOCATOR            L ON LX.LocatorID  =  L.LocatorID");
      sql.append(" INNER JOIN URI                U ON  L.URIID      =  U.URIID");
      sql.append(" WHERE GX.GroupID = ").append(groupid);
      sql.append("   AND  U.URIID = ").append(uri.getId());
      sql.append("   AND  X.ContentRole = 'Documentation-Note'");
      Map<String, Object> params = new HashMap<>();
      if (creationFrom != null) {
        sql.append(" AND EX.CreationDate >= :creationFrom");
        params.put("creationFrom", new Timestamp(creationFrom.getTime()));
      }
      if (creationTo != null) {
        sql.append(" AND EX.CreationDate <= :creationTo");
        params.put("creationTo", new Timestamp(creationTo.getTime()));
      }
      sql.append(" ORDER BY X.XLinkID ASC");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      @SuppressWarnings("unchecked")
      Collection<Object[]> result = (Collection<Object[]>) q.executeWithMap(params);
      // Convert the results into a map that can be consumed by the caller.
      Map<String, List<XLink>> notes = new HashMap<>();
      for (Object[] row : result) {
        String frag = (String) row[0];
        List<XLink> alreadyThere = notes.get(frag);
        if (alreadyThere == null) {
          alreadyThere = new ArrayList<>();
          notes.put(frag, alreadyThere);
        }
        // Each XLink is loaded by a separate lookup, so the cost grows with the number of rows; an
        // ID anchored to several fragments is loaded once per fragment.
        alreadyThere.add(DatabaseQuery.getXLinkById(db, DatabaseQuery.getLong(row[1])));
      }
      return notes;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      // Only the message is carried into QueryFailedException, after the full exception has been
      // logged.
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        // closeAll releases the result set; it runs on both the success and failure paths, and the
        // profiling call after it also runs even when the query throws.
        q.closeAll();
      }
      q = null;
      profiling("getXLinksByURIGroupNotesCreationBeforeAfter", before);
    }
  }

  /**
   * Return the outgoing xrefs for the specified URI within the specified group, excluding
   * locators with an xref-link role, optionally filtered by creation and status change dates.
   *
   * @param db                  The database instance
   * @param uri                 The uri
   * @param group               The group to filter
   * @param creationBefore      Xrefs created on or before this date (nullable)
   * @param statusChangedAfter  Xrefs for which the status changed on or after this date (nullable)
   *
   * @return                    The xref IDs corresponding to the parameters, indexed by fragment.
   * @throws QueryFailedException If the query failed
   */
  public static Map<String, Collection<Long>>
    getXLinksByURIGroupOutgoingXRefsFragmentCreationBeforeStatusChangedAfter(final Database db, final URI uri,
            final Group group, Date creationBefore, Date statusChangedAfter) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT XL.XLinkID AS XLinkID, L.Fragment FROM XLINK AS XL");
    try {
      Map<String, Object> params = new HashMap<>();
      // Construct the 'where' part of the SQL query.
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("  WHERE L.URIID = " + uri.getId()); // the file URI
      clause.append("  AND GF.GroupID = " + group.getId()); // the document group
      clause.append("  AND XL.ContentRole LIKE 'XRef%'"); // to check the ContentRole
      // Locators whose role starts with xref-link are the target ends of the xref, so excluding
      // them leaves the source side of this URI.
      clause.append(" AND LFX.Role NOT LIKE 'xref-link%'"); // to check the Role
      if (creationBefore != null) {
        clause.append(" AND XL.CreationDate <= :creationBefore");
        params.put("creationBefore", new Timestamp(creationBefore.getTime()));
      }
      if (statusChangedAfter != null) {
        // An xref whose status never changed has a null date and is still kept, since a null
        // comparison alone would drop it.
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfter)");
        params.put("statusChangedAfter", new Timestamp(statusChangedAfter.getTime()));
      }
      // With neither date given only xrefs with no status are returned; as soon as either date is
      // given, status is no longer filtered.
      if (creationBefore == null && statusChangedAfter == null) {
        clause.append(" AND XL.Status IS NULL");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      // Execute it
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
      Map<String, Collection<Long>> outgoingXrefs = new HashMap<>();
      // Collect the IDs of the XLinks
      for (Object[] result : results) {
        // Results are grouped by fragment in a HashMap, so key order is not defined, while IDs
        // keep the query order within each fragment.
        String frag = (String) result[1];
        Collection<Long> ids = outgoingXrefs.get(frag);
        if (ids == null) {
          ids = new ArrayList<>();
          outgoingXrefs.put(frag, ids);
        }
        ids.add(DatabaseQuery.getLong(result[0]));
      }
      return outgoingXrefs;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getXLinksByURIGroupOutgoingXRefsFragmentCreationBeforeStatusChangedAfter", clause.toString(), before);
    }
  }

  /**
   * Returns the number of accepted comments and file attachments attached to the given URI
   * (locator with a role), excluding the admin and archive groups.
   *
   * @param db                  The database instance
   * @param uri                 The uri
   * @return The number of attached comments and file attachments
   * @throws QueryFailedException If the query failed
   */
  public static int getAttachedToCountByURI(final Database db, final URI uri) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT COUNT(DISTINCT XL.XLinkID) FROM XLINK AS XL");
    try {
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      clause.append("  WHERE L.URIID = " + uri.getId());
      // The only difference from getDiscussionCountByURI is this role test: a non-null role counts
      // items attached to the document, a null role counts discussions.
      clause.append("  AND LFX.Role IS NOT NULL");
      clause.append("  AND (XL.ContentRole = 'Comment' OR XL.ContentRole = 'File Attachment')");
      clause.append("  AND XL.Accepted  = '1'");
      clause.append("  AND G.GroupName  != 'admin' AND G.GroupName NOT LIKE 'archive-%'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      // Execute it
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.execute();
      // COUNT always returns exactly one row, so reading the first element is sound; the value is
      // narrowed from long to int.
      return ((Long) results.toArray()[0]).intValue();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getAttachedToCountByURI", clause.toString(), before);
    }
  }

  /**
   * For the specified URI, it returns the number of discussions available for it,
   * excluding the admin and archive groups.
   *
   * @param db        The database instance
   * @param uri       The uri
   * @return the number of discussions matching the criteria
   * @throws QueryFailedException If the query failed
   */
  public static int getDiscussionCountByURI(final Database db, final URI uri) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT COUNT(DISTINCT XL.XLinkID) FROM XLINK AS XL");
    try {
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      clause.append("  WHERE L.URIID = " + uri.getId());
      // A null locator role marks a discussion, as opposed to an attachment, and keeps this count
      // disjoint from getAttachedToCountByURI.
      clause.append("  AND LFX.Role IS NULL");
      clause.append("  AND (XL.ContentRole = 'Comment' OR XL.ContentRole = 'File Attachment')");
      clause.append("  AND XL.Accepted  = '1'");
      clause.append("  AND G.GroupName  != 'admin' AND G.GroupName NOT LIKE 'archive-%'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      // Execute it
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.execute();
      return ((Long) results.toArray()[0]).intValue();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getDiscussionCountByURI", clause.toString(), before);
    }
  }

  /**
   * Return the locators of all accepted comments and file attachments for the specified URI,
   * excluding the admin and archive groups.
   *
   * @param db       The database instance
   * @param uri      The uri
   * @return The list of locators for the specified URI
   * @throws QueryFailedException If the query failed
   */
  public static List<LocatorForXLink> getLocatorForXLinksByURIDiscussion(final Database db, final URI uri) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT DISTINCT LFX.LocatorForXLinkID FROM XLINK AS XL");
    try {
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      clause.append("  WHERE L.URIID = " + uri.getId());
      clause.append("  AND (XL.ContentRole = 'Comment' OR XL.ContentRole = 'File Attachment')");
      clause.append("  AND XL.Accepted  = '1'");
      clause.append("  AND G.GroupName  != 'admin' AND G.GroupName NOT LIKE 'archive-%'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      // Execute it
      q.setClass(LocatorForXLink.class);
      @SuppressWarnings("unchecked")
      Collection<LocatorForXLink> results = (Collection<LocatorForXLink>) q.execute();
      // The results are copied into a list so that they remain usable after closeAll runs in the
      // finally block.
      return new ArrayList<>(results);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getLocatorForXLinksByURIDiscussion", clause.toString(), before);
    }
  }

  /**
   * For the specified URI and groups, it returns a list of discussions available for it.
   *
   * @param db        The database instance
   * @param uri       The uri
   * @param groups    The subscribed groups
   * @param fragment  Optional fragment reference
   * @param attachedto Indicates if discussions attached to the document are included as well
   * @param maxresults The number of results to return
   *
   * @return the discussions matching the criteria, indexed by fragment
   * @throws QueryFailedException If the query failed
   */
  public static Map<String, List<Discussion>> getDiscussionsFragmentsByURIGroups(final Database db, final URI uri,
          final Collection<String> groups, @Nullable String fragment, boolean attachedto,
          int maxresults) throws QueryFailedException {
    if (groups.isEmpty())
      return new LinkedHashMap<>();
    long before = System.currentTimeMillis();
    Query q = null;
    // The selected role is only tested for null to set the attached flag, so including it can make
    // DISTINCT keep two rows for one XLink on a fragment when it has both a null and a non-null
    // role locator.
    StringBuilder clause = new StringBuilder("SELECT DISTINCT XL.XLinkID AS XLinkID, L.Fragment FRAG, LFX.Role FROM XLINK AS XL");
    try {
      Map<String, Object> params = new HashMap<>();
      // Groups flagged with 'p' always match, so the OR list starts with that flag test and each
      // name is appended as an alternative; an empty collection returns early above because the
      // loop alone would not form a valid condition.
      StringBuilder gs = new StringBuilder("G.Flags LIKE '%p%' OR ");
      for (Iterator<String> gnames = groups.iterator(); gnames.hasNext();) {
        String gname = gnames.next();
        // Each group name gets its own parameter key so that several names can be bound in one map
        // without overwriting each other.
        String unique = unique("groupname", gname);
        params.put(unique, gname);
        gs.append("G.GROUPNAME = :").append(unique);
        if (gnames.hasNext()) gs.append(" OR ");
      }
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("  WHERE L.URIID = " + uri.getId());
      if (fragment != null) {
        params.put("fragment", fragment);
        // A fragment also matches its discussion form, so for fragment "frag5" both "frag5" and
        // "frag5//Discussion" are accepted.
        params.put("discfragment", fragment + "//Discussion");
        clause.append("  AND (L.Fragment = :fragment OR L.Fragment = :discfragment)");
      }
      clause.append("  AND (" + gs.toString() + ")");
      clause.append("  AND XL.Accepted  = '1'");
      clause.append("  AND (XL.ContentRole = 'Comment' OR XL.ContentRole = 'File Attachment'");
      clause.append("    OR XL.ContentRole = 'archive-Comment' OR XL.ContentRole = 'archive-File Attachment')");
      if (!attachedto)
        clause.append(" AND LFX.Role IS NULL");
      // Ordering by fragment then ID, together with the LinkedHashMap below, keeps the returned
      // keys and lists in database order, and makes the row limit cut off a stable set.
      clause.append(" ORDER BY FRAG, XLINKID");

      String dbtype = getDatabaseType();
      // The requested size passes through getMaxPageSize before it is written into the SQL, so the
      // limit actually applied may differ from the argument.
      maxresults = getMaxPageSize(maxresults);
      // Row limiting syntax differs by database: only MySQL takes LIMIT, every other type gets the
      // FETCH FIRST form.
      if ("mysql".equalsIgnoreCase(dbtype)) {
        clause.append(" LIMIT " + maxresults);
      } else {
        clause.append(" FETCH FIRST " + maxresults + " ROWS ONLY");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      // Execute it
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
      Map<String, List<Discussion>> discussions = new LinkedHashMap<>();
      // Collect the IDs of the XLinks
      for (Object[] result : results) {
        String frag = (String) result[1];
        List<Discussion> fragmentDiscussions = discussions.get(frag);
        if (fragmentDiscussions == null) {
          fragmentDiscussions = new ArrayList<>();
          discussions.put(frag, fragmentDiscussions);
        }
        // Each discussion keeps the full collection of requested groups, not just the group that
        // matched its row.
        Discussion d = new Discussion(DatabaseQuery.getLong(result[0]), groups);
        // A non-null locator role marks the discussion as attached to the document rather than
        // placed in it.
        d.setAttached(result[2] != null);
        fragmentDiscussions.add(d);
      }
      return discussions;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getDiscussionsFragmentsByURIGroups", clause.toString(), before);
    }
  }

  /**
   * Return the IDs of document edits for the specified URI in the specified group.
   *
   * @param db         The database
   * @param uri        The uri
   * @param groupname The name of the group to filter on
   * @param fragment   Optional fragment
   * @param maxresults The number of results to return
   *
   * @return The IDs of the edits
   * @throws QueryFailedException If the query failed
   */
  public static Map<String, List<Long>> getEditIDsFragmentsByURIGroup(final Database db, final URI uri,
          final String groupname, @Nullable String fragment,
          int maxresults) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT DISTINCT XL.XLinkID AS XLinkID, L.Fragment FRAG FROM XLINK AS XL");
    try {
      Map<String, Object> params = new HashMap<>();
      params.put("groupname", groupname);
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("  WHERE L.URIID = ").append(uri.getId());
      if (fragment != null) {
        params.put("fragment", fragment);
        params.put("discfragment", fragment + "//Discussion");
        clause.append("  AND (L.Fragment = :fragment OR L.Fragment = :discfragment)");
      }
      clause.append("  AND G.GROUPNAME = :groupname");
      clause.append("  AND XL.Accepted  = '1'");
      // This keeps every Documentation role except the four listed, so any new Documentation role
      // is included as an edit unless it is added to the exclusions.
      clause.append("  AND XL.ContentRole LIKE 'Documentation%'");
      clause.append("  AND XL.ContentRole != 'Documentation-Version'");
      clause.append("  AND XL.ContentRole != 'Documentation-Release'");
      clause.append("  AND XL.ContentRole != 'Documentation-Structure'");
      clause.append("  AND XL.ContentRole != 'Documentation-Note'");
      clause.append(" ORDER BY FRAG, XLINKID");

      String dbtype = getDatabaseType();
      maxresults = getMaxPageSize(maxresults);
      if ("mysql".equalsIgnoreCase(dbtype)) {
        clause.append(" LIMIT ").append(maxresults);
      } else {
        clause.append(" FETCH FIRST ").append(maxresults).append(" ROWS ONLY");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      // Execute it
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
      Map<String, List<Long>> edits = new LinkedHashMap<>();
      // Collect the IDs of the XLinks
      for (Object[] result : results) {
        String frag = (String) result[1];
        List<Long> ids = edits.computeIfAbsent(frag, s -> new ArrayList<>());
        ids.add(DatabaseQuery.getLong(result[0]));
      }
      return edits;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getEditIDsFragmentsByURIGroup", clause.toString(), before);
    }
  }

  /**
   * Return one page of the reverse xrefs pointing to the specified URI within the specified group
   * (or, for external URIs, from the public group or the groups subscribed to the source URI).
   *
   * @param db                  The database instance
   * @param uri                 The target uri
   * @param group               The group to filter
   * @param creationBefore      Xrefs created on or before this date (nullable)
   * @param statusChangedAfter  Xrefs for which the status changed on or after this date (nullable)
   * @param page                The page
   * @param pagesize            The page size
   *
   * @return The reverse xrefs for the page
   * @throws QueryFailedException If the query failed
   */
  public static @Nullable ReverseXRefs getXLinksByURIGroupReverseXRefsCreationBeforeStatusChangedAfter(final Database db,
          final URI uri, final Group group, Date creationBefore, Date statusChangedAfter,
          int page, int pagesize) throws QueryFailedException {
    long before = System.currentTimeMillis();
    // External URIs are matched through the groups that subscribe to the source URI and through
    // the public group, rather than only through the document group.
    boolean external = uri.getExternal();
    StringBuilder clause = new StringBuilder("SELECT DISTINCT XL.XLinkID AS XLinkID, L.Fragment FROM XLINK AS XL");
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();
      // Construct the 'where' part of the SQL query.
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      // A second locator join on the same XLink reaches the source end, role
      // xref-source-manual-link, while LFX is the target end on this URI.
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      clause.append("    INNER JOIN URI U2 ON L2.URIID = U2.URIID");
      clause.append("    INNER JOIN HOST H2 ON U2.HostID = H2.HostID");
      if (external) {
        clause.append("    INNER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
        clause.append("    INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      }
      clause.append("  WHERE L.URIID = " + uri.getId()); // the file URI
      if (external) {
        // The public group is looked up on every external call, and its ID is written straight
        // into the SQL.
        Group pgroup = getGroupByName(db, "public");
        // retrieve the list of reverse xref coming from the public group
        clause.append("  AND (GF.GroupID = " + pgroup.getId());
        // or the reverse URIs subscribed by the current group
        clause.append("  OR GUFG.GroupID = " + group.getId() + ")");
      } else {
        clause.append("  AND GF.GroupID = " + group.getId()); // the document group
      }
      clause.append("  AND XL.ContentRole LIKE 'XRef%'"); // to check the ContentRole
      clause.append("  AND LFX.Role = 'xref-link'"); // to check the Role
      clause.append("  AND LFX2.Role = 'xref-source-manual-link'"); // to check the Role
      // Sources under the site archive path are skipped unless their host is flagged external.
      clause.append("  AND (U2.Path NOT LIKE '" + GlobalSettings.getSitePrefix() + "/archive/%'"); // skip archived sources unless external
      clause.append("    OR H2.ExternalFlag = '1')");
      if (creationBefore != null) {
        clause.append(" AND XL.CreationDate <= :creationBefore");
        params.put("creationBefore", new Timestamp(creationBefore.getTime()));
      }
      if (statusChangedAfter != null) {
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfter)");
        params.put("statusChangedAfter", new Timestamp(statusChangedAfter.getTime()));
      }
      if (creationBefore == null && statusChangedAfter == null) {
        // Without dates, xrefs marked Documentation-Old are hidden; once either date is given,
        // status is not filtered.
        clause.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      }
      // Paging is appended last so that it follows every WHERE condition.
      setPaging(clause, page, pagesize);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());

      // Execute it
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
      // The result count is passed in as the number of xrefs on this page, not the total across
      // pages.
      ReverseXRefs xrefs = new ReverseXRefs(results.size());
      // Collect the IDs of the XLinks
      for (Object[] result : results)
        xrefs.addReverseXRef((String) result[1], DatabaseQuery.getLong(result[0]));
      return xrefs;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getXLinksByURIGroupReverseXRefsCreationBeforeStatusChangedAfter", clause.toString(), before);
    }
  }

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

	public static List<URI> getURIsByLocatorGroupXRefsCreatedStatusChangedAfter(Database db, Locator loc,
			Group group, Date xrefdate, boolean forward, boolean reverse, int page, int pagesize) throws QueryFailedException {
		return getURIsByLocatorGroupXRefsCreatedStatusChangedAfter(db, loc, group, xrefdate, forward, reverse, true, page, pagesize);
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

  /**
   * Returns the 'uri-properties' comments made in reply to the XLink of the URI in the group.
   *
   * @param db        The database to use
   * @param uriid     The URI ID
   * @param groupname The name of the group
   *
   * @return a list of XLINKs
   *
   * @throws QueryFailedException If some error occurred with the persistence layer
   */
  @SuppressWarnings("unchecked")
  public static List<XLink> getXLinksByURIModificationGroup(Database db, Long uriid, String groupname)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String sql = "SELECT Comment.XLinkID as XLinkID FROM XLINK Comment"
          + " INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyID = Comment.XLinkID"
          + " INNER JOIN URI U ON U.XLinkID = XFX.ReplyToID"
          + " INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID"
          + " INNER JOIN DGROUP G ON G.GroupID = GF.GroupID"
          + " WHERE U.URIID = :uriid AND G.GroupName = :groupname AND Comment.ContentRole = 'uri-properties'"
          + " ORDER BY Comment.XLinkID ASC";
      Map<String, Object> params = new HashMap<>();
      params.put("uriid", uriid);
      params.put("groupname", groupname);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
      q.setClass(XLink.class);
      return new ArrayList<>((Collection<XLink>) q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByURIModificationGroup", before);
    }
  }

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

  public static List<Discussion> getTasksByFilterParams(Database db, int page, int pagesize, Collection<String> groupnames,
      Collection<String> paths, String contenttitle, String type, Collection<String> types, Member author, @Nullable Member assignedto,
      Date createdafter, Date createdbefore, Date dueafter, Date duebefore, Date assignedafter, Date assignedbefore,
      Collection<String> priorities, Collection<String> statuses, Collection<String> labels, boolean general, String contentrole)
      throws QueryFailedException {
    return getTasksByFilterParams(db, page, pagesize, getGroupsByNames(db, groupnames), paths, contenttitle, type, types, author,
        assignedto == null ? null : assignedto.getId(), createdafter, createdbefore, null, dueafter, duebefore, assignedafter,
        assignedbefore, priorities, statuses, labels, general, contentrole, null);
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
                                                              final Collection<String> groupNames, // names of the groups, required
                                                              final Collection<String> paths,   // filter by paths
                                                              final String contenttitle,// filter by content title
                                                              final String datatype,    // filter by comment type (trailing * for prefix)
                                                              final Collection<String> types, // filter by comment types
                                                              final Member author,      // filter by author
                                                              final Member assignedto,  // filter by assigned to
                                                              final Date createdafter,  // filter by date
                                                              final Date createdbefore,// filter by date
                                                              final Collection<String> labels,  // filter by labels
                                                              final boolean general     // true to include the general folder
                                                            ) throws QueryFailedException {
    final Collection<Group> groups = getGroupsByNames(db, groupNames);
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
      if (types != null && !types.isEmpty()) {
        qs.append(" AND (");
        for (final Iterator<String> typesIt = types.iterator(); typesIt.hasNext(); ) {
          final String t = typesIt.next();
          if (t.isEmpty()) {
            qs.append("Comment.Type IS NULL");
          } else {
            final String unique = unique("type", t);
            qs.append("Comment.Type = :").append(unique);
            params.put(unique, t);
          }
          if (typesIt.hasNext()) qs.append(" OR ");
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
      return new ArrayList<>((Collection<XLink>) q.executeWithMap(params));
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
   * @param types           filter by comment types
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
                                                      final Collection<String> types, // filter by comment types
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
      if (types != null && !types.isEmpty()) {
        qs.append(" AND (");
        for (final Iterator<String> typesIt = types.iterator(); typesIt.hasNext();) {
          final String t = typesIt.next();
          if (t.isEmpty()) {
            qs.append("Comment.Type IS NULL");
          } else {
            final String unique = unique("type", t);
            qs.append("Comment.Type = :").append(unique);
            params.put(unique, t);
          }
          if (typesIt.hasNext()) qs.append(" OR ");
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

  public static List<XLink> getXLinksByURIHistory(Database db, int page, int pagesize, boolean plusone, Member author,
      String label, String groupname, @Nullable Long uriid, String folder, String documenttype, List<String> eventTypes,
      Date createdafter, Date createdbefore) throws QueryFailedException {
    return getXLinksByURIHistory(db, page, pagesize, plusone, author, label, getGroupByName(db, groupname), uriid, folder,
        documenttype, eventTypes, createdafter, createdbefore, null);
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

  // =========================================================================================

  /**
   * Get all the active groups (except {@code "admin"} and {@code "public"}) who can see any
   * XRefs that point towards the given URI.
   *
   * <p>This is used to restrict certain user/group information from those who should not see it. 
   * For example, a Review:Submit XRef that is reverse lookup pending in Bristol should not be seen
   * by those from Mumbai.
   * 
   * <p>The results of this query is not paged.
   * 
   * @param uriid The ID of the URI going to.
   * 
   * @return The list of groups who can see this.
   * @throws QueryFailedException 
   */
  public static List<Group> getGroupsByURIReverseXRefs(Database db, Long uriid) throws QueryFailedException {
    long start = System.currentTimeMillis();
    
    Query q = null;
    try {
      // The null check sits inside the try so the finally block still records profiling time for
      // this early return.
      if (uriid == null) return Collections.emptyList();

      StringBuilder qs = new StringBuilder();
      qs.append("SELECT DISTINCT(G.GroupID) AS GroupID FROM XLINK XL");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      // A second locator pair is joined on the same XLink. L (with role xref-link) is the target
      // matched against uriid, and L2 (with role xref-source-manual-link) is the source whose
      // groups are collected.
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      qs.append("    INNER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      qs.append("    INNER JOIN DGROUP G ON G.GroupID = GUFG.GroupID");
      qs.append("  WHERE L.URIID = " + uriid);
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");
      // XLinks with no status are kept; only the 'Documentation-Old' status is filtered out.
      qs.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");

      // Admin is special, will use the query to get that can see all.
      qs.append("  AND G.GroupName != 'admin'");
      // Public is also special, will use the query that sees everything classed as 'public'
      qs.append("  AND G.GroupName != 'public'");
      // Groups whose Flags contain 'd' are excluded. A NULL Flags value counts as not flagged.
      qs.append("  AND (G.Flags IS NULL OR G.Flags NOT LIKE '%d%')");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(Group.class);
      
      // The results are copied into a new list before the finally block calls closeAll, so the
      // returned list is still usable after the query is closed.
      return new ArrayList<Group>((Collection<Group>)q.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // closeAll releases the query's result set. It runs whether the query succeeded, failed or
      // returned early. The null check covers a return or failure that happens before the query is
      // created.
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupsByURIReverseXRefs", start);
    }
  }

  /**
   * <p>Gets all the XLinks / references pointing to the URI identifier by URIID.
   * The list can be restricted to those reference that can be seen by a certain
   * set of groups.
   * 
   * @param db       The database connection to run in.
   * @param uriid    The ID of the URI reference going to.
   * @param groups   The groups the user is in.
   *                   If empty, an empty list is returned.
   * @param page     The page to get.
   * @param pagesize The number of elements per page.
   * @param plusone  If true, will get pagesize + 1 to know if there's more to fetch.
   * 
   * @return All the reference pointing to this URI that matches the filter.
   * @throws QueryFailedException 
   */
  public static List<XLink> getReverseXRefsByURIGroups(Database db, Long uriid, Collection<Group> groups, int page, int pagesize, boolean plusone) throws QueryFailedException {
    // Both of these return an empty immutable list without touching the database. The group check
    // runs first, so a null groups collection fails here even when uriid is null.
    if (groups.isEmpty()) return Collections.emptyList();
    if (uriid == null) return Collections.emptyList();
    
    boolean admin = false;
    StringBuilder gs = new StringBuilder();
    // The loop leaves every group clause ending in " OR ", so the string is never complete by
    // itself. It is closed by the public clause appended on line 151. Once an "admin" group is
    // found the loop stops, because admin bypasses the group filter entirely and the partial
    // string is never used.
    for (Iterator<Group> groupi = groups.iterator(); groupi.hasNext(); ) {
      Group group = groupi.next();
      if ("admin".equals(group.getName())) { admin = true; break; }
      gs.append("GUFG.GroupID = ").append(group.getId());
      gs.append(" OR ");
    }

    long start = System.currentTimeMillis();
    Query q = null;
    try {
      // The public group is looked up on every call, because its ID is written into the join and
      // the filter.
      Group pub = getGroupByName(db, "public");
      
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT DISTINCT(XL.XLinkID) AS XLinkID FROM XLINK XL");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      qs.append("    LEFT OUTER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    LEFT OUTER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      // The join condition includes the public group ID, so GFX.GroupID is either the public
      // group's ID or NULL, never another group. The later tests on GFX.GroupID rely on that.
      qs.append("    LEFT OUTER JOIN DGROUP_FOR_XLINK GFX ON (GFX.XLinkID = XL.XLinkID AND GFX.GroupID = "+pub.getId()+")");
      if (admin) {
        // This inner join only happens for admin. It keeps only XRefs whose source URI belongs to
        // some group or that are tagged with the public group. The Flags test on line 149 then
        // runs against that joined group.
        qs.append("    INNER JOIN DGROUP G ON (G.GroupID = GUFG.GroupID OR G.GroupID = GFX.GroupID)");
      }
      qs.append("  WHERE L.URIID = " + uriid);
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");
      qs.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      if (admin) {
        qs.append("  AND (G.Flags IS NULL OR G.Flags NOT LIKE '%d%')");
      } else {
        // This completes the OR chain from the loop. For example, groups 4 and 7 give
        // "(GUFG.GroupID = 4 OR GUFG.GroupID = 7 OR GFX.GroupID = <public id>)". A non-admin user
        // therefore sees XRefs from their own groups' URIs plus any XRef tagged public.
        qs.append("  AND ("+gs+"GFX.GroupID = "+pub.getId()+")");
      }
      qs.append(" ORDER BY XLinkID DESC");
      // Paging is appended after ORDER BY. When plusone is true, the page holds one extra row so
      // the caller can tell whether more results follow.
      setPaging(qs, page, pagesize, plusone);
      
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);
      
      return new ArrayList<XLink>((Collection<XLink>)q.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getReverseXRefsByURIGroups", start);
    }
  }

  /**
   * Gets all locator XRefs  pointing to the URI identifier by URIID.
   * 
   * @param db       The database connection to run in.
   * @param uri      The URI to look up reverse xrefs for.
   * 
   * @return All the locator (link locators / first part of the XRef tuple)
   *        used as reference that match the URI
   * @throws QueryFailedException
   */
  public static List<LocatorForXLink> getLocatorForXLinksByURIReverseXRef(Database db, URI uri) throws QueryFailedException {
    long start = System.currentTimeMillis();

    Query q = null;
    StringBuilder qs = new StringBuilder();

    try {
      Group pub = getGroupByName(db, "public");

      qs.append("SELECT DISTINCT LFX.LocatorForXLinkID FROM XLINK XL");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      qs.append("    LEFT OUTER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    LEFT OUTER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      qs.append("    LEFT OUTER JOIN DGROUP_FOR_XLINK GFX ON (GFX.XLinkID = XL.XLinkID AND GFX.GroupID = "+pub.getId()+")");
      // Unlike the paged query, this join is unconditional, so every row must reach a group
      // through either the source URI or the public tag.
      qs.append("    INNER JOIN DGROUP G ON (G.GroupID = GUFG.GroupID OR G.GroupID = GFX.GroupID)");
      qs.append("  WHERE L.URIID = " + uri.getId());
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");
      qs.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      qs.append("  AND (G.Flags IS NULL OR G.Flags NOT LIKE '%d%')");
      
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(LocatorForXLink.class);

      return new ArrayList<LocatorForXLink>((Collection<LocatorForXLink>)q.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getLocatorForXLinksByURIReverseXRef", qs.toString(), start);
    }
  }

  /**
   * Counts the distinct XRefs pointing to the URI identified by URIID.
   *
   * @param uri      The uri to look up reverse xrefs for.
   *
   * @return The number of distinct XRefs pointing to the URI.
   * @throws QueryFailedException
   */
  public static int getReverseXRefCountByURI(final Database db, final URI uri) throws QueryFailedException {
    long start = System.currentTimeMillis();

    Query q = null;
    StringBuilder qs = new StringBuilder();

    try {
      Group pub = getGroupByName(db, "public");

      qs.append("SELECT COUNT(DISTINCT XL.XLinkID) FROM XLINK XL");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      qs.append("    LEFT OUTER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    LEFT OUTER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      qs.append("    LEFT OUTER JOIN DGROUP_FOR_XLINK GFX ON (GFX.XLinkID = XL.XLinkID AND GFX.GroupID = "+pub.getId()+")");
      qs.append("    INNER JOIN DGROUP G ON (G.GroupID = GUFG.GroupID OR G.GroupID = GFX.GroupID)");
      qs.append("  WHERE L.URIID = " + uri.getId());
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");
      qs.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      qs.append("  AND (G.Flags IS NULL OR G.Flags NOT LIKE '%d%')");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.execute();

      // COUNT always yields exactly one row, read here as a Long. intValue drops the high bits if
      // the count ever exceeds the int range.
      return ((Long)results.toArray()[0]).intValue();

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getReverseXRefCountByURI", qs.toString(), start);
    }
  }


  /**
   * Gets the groups who can see or comment on a resource.
   * 
   * @param uriid The ID of the URI of the resource.
   * @return The groups who can see the reverse XRefs or the comments.
   * @throws QueryFailedException
   */
  public static Set<Group> getGroupsByURIReverseXRefsComments(Database db, Long uriid) throws QueryFailedException {
    // The set removes groups found by both lookups. Removal depends on how Group defines equality.
    Set<Group> groups = new HashSet<Group>();
    groups.addAll(getGroupsByURIReverseXRefs(db, uriid));
    groups.addAll(getGroupsByURIComments(db, uriid));
    return groups;
  }
  
  
  /**
   * Get a list of XLinks matching the given criteria, restricted by (and belonging to) a particular group.
   * This is used to get a list of XRefs from "within" or pointing to a particular URI.
   * 
   * <p>The results are sorted in ascending order of XLink ID.
   * 
   * @param db      The Database to manage transaction against.
   * @param grpc    The collection of group names to filter by.
   * @param uri     The URI we are filtering on; could be from or to depending on whether we are doing transclusions or XRefs.
   * @param forward If true then we are looking for XRefs/transclusions that point *from* the URI
   * or false if we are looking for XRefs/transclusions that point *to* the URI.
   * @param includeTypes the link labels to include (only applied if forward)
   * @param excludeTypes the link labels to exclude (only applied if forward)
   * @param statusNotEquals if not null, the status the XLinks must not have
   * @param creationBefore if not null, the XLinks must have been created on or before this date
   * @param statusChangedAfter if not null, the XLinks must have no status change date or one on or after this date
   * @param page      The page number to fetch.
   * @param pagesize  The number of elements per page.
   * 
   */
  public static List<XLink> getXRefsByGroupsURIContentRoleStatusCreatedStatusChanged(final Database db, final Collection<String> grpc, final URI uri,
        final boolean forward, final Collection<String> includeTypes, final Collection<String> excludeTypes, final String statusNotEquals,
        final Date creationBefore, final Date statusChangedAfter, final int page, final int pagesize) throws QueryFailedException {
    // A null or empty group collection returns a new, mutable list. A null URI returns the
    // immutable empty list.
    if (grpc == null || grpc.isEmpty()) return new ArrayList<XLink>();
    
    long start = System.currentTimeMillis();
    Query q = null;
    try {
      if (uri == null) return Collections.emptyList();

      Map<String, Object> params = new HashMap<String, Object>();

      StringBuilder qs = new StringBuilder();
      qs.append("SELECT Distinct(X.XLinkID) AS XLinkID FROM XLINK X ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX ON X.XLinkID = LFX.XLinkID ");
      qs.append("  INNER JOIN LOCATOR L             ON LFX.LocatorID = L.LocatorID");
      qs.append("  INNER JOIN DGROUP_FOR_XLINK GFX  ON GFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G              ON GFX.GroupID = G.GroupID");
      qs.append(" WHERE X.ContentRole LIKE 'XRef%'");
      qs.append("  AND L.URIID  = ").append(uri.getId());
      qs.append("  AND (");

      boolean first = true;
      for (Iterator<String> i = grpc.iterator(); i.hasNext();) {
        if (!first) qs.append(" OR ");

        String gp = i.next();
        // The same generated name is used both as the SQL placeholder and as the parameter map
        // key, so the two must stay identical.
        String unique = unique("group", gp);
        qs.append("G.GroupName = :").append(unique);
        params.put(unique, gp);
        first = false;
      }
      qs.append(')');

      // A forward lookup matches locators whose role starts with 'xref-source', meaning the URI is
      // the source. Otherwise those locators are excluded, so the URI is matched as a target.
      qs.append("  AND LFX.Role ").append(forward ? "" : "NOT ").append("LIKE 'xref-source%'");

      // append exclude/include filters if Forward
      if (forward) {
        // append if include list not null
        if (includeTypes != null && !includeTypes.isEmpty()) {
          // The include labels form one OR group, so matching any single label is enough.
          qs.append("  AND (");
          boolean firstInclude = true;
          for (Iterator<String> i = includeTypes.iterator(); i.hasNext();) {
            if (!firstInclude) qs.append(" OR ");
            String type = i.next();
            String unique = unique("ifl", type);
            qs.append("LFX.Label = :").append(unique);
            params.put(unique, type);
            firstInclude = false;
          }
          qs.append(")");
        }
        // append if exclude list not null
        if (excludeTypes != null && !excludeTypes.isEmpty()) {
          // Each excluded label adds its own AND clause, so a locator must differ from every one
          // of them.
          for (Iterator<String> i = excludeTypes.iterator(); i.hasNext();) {
            String type = i.next();
            String unique = unique("efl", type);
            qs.append(" AND LFX.Label != :").append(unique);
            params.put(unique, type);
          }
        }
      }

      // Status must not equal
      if (statusNotEquals != null) {
        // A NULL status passes this test, matching the status handling in the other queries.
        qs.append("  AND (X.Status IS NULL OR X.Status != :statusNotEquals)");
        params.put("statusNotEquals", statusNotEquals);
      }

      // XRef creation must be on or before creationBefore
      if (creationBefore != null) {
        qs.append("  AND X.CreationDate <= :creationBefore");
        // Dates are converted to Timestamp so the driver compares both date and time.
        params.put("creationBefore", new Timestamp(creationBefore.getTime()));
      }
      // XRef must have status changed on or after statusChangedAfter
      if (statusChangedAfter != null) {
        // A NULL status change date passes, as the parameter documentation describes.
        qs.append("  AND (X.StatusChangedDate IS null OR X.StatusChangedDate >= :statusChangedAfter)");
        params.put("statusChangedAfter", new Timestamp(statusChangedAfter.getTime()));

      }
      qs.append(" ORDER BY XLinkID ASC");

      // A page of 0 or less means no paging, so all matching rows are returned.
      if (page > 0) setPaging(qs, page, pagesize);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);

      return new ArrayList<XLink>((Collection<XLink>) q.executeWithMap(params));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      // The profiling key here differs from the method name, so timings are recorded under
      // "getXLinksByGroupsAndURI".
      profiling("getXLinksByGroupsAndURI", start);
    }
  }
  

  /**
   * Gets the Publication for this XLink / URI.
   * 
   * NOTE the archived flag.  PLEASE consider.
   * 
   * @param uri  The URI to get the publication for; note this is not the publication itself.
   * @param archived If false, URIs with an "/archive/" path return no publication.
   * @return The publication of this document/group/host/folder/resource/whatever.
   * @throws QueryFailedException 
   * 
   * Do not set archived to true unless you are doing an archive-related function.
   */
  public static @Nullable Publication getPublicationByRootURI(Database db, URI uri, boolean archived) throws QueryFailedException {
    // This path test skips the database entirely for archived URIs unless the caller asks for
    // them.
    if (! archived) {
      // check this against the URI directly, so we don't need to look up all the XRefs.
      if (uri.getPath().indexOf("/archive/") != -1) return null;
    }
    return getPublicationByRootURIID(db, uri.getId());
  }
  
  /**
   * @return the first publication rooted at the URI in the group; null if there is none
   */
  public static @Nullable Publication getPublicationByRootURIGroup(Database db, URI uri, Group group) throws QueryFailedException {
    List<Publication> publications = getPublicationsByRootURIGroups(db, uri.getId(), Collections.singleton(group.getName()), false);
    return publications.isEmpty() ? null : publications.get(0);
  }

  public static @Nullable Publication getPublicationByRootURIID(Database db, Long uriid) throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query q = null;
    try {

      StringBuilder sql = new StringBuilder("SELECT X2.XLinkID as XLinkID FROM XLINK X2");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID ");
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
      sql.append(" WHERE U.URIID = ").append(uriid);
      sql.append("  AND X2.ContentRole = 'publication'");
      sql.append("  ORDER BY XLinkID ASC");
      // The row-limit syntax depends on the database type. The ascending order means the
      // publication with the lowest XLink ID is returned when several match.
      if ("mysql".equalsIgnoreCase(getDatabaseType())) {
        sql.append(" LIMIT 1");
      } else {
        sql.append(" FETCH FIRST 1 ROWS ONLY");
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      
      // At the moment this should only be one of the set anyway.
      Collection<XLink> xlinks = (Collection<XLink>)q.execute();
      
      // Only the first row is read; an empty result yields null.
      return xlinks != null && !xlinks.isEmpty() ? publicationFromXLink(xlinks.iterator().next()) : null;
      
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationByRootURIGroup", start);
    }
  }
  
  public static @Nullable Publication getPublicationByVersion(Database db, Long versionid) throws QueryFailedException {
    long start = System.currentTimeMillis();
    try {

      // This method opens no Query, so only the profiling step needs the finally block.
      XLink release = getXLinkById(db, versionid);
      if (release == null) return null; 

      Collection<XLinkForAttachedXLink> att = release.getAttached();
      // A release with no attachments has no publication. Otherwise only the first attached XLink
      // is used.
      if (att.isEmpty()) return null;
    
      return publicationFromXLink(att.iterator().next().getAttachedXLink()); 
      
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      profiling("getPublicationByVersion", start);
    }
  }
   
  /**
   * Get the PUBLICATION object using the name and host.  This will be the root node only.
   * @param publicationId The name/title of the publication node element.
   * @param host The host context under which to lookup.
   * 
   * @return The publication object if one exists or <code>null</code> if none exists.
   * @throws DatabaseException If there's a database exception or the publication ID is used on more than one root URI
   */
  public static @Nullable Publication getPublicationByPublicationIDHost(Database db, String publicationId, Host host) throws DatabaseException {
    // This overload only unwraps the host ID, so a null host fails before any query runs.
    return getPublicationByPublicationIDHost(db, publicationId, host.getId());
  }
  
  
  /**
   * Get the PUBLICATION object using the name and host.  This will be the root node only.
   * @param publicationId The name/title of the publication node element.
   * @param hostid The host context under which to lookup.
   * 
   * @return The publication object if one exists or <code>null</code> if none exists.
   * @throws DatabaseException If there's a database exception or the publication ID is used on more than one root URI
   */
  public static @Nullable Publication getPublicationByPublicationIDHost(Database db, String publicationId, Long hostid) throws DatabaseException {
    long start = System.currentTimeMillis();

    Query q = null;
    try {
      
      StringBuilder sql = new StringBuilder("SELECT X2.XLinkID as XLinkID FROM XLINK X2");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID");
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
      // Publications are matched through the reply link, from the publication XLink X2 to the
      // XLink X1 that owns a URI on this host.
      sql.append(" WHERE U.HostID = ").append(hostid);  // Require the host ID
      // URIs under an archive folder are ignored, so a title reused in an archive does not count
      // as a duplicate.
      sql.append("  AND U.Path NOT LIKE '%/archive/%'");  // Exclude the 'archive' folders
      sql.append("  AND X2.ContentRole = 'publication'");  // Must be a publication
      // The title is bound as a parameter rather than concatenated into the SQL.
      sql.append("  AND X2.ContentTitle = :title");
      
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      
      // The publication title should be unique to the host.
      Collection<XLink> xlinks = (Collection<XLink>)q.executeWithMap(Collections.singletonMap("title", (Object)publicationId));
      
      // No such thing as a publication
      if (xlinks.isEmpty()) return null;

      // For this to be the case it means the same URIID is used to have the same name or that the
      // Query is failing to filter by host properly.
      if (xlinks.size() > 1) {
        // More than one match raises an error that lists the root URI ID of every match, rather
        // than picking one arbitrarily.
        StringBuilder msg = new StringBuilder("The publication ID ");
        msg.append(publicationId).append(" should only be on one root URI but is used on URI IDs ");

        for (Iterator<XLink> all = xlinks.iterator(); all.hasNext();) {
          msg.append(publicationFromXLink(all.next()).getRootURIId());
          if (all.hasNext()) msg.append(", ");
        }

        throw new DatabaseException(msg.toString());
      }

      // At the moment this should only be one of the set anyway.
      return publicationFromXLink(xlinks.iterator().next());
      
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationByPublicationIDHost", start);
    }

  }
  
  /**
   * Get the PUBLICATION object using the name independent of a host.  This will be the root node only.
   * 
   * <p>This finds the publications set against an XLink that is not attached to any URI, so they
   * are in no particular host context.
   * 
   * <p>Returning the publication object here uses the XLink for the properties; it returns a publication
   * but with the root URI ID set to -1 to indicate it's not real.
   * 
   * @param publicationId The name/title of the publication node element.
   * @return The publication object if one exists or <code>null</code> if none exists.
   * @throws DatabaseException If there's a database exception or the publication ID is used more than once
   */
  public static @Nullable Publication getPublicationByPublicationNoHost(Database db, String publicationId) throws DatabaseException {
    long start = System.currentTimeMillis();

    Query q = null;
    try {
      
      StringBuilder sql = new StringBuilder("SELECT X2.XLinkID as XLinkID FROM XLINK X2");
      // Outer joins keep publication XLinks that have no reply link or URI. The IS NULL test then
      // keeps only those with no URI at all.
      sql.append(" LEFT OUTER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID");
      sql.append(" LEFT OUTER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" LEFT OUTER JOIN URI U ON U.XLinkID = X1.XLinkID");
      sql.append(" WHERE U.URIID IS NULL");
      sql.append("  AND X2.ContentRole = 'publication'");  // Must be a publication
      sql.append("  AND X2.ContentTitle = :title");
      
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      
      // The publication title should be unique.
      Collection<XLink> xlinks = (Collection<XLink>)q.executeWithMap(Collections.singletonMap("title", (Object)publicationId));
      
      // No such thing as a publication
      if (xlinks.isEmpty()) return null;

      // For this to be the case it means the same name is used for more than one publication.
      if (xlinks.size() > 1) {
        StringBuilder msg = new StringBuilder("The publication ID ");
        // The message names URI IDs, but each rootless match is expected to have no URI.
        msg.append(publicationId).append(" should only be on one root URI but is used on URI IDs ");

        for (Iterator<XLink> all = xlinks.iterator(); all.hasNext();) {
          msg.append(publicationFromXLink(all.next()).getRootURIId());
          if (all.hasNext()) msg.append(", ");
        }

        throw new DatabaseException(msg.toString());
      }

      // At the moment this should only be one of the set anyway.
      XLink xl = xlinks.iterator().next();
      // A value of -1 marks the root URI, host and group as absent, since this publication has no
      // host context.
      return new Publication(xl.getContentTitle(), /*rootuid*/ -1L, /*hostid*/ -1L, null, null, xl.getId().longValue(), -1L /*groupid*/, xl.getType());
      
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationByPublicationNoHost", start);
    }

  }

  /**
   * Returns every non-archived publication. A publication is an XLink with role 'publication' that
   * replies to an XLink carrying a URI. The archive test matches any path containing "/archive/".
   */
  public static List<Publication> getAllPublications(Database db) throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object>params = new HashMap<String, Object>();
      StringBuilder sql = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID FROM XLINK X");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X.XLinkID") ;
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID") ;
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID") ;
      sql.append(" WHERE X.ContentRole = 'publication'");
      sql.append("  AND U.Path NOT LIKE '%/archive/%'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params)) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // The query is always closed in finally, even on failure, to release the result set.
      // Profiling likewise records the elapsed time whether the query succeeded or not.
      if (q != null) q.closeAll();
      q = null;
      profiling("getAllPublications", before);
    }
  }

  /**
   * Get all publications a group has access to.
   *
   * @param db       The database.
   * @param groups   The groups (or profile names).
   * @param page     The offset that indicates the page to return.
   * @param pagesize The number of results per page.
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  public static List<Publication> getPublicationsByGroups(Database db, Collection<String>groups,
                                                          int page, int pagesize) throws QueryFailedException {
    return getPublicationsByGroups(db, groups, false, page, pagesize);
  }

  /**
   * Get all publications a group has access to.
   *
   * @param db       The database.
   * @param groups   The groups (or profile names).
   * @param archive  Whether to include publications in archived folders.
   * @param page     The offset that indicates the page to return.
   * @param pagesize The number of results per page.
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  public static List<Publication> getPublicationsByGroups(Database db, Collection<String>groups,
                                                          boolean archive,
                                                          int page, int pagesize) throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object>params = new HashMap<String, Object>();
      StringBuilder sql = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID, U.UserTitle, U.Path FROM XLINK X");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X.XLinkID") ;
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID") ;
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID") ;
      sql.append(" INNER JOIN URI_FOR_DGROUPURI UFGU ON UFGU.URIID = U.URIID");
      sql.append(" INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      sql.append(" INNER JOIN DGROUP G ON GUFG.GroupID = G.GroupID");
      sql.append(" WHERE X.ContentRole = 'publication'");
      if (!archive) {
        sql.append("  AND U.Path NOT LIKE '%/archive/%'");
      }
      sql.append("  AND (");
      // Every group name becomes a named parameter joined with OR. An empty collection leaves "AND
      // ()", which is not valid SQL, so callers must pass at least one group.
      Iterator<String> gnames = groups.iterator();
      while (gnames.hasNext()) {
        String gname = gnames.next();
        String unique = unique("groupname", gname);
        params.put(unique, gname);
        sql.append("G.GroupName = :").append(unique);
        if (gnames.hasNext()) {
          sql.append(" OR ");
        }
      }
      sql.append(")");
      // A stable order (title, then path) is needed so that OFFSET paging returns consistent,
      // non-overlapping pages.
      sql.append(" ORDER BY U.UserTitle ASC, U.Path ASC");
      setPaging(sql, page, pagesize);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params)) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByGroups", before);
    }
  }

  /**
   * Get all publications using a URI
   *
   * @param db  The database.
   * @param loc The locator to look for.
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  public static List<Publication> getPublicationsByLocator(Database db, Locator loc) throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    URI uri = loc.getURI();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM PUBLICATION_FOR_LOCATOR PFL");
      sql.append(" INNER JOIN LOCATOR L ON PFL.LocatorID = L.LocatorID ");
      // A locator with the "default" fragment stands for the whole document, so every locator on
      // the URI matches. A specific fragment matches that locator, plus any publication that uses
      // the whole document.
      if ("default".equals(loc.getFragment())) {
        sql.append(" WHERE L.URIID = ").append(uri.getId());
      } else {
        sql.append(" WHERE L.LocatorID = ").append(loc.getId());
        sql.append("  OR (L.Fragment = 'default' AND L.URIID = ").append(uri.getId()).append(")");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.execute()) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByLocator", before);
    }
  }

  /**
   * Get all publications using a URI
   *
   * @param db    The database.
   * @param uriid The URIID of document the Id is looked for.
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  public static List<Publication> getPublicationsByURI(Database db, Long uriid) throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM PUBLICATION_FOR_LOCATOR PFL");
      sql.append(" INNER JOIN LOCATOR L ON PFL.LocatorID = L.LocatorID ");
      sql.append(" WHERE L.URIID = ").append(uriid);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.execute()) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByURI", before);
    }
  }

  /**
   * Get all publications containing a document
   *
   * @param db    The database.
   * @param uriid The URIID of document to check for.
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  public static List<Publication> getPublicationsByURIEmbeded(Database db, Long uriid) throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Walks backwards from the document: XRef XLinks that target it, then the 'embed' locators
      // of those XLinks, then the publications that use them. XLinks with status
      // 'Documentation-Old' are ignored.
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM LOCATOR L");
      sql.append(" INNER JOIN LOCATOR_FOR_XLINK LFX ON L.LocatorID = LFX.LocatorID ");
      sql.append(" INNER JOIN XLINK X ON LFX.XLinkID = X.XLinkID ");
      sql.append(" INNER JOIN LOCATOR_FOR_XLINK LFX2 ON X.XLinkID = LFX2.XLinkID ");
      sql.append(" INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID ");
      sql.append(" INNER JOIN LOCATOR L3 ON L2.URIID = L3.URIID ");
      // Matches publications that point either at the embedding locator itself or at the default
      // locator of the same document, so embeds of a fragment are also found through the whole
      // document.
      sql.append(" INNER JOIN PUBLICATION_FOR_LOCATOR PFL ON (PFL.LocatorID = L3.LocatorID OR PFL.LocatorID = L2.LocatorID)");
      sql.append(" WHERE X.ContentRole LIKE 'XRef%'");
      sql.append("  AND L.URIID  = ").append(uriid);
      sql.append("  AND L.Fragment = 'default'");
      sql.append("  AND L3.Fragment = 'default'");
      sql.append("  AND LFX.Role = 'xref-link'");
      sql.append("  AND LFX2.Role != 'xref-link'");
      sql.append("  AND LFX2.Label = 'embed'");
      sql.append("  AND (X.Status IS NULL OR X.Status != 'Documentation-Old')");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.execute()) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByURIEmbeded", before);
    }
  }

  public static List<Publication> getPublicationsByRootURIGroups(Database db, Long uriid, Collection<String> groups) throws QueryFailedException {
    return getPublicationsByRootURIGroups(db, uriid, groups, false);
  }

  /**
   * Get all publications a group has access to and which include the specified URI.
   *
   * @param db      The database.
   * @param uriid   The URIID for which publications are looked for.
   * @param groups  The authorised groups
   * @param archive Whether to include archived publications.
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  public static List<Publication> getPublicationsByRootURIGroups(Database db, Long uriid, Collection<String>groups,
                                                                 boolean archive) throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object>params = new HashMap<String, Object>();
      StringBuilder sql = new StringBuilder("SELECT Distinct(X2.XLinkID) as XLinkID FROM XLINK X2");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID ") ;
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID") ;
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID") ;
      sql.append(" INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X2.XLinkID") ;
      sql.append(" INNER JOIN DGROUP G ON GFX.GroupID = G.GroupID");
      sql.append(" WHERE (X2.ContentRole = 'publication'");
      if (archive) sql.append("  OR X2.ContentRole = 'archive-publication'");
      sql.append("  )");
      sql.append("  AND U.URIID = ").append(uriid);
      sql.append("  AND (") ;
      // Groups whose flags contain 'p' grant access to everyone. Because these names are ORed
      // after that test, an empty group collection still gives a valid query.
      sql.append("G.flags LIKE '%p%'");
      for (String gname : groups) {
        String unique = unique("groupname", gname);
        params.put(unique, gname);
        sql.append(" OR G.GroupName = :").append(unique);
      }
      sql.append(") ORDER BY XLinkID DESC");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params)) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByRootURIGroups", before);
    }
  }


  /**
   * Get all publications a group has access to.
   *
   * @param db     The database.
   * @param uriid  The URIID for which publications are looked for.
   * @param groups The authorised groups
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  public static List<Publication> getPublicationsByURIGroups(Database db, Long uriid, Collection<String>groups)
                                                             throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object>params = new HashMap<String, Object>();
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM PUBLICATION_FOR_LOCATOR PFL");
      sql.append(" INNER JOIN LOCATOR L ON PFL.LocatorID = L.LocatorID ");
      // Membership in "admin" skips the group joins, so every publication using the URI is
      // returned.
      if (groups.contains("admin")) {
        sql.append(" WHERE L.URIID = ").append(uriid);
      } else {
        sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = PFL.XLinkID") ;
        sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID") ;
        sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID") ;
        sql.append(" INNER JOIN URI_FOR_DGROUPURI UFGU ON UFGU.URIID = U.URIID");
        sql.append(" INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
        sql.append(" INNER JOIN DGROUP G ON GUFG.GroupID = G.GroupID");
        sql.append(" WHERE L.URIID = ").append(uriid);
        sql.append("  AND (") ;
        sql.append("G.flags LIKE '%p%'");
        for (String gname : groups) {
          String unique = unique("groupname", gname);
          params.put(unique, gname);
          sql.append(" OR G.GroupName = :").append(unique);
        }
        sql.append(")");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params)) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByURIGroups", before);
    }
  }

  /**
   * Get all publications from a project (PID) with a specific type.
   *
   * @param db      The database.
   * @param project The PID.
   * @param type    The type to look for.
   *
   * @return The list of <code>Publication</code> elements.
   *
   * @throws QueryFailedException If thrown by JDO.
   */
  @SuppressWarnings("unchecked")
  public static List<Publication> getPublicationsByProjectType(Database db, String project, String type)
                                                               throws QueryFailedException {
    List<Publication> publications = new ArrayList<Publication>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object>params = new HashMap<String, Object>();
      StringBuilder sql = new StringBuilder("SELECT X2.XLinkID as XLinkID FROM XLINK X2");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID") ;
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID") ;
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID") ;
      sql.append(" INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X2.XLinkID") ;
      sql.append(" INNER JOIN DGROUP G ON GFX.GroupID = G.GroupID");
      sql.append(" WHERE X2.ContentRole = 'publication'");
      sql.append("  AND U.Path NOT LIKE '%/archive/%'");
      // A null type leaves the query unfiltered by type.
      if (type != null) {
        String unique = unique("type", type);
        sql.append(" AND X2.Type = :").append(unique);
        params.put(unique, type);
      }
      // Matches groups whose name starts with the project followed by a hyphen. For project "acme"
      // this is the pattern "acme-%". A '%' or '_' inside the project name also acts as a
      // wildcard.
      String unique = unique("groupname", project);
      sql.append("  AND G.GroupName LIKE :").append(unique);
      params.put(unique, project + "-%");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params)) {
        publications.add(publicationFromXLink(xlink));
      }
      return publications;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByProjectType", before);
    }
  }

  /**
   * Resolves a publication XLink to its root document and display group. The root is the first
   * XLink that this one replies to, or the XLink itself when it has none. A root without a URI is
   * an error rather than a publication with no document.
   */
  private static Publication publicationFromXLink(XLink xlink) throws ObjectStateException {
    XLink root = xlink;
    Iterator<XLink> thread = xlink.getReplyTos();
    if (thread.hasNext()) root = thread.next();
    URI uri = root.getUri();
    if (uri == null) throw new ObjectStateException("Publication "+xlink.getContentTitle()+
                                                    " has no root document");
    Group defaultGroup = null;
    for (GroupURI guri : uri.getGroupURIsCol()) {
      for (Group group : guri.getGroupsCol()) {
        String defaultPath = GlobalSettings.getSitePrefix() + '/' + group.getName().replace('-', '/') + "/*";
        if (defaultPath.equals(guri.getPath())) {
          // Prefer the group with the longest name
          if (defaultGroup == null || defaultGroup.getName().length() < group.getName().length()) {
            defaultGroup = group;
          }
        }
      }
    }
    Group first = null;
    boolean found = false;
    for (GroupForXLink gfx : xlink.getGroupsForXLinkCol()) {
      Group grp = gfx.getGroup();
      // Falls back to the first group linked to the XLink other than "admin" when the default
      // group is not among the XLink's groups. If no such group exists, the publication gets a
      // null group.
      if (first == null && !"admin".equals(grp.getName())) first = grp;
      // This compares the ids with != and not equals. That is only a value comparison if getId
      // returns a primitive.
      if (defaultGroup == null || gfx.getGroup().getId() != defaultGroup.getId()) continue;
      found = true; break;
    }
    return new Publication(xlink, uri, found? defaultGroup : first);
  }

  public static void setPaging(Query query, int page, int pagesize) {
    setPaging(query, page, pagesize, false);
  }

  /**
   * Paging with a JDO range: the start index is inclusive and the end exclusive, so page 3 with
   * pagesize 20 asks for rows 40 to 59 (range 40..60). With plusone the end grows to 61, so one
   * extra row tells the caller whether a further page exists.
   */
  public static void setPaging(Query query, int page, int pagesize, boolean plusone) {
    pagesize = getMaxPageSize(pagesize);
    if (page < 1) page = 1;
    query.setRange(pagesize * (page - 1), pagesize * page + (plusone? 1 : 0));
  }

  private static void setPaging(StringBuilder sql, int page, int pagesize) {
    setPaging(sql, page, pagesize, false);
  }

  /**
   * Appends the database-specific paging clause to a finished SQL string, so it must be called
   * after ORDER BY. Page 3 of 20 gives "LIMIT 20 OFFSET 40" on MySQL and "OFFSET 40 ROWS FETCH
   * FIRST 20 ROWS ONLY" otherwise.
   */
  private static void setPaging(StringBuilder sql, int page, int pagesize, boolean plusone) {
    String type = getDatabaseType();
    pagesize = getMaxPageSize(pagesize);
    // Pages are numbered from 1; zero or a negative page is treated as the first page so the skip
    // count is never negative.
    if (page < 1) page = 1;
    int skip = pagesize * (page - 1);
    pagesize = pagesize + (plusone? 1 : 0);
    // The two dialects order the clauses differently: MySQL wants LIMIT before OFFSET, while the
    // standard form puts OFFSET before FETCH FIRST. An OFFSET of zero is left out altogether.
    if ("mysql".equalsIgnoreCase(type)) {
      if (pagesize >= 0) sql.append(" LIMIT "+pagesize);
      if (skip > 0) sql.append(" OFFSET "+skip);
    } else {
      if (skip > 0) sql.append(" OFFSET "+skip + " ROWS");
      if (pagesize >= 0) sql.append(" FETCH FIRST "+pagesize+" ROWS ONLY");
    }
  }

  /**
   * A negative page size means "no limit" to callers, but it is capped at the "maxPageSize"
   * setting (10000 when unset), and so is any size above that cap.
   */
  public static int getMaxPageSize(int pagesize) {
    int max = GlobalSettings.getInt("maxPageSize", DEFAULT_MAX_PAGE_SIZE);
    if (pagesize < 0 || pagesize > max) pagesize = max;
    return pagesize;
  }

  /**
   * Builds a named-parameter key from a value's hash, so the same value always maps to the same
   * key. For example "editors" gives "groupname" followed by the absolute hash. Two different
   * values with the same hash would share a key, and the later put would replace the earlier
   * value. Integer.MIN_VALUE is mapped to 0 because Math.abs would return it unchanged as a
   * negative number. A null value uses the suffix "0".
   */
  private static String unique(String prefix, String s) {
    if (s == null) return prefix+"0";
    int hash = s.hashCode();
    return prefix + (Math.abs(hash == Integer.MIN_VALUE? 0 : hash));
  }

  public static String getDatabaseType() {
    return Settings.get(SettingsFile.DATABASE, "DatabaseType");
  }

  private static Long getLong(Object value) {
    if (value == null) return null;
    // Drivers may return the id column as either Long or Integer, so both are converted to Long.
    // Any other type fails the cast.
    return value instanceof Long? ((Long)value).longValue() : Long.valueOf(((Integer)value).intValue());
  }

  /**
   * Some drivers return timestamps as LocalDateTime. These are read in the JVM's default time
   * zone, so the resulting instant depends on the server's zone setting.
   */
  private static Date getDate(Object value) {
    if (value == null) return null;
    return value instanceof Date? (Date)value :
               Date.from(((LocalDateTime)value).atZone(ZoneId.systemDefault()).toInstant());
  }

  /**
   * @return the groups with these names; names of no group are left out
   */
  private static List<Group> getGroupsByNames(Database db, Collection<String> groupnames) throws QueryFailedException {
    List<Group> groups = new ArrayList<>();
    for (String name : groupnames) {
      Group group = getGroupByName(db, name);
      if (group != null) groups.add(group);
    }
    return groups;
  }

  /**
   * @return the link between the group and the URI; null if there is none
   */
  public static @Nullable GroupForURI getGroupForURI(Database db, Long groupid, Long uriid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(GroupForURI.class, "this.group.id == thegroupid && this.uri.id == theuriid");
      q.declareParameters("java.lang.Long thegroupid, java.lang.Long theuriid");
      q.setUnique(true);
      return (GroupForURI)q.execute(groupid, uriid);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupForURI", before);
    }
  }

  /**
   * @return the links of the URI to every group that has it
   */
  public static List<GroupForURI> getGroupForURIs(Database db, Long uriid) throws QueryFailedException {
    return getGroupForURIs(db, uriid, null);
  }

  /**
   * @param groupnames the names of the groups to return links for, null for all
   *
   * @return the links of the URI to the groups, ordered by group name
   */
  @SuppressWarnings("unchecked")
  public static List<GroupForURI> getGroupForURIs(Database db, Long uriid, @Nullable Collection<String> groupnames) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(GroupForURI.class, "this.uri.id == theuriid"
          + (groupnames != null ? " && groupnames.contains(this.group.name)" : ""));
      q.declareParameters("java.lang.Long theuriid" + (groupnames != null ? ", java.util.Collection groupnames" : ""));
      q.setOrdering("this.group.name ascending");
      return new ArrayList<>((Collection<GroupForURI>)(groupnames != null ? q.execute(uriid, groupnames) : q.execute(uriid)));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupForURIs", before);
    }
  }

  /**
   * @return the IDs of the URIs in standard format (behavior "standard-...")
   */
  @SuppressWarnings("unchecked")
  public static Collection<Long> getURIsStandardFormat(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(URI.class, "this.behavior.startsWith('standard-')");
      q.setResult("this.id");
      return new ArrayList<>((Collection<Long>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getURIsStandardFormat", before);
    }
  }

  /**
   * @return the number of URIs in standard format (behavior "standard-...")
   */
  public static long getNumberURIsStandardFormat(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(URI.class, "this.behavior.startsWith('standard-')");
      q.setResult("COUNT(this)");
      return (Long)q.execute();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getNumberURIsStandardFormat", before);
    }
  }

  /**
   * Returns the links of the group to its external URIs of the directory (in ancestors, children
   * or descendants) on scheme, host and port.
   *
   * @see #getExternalURIsByGroup(Database, Long, String, String, Integer, String, String, boolean, boolean, boolean, boolean, int, int, boolean)
   */
  public static List<GroupForURI> getExternalURIsByGroupSchemeHostPortDirectoryType(Database db, Long groupid, String scheme,
      String host, Integer port, String dir, @Nullable String type, boolean includeArchived, boolean includeArchivedFolders,
      boolean descendants, boolean ancestors, int page, int pagesize) throws QueryFailedException {
    return getExternalURIsByGroup(db, groupid, scheme, host, port, dir, type, includeArchived, includeArchivedFolders,
        descendants, ancestors, page, pagesize, false);
  }

  /**
   * Returns the links of the group to its external URIs on the host: the top ones, or all.
   *
   * @see #getExternalURIsByGroup(Database, Long, String, String, Integer, String, String, boolean, boolean, boolean, boolean, int, int, boolean)
   */
  public static List<GroupForURI> getExternalURIsByGroupHost(Database db, Long groupid, String host, @Nullable String type,
      boolean includeArchived, boolean includeArchivedFolders, boolean descendants, int page, int pagesize, boolean plusone)
      throws QueryFailedException {
    return getExternalURIsByGroup(db, groupid, null, host, null, null, type, includeArchived, includeArchivedFolders,
        descendants, false, page, pagesize, plusone);
  }

  /**
   * Returns the links of the group to its external URIs on the host, ordered by path.
   *
   * @param scheme       The URI scheme, null for any.
   * @param port         The URI port, null for any.
   * @param dir          The directory, null for the host's root.
   * @param type         The type of URL ("url-[type]-" behavior); "default" for no behavior; null for all.
   * @param includeArchived        Whether to include archived files (archived in the group or everywhere).
   * @param includeArchivedFolders Whether to include archived folders.
   * @param descendants  Whether to return all the URIs under the directory.
   * @param ancestors    Whether to return the directory and its ancestors; otherwise its children.
   */
  @SuppressWarnings("unchecked")
  private static List<GroupForURI> getExternalURIsByGroup(Database db, Long groupid, @Nullable String scheme, String host,
      @Nullable Integer port, @Nullable String dir, @Nullable String type, boolean includeArchived, boolean includeArchivedFolders,
      boolean descendants, boolean ancestors, int page, int pagesize, boolean plusone) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();
      StringBuilder clause = new StringBuilder("this.group.id == thegroupid && this.uri.host.name == thehost");
      StringBuilder decl = new StringBuilder("java.lang.Long thegroupid, java.lang.String thehost");
      params.put("thegroupid", groupid);
      params.put("thehost", host);
      if (scheme != null) {
        clause.append(" && this.uri.scheme == thescheme");
        decl.append(", java.lang.String thescheme");
        params.put("thescheme", scheme);
      }
      if (port != null) {
        clause.append(" && this.uri.port == theport");
        decl.append(", java.lang.Integer theport");
        params.put("theport", port);
      }
      String path = dir == null ? "" : Rules.uriEncodedPathToDBPath(dir.endsWith("/") ? dir.substring(0, dir.length()-1) : dir);
      if (descendants) {
        clause.append(" && this.uri.path.startsWith(thepath)");
        params.put("thepath", path+"/");
      } else if (ancestors) {
        // "/a/b/c" gives "/a", "/a/b" and "/a/b/c"
        List<String> paths = new ArrayList<>();
        for (int i = path.indexOf('/', 1); i != -1; i = path.indexOf('/', i+1)) paths.add(path.substring(0, i));
        paths.add(path);
        clause.append(" && thepaths.contains(this.uri.path)");
        params.put("thepaths", paths);
      } else {
        clause.append(" && this.uri.parentPath == thepath");
        params.put("thepath", path);
      }
      decl.append(ancestors && !descendants ? ", java.util.Collection thepaths" : ", java.lang.String thepath");
      if ("default".equals(type)) {
        clause.append(" && this.uri.behavior == null");
      } else if (type != null) {
        clause.append(" && this.uri.behavior == thebehavior");
        decl.append(", java.lang.String thebehavior");
        params.put("thebehavior", "url-"+type+"-");
      }
      String notArchived = "((this.archived == null || this.archived == false) && (this.uri.archived == null || this.uri.archived == false))";
      if (!includeArchived) clause.append(" && (this.uri.folder == true || ").append(notArchived).append(')');
      if (!includeArchivedFolders) clause.append(" && (this.uri.folder == null || this.uri.folder == false || ").append(notArchived).append(')');
      q = db.getPersistenceManager().newQuery(GroupForURI.class, clause.toString());
      q.declareParameters(decl.toString());
      q.setOrdering("this.uri.path ascending");
      setPaging(q, page, pagesize, plusone);
      return new ArrayList<>((Collection<GroupForURI>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getExternalURIsByGroup", before);
    }
  }

  /**
   * Returns the hosts of the external URIs of the group, in alphabetical order.
   */
  @SuppressWarnings("unchecked")
  public static List<Host> getExternalHostsByGroup(Database db, Long groupid, int page, int pagesize, boolean plusone)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Host.class, "gfu.uri.host == this && gfu.group.id == thegroupid");
      q.declareVariables("com.obvavik.db.model.GroupForURI gfu");
      q.declareParameters("java.lang.Long thegroupid");
      q.setResult("DISTINCT this");
      q.setOrdering("this.name ascending");
      setPaging(q, page, pagesize, plusone);
      return new ArrayList<>((Collection<Host>)q.execute(groupid));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getExternalHostsByGroup", before);
    }
  }

  /**
   * Returns the edits, versions and other documentation links of the URI in the group, and the
   * XRefs in the group going out of the URI.
   */
  public static List<XLink> getXLinksByURIGroupEditsOutgoingXRefs(Database db, URI uri, Group group) throws QueryFailedException {
    return getXLinksByURIGroupEditsXRefs(db, uri, group, false);
  }

  /**
   * Returns the edits, versions and other documentation links of the URI in the group, the XRefs
   * in the group going out of the URI and those coming in from internal documents.
   */
  public static List<XLink> getXLinksByURIGroupEditsOutgoingXRefsAndInternalIncomingXRefs(Database db, URI uri, Group group)
      throws QueryFailedException {
    return getXLinksByURIGroupEditsXRefs(db, uri, group, true);
  }

  @SuppressWarnings("unchecked")
  private static List<XLink> getXLinksByURIGroupEditsXRefs(Database db, URI uri, Group group, boolean incoming)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID FROM XLINK X");
      sql.append(" INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      sql.append(" INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      sql.append(" INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      // the other end of an XRef
      sql.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = X.XLinkID AND LFX2.LocatorForXLinkID != LFX.LocatorForXLinkID");
      sql.append(" LEFT OUTER JOIN LOCATOR L2 ON L2.LocatorID = LFX2.LocatorID");
      sql.append(" LEFT OUTER JOIN URI U2 ON U2.URIID = L2.URIID");
      sql.append(" LEFT OUTER JOIN HOST H2 ON H2.HostID = U2.HostID");
      sql.append(" WHERE GF.GroupID = :groupid AND L.URIID = :uriid");
      sql.append(" AND (X.ContentRole LIKE 'Documentation%'");
      sql.append("  OR (X.ContentRole LIKE 'XRef%' AND LFX.Role != 'xref-link')");
      if (incoming) {
        sql.append("  OR (X.ContentRole LIKE 'XRef%' AND LFX.Role = 'xref-link'");
        sql.append("   AND (H2.ExternalFlag IS NULL OR H2.ExternalFlag = '0') AND U2.Path LIKE :psprefix)");
      }
      sql.append(") ORDER BY XLinkID ASC");
      Map<String, Object> params = new HashMap<>();
      params.put("groupid", group.getId());
      params.put("uriid", uri.getId());
      if (incoming) params.put("psprefix", GlobalSettings.getSitePrefix()+"/%");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      return new ArrayList<>((Collection<XLink>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByURIGroupEditsXRefs", before);
    }
  }

  /**
   * Returns the XRefs in the group with an end in a document that the group shares with another
   * group.
   */
  @SuppressWarnings("unchecked")
  public static List<XLink> getXLinksByGroupSharedXRefs(Database db, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String sql = "SELECT DISTINCT X.XLinkID AS XLinkID FROM XLINK X"
          + " INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID"
          + " INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID"
          + " INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID"
          + " INNER JOIN URI_FOR_DGROUPURI UFG ON UFG.URIID = L.URIID"
          + " INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFG.GroupURIID"
          + " WHERE GF.GroupID = :groupid AND X.ContentRole LIKE 'XRef%' AND GUFG.GroupID != :groupid"
          + " ORDER BY XLinkID ASC";
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
      q.setClass(XLink.class);
      return new ArrayList<>((Collection<XLink>)q.executeWithMap(Collections.singletonMap("groupid", group.getId())));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByGroupSharedXRefs", before);
    }
  }
}
