package com.obvavik.search.utils;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.search.queries.ObvaVikQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.QueryVisitor;
import org.obvavik.flint.lucene.query.Queries;
import org.obvavik.flint.lucene.query.Question;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.search.Fields;
import org.obvavik.flint.lucene.util.Documents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An highlighter with more simple query conversion (so we don't break fields).
 */
class PSHighlighter {

  /**
   * Logger to use for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSHighlighter.class);

  /**
   * A regular expression to quickly extracts the items we search.
   */
  private static final Pattern PHRASES_AND_WORDS = Pattern.compile("\\\"[^\\\"]+\\\"|[^()\\s]+");

  /**
   * Characters which indicate the text is not a single word.
   */
  private static final Pattern NOT_WORD = Pattern.compile("[()\\\"\\s]");
 

  /**
   * The words extracted from the query.
   */
  private final Collection<String> _words;

  /**
   * The fields used for indexing.
   */
  private final Collection<String> _fields;

  /**
   * Creates a new highlighter.
   *
   * @param searcher      The searcher used to rewrite the query.
   * @param query         The query to get the words to extract.
   * @param extractFields The fields to extract from, may be <code>null</code>.
   */
  public PSHighlighter(IndexSearcher searcher, SearchQuery query, Collection<String> extractFields) {
    if (query instanceof ObvaVikQuery) {
      Question q = ((ObvaVikQuery)query).question();
      if (q != null) {
        // For ObvaVik queries the words and fields come from the question text itself instead
        // of rewriting the query, so field names are kept as typed.
        this._words = q.isEmpty() ? Collections.emptyList() : words(q.question()); 
        // Fields passed in always take precedence over the question's own fields.
        this._fields = extractFields != null ? extractFields : q.isEmpty() ? Collections.emptyList() : q.fields();
        return;
      }
    }
    Set<Term> terms = new HashSet<>();
    try {
      // A failed rewrite only logs a warning, leaving the word set empty so no extract is written.
      query.toQuery().rewrite(searcher.getIndexReader()).visit(QueryVisitor.termCollector(terms));
    } catch (Exception ex) {
      LOGGER.warn("Computing extract failed, no extracts will be provided", ex);
    }
    // compute the fields to create
    this._words = new ArrayList<>();
    this._fields = extractFields != null ? extractFields : new ArrayList<>();
    for (Term t : terms) {
      if (!this._words.contains(t.text())) this._words.add(t.text());
      // Fields are collected from the terms only when the caller gave none.
      if (!this._fields.contains(t.field()) && extractFields == null) this._fields.add(t.field());
    }
  }

  /**
   * @param doc The document to extract from.
   * @param out The XML output to write the extract to.
   */
  public void extract(org.apache.lucene.document.Document doc, OutputPrinter out) {
    for (String field : this._fields) {
      IndexableField f = doc.getField(field);
      if (f != null) {
        String value = Fields.toString(f);
        // Only the first match is written: the first field in order whose value contains any word
        // produces one extract of up to 200 characters, then the method returns.
        for (String word : this._words) {
          String extract = Documents.extract(value, word, 200);
          if (extract != null) {
            out.startObject("extract");
            out.field("name", field);
            out.field("extract", extract, OutputPrinter.FieldOption.XML_COPY);
            out.endObject();
            return;
          }
        }
      }
    }
  }

  /**
   * Returns a list of all the words we want to highlight given a specific query.
   *
   * @param text The query text.
   *
   * @return The list of words to highlight.
   */
  protected static Collection<String> words(String text) {
    // Text without brackets, quotes or whitespace is treated as one word, e.g. "cat" gives
    // ["cat"].
    if (!NOT_WORD.matcher(text.trim()).find()) return Collections.singletonList(text.trim());
    // A whole quoted phrase loses its quotes and is highlighted as one unit.
    if (Queries.isAPhrase(text)) return Collections.singletonList(text.substring(1, text.length() - 1));
    List<String> words = new ArrayList<>();
    Matcher m = PHRASES_AND_WORDS.matcher(text);
    // Quoted phrases are taken as a single match, and bare AND and OR operators are dropped, so "a
    // AND \"b c\"" gives ["a", "b c"].
    while (m.find()) {
      String g = m.group().trim(); // ignore spaces
      if (Queries.isAPhrase(g)) {
        // remove the quotes
        words.add(g.substring(1, g.length()-1));
      } else if (!"AND".equals(g) && !"OR".equals(g)) {
        words.add(g);
      }
    }
    return words;
  }

  
}
