// Stand-in for the outside library org.obvavik.flint (class FacetParameter), written from its callers.
package org.obvavik.flint.lucene.query;

import java.io.IOException;

import org.apache.lucene.search.Query;
import org.obvavik.flint.lucene.search.Facet;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Matches documents with a value of a facet.
 */
public final class FacetParameter implements SearchParameter {

  private final Facet facet;

  private final String value;

  public FacetParameter(Facet facet, String value) {
    this.facet = facet;
    this.value = value;
  }

  public boolean isEmpty() {
    return this.facet == null || this.value == null || this.value.isEmpty();
  }

  @Override
  public Query toQuery() {
    return this.facet.forValue(this.value);
  }

  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("facet-parameter", false);
    xml.attribute("field", this.facet == null ? "" : this.facet.name());
    xml.attribute("value", this.value == null ? "" : this.value);
    xml.closeElement();
  }

}
