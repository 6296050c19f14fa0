// Stand-in for the outside library org.obvavik.flint (interface Facet), written from its callers.
package org.obvavik.flint.lucene.search;

import org.apache.lucene.search.Query;

/**
 * A facet: the values of a field among the documents a query matches.
 */
public interface Facet {

  /**
   * @return the name of the field
   */
  String name();

  /**
   * @return a query matching the documents with that facet value
   */
  Query forValue(String value);

}
