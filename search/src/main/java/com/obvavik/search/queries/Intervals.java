/*
 * Parses interval definitions of the form field:[start;end|step], where braces mark exclusive
 * ends, into date, numeric or string intervals that each build a flexible interval facet.
 * createInterval checks the overall shape with INTERVAL_PATTERN and splits the body into bounds
 * and step. With a Catalog, the field's numeric type or date resolution picks the kind of
 * interval. Without one, a date, then a number, then a string interval is tried in that order. The
 * shown checks report bad input by returning null, which is what isInterval tests for.
 */
package com.obvavik.search.queries;

import com.obvavik.common.util.Strings;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.DateTools;
import org.eclipse.jdt.annotation.NonNull;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.LuceneUtils;
import org.obvavik.flint.lucene.facet.DateIntervalFacet;
import org.obvavik.flint.lucene.facet.FlexibleIntervalFacet;
import org.obvavik.flint.lucene.facet.NumericIntervalFacet;
import org.obvavik.flint.lucene.facet.StringIntervalFacet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Intervals {

  /**
   * Logging this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Intervals.class);

  /**
   * Group 1 is the field; it is greedy, so it runs to the last ':' that still lets the rest match.
   * Groups 2 and 4 are the brackets, and group 3 is the body, limited to 1 to 500 characters.
   */
  private static final Pattern INTERVAL_PATTERN = Pattern.compile("(.+):(\\[|\\{)(.{1,500})(\\]|\\})");

  /**
   * Unsigned digits only, so signed or exponent notation never counts as a number here.
   */
  private static final String NUMBER_PATTERN = "\\d+";

  /**
   * Needs digits on both sides of the dot: "1.5" matches, ".5" and "1." do not.
   */
  private static final String FLOAT_PATTERN = "\\d+\\.\\d+";

  public static boolean isInterval(String string) {
    return isInterval(string, null);
  }

  public static boolean isInterval(String string, Catalog catalog) {
    // Performs the full parse and discards the result.
    return createInterval(string, catalog) != null;
  }

  /**
   * Create an interval from a string.
   *
   * {@code <name of the field>:<[{><start>;<end><|><interval>[}]>}
   *
   * e.g. createdAt:[2014-01-01;2018-04-01|P1Y3M]
   *
   * @param string  the string to parse
   * @param catalog the catalog used to find the field type (may be <code>null</code>)
   *
   * @return the interval or <code>null</code> if the string is not a valid interval
   */
  public static Interval createInterval(String string, Catalog catalog) {
    if (string == null)
      return null;

    Matcher matcher = INTERVAL_PATTERN.matcher(string);
    if (!matcher.matches())
      return null;

    String field = matcher.group(1);

    // '[' makes the start inclusive and ']' the end inclusive; each end is read on its own, so
    // mixed forms like "[...}" are accepted.
    boolean includeMin = "[".equals(matcher.group(2));
    boolean includeMax = "]".equals(matcher.group(4));

    String[] parts = Strings.split(matcher.group(3), '|', '\\', false);
    // Must have 2 parts
    if (parts == null || parts.length != 2)
      return null;

    // Second part must not be empty
    String interval = parts[1];
    // An empty step, the literal "0", or a step starting with '-' is rejected before any
    // type-specific parsing.
    if (interval.isEmpty() || "0".equals(interval) || interval.charAt(0) == '-')
      return null;

    String[] bounds = Strings.split(parts[0], ';', '\\');
    // One bound means the interval has no end; two give a start and an end.
    if (bounds == null || bounds.length < 1 || bounds.length > 2)
      return null;

    String start = bounds[0];
    String end = bounds.length == 2 ? bounds[1] : null;

    // Reject it if both start and end are missing
    if (start.isEmpty() && end == null)
      return null;

    // Reject if start is equal to end
    if (start.equals(end))
      return null;

    // Do we have a catalog?
    if (catalog != null) {
      return createCatalogInterval(catalog, field, start, end, interval, includeMin, includeMax);
    } else {
      return createFallbackInterval(field, start, end, interval, includeMin, includeMax);
    }
  }

  /**
   * A numeric catalog type forces a number interval and a known date resolution forces a date
   * interval. If that forced parse fails, null is returned without trying the other kinds. Only
   * when neither type is known are all three tried.
   */
  private static Interval createCatalogInterval(Catalog catalog, String field, String start, String end, String interval,
      boolean includeMin, boolean includeMax) {
    // Numeric?
    FlintField.NumericType num = catalog.getNumericType(field);
    if (num != null) {
      return createNumberInterval(field, start, end, interval, includeMin, includeMax, num);
    }
    // Date
    DateTools.Resolution res = LuceneUtils.toResolution(catalog.getResolution(field));
    if (res != null) {
      return createDateInterval(field, start, end, interval, includeMin, includeMax, res);
    }
    return createFallbackInterval(field, start, end, interval, includeMin, includeMax);
  }

  /**
   * Dates are tried first, then numbers, and only then strings. For example, [0;100|10] fails as a
   * date and becomes a number interval.
   */
  private static Interval createFallbackInterval(String field, String start, String end, String interval,
      boolean includeMin, boolean includeMax) {
    // Try as date
    Interval dateInterval = createDateInterval(field, start, end, interval, includeMin, includeMax, null);
    if (dateInterval != null)
      return dateInterval;
    // Try as number
    Interval numberInterval = createNumberInterval(field, start, end, interval, includeMin, includeMax, null);
    if (numberInterval != null)
      return numberInterval;
    // Nothing else
    if (end != null) {
      // String bounds compare lexicographically, so "f:[b;a|1]" is rejected here.
      if (start.compareTo(end) >= 0)
        return null;
    }
    try {
      // The step of a string interval must be an integer length; anything else is logged and
      // rejected.
      int length = Integer.parseInt(interval);
      return new StringInterval(field, start, end, length, includeMin, includeMax);
    } catch (NumberFormatException ex) {
      LOGGER.error("Invalid interval length {}", interval);
      return null;
    }
  }

  /**
   * Bounds must be ISO offset date-times such as 2014-01-01T00:00Z, and any parse failure yields
   * null so the caller can try another kind.
   */
  private static DateInterval createDateInterval(String field, String start, String end, String interval,
      boolean includeMin, boolean includeMax, DateTools.Resolution resolution) {
    // Parse both dates
    OffsetDateTime startDate, endDate = null;
    try {
      startDate = OffsetDateTime.parse(start);
      if (end != null) {
        endDate = OffsetDateTime.parse(end);
      }
    } catch (DateTimeParseException ex) {
      return null;
    }

    // Parse interval
    Period period = null;
    Duration duration;
    try {
      // The step is prefixed with P, so it is written without one. "1D" and "T2H" parse as a
      // Duration ("1D" as 24 hours). "1M" or "1Y3M" fail as a Duration and fall back to a Period.
      // As a result only one of period and duration is set.
      duration = Duration.parse("P" + interval.toUpperCase());
    } catch (DateTimeParseException ex) {
      duration = null;
    }
    if (duration == null) {
      try {
        period = Period.parse("P" + interval.toUpperCase());
      } catch (DateTimeParseException ex) {
        return null;
      }
    }

    // Second resolution is used when no catalog resolution was given.
    return new DateInterval(field, startDate, endDate, period, duration, includeMin, includeMax,
        resolution == null ? DateTools.Resolution.SECOND : resolution);
  }

  private static NumberInterval createNumberInterval(String field, String start, String end, String interval,
      boolean includeMin, boolean includeMax, FlintField.NumericType num) {
    // Both bounds are required, so an open-ended interval never becomes a number interval.
    if (start == null || start.isEmpty() || end == null || end.isEmpty() || interval == null || interval.isEmpty())
      return null;
    Float from = null;
    Float to = null;
    Float length = null;

    // A decimal point in any of start, end or step switches to float handling.
    if (start.matches(FLOAT_PATTERN)) {
      from = Float.parseFloat(start);
    }
    if (end.matches(FLOAT_PATTERN)) {
      to = Float.parseFloat(end);
    }
    if (interval.matches(FLOAT_PATTERN)) {
      length = Float.parseFloat(interval);
    }

    if (from != null || to != null || length != null) {
      // Floats require a float or double numeric type
      if (num == FlintField.NumericType.FLOAT || num == FlintField.NumericType.DOUBLE) {
        // Remaining plain integers are promoted, so [1;2.5|0.5] gives from 1.0, to 2.5 and step
        // 0.5.
        if (from == null && start.matches(NUMBER_PATTERN)) {
          from = Float.parseFloat(start);
        }
        if (to == null && end.matches(NUMBER_PATTERN)) {
          to = Float.parseFloat(end);
        }
        if (length == null && interval.matches(NUMBER_PATTERN)) {
          length = Float.parseFloat(interval);
        }
        // The start must be strictly below the end, and all three values must have parsed.
        return (from == null || to == null || length == null || from >= to) ? null
            : new NumberInterval(field, from, to, length, includeMin, includeMax, num);
      } else {
        LOGGER.warn("Wrong numeric type float for interval");
        return null;
      }
    }

    // Integers
    Long fromLong = null;
    Long toLong = null;
    Long lengthLong = null;
    // Only unsigned digits match, so negative bounds never produce a number interval. Digits
    // beyond the long range do not produce a number interval either.
    try {
      if (start.matches(NUMBER_PATTERN)) {
        fromLong = Long.parseLong(start);
      }
      if (end.matches(NUMBER_PATTERN)) {
        toLong = Long.parseLong(end);
      }
      if (interval.matches(NUMBER_PATTERN)) {
        lengthLong = Long.parseLong(interval);
      }
    } catch (NumberFormatException ex) {
      return null;
    }
    // For example, [0;100|10] without a catalog gives a LONG interval from 0 to 100 in steps of
    // 10, while [100;0|10] gives null.
    return (fromLong == null || toLong == null || lengthLong == null || fromLong >= toLong) ? null
        : new NumberInterval(field, fromLong, toLong, lengthLong, includeMin, includeMax,
            num == null ? FlintField.NumericType.LONG : num);
  }

  /**
   * Common base of the three parsed kinds; each subclass turns its bounds and step into a facet
   * through the matching facet builder.
   */
  public static abstract class Interval {

    /** The name of the facet */
    protected final String _field;

    public Interval(String field) {
      this._field = field;
    }

    /**
     * @return The interval as a facet.
     */
    public abstract FlexibleIntervalFacet toFacet();

  }

  public static class StringInterval extends Interval {

    /**
     * _end is null when only a start was given; _length is the integer step.
     */
    private final String _start;
    private final String _end;
    private final int    _length;
    private final boolean _withMin;
    private final boolean _withMax;

    public StringInterval(String field, String start, String end, int length, boolean includeMin, boolean includeMax) {
      super(field);
      this._start = start;
      this._end = end;
      this._length = length;
      this._withMin = includeMin;
      this._withMax = includeMax;
    }

    @Override
    public FlexibleIntervalFacet toFacet() {
      return new StringIntervalFacet.Builder()
              .name(_field)
              .start(_start)
              .end(_end)
              .intervalLength(_length)
              .includeLastMax(_withMax)
              .includeMin(_withMin)
              .build();
    }

    @Override
    public @NonNull String toString() {
      // Writes the same field:[start;end|length] form that createInterval reads, dropping the
      // ';end' part when there is no end.
      return _field+":"+(_withMin ?'[' : '{')+_start+(_end != null ? ";"+_end : "")+"|"+_length+(_withMax ? ']' : '}');
    }

  }

  public static class DateInterval extends Interval {

    private final OffsetDateTime _start;
    private final OffsetDateTime _end;
    /**
     * Exactly one of _period and _duration is set by createDateInterval, depending on which parser
     * accepted the step.
     */
    private final Period _period;
    private final Duration _duration;
    private final boolean _withMin;
    private final boolean _withMax;
    private final DateTools.Resolution _resolution;

    public DateInterval(String field, OffsetDateTime start, OffsetDateTime end, Period period, Duration duration,
        boolean includeMin, boolean includeMax, DateTools.Resolution resolution) {
      super(field);
      this._start = start;
      this._end = end;
      this._period = period;
      this._duration = duration;
      this._withMin = includeMin;
      this._withMax = includeMax;
      this._resolution = resolution;
    }

    @Override
    public FlexibleIntervalFacet toFacet() {
      return new DateIntervalFacet.Builder()
              .name(_field)
              .includeLastMax(_withMax)
              .includeMin(_withMin)
              .resolution(_resolution)
              .start(_start)
              .end(_end)
              .intervalDate(_period)
              .intervalTime(_duration)
              .build();
    }

    @Override
    public @NonNull String toString() {
      // Writes both step forms separated by '-', leaving the unset one blank, e.g.
      // f:[2014-01-01T00:00Z|P1M-].
      return _field+":"+(_withMin ? "[" : "{")+_start+(_end != null ? ";"+_end : "")+"|"+(_period == null ? "" : _period)+"-"+(_duration == null ? "" : _duration)+(_withMax ? ']' : '}');
    }
  }

  public static class NumberInterval extends Interval {

    /**
     * These hold Float values in float mode and Long values in integer mode, as chosen by
     * createNumberInterval.
     */
    private final Number _start;
    private final Number _end;
    private final Number _length;
    private final boolean _withMin;
    private final boolean _withMax;
    /**
     * Numeric type from the catalog, or LONG for integer intervals parsed without one.
     */
    private final FlintField.NumericType _num;

    public NumberInterval(String field, Number start, Number end, Number length, boolean includeMin, boolean includeMax,
        FlintField.NumericType num) {
      super(field);
      this._start = start;
      this._end = end;
      this._length = length;
      this._withMin = includeMin;
      this._withMax = includeMax;
      this._num = num;
    }

    @Override
    public FlexibleIntervalFacet toFacet() {
      return new NumericIntervalFacet.Builder()
              .name(_field)
              .includeLastMax(_withMax)
              .includeMin(_withMin)
              .start(_start)
              .end(_end)
              .intervalLength(_length)
              .numeric(_num)
              .build();
    }

    @Override
    public @NonNull String toString() {
      // An integer interval prints as f:[0;100|10]; a float one prints its Float values, e.g.
      // f:[1.0;2.5|0.5].
      return _field+":"+(_withMin ? "[" : "{")+_start+(_end != null ? ";"+_end : "")+"|"+_length+(_withMax ? ']' : '}');
    }
  }
}
