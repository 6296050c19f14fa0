package com.obvavik.base.diff;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The last version of tracked content as a sequence of tags and words, each with the origin of
 * the version that brought it.
 *
 * @param <T> the type of origin
 */
public final class TrackedSequence<T> {

  /** A start tag, end tag, word or white space and its origin (<code>null</code> if untracked). */
  static final class Token<T> {
    final String xml;
    final boolean text;
    final @Nullable T origin;
    Token(String xml, boolean text, @Nullable T origin) {
      this.xml = xml;
      this.text = text;
      this.origin = origin;
    }
  }

  final List<Token<T>> tokens = new ArrayList<>();

}
