// Stand-in for the outside library org.obvavik.flint (class StringRangeFacet), written from its callers.
package org.obvavik.flint.lucene.facet;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds range facets on string fields.
 */
public final class StringRangeFacet {

  private StringRangeFacet() {
  }

  public static final class Builder {

    private String name;

    private final List<FlexibleRangeFacet.Range> ranges = new ArrayList<>();

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public void addRange(FlexibleRangeFacet.Range range) {
      this.ranges.add(range);
    }

    public FlexibleRangeFacet build() {
      return new FlexibleRangeFacet(this.name, null, null, this.ranges);
    }

  }

}
