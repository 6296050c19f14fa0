// Stand-in for the outside library org.obvavik.flint (class FlexibleIntervalFacet), written from its callers.
package org.obvavik.flint.lucene.facet;

import java.util.List;

import org.apache.lucene.document.DateTools;
import org.obvavik.flint.indexing.FlintField;

/**
 * A range facet whose ranges are consecutive intervals of the same length, from a start to an
 * end.
 */
public final class FlexibleIntervalFacet extends FlexibleRangeFacet {

  /** The largest number of intervals of a facet. */
  static final int MAX_INTERVALS = 1000;

  FlexibleIntervalFacet(String name, FlintField.NumericType numeric, DateTools.Resolution resolution, List<Range> ranges) {
    super(name, numeric, resolution, ranges);
  }

  /**
   * Adds the interval [lower, upper) or (lower, upper] to the ranges.
   *
   * @param last whether it is the last interval, which includes its upper bound if includeLastMax
   */
  static void add(List<Range> ranges, String lower, String upper, boolean includeMin, boolean includeLastMax, boolean last) {
    ranges.add(new Range(lower, upper, includeMin, includeMin ? last && includeLastMax : true));
  }

}
