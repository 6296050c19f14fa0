// Stand-in for the outside library org.obvavik.flint (class NumericIntervalFacet), written from its callers.
package org.obvavik.flint.lucene.facet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.flint.indexing.FlintField;

/**
 * Builds interval facets on numeric fields.
 */
public final class NumericIntervalFacet {

  private NumericIntervalFacet() {
  }

  public static final class Builder {

    private String name;
    private Number start;
    private Number end;
    private Number length;
    private boolean includeMin = true;
    private boolean includeLastMax = false;
    private FlintField.NumericType numeric = FlintField.NumericType.LONG;

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder start(Number start) {
      this.start = start;
      return this;
    }

    public Builder end(Number end) {
      this.end = end;
      return this;
    }

    public Builder intervalLength(Number length) {
      this.length = length;
      return this;
    }

    public Builder includeMin(boolean includeMin) {
      this.includeMin = includeMin;
      return this;
    }

    public Builder includeLastMax(boolean includeLastMax) {
      this.includeLastMax = includeLastMax;
      return this;
    }

    public Builder numeric(FlintField.NumericType numeric) {
      this.numeric = numeric;
      return this;
    }

    /**
     * @throws IllegalArgumentException if the start, end or a positive length is missing
     */
    public FlexibleIntervalFacet build() {
      if (this.start == null || this.end == null || this.length == null) throw new IllegalArgumentException("Interval needs a start, an end and a length");
      BigDecimal step = new BigDecimal(this.length.toString());
      if (step.signum() <= 0) throw new IllegalArgumentException("Interval length must be positive");
      BigDecimal to = new BigDecimal(this.end.toString());
      List<FlexibleRangeFacet.Range> ranges = new ArrayList<>();
      BigDecimal from = new BigDecimal(this.start.toString());
      while (from.compareTo(to) < 0 && ranges.size() < FlexibleIntervalFacet.MAX_INTERVALS) {
        BigDecimal upper = from.add(step).min(to);
        FlexibleIntervalFacet.add(ranges, from.toPlainString(), upper.toPlainString(), this.includeMin, this.includeLastMax, upper.compareTo(to) >= 0);
        from = upper;
      }
      return new FlexibleIntervalFacet(this.name, this.numeric, null, ranges);
    }

  }

}
