// Stand-in for the outside library org.obvavik.flint (class NumericRangeFacet), written from its callers.
package org.obvavik.flint.lucene.facet;

import java.util.ArrayList;
import java.util.List;

import org.obvavik.flint.indexing.FlintField;

/**
 * Builds range facets on numeric fields.
 */
public final class NumericRangeFacet {

  private NumericRangeFacet() {
  }

  public static final class Builder {

    private String name;

    private final List<FlexibleRangeFacet.Range> ranges = new ArrayList<>();

    private FlintField.NumericType numeric = FlintField.NumericType.LONG;

    public Builder numeric(FlintField.NumericType numeric) {
      this.numeric = numeric;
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
      return new FlexibleRangeFacet(this.name, this.numeric, null, this.ranges);
    }

  }

}
