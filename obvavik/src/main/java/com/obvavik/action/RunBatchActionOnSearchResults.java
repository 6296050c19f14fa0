/*
 * Runs a named batch action on the objects matched by a search, not on a caller-supplied ID list.
 * finish queries the given indexes for at most maxPageSize hits, turns each hit into a numeric ID
 * and checks that each hit's type fits the "object" parameter. It then hands all IDs to the
 * processor built from the request and prints a "batch-action" object, using the same error and
 * output rules as the ID-list variant. The search results are always terminated before the action
 * runs, including when an error returns early.
 */
package com.obvavik.action;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.URIErrorID;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Group;
import com.obvavik.search.SearchBase;
import com.obvavik.search.flint.IndexErrorID;
import com.obvavik.search.queries.ObvaVikQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.ScoreDoc;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchResults;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Requires(member = true, group = true, parameters = { "object", "action" })
@Output(types = { OutputType.XML, OutputType.JSON })
public final class RunBatchActionOnSearchResults extends SearchBase {

  private static final Logger LOGGER = LoggerFactory.getLogger(RunBatchActionOnSearchResults.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(), new ViewGroupCheck(req.getGroup()));
  }

  @Override
  protected void finishNoIndexes(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String object = req.getParameter(StandardParameters.object);
    String action = req.getParameter(StandardParameters.action);
    assert object != null && action != null;

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("batch-action");
    out.field("name", action);
    out.field("object", object);
    out.field("indexes", "");
    out.endObject();
    out.flush();
  }

  @Override
  protected boolean supportPredicate() {
    return false;
  }

  @Override
  protected void finish(GeneratorRequest req, List<Index> indexes, List<Group> groups, ObvaVikQuery query,
      AllFacets facets, int facetSize, String warning, Catalog catalog, Analyzer analyser, boolean addURLsFilter,
      GeneratorResponse res) throws IOException {

    String object = req.getParameter(StandardParameters.object);
    String action = req.getParameter(StandardParameters.action);
    assert object != null && action != null;

    // The processor is built before searching, so a null processor ends the request without
    // touching any index.
    ActionProcessor<? extends DBObject> processor = ActionUtils.createProcessor(req, res);
    if (processor == null) return;

    // The limit comes from the "maxPageSize" global setting, with the database default as
    // fallback.
    final int max = GlobalSettings.getInt("maxPageSize", DatabaseQuery.DEFAULT_MAX_PAGE_SIZE);

    Collection<Long> ids = new ArrayList<>();
    SearchResults results = null;
    // With an empty query the ID list stays empty, and the request ends below with NO_RESULTS.
    if (!query.isEmpty()) {
      try {
        // The page asks for max+1 hits so an overflow is still visible. With max 1000, a search
        // with 1001 or more total hits is rejected as TOO_MANY_RESULTS.
        results = LuceneIndexQueries.query(indexes, query, new SearchPaging(1, max+1));

        if (results.getTotalNbOfResults() > max) {
          res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.TOO_MANY_RESULTS, "Too many results (more than maxPageSize global property: " + max + ")");
          return;
        }

        // Filters are split on commas, with backslash as the escape character. A missing filters
        // parameter gives an empty string here.
        List<String> filtersParam = Arrays.asList(Strings.split(req.getParameter(StandardParameters.filters, ""), ',', '\\'));
        // Both "pstype:task" and "+pstype:task" count, so either form switches hits to the task
        // definition ID.
        boolean tasks = filtersParam.contains("pstype:task") || filtersParam.contains("+pstype:task");
        for (ScoreDoc doc : results.getScoreDoc()) {
          Document result = results.getDocument(doc.doc);
          if (result != null) {
            String id = result.get("psid");
            if (tasks) {
              String defid = result.get("pstaskdefinitionid");
              // Hits without a task definition ID keep their own psid.
              if (defid != null)
                id = defid;
            }
            String type = result.get("pstype");
            // For "uri" only document, url and folder hits are allowed; for "xlink" only task and
            // comment hits are allowed. Any other object value skips this check, and one
            // mismatching hit fails the whole request.
            if (("uri".equals(object) && !"document".equals(type) && !"url".equals(type) && !"folder".equals(type))
              || ("xlink".equals(object) && !"task".equals(type) && !"comment".equals(type))) {
              LOGGER.warn("Search result {} with type {} does not match object {}", id, type, object);
              res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.INVALID_PARAMETER,
                "Search result " + id + " with type " + type + " does not match object " + object);
              return;
            } else if (Strings.isDigits(id)) {
              ids.add(Long.valueOf(id));
            } else {
              LOGGER.warn("Ignoring search result with invalid id {}", id);
            }
          }
        }

      } catch (IndexException ex) {
        LOGGER.error("Failed to search index", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.INDEX_ERROR, "Failed to run query " + query + ": " + ex.getMessage());
        return;
      } finally {
        // This also runs on the TOO_MANY_RESULTS and type-mismatch returns inside the try block.
        if (results != null)
          results.terminate();
      }
    }
    // This also covers the case where every hit was skipped for a non-numeric ID.
    if (ids.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, IndexErrorID.NO_RESULTS, "No results found");
      return;
    }

    ActionProcessor.ActionResult result;
    try {
      result = processor.execute(ids.toArray(new Long[0]));
    } catch (ActionException ex) {
      res.setError(ex.isClientError() ? GeneratorStatus.BAD_REQUEST : GeneratorStatus.SERVER_ERROR, URIErrorID.BATCH_ACTION_FAILED, ex.getMessage());
      return;
    }

    Collection<Long> forbidden = result.getDisallowed();
    if (!forbidden.isEmpty()) {
      String msg = "Forbidden for "+forbidden.size()+" object"+(forbidden.size() == 1 ? "" : "s")+": "+forbidden.stream().map(Object::toString).collect(Collectors.joining(", "));
      res.setError(GeneratorStatus.FORBIDDEN, FrameworkErrorID.FAILED_PERMISSION_CHECK, msg);
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("batch-action");
    out.field("name", action);
    out.field("object", object);
    // Unlike the ID-list variant, this echoes the IDs actually collected from the search, joined
    // by commas with no spaces.
    out.field("ids", ids.stream().map(Object::toString).collect(Collectors.joining(",")));
    if (result.getPublisherResponse() != null) {
      out.field("publisherxml", result.getPublisherResponse(), OutputPrinter.FieldOption.XML_COPY);
    } else if (result.getThread() != null) {
      result.getThread().print(out);
    }
    out.endObject();
    out.flush();
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

  /**
   * Add action, object and action params to the etag.
   *
   * @param req  The generator request.
   * @param etag The etag, not {@code null}.
   */
  protected void addETagValues(GeneratorRequest req, StringBuilder etag) {
    for (var param : req.getParameters().entrySet()) {
      String pname = param.getKey();
      if (StandardParameters.action.getName().equals(pname)
       || StandardParameters.object.getName().equals(pname)
       || param.getKey().startsWith("action.")) {
        etag.append(',').append(pname).append('=').append(param.getValue());
      }
    }
  }

  // Returns true without adding any sort to the builder.
  protected boolean addSort(GeneratorRequest req, GeneratorResponse res, org.obvavik.flint.catalog.Catalog catalog, ObvaVikQuery.Builder builder) {
    return true;
  }

}
