// Stand-in for the outside library org.obvavik.flint (class Documents), written from its callers.
package org.obvavik.flint.lucene.util;

import java.io.IOException;
import java.util.Locale;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

/**
 * Utilities on the documents of an index.
 */
public final class Documents {

  private Documents() {
  }

  /**
   * @return the number of documents matching the query
   */
  public static int count(IndexSearcher searcher, Query query) throws IOException {
    return searcher.count(query);
  }

  /**
   * @param text   the text to extract from
   * @param word   the word to find (ignoring case)
   * @param length the length of the extract
   * @return the part of the text around the first occurrence of the word, null if not found
   */
  public static String extract(String text, String word, int length) {
    if (text == null || word == null || word.isEmpty()) return null;
    int at = text.toLowerCase(Locale.ROOT).indexOf(word.toLowerCase(Locale.ROOT));
    if (at < 0) return null;
    int start = Math.max(0, at - Math.max(0, (length - word.length()) / 2));
    int end = Math.min(text.length(), start + Math.max(length, word.length()));
    start = Math.max(0, Math.min(start, end - length));
    return (start > 0 ? "..." : "") + text.substring(start, end) + (end < text.length() ? "..." : "");
  }

}
