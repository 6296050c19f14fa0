// Stand-in for the outside library org.obvavik.flint (interface Content), written from its callers.
package org.obvavik.flint.content;

import java.io.File;
import java.io.InputStream;

import org.obvavik.flint.IndexException;

/**
 * A content item to index.
 */
public interface Content {

  String getContentID();

  ContentType getContentType();

  /**
   * @return the source as a stream, or null to read {@link #getFile()}
   */
  InputStream getSource() throws IndexException;

  String getMediaType() throws IndexException;

  File getFile() throws IndexException;

  /**
   * @return true when the content is gone and its documents must be removed
   */
  boolean isDeleted() throws IndexException;

  /**
   * @return the rule selecting the documents this content replaces
   */
  DeleteRule getDeleteRule();

}
