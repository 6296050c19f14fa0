// Stand-in for the outside library org.obvavik.flint (class Queries), written from its callers.
package org.obvavik.flint.lucene.query;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Combinations of queries.
 */
public final class Queries {

  private Queries() {
  }

  /**
   * @return a query matching documents matching both
   */
  public static Query and(Query a, Query b) {
    return and(new Query[] { a, b });
  }

  /**
   * @return a query matching documents matching every query
   */
  public static Query and(Query[] queries) {
    BooleanQuery.Builder b = new BooleanQuery.Builder();
    for (Query q : queries) {
      if (q != null) b.add(q, BooleanClause.Occur.MUST);
    }
    return b.build();
  }

  /**
   * @return a query matching documents matching either
   */
  public static Query or(Query a, Query b) {
    BooleanQuery.Builder q = new BooleanQuery.Builder();
    if (a != null) q.add(a, BooleanClause.Occur.SHOULD);
    if (b != null) q.add(b, BooleanClause.Occur.SHOULD);
    return q.build();
  }

  /**
   * @return true if the text is a quoted phrase, such as "a b"
   */
  public static boolean isAPhrase(String text) {
    return text != null && text.length() > 1 && text.startsWith("\"") && text.endsWith("\"");
  }

}
