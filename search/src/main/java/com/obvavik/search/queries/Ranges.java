package com.obvavik.search.queries;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.DateTools;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.LuceneUtils;
import org.obvavik.flint.lucene.facet.DateRangeFacet;
import org.obvavik.flint.lucene.facet.FlexibleRangeFacet;
import org.obvavik.flint.lucene.facet.NumericRangeFacet;
import org.obvavik.flint.lucene.facet.StringRangeFacet;
import org.obvavik.flint.lucene.query.SearchParameter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Ranges on the values of an index field, used to restrict a search or as range facets.
 *
 * {@code <name of the field>:<[{><min>;<max><]}>[<[{><min>;<max><]}>...]}
 *
 * e.g. pssize:[0;1000}[1000;] or psmodifieddate:[2014-01-01;2018-04-01]
 *
 * <p>A square bracket includes the bound, a curly bracket excludes it; an empty bound leaves that
 * side open. The field type (number, date or text) comes from the catalog of the index.
 */
public final class Ranges {

  /**
   * Groups: 1 is the field, which is greedy, so the last ":[" or ":{" followed by ranges only is
   * used; 2 is the list of ranges.
   */
  private static final Pattern RANGES_PATTERN = Pattern.compile("(.+):((?:[\\[{][^\\[\\]{}]{0,500}[\\]}])+)");

  /**
   * Groups: 1 is the opening bracket, 2 is the body and 3 the closing bracket of one range.
   */
  private static final Pattern RANGE_PATTERN = Pattern.compile("([\\[{])([^\\[\\]{}]*)([\\]}])");

  private Ranges() {
  }

  /**
   * @param string the facet parameter
   *
   * @return <code>true</code> if the string defines one or more ranges on a field
   */
  public static boolean isMultiRangeFacet(String string) {
    Collection<Range> ranges = createMultiRanges(string, null);
    return ranges != null && !ranges.isEmpty();
  }

  /**
   * Creates a single range, e.g. "pssize:[1;100]".
   *
   * @param string  the string to parse
   * @param catalog the name of the catalog with the field types (may be <code>null</code>)
   *
   * @return the range or <code>null</code> if the string is not one valid range
   */
  public static @Nullable Range createRange(String string, @Nullable String catalog) {
    Collection<Range> ranges = createMultiRanges(string, catalog == null ? null : Catalogs.getCatalog(catalog));
    return ranges != null && ranges.size() == 1 ? ranges.iterator().next() : null;
  }

  /**
   * Creates the ranges defined for a field, e.g. "pssize:[0;1000}[1000;]".
   *
   * @param string  the string to parse
   * @param catalog the catalog with the field types (may be <code>null</code>)
   *
   * @return the ranges or <code>null</code> if the string does not define valid ranges
   */
  public static @Nullable Collection<Range> createMultiRanges(String string, @Nullable Catalog catalog) {
    if (string == null) return null;
    Matcher matcher = RANGES_PATTERN.matcher(string);
    if (!matcher.matches()) return null;
    String field = matcher.group(1);

    // The type of a field ending with '*' is taken from the first field with that prefix
    String typed = field;
    if (catalog != null && field.endsWith("*")) {
      Iterator<String> names = catalog.getFieldsByPrefix(field.substring(0, field.length() - 1)).iterator();
      if (names.hasNext()) typed = names.next();
    }
    FlintField.NumericType numeric = catalog != null ? catalog.getNumericType(typed) : null;
    DateTools.Resolution resolution = catalog != null ? LuceneUtils.toResolution(catalog.getResolution(typed)) : null;

    List<Range> ranges = new ArrayList<>();
    Matcher m = RANGE_PATTERN.matcher(matcher.group(2));
    while (m.find()) {
      boolean includeMin = "[".equals(m.group(1));
      boolean includeMax = "]".equals(m.group(3));
      String[] bounds = m.group(2).split(";", -1);
      if (bounds.length != 2) return null;
      String min = bounds[0].trim().isEmpty() ? null : bounds[0].trim();
      String max = bounds[1].trim().isEmpty() ? null : bounds[1].trim();
      // A range must have at least one bound
      if (min == null && max == null) return null;
      Range range;
      if (catalog == null) {
        range = createFallbackRange(field, min, max, includeMin, includeMax);
      } else if (numeric != null) {
        range = createNumberRange(field, min, max, includeMin, includeMax, numeric);
      } else if (resolution != null) {
        range = createDateRange(field, min, max, includeMin, includeMax, resolution);
      } else {
        range = new Range(field, min, max, includeMin, includeMax);
      }
      if (range == null) return null;
      ranges.add(range);
    }
    return ranges;
  }

  /**
   * Without a catalog, the type is guessed from the bounds: dates, then numbers, then text.
   */
  private static Range createFallbackRange(String field, @Nullable String min, @Nullable String max,
      boolean includeMin, boolean includeMax) {
    Range range = createDateRange(field, min, max, includeMin, includeMax, DateTools.Resolution.SECOND);
    if (range == null)
      range = createNumberRange(field, min, max, includeMin, includeMax, FlintField.NumericType.LONG);
    return range != null ? range : new Range(field, min, max, includeMin, includeMax);
  }

  private static @Nullable DateRange createDateRange(String field, @Nullable String min, @Nullable String max,
      boolean includeMin, boolean includeMax, DateTools.Resolution resolution) {
    try {
      Date from = min != null ? ISO8601.parseAuto(min) : null;
      Date to = max != null ? ISO8601.parseAuto(max) : null;
      return new DateRange(field, from, to, includeMin, includeMax, false, resolution);
    } catch (ParseException ex) {
      return null;
    }
  }

  private static @Nullable NumberRange createNumberRange(String field, @Nullable String min, @Nullable String max,
      boolean includeMin, boolean includeMax, FlintField.NumericType numeric) {
    boolean decimal = numeric == FlintField.NumericType.FLOAT || numeric == FlintField.NumericType.DOUBLE;
    try {
      Number from = min == null ? null : decimal ? (Number) Double.valueOf(min) : (Number) Long.valueOf(min);
      Number to = max == null ? null : decimal ? (Number) Double.valueOf(max) : (Number) Long.valueOf(max);
      return new NumberRange(field, from, to, includeMin, includeMax, numeric);
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /**
   * Writes the ranges as a <code>ranges</code> element; nothing if there are none.
   */
  public static void toXML(List<Range> ranges, XMLWriter xml) throws IOException {
    if (ranges == null || ranges.isEmpty()) return;
    xml.openElement("ranges", true);
    for (Range range : ranges) {
      xml.openElement("range");
      xml.attribute("field", range._field);
      xml.attribute("type", range.type());
      if (range._min != null) xml.attribute("min", range._min);
      if (range._max != null) xml.attribute("max", range._max);
      xml.attribute("include-min", Boolean.toString(range._includeMin));
      xml.attribute("include-max", Boolean.toString(range._includeMax));
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * Prints the ranges as a <code>ranges</code> collection; nothing if there are none.
   */
  public static void print(List<Range> ranges, OutputPrinter out) {
    if (ranges == null || ranges.isEmpty()) return;
    out.startCollection("ranges");
    for (Range range : ranges) {
      out.startObject("range");
      out.field("field", range._field);
      out.field("type", range.type());
      if (range._min != null) out.field("min", range._min);
      if (range._max != null) out.field("max", range._max);
      out.field("include-min", range._includeMin);
      out.field("include-max", range._includeMax);
      out.endObject();
    }
    out.endCollection();
  }

  /**
   * A range of text values, compared in lexical order; the base of the other ranges, which hold
   * their bounds as indexed text.
   */
  public static class Range {

    protected final String _field;

    protected final @Nullable String _min;

    protected final @Nullable String _max;

    protected final boolean _includeMin;

    protected final boolean _includeMax;

    /**
     * @param field      the name of the field
     * @param min        the lower bound as indexed, <code>null</code> if open
     * @param max        the upper bound as indexed, <code>null</code> if open
     * @param includeMin whether the lower bound is included
     * @param includeMax whether the upper bound is included
     */
    public Range(String field, @Nullable String min, @Nullable String max, boolean includeMin, boolean includeMax) {
      this._field = field;
      this._min = min;
      this._max = max;
      this._includeMin = includeMin;
      this._includeMax = includeMax;
    }

    public String field() {
      return this._field;
    }

    /**
     * @return the range as a range of a flint facet
     */
    public FlexibleRangeFacet.Range toFacetRange() {
      return new FlexibleRangeFacet.Range(this._min, this._max, this._includeMin, this._includeMax);
    }

    /**
     * @return the range as a search parameter matching the documents in the range
     */
    public SearchParameter toParameter() {
      FlexibleRangeFacet.Range range = toFacetRange();
      FlexibleRangeFacet facet = toFacet(range);
      return () -> facet.toQuery(range);
    }

    /**
     * @return a facet of the type of this range with the range
     */
    protected FlexibleRangeFacet toFacet(FlexibleRangeFacet.Range range) {
      StringRangeFacet.Builder builder = new StringRangeFacet.Builder().name(this._field);
      builder.addRange(range);
      return builder.build();
    }

    protected String type() {
      return "string";
    }
  }

  /**
   * A range of dates, indexed at a resolution as text or as a number of milliseconds.
   */
  public static class DateRange extends Range {

    private final boolean _numeric;

    private final DateTools.Resolution _resolution;

    /**
     * @param field      the name of the field
     * @param from       the lower bound, <code>null</code> if open
     * @param to         the upper bound, <code>null</code> if open
     * @param includeMin whether the lower bound is included
     * @param includeMax whether the upper bound is included
     * @param numeric    whether the dates are indexed as numbers (milliseconds) instead of text
     * @param resolution the resolution the dates are indexed at
     */
    public DateRange(String field, @Nullable Date from, @Nullable Date to, boolean includeMin, boolean includeMax,
        boolean numeric, DateTools.Resolution resolution) {
      super(field, toText(from, numeric, resolution), toText(to, numeric, resolution), includeMin, includeMax);
      this._numeric = numeric;
      this._resolution = resolution;
    }

    private static @Nullable String toText(@Nullable Date date, boolean numeric, DateTools.Resolution resolution) {
      if (date == null) return null;
      return numeric ? Long.toString(DateTools.round(date.getTime(), resolution)) : DateTools.dateToString(date, resolution);
    }

    @Override
    protected FlexibleRangeFacet toFacet(FlexibleRangeFacet.Range range) {
      if (this._numeric) {
        NumericRangeFacet.Builder builder = new NumericRangeFacet.Builder().name(this._field).numeric(FlintField.NumericType.LONG);
        builder.addRange(range);
        return builder.build();
      }
      DateRangeFacet.Builder builder = new DateRangeFacet.Builder().name(this._field).resolution(this._resolution);
      builder.addRange(range);
      return builder.build();
    }

    @Override
    protected String type() {
      return "date";
    }
  }

  /**
   * A range of numbers.
   */
  public static class NumberRange extends Range {

    private final FlintField.NumericType _numeric;

    /**
     * A range on an integer field.
     */
    public NumberRange(String field, @Nullable Integer min, @Nullable Integer max, boolean includeMin, boolean includeMax) {
      this(field, min, max, includeMin, includeMax, FlintField.NumericType.INT);
    }

    /**
     * @param numeric the numeric type the field is indexed as
     */
    public NumberRange(String field, @Nullable Number min, @Nullable Number max, boolean includeMin, boolean includeMax,
        FlintField.NumericType numeric) {
      super(field, min == null ? null : min.toString(), max == null ? null : max.toString(), includeMin, includeMax);
      this._numeric = numeric;
    }

    @Override
    protected FlexibleRangeFacet toFacet(FlexibleRangeFacet.Range range) {
      NumericRangeFacet.Builder builder = new NumericRangeFacet.Builder().name(this._field).numeric(this._numeric);
      builder.addRange(range);
      return builder.build();
    }

    @Override
    protected String type() {
      return "number";
    }
  }

}
