package com.obvavik.search.queries;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.search.Fields;
import org.obvavik.flint.lucene.search.Terms;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A query suggesting documents as the user types: the terms of the question are looked for in
 * each field, and the last term (or every term) as the prefix of a word.
 *
 * <p>The query is only available once {@link #compute(IndexReader)} has expanded the prefixes with
 * the terms of the index. A prefix matching more than {@link #MAX_PREFIX_TERMS} terms is limited
 * to the most frequent ones and the query is then incomplete.
 */
public final class AutoSuggestQuery implements SearchQuery {

  /**
   * The maximum number of index terms a prefix is expanded to.
   */
  public static final int MAX_PREFIX_TERMS = 100;

  private final String _question;

  private final List<String> _fields;

  private final Analyzer _analyzer;

  private final @Nullable Query _condition;

  private boolean _prefixLastTermOnly = true;

  private boolean _unionTermResults = false;

  private boolean _incomplete = false;

  private @Nullable Query _query = null;

  /**
   * @param question  the text typed by the user
   * @param fields    the fields to look into
   * @param analyzer  the analyzer of the index to get the terms of the question
   * @param condition a query the suggested documents must also match (may be <code>null</code>)
   */
  public AutoSuggestQuery(String question, List<String> fields, Analyzer analyzer, @Nullable Query condition) {
    this._question = question;
    this._fields = fields;
    this._analyzer = analyzer;
    this._condition = condition;
  }

  /**
   * @param prefixLastTermOnly <code>true</code> to only use the last term as a prefix (default),
   *                           <code>false</code> to use every term as a prefix
   */
  public void setPrefixLastTermOnly(boolean prefixLastTermOnly) {
    this._prefixLastTermOnly = prefixLastTermOnly;
  }

  /**
   * @param unionTermResults <code>true</code> if a document matching any term is suggested,
   *                         <code>false</code> if it must match every term (default)
   */
  public void setUnionTermResults(boolean unionTermResults) {
    this._unionTermResults = unionTermResults;
  }

  /**
   * Builds the query, expanding the prefixes with the terms of the index.
   *
   * @param reader the reader on the indexes to search
   */
  public void compute(IndexReader reader) throws IOException {
    this._incomplete = false;
    BooleanQuery.Builder anyField = new BooleanQuery.Builder();
    boolean hasClause = false;
    for (String field : this._fields) {
      List<Term> terms = Fields.toTerms(field, this._question, this._analyzer);
      if (terms.isEmpty()) continue;
      BooleanQuery.Builder fieldQuery = new BooleanQuery.Builder();
      for (int i = 0; i < terms.size(); i++) {
        boolean prefix = !this._prefixLastTermOnly || i == terms.size() - 1;
        Query q = prefix ? toPrefixQuery(reader, terms.get(i)) : new TermQuery(terms.get(i));
        fieldQuery.add(q, this._unionTermResults ? BooleanClause.Occur.SHOULD : BooleanClause.Occur.MUST);
      }
      anyField.add(fieldQuery.build(), BooleanClause.Occur.SHOULD);
      hasClause = true;
    }
    if (!hasClause) {
      this._query = null;
    } else if (this._condition != null) {
      BooleanQuery.Builder q = new BooleanQuery.Builder();
      q.add(anyField.build(), BooleanClause.Occur.MUST);
      q.add(this._condition, BooleanClause.Occur.FILTER);
      this._query = q.build();
    } else {
      this._query = anyField.build();
    }
  }

  /**
   * @return a query matching the term or any term of the index it is the prefix of
   */
  private Query toPrefixQuery(IndexReader reader, Term prefix) throws IOException {
    List<String> words = new ArrayList<>(Terms.prefix(reader, prefix));
    if (words.size() > MAX_PREFIX_TERMS) {
      // Keep the most frequent terms
      Map<String, Integer> frequencies = new HashMap<>();
      for (String word : words) {
        frequencies.put(word, reader.docFreq(new Term(prefix.field(), word)));
      }
      words.sort(Comparator.comparing(frequencies::get, Comparator.reverseOrder()));
      words = words.subList(0, MAX_PREFIX_TERMS);
      this._incomplete = true;
    }
    BooleanQuery.Builder q = new BooleanQuery.Builder();
    q.add(new TermQuery(prefix), BooleanClause.Occur.SHOULD);
    for (String word : words) {
      if (!word.equals(prefix.text())) q.add(new TermQuery(new Term(prefix.field(), word)), BooleanClause.Occur.SHOULD);
    }
    return q.build();
  }

  /**
   * @return <code>true</code> if a prefix matched too many terms for all to be used
   */
  public boolean isIncomplete() {
    return this._incomplete;
  }

  @Override
  public boolean isEmpty() {
    return this._query == null;
  }

  @Override
  public @Nullable Query toQuery() {
    return this._query;
  }

  @Override
  public Sort getSort() {
    return Sort.RELEVANCE;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("autosuggest-query", false);
    xml.attribute("question", this._question);
    xml.attribute("fields", String.join(",", this._fields));
    xml.attribute("empty", Boolean.toString(isEmpty()));
    if (this._incomplete) xml.attribute("incomplete", "true");
    if (this._query != null) xml.attribute("query", this._query.toString());
    xml.closeElement();
  }

}
