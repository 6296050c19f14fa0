// Stand-in for the outside library org.obvavik.flint (class StringFieldFacet), written from its callers.
package org.obvavik.flint.lucene.facet;

/**
 * Facets on text fields.
 */
public final class StringFieldFacet {

  private StringFieldFacet() {
  }

  public static FlexibleFieldFacet newFacet(String name) {
    return new FlexibleFieldFacet(name, null);
  }

}
