/*
 * Writes a page of Lucene search results to an OutputPrinter as a "results" object holding the
 * paging counts, followed by one "result" object for each hit. The page-level print walks the
 * score docs of the page and hands each document to the per-document print. That method may print
 * a highlighted extract, then prints each stored field, tagged with its numeric or date type. One
 * ResultsHighlighter is built per page and reused for every hit, and it keeps a lazily built
 * fallback for queries with too many clauses.
 */
package com.obvavik.search.utils;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.IndexAnalyzers;

import java.text.ParseException;
import java.util.Collection;
import java.util.TimeZone;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.flint.lucene.search.Fields;
import org.obvavik.flint.lucene.util.Dates;
import org.obvavik.flint.lucene.util.Highlighter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Results {

  /**
   * Logs.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(Results.class);

  /**
   * Max length for Extract.
   */
  private static final int EXTRACT_LENGTH = 200;

  /**
   * Length of field traversed when finding Extract.
   */
  private static final int MAX_FIELD_LENGTH_FOR_EXTRACT = 1000000;

  public static void print(SearchResults results, SearchPaging paging,
      Collection<String> extractFields, int maxFieldSize, Catalog catalog, Analyzer analyser,
      Collection<Group> groups, OutputPrinter out) {

    out.startObject("results");
    int totalResults = results.getTotalNbOfResults();
    int firsthit = paging.getFirstHit();
    int lasthit = paging.getLastHit(totalResults);

    out.field("page", paging.getPage());
    out.field("page-size", paging.getHitsPerPage());
    out.field("total-pages", paging.getPageCount(totalResults));
    out.field("total-results", totalResults);

    // First and last result are printed only when there is at least one hit.
    if (totalResults > 0) {
      out.field("first-result", firsthit);
      out.field("last-result", lasthit);
    }

    out.startCollection("result", OutputPrinter.CollectionOption.JSON_ONLY);
    try {
      // With no extract fields the highlighter stays null, so no extract is printed; its
      // constructor can throw IndexException, which the catch below logs.
      ResultsHighlighter highlighter = extractFields == null || extractFields.isEmpty()? null :
        new ResultsHighlighter(results, analyser, extractFields);
      ScoreDoc[] scoredocs = results.getScoreDoc();
      // Hits are one-based while the array is zero-based, so firsthit 11 and lasthit 20 visit
      // indices 10 through 19.
      for (int i = firsthit - 1; i < lasthit; i++) {
        float score = scoredocs[i].score;
        Document doc = results.getDocument(scoredocs[i].doc);
        print(doc, score, highlighter, analyser, maxFieldSize, catalog, groups, out);
      }
    } catch (IndexException e) {
      LOGGER.error("Unable to print search results", e);
    } finally {
      // Runs even after an IndexException, so the collection and object opened above are always
      // closed.
      out.endCollection();
      out.endObject();
    }
  }

  public static void print(Document doc, float score, ResultsHighlighter highlighter,
      Analyzer analyser, int maxFieldSize, Catalog catalog, Collection<Group> groups,
      OutputPrinter out) {

    out.startObject("result");

    // A NaN score is left out rather than printed.
    if (!Float.isNaN(score)) {
      out.field("score", Float.toString(score));
    }

    try {

      // Only documents whose pstype is "url" get the group check below.
      boolean isURL = "url".equals(doc.get("pstype"));
      if (highlighter != null) {
        // add the highlighted field (automatic field selection)
        highlighter.printExtract(doc, out);
      }
      out.startCollection("fields", OutputPrinter.CollectionOption.JSON_ONLY);
      for (IndexableField f : doc.getFields()) {
        // Fields that the analyzer treats as prefix fields are never printed.
        if (IndexAnalyzers.isAnalyzerPrefixField(analyser, f.name())) continue;
        String value = Fields.toString(f);

        // Check group ACLs if result of a URL group search
        if (isURL && value != null && groups != null
            && ("psgroupname".equals(f.name()) || "psgroupid".equals(f.name()))) {
          // A psgroupname value is compared with group names and a psgroupid value with each id's
          // string form; with no match the field is dropped, so an empty groups collection drops
          // these fields from every URL result.
          boolean checkName = "psgroupname".equals(f.name());
          boolean found = false;
          for (Group gp : groups) {
            // The empty branches fall through to mark a match, and any other group moves on to the
            // next one.
            if (checkName && value.equals(gp.getName())) {
            } else if (!checkName && value.equals(gp.getId().toString())) {
            } else continue;
            found = true;
            break; // is part of group
          }
          // Match not found: skip this field
          if (!found) continue;
        }

        String type = null;
        String asDate = null;
        // The boxed class of a numeric value picks its type; any other Number subclass leaves the
        // type null.
        Number number = f.numericValue();
        if (number != null) {
          if (number instanceof Long) {
            type = "long";
          } else if (number instanceof Double) {
            type = "double";
          } else if (number instanceof Integer) {
            type = "int";
          } else if (number instanceof Float)
            type = "float";
        } else if (!Strings.isEmpty(value) && catalog != null && catalog.getResolution(f.name()) != null) {
          // fields with a date resolution in the catalog are dates
          try {
            // iso date/dateTime
            if (value.length() > 8) {
              // Values longer than 8 characters are read as date-times, using the default zone's
              // offset at the value's own instant.
              asDate = Dates.toISODateTime(value, getTimezoneOffset(value));
              type = "datetime";
            } else {
              // A type of "date" is set only when the ISO result is exactly 10 characters long;
              // otherwise the type stays null.
              asDate = Dates.toISODate(value);
              if (asDate.length() == 10)
                type = "date";
            }
          } catch (ParseException ex) {
            // An unparseable date leaves the type null, so the raw value is still printed without
            // date markup.
            LOGGER.warn("Unparseable date found {} in index", value);
          }
        }

        // A value whose length is equal to or greater than maxFieldSize is skipped entirely, so a
        // limit of 100 drops a 100-character value.
        if (value != null && value.length() < maxFieldSize) {
          out.startObject("field");
          out.field("name", f.name());
          if ("date".equals(type)) {
            out.field("date", asDate);
          } else if ("datetime".equals(type)) {
            out.field("datetime", asDate);
          } else if (type != null) {
            out.field("numeric-type", type);
          }
          if (f.binaryValue() != null) {
            out.field("compressed", true);
          }
          out.field("value", value, OutputPrinter.FieldOption.XML_TEXT);
          out.endObject();
        }
      }
      out.endCollection();
    } finally {
      out.endObject();
    }
  }

  /**
   * The offset of the default time zone on the field's own date, so daylight time applies only
   * to dates within it.
   */
  private static int getTimezoneOffset(String value) throws ParseException {
    return TimeZone.getDefault().getOffset(DateTools.stringToDate(value).getTime());
  }

  /**
   * Keeps the searcher and query from the results so that a fallback highlighter can be built
   * later, and marks matched terms with a "term" tag.
   */
  private static class ResultsHighlighter {

    private final IndexSearcher searcher;
    private final SearchQuery query;
    private final Highlighter highlighter;
    private final Collection<String> extractFields;
    /**
     * Created on the first TooManyClauses and reused for later documents in the same page.
     */
    private PSHighlighter fallback = null;

    ResultsHighlighter(SearchResults results, Analyzer analyzer, Collection<String> extractfields)
        throws IndexException {
      this.searcher = results.searcher();
      this.query = results.query();
      this.extractFields = extractfields;
      this.highlighter = new Highlighter(query.toQuery(), analyzer);
      this.highlighter.setMarkerTag("term");
    }

    /**
     * Prints the first extract found in the extract fields, falling back to
     * another highlighter when the query has too many clauses.
     */
    void printExtract(Document doc, OutputPrinter out) {
      String extract = null;
      try {
        for (String field : extractFields) {
          IndexableField[] fields = doc.getFields(field);
          for (IndexableField f : fields) {
            String value = f == null ? null : Fields.toString(f);
            if (value != null) {
              // Only the first 1,000,000 characters are passed to the highlighter.
              if (value.length() >= MAX_FIELD_LENGTH_FOR_EXTRACT) {
                value = value.substring(0, MAX_FIELD_LENGTH_FOR_EXTRACT);
              }
              // Fields are tried in the collection's iteration order; the first non-null extract
              // is printed, and the return stops at one extract per document.
              extract = this.highlighter.highlight(field, value, EXTRACT_LENGTH);
              if (extract != null) {
                out.startObject("extract");
                out.field("name", field);
                out.field("extract", extract, OutputPrinter.FieldOption.XML_COPY);
                out.endObject();
                return;
              }
            }
          }
        }
      } catch (IndexSearcher.TooManyClauses ex) {
        if (this.fallback == null) {
          this.fallback = new PSHighlighter(this.searcher, this.query, this.extractFields);
        }
        this.fallback.extract(doc, out);
      }
    }
  }

}
