package com.obvavik.base.document;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * Resolves the transclusions of the content of a media type.
 */
public interface TransclusionResolver {

  /**
   * @return the media types this resolver handles
   */
  List<String> getSupportedMediaTypes();

  /**
   * @param content the content
   * @return whether the content has transclusions to resolve
   */
  boolean hasTransclusions(String content);

  /**
   * Writes the content with its transclusions resolved.
   */
  void resolveTransclusions(Reader content, Writer out, Database db, UserDetails userDetails) throws IOException;

}
