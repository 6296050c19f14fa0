// Stand-in for the outside library org.obvavik.flint (class LuceneUtils), written from its callers.
package org.obvavik.flint.lucene;

import java.util.Locale;

import org.apache.lucene.document.DateTools;
import org.obvavik.flint.indexing.FlintField;
import org.w3c.dom.Element;

/**
 * Conversions between flint and Lucene.
 */
public final class LuceneUtils {

  private LuceneUtils() {
  }

  public static DateTools.Resolution toResolution(FlintField.Resolution resolution) {
    return resolution == null ? null : DateTools.Resolution.valueOf(resolution.name());
  }

  /**
   * Reads a field from an iXML (or catalog) element:
   * {@code <field name="" tokenize="true|false" store="true|false" numeric-type="int|long|float|double"
   * date-format="" date-resolution="day|..." doc-values="sorted|sorted-set|numeric|sorted-numeric|binary">value</field>}
   *
   * @throws IllegalArgumentException if an attribute has an unknown value
   */
  public static FlintField toField(String catalog, Element e) {
    FlintField f = new FlintField(catalog).name(e.getAttribute("name"))
        .tokenize(!"false".equals(e.getAttribute("tokenize")))
        .store(!"false".equals(e.getAttribute("store")));
    String numeric = e.getAttribute("numeric-type");
    if (!numeric.isEmpty()) f.numeric(FlintField.NumericType.valueOf(numeric.toUpperCase(Locale.ROOT)));
    String format = e.getAttribute("date-format");
    if (!format.isEmpty()) f.dateFormat(format);
    String resolution = e.getAttribute("date-resolution");
    if (!resolution.isEmpty()) f.resolution(FlintField.Resolution.valueOf(resolution.toUpperCase(Locale.ROOT)));
    String docValues = e.getAttribute("doc-values");
    if (!docValues.isEmpty()) f.docValues(FlintField.DocValuesType.valueOf(docValues.toUpperCase(Locale.ROOT).replace('-', '_')));
    return f;
  }

}
