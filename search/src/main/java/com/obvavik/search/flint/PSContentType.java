package com.obvavik.search.flint;

import org.obvavik.flint.content.ContentType;

/**
 * The content types of the indexed entities.
 *
 */
public enum PSContentType implements ContentType {
  /**
   * Each constant is stored with an indexing job, and PSContentFetcher branches on it to rebuild
   * content.
   */
  COMMENT,
  TASK,
  DOCUMENT,
  URL,
  FOLDER;

}
