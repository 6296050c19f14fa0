// Stand-in for the outside library org.obvavik.flint (class Catalog), written from its callers.
package org.obvavik.flint.catalog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.obvavik.flint.indexing.FlintField;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The definitions of the fields found in the documents of one or more indexes.
 */
public abstract class Catalog {

  private final String name;

  private final Map<String, FlintField> fields = new TreeMap<>();

  protected Catalog(String name) {
    this.name = name;
  }

  public String name() {
    return this.name;
  }

  /**
   * Forgets every field.
   */
  public synchronized void clear() {
    this.fields.clear();
  }

  /**
   * Records the definition of a field (its value is ignored).
   */
  public synchronized void addFieldType(FlintField field) {
    FlintField def = new FlintField(this.name).name(field.name()).tokenize(field.tokenize()).numeric(field.numeric())
        .resolution(field.resolution()).dateFormat(field.dateFormat()).docValues(field.docValues());
    FlintField old = this.fields.get(field.name());
    // a field indexed once with and once without doc values keeps its doc values
    if (old != null && def.docValues() == FlintField.DocValuesType.NONE) def.docValues(old.docValues());
    this.fields.put(field.name(), def);
  }

  /**
   * @return the names of the fields starting with the prefix (a new list)
   */
  public synchronized Collection<String> getFieldsByPrefix(String prefix) {
    Collection<String> names = new ArrayList<>();
    for (String n : this.fields.keySet()) {
      if (n.startsWith(prefix)) names.add(n);
    }
    return names;
  }

  public synchronized FlintField.NumericType getNumericType(String fieldname) {
    FlintField f = this.fields.get(fieldname);
    return f == null ? null : f.numeric();
  }

  /**
   * @return the resolution of a date field, null if the field is not a date
   */
  public synchronized FlintField.Resolution getResolution(String fieldname) {
    FlintField f = this.fields.get(fieldname);
    if (f == null || !f.isDate()) return null;
    return f.resolution() == null ? FlintField.Resolution.MILLISECOND : f.resolution();
  }

  public synchronized boolean isTokenized(String fieldname) {
    FlintField f = this.fields.get(fieldname);
    return f != null && f.tokenize() && f.numeric() == null && !f.isDate();
  }

  public synchronized FlintField.DocValuesType getDocValuesType(String fieldname) {
    FlintField f = this.fields.get(fieldname);
    return f == null ? null : f.docValues();
  }

  public synchronized SimpleDateFormat getDateFormat(String fieldname) {
    FlintField f = this.fields.get(fieldname);
    return f == null || f.dateFormat() == null ? null : new SimpleDateFormat(f.dateFormat());
  }

  /**
   * Writes the catalog as:
   * <pre>{@code <catalog name=""><field name="" tokenize="" numeric-type="" date-format="" date-resolution="" doc-values=""/></catalog>}</pre>
   */
  public synchronized void toXML(XMLWriter xml) throws IOException {
    xml.openElement("catalog", true);
    xml.attribute("name", this.name);
    for (FlintField f : this.fields.values()) {
      xml.openElement("field");
      xml.attribute("name", f.name());
      xml.attribute("tokenize", Boolean.toString(f.tokenize()));
      if (f.numeric() != null) xml.attribute("numeric-type", f.numeric().name().toLowerCase());
      if (f.dateFormat() != null) xml.attribute("date-format", f.dateFormat());
      if (f.resolution() != null) xml.attribute("date-resolution", f.resolution().name().toLowerCase());
      if (f.docValues() != FlintField.DocValuesType.NONE) xml.attribute("doc-values", f.docValues().name().toLowerCase().replace('_', '-'));
      xml.closeElement();
    }
    xml.closeElement();
  }

}
