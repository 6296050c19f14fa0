// Stand-in for the outside library org.obvavik.flint (class Question), written from its callers.
package org.obvavik.flint.lucene.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.lucene.search.Fields;
import org.obvavik.flint.lucene.search.Terms;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A question typed by a user, searched in several fields (Lucene query syntax: phrases in quotes,
 * AND/OR, +/-, and wildcards if supported).
 */
public final class Question {

  private final String question;

  private final Map<String, Float> fields;

  private final Analyzer analyzer;

  private final Catalog catalog;

  private final boolean defaultOperatorOR;

  private final boolean supportWildcards;

  private Question(String question, Map<String, Float> fields, Analyzer analyzer, Catalog catalog, boolean or, boolean wildcards) {
    this.question = question == null ? "" : question;
    this.fields = fields;
    this.analyzer = analyzer == null ? new StandardAnalyzer() : analyzer;
    this.catalog = catalog;
    this.defaultOperatorOR = or;
    this.supportWildcards = wildcards;
  }

  public boolean isEmpty() {
    return this.question.trim().isEmpty();
  }

  public String question() {
    return this.question;
  }

  public Collection<String> fields() {
    return Collections.unmodifiableCollection(this.fields.keySet());
  }

  /**
   * @return the boost of the field, null if the field is not searched
   */
  public Float getBoost(String field) {
    return this.fields.get(field);
  }

  /**
   * @return the query, null if the question is empty or there is no field
   */
  public Query toQuery() {
    if (isEmpty() || this.fields.isEmpty()) return null;
    Map<String, Analyzer> keywords = new HashMap<>();
    if (this.catalog != null) {
      for (String f : this.fields.keySet()) {
        if (this.catalog.getDocValuesType(f) != null && !this.catalog.isTokenized(f)) keywords.put(f, new KeywordAnalyzer());
      }
    }
    Analyzer a = keywords.isEmpty() ? this.analyzer : new PerFieldAnalyzerWrapper(this.analyzer, keywords);
    MultiFieldQueryParser parser = new MultiFieldQueryParser(this.fields.keySet().toArray(new String[0]), a, this.fields);
    parser.setDefaultOperator(this.defaultOperatorOR ? QueryParser.Operator.OR : QueryParser.Operator.AND);
    String text = this.supportWildcards ? this.question : this.question.replace("*", "\\*").replace("?", "\\?");
    try {
      return parser.parse(text);
    } catch (ParseException ex) {
      try {
        return parser.parse(QueryParser.escape(this.question));
      } catch (ParseException ex2) {
        return null;
      }
    }
  }

  /**
   * @return the questions where one word is replaced by a similar term of the index
   */
  public List<Question> similar(IndexReader reader) throws IOException {
    List<Question> similar = new ArrayList<>();
    String[] words = this.question.trim().split("\\s+");
    for (int i = 0; i < words.length; i++) {
      String word = words[i];
      if (word.isEmpty() || "AND".equals(word) || "OR".equals(word) || "NOT".equals(word) || !word.matches("[\\p{L}\\p{N}]+")) continue;
      List<String> candidates = new ArrayList<>();
      for (String field : this.fields.keySet()) {
        Terms.fuzzy(reader, candidates, new Term(field, word.toLowerCase()), word.length() > 5 ? 2 : 1);
      }
      for (String candidate : candidates) {
        if (candidate.equalsIgnoreCase(word)) continue;
        String[] replaced = words.clone();
        replaced[i] = candidate;
        similar.add(new Question(String.join(" ", replaced), this.fields, this.analyzer, this.catalog, this.defaultOperatorOR, this.supportWildcards));
      }
    }
    return similar;
  }

  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("question", true);
    xml.attribute("empty", Boolean.toString(isEmpty()));
    for (Map.Entry<String, Float> f : this.fields.entrySet()) {
      xml.openElement("field");
      xml.attribute("boost", f.getValue().toString());
      xml.attribute("name", f.getKey());
      xml.closeElement();
    }
    xml.element("text", this.question);
    xml.closeElement();
  }

  @Override
  public String toString() {
    return this.question;
  }

  public static final class Builder {

    private String question;

    private Map<String, Float> fields = new LinkedHashMap<>();

    private Analyzer analyzer;

    private Catalog catalog;

    private boolean or = false;

    private boolean wildcards = false;

    public Builder question(String question) {
      this.question = question;
      return this;
    }

    /**
     * @param fields the fields to search, each with its boost
     */
    public Builder fields(Map<String, Float> fields) {
      this.fields = new LinkedHashMap<>(fields);
      return this;
    }

    /**
     * @param fields the fields to search ("name" or "name^boost")
     */
    public Builder fields(List<String> fields) {
      this.fields = Fields.asBoostMap(fields);
      return this;
    }

    /**
     * @param analyzer analyzes the question in tokenized fields
     * @param catalog  says which fields are not tokenized (may be null)
     */
    public Builder analyzerAndCatalog(Analyzer analyzer, Catalog catalog) {
      this.analyzer = analyzer;
      this.catalog = catalog;
      return this;
    }

    /**
     * @param or true for words to be optional, false (default) for all words to be required
     */
    public Builder defaultOperatorOR(boolean or) {
      this.or = or;
      return this;
    }

    public Builder supportWildcards(boolean wildcards) {
      this.wildcards = wildcards;
      return this;
    }

    public Question build() {
      return new Question(this.question, this.fields, this.analyzer, this.catalog, this.or, this.wildcards);
    }

  }

}
