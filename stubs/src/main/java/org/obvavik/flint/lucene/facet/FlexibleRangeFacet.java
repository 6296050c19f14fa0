// Stand-in for the outside library org.obvavik.flint (class FlexibleRangeFacet), written from its callers.
package org.obvavik.flint.lucene.facet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.obvavik.flint.indexing.FlintField;

/**
 * A facet counting documents in ranges of values of a field.
 */
public class FlexibleRangeFacet {

  /**
   * A range of values, written as indexed (numbers in decimal, dates as DateTools strings); a null
   * bound is open.
   */
  public static final class Range {

    private final String min;
    private final String max;
    private final boolean includeMin;
    private final boolean includeMax;

    public Range(String min, String max, boolean includeMin, boolean includeMax) {
      this.min = min;
      this.max = max;
      this.includeMin = includeMin;
      this.includeMax = includeMax;
    }

    @Override
    public String toString() {
      return (this.includeMin ? '[' : '{') + (this.min == null ? "*" : this.min) + " TO " + (this.max == null ? "*" : this.max) + (this.includeMax ? ']' : '}');
    }

  }

  private final String name;

  private final FlintField.NumericType numeric;

  /** The resolution of a date field (the bounds are dates at that resolution). */
  private final DateTools.Resolution resolution;

  private final List<Range> ranges;

  FlexibleRangeFacet(String name, FlintField.NumericType numeric, DateTools.Resolution resolution, List<Range> ranges) {
    this.name = name;
    this.numeric = numeric;
    this.resolution = resolution;
    this.ranges = Collections.unmodifiableList(new ArrayList<>(ranges));
  }

  /**
   * @return a query matching the documents in the range
   */
  public Query toQuery(Range r) {
    if (this.numeric == null) {
      return TermRangeQuery.newStringRange(this.name, r.min, r.max, r.includeMin, r.includeMax);
    }
    switch (this.numeric) {
      case INT: {
        int lo = r.min == null ? Integer.MIN_VALUE : Integer.parseInt(r.min);
        int hi = r.max == null ? Integer.MAX_VALUE : Integer.parseInt(r.max);
        return IntPoint.newRangeQuery(this.name, r.includeMin || r.min == null ? lo : Math.addExact(lo, 1), r.includeMax || r.max == null ? hi : Math.addExact(hi, -1));
      }
      case LONG: {
        long lo = r.min == null ? Long.MIN_VALUE : Long.parseLong(r.min);
        long hi = r.max == null ? Long.MAX_VALUE : Long.parseLong(r.max);
        return LongPoint.newRangeQuery(this.name, r.includeMin || r.min == null ? lo : Math.addExact(lo, 1), r.includeMax || r.max == null ? hi : Math.addExact(hi, -1));
      }
      case FLOAT: {
        float lo = r.min == null ? Float.NEGATIVE_INFINITY : Float.parseFloat(r.min);
        float hi = r.max == null ? Float.POSITIVE_INFINITY : Float.parseFloat(r.max);
        return FloatPoint.newRangeQuery(this.name, r.includeMin ? lo : FloatPoint.nextUp(lo), r.includeMax ? hi : FloatPoint.nextDown(hi));
      }
      default: {
        double lo = r.min == null ? Double.NEGATIVE_INFINITY : Double.parseDouble(r.min);
        double hi = r.max == null ? Double.POSITIVE_INFINITY : Double.parseDouble(r.max);
        return DoublePoint.newRangeQuery(this.name, r.includeMin ? lo : DoublePoint.nextUp(lo), r.includeMax ? hi : DoublePoint.nextDown(hi));
      }
    }
  }

}
