// Stand-in for the outside library org.obvavik.flint (class Highlighter), written from its callers.
package org.obvavik.flint.lucene.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;

/**
 * Extracts the part of a field value with the terms of a query, the terms marked with an
 * element (XML).
 */
public final class Highlighter {

  private final Set<Term> terms = new HashSet<>();

  private final Analyzer analyzer;

  private String tag = "b";

  public Highlighter(Query query, Analyzer analyzer) {
    this.analyzer = analyzer;
    if (query != null) query.visit(QueryVisitor.termCollector(this.terms));
  }

  /**
   * @param tag the name of the element around the terms found
   */
  public void setMarkerTag(String tag) {
    this.tag = tag;
  }

  /**
   * @param field  the name of the field
   * @param text   its value
   * @param length the length of the extract
   * @return the XML extract with the terms marked, null if no term of the query is in the text
   */
  public String highlight(String field, String text, int length) {
    if (text == null) return null;
    List<int[]> found = new ArrayList<>();
    try (TokenStream stream = this.analyzer.tokenStream(field, text)) {
      CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
      OffsetAttribute offset = stream.addAttribute(OffsetAttribute.class);
      stream.reset();
      while (stream.incrementToken()) {
        if (this.terms.contains(new Term(field, term.toString()))) found.add(new int[] { offset.startOffset(), offset.endOffset() });
      }
      stream.end();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    if (found.isEmpty()) return null;
    int start = Math.max(0, Math.min(found.get(0)[0] - length / 4, text.length() - length));
    int end = Math.min(text.length(), start + length);
    StringBuilder xml = new StringBuilder();
    if (start > 0) xml.append("...");
    int at = start;
    for (int[] f : found) {
      if (f[0] < at || f[1] > end) continue;
      escape(text.substring(at, f[0]), xml);
      xml.append('<').append(this.tag).append('>');
      escape(text.substring(f[0], f[1]), xml);
      xml.append("</").append(this.tag).append('>');
      at = f[1];
    }
    escape(text.substring(at, end), xml);
    if (end < text.length()) xml.append("...");
    return xml.toString();
  }

  private static void escape(String text, StringBuilder xml) {
    for (char c : text.toCharArray()) {
      if (c == '<') xml.append("&lt;");
      else if (c == '>') xml.append("&gt;");
      else if (c == '&') xml.append("&amp;");
      else xml.append(c);
    }
  }

}
