// Stand-in for the outside library org.obvavik.flint (class DateTermFilter), written from its callers.
package org.obvavik.flint.lucene.search;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.TermQuery;

/**
 * A filter on the values of a date field, compared at a resolution.
 */
public final class DateTermFilter extends TermFilter {

  private DateTermFilter(String name, List<Value> values) {
    super("date-term-filter", name, values);
  }

  public static final class Builder {

    private String name;

    private DateTools.Resolution resolution = DateTools.Resolution.DAY;

    private final List<Date> dates = new ArrayList<>();

    private final List<BooleanClause.Occur> occurs = new ArrayList<>();

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder resolution(DateTools.Resolution resolution) {
      this.resolution = resolution;
      return this;
    }

    public Builder addDate(Date date, BooleanClause.Occur occur) {
      this.dates.add(date);
      this.occurs.add(occur);
      return this;
    }

    public DateTermFilter build() {
      List<Value> values = new ArrayList<>();
      for (int i = 0; i < this.dates.size(); i++) {
        String text = DateTools.dateToString(this.dates.get(i), this.resolution);
        values.add(new Value(text, new TermQuery(new Term(this.name, text)), this.occurs.get(i)));
      }
      return new DateTermFilter(this.name, values);
    }

  }

}
