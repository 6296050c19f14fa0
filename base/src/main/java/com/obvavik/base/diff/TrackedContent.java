package com.obvavik.base.diff;

/**
 * A version of some XML content and where it comes from (e.g. the edit that made it).
 *
 * @param <T> the type of origin
 */
public final class TrackedContent<T> {

  final String content;

  final T origin;

  /**
   * @param content the XML content
   * @param origin  where it comes from
   */
  public TrackedContent(String content, T origin) {
    this.content = content;
    this.origin = origin;
  }

}
