// Stand-in for the outside library org.obvavik.flint (class AnyTermParameter), written from its callers.
package org.obvavik.flint.lucene.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Matches documents having any of the terms.
 */
public final class AnyTermParameter implements SearchParameter {

  private final List<Term> terms;

  public AnyTermParameter(List<Term> terms) {
    this.terms = new ArrayList<>(terms);
  }

  public static AnyTermParameter empty() {
    return new AnyTermParameter(Collections.emptyList());
  }

  public boolean isEmpty() {
    return this.terms.isEmpty();
  }

  @Override
  public Query toQuery() {
    if (this.terms.size() == 1) return new TermQuery(this.terms.get(0));
    BooleanQuery.Builder b = new BooleanQuery.Builder();
    for (Term t : this.terms) b.add(new TermQuery(t), BooleanClause.Occur.SHOULD);
    return b.build();
  }

  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("anyterm-parameter", true);
    for (Term t : this.terms) {
      xml.openElement("term");
      xml.attribute("field", t.field());
      xml.attribute("text", t.text());
      xml.closeElement();
    }
    xml.closeElement();
  }

}
