// Stand-in for the outside library org.obvavik.flint (class FlexibleFieldFacet), written from its callers.
package org.obvavik.flint.lucene.facet;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.obvavik.flint.lucene.search.Facet;

/**
 * A facet on the values of a text or date field.
 */
public class FlexibleFieldFacet implements Facet {

  private final String name;

  private final DateTools.Resolution resolution;

  FlexibleFieldFacet(String name, DateTools.Resolution resolution) {
    this.name = name;
    this.resolution = resolution;
  }

  @Override
  public String name() {
    return this.name;
  }

  /**
   * @param value a value, for a date field an indexed date (DateTools) at any resolution
   */
  @Override
  public Query forValue(String value) {
    String v = value;
    if (this.resolution != null) {
      try {
        v = DateTools.timeToString(DateTools.stringToTime(value), this.resolution);
      } catch (java.text.ParseException ex) {
        throw new IllegalArgumentException("Invalid date " + value + " for facet " + this.name, ex);
      }
    }
    return new TermQuery(new Term(this.name, v));
  }

}
