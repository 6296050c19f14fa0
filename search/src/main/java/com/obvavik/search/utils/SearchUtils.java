package com.obvavik.search.utils;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.GroupIndex;
import com.obvavik.search.flint.IndexAnalyzers;
import com.obvavik.search.flint.IndexErrorID;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.help.HelpIndex;
import com.obvavik.search.queries.Intervals;
import com.obvavik.search.queries.ObvaVikQuery;
import com.obvavik.search.queries.Ranges;
import com.obvavik.search.url.URLsIndex;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.LuceneIndex;
import org.obvavik.flint.lucene.LuceneUtils;
import org.obvavik.flint.lucene.facet.DateFieldFacet;
import org.obvavik.flint.lucene.facet.DateRangeFacet;
import org.obvavik.flint.lucene.facet.FlexibleFieldFacet;
import org.obvavik.flint.lucene.facet.FlexibleRangeFacet;
import org.obvavik.flint.lucene.facet.NumericRangeFacet;
import org.obvavik.flint.lucene.facet.StringFieldFacet;
import org.obvavik.flint.lucene.facet.StringRangeFacet;
import org.obvavik.flint.lucene.search.DateTermFilter;
import org.obvavik.flint.lucene.search.NumericTermFilter;
import org.obvavik.flint.lucene.search.StringTermFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public final class SearchUtils {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SearchUtils.class);

  /**
   * Pattern to split filter into name:value.
   */
  private static final Pattern FILTER_PATTERN = Pattern.compile("(.{0,500}?):(.*)");

  /**
   * Standard list of fields to output for a question.
   */
  public static final String DEFAULT_QUESTION_FIELDS = "pstitle,pscontent";

  /**
   * Standard list of fields to output for an autosuggest.
   */
  public static final String DEFAULT_AUTOSUGGEST_FIELDS = "pstitle,psfilename,psdocid,psid";

  public static final String GLOBAL_CATALOG_PATH = "/com/obvavik/search/global-catalog.xml";
  private static final String GLOBAL_CATALOG_NAME = "_psglobal_";

  /**
   * Loaded lazily on first use and cached; access is not synchronized, so concurrent first calls
   * may each load the catalog, and a failed load leaves it null so the next call tries again.
   */
  private static Catalog GLOBAL_CATALOG = null;

  /**
   * Possible options for URLs search.
   *
   */
  private enum INCLUDE_URLS {
    ONLY_URLS,
    YES,
    NO
  }

  public static void addMustClause(final BooleanQuery.Builder query, final Query clause) {
    if (clause instanceof BooleanQuery) {
      BooleanQuery c = (BooleanQuery)clause;
      // A single-clause boolean query whose only clause is MUST_NOT matches nothing on its own, so
      // its clause is added directly to keep the exclusion working inside the outer query;
      // wrapping it in MUST would make the whole query match nothing.
      if (c.clauses().size() == 1 && c.iterator().next().getOccur() == BooleanClause.Occur.MUST_NOT) {
        query.add(c.iterator().next());
        return;
      }
    }
    query.add(clause, BooleanClause.Occur.MUST);
  }

  /**
   * Converts a list of indexes to a comma-separated string, so it can be ouput - names clearer than ToString.
   */
  public static String indexesToString(List<LuceneIndex> indexes) {
    return indexes.stream()
            .map(i -> i instanceof GroupIndex ? String.valueOf(((GroupIndex)i).getGroupID()):
                      i instanceof HelpIndex ? "help" : 
                      i instanceof URLsIndex ? "urls" : i.toString())
            .collect(Collectors.joining(","));
  }

  /**
   * Returns a list of lucene indexes for the groups defined in the request.
   *
   * @param req Generator request.
   * @param res Generator result
   *
   * @return A valid list of valid indexes (not null),
   *         or null if an error has occured when loading groups.
   */
  public static @Nullable List<LuceneIndex> loadIndexes(final GeneratorRequest req, final @Nullable GeneratorResponse res) {
    return loadIndexes(req, res, loadGroupsToSearch(req, res));
  }

  /**
   * Returns a list of lucene indexes for the groups defined in the request.
   *
   * @param req Generator request.
   * @param res Generator result
   * @param groupsToSearch List of groups to search in.
   *
   * @return A valid list of valid indexes (not null),
   *         or null if an error has occured when loading groups.
   */
  public static @Nullable List<LuceneIndex> loadIndexes(final GeneratorRequest req, final @Nullable GeneratorResponse res,
                                          final Map<Group, Boolean> groupsToSearch) {

    // Not allowed or server error
    if (groupsToSearch == null) return null;

    Database db = req.getDatabase();
    IndexMaster master = IndexMaster.getInstance();

    List<LuceneIndex> indexes = new ArrayList<>();
    Group context =  "true".equals(req.getParameter(StandardParameters.allgroups))? null : req.getGroup();

    // Check whether we are going to include the _psurls_ index
    INCLUDE_URLS withURLs = groupsToSearch.isEmpty() && context != null? INCLUDE_URLS.NO : searchIncludesURLs(req);

    // Quickly skip the rest of processing if the user is only searching in _psurls_
    if (withURLs == INCLUDE_URLS.ONLY_URLS) {
      indexes.add(master.getURLsIndex());
      return indexes;
    } else if (withURLs == INCLUDE_URLS.YES) {
      indexes.add(master.getURLsIndex());
    }

    // Process each group and load the relevant index
    for (Group group : groupsToSearch.keySet()) {

      // Check whether a group can be indexed
      if (master.isIndexable(db, group)) {
        GroupIndex index = master.getIndex(db, group);
        if (index != null) {
          indexes.add(index);

        } else if (groupsToSearch.get(group)) {
          // if it's mandatory, then we have to return an error (True => Error)
          if (res != null) res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_GROUP, "Group not indexed: " + group.getName());
          // Returning null rather than a partial list tells the caller that an error was already
          // set on the response, when there is one.
          return null;
        }
      }
    }
    return indexes;
  }

  /**
   * Returns a map of groups to search in, by checking the request, user authorization and all.
   *
   * @param req The request context
   * @param res The request response
   *
   * @return An empty map if no group to load (allgroups),
   *         a filled map with groups and mandatory field
   *         or null when there's an error... check the <code>res</code> to get the error
   */
  public static @Nullable Map<Group, Boolean> loadGroupsToSearch(final GeneratorRequest req, final @Nullable GeneratorResponse res) {
    Database db = req.getDatabase();

    String prefix = null;
    // allgroups=true clears the context, which means every group the member can access is searched
    // instead of the request group.
    Group context = "true".equals(req.getParameter(StandardParameters.allgroups))? null : req.getGroup();

    // Quickly skip the rest of the processing if the user is searching all groups
    if (context != null) {

      // Search in member => prohibited
      if ("member".equals(context.getName())) {
        if (res != null) res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_GROUP, "The member project cannot be searched.");
        return null;
      }

      // If a regular group then can stop here
      if (!GroupRule.isProject(context)) {
        // A plain group needs no member check and is searched alone; its flag is false, so a
        // missing index yields an empty list rather than an error.
        return Collections.singletonMap(context, Boolean.FALSE);
      }

      // Sub-folders prefix (for filtering)
      prefix = context.getName() + '-';
    }

    // If no user, then it's not possible to identify the user when searching in group or all_all
    UserDetails userdetails = null;
    if (req.getMember() != null) {
      UserDetailsManager user_manager = new UserDetailsManager();
      userdetails = user_manager.get(db, req.getMember().getId());
    }
    // Both a project search and an all-groups search depend on the member's group flags, so
    // without member details there is no way to decide which groups are visible.
    if (userdetails == null) {
      if (res != null) res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_GROUP, "If "+(prefix == null? "no group" : "a project")+" is specified then member is required.");
      return null;
    }

    Map<Group, Boolean> groupsToSearch = new HashMap<>();
    List<String> filterBygroupNames = filterByGroupNames(req);

    try {
      // Process the field groups first (psgroups)
      String groups = req.getParameter(StandardParameters.groups);

      // Flag to ensure administrator only search in sub-folders
      boolean admin = MemberRule.isAdministrator(userdetails.flags());

      // If the groups (psgroups) is provided
      if (groups != null) {

        // Check each group
        for (String groupname : groups.toLowerCase().split(",")) {
          // When psgroupname filters can be applied up front, groups they exclude are dropped
          // before access checks, so a denied group that is also filtered out does not cause an
          // error.
          if (!filterBygroupNames.isEmpty() && !filterBygroupNames.contains(groupname)) continue;

          // If it's a project group, then filter the correct prefix
          if (prefix != null && !groupname.startsWith(prefix)) {
            if (res != null) res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_GROUP, "The group " + groupname + " is not under this project.");
            return null;
          }

          // Access granted for the group or the user is an administrator
          if (admin || userdetails.getFlags(groupname) != null) {
            Group found = DatabaseQuery.getGroupByName(db, groupname);

            // Group not found
            if (found == null) {
              if (res != null) res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_GROUP, "Group not found: " + groupname);
              return null;
            }

            groupsToSearch.put(found, true);

          // Access denied
          } else {
            if (res != null) res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_GROUP, "Access denied for group: " + groupname);
            return null;
          }
        }

        // An explicit psgroups list takes precedence: searchgroups and the member's own groups are
        // not considered.
        return groupsToSearch;
      }

      // If all (all sub-groups for user) : grab all sub-groups within project : flag = all
      if (prefix != null && "all".equals(req.getParameter(StandardParameters.searchgroups))) {

        // Adding all sub-groups to search in
        if (admin) {
          for (Group group : DatabaseQuery.getGroupsByNameStartsWith(db, prefix)) {
            if (!filterBygroupNames.isEmpty() && !filterBygroupNames.contains(group.getName())) continue;
            groupsToSearch.put(group, false);
          }

          return groupsToSearch;
        }
      }

      // Adding groups corresponding to user
      for (String groupName : userdetails.flags().keySet()) {
        // Personal groups and the member group are never searched implicitly, even when the member
        // has flags for them.
        if (GroupRule.isPersonalGroup(groupName)) continue;
        if ("member".equals(groupName)) continue;
        if (prefix != null && !groupName.startsWith(prefix)) continue;
        if (!filterBygroupNames.isEmpty() && !filterBygroupNames.contains(groupName)) continue;
        Group group = DatabaseQuery.getGroupByName(db, groupName);
        // Groups in the member's flags that no longer exist in the database are skipped without
        // error.
        if (group != null) {
          groupsToSearch.put(group, false);
        }
      }

      return groupsToSearch;

    } catch (DatabaseException ex) {
      LOGGER.error("Failed to compute groups to search in", ex);

      if (res != null)
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load groups to search in: " + ex.getMessage());
      return null;

    }
  }

  /**
   * Returns whether a search should filter <code>_psurls_</code>.
   *
   * The reason why the search is not returning all other indexes is when there is one or more parameter in<code>psfilters</code>.
   *
   * @param req The request context
   *
   * @return either {@link INCLUDE_URLS#NO} if the autosuggest should not include <code>_psurls_</code>,
   *         {@link INCLUDE_URLS#YES} if the autosuggest should include <code>_psurls_</code> without any restriction,
   *         or {@link INCLUDE_URLS#ONLY_URLS} if only <code>_psurls_</code> should be included.
   */
  public static INCLUDE_URLS searchIncludesURLs(final GeneratorRequest req) {
    // Skip the rest of this processing for predicate searches
    final boolean predicateType = req.getParameter(StandardParameters.predicate) != null
                    && "predicate".equals(req.getParameter(StandardParameters.type, "predicate"));
    // Predicate searches always include the URLs index, ignoring any pstype filters.
    if (predicateType) return INCLUDE_URLS.YES;

    boolean yesToURLs = false;
    boolean otherTypes = false;

    String[] filtersParam = Strings.split(req.getParameter(StandardParameters.filters, ""), ',', '\\');
    for (String filter : filtersParam) {
      // Only exact pstype filters count, with or without a leading '+'; a '-pstype:' filter is
      // ignored here. Example: "pstype:url" alone gives ONLY_URLS, "pstype:document" alone gives
      // NO, and both together give YES.
      if ("pstype:url".equals(filter) || "+pstype:url".equals(filter)) {
        yesToURLs = true;
      } else if (filter.startsWith("pstype:") || filter.startsWith("+pstype:")) {
        otherTypes = true;
      }
    }
    return yesToURLs && !otherTypes? INCLUDE_URLS.ONLY_URLS :
           !yesToURLs && otherTypes? INCLUDE_URLS.NO : INCLUDE_URLS.YES;
  }

  public static Catalog getGlobalCatalog() {
    if (GLOBAL_CATALOG == null) {
      try (InputStream in = SearchUtils.class.getResourceAsStream(GLOBAL_CATALOG_PATH)) {
        GLOBAL_CATALOG = Catalogs.loadCatalog(GLOBAL_CATALOG_NAME, in);
      } catch (IOException e) {
        LOGGER.error("Failed to load global catalog file", e);
        return null;
      }
    }
    return GLOBAL_CATALOG;
  }

  /**
   * Creates the common catalog for the search request.
   *
   * @param indexes  the indexes to search on
   * @param mainGroup the current group context
   *
   * @return the catalog for that group context
   */
  public static Catalog loadCatalog(final List<LuceneIndex> indexes, final Group mainGroup) {
    boolean withURLs = indexes.contains(IndexMaster.getInstance().getURLsIndex());

    // If we are only searching in _psurls_ use its catalog directly without doing anything else
    if (withURLs && indexes.size() == 1) {
      return Catalogs.getCatalog("urls");
    }

    // Find the index or catalog to use
    Catalog main = null;
    // If it's the global context, use global catalog
    if (mainGroup == null) {
      main = getGlobalCatalog();

    // Otherwise use the catalog of the group's index
    } else if (!GroupRule.isProject(mainGroup)) {
      for (LuceneIndex index : indexes) {
        // IDs are compared as long values because comparing the boxed objects with == would test
        // identity rather than value.
        if (index instanceof GroupIndex &&
            ((GroupIndex)index).getGroupID().longValue() == mainGroup.getId().longValue()) {
          main = Catalogs.getCatalog(index.getCatalog());
          break;
        }
      }
    // Otherwise get the regular catalog
    } else {
      main = Catalogs.getCatalog(GroupIndex.getCatalogName(mainGroup));
    }

    // When the URLs index is mixed with other indexes, the main catalog is wrapped so URL fields
    // can be resolved as well; a null main catalog stays null.
    return main != null && withURLs? new CompositeCatalog(main) : main;
  }

  public static Analyzer loadAnalyzer(final List<LuceneIndex> indexes, final Group mainGroup) {
    // Default to global analyzer
    if (mainGroup == null) {
      try {
        return IndexAnalyzers.getAnalyzer(null);
      } catch (IOException | SAXException ex) {
        LOGGER.error("Failed to create global analyser", ex);
        return null;
      }
    }

    boolean isProject = GroupRule.isProject(mainGroup);
    for (LuceneIndex index : indexes) {
      // A project is matched by catalog name, since its sub-group indexes share the project
      // catalog; a plain group is matched by its own index ID. Null is returned when no loaded
      // index matches.
      if ((isProject && mainGroup.getName().equals(index.getCatalog())) ||
          (!isProject && index instanceof GroupIndex &&
           ((GroupIndex)index).getGroupID().longValue() == mainGroup.getId().longValue())) {
        return index.getAnalyzer();
      }
    }
    return null;
  }

  public static FlexibleFieldFacet createFacet(final String name, final Catalog catalog) {
    // We ignore numeric facets
    if (catalog.getNumericType(name) != null)
      return null;

    if (catalog.getResolution(name) != null) {
      return DateFieldFacet.newFacet(name, LuceneUtils.toResolution(catalog.getResolution(name)));
    } else {
      return StringFieldFacet.newFacet(name);
    }
  }

  public static List<Facet> computeFacets(final GeneratorRequest req, final Catalog catalog, final StandardParameters param) throws SearchException {
    // Compute the facets
    List<Facet> thefacets = new ArrayList<>();
    String[] facets = Strings.split(req.getParameter(param, ""), ',');
    for (String facet : facets) {
      // Ignore empty facet and range/multi-ranges (range on fields or interval)
      if (facet.isEmpty() || Ranges.isMultiRangeFacet(facet) || Intervals.isInterval(facet, catalog)) continue;

      if (catalog.getNumericType(facet) != null)
        throw new SearchException(facet);

      // A trailing '*' expands to every catalog field with that prefix, e.g. "psproperty-*" gives
      // one dynamic facet per matching field; duplicates across entries are kept only once.
      if (facet.charAt(facet.length() - 1) == '*') {
        for (String f : catalog.getFieldsByPrefix(facet.substring(0, facet.length() - 1))) {
          if (thefacets.stream().noneMatch(x -> x.field().equals(f)))
            thefacets.add(new Facet(f, true));
        }
      } else if (thefacets.stream().noneMatch(x -> x.field().equals(facet))) {
        thefacets.add(new Facet(facet, false));
      }
    }

    return thefacets;
  }

  public static FlexibleRangeFacet createRangeFacet(final String name, final Collection<FlexibleRangeFacet.Range> ranges, final Catalog catalog) {
    // The field type is taken from the catalog: numeric first, then date by resolution, otherwise
    // string ranges.
    if (catalog.getNumericType(name) != null) {
      NumericRangeFacet.Builder builder =  new NumericRangeFacet.Builder().name(name).numeric(catalog.getNumericType(name));
      for (FlexibleRangeFacet.Range range : ranges) {
        builder.addRange(range);
      }
      return builder.build();

    } else if (catalog.getResolution(name) != null) {
      DateRangeFacet.Builder builder = new DateRangeFacet.Builder().name(name)
          .resolution(LuceneUtils.toResolution(catalog.getResolution(name)));
      for (FlexibleRangeFacet.Range range : ranges) {
        builder.addRange(range);
      }
      return builder.build();

    } else {
      StringRangeFacet.Builder builder = new StringRangeFacet.Builder().name(name);
      for (FlexibleRangeFacet.Range range : ranges) {
        builder.addRange(range);
      }
      return builder.build();
    }
  }

  public static Map<String, Collection<FlexibleRangeFacet.Range>> computeRangeFacets(final GeneratorRequest req, final Catalog catalog, final StandardParameters param) throws SearchException {
    // Compute the facets including intervals
    Map<String, Collection<FlexibleRangeFacet.Range>> thefacets = new HashMap<>();
    String[] facets = Strings.split(req.getParameter(param, ""), ',', '\\');
    for (String facet : facets) {
      // Ignore intervals
      if(Intervals.isInterval(facet, catalog)) continue;

      // Process range
      Collection<Ranges.Range> ranges = Ranges.createMultiRanges(facet, catalog);
      if (ranges != null && !ranges.isEmpty()) {

        // Convert to Flint Ranges
        Collection<FlexibleRangeFacet.Range> rr = new ArrayList<>();
        // All ranges parsed from one entry share the same field, so the last one's field names the
        // facet.
        String fname = null;
        for (Ranges.Range r : ranges) {
          rr.add(r.toFacetRange());
          fname = r.field();
        }

        // Apply ranges
        Collection<String> allnames;
        if (fname.charAt(fname.length() - 1) == '*') {
          // The prefix is taken from the field name, without its trailing '*'.
          allnames = catalog.getFieldsByPrefix(fname.substring(0, fname.length() - 1));
        } else {
          allnames = Collections.singletonList(fname);
        }

        // Apply the same settings to all the matching fields to facet
        for (String aname : allnames) {
          // Every field that matches the wildcard shares the same range collection instance.
          thefacets.put(aname, rr);
        }
      }
    }

    return thefacets;
  }

  @SuppressWarnings("boxing")
  public static Collection<Intervals.Interval> computeIntervalFacets(final GeneratorRequest req, final Catalog catalog, final StandardParameters param) throws SearchException {
    // Compute the intervals
    List<Intervals.Interval> thefacets = new ArrayList<>();
    // Unlike the filters, this split uses no escape character, so a comma cannot appear inside an
    // interval definition.
    String[] facets = Strings.split(req.getParameter(param, ""), ',');
    for (String facet : facets) {
      if (facet.isEmpty()) continue;
      Intervals.Interval interval = Intervals.createInterval(facet, catalog);
      if (interval != null) {
        thefacets.add(interval);
      }
    }

    return thefacets;
  }

  @SuppressWarnings("boxing")
  public static boolean disallowedGeneralField(final String field) {
    String fname = field.startsWith("+") || field.startsWith("-")? field.substring(1) : field;
    // Property, inline and block fields are refused as filters when searching without a group
    // context; a leading '+' or '-' is ignored for the check.
    return fname.startsWith("psproperty-") || fname.startsWith("psinline-") || fname.startsWith("psblock-");
  }

  /**
   * Adds a filter to the query builder given the definition, and the catalog.
   *
   * The definition terms are:
   * <ul>
   *   <li>+ or - : mandatory or not clause</li>
   *   <li>name (required) : name of the field to search on</li>
   *   <li>: (required) : separator between field and value</li>
   *   <li>value (required) : the value</li>
   * </ul>
   *
   * Examples of valid filters:
   * <ul>
   *   <li>+field:value</li>
   * </ul>
   *
   * @param filter       the filter definition (see above)
   * @param catalog      the catalog with the typing information (facets, intervals and ranges)
   * @param queryBuilder the query builder to update
   */
  public static void addFilter(final String filter, final Catalog catalog, final ObvaVikQuery.Builder queryBuilder) {
    Matcher matcher = SearchUtils.FILTER_PATTERN.matcher(filter);
    if (!matcher.matches()) return;

    // Retrieve name and value
    String name = matcher.group(1);
    String value = matcher.group(2);

    // Skip invalid filter
    if (Strings.isEmpty(name)) {
      if (LOGGER.isWarnEnabled()) {
        LOGGER.warn("Ignoring filter {} as it is an invalid format", filter);
      }
      return;
    }

    // Default to optional clause
    BooleanClause.Occur oc = BooleanClause.Occur.SHOULD;

    // A '+' prefix makes the clause mandatory, a '-' prefix excludes it
    if (name.charAt(0) == '+') {
      name = name.substring(1);
      oc = BooleanClause.Occur.MUST;
    } else if (name.charAt(0) == '-') {
      name = name.substring(1);
      oc = BooleanClause.Occur.MUST_NOT;
    }


    // Check the field type in the catalog
    FlintField.NumericType nt = catalog == null ? null : catalog.getNumericType(name);

    // A numeric field
    if (nt != null) {
      // Add the filter if not empty
      if (!Strings.isEmpty(value)) {
        try {
          // An unparsable number drops only this filter; the rest of the query is kept.
          queryBuilder.addNumericFilter(name, SearchUtils.stringToNumber(value, nt), nt, oc);
        } catch (NumberFormatException ex) {
          if (LOGGER.isWarnEnabled()) {
            LOGGER.warn("Ignoring filter {} as number is invalid format", filter);
          }
        }
      }

    // A date field
    }else if (catalog != null && catalog.getResolution(name) != null) {
      // An invalid or empty date gives a null date, which is still passed on to the builder.
      queryBuilder.addDateFilter(name, SearchUtils.stringToDate(value, LuceneUtils.toResolution(catalog.getResolution(name))),
          catalog.getResolution(name), oc);

      // A string field
    }else {
      queryBuilder.addStringFilter(name, value, oc);
    }
  }

  /**
   * Create a query filter given the filters defined in the request (psfilters) and the
   * target catalog from which the search will be carried out.
   *
   * @param req The request
   * @param catalog The base catalog to use
   * @return a query filter or null if there are no filters.
   * @throws IndexException If a field cannot be used as a filter in the global context
   */
  public static Query loadFiltersAsQuery(final GeneratorRequest req, final Catalog catalog) throws IndexException {
    Map<String, StringTermFilter.Builder> stringFilters = new HashMap<>();
    Map<String, NumericTermFilter.Builder> numericFilters = new HashMap<>();
    Map<String, DateTermFilter.Builder> dateFilters = new HashMap<>();
    Group context = "true".equals(req.getParameter(StandardParameters.allgroups))? null : req.getGroup();
    String[] filters = Strings.split(req.getParameter(StandardParameters.filters, ""), ',', '\\');
    for (String filter : filters) {
      if (filter.isEmpty()) continue;
      // Skip on global and disallowed field, throw an error
      if (context == null && SearchUtils.disallowedGeneralField(filter)) {
        throw new IndexException("Cannot use field " + filter + " as a filter in global autosuggest", new IllegalArgumentException());
      }
      Matcher matcher = SearchUtils.FILTER_PATTERN.matcher(filter);
      if (matcher.matches()) {
        // Retrieve name and value
        String name = matcher.group(1);
        String value = matcher.group(2);

        // Skip invalid filter
        if (Strings.isEmpty(name)) {
          if (LOGGER.isWarnEnabled()) {
            LOGGER.warn("Ignoring filter {} as it is an invalid format", filter);
          }
          continue;
        }

        // Default to optional clause
        BooleanClause.Occur oc = BooleanClause.Occur.SHOULD;

        // A '+' prefix makes the clause mandatory, a '-' prefix excludes it
        if (name.charAt(0) == '+') {
          name = name.substring(1);
          oc = BooleanClause.Occur.MUST;
        } else if (name.charAt(0) == '-') {
          name = name.substring(1);
          oc = BooleanClause.Occur.MUST_NOT;
        }


        // Check the field type in the catalog
        FlintField.NumericType nt = catalog == null ? null : catalog.getNumericType(name);

        // A numeric field
        if (nt != null) {
          // Add the filter if not empty
          if (!Strings.isEmpty(value)) {
            NumericTermFilter.Builder existing = numericFilters.get(name);
            if (existing == null) {
              // Filters on the same field are merged into one builder, so "+a:1,+a:2" becomes one
              // numeric filter with two terms; unlike addFilter, a bad number here throws
              // NumberFormatException to the caller.
              numericFilters.put(name, new NumericTermFilter.Builder().name(name).addNumber(SearchUtils.stringToNumber(value, nt), oc));
            } else {
              existing.addNumber(SearchUtils.stringToNumber(value, nt), oc);
            }
          }
          // A date field
        }else if (catalog != null && catalog.getResolution(name) != null) {
          DateTools.Resolution reso = LuceneUtils.toResolution(catalog.getResolution(name));
          DateTermFilter.Builder existingd = dateFilters.get(name);
          if (existingd == null) {
            dateFilters.put(name, new DateTermFilter.Builder().name(name)
                .addDate(SearchUtils.stringToDate(value, reso), oc));
          } else {
            existingd.addDate(SearchUtils.stringToDate(value, reso), oc);
          }
          // A string field
        }else {
          StringTermFilter.Builder existing = stringFilters.get(name);
          if (existing == null) {
            stringFilters.put(name, new StringTermFilter.Builder().name(name).addTerm(value, oc));
          } else {
            existing.addTerm(value, oc);
          }
        }

      }

    }

    // Create filters query
    Query base = null;
    for (StringTermFilter.Builder f : stringFilters.values()) {
      base = f.build().filterQuery(base);
    }
    for (NumericTermFilter.Builder f : numericFilters.values()) {
      base = f.build().filterQuery(base);
    }
    for (DateTermFilter.Builder f : dateFilters.values()) {
      base = f.build().filterQuery(base);
    }

    return base;
  }

  @SuppressWarnings("boxing")
  private static Number stringToNumber(final String s, final FlintField.NumericType type) {
    if (type == FlintField.NumericType.INT)
      return Integer.parseInt(s);
    else if (type == FlintField.NumericType.LONG)
      return Long.parseLong(s);
    else if (type == FlintField.NumericType.FLOAT)
      return Float.parseFloat(s);
    else if (type == FlintField.NumericType.DOUBLE)
      return Double.parseDouble(s);
    // Unknown numeric types give null.
    return null;
  }

  private static Date stringToDate(final String s, final DateTools.Resolution res) {
    if (res == null || s == null || s.isEmpty()) return null;
    ISO8601 format = ISO8601.detectFormat(s);
    if (format == null) {
      LOGGER.warn("Ignoring invalid date {} in filter", s);
      return null;
    }
    String date = s;
    // Partial dates are padded to a full UTC datetime so one parser handles them, e.g. "2020"
    // becomes "2020-01-01T00:00:00+00:00" and a calendar date gets "T00:00:00+00:00".
    switch (format) {
      case CALENDAR_DATE :
      case WEEK_DATE :
        date+="T00:00:00+00:00"; break;
      case YEAR :
        date+="-01-01T00:00:00+00:00"; break;
      default: break;
    }
    try {
      return ISO8601.DATETIME.parse(date);
    } catch (ParseException ex) {
      LOGGER.warn("Ignoring invalid date {} in filter", s);
      return null;
    }
  }

  /**
   * Returns the value of the given parameter as an int
   * or the default value if the parameter is missing or invalid
   */
  public static int getIntParameter(GeneratorRequest req,  StandardParameters name, int defaultValue) {
    String val = req.getParameter(name);
    // Only unsigned digits are accepted, so "-1" returns the default; a digit string beyond the
    // int range still throws NumberFormatException.
    if (val != null && val.matches("^\\d+$")) {
      return Integer.parseInt(val, 10);
    }
    return defaultValue;
  }


  /**
   * Facet structure either static or dynamic (field name ends by *)
   */
  public static final class Facet {

    protected final String _field;

    protected final boolean _dynamic;

    public Facet(String field, boolean dynamic) {
      this._field = field;
      this._dynamic = dynamic;
    }

    public String field() {
      return this._field;
    }

    public boolean dynamic() {
      return this._dynamic;
    }

  }

  /**
   * Returns a list of content group names over a non tokenized field if the request safe to do.
   */
  private static List<String> filterByGroupNames(GeneratorRequest req) {
    boolean canOptimize = canOptimizeGroupFilters(req);
    if (!canOptimize) {
      return Collections.emptyList();
    }
    String[] filters = Strings.split(req.getParameter(StandardParameters.filters, ""), ',', '\\');
    List<String> groupNames = new ArrayList<>();
    String field = "psgroupname";
    int from = field.length() + 1;
    for (String filter : filters) {
      // Only filters written exactly as "psgroupname:name" count; "+psgroupname:" or
      // "-psgroupname:" entries are not used to narrow groups.
      if (filter.startsWith(field + ":")) {
        String name = filter.substring(from);
        // A single name with characters other than word characters or dashes disables the whole
        // optimization, so every group is kept.
        if (!name.matches("^[\\w-]+$"))
          return Collections.emptyList(); // safe guard
        groupNames.add(name);
      }
    }
    return groupNames;
  }

  /**
   * Returns true if it is safe to filter groups when loading Lucene indexes.
   * @param req the generator request
   */
  private static boolean canOptimizeGroupFilters(GeneratorRequest req) {
    // When psgroupname is itself a facet, pre-filtering groups would hide the other groups' facet
    // counts, so the optimization is turned off.
    String[] fields = req.getParameter("flexiblefacets", "").split(",");
    for (String field : fields) {
      if ("psgroupname".equals(field))
        return false;
    }
    return true;
  }

}
