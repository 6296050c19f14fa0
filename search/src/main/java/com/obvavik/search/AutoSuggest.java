package com.obvavik.search;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.search.flint.IndexAnalyzers;
import com.obvavik.search.flint.IndexErrorID;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.queries.AutoSuggestQuery;
import com.obvavik.search.utils.Results;
import com.obvavik.search.utils.SearchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.lucene.LuceneIndex;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.flint.lucene.search.StringTermFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * A generator that returns a set of matching documents based on sets of indexes.
 *
 * <h3>Parameters</h3>
 * <ul>
 *   <li>{@link StandardParameters#fields} - fields to look into for autosuggest match (optional, default pstitle,psfilename,psdocid,psid)</li>
 *   <li>{@link StandardParameters#predicate} - additional to autosuggest dynamic query (optional)</li>
 *   <li>{@link StandardParameters#results} - max results (optional, default 10)</li>
 *   <li>{@link StandardParameters#term} - the term to match against</li>
 * </ul>
 *
 */
@Output(types={OutputType.XML, OutputType.JSON})
@Requires(database=true)
public final class AutoSuggest implements Generator, SingleCheck {
  private static final Logger LOGGER = LoggerFactory.getLogger(AutoSuggest.class);
  private static final int DEFAULT_MAX_RESULTS = 10;

  // Without a member this returns a group check, even when the group is null.
  @ContentPermission(ViewGroupCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    final Member member = req.getMember();
    final Group group = req.getGroup();
    if (member != null && group != null)
      return new ViewMemberCheck(member, new ViewGroupCheck(group));
    else if (member == null)
      return new ViewGroupCheck(group);
    else
      return new ViewMemberCheck(member);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Get a list of allowed indexes that the user are allowed to search based on their group membership
    Map<Group, Boolean> groups = SearchUtils.loadGroupsToSearch(req, res);
    List<LuceneIndex> indexes = SearchUtils.loadIndexes(req, res, groups);

    // A null list means SearchUtils has already reported an error on the response.
    if (indexes == null) {
      return;
    } if (indexes.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.MISSING_INDEX);
      return;
    }

    String input = req.getParameter(StandardParameters.term, "");
    String fieldsList = req.getParameter(StandardParameters.fields, "pstitle,psfilename,psdocid,psid"); // The fields for which we run the search
    String predicate = req.getParameter(StandardParameters.predicate); // The predicate to apply
    // The parameter is read as a long and cast to int. It is then capped at the "maxPageSize"
    // setting, which defaults to 10000.
    int maxResults = (int)req.getParameter(StandardParameters.results, DEFAULT_MAX_RESULTS);

    if (input.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Empty search term");
      return;
    }

    // Limit the number of results to the maximum page size
    int max = GlobalSettings.getInt("maxPageSize", DatabaseQuery.DEFAULT_MAX_PAGE_SIZE);
    if (maxResults > max) maxResults = max;

    // The field list is split on commas without trimming each name, so in "a, b" the second field
    // is " b".
    List<String> fields = Arrays.asList(fieldsList.trim().split(","));
    // Some fields cannot be used in global autosuggest
    if (req.getGroup() == null) {
      for (String field : fields) {
        if (SearchUtils.disallowedGeneralField(field)) {
          res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_SEARCH_FIELD, "Cannot use filter "+ field +" in global autosuggest");
          return;
        }
      }
    }

    Group group = req.getGroup();
    Catalog catalog = SearchUtils.loadCatalog(indexes, group);
    // When no catalog or analyser comes from the indexes, the global ones are used instead.
    if (catalog == null) catalog = SearchUtils.getGlobalCatalog(); // e.g. on URLs search
    Analyzer analyser = SearchUtils.loadAnalyzer(indexes, group);
    if (analyser == null) {
      try {
        analyser = IndexAnalyzers.getAnalyzer(null);
      } catch (IOException | SAXException ex) {
        LOGGER.error("Failed to create global analyser", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create global analyser: "+ ex.getMessage());
        return;
      }
    }

    Query filters;
    try {
      filters = SearchUtils.loadFiltersAsQuery(req, catalog);
    } catch (IndexException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.INVALID_SEARCH_FIELD, ex.getMessage());
      return;
    }

    // If searching within a group for URLs, restrict the results to the searched groups
    if (group != null && !groups.isEmpty() && indexes.contains(IndexMaster.getInstance().getURLsIndex())) {
      StringTermFilter.Builder filter = new StringTermFilter.Builder().name("psgroupname");
      for (Group gp : groups.keySet()) {
        filter.addTerm(gp.getName(), BooleanClause.Occur.SHOULD);
      }
      // The group-name filter wraps the filters already loaded, so both sets of restrictions
      // apply.
      filters = filter.build().filterQuery(filters);
    }

    // Result as a UniversalWriter so can be returned in both XML and JSON
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("autosuggest");
    out.field("indexes", SearchUtils.indexesToString(indexes));
    out.field("fields", String.join(",", fields));
    out.field("term", input);

    SearchResults results = null;
    // A failed search is written as an "error" field rather than an error status, and the outer
    // object is still closed.
    try {
      results = IndexMaster.getInstance().getSuggestions(new ArrayList<>(indexes), fields, input, maxResults, true, true, filters, predicate);
    } catch (IndexException ex) {
      // Report the error in the output
      LOGGER.debug("Failed to run autosuggest", ex);
      out.field("error", ex.getMessage());
    }

    if (results != null) {
      try {
        SearchQuery q = results.query();
        out.startObject("query");
        out.field("empty", Boolean.toString(q.isEmpty()));
        if (!q.isEmpty())
          out.field("predicate", q.toQuery().toString());
        if (q instanceof AutoSuggestQuery && ((AutoSuggestQuery)q).isIncomplete())
          out.field("incomplete", "true");
        out.endObject();

        // Use results as utils to print as XML or JSON
        Results.print(results, new SearchPaging(1, maxResults), fields, 1000, catalog, analyser, groups.keySet(), out);

      } finally {
        // The results are always terminated, even when printing throws, so the resources they hold
        // are released.
        results.terminate();
      }
    }

    out.endObject();
    out.flush();
  }

}
