// Stand-in for the outside library org.obvavik.flint (interface SearchParameter), written from its callers.
package org.obvavik.flint.lucene.query;

import org.apache.lucene.search.Query;

/**
 * A part of a search query, such as a range.
 */
public interface SearchParameter {

  Query toQuery();

}
