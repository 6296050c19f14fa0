// Stand-in for the outside library org.obvavik.flint (class Terms), written from its callers.
package org.obvavik.flint.lucene.search;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.StringHelper;

/**
 * Lists the terms of an index.
 */
public final class Terms {

  private Terms() {
  }

  /**
   * @return the names of the indexed fields
   */
  public static Collection<String> fields(IndexReader reader) {
    return new TreeSet<>(FieldInfos.getIndexedFields(reader));
  }

  /**
   * @return the terms of the field starting with the text of the term, in order
   */
  public static Collection<String> prefix(IndexReader reader, Term prefix) throws IOException {
    Set<String> values = new TreeSet<>();
    org.apache.lucene.index.Terms terms = MultiTerms.getTerms(reader, prefix.field());
    if (terms == null) return values;
    TermsEnum te = terms.iterator();
    BytesRef start = prefix.bytes();
    if (te.seekCeil(start) == TermsEnum.SeekStatus.END) return values;
    for (BytesRef t = te.term(); t != null && StringHelper.startsWith(t, start); t = te.next()) {
      values.add(t.utf8ToString());
    }
    return values;
  }

  /**
   * Adds to the list the terms of the field within an edit distance of the term.
   *
   * @param distance the maximum number of edits (1 or 2)
   */
  public static void fuzzy(IndexReader reader, List<String> values, Term term, int distance) throws IOException {
    org.apache.lucene.index.Terms terms = MultiTerms.getTerms(reader, term.field());
    if (terms == null) return;
    TermsEnum te = new FuzzyQuery(term, Math.max(0, Math.min(2, distance))).getTermsEnum(terms);
    for (BytesRef t = te.next(); t != null; t = te.next()) {
      String value = t.utf8ToString();
      if (!values.contains(value)) values.add(value);
    }
  }

}
