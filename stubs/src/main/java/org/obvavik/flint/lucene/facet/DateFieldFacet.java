// Stand-in for the outside library org.obvavik.flint (class DateFieldFacet), written from its callers.
package org.obvavik.flint.lucene.facet;

import org.apache.lucene.document.DateTools;

/**
 * Facets on date fields, values grouped at a resolution.
 */
public final class DateFieldFacet {

  private DateFieldFacet() {
  }

  public static FlexibleFieldFacet newFacet(String name, DateTools.Resolution resolution) {
    return new FlexibleFieldFacet(name, resolution);
  }

}
