package com.obvavik.search;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.utils.SearchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.index.Term;
import org.obvavik.flint.Index;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.lucene.LuceneIndex;
import org.slf4j.LoggerFactory;

/**
 * A generator that returns a set of matching terms based on a Lucene prefix query 
 * and/or a similarity query.
 *
 * <h3>Parameters</h3>
 * <ul>
 *   <li>{@link StandardParameters#fields} For ObvaVik groups: comma separated list of index fields to run autocomplete on.</li>
 *   <li>{@link StandardParameters#term} The incomplete term to match.</li>
 *   <li>{@link StandardParameters#max_terms} The maximum number of terms to return (default=20).</li>
 *   <li>{@link StandardParameters#prefix_only} Whether only prefix queries must run (default=false).</li>
 *   <li>{@link StandardParameters#urls_only} Run the query only on the URLs index (default=false).</li>
 * </ul>
 */
@Requires(database=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class AutoComplete implements Generator, SingleCheck {

  // Terms are sorted by text only. The field is ignored, so equal texts from different fields keep
  // the order they were found in.
  private static final Comparator<Term> COMPARATOR = Comparator.comparing(Term::text);

  /**
   * Default maximum number of terms to return.
   */
  public static final int DEFAULT_MAX_TERMS = 20;

  /**
   * Ratio used to compute the similarity (term length / this value).
   */
  public static final int DEFAULT_SIMILARITY_RATIO = 4;

  // The check chooses viewing rights for the member, the group or both. With neither, only an
  // authenticated internal call is allowed.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Member member = req.getMember();
    Group group = req.getGroup();
    if (member != null && group != null)
      return new ViewMemberCheck(member, new ViewGroupCheck(group));
    else if (member != null)
      return new ViewMemberCheck(member);
    else if (group != null)
      return new ViewGroupCheck(group);
    else
      return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    final List<Index> indexes;
    // Get parameters
    String[] fields = Strings.split(req.getParameter(StandardParameters.fields, req.getParameter(StandardParameters.field, "pstitle,pscontent")), ',');
    String text     = req.getParameter(StandardParameters.term, "");
    long   max      = req.getParameter(StandardParameters.max_terms, DEFAULT_MAX_TERMS);
    boolean prefixOnly = "true".equals(req.getParameter(StandardParameters.prefix_only, "false"));
    boolean urls    = "true".equals(req.getParameter(StandardParameters.urls_only, "false"));

    // Result as a UniversalWriter so can be returned in both XML and JSON
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("autocomplete");
    out.field("term", text);

    Catalog catalog = null;
    // An empty term gives a 400 status but still returns an object containing "no-term".
    if (Strings.isEmpty(text)) {
      res.setStatus(GeneratorStatus.BAD_REQUEST);
      out.field("no-term", "true");
    } else {
      if (urls) {
        // Get the URLs index
        Index index = IndexMaster.getInstance().getURLsIndex();
        indexes = Collections.singletonList(index);
        catalog = Catalogs.getCatalog(index.getCatalog());
      } else {
        // Get a list of allowed indexes that the user are allowed to search based on their group membership
        Map<Group, Boolean> groups = SearchUtils.loadGroupsToSearch(req, res);
        List<LuceneIndex> luceneIndexes = SearchUtils.loadIndexes(req, res, groups);
        // A null list means SearchUtils has already set an error on the response.
        if (luceneIndexes == null) return;
        indexes = luceneIndexes.stream().map(i -> (Index)i).collect(Collectors.toList());
        if (indexes.isEmpty()) 
          out.field("no-index", "true");
        else 
          catalog = SearchUtils.loadCatalog(luceneIndexes, req.getGroup());
      }

      // Collect the fields to search, expanding wildcard fields using the catalog
      List<String> allfields = new ArrayList<>();
      // Without a catalog no fields are collected, so the prefix and similarity lookups receive an
      // empty field list.
      if (catalog != null) {
        for (String field : fields) {
          if (!field.isEmpty()) {
            // A trailing '*' expands to every catalog field that starts with the text before it.
            // Duplicates are dropped while the order of first appearance is kept.
            if (field.charAt(field.length() -1) == '*') {
              // valid wildcard field
              for (String f : catalog.getFieldsByPrefix(field.substring(0, field.length() -1))) {
                if (!allfields.contains(f)) {
                  allfields.add(f);
                }
              }
            } else if (!allfields.contains(field)) {
              allfields.add(field);
            }
          }
        }
      }

      if (!indexes.isEmpty()) {
        IndexMaster master = IndexMaster.getInstance();
        try {
          // Try to find prefix terms first
          List<Term> terms = master.getPrefixTerms(indexes, allfields, text, max);
          boolean prefix = true;
          // If no prefix terms found and prefix_only is false, return all similar terms instead
          if (terms.isEmpty() && !prefixOnly) {
            // The similarity grows with the term length and is at least 1. For example, 9
            // characters divided by 4 gives 2, and 3 characters gives 0, which becomes 1.
            int similarity = Math.floorDiv(text.length(), DEFAULT_SIMILARITY_RATIO);
            terms = master.getSimilarTerms(indexes, allfields, text, similarity > 0 ? similarity : 1 , max);
            prefix = false;
          }
          terms.sort(COMPARATOR);
          out.startCollection("terms", OutputPrinter.CollectionOption.JSON_ONLY);
          for (Term term : terms) {
            out.startObject("term");
            out.field("field",  term.field());
            out.field("text",   term.text());
            // Every term gets the same flag, which shows whether the terms came from the prefix
            // lookup or the similarity fallback.
            out.field("prefix", Boolean.toString(prefix));
            out.endObject();
          }
          out.endCollection();
        } catch (IndexException ex) {
          LoggerFactory.getLogger(AutoComplete.class).error("Failed to perform autocomplete", ex);
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to perform autocomplete: "+ ex.getMessage());
        }
      }
    }
    out.endObject();
    out.flush();
  }

}
