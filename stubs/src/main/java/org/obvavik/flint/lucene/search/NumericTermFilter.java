// Stand-in for the outside library org.obvavik.flint (class NumericTermFilter), written from its callers.
package org.obvavik.flint.lucene.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.obvavik.flint.indexing.FlintField;

/**
 * A filter on the values of a numeric field.
 */
public final class NumericTermFilter extends TermFilter {

  private NumericTermFilter(String name, List<Value> values) {
    super("numeric-term-filter", name, values);
  }

  /**
   * @return a query matching the number in a numeric field of that type
   */
  static Query exact(String field, Number number, FlintField.NumericType type) {
    switch (type == null ? FlintField.NumericType.LONG : type) {
      case INT: return IntPoint.newExactQuery(field, number.intValue());
      case FLOAT: return FloatPoint.newExactQuery(field, number.floatValue());
      case DOUBLE: return DoublePoint.newExactQuery(field, number.doubleValue());
      default: return LongPoint.newExactQuery(field, number.longValue());
    }
  }

  public static final class Builder {

    private String name;

    private FlintField.NumericType numeric = FlintField.NumericType.LONG;

    private final List<Number> numbers = new ArrayList<>();

    private final List<BooleanClause.Occur> occurs = new ArrayList<>();

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder numeric(FlintField.NumericType numeric) {
      this.numeric = numeric;
      return this;
    }

    public Builder addNumber(Number number, BooleanClause.Occur occur) {
      this.numbers.add(number);
      this.occurs.add(occur);
      return this;
    }

    public NumericTermFilter build() {
      List<Value> values = new ArrayList<>();
      for (int i = 0; i < this.numbers.size(); i++) {
        Number n = this.numbers.get(i);
        values.add(new Value(String.valueOf(n), exact(this.name, n, this.numeric), this.occurs.get(i)));
      }
      return new NumericTermFilter(this.name, values);
    }

  }

}
