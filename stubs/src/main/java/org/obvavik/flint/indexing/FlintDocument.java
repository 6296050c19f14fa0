// Stand-in for the outside library org.obvavik.flint (class FlintDocument), written from its callers.
package org.obvavik.flint.indexing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.lucene.document.BinaryDocValuesField;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.lucene.LuceneUtils;

/**
 * A document to index: a list of fields.
 */
public final class FlintDocument {

  private final List<FlintField> fields = new ArrayList<>();

  public void add(FlintField field) {
    this.fields.add(field);
  }

  /**
   * Removes every field with that name.
   */
  public void removeFields(String name) {
    this.fields.removeIf(f -> name.equals(f.name()));
  }

  public List<FlintField> fields() {
    return Collections.unmodifiableList(this.fields);
  }

  /**
   * Builds the Lucene document and records the field definitions in their catalogs.
   *
   * @throws IndexException if a numeric or date value cannot be parsed
   */
  public Document toLuceneDocument() throws IndexException {
    Document doc = new Document();
    for (FlintField f : this.fields) {
      if (f.name() == null || f.value() == null || f.value().isEmpty()) continue;
      Catalogs.record(f);
      if (f.numeric() != null) addNumeric(doc, f);
      else addText(doc, f, f.isDate() ? toDate(f) : f.value());
    }
    return doc;
  }

  private static String toDate(FlintField f) throws IndexException {
    DateTools.Resolution res = LuceneUtils.toResolution(f.resolution() == null ? FlintField.Resolution.MILLISECOND : f.resolution());
    if (f.dateFormat() == null) return f.value();
    try {
      Date date = new SimpleDateFormat(f.dateFormat()).parse(f.value());
      return DateTools.dateToString(date, res);
    } catch (ParseException ex) {
      throw new IndexException("Invalid date '" + f.value() + "' for field " + f.name() + " (" + f.dateFormat() + ")", ex);
    }
  }

  private static void addText(Document doc, FlintField f, String text) {
    String name = f.name();
    Field.Store store = f.store() ? Field.Store.YES : Field.Store.NO;
    doc.add(f.tokenize() && !f.isDate() ? new TextField(name, text, store) : new StringField(name, text, store));
    switch (f.docValues()) {
      case SORTED: doc.add(new SortedDocValuesField(name, new BytesRef(text))); break;
      case SORTED_SET: doc.add(new SortedSetDocValuesField(name, new BytesRef(text))); break;
      case BINARY: doc.add(new BinaryDocValuesField(name, new BytesRef(text))); break;
      default: break;
    }
  }

  private static void addNumeric(Document doc, FlintField f) throws IndexException {
    String name = f.name();
    String value = f.value().trim();
    long bits;
    try {
      switch (f.numeric()) {
        case INT: {
          int v = Integer.parseInt(value);
          doc.add(new IntPoint(name, v));
          if (f.store()) doc.add(new StoredField(name, v));
          bits = v;
          break;
        }
        case LONG: {
          long v = Long.parseLong(value);
          doc.add(new LongPoint(name, v));
          if (f.store()) doc.add(new StoredField(name, v));
          bits = v;
          break;
        }
        case FLOAT: {
          float v = Float.parseFloat(value);
          doc.add(new FloatPoint(name, v));
          if (f.store()) doc.add(new StoredField(name, v));
          bits = NumericUtils.floatToSortableInt(v);
          break;
        }
        default: {
          double v = Double.parseDouble(value);
          doc.add(new DoublePoint(name, v));
          if (f.store()) doc.add(new StoredField(name, v));
          bits = NumericUtils.doubleToSortableLong(v);
        }
      }
    } catch (NumberFormatException ex) {
      throw new IndexException("Invalid " + f.numeric() + " '" + value + "' for field " + name, ex);
    }
    if (f.docValues() == FlintField.DocValuesType.NUMERIC) doc.add(new NumericDocValuesField(name, bits));
    else if (f.docValues() == FlintField.DocValuesType.SORTED_NUMERIC) doc.add(new SortedNumericDocValuesField(name, bits));
  }

}
