/*
 * Builds a Lucene query for a search from a free-text question, a set of document types, field
 * facets and value ranges, and keeps a sort order alongside it. The nested Builder gathers these
 * inputs and turns date and size bounds into ranges. Its build() asks the IndexMaster singleton to
 * parse the question, then hands everything to the private constructor. The constructor combines
 * the parts once through the static toQuery and stores the result, so isEmpty and toQuery only
 * read that stored Query. toXML writes the same parts out as a generic-query element.
 */
package com.obvavik.search.queries;

import com.obvavik.common.util.GenericBuilder;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.SortedSetSortField;
import org.obvavik.flint.lucene.query.AnyTermParameter;
import org.obvavik.flint.lucene.query.FacetParameter;
import org.obvavik.flint.lucene.query.Queries;
import org.obvavik.flint.lucene.query.Question;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.search.Facet;
import org.obvavik.flint.lucene.search.Fields;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does not support any custom filters nor does it support any boosts.
 */
public final class GenericQuery implements SearchQuery {

  /**
   * Logging this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GenericQuery.class);

  private final Question _question;

  private final AnyTermParameter _types;

  private final List<FacetParameter> _facets;

  private final List<Ranges.Range> _ranges;

  private final Sort _sort;

  /**
   * Combined query computed once in the constructor; it is null when the question, types, facets
   * and ranges are all empty, which is exactly what isEmpty reports.
   */
  private final Query _query;

  /**
   * Unlike the other arguments, ranges is not null-checked; toQuery treats a null list the same as
   * an empty one.
   */
  private GenericQuery(Question question, AnyTermParameter types, List<FacetParameter> facets, List<Ranges.Range> ranges, Sort sort) {
    if (question == null)
      throw new NullPointerException("question");

    if (types == null)
      throw new NullPointerException("types");

    if (facets == null)
      throw new NullPointerException("facets");

    if (sort == null)
      throw new NullPointerException("sort");

    this._question = question;
    this._types = types;
    this._facets = facets;
    this._sort = sort;
    this._ranges = ranges;
    // Computed eagerly from the arguments, so every toQuery call returns the same instance.
    this._query = toQuery(question, types, facets, ranges);
  }

  // PUBLIC METHODS
  // --------------------------------------------------------------

  /**
   * @return The question associated with the query.
   */
  public Question question() {
    return this._question;
  }

  public Sort getSort() {
    return this._sort;
  }

  @Override
  public boolean isEmpty() {
    return _query == null;
  }

  @Override
  public Query toQuery() {
    return this._query;
  }

  /**
   * Returns a new generic query identical to this one but using the specified question.
   *
   * @param question The new question for the query.
   *
   * @return The corresponding query with a new question.
   */
  public GenericQuery newGenericQuery(Question question) {
    // Types, facets, ranges and sort are passed on as they are, so they are shared with this
    // instance; only the question differs, and the combined query is recomputed from it.
    return new GenericQuery(question, this._types, this._facets, this._ranges, this._sort);
  }

  /**
   * The empty attribute is always written; the query string and its parts are written only when a
   * query exists.
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("generic-query", true);
    xml.attribute("empty", Boolean.toString(isEmpty()));
    if (!isEmpty()) {
      xml.attribute("query", this._query.toString());
      if (this._question != null) {
        this._question.toXML(xml);
      }
      if (this._types != null) {
        this._types.toXML(xml);
      }
      for (FacetParameter f : this._facets) {
        f.toXML(xml);
      }
      Ranges.toXML(_ranges, xml);
      // Relevance is detected by reference comparison with Sort.RELEVANCE, the value the Builder
      // assigns when no sort field was added.
      xml.openElement("sort", this._sort != Sort.RELEVANCE);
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
    xml.closeElement();
  }

  /**
   * @param question The question associated with the query (not <code>null</code>).
   * @param types    The required types (not <code>null</code>).
   * @param facets   The facet parameters (non <code>null</code>).
   * @param ranges   The range parameters.
   *
   * @return the corresponding query.
   */
  private static Query toQuery(Question question, AnyTermParameter types, List<FacetParameter> facets, List<Ranges.Range> ranges) {
    // Each non-empty part is ANDed onto the running query, so empty parts add no clause. For
    // example, an empty question, one type and two facets give the type query ANDed with a
    // BooleanQuery of two MUST clauses. With everything empty the result stays null.
    Query query = null;
    // Check if there is a question
    if (!question.isEmpty()) {
      query = question.toQuery();
    }
    // Check types
    if (!types.isEmpty()) {
      Query hasType = types.toQuery();
      query = query != null ? Queries.and(new Query[]{query, hasType}) : hasType;
    }
    // Check ranges and facets
    if (!facets.isEmpty() || (ranges != null && !ranges.isEmpty())) {
      // Facets and ranges share one nested BooleanQuery whose clauses are all MUST, so a match
      // must satisfy every facet and every range.
      BooleanQuery.Builder fq = new BooleanQuery.Builder();
      for (FacetParameter f : facets) {
        fq.add(f.toQuery(), BooleanClause.Occur.MUST);
      }
      if (ranges != null && !ranges.isEmpty()) {
        for (Ranges.Range range : ranges) {
          fq.add(range.toParameter().toQuery(), BooleanClause.Occur.MUST);
        }
      }
      query = query != null ? Queries.and(new Query[]{query, fq.build()}) : fq.build();
    }
    return query;
  }

  /**
   * Builder for a generic query.
   */
  public static final class Builder implements GenericBuilder<GenericQuery> {

    /**
     * Field on which every term from addType is created.
     */
    protected static final String TYPE_FIELD = "pstype";

    /**
     * Field that the from/to dates are turned into a range on during build.
     */
    public static final String LASTMODIFIED_FIELD = "psmodifieddate";

    /**
     * Field that the min/max sizes are turned into a range on during build.
     */
    protected static final String SIZE_FIELD = "pssize";

    private String _question = null;

    /**
     * Holds ranges added directly; build also appends the date and size ranges here, and they
     * remain in the list after build returns.
     */
    private final List<Ranges.Range> _ranges = new ArrayList<>();

    private final List<Term> _types = new ArrayList<>();

    private final List<String> _fields = new ArrayList<>();

    /**
     * Created lazily on the first addFieldFacet call; null means no facet was ever added.
     */
    private List<FacetParameter> _facets = null;

    private Group _group;

    private Database _db;

    /**
     * Created lazily by the sort adders; the order of addition is kept and becomes the sort
     * priority in the built Sort.
     */
    private List<SortField> _sort = null;

    private Date _from = null;

    private Date _to = null;

    private Integer _minSize = null;

    private Integer _maxSize = null;

    public Builder question(String question) {
      this._question = question;
      return this;
    }

    public Builder addRange(Ranges.Range range) {
      if (range != null) {
        this._ranges.add(range);
      }
      return this;
    }

    public Builder addType(String type) {
      // Null or empty types are logged and skipped instead of producing an empty term.
      if (type != null && type.length() > 0) {
        Term t = new Term(TYPE_FIELD, type);
        this._types.add(t);
      } else {
        LOGGER.info("Attempted to add empty type - ignored");
      }
      return this;
    }

    public Builder from(Date from) {
      this._from = from;
      return this;
    }

    public Builder to(Date to) {
      this._to = to;
      return this;
    }

    public Builder minSize(Integer min) {
      this._minSize = min;
      return this;
    }

    public Builder maxSize(Integer max) {
      this._maxSize = max;
      return this;
    }

    public Builder addSetSortField(String field, boolean reverse) {
      // Field names rejected by Fields.isValidName are dropped silently, as in the two other sort
      // adders.
      if (Fields.isValidName(field)) {
        if (this._sort == null) {
          this._sort = new ArrayList<>();
        }
        this._sort.add(new SortedSetSortField(field, reverse));
      }
      return this;
    }

    public Builder addSortField(String field, SortField.Type type, boolean reverse) {
      if (Fields.isValidName(field)) {
        if (this._sort == null) {
          this._sort = new ArrayList<>();
        }
        this._sort.add(new SortField(field, type, reverse));
      }
      return this;
    }

    public Builder addNumericSortField(String field, SortField.Type type, boolean reverse) {
      if (Fields.isValidName(field)) {
        if (this._sort == null) {
          this._sort = new ArrayList<>();
        }
        this._sort.add(new SortedNumericSortField(field, type, reverse));
      }
      return this;
    }

    public Builder addSearchField(String field) {
      // No validation or duplicate check; the list is passed to IndexMaster.newQuestion in build.
      this._fields.add(field);
      return this;
    }

    public Builder addFieldFacet(Facet facet, String value) {
      if (this._facets == null) {
        this._facets = new ArrayList<>();
      }
      FacetParameter fp = new FacetParameter(facet, value);
      // The list is created even when the new facet parameter is empty and therefore not kept.
      if (!fp.isEmpty()) {
        this._facets.add(fp);
      }
      return this;
    }

    /**
     * Returns nothing, so unlike the other methods it cannot be chained.
     */
    public void resetFieldFacets() {
      if (this._facets != null) {
        this._facets.clear();
      }
    }

    public Builder group(Group group) {
      this._group = group;
      return this;
    }

    public Builder database(Database db) {
      this._db = db;
      return this;
    }

    @Override
    public GenericQuery build() {
      IndexMaster master = IndexMaster.getInstance();
      // An unset question is parsed as an empty string together with the database, group and
      // search fields.
      String q = this._question != null ? this._question : "";
      LOGGER.debug("Parsing question: {}", q);
      Question question = master.newQuestion(this._db, this._group, _fields, q);

      AnyTermParameter types = _types.size() > 0 ? new AnyTermParameter(_types) : AnyTermParameter.empty();

      List<FacetParameter> facets;
      if (this._facets != null && !this._facets.isEmpty()) {
        // Facets and ranges are copied into unmodifiable lists, so later changes to the builder do
        // not reach the built query.
        facets = Collections.unmodifiableList(new ArrayList<>(this._facets));
      } else {
        facets = Collections.emptyList();
      }
      Sort sort = Sort.RELEVANCE;
      if (this._sort != null && !this._sort.isEmpty()) {
        sort = new Sort(this._sort.toArray(new SortField[this._sort.size()]));
      }
      // Either bound may be null for an open-ended range on the last-modified field at minute
      // resolution. The dates are cleared afterwards, so a second build does not append another
      // date range, though the one added stays in _ranges.
      if (this._from != null || this._to != null) {
        this._ranges.add(new Ranges.DateRange(Builder.LASTMODIFIED_FIELD, this._from, this._to, true, true, false, DateTools.Resolution.MINUTE));
        this._from = null;
        this._to = null;
      }
      // Same pattern for sizes: either bound may be null, and the bounds are cleared once the
      // range has been queued.
      if (this._minSize != null || this._maxSize != null) {
        this._ranges.add(new Ranges.NumberRange(Builder.SIZE_FIELD, this._minSize, this._maxSize, true, true));
        this._minSize = null;
        this._maxSize = null;
      }
      List<Ranges.Range> ranges;
      // _ranges is final and initialised, so only the emptiness test can decide this branch.
      if (this._ranges != null && !this._ranges.isEmpty()) {
        ranges = Collections.unmodifiableList(new ArrayList<>(this._ranges));
      } else {
        ranges = Collections.emptyList();
      }
      return new GenericQuery(question, types, facets, ranges, sort);
    }

  }

}
