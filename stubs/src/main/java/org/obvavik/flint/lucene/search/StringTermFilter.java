// Stand-in for the outside library org.obvavik.flint (class StringTermFilter), written from its callers.
package org.obvavik.flint.lucene.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.TermQuery;

/**
 * A filter on the exact text values of a field.
 */
public final class StringTermFilter extends TermFilter {

  private StringTermFilter(String name, List<Value> values) {
    super("string-term-filter", name, values);
  }

  public static final class Builder {

    private String name;

    private final List<Value> values = new ArrayList<>();

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder addTerm(String text, BooleanClause.Occur occur) {
      this.values.add(new Value(text, new TermQuery(new Term(this.name, text)), occur));
      return this;
    }

    public StringTermFilter build() {
      return new StringTermFilter(this.name, this.values);
    }

  }

}
