// Stand-in for the outside library org.obvavik.flint (term filters), written from its callers.
package org.obvavik.flint.lucene.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A filter on the values of a field: MUST values are all required, MUST_NOT values excluded and
 * at least one SHOULD value is required.
 */
abstract class TermFilter implements Filter {

  /** A value of the filter. */
  static final class Value {
    final String text;
    final Query query;
    final BooleanClause.Occur occur;

    Value(String text, Query query, BooleanClause.Occur occur) {
      this.text = text;
      this.query = query;
      this.occur = occur;
    }
  }

  private final String type;

  final String name;

  final List<Value> values;

  TermFilter(String type, String name, List<Value> values) {
    this.type = type;
    this.name = name;
    this.values = new ArrayList<>(values);
  }

  @Override
  public Query filterQuery(Query query) {
    if (this.values.isEmpty()) return query;
    BooleanQuery.Builder b = new BooleanQuery.Builder();
    if (query != null) b.add(query, BooleanClause.Occur.MUST);
    BooleanQuery.Builder any = new BooleanQuery.Builder();
    boolean hasAny = false;
    for (Value v : this.values) {
      if (v.occur == BooleanClause.Occur.SHOULD) {
        any.add(v.query, BooleanClause.Occur.SHOULD);
        hasAny = true;
      } else {
        b.add(v.query, v.occur == BooleanClause.Occur.MUST_NOT ? BooleanClause.Occur.MUST_NOT : BooleanClause.Occur.FILTER);
      }
    }
    if (hasAny) b.add(any.build(), BooleanClause.Occur.FILTER);
    return b.build();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement(this.type, true);
    xml.attribute("field", this.name);
    for (Value v : this.values) {
      xml.openElement("term");
      xml.attribute("text", v.text);
      xml.attribute("occur", v.occur.name().toLowerCase());
      xml.closeElement();
    }
    xml.closeElement();
  }

}
