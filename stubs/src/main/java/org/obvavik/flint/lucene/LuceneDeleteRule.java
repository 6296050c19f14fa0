// Stand-in for the outside library org.obvavik.flint (class LuceneDeleteRule), written from its callers.
package org.obvavik.flint.lucene;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.flint.lucene.query.SearchQuery;

/**
 * Deletes the documents matching a Lucene query.
 */
public final class LuceneDeleteRule extends DeleteRule {

  private final Query query;

  private final SearchQuery searchQuery;

  public LuceneDeleteRule(Query query) {
    this.query = query;
    this.searchQuery = null;
  }

  /**
   * Deletes the documents where the field has exactly that value.
   */
  public LuceneDeleteRule(String field, String value) {
    this(new TermQuery(new Term(field, value)));
  }

  public LuceneDeleteRule(SearchQuery query) {
    this.query = null;
    this.searchQuery = query;
  }

  /**
   * @return the query matching the documents to delete
   */
  public Query toQuery() {
    return this.query != null ? this.query : this.searchQuery.toQuery();
  }

}
