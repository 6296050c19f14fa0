package com.obvavik.search;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.MD5;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.GroupIndex;
import com.obvavik.search.flint.IndexAnalyzers;
import com.obvavik.search.flint.IndexErrorID;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.queries.Intervals;
import com.obvavik.search.queries.ObvaVikQuery;
import com.obvavik.search.queries.Ranges;
import com.obvavik.search.utils.SearchException;
import com.obvavik.search.utils.SearchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.SortField;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.flint.Index;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.LuceneIndex;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.facet.FlexibleRangeFacet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Base class of the generators working on the results of a search: works out the groups and
 * indexes to search, then builds the query and the facets from the request and hands them to
 * {@link #finish}.
 *
 * <p>The ETag changes with the indexes searched and the search parameters.
 *
 * <p>Parameters (from {@link StandardParameters}):
 *
 * <ul>
 *   <li>{@link StandardParameters#question question} - the text to search for
 *   <li>{@link StandardParameters#fields fields} - the fields the question is searched in
 *       (default pstitle,pscontent)
 *   <li>{@link StandardParameters#predicate predicate} - a query in the Lucene syntax used instead
 *       of the question, if the generator supports it and {@link StandardParameters#type type} is
 *       "predicate" or missing
 *   <li>{@link StandardParameters#filters filters} - comma-separated filters [+-]field:value
 *   <li>{@link StandardParameters#ranges ranges} - comma-separated ranges field:[min;max] (see
 *       {@link Ranges})
 *   <li>{@link StandardParameters#flexiblefacets flexiblefacets} - comma-separated facets: fields,
 *       ranges (see {@link Ranges}) or intervals (see {@link Intervals})
 *   <li>{@link StandardParameters#facetsize facetsize} - the number of values per facet (default
 *       10)
 *   <li>{@link StandardParameters#sortfields sortfields} - comma-separated fields to sort by, in
 *       reverse order if prefixed by '-'
 *   <li>{@link StandardParameters#allgroups allgroups}, {@link StandardParameters#groups groups},
 *       {@link StandardParameters#searchgroups searchgroups} - the groups to search in
 * </ul>
 */
public abstract class SearchBase implements Generator, SingleCheck, Cacheable {

  private static final Logger LOGGER = LoggerFactory.getLogger(SearchBase.class);

  /**
   * The default number of values per facet.
   */
  private static final int DEFAULT_FACET_SIZE = 10;

  /**
   * The maximum number of values per facet.
   */
  private static final int MAX_FACET_SIZE = 1000;

  /**
   * The field a predicate term without field applies to.
   */
  private static final String PREDICATE_DEFAULT_FIELD = "pscontent";

  /**
   * The parameters of the search, part of the ETag.
   */
  private static final StandardParameters[] SEARCH_PARAMETERS = { StandardParameters.question, StandardParameters.fields,
      StandardParameters.predicate, StandardParameters.type, StandardParameters.filters, StandardParameters.ranges,
      StandardParameters.flexiblefacets, StandardParameters.facetsize, StandardParameters.sortfields,
      StandardParameters.allgroups, StandardParameters.groups, StandardParameters.searchgroups,
      StandardParameters.page, StandardParameters.pagesize };

  @Override
  public abstract PermissionCheck getPermissionCheck(GeneratorRequest req);

  /**
   * The ETag is made of the version of each index searched (it changes when the index is
   * committed) and the search parameters.
   *
   * @return the ETag or <code>null</code> if the indexes cannot be read
   */
  @Override
  public @Nullable String getETag(GeneratorRequest req) {
    List<LuceneIndex> indexes = SearchUtils.loadIndexes(req, null);
    if (indexes == null) return null;
    StringBuilder etag = new StringBuilder();
    for (LuceneIndex index : indexes) {
      IndexReader reader = null;
      try {
        reader = LuceneIndexQueries.grabReader(index);
        if (!(reader instanceof DirectoryReader)) return null;
        etag.append(index.getIndexID()).append('-').append(((DirectoryReader) reader).getVersion()).append(',');
      } catch (IOException ex) {
        LOGGER.warn("Unable to read the version of index {}", index.getIndexID(), ex);
        return null;
      } finally {
        LuceneIndexQueries.releaseQuietly(index, reader);
      }
    }
    for (StandardParameters parameter : SEARCH_PARAMETERS) {
      String value = req.getParameter(parameter);
      if (value != null) etag.append(',').append(parameter.getName()).append('=').append(value);
    }
    addETagValues(req, etag);
    return MD5.hash(etag.toString());
  }

  /**
   * Adds the values of other parameters the response depends on to the ETag; none by default.
   *
   * @param req  The generator request.
   * @param etag The etag, not {@code null}.
   */
  protected void addETagValues(GeneratorRequest req, StringBuilder etag) {
  }

  @Override
  public final void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // The groups and indexes to search (errors are set on the response)
    Map<Group, Boolean> groupsToSearch = SearchUtils.loadGroupsToSearch(req, res);
    if (groupsToSearch == null) return;
    List<LuceneIndex> indexes = SearchUtils.loadIndexes(req, res, groupsToSearch);
    if (indexes == null) return;
    if (indexes.isEmpty()) {
      finishNoIndexes(req, res);
      return;
    }

    Group group = req.getGroup();
    Group context = "true".equals(req.getParameter(StandardParameters.allgroups)) ? null : group;
    Catalog catalog = SearchUtils.loadCatalog(indexes, group);
    if (catalog == null) {
      res.setError(GeneratorStatus.SERVER_ERROR, IndexErrorID.MISSING_CATALOG);
      return;
    }
    Analyzer analyser = SearchUtils.loadAnalyzer(indexes, group);
    if (analyser == null) {
      try {
        analyser = IndexAnalyzers.getAnalyzer(null);
      } catch (IOException | SAXException ex) {
        LOGGER.error("Failed to create global analyser", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create global analyser: " + ex.getMessage());
        return;
      }
    }

    // Question or predicate
    ObvaVikQuery.Builder builder = new ObvaVikQuery.Builder().analyser(analyser).catalog(catalog);
    String predicate = req.getNonEmptyParameter(StandardParameters.predicate);
    if (supportPredicate() && predicate != null && "predicate".equals(req.getParameter(StandardParameters.type, "predicate"))) {
      builder.predicate(predicate).defaultField(PREDICATE_DEFAULT_FIELD);
    } else {
      builder.question(req.getParameter(StandardParameters.question, ""));
      for (String field : Strings.split(req.getParameter(StandardParameters.fields, SearchUtils.DEFAULT_QUESTION_FIELDS), ',')) {
        if (!field.trim().isEmpty()) builder.addSearchField(field.trim());
      }
    }

    // Filters
    for (String filter : Strings.split(req.getParameter(StandardParameters.filters, ""), ',', '\\')) {
      if (filter.isEmpty()) continue;
      if (context == null && SearchUtils.disallowedGeneralField(filter)) {
        res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_SEARCH_FIELD, "Cannot use field " + filter + " as a filter in global search");
        return;
      }
      SearchUtils.addFilter(filter, catalog, builder);
    }

    // Ranges
    for (String range : Strings.split(req.getParameter(StandardParameters.ranges, ""), ',', '\\')) {
      if (range.isEmpty()) continue;
      Collection<Ranges.Range> ranges = Ranges.createMultiRanges(range, catalog);
      if (ranges == null || ranges.size() != 1) {
        res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.INVALID_PARAMETER, "Invalid range " + range);
        return;
      }
      builder.addRange(ranges.iterator().next());
    }

    // Sort
    if (!addSort(req, res, catalog, builder)) return;

    ObvaVikQuery query;
    try {
      query = builder.build();
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_PREDICATE, "Invalid predicate: " + ex.getMessage());
      return;
    }

    // Facets
    int facetSize = SearchUtils.getIntParameter(req, StandardParameters.facetsize, DEFAULT_FACET_SIZE);
    if (facetSize > MAX_FACET_SIZE) {
      res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.FACET_SIZE_TOO_BIG, "Facet size must not be more than " + MAX_FACET_SIZE);
      return;
    }
    AllFacets facets;
    try {
      facets = new AllFacets(SearchUtils.computeFacets(req, catalog, StandardParameters.flexiblefacets),
          SearchUtils.computeRangeFacets(req, catalog, StandardParameters.flexiblefacets),
          SearchUtils.computeIntervalFacets(req, catalog, StandardParameters.flexiblefacets));
    } catch (SearchException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.ILLEGAL_NUMERIC_FACET, "Cannot compute numeric facet " + ex.getIllegalNumericFacet());
      return;
    }

    // Warn about the groups searched without an index
    Set<Long> indexed = indexes.stream().filter(i -> i instanceof GroupIndex)
        .map(i -> ((GroupIndex) i).getGroupID()).collect(Collectors.toSet());
    String missing = groupsToSearch.keySet().stream().filter(g -> !indexed.contains(g.getId()))
        .map(Group::getName).sorted().collect(Collectors.joining(","));
    String warning = missing.isEmpty() ? null : "Groups not indexed: " + missing;

    // When searching the URLs index within a group, the results should be restricted to its groups
    boolean addURLsFilter = context != null && !groupsToSearch.isEmpty() && indexes.contains(IndexMaster.getInstance().getURLsIndex());

    finish(req, new ArrayList<Index>(indexes), new ArrayList<>(groupsToSearch.keySet()), query, facets, facetSize,
        warning, catalog, analyser, addURLsFilter, res);
  }

  /**
   * Adds the sort fields of the request to the query; a field must have doc values to sort on.
   *
   * @return <code>false</code> if a field cannot be sorted on (the error is set on the response)
   */
  protected boolean addSort(GeneratorRequest req, GeneratorResponse res, Catalog catalog, ObvaVikQuery.Builder builder) {
    for (String field : Strings.split(req.getParameter(StandardParameters.sortfields, ""), ',')) {
      if (field.isEmpty()) continue;
      boolean reverse = field.charAt(0) == '-';
      String name = reverse ? field.substring(1) : field;
      FlintField.DocValuesType type = catalog.getDocValuesType(name);
      FlintField.NumericType numeric = catalog.getNumericType(name);
      if (type == FlintField.DocValuesType.SORTED_SET) {
        builder.addSetSortField(name, reverse);
      } else if (type == FlintField.DocValuesType.SORTED) {
        builder.addSortField(name, SortField.Type.STRING, reverse);
      } else if (numeric != null && type == FlintField.DocValuesType.NUMERIC) {
        builder.addSortField(name, SortField.Type.valueOf(numeric.name()), reverse);
      } else if (numeric != null && type == FlintField.DocValuesType.SORTED_NUMERIC) {
        builder.addNumericSortField(name, SortField.Type.valueOf(numeric.name()), reverse);
      } else {
        res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_SORT_FIELD, "Cannot sort on field " + name);
        return false;
      }
    }
    return true;
  }

  /**
   * @return whether the search can use a predicate instead of a question
   */
  protected abstract boolean supportPredicate();

  /**
   * Produces the response when there is no index to search.
   */
  protected abstract void finishNoIndexes(GeneratorRequest req, GeneratorResponse res) throws IOException;

  /**
   * Runs the search and produces the response.
   *
   * @param req           the request
   * @param indexes       the indexes to search
   * @param groups        the groups searched
   * @param query         the query
   * @param facets        the facets requested
   * @param facetSize     the number of values per facet
   * @param warning       a warning for the user, <code>null</code> if none
   * @param catalog       the catalog of the indexes
   * @param analyser      the analyser of the indexes
   * @param addURLsFilter whether the results of the URLs index should be restricted to the groups
   * @param res           the response
   */
  protected abstract void finish(GeneratorRequest req, List<Index> indexes, List<Group> groups, ObvaVikQuery query,
      AllFacets facets, int facetSize, String warning, Catalog catalog, Analyzer analyser, boolean addURLsFilter,
      GeneratorResponse res) throws IOException;

  /**
   * The facets requested: on field values, on ranges and on intervals.
   */
  public static final class AllFacets {

    private final List<SearchUtils.Facet> _fields;

    private final Map<String, Collection<FlexibleRangeFacet.Range>> _ranges;

    private final Collection<Intervals.Interval> _intervals;

    public AllFacets(List<SearchUtils.Facet> fields, Map<String, Collection<FlexibleRangeFacet.Range>> ranges,
        Collection<Intervals.Interval> intervals) {
      this._fields = fields;
      this._ranges = ranges;
      this._intervals = intervals;
    }

    /**
     * @return the facets on the values of fields
     */
    public List<SearchUtils.Facet> fields() {
      return this._fields;
    }

    /**
     * @return the range facets by field name
     */
    public Map<String, Collection<FlexibleRangeFacet.Range>> ranges() {
      return this._ranges;
    }

    /**
     * @return the interval facets
     */
    public Collection<Intervals.Interval> intervals() {
      return this._intervals;
    }
  }

}
