package com.obvavik.search.queries;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.SortedSetSortField;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.LuceneUtils;
import org.obvavik.flint.lucene.query.Queries;
import org.obvavik.flint.lucene.query.Question;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.search.DateTermFilter;
import org.obvavik.flint.lucene.search.Fields;
import org.obvavik.flint.lucene.search.Filter;
import org.obvavik.flint.lucene.search.NumericTermFilter;
import org.obvavik.flint.lucene.search.StringTermFilter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A search query in the ObvaVik query format.
 *
 */
public final class ObvaVikQuery implements SearchQuery, UniversallyPrintable {

  /**
   * The user question, parsed into individual words.
   */
  private final Question _question;

  /**
   * The field filters.
   */
  private final List<Filter> _filters;

  /**
   * The range filters.
   */
  private final List<Ranges.Range> _ranges;

  /**
   * The sort order.
   */
  private final Sort _sort;

  /**
   * The analyser used for this question.
   */
  private final Analyzer _analyser;

  /**
   * The base query, ie. before applying the filters.
   */
  private final Query _baseQuery;

  /**
   * The query with the filters.
   */
  private final Query _query; 

  /**
   * A Lucene filter
   */
  private final Query _customFilter;
  private final boolean _customFilterAnd;

  /**
   * The predicate and its default field, if the query was built from a predicate.
   */
  private final String _predicate;
  private final String _defaultfield;

  /**
   * Everything is computed once here and the instance holds no setters, so the filter, range and
   * sort lists passed in are kept as given and become shared with any query derived via
   * newQuery().
   */
  private ObvaVikQuery(String predicate, 
      String defaultfield,
      Analyzer analyser,
      Question question,
      List<Filter> filters, 
      List<Ranges.Range> ranges,
      Query customFilter,
      boolean customFilterAnd,
      Sort sort) throws ParseException {

    // There must be either a predicate or a question
    if (predicate == null && question == null) throw new NullPointerException("predicate or question");
    // The default field and analyser are needed only to parse a predicate. A question carries its
    // own fields and analyser, so newQuery() may pass null for both.
    if (predicate != null && defaultfield == null) throw new NullPointerException("defaultfield");
    if (predicate != null && analyser == null) throw new NullPointerException("analyser");
    if (filters == null)    throw new NullPointerException("filters");
    if (ranges == null)     throw new NullPointerException("ranges");
    if (sort == null)       throw new NullPointerException("sort");

    this._question = question;
    this._predicate = predicate;
    this._defaultfield = defaultfield;
    this._analyser = analyser;
    this._filters = filters;
    this._sort = sort;
    this._ranges = ranges;

    this._customFilter = customFilter;
    this._customFilterAnd = customFilterAnd;

    // The predicate takes precedence over the question
    Query base = predicate != null? toPredicateQuery(predicate, defaultfield, analyser) : question.toQuery();
    // A null base becomes match-all, so ranges and filters still restrict the result set. An empty
    // query then means "all documents under the filters" rather than nothing.
    if (base == null)
      base = new MatchAllDocsQuery();

    // Ranges are ANDed into the base query before any term filter runs, so _baseQuery already
    // excludes out-of-range documents and getBaseQuery() is not the raw predicate or question.
    this._baseQuery = applyRanges(base, ranges);
    Query q = applyFilters(this._baseQuery, filters);

    // The custom filter is combined last, after ranges and filters. With customFilterAnd false it
    // is ORed with the fully filtered query, so documents it matches come back even when they fail
    // the ranges and term filters.
    if (this._customFilter != null) {
      if (customFilterAnd) {
        q = Queries.and(q, this._customFilter);
      } else {
        q = Queries.or(q, this._customFilter);
      }
    }
    this._query = q;
  }

  public Question question() {
    return this._question;
  }

  public Sort getSort() {
    return this._sort;
  }

  @Override
  public boolean isEmpty() {
    // Because the constructor always sets a base (match-all at worst) and filters wrap it, _query
    // is non-null whenever filterQuery never returns null. In that case this reports false and
    // toString() cannot fail.
    return this._query == null;
  }

  @Override
  public Query toQuery() {
    return this._query;
  }

  public Query getBaseQuery() {
    return this._baseQuery;
  }

  public List<Filter> getFilters() {
    return this._filters;
  }

  @Override
  public String toString() {
    return this._query.toString();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("query", true);
    xml.attribute("empty", Boolean.toString(isEmpty()));
    if (!isEmpty()) {
      String predicate = this._query.toString();
      xml.attribute("predicate", predicate);
      if (this._question != null) {
        xml.openElement("question", true);
        xml.attribute("empty", Boolean.toString(this._question.isEmpty()));
        if (stopWordsOnly())
          xml.attribute("stop-words-only", "true");

        for (String field : this._question.fields()) {
          xml.openElement("field");
          Float boost = this._question.getBoost(field);
          // A field with no explicit boost is reported with the default boost of 1.0.
          xml.attribute("boost", boost != null ? boost.toString() : "1.0");
          xml.attribute("name", field);
          xml.closeElement();
        }
        xml.element("text", this._question.question());
        xml.closeElement();
      }

      if (this._filters != null && this._filters.size() > 0) {
        xml.openElement("filters", true);
        for (Filter f : this._filters) {
          f.toXML(xml);
        }
        xml.closeElement();
      }
      // ranges
      Ranges.toXML(this._ranges, xml);

      // sort
      xml.openElement("sort", this._sort != Sort.RELEVANCE);
      // Sort.RELEVANCE is compared by identity. This works because build() uses that constant
      // whenever no sort fields were added; an equal Sort built elsewhere would print as fields.
      if (this._sort == Sort.RELEVANCE) {
        xml.attribute("by", "relevance");
      } else {
        xml.attribute("by", "fields");
        for (SortField sf : this._sort.getSort()) {
          xml.openElement("sortfield");
          xml.attribute("field", sf.getField());
          xml.attribute("type", sf.getType().name());
          xml.attribute("reverse", Boolean.toString(sf.getReverse()));
          xml.closeElement();
        }
      }
      xml.closeElement();
    }
    xml.closeElement(); // query
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("query");
    out.field("empty", isEmpty());

    if (!isEmpty()) {
      String predicate = this._query.toString();
      out.field("predicate", predicate);
      if (this._question != null) {
        out.startObject("question");
        out.field("empty", this._question.isEmpty());

        if (stopWordsOnly())
          out.field("stop-words-only", true);

        // The fields array is emitted only in JSON. In XML each field object appears directly
        // under question, matching the toXML layout.
        out.startCollection("fields", OutputPrinter.CollectionOption.JSON_ONLY);
        for (String field : this._question.fields()) {
          out.startObject("field");
          Float boost = this._question.getBoost(field);
          out.field("boost", boost != null ? boost.toString() : "1.0");
          out.field("name", field);
          out.endObject();
        }
        out.endCollection();
        // The text goes out as an XML element, not an attribute, so the output matches toXML's
        // <text> child.
        out.field("text", this._question.question(), OutputPrinter.FieldOption.XML_ELEMENT);
        out.endObject();
      }

      if (this._filters != null && this._filters.size() > 0) {
        out.startCollection("filters");
        for (Filter f : this._filters) {
          Filters.print(f, out);
        }
        out.endCollection();
      }
      // ranges
      Ranges.print(this._ranges, out);

      // sort
      out.startObject("sort", this._sort == Sort.RELEVANCE ? OutputPrinter.ObjectOption.XML_EMPTY : OutputPrinter.ObjectOption.DEFAULT);
      if (this._sort == Sort.RELEVANCE) {
        out.field("by", "relevance");
      } else {
        out.field("by", "fields");
        out.startCollection("sortfields", OutputPrinter.CollectionOption.JSON_ONLY);
        for (SortField sf : this._sort.getSort()) {
          out.startObject("sortfield");
          out.field("field", sf.getField());
          out.field("type", sf.getType().name());
          out.field("reverse", sf.getReverse());
          out.endObject();
        }
        out.endCollection();
      }
      out.endObject();
    }
    out.endObject(); // query

  }

  /**
   * Creates a new query for the same fields but different user input.
   * @param question the new question
   * @return the corresponding query
   */
  public ObvaVikQuery newQuery(Question question) {
    // Passing a null predicate means the new question always drives the base query. Ranges,
    // filters, custom filter and sort are reused unchanged.
    try {
      return new ObvaVikQuery(null, null, this._analyser, question, this._filters, this._ranges, this._customFilter, this._customFilterAnd, this._sort);
    } catch (ParseException ex) {
      // Cannot happen
      return null;
    }
  }

  /**
   * Creates a new query for the same question but with additional filters.
   * @param filters the filters to add
   * @return the corresponding query
   */
  public ObvaVikQuery newQuery(List<Filter> filters) {
    // The existing filter list is copied before appending, so this query's filters stay as they
    // were. Filters with the same field are not merged here the way the builder merges them.
    try {
      List<Filter> newFilters = new ArrayList<>(this._filters);
      newFilters.addAll(filters);
      return new ObvaVikQuery(this._predicate, this._defaultfield, this._analyser, this._question, newFilters, this._ranges, this._customFilter, this._customFilterAnd, this._sort);
    } catch (ParseException ex) {
      // Cannot happen
      return null;
    }
  }

  public Analyzer getAnalyser() {
    return this._analyser;
  }

  /**
   * Leading wildcards are allowed, so a term such as "*ing" parses instead of raising a
   * ParseException. Such terms can scan the whole term dictionary.
   */
  private static Query toPredicateQuery(String predicate, String defaultfield, Analyzer analyser) throws ParseException {
    if (predicate == null) return null;
    QueryParser parser = new QueryParser(defaultfield, analyser);
    parser.setAllowLeadingWildcard(true);
    return parser.parse(predicate);
  }

  /**
   * All ranges must match: each becomes a MUST clause of one boolean query, which is then ANDed
   * with the base query.
   */
  private static Query applyRanges(Query query, List<Ranges.Range> ranges) {
    if (ranges != null && !ranges.isEmpty()) {
      BooleanQuery.Builder fq = new BooleanQuery.Builder();
      for (Ranges.Range range : ranges) {
        fq.add(range.toParameter().toQuery(), BooleanClause.Occur.MUST);
      }
      return query == null ? fq.build() : Queries.and(query, fq.build());
    } else {
      return query;
    }
  }

  /**
   * Each filter wraps the result of the previous one, so filters apply in list order. A null list
   * leaves the query unchanged.
   */
  private static Query applyFilters(Query query, List<Filter> filters) {
    Query newQuery = query;
    if (filters != null) {
      for (Filter filter : filters) {
        newQuery = filter.filterQuery(newQuery);
      }
    }
    return newQuery;
  }

  /**
   * This is true as soon as any one search field analyses the question to no terms, not only when
   * every field does. A question that keeps terms in one field but none in another is still
   * flagged.
   */
  private boolean stopWordsOnly() {
    if (this._question != null && !this._question.isEmpty()) {
      for (String field : this._question.fields()) {
        if (Fields.toTerms(field, this._question.question(), this._analyser).isEmpty())
          return true;
      }
    }
    return false;
  }

  public static final class Builder {

    // -----------------------------------------------------------------------------------------
    // Properties
    // -----------------------------------------------------------------------------------------

    private String _predicate = null;
    private String _defaultfield = null;
    private Catalog _catalog = null;
    private Analyzer _analyser = null;
    private String _question = null;
    private Query _customFilter = null;
    /**
     * Defaults to true, so an unset custom filter would be ANDed. The value only matters once a
     * filter is given.
     */
    private boolean _customFilterAnd = true;
    private boolean _questionDefaultOperatorOR = false;

    /**
     * The search fields.
     */
    private final List<String> _fields = new ArrayList<>();

    /**
     * The range filters.
     */
    private final List<Ranges.Range> _ranges = new ArrayList<>();

    /**
     * The string filters.
     */
    private final Map<String, StringTermFilter.Builder> _stringFilters = new HashMap<>();

    /**
     * The numeric filters.
     */
    private final Map<String, NumericTermFilter.Builder> _numericFilters = new HashMap<>();

    /**
     * The date filters.
     */
    private final Map<String, DateTermFilter.Builder> _dateFilters = new HashMap<>();

    /**
     * The sorting fields.
     */
    private List<SortField> _sort = null;

    // -----------------------------------------------------------------------------------------
    // Setter methods
    // -----------------------------------------------------------------------------------------

    /**
     * Sets the predicate of the query
     *
     * @param predicate The predicate
     * @return The builder
     */
    public Builder predicate(String predicate) {
      this._predicate = predicate;
      return this;
    }

    /**
     * @param defaultField The default field
     * @return The builder
     */
    public Builder defaultField(String defaultField) {
      this._defaultfield = defaultField;
      return this;
    }

    /**
     * Sets the analyser of the query
     *
     * @param analyser   The analyser
     * @return The builder
     */
    public Builder analyser(Analyzer analyser) {
      this._analyser = analyser;
      return this;
    }

    /**
     * Sets the catalog from the search request.
     *
     * @param catalog    The catalog
     * @return The builder
     */
    public Builder catalog(Catalog catalog) {
      this._catalog = catalog;
      return this;
    }

    /**
     * Sets the question from the search request.
     *
     * @param question The question
     * @return The builder
     */
    public Builder question(String question) {
      this._question = question;
      return this;
    }

    /**
     * A generic Lucene filter.
     */
    public Builder customFilter(Query filter, boolean and) {
      this._customFilter = filter;
      this._customFilterAnd = and;
      return this;
    }

    /**
     * @param questionDefaultOperatorOR Whether the default operation for question is OR
     * @return The builder
     */
    public Builder questionDefaultOperatorOR(boolean questionDefaultOperatorOR) {
      this._questionDefaultOperatorOR = questionDefaultOperatorOR;
      return this;
    }

    /**
     * Adds a range filter to the query
     * @param range The range to add
     * @return The builder
     */
    public Builder addRange(Ranges.Range range) {
      if (range != null)
        this._ranges.add(range);
      return this;
    }

    /**
     * Adds a sort by field on the specified field
     * @param field The field
     * @param reverse Whether to reverse the sort order
     * @return The builder
     */
    public Builder addSetSortField(String field, boolean reverse) {
      // Names failing Fields.isValidName are dropped silently, so the builder call still succeeds
      // but that sort key is skipped.
      if (Fields.isValidName(field)) {
        if (this._sort == null) this._sort = new ArrayList<>();
        this._sort.add(new SortedSetSortField(field, reverse));
      }
      return this;
    }

    /**
     * Adds a sort by field on the specified field
     * @param field The field
     * @param type The sort type
     * @param reverse Whether to reverse the sort order
     * @return The builder
     */
    public Builder addSortField(String field, SortField.Type type, boolean reverse) {
      if (Fields.isValidName(field)) {
        if (this._sort == null) this._sort = new ArrayList<>();
        this._sort.add(new SortField(field, type, reverse));
      }
      return this;
    }

    /**
     * Adds a sort by field on the specified field
     * @param field The field
     * @param type The sort type
     * @param reverse Whether to reverse the sort order
     * @return The builder
     */
    public Builder addNumericSortField(String field, SortField.Type type, boolean reverse) {
      if (Fields.isValidName(field)) {
        if (this._sort == null) this._sort = new ArrayList<>();
        this._sort.add(new SortedNumericSortField(field, type, reverse));
      }
      return this;
    }

    /**
     * Adds a full-text search field
     *
     * @param field The name of the catalog field
     * @return The builder
     */
    public Builder addSearchField(String field) {
      // Added names are not checked or deduplicated. They are turned into a boost map only when a
      // question is built.
      this._fields.add(field);
      return this;
    }

    /**
     * Adds a term filter on the specified field
     * @param field The name of the field
     * @param value The TERM to match, as a string
     * @param occurrence The occurrence
     * @return The builder
     */
    public Builder addStringFilter(String field, String value, BooleanClause.Occur occurrence) {
      // Filters are grouped per field: repeated calls for the same field add terms to one filter
      // builder instead of creating separate filters.
      if (field == null || value == null) return this;
      StringTermFilter.Builder f = this._stringFilters.get(field);
      if (f == null) {
        this._stringFilters.put(field, new StringTermFilter.Builder().name(field).addTerm(value, occurrence));
      } else {
        f.addTerm(value, occurrence);
      }
      return this;
    }

    /**
     * Adds a numeric term filter on the specified field with the appropriate occurrence property.
     * @param field The name of the field
     * @param value The NUMBER to match, as a number
     * @param occurrence The occurrence
     * @return The builder
     */
    public Builder addNumericFilter(String field, Number value, FlintField.NumericType numeric, BooleanClause.Occur occurrence) {
      if (field == null || value == null) return this;
      NumericTermFilter.Builder f = this._numericFilters.get(field);
      if (f == null) {
        // The numeric type and name are taken from the first call for a field only. Later calls
        // for that field just add the number, and a different numeric argument is ignored.
        this._numericFilters.put(field, new NumericTermFilter.Builder().numeric(numeric).name(field).addNumber(value, occurrence));
      } else {
        f.addNumber(value, occurrence);
      }
      return this;
    }

    /**
     * Adds a term filter on the specified field with the appropriate occurrence property.
     * @param field The name of the field
     * @param value The DATE to match, as a date
     * @param occurrence The occurrence
     * @return The builder
     */
    public Builder addDateFilter(String field, Date value, FlintField.Resolution res, BooleanClause.Occur occurrence) {
      // A null date is not rejected here, unlike string and numeric values. The date and
      // resolution go to the DateTermFilter builder, and resolution is fixed by the first call per
      // field.
      if (field == null) return this;
      DateTermFilter.Builder f = this._dateFilters.get(field);
      if (f == null) {
        this._dateFilters.put(field, new DateTermFilter.Builder().name(field).resolution(LuceneUtils.toResolution(res)).addDate(value, occurrence));
      } else {
        f.addDate(value, occurrence);
      }
      return this;
    }

    /**
     * Create the page seeder query from the user-specified parameters.
     * @return The ObvaVik query
     * @throws ParseException if the query is not well-formed
     */
    public ObvaVikQuery build() throws ParseException {
      // The analyser is required even for a question-only query, because the question is built
      // with it and stopWordsOnly() analyses with it.
      if (this._analyser == null)
        throw new NullPointerException("analyser");

      // Check input
      if (this._predicate == null && this._question == null)
        throw new NullPointerException("predicate and question");

      // Question
      Question q = this._predicate == null ?
          new Question.Builder()
            .fields(Fields.asBoostMap(this._fields))
            .question(this._question)
            .analyzerAndCatalog(this._analyser, this._catalog)
            .defaultOperatorOR(this._questionDefaultOperatorOR)
            .supportWildcards(true)
            .build()
          : null;

      // Get the filters
      List<Filter> filters = new ArrayList<>();
      // The filters come from HashMaps, so their order, and so the nesting order in applyFilters,
      // is not defined across field names.
      for (StringTermFilter.Builder builder : this._stringFilters.values())
        filters.add(builder.build());
      for (NumericTermFilter.Builder builder : this._numericFilters.values())
        filters.add(builder.build());
      for (DateTermFilter.Builder builder : this._dateFilters.values())
        filters.add(builder.build());

      // Sorting
      Sort sort = Sort.RELEVANCE;
      // Relevance is the default when no valid sort field was added.
      if (this._sort != null && !this._sort.isEmpty())
        sort = new Sort(this._sort.toArray(new SortField[0]));

      // Ranges
      List<Ranges.Range> ranges;
      if (!this._ranges.isEmpty()) {
        // Ranges are copied and made unmodifiable, so later addRange calls on this builder do not
        // affect a query already built.
        ranges = Collections.unmodifiableList(new ArrayList<>(this._ranges));
      } else {
        ranges = Collections.emptyList();
      }

      // Create the query
      return new ObvaVikQuery(this._predicate, this._defaultfield, this._analyser, q, filters, ranges, this._customFilter, this._customFilterAnd, sort);
    }

  } // end Builder

}
