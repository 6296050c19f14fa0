// Stand-in for the outside library org.obvavik.flint (interface SearchQuery), written from its callers.
package org.obvavik.flint.lucene.query;

import java.io.IOException;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A query to run on indexes.
 */
public interface SearchQuery {

  /**
   * @return true if there is nothing to search for
   */
  boolean isEmpty();

  Query toQuery();

  /**
   * @return the sort order, null or {@link Sort#RELEVANCE} for relevance
   */
  Sort getSort();

  void toXML(XMLWriter xml) throws IOException;

}
