// Stand-in for the outside library org.obvavik.flint (class StringIntervalFacet), written from its callers.
package org.obvavik.flint.lucene.facet;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds interval facets on text fields: the intervals step the last character of the start,
 * such as "a" to "d", "d" to "g".. for a length of 3.
 */
public final class StringIntervalFacet {

  private StringIntervalFacet() {
  }

  public static final class Builder {

    private String name;
    private String start;
    private String end;
    private int length = 1;
    private boolean includeMin = true;
    private boolean includeLastMax = false;

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder start(String start) {
      this.start = start;
      return this;
    }

    public Builder end(String end) {
      this.end = end;
      return this;
    }

    public Builder intervalLength(int length) {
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

    /**
     * @throws IllegalArgumentException if the start, end or a positive length is missing
     */
    public FlexibleIntervalFacet build() {
      if (this.start == null || this.start.isEmpty() || this.end == null) throw new IllegalArgumentException("Interval needs a start and an end");
      if (this.length <= 0) throw new IllegalArgumentException("Interval length must be positive");
      List<FlexibleRangeFacet.Range> ranges = new ArrayList<>();
      String from = this.start;
      String prefix = from.substring(0, from.length() - 1);
      char c = from.charAt(from.length() - 1);
      while (from.compareTo(this.end) < 0 && ranges.size() < FlexibleIntervalFacet.MAX_INTERVALS && c + this.length <= Character.MAX_VALUE) {
        c += this.length;
        String upper = prefix + c;
        if (upper.compareTo(this.end) > 0) upper = this.end;
        FlexibleIntervalFacet.add(ranges, from, upper, this.includeMin, this.includeLastMax, upper.compareTo(this.end) >= 0);
        from = upper;
      }
      return new FlexibleIntervalFacet(this.name, null, null, ranges);
    }

  }

}
