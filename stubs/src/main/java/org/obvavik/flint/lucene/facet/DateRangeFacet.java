// Stand-in for the outside library org.obvavik.flint (class DateRangeFacet), written from its callers.
package org.obvavik.flint.lucene.facet;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.DateTools;

/**
 * Builds range facets on date fields.
 */
public final class DateRangeFacet {

  private DateRangeFacet() {
  }

  public static final class Builder {

    private String name;

    private final List<FlexibleRangeFacet.Range> ranges = new ArrayList<>();

    private DateTools.Resolution resolution = DateTools.Resolution.DAY;

    public Builder resolution(DateTools.Resolution resolution) {
      this.resolution = resolution;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public void addRange(FlexibleRangeFacet.Range range) {
      this.ranges.add(range);
    }

    public FlexibleRangeFacet build() {
      return new FlexibleRangeFacet(this.name, null, this.resolution, this.ranges);
    }

  }

}
