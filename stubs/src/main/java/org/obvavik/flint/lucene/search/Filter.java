// Stand-in for the outside library org.obvavik.flint (interface Filter), written from its callers.
package org.obvavik.flint.lucene.search;

import java.io.IOException;

import org.apache.lucene.search.Query;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Restricts the documents a query matches.
 */
public interface Filter {

  /**
   * @return the query restricted by this filter
   */
  Query filterQuery(Query query);

  void toXML(XMLWriter xml) throws IOException;

}
