// Stand-in for the outside library org.obvavik.flint (interface ContentTranslator), written from its callers.
package org.obvavik.flint.content;

import java.io.Reader;

import org.obvavik.flint.IndexException;

/**
 * Turns a content item into XML that the index templates transform into documents.
 */
public interface ContentTranslator {

  /**
   * @return the XML of the content, or null when there is nothing to index
   */
  Reader translate(Content content) throws IndexException;

}
