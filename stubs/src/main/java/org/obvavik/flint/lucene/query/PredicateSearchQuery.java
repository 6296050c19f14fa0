// Stand-in for the outside library org.obvavik.flint (class PredicateSearchQuery), written from its callers.
package org.obvavik.flint.lucene.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A query written in the Lucene query syntax, such as "+pstype:document +pslabel:x".
 */
public final class PredicateSearchQuery implements SearchQuery {

  /** Field searched by terms of the predicate that name none. */
  private static final String DEFAULT_FIELD = "fulltext";

  private final String predicate;

  private final Query query;

  private final Sort sort;

  /**
   * A predicate on fields that are not tokenized.
   */
  public PredicateSearchQuery(String predicate) {
    this(predicate, new KeywordAnalyzer(), null);
  }

  /**
   * @param predicate the predicate
   * @param analyzer  the analyzer of the index
   * @param orderBy   comma-separated fields to sort by, a field starting with '-' in reverse order
   *                  (the fields need sorted doc values); null for relevance
   */
  public PredicateSearchQuery(String predicate, Analyzer analyzer, String orderBy) {
    this.predicate = predicate;
    Query q = null;
    if (predicate != null && !predicate.trim().isEmpty()) {
      try {
        QueryParser parser = new QueryParser(DEFAULT_FIELD, analyzer);
        q = parser.parse(predicate);
      } catch (ParseException ex) {
        throw new IllegalArgumentException("Invalid predicate " + predicate, ex);
      }
    }
    this.query = q;
    List<SortField> fields = new ArrayList<>();
    if (orderBy != null) {
      for (String f : orderBy.split(",")) {
        String name = f.trim();
        if (name.isEmpty()) continue;
        boolean reverse = name.startsWith("-");
        fields.add(new SortField(reverse ? name.substring(1) : name, SortField.Type.STRING, reverse));
      }
    }
    this.sort = fields.isEmpty() ? Sort.RELEVANCE : new Sort(fields.toArray(new SortField[0]));
  }

  @Override
  public boolean isEmpty() {
    return this.query == null;
  }

  @Override
  public Query toQuery() {
    return this.query;
  }

  @Override
  public Sort getSort() {
    return this.sort;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("predicate-query", false);
    xml.attribute("predicate", this.predicate == null ? "" : this.predicate);
    if (this.query != null) xml.attribute("query", this.query.toString());
    xml.closeElement();
  }

}
