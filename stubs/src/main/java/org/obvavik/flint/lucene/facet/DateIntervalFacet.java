// Stand-in for the outside library org.obvavik.flint (class DateIntervalFacet), written from its callers.
package org.obvavik.flint.lucene.facet;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.Period;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.lucene.document.DateTools;

/**
 * Builds interval facets on date fields; an interval is a period (days, months..) or a duration.
 */
public final class DateIntervalFacet {

  private DateIntervalFacet() {
  }

  public static final class Builder {

    private String name;
    private OffsetDateTime start;
    private OffsetDateTime end;
    private Period period;
    private Duration duration;
    private boolean includeMin = true;
    private boolean includeLastMax = false;
    private DateTools.Resolution resolution = DateTools.Resolution.DAY;

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder start(OffsetDateTime start) {
      this.start = start;
      return this;
    }

    public Builder end(OffsetDateTime end) {
      this.end = end;
      return this;
    }

    public Builder intervalDate(Period period) {
      this.period = period;
      return this;
    }

    public Builder intervalTime(Duration duration) {
      this.duration = duration;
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

    public Builder resolution(DateTools.Resolution resolution) {
      this.resolution = resolution;
      return this;
    }

    /**
     * @throws IllegalArgumentException if the start, end or a positive interval is missing
     */
    public FlexibleIntervalFacet build() {
      if (this.start == null || this.end == null) throw new IllegalArgumentException("Interval needs a start and an end");
      boolean positive = this.period != null ? !this.period.isNegative() && !this.period.isZero()
          : this.duration != null && !this.duration.isNegative() && !this.duration.isZero();
      if (!positive) throw new IllegalArgumentException("Interval length must be positive");
      List<FlexibleRangeFacet.Range> ranges = new ArrayList<>();
      OffsetDateTime from = this.start;
      while (from.isBefore(this.end) && ranges.size() < FlexibleIntervalFacet.MAX_INTERVALS) {
        OffsetDateTime upper = this.period != null ? from.plus(this.period) : from.plus(this.duration);
        if (upper.isAfter(this.end)) upper = this.end;
        FlexibleIntervalFacet.add(ranges, toIndexed(from), toIndexed(upper), this.includeMin, this.includeLastMax, !upper.isBefore(this.end));
        from = upper;
      }
      return new FlexibleIntervalFacet(this.name, null, this.resolution, ranges);
    }

    private String toIndexed(OffsetDateTime date) {
      return DateTools.dateToString(Date.from(date.toInstant()), this.resolution);
    }

  }

}
